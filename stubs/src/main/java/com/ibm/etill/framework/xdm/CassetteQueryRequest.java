// Stand-in for the payment framework's query request for the cassette configuration (the
// framework is not part of this repository).
package com.ibm.etill.framework.xdm;

public class CassetteQueryRequest extends QueryRequest {

   public CassetteQueryRequest(String command, String whereCondition, boolean showSensitiveData) {
      super(command, whereCondition, showSensitiveData);
   }
}

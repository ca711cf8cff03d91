// Stand-in for the payment framework's query request for credits (the framework is not
// part of this repository).
package com.ibm.etill.framework.xdm;

public class CreditQueryRequest extends QueryRequest {

   public CreditQueryRequest(String command, String whereCondition, boolean showSensitiveData) {
      super(command, whereCondition, showSensitiveData);
   }
}

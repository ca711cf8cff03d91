// Stand-in for the payment framework's query request for batches (the framework is not
// part of this repository).
package com.ibm.etill.framework.xdm;

public class BatchQueryRequest extends QueryRequest {

   public BatchQueryRequest(String command, String whereCondition, boolean showSensitiveData) {
      super(command, whereCondition, showSensitiveData);
   }
}

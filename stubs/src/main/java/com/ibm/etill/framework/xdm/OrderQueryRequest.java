// Stand-in for the payment framework's query request for orders (the framework is not
// part of this repository).
package com.ibm.etill.framework.xdm;

public class OrderQueryRequest extends QueryRequest {

   public OrderQueryRequest(String command, String whereCondition, boolean showSensitiveData) {
      super(command, whereCondition, showSensitiveData);
   }
}

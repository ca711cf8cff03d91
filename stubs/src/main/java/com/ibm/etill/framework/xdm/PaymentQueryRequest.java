// Stand-in for the payment framework's query request for payments (the framework is not
// part of this repository).
package com.ibm.etill.framework.xdm;

public class PaymentQueryRequest extends QueryRequest {

   public PaymentQueryRequest(String command, String whereCondition, boolean showSensitiveData) {
      super(command, whereCondition, showSensitiveData);
   }
}

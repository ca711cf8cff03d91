// Stand-in for the payment framework's query request for payment systems (the framework is not
// part of this repository).
package com.ibm.etill.framework.xdm;

public class PaymentSystemQueryRequest extends QueryRequest {

   public PaymentSystemQueryRequest(String command, String whereCondition, boolean showSensitiveData) {
      super(command, whereCondition, showSensitiveData);
   }
}

// Stand-in for the payment framework's query request for merchant accounts (the framework is not
// part of this repository).
package com.ibm.etill.framework.xdm;

public class AccountQueryRequest extends QueryRequest {

   public AccountQueryRequest(String command, String whereCondition, boolean showSensitiveData) {
      super(command, whereCondition, showSensitiveData);
   }
}

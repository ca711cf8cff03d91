// Stand-in for the payment framework's query keys (the framework is not part of this repository).
package com.ibm.etill.framework.supervisor;

public class AccountKey extends AdminObjectKey {

   public AccountKey(String merchantNumber, String accountNumber) {
      super(merchantNumber, accountNumber);
   }
}

// Stand-in for the payment framework's queried merchant account (the framework is not part of
// this repository).
package com.ibm.etill.framework.xdm;

public class PSServerAccount extends PSServerAdminObject {

   private String merchantNumber;
   private String accountNumber;

   public PSServerAccount(String merchantNumber, String accountNumber) {
      this.merchantNumber = merchantNumber;
      this.accountNumber = accountNumber;
   }

   public String getMerchantNumber() {
      return merchantNumber;
   }

   public String getAccountNumber() {
      return accountNumber;
   }
}

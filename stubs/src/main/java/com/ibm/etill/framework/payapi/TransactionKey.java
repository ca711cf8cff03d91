// Stand-in for the payment framework's payment or credit key (the framework is not part of this
// repository).
package com.ibm.etill.framework.payapi;

public class TransactionKey extends OrderKey {

   protected String transactionNumber;

   public TransactionKey(String merchantNumber, String orderNumber, String transactionNumber) {
      super(merchantNumber, orderNumber);
      this.transactionNumber = transactionNumber;
   }

   public String getTransactionNumber() {
      return transactionNumber;
   }

   public String toString() {
      return super.toString() + "/" + transactionNumber;
   }
}

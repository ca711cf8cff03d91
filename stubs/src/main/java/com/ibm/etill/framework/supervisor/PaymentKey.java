// Stand-in for the payment framework's query keys (the framework is not part of this repository).
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.payapi.TransactionKey;

public class PaymentKey extends TransactionKey {

   public PaymentKey(String merchantNumber, String orderNumber, String transactionNumber) {
      super(merchantNumber, orderNumber, transactionNumber);
   }
}

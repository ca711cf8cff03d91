// Stand-in for the payment framework's query keys (the framework is not part of this repository).
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.payapi.TransactionKey;

public class CreditKey extends TransactionKey {

   public CreditKey(String merchantNumber, String orderNumber, String transactionNumber) {
      super(merchantNumber, orderNumber, transactionNumber);
   }
}

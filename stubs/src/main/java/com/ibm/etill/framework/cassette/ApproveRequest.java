// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;

/** APPROVE: authorizes a payment, and deposits it too when the deposit flag is set. */
public class ApproveRequest extends PaymentTransactionRequest {

   private boolean newPayment;
   private boolean depositFlag;
   private String batchNumber;

   public ApproveRequest(ETillConnection connection, Payment payment, Amount amount, boolean newPayment,
                         boolean depositFlag, String batchNumber, ParameterTable frameworkKeywords,
                         ParameterTable protocolData) {
      super(connection, payment, amount, frameworkKeywords, protocolData);
      this.newPayment = newPayment;
      this.depositFlag = depositFlag;
      this.batchNumber = batchNumber;
   }

   public boolean getDepositFlag() {
      return depositFlag;
   }

   public String getBatchNumber() {
      return batchNumber;
   }
}

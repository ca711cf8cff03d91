// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;

/** Sent by the framework when the approval of a payment has expired. */
public class ApprovalExpirationRequest extends OrderRequest {

   private transient Payment payment;
   private String paymentNumber;

   public ApprovalExpirationRequest(ETillConnection connection, Payment payment, ParameterTable frameworkKeywords,
                                    ParameterTable protocolData) {
      super(connection, payment.getOrder(), frameworkKeywords, protocolData);
      this.payment = payment;
      this.paymentNumber = payment.getTransactionNumber();
   }

   public Payment getPayment() {
      if (payment == null)
         payment = getOrder().getPayment(paymentNumber);
      return payment;
   }
}

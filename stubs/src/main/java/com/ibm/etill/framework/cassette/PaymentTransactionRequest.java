// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Transaction;

/** A command on one payment (or, for refunds, one credit) of an order, with its amount. */
public class PaymentTransactionRequest extends OrderRequest {

   private transient Transaction transaction;
   private String transactionNumber;
   private Amount amount;

   public PaymentTransactionRequest(ETillConnection connection, Transaction transaction, Amount amount,
                                    ParameterTable frameworkKeywords, ParameterTable protocolData) {
      super(connection, transaction.getOrder(), frameworkKeywords, protocolData);
      this.transaction = transaction;
      this.transactionNumber = transaction.getTransactionNumber();
      this.amount = amount;
   }

   public Transaction getTransaction() {
      if (transaction == null)
         transaction = findTransaction(getOrder(), transactionNumber);
      return transaction;
   }

   protected Transaction findTransaction(Order order, String number) {
      return order.getPayment(number);
   }

   public Amount getAmount() {
      return amount;
   }
}

// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Amount;

import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Transaction;

public class DepositRequest extends PaymentTransactionRequest {

   public DepositRequest(ETillConnection connection, Transaction transaction, Amount amount,
                      ParameterTable frameworkKeywords, ParameterTable protocolData) {
      super(connection, transaction, amount, frameworkKeywords, protocolData);
   }
}

// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;

/** ACCEPTPAYMENT: registers the order, and approves (and deposits) its first payment when asked. */
public class AcceptPaymentRequest extends OrderRequest {

   public AcceptPaymentRequest(ETillConnection connection, Order order, ParameterTable frameworkKeywords,
                               ParameterTable protocolData) {
      super(connection, order, frameworkKeywords, protocolData);
   }

   public boolean getApproveFlag() {
      return flag("APPROVEFLAG");
   }

   public boolean getDepositFlag() {
      return flag("DEPOSITFLAG");
   }
}

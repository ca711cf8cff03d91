// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;

public class ReceivePaymentRequest extends OrderRequest {

   public ReceivePaymentRequest(ETillConnection connection, Order order, ParameterTable frameworkKeywords,
                      ParameterTable protocolData) {
      super(connection, order, frameworkKeywords, protocolData);
   }
}

// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.Supervisor;

/**
 * A command on an order. The order itself is not stored with a request; after a request is read
 * back it is found again by merchant and order number.
 */
public class OrderRequest extends APIRequest {

   private transient Order order;
   private String merchantNumber;
   private String orderNumber;

   public OrderRequest(ETillConnection connection, Order order, ParameterTable frameworkKeywords,
                       ParameterTable protocolData) {
      super(connection, frameworkKeywords, protocolData);
      this.order = order;
      this.merchantNumber = order.getMerchantName();
      this.orderNumber = order.getOrderNumber();
   }

   public Order getOrder() {
      if (order == null)
         order = Supervisor.retrieveOrder(merchantNumber, orderNumber);
      return order;
   }

   public String getBatchNumber() {
      return (String) getFrameworkKeywords().get("BATCHNUMBER");
   }

   protected boolean flag(String keyword) {
      return Boolean.TRUE.equals(getFrameworkKeywords().get(keyword));
   }
}

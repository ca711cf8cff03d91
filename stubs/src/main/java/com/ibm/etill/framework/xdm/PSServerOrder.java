// Stand-in for the payment framework's queried order (the framework is not part of this
// repository).
package com.ibm.etill.framework.xdm;

public class PSServerOrder extends PSServerFinancialObject {

   private String orderNumber;

   public PSServerOrder(String merchantNumber, String orderNumber) {
      super(merchantNumber);
      this.orderNumber = orderNumber;
   }

   public String getOrderNumber() {
      return orderNumber;
   }
}

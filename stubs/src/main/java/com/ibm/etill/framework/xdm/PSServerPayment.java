// Stand-in for the payment framework's queried payment (the framework is not part of this
// repository).
package com.ibm.etill.framework.xdm;

public class PSServerPayment extends PSServerFinancialObject {

   private String orderNumber;
   private String paymentNumber;

   public PSServerPayment(String merchantNumber, String orderNumber, String paymentNumber) {
      super(merchantNumber);
      this.orderNumber = orderNumber;
      this.paymentNumber = paymentNumber;
   }

   public String getOrderNumber() {
      return orderNumber;
   }

   public String getPaymentNumber() {
      return paymentNumber;
   }
}

// Stand-in for the payment framework's queried credit (the framework is not part of this
// repository).
package com.ibm.etill.framework.xdm;

public class PSServerCredit extends PSServerFinancialObject {

   private String orderNumber;
   private String creditNumber;

   public PSServerCredit(String merchantNumber, String orderNumber, String creditNumber) {
      super(merchantNumber);
      this.orderNumber = orderNumber;
      this.creditNumber = creditNumber;
   }

   public String getOrderNumber() {
      return orderNumber;
   }

   public String getCreditNumber() {
      return creditNumber;
   }
}

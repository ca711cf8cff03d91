// Stand-in for the payment framework's order key (the framework is not part of this repository).
package com.ibm.etill.framework.payapi;

import java.io.Serializable;
import java.util.Objects;

public class OrderKey implements Serializable {

   protected String merchantNumber;
   protected String orderNumber;

   public OrderKey(String merchantNumber, String orderNumber) {
      this.merchantNumber = merchantNumber;
      this.orderNumber = orderNumber;
   }

   public String getMerchantNumber() {
      return merchantNumber;
   }

   public String getOrderNumber() {
      return orderNumber;
   }

   public boolean equals(Object other) {
      return other != null && other.getClass() == getClass() && toString().equals(other.toString());
   }

   public int hashCode() {
      return toString().hashCode();
   }

   public String toString() {
      return merchantNumber + "/" + orderNumber;
   }
}

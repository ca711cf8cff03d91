// Stand-in for the payment framework's money amount (the framework is not part of this
// repository): an amount in minor units, its ISO 4217 numeric currency and its power of ten.
package com.ibm.etill.framework.payapi;

import java.io.Serializable;

public class Amount implements Serializable {

   private int currency;
   private int amount;
   private int amountExp10;

   public Amount(int currency, int amount, int amountExp10) {
      this.currency = currency;
      this.amount = amount;
      this.amountExp10 = amountExp10;
   }

   public int getCurrency() {
      return currency;
   }

   public int getAmount() {
      return amount;
   }

   public int getAmountExp10() {
      return amountExp10;
   }
}

// Stand-in for the payment framework's credit (the framework is not part of this repository).
package com.ibm.etill.framework.payapi;

public class Credit extends Transaction {

   public Credit(Order order, String creditNumber, int amount) {
      super(order, creditNumber, amount);
   }

   protected String tableName() {
      return "ETCREDIT";
   }

   protected String numberColumn() {
      return "CREDITNUMBER";
   }
}

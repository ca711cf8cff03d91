// Stand-in for the payment framework's batch key (the framework is not part of this repository).
package com.ibm.etill.framework.payapi;

public class BatchKey extends OrderKey {

   public BatchKey(String merchantNumber, String batchNumber) {
      super(merchantNumber, batchNumber);
   }

   public String getBatchNumber() {
      return orderNumber;
   }
}

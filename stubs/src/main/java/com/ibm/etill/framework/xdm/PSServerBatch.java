// Stand-in for the payment framework's queried batch (the framework is not part of this
// repository).
package com.ibm.etill.framework.xdm;

public class PSServerBatch extends PSServerFinancialObject {

   private String batchNumber;

   public PSServerBatch(String merchantNumber, String batchNumber) {
      super(merchantNumber);
      this.batchNumber = batchNumber;
   }

   public String getBatchNumber() {
      return batchNumber;
   }
}

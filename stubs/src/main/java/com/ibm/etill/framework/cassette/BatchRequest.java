// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.supervisor.Supervisor;

/** A command on a batch; after a request is read back its batch is found again by its numbers. */
public class BatchRequest extends APIRequest {

   private transient Batch batch;
   private String merchantNumber;
   private String batchNumber;
   private String accountNumber;

   public BatchRequest(ETillConnection connection, Batch batch, ParameterTable frameworkKeywords,
                       ParameterTable protocolData) {
      super(connection, frameworkKeywords, protocolData);
      this.batch = batch;
      this.merchantNumber = batch.getMerchantName();
      this.batchNumber = batch.getBatchNumber();
      this.accountNumber = batch.getAccountNumber();
   }

   public Batch getBatch() {
      if (batch == null)
         batch = Supervisor.retrieveBatch(merchantNumber, batchNumber);
      return batch;
   }

   public String getBatchNumber() {
      return batchNumber;
   }

   public String getAccountNumber() {
      return accountNumber;
   }
}

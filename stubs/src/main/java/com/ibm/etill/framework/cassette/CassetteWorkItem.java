// Stand-in for the payment framework's cassette work item (the framework is not part of this
// repository): the cassette that is to do a request, run on the Supervisor's queues. The work
// item's subclass keeps the request it needs.
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.WorkItem;

import java.io.Serializable;

public abstract class CassetteWorkItem implements WorkItem, Serializable {

   private transient Cassette cassette;

   public CassetteWorkItem(CassetteRequest request, Cassette cassette) throws ETillAbortOperation {
      this.cassette = cassette;
   }

   /** The cassette that does the work; a work item read back from storage finds it again here. */
   public Cassette cassette() {
      return cassette;
   }

   public Cassette getCassette() {
      return cassette();
   }
}

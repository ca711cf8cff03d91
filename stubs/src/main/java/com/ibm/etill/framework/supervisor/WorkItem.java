// Stand-in for the payment framework's work item (the framework is not part of this repository):
// what the Supervisor runs on its service queue, or at its time from the timer queue.
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

public interface WorkItem {

   void doYourWork() throws ETillAbortOperation;

   Cassette getCassette();
}

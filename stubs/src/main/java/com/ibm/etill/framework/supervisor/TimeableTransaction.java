// Stand-in for the payment framework's timer queue entry (the framework is not part of this
// repository): a work item and the time, in milliseconds, at which it is due.
package com.ibm.etill.framework.supervisor;

public class TimeableTransaction {

   private WorkItem workItem;
   private long time;

   public TimeableTransaction(WorkItem workItem, long time) {
      this.workItem = workItem;
      this.time = time;
   }

   public WorkItem getWorkItem() {
      return workItem;
   }

   public long getTime() {
      return time;
   }
}

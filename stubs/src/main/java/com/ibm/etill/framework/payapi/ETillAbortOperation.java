// Stand-in for the payment framework's abort exception (the framework is not part of this
// repository): it carries the primary and secondary return codes of a failed command.
package com.ibm.etill.framework.payapi;

public class ETillAbortOperation extends Exception {

   private short primaryRC;
   private short secondaryRC;

   public ETillAbortOperation() {
      this((short) 14, (short) 0);
   }

   public ETillAbortOperation(short primaryRC, short secondaryRC) {
      super("PRC = " + primaryRC + ", SRC = " + secondaryRC);
      this.primaryRC = primaryRC;
      this.secondaryRC = secondaryRC;
   }

   public short getPrimaryRC() {
      return primaryRC;
   }

   public short getSecondaryRC() {
      return secondaryRC;
   }
}

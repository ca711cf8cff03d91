// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;

/** The return codes of an API command; the primary code is -1 until one is set. */
public class APIResponse extends CassetteResponse {

   private ETillConnection connection;
   private short primaryRC = -1;
   private short secondaryRC = -1;

   public APIResponse(ETillConnection connection) {
      this.connection = connection;
   }

   public void setReturnCodes(short primaryRC, short secondaryRC) {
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

// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;

import java.io.Serializable;

/** The base of every request the framework hands a cassette; the connection is not kept when stored. */
public class CassetteRequest implements Serializable {

   private transient ETillConnection connection;

   public CassetteRequest(ETillConnection connection) {
      this.connection = connection;
   }

   public ETillConnection getConnection() {
      return connection;
   }
}

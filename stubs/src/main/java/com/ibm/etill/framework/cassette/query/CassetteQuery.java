// Stand-in for the payment framework's cassette query base class (the framework is not part of
// this repository). A cassette's query class names its cassette; the constructor registers the
// object under that name, where the host finds it to hand it query requests.
package com.ibm.etill.framework.cassette.query;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.util.Hashtable;
import java.util.Vector;

public abstract class CassetteQuery {

   private static Hashtable queries = new Hashtable();

   public CassetteQuery(String cassetteName) {
      queries.put(cassetteName, this);
   }

   /** The query object last created for the cassette of that name, or null. */
   public static CassetteQuery getCassetteQuery(String cassetteName) {
      return (CassetteQuery) queries.get(cassetteName);
   }

   /**
    * Adds the cassette's data to the framework objects the request selected: a Vector of
    * PSServerOrder, PSServerPayment, PSServerCredit, PSServerBatch, PSServerAccount,
    * PSServerCassette or PSServerPaymentSystem, matching the request's kind.
    */
   public abstract void query(QueryRequest request, Vector frameworkObjects) throws ETillAbortOperation;
}

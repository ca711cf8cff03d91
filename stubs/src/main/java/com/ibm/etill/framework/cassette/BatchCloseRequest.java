// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * BATCHCLOSE. The handler that would carry the answer back to a client is not part of the
 * stand-in; the protocol keywords, when none are given, are an empty table.
 */
public class BatchCloseRequest extends BatchRequest {

   public BatchCloseRequest(Object requestHandler, Batch batch, ParameterTable frameworkKeywords,
                            ParameterTable protocolData) {
      super(null, batch, frameworkKeywords, protocolData != null ? protocolData : new ParameterTable());
   }
}

// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ParameterTable;

public class BatchOpenRequest extends BatchRequest {

   public BatchOpenRequest(ETillConnection connection, Batch batch, ParameterTable frameworkKeywords,
                      ParameterTable protocolData) {
      super(connection, batch, frameworkKeywords, protocolData);
   }
}

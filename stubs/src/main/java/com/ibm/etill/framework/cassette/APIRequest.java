// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.ParameterTable;

/** An API command: its framework keywords and its validated protocol ($) keywords. */
public class APIRequest extends CassetteRequest {

   private ParameterTable frameworkKeywords;
   private ParameterTable protocolData;

   public APIRequest(ETillConnection connection, ParameterTable frameworkKeywords, ParameterTable protocolData) {
      super(connection);
      this.frameworkKeywords = frameworkKeywords != null ? frameworkKeywords : new ParameterTable();
      this.protocolData = protocolData;
   }

   public ParameterTable getFrameworkKeywords() {
      return frameworkKeywords;
   }

   public ParameterTable getProtocolData() {
      return protocolData;
   }
}

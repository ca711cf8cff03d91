// Stand-in for the payment framework's cassette request classes (the framework is not part of
// this repository).
package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.ParameterTable;

/** An admin command, identified by its token, sent once to validate and once to process. */
public class AdminRequest extends APIRequest {

   private int token;
   private boolean validationMode;

   public AdminRequest(ETillConnection connection, int token, boolean validationMode,
                       ParameterTable frameworkKeywords, ParameterTable protocolData) {
      super(connection, frameworkKeywords, protocolData);
      this.token = token;
      this.validationMode = validationMode;
   }

   public int getToken() {
      return token;
   }

   public boolean validationMode() {
      return validationMode;
   }

   public Object getValue(String keyword) {
      return getFrameworkKeywords().get(keyword);
   }
}

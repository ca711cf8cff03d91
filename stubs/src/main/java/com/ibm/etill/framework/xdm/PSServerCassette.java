// Stand-in for the payment framework's queried cassette (the framework is not part of this
// repository): the cassette's configuration, which the cassette fills in as extension properties.
package com.ibm.etill.framework.xdm;

public class PSServerCassette extends PSServerAdminObject {

   private String cassetteName;

   public PSServerCassette(String cassetteName) {
      this.cassetteName = cassetteName;
   }

   public String getCassetteName() {
      return cassetteName;
   }
}

// Stand-in for the payment framework's cassette admin object (the framework is not part of this
// repository): the loaded cassette under its name. It is made at each start and kept in memory.
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.cassette.Cassette;

import java.sql.Connection;

public class CassetteAdmin extends AdminObject {

   private String cassetteName;
   private Cassette cassette;

   public CassetteAdmin(String cassetteName, Cassette cassette) {
      super(Boolean.TRUE);
      this.cassetteName = cassetteName;
      this.cassette = cassette;
   }

   public String getCassetteName() {
      return cassetteName;
   }

   public Cassette getCassette() {
      return cassette;
   }

   public void createRecord(Connection conn) {
   }

   public void updateRecord(Connection conn) {
   }

   public void deleteRecord(Connection conn) {
   }
}

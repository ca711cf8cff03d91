// Stand-in for the payment framework's stored admin objects (the framework is not part of this
// repository): a pay system or merchant account of a cassette, kept in the stand-in's table
// ETPAYSYSTEM or ETACCOUNT under its key columns.
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

abstract class FrameworkAdminObject extends AdminObject {

   protected String cassetteName;
   protected String merchantNumber;

   FrameworkAdminObject(String cassetteName, String merchantNumber, Boolean enabled) {
      super(enabled);
      this.cassetteName = cassetteName;
      this.merchantNumber = merchantNumber;
   }

   public String getCassetteName() {
      return cassetteName;
   }

   public String getMerchantNumber() {
      return merchantNumber;
   }

   abstract String tableName();

   /** The key columns after CASSETTENAME, and their values. */
   abstract String[] keyColumns();

   abstract String[] keyValues();

   public void createRecord(Connection conn) throws ETillAbortOperation {
      String columns = "ENABLED, ACTIVE, VALID, PENDING, MESSAGESKEY, CASSETTENAME, " + String.join(", ", keyColumns());
      String marks = "?, ?, ?, ?, ?, ?" + ", ?".repeat(keyColumns().length);
      execute(conn, "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + tableName() + " (" + columns
            + ") VALUES (" + marks + ")", true);
   }

   public void updateRecord(Connection conn) throws ETillAbortOperation {
      execute(conn, "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + tableName()
            + " SET ENABLED = ?, ACTIVE = ?, VALID = ?, PENDING = ?, MESSAGESKEY = ? WHERE CASSETTENAME = ?"
            + whereKeys(), true);
   }

   public void deleteRecord(Connection conn) throws ETillAbortOperation {
      execute(conn, "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + tableName()
            + " WHERE CASSETTENAME = ?" + whereKeys(), false);
   }

   private String whereKeys() {
      StringBuffer where = new StringBuffer();
      String[] columns = keyColumns();
      for (int i = 0; i < columns.length; i++)
         where.append(" AND ").append(columns[i]).append(" = ?");
      return where.toString();
   }

   private void execute(Connection conn, String sql, boolean withFlags) throws ETillAbortOperation {
      try {
         PreparedStatement pstmt = conn.prepareStatement(sql);
         int index = withFlags ? setCommonDatabaseFields(conn, pstmt, 1) : 1;
         pstmt.setString(index++, cassetteName);
         String[] values = keyValues();
         for (int i = 0; i < values.length; i++)
            pstmt.setString(index++, values[i]);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }
}

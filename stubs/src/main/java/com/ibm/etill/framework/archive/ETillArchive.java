// Stand-in for the payment framework's database access (the framework is not part of this
// repository). Connections come from H2 at the JDBC URL of the system property eTill.databaseURL;
// the tables live in the schema eTill.databaseOwner (ETILL by default).
package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class ETillArchive {

   private Connection queryConnection;
   private Statement queryStatement;

   public static String geteTillDatabaseURL() {
      return System.getProperty("eTill.databaseURL", "jdbc:h2:./etilldb");
   }

   public static String geteTillDatabaseOwner() {
      return System.getProperty("eTill.databaseOwner", "ETILL");
   }

   /** This stand-in never runs on DB2 for OS/390, so the long table names are used. */
   public static boolean geteTillDB2_390() {
      return false;
   }

   /** A connection whose current schema is the owner's, once that schema exists. */
   public static Connection getConnection() throws SQLException {
      Connection conn = DriverManager.getConnection(geteTillDatabaseURL(), "sa", "");
      try {
         conn.setSchema(geteTillDatabaseOwner());
      } catch (SQLException e) {
      }
      return conn;
   }

   public ResultSet beginQuery(String sql) throws SQLException {
      endQuery();
      queryConnection = getConnection();
      queryStatement = queryConnection.createStatement();
      return queryStatement.executeQuery(sql);
   }

   public void endQuery() throws SQLException {
      Connection conn = queryConnection;
      queryConnection = null;
      queryStatement = null;
      if (conn != null)
         conn.close();
   }

   public Connection beginTransaction() throws SQLException {
      Connection conn = getConnection();
      conn.setAutoCommit(false);
      return conn;
   }

   public void commitAndCloseTransaction(Connection conn) throws SQLException {
      conn.commit();
      conn.close();
   }

   public static void addString(String value, PreparedStatement pstmt, int index) throws SQLException {
      if (value == null)
         pstmt.setNull(index, Types.VARCHAR);
      else
         pstmt.setString(index, value);
   }

   public static void addInteger(Integer value, PreparedStatement pstmt, int index) throws SQLException {
      if (value == null)
         pstmt.setNull(index, Types.INTEGER);
      else
         pstmt.setInt(index, value.intValue());
   }

   public static void addBoolean(Boolean value, PreparedStatement pstmt, int index) throws SQLException {
      if (value == null)
         pstmt.setNull(index, Types.CHAR);
      else
         pstmt.setString(index, value.booleanValue() ? "Y" : "N");
   }

   public static String readString(ResultSet rs, String column) throws SQLException {
      return rs.getString(column);
   }

   public static Integer readInteger(ResultSet rs, String column) throws SQLException {
      int value = rs.getInt(column);
      return rs.wasNull() ? null : Integer.valueOf(value);
   }

   public static Boolean readBoolean(ResultSet rs, String column) throws SQLException {
      String value = rs.getString(column);
      return value == null ? null : Boolean.valueOf(value.trim().equals("Y") || value.trim().equals("1"));
   }

   /** Binary fields are kept by key in the stand-in's table ETBINARYFIELD. */
   public static void createBinaryField(byte[] data, String key, Connection conn) throws ETillAbortOperation {
      try {
         PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + geteTillDatabaseOwner()
               + ".ETBINARYFIELD (BINARYKEY, DATA) VALUES (?, ?)");
         pstmt.setString(1, key);
         pstmt.setBytes(2, data);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }

   public static byte[] readBinaryField(String key) throws ETillAbortOperation {
      try {
         Connection conn = getConnection();
         try {
            PreparedStatement pstmt = conn.prepareStatement("SELECT DATA FROM " + geteTillDatabaseOwner()
                  + ".ETBINARYFIELD WHERE BINARYKEY = ?");
            pstmt.setString(1, key);
            ResultSet rs = pstmt.executeQuery();
            return rs.next() ? rs.getBytes(1) : null;
         } finally {
            conn.close();
         }
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }

   public static void deleteBinaryField(String key, Connection conn) throws ETillAbortOperation {
      try {
         PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + geteTillDatabaseOwner()
               + ".ETBINARYFIELD WHERE BINARYKEY = ?");
         pstmt.setString(1, key);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }
}

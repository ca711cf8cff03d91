// Stand-in for the payment framework's batch (the framework is not part of this repository). Its
// row is kept in the stand-in's table ETBATCH; its payments and credits are those whose
// BATCHNUMBER names it. The cassette's own batch is written with it.
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.CassetteBatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

public class Batch implements Archivable {

   private String merchantNumber;
   private String batchNumber;
   private String accountNumber;
   private String cassetteName;
   private int currentState;
   private short batchStatus;
   private boolean closeAllowed;
   private boolean forceAllowed;
   private boolean purgeAllowed;
   private Timestamp timeOpened = new Timestamp(System.currentTimeMillis());
   private Timestamp timeClosed;
   private Vector paymentKeys = new Vector();
   private Vector creditKeys = new Vector();
   private CassetteBatch cassetteBatch;

   public Batch(String merchantNumber, String batchNumber, String accountNumber, String cassetteName) {
      this.merchantNumber = merchantNumber;
      this.batchNumber = batchNumber;
      this.accountNumber = accountNumber;
      this.cassetteName = cassetteName;
   }

   /** Rebuilds a batch from its ETBATCH row; the keys of its payments and credits are added after. */
   public Batch(ResultSet rs) throws SQLException {
      this(rs.getString("MERCHANTNUMBER"), rs.getString("BATCHNUMBER"), rs.getString("ACCOUNTNUMBER"),
           rs.getString("CASSETTENAME"));
      currentState = rs.getInt("STATE");
      batchStatus = rs.getShort("BATCHSTATUS");
      closeAllowed = "Y".equals(rs.getString("CLOSEALLOWED"));
      forceAllowed = "Y".equals(rs.getString("FORCEALLOWED"));
      purgeAllowed = "Y".equals(rs.getString("PURGEALLOWED"));
      timeOpened = rs.getTimestamp("TIMEOPENED");
      timeClosed = rs.getTimestamp("TIMECLOSED");
   }

   public String getMerchantName() {
      return merchantNumber;
   }

   public String getMerchantNumber() {
      return merchantNumber;
   }

   public String getBatchNumber() {
      return batchNumber;
   }

   public String getAccountNumber() {
      return accountNumber;
   }

   public String getCassetteName() {
      return cassetteName;
   }

   public int getCurrentState() {
      return currentState;
   }

   public void setCurrentState(int state) {
      currentState = state;
   }

   public short getBatchStatus() {
      return batchStatus;
   }

   public void setBatchStatus(short status) {
      batchStatus = status;
   }

   public void setCloseAllowed(boolean allowed) {
      closeAllowed = allowed;
   }

   public void setForceAllowed(boolean allowed) {
      forceAllowed = allowed;
   }

   public void setPurgeAllowed(boolean allowed) {
      purgeAllowed = allowed;
   }

   public void setTimeClosed(Timestamp time) {
      timeClosed = time;
   }

   public CassetteBatch getCassetteBatch() {
      return cassetteBatch;
   }

   public void setCassetteBatch(CassetteBatch cassetteBatch) {
      this.cassetteBatch = cassetteBatch;
   }

   public Enumeration getPaymentList() {
      return ((Vector) paymentKeys.clone()).elements();
   }

   public Enumeration getCreditList() {
      return ((Vector) creditKeys.clone()).elements();
   }

   public void addPayment(Payment payment) {
      addKey(paymentKeys, payment);
   }

   public void addCredit(Credit credit) {
      addKey(creditKeys, credit);
   }

   public void removePayment(Payment payment) {
      removeKey(paymentKeys, payment);
   }

   public void removeCredit(Credit credit) {
      removeKey(creditKeys, credit);
   }

   void addKey(Vector keys, Transaction transaction) {
      TransactionKey key = new TransactionKey(merchantNumber, transaction.getOrderNumber(),
                                              transaction.getTransactionNumber());
      if (!keys.contains(key))
         keys.addElement(key);
      transaction.setBatchNumber(batchNumber);
   }

   private void removeKey(Vector keys, Transaction transaction) {
      keys.removeElement(new TransactionKey(merchantNumber, transaction.getOrderNumber(),
                                            transaction.getTransactionNumber()));
      transaction.setBatchNumber(null);
   }

   /** Adds the keys of the stored payments and credits that name this batch. */
   public void readTransactionKeys(Connection conn) throws SQLException {
      readKeys(conn, "ETPAYMENT", "PAYMENTNUMBER", paymentKeys);
      readKeys(conn, "ETCREDIT", "CREDITNUMBER", creditKeys);
   }

   private void readKeys(Connection conn, String table, String numberColumn, Vector keys) throws SQLException {
      PreparedStatement pstmt = conn.prepareStatement("SELECT ORDERNUMBER, " + numberColumn + " FROM "
            + ETillArchive.geteTillDatabaseOwner() + "." + table + " WHERE MERCHANTNUMBER = ? AND BATCHNUMBER = ?");
      pstmt.setString(1, merchantNumber);
      pstmt.setString(2, batchNumber);
      ResultSet rs = pstmt.executeQuery();
      while (rs.next())
         keys.addElement(new TransactionKey(merchantNumber, rs.getString(1), rs.getString(2)));
      pstmt.close();
   }

   public void createRecord(Connection conn) throws ETillAbortOperation {
      write(conn, "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + ".ETBATCH (ACCOUNTNUMBER, CASSETTENAME,"
            + " STATE, BATCHSTATUS, CLOSEALLOWED, FORCEALLOWED, PURGEALLOWED, TIMEOPENED, TIMECLOSED, MERCHANTNUMBER,"
            + " BATCHNUMBER) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      if (cassetteBatch != null)
         cassetteBatch.createRecord(conn);
   }

   public void updateRecord(Connection conn) throws ETillAbortOperation {
      write(conn, "UPDATE " + ETillArchive.geteTillDatabaseOwner() + ".ETBATCH SET ACCOUNTNUMBER = ?,"
            + " CASSETTENAME = ?, STATE = ?, BATCHSTATUS = ?, CLOSEALLOWED = ?, FORCEALLOWED = ?, PURGEALLOWED = ?,"
            + " TIMEOPENED = ?, TIMECLOSED = ? WHERE MERCHANTNUMBER = ? AND BATCHNUMBER = ?");
      if (cassetteBatch != null)
         cassetteBatch.updateRecord(conn);
   }

   public void deleteRecord(Connection conn) throws ETillAbortOperation {
      if (cassetteBatch != null)
         cassetteBatch.deleteRecord(conn);
      try {
         PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + ETillArchive.geteTillDatabaseOwner()
               + ".ETBATCH WHERE MERCHANTNUMBER = ? AND BATCHNUMBER = ?");
         pstmt.setString(1, merchantNumber);
         pstmt.setString(2, batchNumber);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }

   private void write(Connection conn, String sql) throws ETillAbortOperation {
      try {
         PreparedStatement pstmt = conn.prepareStatement(sql);
         ETillArchive.addString(accountNumber, pstmt, 1);
         ETillArchive.addString(cassetteName, pstmt, 2);
         pstmt.setInt(3, currentState);
         pstmt.setShort(4, batchStatus);
         ETillArchive.addBoolean(Boolean.valueOf(closeAllowed), pstmt, 5);
         ETillArchive.addBoolean(Boolean.valueOf(forceAllowed), pstmt, 6);
         ETillArchive.addBoolean(Boolean.valueOf(purgeAllowed), pstmt, 7);
         pstmt.setTimestamp(8, timeOpened);
         pstmt.setTimestamp(9, timeClosed);
         pstmt.setString(10, merchantNumber);
         pstmt.setString(11, batchNumber);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }
}

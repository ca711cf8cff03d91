// Stand-in for the payment framework's payment or credit (the framework is not part of this
// repository). Its row is kept in the stand-in's table ETPAYMENT or ETCREDIT; the cassette's own
// object is written with it.
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.CassetteTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class Transaction implements Archivable {

   public int currentState;
   public String transactionNumber;

   protected Order order;
   protected int amount;
   protected String batchNumber;
   protected String referenceNumber;
   protected boolean newTransaction = true;
   protected CassetteTransaction cassetteTransaction;

   protected Transaction(Order order, String transactionNumber, int amount) {
      this.order = order;
      this.transactionNumber = transactionNumber;
      this.amount = amount;
   }

   /** The stand-in's table of this kind of transaction and the name of its number column. */
   protected abstract String tableName();

   protected abstract String numberColumn();

   public Order getOrder() {
      return order;
   }

   public String getMerchantName() {
      return order.getMerchantName();
   }

   public String getMerchantNumber() {
      return order.getMerchantName();
   }

   public String getOrderNumber() {
      return order.getOrderNumber();
   }

   public String getTransactionNumber() {
      return transactionNumber;
   }

   public int getCurrentState() {
      return currentState;
   }

   public void setCurrentState(int state) {
      currentState = state;
   }

   public int getAmount() {
      return amount;
   }

   public void setAmount(int amount) {
      this.amount = amount;
   }

   public String getBatchNumber() {
      return batchNumber;
   }

   public void setBatchNumber(String batchNumber) {
      this.batchNumber = batchNumber;
   }

   public void setReferenceNumber(String referenceNumber) {
      this.referenceNumber = referenceNumber;
   }

   public boolean isNewTransaction() {
      return newTransaction;
   }

   public void setNewTransaction(boolean newTransaction) {
      this.newTransaction = newTransaction;
   }

   public CassetteTransaction getCassetteTransaction() {
      return cassetteTransaction;
   }

   public void setCassetteTransaction(CassetteTransaction cassetteTransaction) {
      this.cassetteTransaction = cassetteTransaction;
   }

   /** Extra columns of the subclass, written after the common ones. */
   protected String[] extraColumns() {
      return new String[0];
   }

   protected int bindExtra(PreparedStatement pstmt, int index) throws SQLException {
      return index;
   }

   protected void readExtra(ResultSet rs) throws SQLException {
   }

   public void readRecord(ResultSet rs) throws SQLException {
      currentState = rs.getInt("STATE");
      amount = rs.getInt("AMOUNT");
      batchNumber = rs.getString("BATCHNUMBER");
      referenceNumber = rs.getString("REFERENCENUMBER");
      newTransaction = false;
      readExtra(rs);
   }

   public void createRecord(Connection conn) throws ETillAbortOperation {
      StringBuffer columns = new StringBuffer("MERCHANTNUMBER, ORDERNUMBER, " + numberColumn()
            + ", STATE, AMOUNT, BATCHNUMBER, REFERENCENUMBER");
      StringBuffer marks = new StringBuffer("?, ?, ?, ?, ?, ?, ?");
      String[] extra = extraColumns();
      for (int i = 0; i < extra.length; i++) {
         columns.append(", ").append(extra[i]);
         marks.append(", ?");
      }
      execute(conn, "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + tableName() + " ("
            + columns + ") VALUES (" + marks + ")", true);
      if (cassetteTransaction != null)
         cassetteTransaction.createRecord(conn);
   }

   public void updateRecord(Connection conn) throws ETillAbortOperation {
      StringBuffer sets = new StringBuffer("STATE = ?, AMOUNT = ?, BATCHNUMBER = ?, REFERENCENUMBER = ?");
      String[] extra = extraColumns();
      for (int i = 0; i < extra.length; i++)
         sets.append(", ").append(extra[i]).append(" = ?");
      execute(conn, "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + tableName() + " SET " + sets
            + " WHERE MERCHANTNUMBER = ? AND ORDERNUMBER = ? AND " + numberColumn() + " = ?", false);
      if (cassetteTransaction != null)
         cassetteTransaction.updateRecord(conn);
   }

   public void deleteRecord(Connection conn) throws ETillAbortOperation {
      if (cassetteTransaction != null)
         cassetteTransaction.deleteRecord(conn);
      try {
         PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + ETillArchive.geteTillDatabaseOwner()
               + "." + tableName() + " WHERE MERCHANTNUMBER = ? AND ORDERNUMBER = ? AND " + numberColumn() + " = ?");
         bindKey(pstmt, 1);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }

   private int bindKey(PreparedStatement pstmt, int index) throws SQLException {
      ETillArchive.addString(getMerchantName(), pstmt, index++);
      ETillArchive.addString(getOrderNumber(), pstmt, index++);
      ETillArchive.addString(transactionNumber, pstmt, index++);
      return index;
   }

   private void execute(Connection conn, String sql, boolean insert) throws ETillAbortOperation {
      try {
         PreparedStatement pstmt = conn.prepareStatement(sql);
         int index = 1;
         if (insert)
            index = bindKey(pstmt, index);
         pstmt.setInt(index++, currentState);
         pstmt.setInt(index++, amount);
         ETillArchive.addString(batchNumber, pstmt, index++);
         ETillArchive.addString(referenceNumber, pstmt, index++);
         index = bindExtra(pstmt, index);
         if (!insert)
            bindKey(pstmt, index);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }
}

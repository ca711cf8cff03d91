// Stand-in for the payment framework's order (the framework is not part of this repository). Its
// row is kept in the stand-in's table ETORDER; the cassette's own order is written with it, and
// deleting the order deletes its payments and credits.
package com.ibm.etill.framework.payapi;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.CassetteOrder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Order implements Archivable {

   private String merchantNumber;
   private String orderNumber;
   private String cassetteName;
   private Amount amount;
   private int currentState;
   private String initialPaymentNumber = "1";
   private int initialPaymentAmount;
   private Hashtable payments = new Hashtable();
   private Hashtable credits = new Hashtable();
   private CassetteOrder cassetteOrder;

   public Order(String merchantNumber, String orderNumber, String cassetteName, Amount amount) {
      this.merchantNumber = merchantNumber;
      this.orderNumber = orderNumber;
      this.cassetteName = cassetteName;
      this.amount = amount;
      this.initialPaymentAmount = amount.getAmount();
   }

   /** Rebuilds an order from its ETORDER row. */
   public Order(ResultSet rs) throws SQLException {
      this(rs.getString("MERCHANTNUMBER"), rs.getString("ORDERNUMBER"), rs.getString("CASSETTENAME"),
           new Amount(rs.getInt("CURRENCY"), rs.getInt("AMOUNT"), rs.getInt("AMOUNTEXP10")));
      currentState = rs.getInt("STATE");
      initialPaymentNumber = rs.getString("INITIALPAYMENTNUMBER");
      initialPaymentAmount = rs.getInt("INITIALPAYMENTAMOUNT");
   }

   public String getMerchantName() {
      return merchantNumber;
   }

   public String getOrderNumber() {
      return orderNumber;
   }

   public String getCassetteName() {
      return cassetteName;
   }

   public Amount getAmount() {
      return amount;
   }

   public int getCurrentState() {
      return currentState;
   }

   public void setCurrentState(int state) {
      currentState = state;
   }

   public String getInitialPaymentNumber() {
      return initialPaymentNumber;
   }

   public int getInitialPaymentAmount() {
      return initialPaymentAmount;
   }

   public CassetteOrder getCassetteOrder() {
      return cassetteOrder;
   }

   public void setCassetteOrder(CassetteOrder cassetteOrder) {
      this.cassetteOrder = cassetteOrder;
   }

   public Payment getPayment(String paymentNumber) {
      return (Payment) payments.get(paymentNumber);
   }

   public Credit getCredit(String creditNumber) {
      return (Credit) credits.get(creditNumber);
   }

   public void addPayment(Payment payment) {
      payments.put(payment.getTransactionNumber(), payment);
   }

   public void addCredit(Credit credit) {
      credits.put(credit.getTransactionNumber(), credit);
   }

   public Enumeration allPayments() {
      return payments.elements();
   }

   public Enumeration allCredits() {
      return credits.elements();
   }

   public void createRecord(Connection conn) throws ETillAbortOperation {
      write(conn, "INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + ".ETORDER (STATE, AMOUNT, CURRENCY,"
            + " AMOUNTEXP10, INITIALPAYMENTNUMBER, INITIALPAYMENTAMOUNT, CASSETTENAME, MERCHANTNUMBER, ORDERNUMBER)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
      if (cassetteOrder != null)
         cassetteOrder.createRecord(conn);
   }

   public void updateRecord(Connection conn) throws ETillAbortOperation {
      write(conn, "UPDATE " + ETillArchive.geteTillDatabaseOwner() + ".ETORDER SET STATE = ?, AMOUNT = ?,"
            + " CURRENCY = ?, AMOUNTEXP10 = ?, INITIALPAYMENTNUMBER = ?, INITIALPAYMENTAMOUNT = ?, CASSETTENAME = ?"
            + " WHERE MERCHANTNUMBER = ? AND ORDERNUMBER = ?");
      if (cassetteOrder != null)
         cassetteOrder.updateRecord(conn);
   }

   public void deleteRecord(Connection conn) throws ETillAbortOperation {
      for (Enumeration e = allPayments(); e.hasMoreElements();)
         ((Payment) e.nextElement()).deleteRecord(conn);
      for (Enumeration e = allCredits(); e.hasMoreElements();)
         ((Credit) e.nextElement()).deleteRecord(conn);
      if (cassetteOrder != null)
         cassetteOrder.deleteRecord(conn);
      try {
         PreparedStatement pstmt = conn.prepareStatement("DELETE FROM " + ETillArchive.geteTillDatabaseOwner()
               + ".ETORDER WHERE MERCHANTNUMBER = ? AND ORDERNUMBER = ?");
         pstmt.setString(1, merchantNumber);
         pstmt.setString(2, orderNumber);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }

   private void write(Connection conn, String sql) throws ETillAbortOperation {
      try {
         PreparedStatement pstmt = conn.prepareStatement(sql);
         pstmt.setInt(1, currentState);
         pstmt.setInt(2, amount.getAmount());
         pstmt.setInt(3, amount.getCurrency());
         pstmt.setInt(4, amount.getAmountExp10());
         ETillArchive.addString(initialPaymentNumber, pstmt, 5);
         pstmt.setInt(6, initialPaymentAmount);
         ETillArchive.addString(cassetteName, pstmt, 7);
         pstmt.setString(8, merchantNumber);
         pstmt.setString(9, orderNumber);
         pstmt.executeUpdate();
         pstmt.close();
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }
}

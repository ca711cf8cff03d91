// Stand-in for the payment framework's payment (the framework is not part of this repository).
package com.ibm.etill.framework.payapi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class Payment extends Transaction {

   private int depositAmount;
   private long approveTime;

   public Payment(Order order, String paymentNumber, int amount) {
      super(order, paymentNumber, amount);
   }

   protected String tableName() {
      return "ETPAYMENT";
   }

   protected String numberColumn() {
      return "PAYMENTNUMBER";
   }

   public int getDepositAmount() {
      return depositAmount;
   }

   public void setDepositAmount(int depositAmount) {
      this.depositAmount = depositAmount;
   }

   /** The flag says whether the time was given by the host; the stand-in keeps only the time. */
   public void setApproveTime(long approveTime, boolean fromHost) {
      this.approveTime = approveTime;
   }

   protected String[] extraColumns() {
      return new String[] {"DEPOSITAMOUNT", "APPROVETIME"};
   }

   protected int bindExtra(PreparedStatement pstmt, int index) throws SQLException {
      pstmt.setInt(index++, depositAmount);
      pstmt.setTimestamp(index++, approveTime == 0 ? null : new Timestamp(approveTime));
      return index;
   }

   protected void readExtra(ResultSet rs) throws SQLException {
      depositAmount = rs.getInt("DEPOSITAMOUNT");
      Timestamp time = rs.getTimestamp("APPROVETIME");
      approveTime = time == null ? 0 : time.getTime();
   }
}

// Stand-in for the payment framework's supervisor (the framework is not part of this repository).
// It gives each thread its commit point, runs work items from the service queue on worker threads
// and from the timer queue at their time, creates and finds orders, payments, credits and batches
// (resurrecting them, with the cassette's own objects, from the stand-in's tables), and hands out
// unique keys.
package com.ibm.etill.framework.supervisor;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.Transaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Supervisor {

   private static final ThreadLocal commitPoints = ThreadLocal.withInitial(CommitPoint::new);
   private static final ExecutorService serviceQueue = Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "service-queue");
      thread.setDaemon(true);
      return thread;
   });
   private static final ScheduledExecutorService timerQueue = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "timer-queue");
      thread.setDaemon(true);
      return thread;
   });
   private static final Hashtable timerEntries = new Hashtable();
   private static final Hashtable orders = new Hashtable();
   private static final Hashtable batches = new Hashtable();
   private static final Hashtable loadedAccounts = new Hashtable();

   public static CommitPoint getThreadCommitPoint() {
      return (CommitPoint) commitPoints.get();
   }

   /** Runs the item on a worker thread, then commits that thread's commit point. */
   public static void addItemToServiceQueue(WorkItem item) {
      serviceQueue.execute(() -> runWorkItem(item));
   }

   public static void runWorkItem(WorkItem item) {
      try {
         item.doYourWork();
         getThreadCommitPoint().commit();
      } catch (Throwable e) {
         ErrorLog.printStackTrace(e);
      }
   }

   /** At its time the entry's work item goes to the service queue. */
   public static void addItemToTimerQueue(TimeableTransaction entry) {
      long delay = Math.max(0, entry.getTime() - System.currentTimeMillis());
      ScheduledFuture future = timerQueue.schedule(() -> {
         timerEntries.remove(entry);
         addItemToServiceQueue(entry.getWorkItem());
      }, delay, TimeUnit.MILLISECONDS);
      timerEntries.put(entry, future);
   }

   public static void removeItemFromTimerQueue(TimeableTransaction entry) {
      ScheduledFuture future = (ScheduledFuture) timerEntries.remove(entry);
      if (future != null)
         future.cancel(false);
   }

   /** The entries waiting on the timer queue. */
   public static Vector getTimerQueue() {
      return new Vector(timerEntries.keySet());
   }

   public static Timestamp getTimestamp(long time) {
      return new Timestamp(time);
   }

   public static String getUniqueKey() {
      return UUID.randomUUID().toString();
   }

   private static Cassette cassette(String cassetteName) {
      return Admin.getCassetteAdminObject(cassetteName).getCassette();
   }

   //--------------------------------------------------------------------------------------------
   // orders, payments and credits

   public static Order createOrder(String merchantNumber, String orderNumber, String cassetteName,
                                   Amount amount, ParameterTable protocolData) throws ETillAbortOperation {
      Order order = new Order(merchantNumber, orderNumber, cassetteName, amount);
      order.setCassetteOrder(cassette(cassetteName).newCassetteOrder(order, protocolData));
      orders.put(new OrderKey(merchantNumber, orderNumber), order);
      return order;
   }

   public static Payment createPayment(Order order, String paymentNumber, Amount amount,
                                       ParameterTable protocolData) throws ETillAbortOperation {
      Payment payment = new Payment(order, paymentNumber, amount.getAmount());
      payment.setCassetteTransaction(cassette(order.getCassetteName()).newCassettePayment(payment, protocolData));
      order.addPayment(payment);
      return payment;
   }

   public static Credit createCredit(Order order, String creditNumber, Amount amount,
                                     ParameterTable protocolData) throws ETillAbortOperation {
      Credit credit = new Credit(order, creditNumber, amount.getAmount());
      credit.setCassetteTransaction(cassette(order.getCassetteName()).newCassetteCredit(credit, protocolData));
      order.addCredit(credit);
      return credit;
   }

   /** The order from memory, or resurrected with its payments and credits; null when there is none. */
   public static synchronized Order retrieveOrder(String merchantNumber, String orderNumber) {
      OrderKey key = new OrderKey(merchantNumber, orderNumber);
      Order order = (Order) orders.get(key);
      if (order != null)
         return order;
      try {
         Connection conn = ETillArchive.getConnection();
         try {
            PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM " + ETillArchive.geteTillDatabaseOwner()
                  + ".ETORDER WHERE MERCHANTNUMBER = ? AND ORDERNUMBER = ?");
            pstmt.setString(1, merchantNumber);
            pstmt.setString(2, orderNumber);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next())
               return null;
            order = new Order(rs);
            pstmt.close();
            Cassette cassette = cassette(order.getCassetteName());
            order.setCassetteOrder(cassette.resurrectCassetteOrder(order));
            for (Enumeration e = readTransactions(conn, order, "ETPAYMENT", "PAYMENTNUMBER").elements(); e.hasMoreElements();) {
               Payment payment = (Payment) e.nextElement();
               order.addPayment(payment);
               payment.setCassetteTransaction(cassette.resurrectCassettePayment(payment));
            }
            for (Enumeration e = readTransactions(conn, order, "ETCREDIT", "CREDITNUMBER").elements(); e.hasMoreElements();) {
               Credit credit = (Credit) e.nextElement();
               order.addCredit(credit);
               credit.setCassetteTransaction(cassette.resurrectCassetteCredit(credit));
            }
            orders.put(key, order);
            return order;
         } finally {
            conn.close();
         }
      } catch (SQLException | ETillAbortOperation e) {
         throw new ETillCassetteException("Cannot resurrect order " + key + ": " + e);
      }
   }

   private static Vector readTransactions(Connection conn, Order order, String table, String numberColumn)
         throws SQLException {
      Vector result = new Vector();
      PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "."
            + table + " WHERE MERCHANTNUMBER = ? AND ORDERNUMBER = ?");
      pstmt.setString(1, order.getMerchantName());
      pstmt.setString(2, order.getOrderNumber());
      ResultSet rs = pstmt.executeQuery();
      while (rs.next()) {
         String number = rs.getString(numberColumn);
         Transaction transaction = table.equals("ETPAYMENT") ? new Payment(order, number, 0)
                                                             : new Credit(order, number, 0);
         transaction.readRecord(rs);
         result.addElement(transaction);
      }
      pstmt.close();
      return result;
   }

   /**
    * Forgets the order and takes its payments and credits out of their batches' lists; deletes
    * them at the next commit.
    */
   public static synchronized void pruneOrder(Order order) {
      removeOrder(order);
      for (Enumeration b = batches.elements(); b.hasMoreElements();) {
         Batch batch = (Batch) b.nextElement();
         for (Enumeration e = order.allPayments(); e.hasMoreElements();)
            batch.removePayment((Payment) e.nextElement());
         for (Enumeration e = order.allCredits(); e.hasMoreElements();)
            batch.removeCredit((Credit) e.nextElement());
      }
      getThreadCommitPoint().addToDeleteList(order);
   }

   /** Forgets the order without deleting it, as when the command that created it failed. */
   public static synchronized void removeOrder(Order order) {
      orders.remove(new OrderKey(order.getMerchantName(), order.getOrderNumber()));
   }

   //--------------------------------------------------------------------------------------------
   // batches

   /** A new batch numbered one above the merchant's highest batch number. */
   public static synchronized Batch createBatch(String merchantNumber, String accountNumber, String cassetteName)
         throws ETillAbortOperation {
      int highest = 0;
      try {
         Connection conn = ETillArchive.getConnection();
         try {
            PreparedStatement pstmt = conn.prepareStatement("SELECT BATCHNUMBER FROM "
                  + ETillArchive.geteTillDatabaseOwner() + ".ETBATCH WHERE MERCHANTNUMBER = ?");
            pstmt.setString(1, merchantNumber);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
               highest = Math.max(highest, Integer.parseInt(rs.getString(1)));
            pstmt.close();
         } finally {
            conn.close();
         }
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
      for (Enumeration e = batches.elements(); e.hasMoreElements();) {
         Batch batch = (Batch) e.nextElement();
         if (batch.getMerchantName().equals(merchantNumber))
            highest = Math.max(highest, Integer.parseInt(batch.getBatchNumber()));
      }
      Batch batch = new Batch(merchantNumber, String.valueOf(highest + 1), accountNumber, cassetteName);
      batch.setCassetteBatch(cassette(cassetteName).newCassetteBatch(batch, new ParameterTable()));
      batches.put(new BatchKey(merchantNumber, batch.getBatchNumber()), batch);
      return batch;
   }

   /** The batch from memory, or resurrected; null when there is none. */
   public static synchronized Batch retrieveBatch(String merchantNumber, String batchNumber) {
      Batch batch = (Batch) batches.get(new BatchKey(merchantNumber, batchNumber));
      if (batch != null)
         return batch;
      Vector found = readBatches("MERCHANTNUMBER = ? AND BATCHNUMBER = ?", merchantNumber, batchNumber);
      return found.isEmpty() ? null : (Batch) found.elementAt(0);
   }

   /** The batches of an account that are not closed, resurrected on the first call. */
   public static synchronized Hashtable batchesForAccount(String merchantNumber, String accountNumber) {
      AccountKey accountKey = new AccountKey(merchantNumber, accountNumber);
      if (loadedAccounts.get(accountKey) == null) {
         readBatches("MERCHANTNUMBER = ? AND ACCOUNTNUMBER = ? AND STATE <> 4", merchantNumber, accountNumber);
         loadedAccounts.put(accountKey, accountKey);
      }
      Hashtable result = new Hashtable();
      for (Enumeration e = batches.keys(); e.hasMoreElements();) {
         BatchKey key = (BatchKey) e.nextElement();
         Batch batch = (Batch) batches.get(key);
         if (batch.getMerchantName().equals(merchantNumber) && accountNumber.equals(batch.getAccountNumber())
             && batch.getCurrentState() != 4)
            result.put(key, batch);
      }
      return result;
   }

   private static Vector readBatches(String condition, String merchantNumber, String second) {
      Vector result = new Vector();
      try {
         Connection conn = ETillArchive.getConnection();
         try {
            PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM " + ETillArchive.geteTillDatabaseOwner()
                  + ".ETBATCH WHERE " + condition);
            pstmt.setString(1, merchantNumber);
            pstmt.setString(2, second);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
               BatchKey key = new BatchKey(rs.getString("MERCHANTNUMBER"), rs.getString("BATCHNUMBER"));
               Batch batch = (Batch) batches.get(key);
               if (batch == null) {
                  batch = new Batch(rs);
                  batch.readTransactionKeys(conn);
                  batch.setCassetteBatch(cassette(batch.getCassetteName()).resurrectCassetteBatch(batch));
                  batches.put(key, batch);
               }
               result.addElement(batch);
            }
            pstmt.close();
         } finally {
            conn.close();
         }
      } catch (SQLException | ETillAbortOperation e) {
         throw new ETillCassetteException("Cannot resurrect batches of " + merchantNumber + ": " + e);
      }
      return result;
   }

   /** Forgets a batch that is no longer active; its row stays. */
   public static synchronized void removeBatch(Batch batch) {
      batches.remove(new BatchKey(batch.getMerchantName(), batch.getBatchNumber()));
   }
}

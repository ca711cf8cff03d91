/*
 * Runs settlement end to end against one simulator and one host shared by all tests. depositOrders
 * approves and deposits orders in a single command each and answers their batch, close sends
 * BATCHCLOSE, and batchState builds the query that joins framework and cassette batch rows. The
 * RFR runs from a timer after the close, so results are polled with awaitRows. Each test uses its
 * own range of order numbers (100, 200, 300, 400) so that orders do not collide, and the amount
 * picks how the simulator answers.
 */
package com.ibm.etill.paymentechcassette;

import static com.ibm.etill.paymentechcassette.CassetteHost.awaitRows;
import static com.ibm.etill.paymentechcassette.CassetteHost.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulator;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The batch jobs from the host example through the cassette to the simulator: settlement file,
 * then RFR after the account's RFR delay (seconds, in test mode). The thirty-minute wait between
 * authorization and settlement is switched off with the cassette's own eTill.paymentechNoAuthCheck.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BatchJobsTest {

   /**
    * Appended after AMOUNT; APPROVEFLAG and DEPOSITFLAG together make every payment both approved
    * and deposited by one command.
    */
   private static final String CARD = " CURRENCY=840 APPROVEFLAG=1 DEPOSITFLAG=1 $PAN=4111111111111111"
         + " $EXPIRY=203012 $AVS.POSTALCODE=12345 $DIVISIONNUMBER=123456";

   private PaymentechHostSimulator simulator;
   private CassetteHost cassette;

   @BeforeAll
   void start() throws Exception {
      // Set before the host starts so that the cassette reads both properties.
      System.setProperty("eTill.paymentechTest", "1");
      System.setProperty("eTill.paymentechNoAuthCheck", "1");
      simulator = CassetteHost.simulator(0);
      cassette = new CassetteHost("batches", simulator.getPort());
      cassette.runAll(CassetteHost.SETUP);
   }

   @AfterAll
   void stop() {
      simulator.stop();
   }

   /** Deposits an order of each amount and answers the number of the batch they went into. */
   private String depositOrders(String firstOrder, int... amounts) throws Exception {
      // Order numbers count up from firstOrder; for example, "200" with two amounts gives orders
      // 200 and 201. Only the first order's batch is returned, so all the orders are expected to
      // land in the same batch.
      for (int i = 0; i < amounts.length; i++)
         assertEquals(List.of("0/0"), cassette.runAll("ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER="
               + (Integer.parseInt(firstOrder) + i) + " AMOUNT=" + amounts[i] + CARD));
      return rows("SELECT BATCHNUMBER FROM ETPAYMENT WHERE ORDERNUMBER = '" + firstOrder + "'").get(0);
   }

   private String close(String batch) {
      // A single command, so its one code is the only entry.
      return cassette.runAll("BATCHCLOSE MERCHANTNUMBER=1001 BATCHNUMBER=" + batch).get(0);
   }

   private static String batchState(String batch) {
      // Rows come back as ETBATCH state, ETBATCH batch status and RFR status, for example "4|1|5"
      // once a batch has settled.
      return "SELECT E.STATE, E.BATCHSTATUS, P.RFRStatus FROM ETBATCH E, PaymentechBatch P WHERE E.BATCHNUMBER = '"
            + batch + "' AND P.BatchNumber = E.BATCHNUMBER";
   }

   @Test
   void batchOpenAndPurgeAreRefused() throws Exception {
      // Both BATCHOPEN and BATCHPURGE are refused with 55/0, before and after the batch has
      // payments in it.
      assertEquals(List.of("55/0"), cassette.runAll("BATCHOPEN MERCHANTNUMBER=1001 ACCOUNTNUMBER=1"));
      String batch = depositOrders("100", 1500);
      assertEquals(List.of("55/0"), cassette.runAll("BATCHPURGE MERCHANTNUMBER=1001 BATCHNUMBER=" + batch));
      assertEquals("0/0", close(batch));
      // Polled because the RFR is sent only after the account's RFR delay has passed.
      awaitRows(List.of("4|1|5"), batchState(batch));
   }

   @Test
   void closeSettlesAndTheRFRResponseClosesPaymentsCreditsAndBatch() throws Exception {
      String batch = depositOrders("200", 1500, 1500);
      // An open batch cannot be deleted.
      assertEquals(List.of("11/207"), cassette.runAll("DELETEBATCH MERCHANTNUMBER=1001 BATCHNUMBER=" + batch));
      assertEquals("0/0", close(batch));
      awaitRows(List.of("4|1|5"), batchState(batch));
      // Both payments are now state 3 with their full 1500 deposited.
      assertEquals(List.of("3|1500", "3|1500"), rows("SELECT STATE, DEPOSITAMOUNT FROM ETPAYMENT WHERE BATCHNUMBER = '"
            + batch + "'"));
      // the closed payment made order 200 refundable; its credit goes into the next batch
      assertEquals(List.of("0/0"), cassette.runAll("REFUND MERCHANTNUMBER=1001 ORDERNUMBER=200 CREDITNUMBER=1 AMOUNT=500"));
      String creditBatch = rows("SELECT BATCHNUMBER FROM ETCREDIT WHERE ORDERNUMBER = '200'").get(0);
      assertEquals("0/0", close(creditBatch));
      awaitRows(List.of("4|1|5"), batchState(creditBatch));
      // The credit reaches state 2 once its own batch has settled.
      assertEquals(List.of("2"), rows("SELECT STATE FROM ETCREDIT WHERE ORDERNUMBER = '200'"));
      // Still refused, now with 59; the delete below succeeds only after both orders have been
      // deleted.
      assertEquals(List.of("59/207"), cassette.runAll("DELETEBATCH MERCHANTNUMBER=1001 BATCHNUMBER=" + batch));
      // CLOSEORDER without DELETEORDER keeps order 200 in state 6, while DELETEORDER=1 removes
      // order 201 from both ETORDER and PaymentechOrder.
      assertEquals(List.of("0/0", "0/0"), cassette.runAll("CLOSEORDER MERCHANTNUMBER=1001 ORDERNUMBER=200\n"
            + "CLOSEORDER MERCHANTNUMBER=1001 ORDERNUMBER=201 DELETEORDER=1"));
      assertEquals(List.of("200|6"), rows("SELECT ORDERNUMBER, STATE FROM ETORDER WHERE ORDERNUMBER IN ('200', '201')"));
      assertEquals(List.of(), rows("SELECT * FROM PaymentechOrder WHERE OrderNumber = '201'"));
      assertEquals(List.of("0/0", "0/0"), cassette.runAll("CLOSEORDER MERCHANTNUMBER=1001 ORDERNUMBER=200 DELETEORDER=1\n"
            + "DELETEBATCH MERCHANTNUMBER=1001 BATCHNUMBER=" + batch));
      // One query over both tables; an empty answer means the batch row and its cassette row are
      // both gone.
      assertEquals(List.of(), rows("SELECT E.STATE FROM ETBATCH E WHERE E.BATCHNUMBER = '" + batch
            + "' UNION SELECT P.RFRStatus FROM PaymentechBatch P WHERE P.BatchNumber = '" + batch + "'"));
   }

   @Test
   void aDeclinedDepositLeavesTheBatchOpenUntilForced() throws Exception {
      String batch = depositOrders("300", 1500, 2500);
      assertEquals("0/0", close(batch));
      // The batch stays at state 1, status 2, because the declined order 301 was not deposited.
      awaitRows(List.of("1|2|5"), batchState(batch));
      assertEquals(List.of("N"), rows("SELECT PaymentDeposited FROM PaymentechPayment WHERE OrderNumber = '301'"));
      // FORCE=1 closes the batch anyway: state 4, with status 2 kept.
      assertEquals(List.of("0/0"), cassette.runAll("BATCHCLOSE MERCHANTNUMBER=1001 FORCE=1 BATCHNUMBER=" + batch));
      assertEquals(List.of("4|2"), rows("SELECT STATE, BATCHSTATUS FROM ETBATCH WHERE BATCHNUMBER = '" + batch + "'"));
   }

   @Test
   void noDataAnswersAreRetriedUpToTheRFRAttempts() throws Exception {
      String batch = depositOrders("400", 3000);
      assertEquals("0/0", close(batch));
      // With no-data answers the batch ends at RFR status 2 after the RFR attempts run out.
      awaitRows(List.of("1|2|2"), batchState(batch));
   }
}

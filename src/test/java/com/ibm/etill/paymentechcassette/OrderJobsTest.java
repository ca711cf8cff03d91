/*
 * Drives order jobs through a cassette connected to an in-process host simulator and checks the
 * stored rows through SQL after each job. One simulator and one cassette serve the whole class,
 * because of the per-class lifecycle. Each test therefore works on its own order numbers (100s,
 * 200, 300, …), so the tests can run in any order on the shared database. Return codes are
 * compared as primary/secondary pairs, one per command line.
 */
package com.ibm.etill.paymentechcassette;

import static com.ibm.etill.paymentechcassette.CassetteHost.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulator;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The order jobs from the host example through the cassette to the simulator and back. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OrderJobsTest {

   /**
    * The leading space lets the constant be appended directly to a command line. Tests can swap
    * the card number out with String.replace.
    */
   private static final String CARD = " CURRENCY=840 $PAN=4111111111111111 $EXPIRY=203012 $CARDVERIFYCODE=123"
         + " $AVS.POSTALCODE=12345 $DIVISIONNUMBER=123456";

   private PaymentechHostSimulator simulator;
   private CassetteHost cassette;

   @BeforeAll
   void start() throws Exception {
      // The simulator is started with port 0, and the port it actually listens on is read back
      // through getPort for the cassette.
      simulator = CassetteHost.simulator(0);
      cassette = new CassetteHost("orders", simulator.getPort());
      cassette.runAll(CassetteHost.SETUP);
   }

   @AfterAll
   void stop() {
      simulator.stop();
   }

   /**
    * Gives the payment columns as the list's toString, for example "[1|1500|0|null]" for one row.
    * The order number is pasted into the SQL text, so only the fixed order numbers of these tests
    * are passed.
    */
   private static String payment(String order) throws Exception {
      return rows("SELECT STATE, AMOUNT, DEPOSITAMOUNT, BATCHNUMBER FROM ETPAYMENT WHERE ORDERNUMBER = '" + order
            + "'").toString();
   }

   @Test
   void acceptPaymentWithApproveAndDeposit() throws Exception {
      assertEquals(List.of("0/0", "0/0"), cassette.runAll(
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=100 AMOUNT=1500 APPROVEFLAG=1" + CARD + "\n"
            + "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=101 AMOUNT=1500 APPROVEFLAG=1 DEPOSITFLAG=1" + CARD));
      // Without DEPOSITFLAG, order 100 stays undeposited and has no batch. Order 101 is deposited
      // for the full 1500 and placed in batch 1.
      assertEquals("[1|1500|0|null]", payment("100"));
      assertEquals("[2|1500|1500|1]", payment("101"));
      // OK1500 is the simulator's answer for an authorization of amount 1500.
      assertEquals(List.of("OK1500|100"), rows("SELECT AuthCode, AuthResponseReason FROM PaymentechPayment"
            + " WHERE OrderNumber = '100'"));
   }

   @Test
   void approveReversalDepositAndDepositReversal() throws Exception {
      assertEquals(List.of("0/0", "0/0", "0/0", "0/0", "0/0"), cassette.runAll(String.join("\n",
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=200 AMOUNT=1500 APPROVEFLAG=0" + CARD,
            "APPROVE MERCHANTNUMBER=1001 ORDERNUMBER=200 PAYMENTNUMBER=1 AMOUNT=1500",
            "APPROVEREVERSAL MERCHANTNUMBER=1001 ORDERNUMBER=200 PAYMENTNUMBER=1 AMOUNT=1000",
            "DEPOSIT MERCHANTNUMBER=1001 ORDERNUMBER=200 PAYMENTNUMBER=1 AMOUNT=1000",
            "DEPOSITREVERSAL MERCHANTNUMBER=1001 ORDERNUMBER=200 PAYMENTNUMBER=1 AMOUNT=1000")));
      // Approving 1500 and then reversing to 1000 leaves the payment and the order's total
      // authorization at 1000. The deposit of 1000 followed by its reversal brings the deposit
      // amount back to 0 with no batch.
      assertEquals("[1|1000|0|null]", payment("200"));
      assertEquals(1000, ((PaymentechOrder) Supervisor.retrieveOrder("1001", "200").getCassetteOrder()).getTotalAuthAmount());
      // service deletes the CVV2 value once the approve has answered
      assertEquals(List.of("null"), rows("SELECT CardVerifyCode FROM PaymentechOrder WHERE OrderNumber = '200'"));
      // With only 1000 still authorized, a deposit of 1500 is refused with 7/10016.
      assertEquals(List.of("7/10016"), cassette.runAll(
            "DEPOSIT MERCHANTNUMBER=1001 ORDERNUMBER=200 PAYMENTNUMBER=1 AMOUNT=1500"));
   }

   @Test
   void approvalExpiration() throws Exception {
      assertEquals(List.of("0/0", "0/0"), cassette.runAll(
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=300 AMOUNT=1500 APPROVEFLAG=1" + CARD + "\n"
            + "APPROVALEXPIRATION MERCHANTNUMBER=1001 ORDERNUMBER=300 PAYMENTNUMBER=1"));
      // The expiration moves the approved payment to state 7 and keeps its amount.
      assertEquals("[7|1500|0|null]", payment("300"));
   }

   /** The order is refundable once its payment closes, here in a batch settled offline. */
   @Test
   void refundAndRefundReversal() throws Exception {
      // The first refund comes while the payment's batch is still open and returns 11/204.
      assertEquals(List.of("0/0", "11/204"), cassette.runAll(
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=400 AMOUNT=1500 APPROVEFLAG=1 DEPOSITFLAG=1 $SETTLEMENTMODE=1"
            + CARD + "\nREFUND MERCHANTNUMBER=1001 ORDERNUMBER=400 CREDITNUMBER=1 AMOUNT=500"));
      // The batch number is read back rather than assumed, because earlier tests on this shared
      // database may already have opened batches.
      String batch = rows("SELECT BATCHNUMBER FROM ETPAYMENT WHERE ORDERNUMBER = '400'").get(0);
      // Once the batch is closed, the same refund succeeds.
      assertEquals(List.of("0/0", "0/0"), cassette.runAll("BATCHCLOSE MERCHANTNUMBER=1001 BATCHNUMBER=" + batch + "\n"
            + "REFUND MERCHANTNUMBER=1001 ORDERNUMBER=400 CREDITNUMBER=1 AMOUNT=500"));
      assertEquals(List.of("2"), rows("SELECT STATE FROM ETORDER WHERE ORDERNUMBER = '400'"));
      assertEquals(List.of("1|500"), rows("SELECT STATE, AMOUNT FROM ETCREDIT WHERE ORDERNUMBER = '400'"));
      assertEquals(List.of("0/0"), cassette.runAll(
            "REFUNDREVERSAL MERCHANTNUMBER=1001 ORDERNUMBER=400 CREDITNUMBER=1 AMOUNT=500"));
      // After the reversal the credit is in state 4 and belongs to no batch.
      assertEquals(List.of("4|null"), rows("SELECT STATE, BATCHNUMBER FROM ETCREDIT WHERE ORDERNUMBER = '400'"));
   }

   @Test
   void declinedAuthorizationKeepsTheHostReasonAndCancelEndsTheOrder() throws Exception {
      // The simulator declines amount 2000, which gives 34/1041 for the accept. The cancel still
      // succeeds, and a deposit on the cancelled order returns 11/204.
      assertEquals(List.of("34/1041", "0/0", "11/204"), cassette.runAll(String.join("\n",
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=500 AMOUNT=2000 APPROVEFLAG=1" + CARD,
            "CANCELORDER MERCHANTNUMBER=1001 ORDERNUMBER=500",
            "DEPOSIT MERCHANTNUMBER=1001 ORDERNUMBER=500 PAYMENTNUMBER=1 AMOUNT=2000")));
      assertEquals("[4|2000|0|null]", payment("500"));
      // The host's own reason code, 302, is stored with the declined payment.
      assertEquals(List.of("302"), rows("SELECT AuthResponseReason FROM PaymentechPayment WHERE OrderNumber = '500'"));
      // Joins the framework and cassette order tables to check both the cancelled order state and
      // that its CVV2 value has been cleared.
      assertEquals(List.of("5|null"), rows("SELECT E.STATE, P.CardVerifyCode FROM ETORDER E, PaymentechOrder P"
            + " WHERE E.ORDERNUMBER = '500' AND P.OrderNumber = E.ORDERNUMBER"));
   }

   @Test
   void receivePaymentIsNotSupported() {
      // Returns 55/0 even though the card data is complete.
      assertEquals(List.of("55/0"), cassette.runAll("RECEIVEPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=600 AMOUNT=1500" + CARD));
   }

   @Test
   void cardChecksRejectABadCardNumberAndExpiry() {
      // 4111111111111112 fails the mod-10 check digit. 1234567812345670 passes that check and is
      // still refused with the same 7/1015. 199912 is a past expiry and 203013 has month 13; both
      // give 7/1016.
      assertEquals(List.of("7/1015", "7/1015", "7/1016", "7/1016"), cassette.runAll(String.join("\n",
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=700 AMOUNT=1500 $PAN=4111111111111112",
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=701 AMOUNT=1500 APPROVEFLAG=1"
                  + CARD.replace("4111111111111111", "1234567812345670"),
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=700 AMOUNT=1500 $EXPIRY=199912",
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=700 AMOUNT=1500 $EXPIRY=203013")));
   }
}

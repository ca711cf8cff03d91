/*
 * Runs a cassette host in loopback mode, where authorizations need no host, and seeds it with one
 * accepted payment, a closed batch, a refund and a cassette address change. Each test then issues
 * one query command and searches the printed text for expected lines. All tests share the state
 * built once in start, which relies on the per-class lifecycle. The query helper clears the shared
 * output buffer first, so each test sees only its own command's printout.
 */
package com.ibm.etill.paymentechcassette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * In loopback the cassette answers authorizations from the request's own test record, with no
 * host; the queries then read what those jobs stored, through PaymentechCassetteQuery.query.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LoopbackQueryTest {

   /**
    * Shared by every test; built once in start and never rebuilt, so the data a query reads comes
    * only from the jobs run there.
    */
   private CassetteHost cassette;

   @BeforeAll
   void start() throws Exception {
      // The property is set before CassetteHost is constructed, so loopback is already in force
      // for the first job.
      System.setProperty("eTill.paymentechLoopback", "");
      cassette = new CassetteHost("loopback");
      cassette.runAll(CassetteHost.SETUP);
      // runAll gives one primary/secondary return code per command line, in order. BATCHCLOSE must
      // come before REFUND because an order can be refunded only once its payment has closed.
      assertEquals(List.of("0/0", "0/0", "0/0", "0/0"), cassette.runAll(String.join("\n",
            "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=600 AMOUNT=1500 CURRENCY=840 APPROVEFLAG=1 DEPOSITFLAG=1"
                  + " $PAN=4111111111111111 $EXPIRY=203012 $CARDVERIFYCODE=123 $AVS.POSTALCODE=12345"
                  + " $DIVISIONNUMBER=123456 $SETTLEMENTMODE=1",
            "BATCHCLOSE MERCHANTNUMBER=1001 BATCHNUMBER=1",
            "REFUND MERCHANTNUMBER=1001 ORDERNUMBER=600 CREDITNUMBER=1 AMOUNT=500",
            "MODIFYCASSETTE $ONLINEIPADDRESS=127.0.0.1 $ONLINEPORTNUMBER=19001")));
   }

   /**
    * Clears the output buffer so the returned text holds only this command's printout, and checks
    * the command's return code. Only element 0 is read, so callers pass a single command line.
    */
   private String query(String line) {
      cassette.output.reset();
      assertEquals("0/0", cassette.runAll(line).get(0));
      return cassette.output.toString();
   }

   @Test
   void approveInLoopbackIsAnsweredFromTheTestRecord() throws Exception {
      // A single payment row is expected, in batch 1 after the BATCHCLOSE in start.
      assertEquals(List.of("1|3|1"), CassetteHost.rows("SELECT PAYMENTNUMBER, STATE, BATCHNUMBER FROM ETPAYMENT"));
      assertEquals(List.of("111111|100"), CassetteHost.rows("SELECT AuthCode, AuthResponseReason FROM PaymentechPayment"));
   }

   @Test
   void orderQueryMasksCardDataUnlessSensitiveDataIsAsked() {
      String masked = query("QUERYORDERS MERCHANTNUMBER=1001 ORDERNUMBER=600");
      // The masked card number keeps its last four digits. Sixteen digits give twelve asterisks
      // followed by 1111. The trailing newline in each pattern makes the match cover the whole
      // value.
      assertTrue(masked.contains("pan=************1111\n"), masked);
      // The expiry and the verify code are masked in full, with one asterisk per character: six
      // for 203012 and three for 123.
      assertTrue(masked.contains("expiry=******\n") && masked.contains("cardVerifyCode=***\n"), masked);
      // The division number is not card data and prints unmasked.
      assertTrue(masked.contains("divisionNumber=123456\n"), masked);
      // SENSITIVE=1 on the same order prints the stored values as they were given.
      String plain = query("QUERYORDERS MERCHANTNUMBER=1001 ORDERNUMBER=600 SENSITIVE=1");
      assertTrue(plain.contains("pan=4111111111111111\n") && plain.contains("expiry=203012\n"), plain);
   }

   @Test
   void paymentQuery() {
      String output = query("QUERYPAYMENTS MERCHANTNUMBER=1001 ORDERNUMBER=600");
      assertTrue(output.contains("paymentNumber=1\n") && output.contains("authCode=111111\n"), output);
   }

   @Test
   void creditQuery() {
      String output = query("QUERYCREDITS MERCHANTNUMBER=1001");
      assertTrue(output.contains("creditNumber=1\n") && output.contains("orderNumber=600\n"), output);
   }

   @Test
   void batchQuery() {
      String output = query("QUERYBATCHES MERCHANTNUMBER=1001 BATCHNUMBER=1");
      // settlementMode=1 is the $SETTLEMENTMODE=1 given with the payment in start, now read back
      // through the batch.
      assertTrue(output.contains("settlementMode=1\n") && output.contains("rfrStatus=8\n"), output);
   }

   @Test
   void accountQuery() {
      String output = query("QUERYACCOUNTS MERCHANTNUMBER=1001");
      assertTrue(output.contains("accountNumber=1\n"), output);
   }

   @Test
   void cassetteQuery() {
      String output = query("QUERYCASSETTE");
      // These are the values set by the MODIFYCASSETTE job at the end of start.
      assertTrue(output.contains("onlineIPAddress=127.0.0.1\n") && output.contains("onlinePortNumber=19001\n"), output);
   }

   @Test
   void paymentSystemQueryListsItsDivisions() {
      String output = query("QUERYPAYSYSTEMS MERCHANTNUMBER=1001");
      assertTrue(output.contains("presenterID=123456\n"), output);
      // The payment system lists each of its divisions on a line of its own, followed by that
      // division's settings.
      assertTrue(output.contains("division 123456 enabled=true active=true\n") && output.contains("currencyCode=840\n"), output);
   }
}

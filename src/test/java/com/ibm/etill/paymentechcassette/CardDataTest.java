/*
 * Checks two sides of card data. A PAN that fails field formatting must appear masked in the trace
 * written to System.err. An order's PAN, expiry and verify code must be stored in columns that do
 * not contain their plain text, yet read back plain when the order is rebuilt from the tables.
 */
package com.ibm.etill.paymentechcassette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class CardDataTest {

   static {
      // Runs when the class is initialized, so the trace property is in place before either test.
      System.setProperty("eTill.trace", "");
   }

   @Test
   void aRejectedCardNumberIsMaskedInTheTrace() {
      // System.err is swapped for a buffer and restored in the finally, so a failing assertion
      // cannot leave it redirected.
      PrintStream err = System.err;
      ByteArrayOutputStream trace = new ByteArrayOutputStream();
      System.setErr(new PrintStream(trace, true));
      try {
         // The tab inside the number makes the copy throw and write its trace line.
         assertThrows(PaymentechFormatException.class, () -> PaymentechFormatConstants.FIELD_PAN.copy("4111\t1111"));
      } finally {
         System.setErr(err);
      }
      assertTrue(trace.toString().contains("Field=PAN, Value=*********"), trace.toString());
      // None of the rejected digits appear anywhere in the trace.
      assertFalse(trace.toString().contains("4111"), trace.toString());
   }

   @Test
   void cardDataIsStoredEncryptedAndReadBackPlain() throws Exception {
      CassetteHost cassette = new CassetteHost("carddata");
      cassette.runAll(CassetteHost.SETUP);
      // APPROVEFLAG=0 sends nothing to a host, so this test needs no simulator.
      assertEquals("0/0", cassette.runAll("ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=500 AMOUNT=1500"
            + " CURRENCY=840 APPROVEFLAG=0 $PAN=4111111111111111 $EXPIRY=203012 $CARDVERIFYCODE=123"
            + " $AVS.POSTALCODE=12345 $DIVISIONNUMBER=123456").get(0));

      List<String> stored = CassetteHost.rows("SELECT PAN, EXPIRY, CARDVERIFYCODE FROM PaymentechOrder");
      assertEquals(1, stored.size());
      // rows joins the columns with "|", and split takes a regex, so the bar must be escaped.
      String[] columns = stored.get(0).split("\\|");
      assertFalse(columns[0].contains("4111111111111111"));
      assertFalse(columns[1].contains("203012"));
      assertFalse(columns[2].contains("123"));

      // Removing the in-memory order makes the next retrieve rebuild it from the stored rows, so
      // the getters below show what those columns give back.
      Order inMemory = Supervisor.retrieveOrder("1001", "500");
      Supervisor.removeOrder(inMemory);
      PaymentechOrder resurrected = (PaymentechOrder) Supervisor.retrieveOrder("1001", "500").getCassetteOrder();
      assertEquals("4111111111111111", resurrected.getPAN());
      assertEquals("203012", resurrected.getExpiry());
      assertEquals("123", resurrected.getCardVerifyCode());
   }
}

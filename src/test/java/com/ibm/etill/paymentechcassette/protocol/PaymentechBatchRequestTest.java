/*
 * Builds a settlement batch of two deposits and one refund and reads its file back as ISO-8859-1
 * text split on carriage returns. It checks the fixed-width layout: a header, one 95-character
 * detail per transaction, batch totals, a trailer, an end line and an EOF marker. Field positions
 * are checked with substring offsets, so any change to a field width shifts every check after it.
 */
package com.ibm.etill.paymentechcassette.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PaymentechBatchRequestTest {

   /**
    * Fills the fixed fields the same way for every transaction. When authCode is null, the field
    * that follows it is null as well, as it is for the refund.
    */
   private static PaymentechBatchTransaction transaction(String orderNumber, String action, long amount,
                                                         String date, String reason, String authCode) {
      return new PaymentechBatchTransaction(orderNumber, action, "1", Long.valueOf(amount), date, "4111111111111111",
            "1230", "VI", reason, authCode, authCode == null ? null : "Y ", "840", "123456", "12345", "US",
            null, null);
   }

   @Test
   void batchOfTwoPaymentsAndOneCredit() throws Exception {
      PaymentechBatchTransaction[] transactions = {
            transaction("1000000001", "D", 1500, "261215", "100", "AUTH01"),
            transaction("1000000002", "D", 2500, "261215", "100", "AUTH02"),
            transaction("1000000003", "R", 500, null, null, null)};
      // The 4500 total is the 4000 of deposits (1500 + 2500) plus the 500 refund.
      PaymentechBatchRequest request = new PaymentechBatchRequest("261215", 4500, 4000, 500,
            new PaymentechMerchantAccount("123456", "PRESPW", "654321", "SUBPW"), transactions);

      // The split limit of -1 keeps the trailing empty string. That empty ninth element proves the
      // last record ends with a carriage return.
      String[] records = new String(request.getBatchFile(), "ISO8859_1").split("\r", -1);
      assertEquals(9, records.length);
      assertEquals("", records[8]);

      String header = records[0];
      // Both passwords are padded to 8 characters, so the fixed part of the header fills exactly
      // 45 characters before START.
      assertEquals("PID=123456 PRESPW   SID=654321 SUBPW    START", header.substring(0, 45));
      assertEquals("261215", header.substring(47, 53));
      assertEquals(96, header.length());

      String[] orders = {"1000000001", "1000000002", "1000000003"};
      String[] amounts = {"000000001500", "000000002500", "000000000500"};
      for (int i = 0; i < 3; i++) {
         String detail = records[1 + i];
         assertEquals(95, detail.length());
         assertEquals("S", detail.substring(0, 1));
         assertEquals("123456", detail.substring(1, 7));
         // The order number is padded to 16 characters, and trim removes the padding before the
         // comparison.
         assertEquals(orders[i], detail.substring(7, 23).trim());
         assertEquals(i < 2 ? " D" : " R", detail.substring(23, 25));
         assertEquals("VI", detail.substring(25, 27));
         assertEquals("4111111111111111", detail.substring(27, 46).trim());
         assertEquals("1230", detail.substring(46, 50));
         // Amounts are zero-padded to 12 digits, so 1500 appears as 000000001500.
         assertEquals(amounts[i], detail.substring(50, 62));
         assertEquals("840", detail.substring(62, 65));
      }
      assertEquals("100", records[1].substring(65, 68));
      assertEquals("AUTH02", records[2].substring(76, 82));
      // The refund has no reason or auth code, and those fields are filled with zeros.
      assertEquals("000", records[3].substring(65, 68));
      assertEquals("000000", records[3].substring(70, 76));

      String batchTotals = records[4];
      assertEquals("B RECS=000000004 ORDS=000000003 $TOT=", batchTotals.substring(0, 37));
      // The totals fields are parsed as numbers, so only their values are checked, not their
      // padding.
      assertEquals(4500, Long.parseLong(batchTotals.substring(37, 51)));
      assertEquals(4000, Long.parseLong(batchTotals.substring(58, 72)));
      assertEquals(500, Long.parseLong(batchTotals.substring(81, 95)));
      assertEquals("T RECS=000000005 ORDS=000000003", records[5].substring(0, 31));
      // The end record repeats the first 40 characters of the header, followed by END.
      assertEquals(header.substring(0, 40) + "END", records[6].substring(0, 43));
      assertEquals("EOFEOFEOF", records[7]);
   }
}

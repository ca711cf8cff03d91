/*
 * Drives each administrative command through one host on its own in-memory database, and checks
 * both the primary/secondary return codes from runAll and the stored rows from rows. The PER_CLASS
 * lifecycle lets start be an instance method that runs SETUP once for the whole class. Every test
 * therefore shares merchant 1001, account 1 and division 123456, and sees whatever earlier tests
 * left behind. The tests that create and delete use other merchants (2002, 3003) or division
 * 222222, so the SETUP rows stay in place, and the stop/start test starts again what it stops.
 */
package com.ibm.etill.paymentechcassette;

import static com.ibm.etill.paymentechcassette.CassetteHost.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Each admin job through the host example and PaymentechCassette.service, read back from the tables. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminJobsTest {

   /**
    * Built once in start and shared by every test in the class.
    */
   private CassetteHost cassette;

   @BeforeAll
   void start() throws Exception {
      // The name "admin" gives this class an in-memory database apart from the other test classes
      // running in the same JVM.
      cassette = new CassetteHost("admin");
      // One 0/0 for each of the five SETUP lines.
      assertEquals(List.of("0/0", "0/0", "0/0", "0/0", "0/0"), cassette.runAll(CassetteHost.SETUP));
   }

   @Test
   void modifyCassetteConfig() throws Exception {
      // Sets all seven settings in one command; the query below reads them back from the config
      // row in the same order.
      assertEquals(List.of("0/0"), cassette.runAll("MODIFYCASSETTE $ONLINEIPADDRESS=127.0.0.1 $ONLINEPORTNUMBER=19001"
            + " $BATCHIPADDRESS=127.0.0.2 $BATCHPORTNUMBER=19002 $READTIMEOUT=7 $MAXRETRIES=4 $RFRDELAYTIME=2"));
      assertEquals(List.of("127.0.0.1|19001|127.0.0.2|19002|7|4|2"), rows("SELECT OnlineIPAddr, OnlinePortNum,"
            + " BatchIPAddr, BatchPortNum, ReadTimeout, MaxRetries, RFRDelayTime FROM PaymentechCassetteCfg"));
      // An address given as a host name rather than dotted digits is refused with a non-zero code
      // pair.
      assertEquals(List.of("7/10026"), cassette.runAll("MODIFYCASSETTE $ONLINEIPADDRESS=host.example"));
   }

   @Test
   void createModifyAndDeletePaymentSystem() throws Exception {
      // SETUP's $ parameters for merchant 1001 are the only row stored so far.
      assertEquals(List.of("123456|PRESPW|654321|SUBPW"),
            rows("SELECT PresenterID, PresenterPassword, SubmitterID, SubmitterPassword FROM PaymentechPaySys"));
      // Merchant 1001 already exists from SETUP, so creating it again is refused.
      assertEquals(List.of("8/202"), cassette.runAll("CREATEPAYSYSTEM MERCHANTNUMBER=1001 ENABLED=1"));
      // runAll splits on newlines, so the joined text is two commands and gives two codes.
      assertEquals(List.of("0/0", "0/0"), cassette.runAll(String.join("\n",
            "CREATEPAYSYSTEM MERCHANTNUMBER=2002 ENABLED=1 $PRESENTERID=111111 $PRESENTERPASSWORD=A"
                  + " $SUBMITTERID=222222 $SUBMITTERPASSWORD=B",
            "MODIFYPAYSYSTEM MERCHANTNUMBER=2002 $PRESENTERPASSWORD=NEWPW")));
      assertEquals(List.of("NEWPW"), rows("SELECT PresenterPassword FROM PaymentechPaySys WHERE MerchantNumber = '2002'"));
      // The second delete finds nothing and answers 2/202, the secondary code the start/stop test
      // also gets for an unknown merchant.
      assertEquals(List.of("0/0", "2/202"), cassette.runAll("DELETEPAYSYSTEM MERCHANTNUMBER=2002\n"
            + "DELETEPAYSYSTEM MERCHANTNUMBER=2002"));
      assertEquals(List.of(), rows("SELECT * FROM PaymentechPaySys WHERE MerchantNumber = '2002'"));
      // The delete removed the framework's ETPAYSYSTEM row as well as the cassette's own row.
      assertEquals(List.of(), rows("SELECT * FROM ETPAYSYSTEM WHERE MerchantNumber = '2002'"));
   }

   @Test
   void createModifyAndDeleteMerchantAccount() throws Exception {
      // Trace: the create succeeds, the duplicate create is refused, close time 2375 is refused
      // and 2200 is accepted, so the query below shows 2200.
      assertEquals(List.of("0/0", "8/203", "7/1099", "0/0"), cassette.runAll(String.join("\n",
            "CREATEACCOUNT MERCHANTNUMBER=3003 ACCOUNTNUMBER=7 ENABLED=1 $BATCHCLOSETIME=2330",
            "CREATEACCOUNT MERCHANTNUMBER=3003 ACCOUNTNUMBER=7 ENABLED=1",
            "MODIFYACCOUNT MERCHANTNUMBER=3003 ACCOUNTNUMBER=7 $BATCHCLOSETIME=2375",
            "MODIFYACCOUNT MERCHANTNUMBER=3003 ACCOUNTNUMBER=7 $BATCHCLOSETIME=2200")));
      // BatchClosing stays N because no batch close has run for this account.
      assertEquals(List.of("7|2200|N"), rows("SELECT AccountNumber, BatchCloseTime, BatchClosing FROM PaymentechAccount"
            + " WHERE MerchantNumber = '3003'"));
      assertEquals(List.of("0/0", "2/203"), cassette.runAll("DELETEACCOUNT MERCHANTNUMBER=3003 ACCOUNTNUMBER=7\n"
            + "DELETEACCOUNT MERCHANTNUMBER=3003 ACCOUNTNUMBER=7"));
      assertEquals(List.of(), rows("SELECT * FROM PaymentechAccount WHERE MerchantNumber = '3003'"));
   }

   @Test
   void createAndDeleteDivision() throws Exception {
      // Trace: the first two creates are refused with different secondary codes, the third
      // (222222, currency 124) is stored, and the fourth is refused as a repeat of 222222; the
      // query confirms the single stored row.
      assertEquals(List.of("7/10015", "7/1060", "0/0", "8/10030"), cassette.runAll(String.join("\n",
            "CREATEDIVISION MERCHANTNUMBER=1001 OBJECTNAME=DIVISION ENABLED=1 $DIVISIONNUMBER=1234567 $CURRENCY=124",
            "CREATEDIVISION MERCHANTNUMBER=1001 OBJECTNAME=DIVISION ENABLED=1 $DIVISIONNUMBER=222222 $CURRENCY=840",
            "CREATEDIVISION MERCHANTNUMBER=1001 OBJECTNAME=DIVISION ENABLED=1 $DIVISIONNUMBER=222222 $CURRENCY=124",
            "CREATEDIVISION MERCHANTNUMBER=1001 OBJECTNAME=DIVISION ENABLED=1 $DIVISIONNUMBER=222222 $CURRENCY=978")));
      assertEquals(List.of("124|Y"), rows("SELECT CurrencyCode, ENABLED FROM PaymentechDivision"
            + " WHERE DivisionNumber = '222222'"));
      // As with payment systems and accounts, the second delete of the same division finds nothing
      // and gives a non-zero code.
      assertEquals(List.of("0/0", "2/10030"), cassette.runAll("DELETEDIVISION MERCHANTNUMBER=1001 $DIVISIONNUMBER=222222\n"
            + "DELETEDIVISION MERCHANTNUMBER=1001 $DIVISIONNUMBER=222222"));
      assertEquals(List.of(), rows("SELECT * FROM PaymentechDivision WHERE DivisionNumber = '222222'"));
   }

   @Test
   void stopAndStartPaymentSystemAndAccount() throws Exception {
      // This test restarts both objects below, so the later tests still see them started.
      assertEquals(List.of("0/0", "0/0"), cassette.runAll("STOPPAYSYSTEM MERCHANTNUMBER=1001\n"
            + "STOPACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1"));
      // Stopping the payment system marks the SETUP division inactive, and stopping the account
      // marks its ETACCOUNT row inactive.
      assertEquals(List.of("N"), rows("SELECT ACTIVE FROM PaymentechDivision WHERE DivisionNumber = '123456'"));
      assertEquals(List.of("N"), rows("SELECT ACTIVE FROM ETACCOUNT WHERE MerchantNumber = '1001'"));
      assertEquals(List.of("0/0", "0/0"), cassette.runAll("STARTPAYSYSTEM MERCHANTNUMBER=1001\n"
            + "STARTACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1"));
      assertEquals(List.of("Y"), rows("SELECT ACTIVE FROM PaymentechDivision WHERE DivisionNumber = '123456'"));
      assertEquals(List.of("Y"), rows("SELECT ACTIVE FROM ETACCOUNT WHERE MerchantNumber = '1001'"));
      // Merchant 9999 does not exist, so each start or stop answers 2 with the secondary code the
      // deletes gave for a missing payment system (202) or account (203).
      assertEquals(List.of("2/202", "2/202", "2/203", "2/203"), cassette.runAll(String.join("\n",
            "STARTPAYSYSTEM MERCHANTNUMBER=9999", "STOPPAYSYSTEM MERCHANTNUMBER=9999",
            "STARTACCOUNT MERCHANTNUMBER=9999 ACCOUNTNUMBER=1", "STOPACCOUNT MERCHANTNUMBER=9999 ACCOUNTNUMBER=1")));
   }

   @Test
   void stopLLP() {
      // %s takes the order number, so each approve uses a new order.
      String approve = "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=%s AMOUNT=1500 CURRENCY=840 APPROVEFLAG=1"
            + " $PAN=4111111111111111 $EXPIRY=203012 $AVS.POSTALCODE=12345 $DIVISIONNUMBER=123456";
      // No online host is configured: the running LLP cannot connect; a stopped one keeps the approve pending.
      assertEquals(List.of("12/30001"), cassette.runAll(String.format(approve, "900")));
      // STOPLLP succeeds twice in a row; afterwards the approve answers 1/205, the same code
      // HostDownTest gets when an approve goes pending.
      assertEquals(List.of("0/0", "0/0", "1/205"), cassette.runAll("STOPLLP\nSTOPLLP\n" + String.format(approve, "901")));
   }
}

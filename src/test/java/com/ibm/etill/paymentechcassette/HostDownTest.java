/*
 * Checks that an approve stays pending while the online host is silent and is retried from the
 * timer once a real host answers. A local socket accepts connections but never replies, so the
 * approve times out and goes pending: code 1/205, order state 4 and one pending row. The account
 * is stopped, the silent socket is closed and the simulator starts on the same port. While the
 * account stays stopped the payment is not retried; only after STARTACCOUNT does the timer approve
 * it and clear the pending row.
 */
package com.ibm.etill.paymentechcassette;

import static com.ibm.etill.paymentechcassette.CassetteHost.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulator;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * An online host that takes the connection but never answers: the approve goes pending, and the
 * pending work item approves the payment once the simulator answers on that port.
 */
class HostDownTest {

   @Test
   void approveGoesPendingAndIsRetriedFromTheTimer() throws Exception {
      ServerSocket silentHost = new ServerSocket(0);
      int port = silentHost.getLocalPort();
      // A Vector, because the acceptor thread adds to it while the test thread later reads it;
      // holding the sockets keeps the connections open rather than refused.
      Vector<Socket> accepted = new Vector<>();
      Thread acceptor = new Thread(() -> {
         try {
            while (true)
               accepted.add(silentHost.accept());
         } catch (Exception e) {
         }
      });
      acceptor.start();

      // Online and batch traffic both go to the silent port.
      CassetteHost cassette = new CassetteHost("hostdown", port);
      cassette.runAll(CassetteHost.SETUP);
      assertEquals(List.of("1/205"), cassette.runAll("ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=100 AMOUNT=1500"
            + " CURRENCY=840 APPROVEFLAG=1 $PAN=4111111111111111 $EXPIRY=203012 $AVS.POSTALCODE=12345"
            + " $DIVISIONNUMBER=123456"));
      assertEquals(List.of("4"), rows("SELECT STATE FROM ETORDER"));
      assertEquals(List.of("100|1"), rows("SELECT OrderNumber, TransactionNumber FROM PaymentechPending"));
      // a stopped account keeps its pending approve off the timer, also after a start read it back
      assertEquals(List.of("0/0", "0/0", "0/0"), cassette.runAll("STOPACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1\n"
            + "STARTACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1\nSTOPACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1"));

      // The listener and every accepted socket are closed, so the simulator can bind the same
      // port.
      silentHost.close();
      for (Socket socket : accepted)
         socket.close();
      PaymentechHostSimulator simulator = CassetteHost.simulator(port);
      try {
         // 6.5 seconds spans several one-second attempt intervals; payment state 6 shows that the
         // stopped account's pending approve was not retried.
         Thread.sleep(6500);
         assertEquals(List.of("6"), rows("SELECT STATE FROM ETPAYMENT"));
         assertEquals(List.of("0/0"), cassette.runAll("STARTACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1"));
         // After the start, the timer retries the approve against the simulator.
         CassetteHost.awaitRows(List.of("1"), "SELECT STATE FROM ETPAYMENT");
         assertEquals(List.of("2"), rows("SELECT STATE FROM ETORDER"));
         // The pending row is removed once the approve succeeds.
         assertEquals(List.of(), rows("SELECT * FROM PaymentechPending"));
      } finally {
         simulator.stop();
      }
   }
}

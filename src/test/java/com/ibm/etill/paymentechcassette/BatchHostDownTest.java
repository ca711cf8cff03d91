/*
 * Checks what happens when the batch host takes the settlement file but never answers the RFR. A
 * simulator serves as the online host, while the batch port points at a local socket that accepts
 * and never replies. After one deposit and a close, the test waits for the RFR to appear as
 * pending and then for the batch to reach its final state with the pending row gone. The short RFR
 * delay and the two RFR attempts come from the three-argument CassetteHost constructor.
 */
package com.ibm.etill.paymentechcassette;

import static com.ibm.etill.paymentechcassette.CassetteHost.awaitRows;
import static com.ibm.etill.paymentechcassette.CassetteHost.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulator;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A batch host that takes the settlement file but never answers an RFR: the RFR is kept as a
 * pending operation and retried from the timer up to the account's RFR attempts.
 */
class BatchHostDownTest {

   @Test
   void unansweredRFRIsRetriedThenReportedAsACommsFailure() throws Exception {
      // Both properties are read by the cassette, so they are set before the host is constructed.
      System.setProperty("eTill.paymentechTest", "1");
      System.setProperty("eTill.paymentechNoAuthCheck", "1");
      PaymentechHostSimulator simulator = CassetteHost.simulator(0);
      ServerSocket silentBatchHost = new ServerSocket(0);
      // Accepts connections and never reads from them; the loop ends when closing the server
      // socket in the finally makes accept throw.
      Thread acceptor = new Thread(() -> {
         try {
            while (true)
               silentBatchHost.accept();
         } catch (Exception e) {
         }
      });
      acceptor.start();
      try {
         // Online requests go to the simulator and batch traffic goes to the silent socket.
         CassetteHost cassette = new CassetteHost("batchdown", simulator.getPort(), silentBatchHost.getLocalPort());
         cassette.runAll(CassetteHost.SETUP);
         assertEquals(List.of("0/0", "0/0"), cassette.runAll("ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=100"
               + " AMOUNT=1500 CURRENCY=840 APPROVEFLAG=1 DEPOSITFLAG=1 $PAN=4111111111111111 $EXPIRY=203012"
               + " $AVS.POSTALCODE=12345 $DIVISIONNUMBER=123456\nBATCHCLOSE MERCHANTNUMBER=1001 BATCHNUMBER=1"));
         // The RFR shows up in the pending table first; the second wait outlasts the retries,
         // which CassetteHost limits to two attempts one second apart.
         awaitRows(List.of("TRUE"), "SELECT IsRFRRequest FROM PaymentechPending");
         awaitRows(List.of("1|0|7"), "SELECT E.STATE, E.BATCHSTATUS, P.RFRStatus FROM ETBATCH E, PaymentechBatch P");
         // Read once the batch has reached that state: the pending RFR row has been removed.
         assertEquals(List.of(), rows("SELECT * FROM PaymentechPending"));
      } finally {
         silentBatchHost.close();
         simulator.stop();
      }
   }
}

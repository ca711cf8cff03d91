/*
 * Starts the host simulator in-process on a free port with the sample test packages and talks to
 * it through the cassette's own PaymentechLLP link layer, which runs its work loop on a separate
 * thread. The tests cover authorizations that are answered by testcase amount, settlement files
 * that are answered by a later RFR, and shutdown. They also cover connections without keep-alive
 * and a response that arrives behind a packet that cannot be parsed. The last three tests bypass
 * the shared link with raw sockets or a proxy of their own. All tests share the static simulator
 * and link built in start.
 */
package com.ibm.etill.paymentechcassette.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.paymentechcassette.link.PaymentechLLP;
import com.ibm.etill.paymentechcassette.link.PaymentechTCPParms;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechMerchantAccount;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The simulator started in-process on a free port with the sample test packages, spoken to by the
 * cassette's own link layer as the cassette speaks to it.
 */
class PaymentechHostSimulatorTest {

   private static final PaymentechMerchantAccount MERCHANT =
         new PaymentechMerchantAccount("123456", "PRESPW", "654321", "SUBPW");

   private static String testPackages;
   private static PaymentechHostSimulator simulator;
   private static PaymentechLLP llp;
   private static Thread llpThread;

   @BeforeAll
   static void start() throws Exception {
      // Set before the simulator is constructed.
      System.setProperty("Debug", "false");
      // The test packages folder is resolved from the test class path as a file path, which
      // requires it to be an unpacked directory rather than a jar entry.
      testPackages = new File(PaymentechHostSimulatorTest.class.getResource("/testpackages").toURI()).getPath();
      // Port 0 lets the system choose a free port, and getPort reports the one actually bound.
      simulator = new PaymentechHostSimulator(0, testPackages);
      simulator.start();
      TcpipHost host = new TcpipHost("127.0.0.1", simulator.getPort());
      // 2 read attempts, 10 second read timeout
      llp = new PaymentechLLP(new PaymentechTCPParms(host, host, false, 2, 10));
      // doYourWork is the link's loop and blocks, so it runs on its own thread until stop is
      // called.
      llpThread = new Thread(llp::doYourWork);
      llpThread.start();
   }

   @AfterAll
   static void stop() throws Exception {
      // The link is stopped before its thread is joined, and the join waits at most 5 seconds. The
      // simulator is stopped last.
      llp.stop();
      llpThread.join(5000);
      simulator.stop();
   }

   private static PaymentechAuthRequest authRequest(String orderNumber, long amount) throws Exception {
      // Only the order number and the amount vary; the simulator picks its response by amount.
      PaymentechAuthTransaction trx = new PaymentechAuthTransaction(orderNumber, "7", "A", "4111111111111111",
            "3012", "VI", null, null, null, null, null, "12345", "US", null, null, "", null, amount, "840",
            "123456", null, null);
      return new PaymentechAuthRequest(false, null, MERCHANT, trx);
   }

   private static PaymentechBatchTransaction batchTransaction(String orderNumber, String action, long amount,
                                                              String reason, String authCode) {
      return new PaymentechBatchTransaction(orderNumber, action, "7", amount, "261215", "4111111111111111", "3012",
            "VI", reason, authCode, authCode == null ? null : "I1", "840", "123456", "12345", "US", null, null);
   }

   private static PaymentechRFRResponse issueRFR() throws Exception {
      return llp.issueRFR(new PaymentechRFRRequest(false, null, "261215", MERCHANT));
   }

   @Test
   void authorizationGetsTheResponseOfTheTestcaseForItsAmount() throws Exception {
      PaymentechAuthResponse approved = llp.authorize(authRequest("1001", 1500));
      // The 1500 testcase supplies the reason code, the auth code and the AVS code.
      assertEquals("100", approved.getResponseReasonCode());
      assertEquals("OK1500", approved.getAuthorizationCode());
      assertEquals("I1", approved.getAVSResponseCode());

      // Amount 2000 is declined with reason 302.
      PaymentechAuthResponse declined = llp.authorize(authRequest("1002", 2000));
      assertEquals("302", declined.getResponseReasonCode());
   }

   @Test
   void amountWithoutTestcaseInTheDivisionPackageGetsTheDefaultPackageAnswer() throws Exception {
      // 4321 has no testcase in the division package, so the default package answers with DFLT00.
      PaymentechAuthResponse response = llp.authorize(authRequest("1003", 4321));
      assertEquals("100", response.getResponseReasonCode());
      assertEquals("DFLT00", response.getAuthorizationCode());
   }

   @Test
   void settlementFileIsAnsweredByTheNextRFROnly() throws Exception {
      PaymentechBatchTransaction[] transactions = {
            batchTransaction("2001", "D", 1500, "100", "OK1500"),
            batchTransaction("2002", "D", 2500, "100", "OK2500"),
            batchTransaction("2003", "R", 700, null, null)};
      // The 3300 total here is the 4000 of deposits minus the 700 refund.
      llp.settle(new PaymentechBatchRequest("261215", 3300, 4000, 700, MERCHANT, transactions));

      // the file arrives on its own connection: an RFR racing it gets "no data", as a host would
      PaymentechRFRResponse response = issueRFR();
      // Polls every 100 ms for at most 50 retries, about 5 seconds, until the settlement answer is
      // ready.
      for (int tries = 0; !response.isGoodRFRResponse() && tries < 50; tries++) {
         Thread.sleep(100);
         response = issueRFR();
      }
      assertTrue(response.isGoodRFRResponse());
      assertEquals("123456", response.getFirstDivisionNumber());
      assertEquals("100", response.getResponseReasonCode("2001"));
      // The approved deposit is flagged Y and the declined one is flagged N.
      assertEquals("Y", response.getDepositFlag("2001"));
      assertEquals("OK1500", response.getAuthCode("2001"));
      assertEquals("302", response.getResponseReasonCode("2002"));
      assertEquals("N", response.getDepositFlag("2002"));
      // The refund has no auth code of its own and gets the default package's DFLT00.
      assertEquals("DFLT00", response.getAuthCode("2003"));

      // nothing left: the "no data" packet, ended so that the cassette need not wait its read timeout
      PaymentechRFRResponse noData = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> issueRFR());
      assertFalse(noData.isGoodRFRResponse());
      assertEquals(PaymentechRFRResponse.NO_DATA, noData.getResponseDataType());
   }

   @Test
   void stopClosesThePortAndItsConnectionsAndEndsTheReceivers() throws Exception {
      // Receiver threads are counted before this simulator starts, so the count can be compared
      // after it stops.
      long receivers = receiverThreads();
      PaymentechHostSimulator other = new PaymentechHostSimulator(0, testPackages);
      other.start();
      int port = other.getPort();

      try (Socket client = new Socket("127.0.0.1", port)) {
         client.setSoTimeout(10000);
         PaymentechAuthRequest request = authRequest("1004", 1500);
         // Writes the request's message record straight to the socket, without the link layer.
         client.getOutputStream().write(request.getMessageRecord().getBytes());
         InputStream in = client.getInputStream();
         assertEquals("OK1500", ((PaymentechAuthResponse) request.createResponseObject(readPacket(in)))
               .getAuthorizationCode());

         other.stop();
         // After stop, the open client connection sees end of stream.
         assertEquals(-1, in.read());
      }
      // The listening port is closed as well, so a new connection is refused.
      assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
      // The simulator's receiver threads are gone, which brings the count back to where it was.
      assertEquals(receivers, receiverThreads());
   }

   @Test
   void withoutKeepAliveEachAnswerIsSentAndItsConnectionDropped() throws Exception {
      // Set before the simulator is constructed, so this instance runs without keep-alive.
      System.setProperty("KeepAlive", "false");
      PaymentechHostSimulator other = new PaymentechHostSimulator(0, testPackages);
      other.start();
      try {
         for (String order : new String[] {"1006", "1007"}) {
            try (Socket client = new Socket("127.0.0.1", other.getPort())) {
               client.setSoTimeout(10000);
               PaymentechAuthRequest request = authRequest(order, 1500);
               client.getOutputStream().write(request.getMessageRecord().getBytes());
               InputStream in = client.getInputStream();
               assertEquals("OK1500", ((PaymentechAuthResponse) request.createResponseObject(readPacket(in)))
                     .getAuthorizationCode());
               // The simulator closes the connection after its answer, so the next read returns
               // -1. Each order therefore opens a new socket.
               assertEquals(-1, in.read());
            }
         }
      } finally {
         other.stop();
         // Both the property and the static PaymentechSimulator.KEEPALIVE flag are reset.
         // Resetting only the property would leave the static flag false for later tests in this
         // JVM.
         System.clearProperty("KeepAlive");
         PaymentechSimulator.KEEPALIVE = true;
      }
   }

   /** A host whose response comes behind a packet that cannot be parsed, in one write. */
   @Test
   void aResponseBehindAPacketThatCannotBeParsedStillReachesItsAuth() throws Exception {
      try (ServerSocket proxy = new ServerSocket(0)) {
         // Serves one connection. It forwards one request packet to the shared simulator and
         // returns "BAD\r" and the real response together in a single write. The final read holds
         // the connection open until the link closes it. Any exception is swallowed and only ends
         // the thread.
         Thread forwarder = new Thread(() -> {
            try (Socket cassette = proxy.accept(); Socket host = new Socket("127.0.0.1", simulator.getPort())) {
               host.getOutputStream().write(readPacket(cassette.getInputStream()));
               ByteArrayOutputStream both = new ByteArrayOutputStream();
               both.write("BAD\r".getBytes());
               both.write(readPacket(host.getInputStream()));
               cassette.getOutputStream().write(both.toByteArray());
               cassette.getInputStream().read();
            } catch (Exception e) {
            }
         });
         forwarder.start();
         TcpipHost host = new TcpipHost("127.0.0.1", proxy.getLocalPort());
         // This link is pointed at the proxy port instead of the simulator, so its responses pass
         // through the forwarder.
         PaymentechLLP proxied = new PaymentechLLP(new PaymentechTCPParms(host, host, false, 2, 10));
         Thread proxiedThread = new Thread(proxied::doYourWork);
         proxiedThread.start();
         try {
            // Passing shows that the link skips the unparsable packet and still matches the
            // following response to this authorization.
            assertEquals("OK1500", proxied.authorize(authRequest("1008", 1500)).getAuthorizationCode());
         } finally {
            proxied.stop();
            proxiedThread.join(5000);
         }
      }
   }

   /** The bytes up to and with the next carriage return. */
   private static byte[] readPacket(InputStream in) throws Exception {
      // Reads one byte at a time, so nothing after the carriage return is consumed. At end of
      // stream it returns whatever was read, possibly nothing.
      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      for (int b = in.read(); b != -1; b = in.read()) {
         packet.write(b);
         if (b == '\r')
            break;
      }
      return packet.toByteArray();
   }

   private static long receiverThreads() {
      // Counts live threads whose names start with Receiver. Other receiver threads in the JVM,
      // such as those of the shared simulator, are counted too, so callers compare counts rather
      // than absolute values.
      return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.isAlive() && t.getName().startsWith("Receiver")).count();
   }
}

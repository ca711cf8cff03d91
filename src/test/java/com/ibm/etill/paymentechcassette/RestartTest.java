/*
 * Runs the payment host's main class twice as separate child JVMs on one H2 file database in a
 * temporary folder. The first run sets up admin objects, cassette configuration and two orders.
 * The second run tries to create the same objects again, cancels order 500 and closes the batch of
 * order 501. It then checks that the database key and the cassette configuration survived
 * unchanged. Between the runs this JVM reads the same file to capture the key.
 */
package com.ibm.etill.paymentechcassette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host example started twice on one file database, each time in a JVM of its own. */
class RestartTest {

   /**
    * JUnit creates this folder for each test and deletes it afterwards. It holds both the command
    * file and the database file.
    */
   @TempDir
   Path folder;

   /**
    * Writes the commands to a file and starts a child JVM with this JVM's java binary and class
    * path, with the database URL pointing into the folder and loopback switched on. The child's
    * error stream is merged into its output. All of that output is read before waitFor, so the
    * child cannot block on a full pipe. The test fails if the exit code is not 0, and the output
    * is shown as the message.
    */
   private String runHost(String commands) throws Exception {
      Path input = Files.writeString(folder.resolve("commands.txt"), commands);
      Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
            + "java", "-cp", System.getProperty("java.class.path"),
            "-DeTill.databaseURL=jdbc:h2:" + folder.resolve("etilldb").toAbsolutePath(), "-DeTill.paymentechLoopback",
            "com.ibm.etill.framework.host.PaymentHost", input.toString())
            .redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(0, process.waitFor(), output);
      return output;
   }

   @Test
   void secondStartBringsBackConfigAdminObjectsOrdersAuthTimeAndKey() throws Exception {
      runHost(CassetteHost.SETUP + "\nMODIFYCASSETTE $ONLINEIPADDRESS=127.0.0.1 $ONLINEPORTNUMBER=19001\n"
            + "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=500 AMOUNT=1500 CURRENCY=840 APPROVEFLAG=0"
            + " $PAN=4111111111111111 $EXPIRY=203012 $AVS.POSTALCODE=12345 $DIVISIONNUMBER=123456\n"
            + "ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=501 AMOUNT=1500 CURRENCY=840 APPROVEFLAG=1 DEPOSITFLAG=1"
            + " $PAN=4111111111111111 $EXPIRY=203012 $AVS.POSTALCODE=12345 $DIVISIONNUMBER=123456\n");
      // Points this JVM at the same database file before the key is read here.
      System.setProperty("eTill.databaseURL", "jdbc:h2:" + folder.resolve("etilldb").toAbsolutePath());
      String key = CassetteHost.rows("SELECT KEYVALUE FROM ETKEY").toString();

      String output = runHost(String.join("\n",
            "CREATEPAYSYSTEM MERCHANTNUMBER=1001 ENABLED=1",
            "CREATEACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1 ENABLED=1",
            "CREATEDIVISION MERCHANTNUMBER=1001 OBJECTNAME=DIVISION ENABLED=1 $DIVISIONNUMBER=123456 $CURRENCY=840",
            "MODIFYACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1 $BATCHCLOSETIME=2200",
            "CANCELORDER MERCHANTNUMBER=1001 ORDERNUMBER=500",
            "BATCHCLOSE MERCHANTNUMBER=1001 BATCHNUMBER=1"));
      // Each object made in the first run is found on restart, so recreating it is refused with
      // its own return code.
      assertTrue(output.contains("CREATEPAYSYSTEM rc=8/202"), output);
      assertTrue(output.contains("CREATEACCOUNT rc=8/203"), output);
      assertTrue(output.contains("CREATEDIVISION rc=8/10030"), output);
      assertTrue(output.contains("MODIFYACCOUNT rc=0/0"), output);
      // Order 500 was only accepted in the first run; here it is found again and cancelled to
      // state 5.
      assertTrue(output.contains("CANCELORDER rc=0/0\n   order 500 state=5"), output);
      // the authorization of order 501 is seconds old, also as read back from the database
      assertTrue(output.contains("BATCHCLOSE rc=15/22020"), output);
      assertEquals(key, CassetteHost.rows("SELECT KEYVALUE FROM ETKEY").toString());
      assertEquals("[127.0.0.1|19001]", CassetteHost.rows("SELECT OnlineIPAddr, OnlinePortNum FROM PaymentechCassetteCfg").toString());
   }
}

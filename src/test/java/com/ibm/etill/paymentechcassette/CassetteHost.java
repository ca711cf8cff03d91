/*
 * Test support shared by all the test classes. It starts a PaymentHost that prints into a buffer
 * and uses the H2 in-memory database named in the eTill.databaseURL system property. runAll sends
 * command lines and collects their codes, while rows and awaitRows query the same database. The
 * URL is a JVM-wide property, so the most recently constructed CassetteHost decides which database
 * rows reads. The three-argument constructor creates the schemas and rewrites the config row
 * before start, so the cassette starts with the local ports and short timers.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.cassette.APIResponse;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.etill.framework.host.PaymentHost;
import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the cassette in the host example on an in-memory database, as the README's host command
 * starts it on a file database, and runs host command lines against it.
 */
class CassetteHost {

   /**
    * Five commands: payment system 1001 with presenter and submitter credentials, account 1,
    * division 123456 in currency 840, then starting the payment system and the account; runAll
    * answers five codes.
    */
   static final String SETUP = String.join("\n",
         "CREATEPAYSYSTEM MERCHANTNUMBER=1001 ENABLED=1 $PRESENTERID=123456 $PRESENTERPASSWORD=PRESPW"
               + " $SUBMITTERID=654321 $SUBMITTERPASSWORD=SUBPW",
         "CREATEACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1 ENABLED=1",
         "CREATEDIVISION MERCHANTNUMBER=1001 OBJECTNAME=DIVISION ENABLED=1 $DIVISIONNUMBER=123456 $CURRENCY=840",
         "STARTPAYSYSTEM MERCHANTNUMBER=1001",
         "STARTACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1");

   /**
    * The host's printed output goes here instead of the console.
    */
   final ByteArrayOutputStream output = new ByteArrayOutputStream();
   final PaymentHost host = new PaymentHost(new PrintStream(output, true));

   CassetteHost(String databaseName) throws Exception {
      // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
      // short-lived connections in rows still see the host's data.
      System.setProperty("eTill.databaseURL", "jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1");
      host.start();
   }

   /**
    * The cassette pointed at online and batch hosts on this machine's ports, with short read
    * timeouts and retry intervals, as a MODIFYCASSETTE before this start would leave it.
    */
   CassetteHost(String databaseName, int hostPort) throws Exception {
      this(databaseName, hostPort, hostPort);
   }

   CassetteHost(String databaseName, int onlinePort, int batchPort) throws Exception {
      System.setProperty("eTill.databaseURL", "jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1");
      // The config table must exist before the UPDATE below can change it.
      PaymentHost.createSchemas();
      try (Connection conn = DriverManager.getConnection(System.getProperty("eTill.databaseURL"), "sa", "");
           PreparedStatement update = conn.prepareStatement("UPDATE ETILL.PaymentechCassetteCfg SET OnlineIPAddr = ?,"
                 + " OnlinePortNum = ?, BatchIPAddr = ?, BatchPortNum = ?, ReadTimeout = 1, MaxRetries = 2,"
                 + " AttemptInterval = 1, MaxAttempts = 20, RFRDelayTime = 1, RFRAttempts = 2")) {
         update.setString(1, "127.0.0.1");
         update.setInt(2, onlinePort);
         update.setString(3, "127.0.0.1");
         update.setInt(4, batchPort);
         update.executeUpdate();
      }
      host.start();
   }

   /** The simulator with the sample test packages, on the given port (0: a free one). */
   static PaymentechHostSimulator simulator(int port) throws Exception {
      System.setProperty("Quiet", "true");
      // The test packages are located as a resource directory and passed as a file path, so they
      // must sit on disk rather than inside a jar.
      PaymentechHostSimulator simulator = new PaymentechHostSimulator(port,
            new File(CassetteHost.class.getResource("/testpackages").toURI()).getPath());
      simulator.start();
      return simulator;
   }

   /** Waits up to 20 seconds for the query to answer the expected rows. */
   static void awaitRows(List<String> expected, String sql) throws Exception {
      // Polls every 100 ms for up to 20000 ms; the final assertEquals then reports the last answer
      // if it never matched.
      long end = System.currentTimeMillis() + 20000;
      while (!rows(sql).equals(expected) && System.currentTimeMillis() < end)
         Thread.sleep(100);
      assertEquals(expected, rows(sql));
   }

   APIResponse run(String line) {
      return host.execute(line);
   }

   /** Runs each line and answers the return codes as "primary/secondary". */
   List<String> runAll(String lines) {
      List<String> codes = new ArrayList<>();
      for (String line : lines.split("\n")) {
         APIResponse response = run(line);
         // A null response adds no code, so the list can be shorter than the number of lines.
         if (response != null)
            codes.add(response.getPrimaryRC() + "/" + response.getSecondaryRC());
      }
      return codes;
   }

   /** The rows of a query, each row its columns' text joined by "|". */
   static List<String> rows(String sql) throws Exception {
      List<String> rows = new ArrayList<>();
      try (Connection conn = DriverManager.getConnection(System.getProperty("eTill.databaseURL"), "sa", "");
           Statement statement = conn.createStatement()) {
         // Unqualified table names in the tests resolve against the ETILL schema.
         conn.setSchema("ETILL");
         ResultSet rs = statement.executeQuery(sql);
         int columns = rs.getMetaData().getColumnCount();
         while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= columns; i++)
               row.append(i > 1 ? "|" : "").append(rs.getString(i));
            rows.add(row.toString());
         }
      }
      return rows;
   }
}

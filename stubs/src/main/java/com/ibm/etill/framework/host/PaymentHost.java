// Stand-in for the payment framework's host program (the framework is not part of this
// repository): the host example. It opens the database and creates the stand-in's and the
// cassette's schemas, loads the cassette as the framework does, then reads API commands, one a
// line, from the file named by its argument or from standard input:
//    COMMAND NAME=value ... $PROTOCOLKEYWORD=value ...
// (framework keywords bare, protocol keywords with $; a value with blanks in double quotes). It
// prints each command's return codes and the states of the objects it touched. End of input
// shuts the cassette down.
package com.ibm.etill.framework.host;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.AdminObject;
import com.ibm.etill.framework.admin.PaySystemAdmin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.BatchOpenRequest;
import com.ibm.etill.framework.cassette.BatchPurgeRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.payapi.validation.ParameterValidator;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentHost {

   public static final String CASSETTE_NAME = "Paymentech";
   private static final String CASSETTE_CLASS = "com.ibm.etill.paymentechcassette.PaymentechCassette";
   private static final Pattern KEYWORD = Pattern.compile("(\\$?[A-Za-z0-9_.]+)=(\"[^\"]*\"|\\S*)");
   private static final String[] BOOLEAN_KEYWORDS = {"ENABLED", "APPROVEFLAG", "DEPOSITFLAG", "DELETEORDER", "FORCE"};

   /** The admin commands and their tokens. */
   private static final Hashtable adminTokens = new Hashtable();
   static {
      adminTokens.put("MODIFYCASSETTE", Integer.valueOf(1252));
      adminTokens.put("CREATEPAYSYSTEM", Integer.valueOf(1256));
      adminTokens.put("MODIFYPAYSYSTEM", Integer.valueOf(1257));
      adminTokens.put("DELETEPAYSYSTEM", Integer.valueOf(1258));
      adminTokens.put("CREATEACCOUNT", Integer.valueOf(1259));
      adminTokens.put("MODIFYACCOUNT", Integer.valueOf(1260));
      adminTokens.put("DELETEACCOUNT", Integer.valueOf(1261));
      adminTokens.put("CREATEDIVISION", Integer.valueOf(1265));
      adminTokens.put("DELETEDIVISION", Integer.valueOf(1267));
      adminTokens.put("STARTPAYSYSTEM", Integer.valueOf(1272));
      adminTokens.put("STARTACCOUNT", Integer.valueOf(1273));
      adminTokens.put("STOPLLP", Integer.valueOf(1274));
      adminTokens.put("STOPPAYSYSTEM", Integer.valueOf(1275));
      adminTokens.put("STOPACCOUNT", Integer.valueOf(1276));
   }

   private final PrintStream out;
   private Cassette cassette;

   public PaymentHost(PrintStream out) {
      this.out = out;
   }

   public static void main(String[] args) throws Exception {
      PaymentHost host = new PaymentHost(System.out);
      host.start();
      BufferedReader in = new BufferedReader(args.length > 0 ? new FileReader(args[0])
                                                             : new InputStreamReader(System.in));
      String line;
      while ((line = in.readLine()) != null)
         host.execute(line);
      host.shutdown();
      System.exit(0);
   }

   public Cassette getCassette() {
      return cassette;
   }

   /** Creates the stand-in's schema, then the cassette's, where they do not exist yet. */
   public static void createSchemas() throws Exception {
      Connection conn = ETillArchive.getConnection();
      try {
         runScript(conn, "/com/ibm/etill/framework/FrameworkSchema.sql");
         conn.setSchema(ETillArchive.geteTillDatabaseOwner());
         runScript(conn, "/com/ibm/etill/paymentechcassette/PaymentechSchema.sql");
      } finally {
         conn.close();
      }
   }

   private static void runScript(Connection conn, String resource) throws Exception {
      InputStream in = PaymentHost.class.getResourceAsStream(resource);
      String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      in.close();
      script = script.replace("${OWNER}", ETillArchive.geteTillDatabaseOwner());
      Statement statement = conn.createStatement();
      for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
         String body = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
         if (body.length() > 0)
            statement.execute(body);
      }
      statement.close();
   }

   /** Opens the database and loads the cassette with the calls the framework makes. */
   public void start() throws Exception {
      createSchemas();
      Admin.loadAdminObjects();
      cassette = (Cassette) Class.forName(CASSETTE_CLASS).getDeclaredConstructor().newInstance();
      // The framework finds a cassette's query class beside it, under the cassette's name with "Query".
      Class.forName(CASSETTE_CLASS + "Query").getDeclaredConstructor().newInstance();
      Admin.registerCassette(CASSETTE_NAME, cassette);
      cassette.setMessageID(CASSETTE_NAME);
      cassette.readCassetteConfig();
      cassette.verifyConfig();
      cassette.initializeCassette();
      cassette.createComPoints();
      cassette.start();
      // The pay systems and accounts that were running are started again, as the framework does.
      for (Enumeration e = Admin.getPaySystems().elements(); e.hasMoreElements();) {
         PaySystemAdmin paySystem = (PaySystemAdmin) e.nextElement();
         if (paySystem.getActive())
            execute("STARTPAYSYSTEM MERCHANTNUMBER=" + paySystem.getMerchantNumber());
      }
      for (Enumeration e = Admin.getAccounts().elements(); e.hasMoreElements();) {
         AccountAdmin account = (AccountAdmin) e.nextElement();
         if (account.getActive())
            execute("STARTACCOUNT MERCHANTNUMBER=" + account.getMerchantNumber() + " ACCOUNTNUMBER="
                    + account.getAccountNumber());
      }
   }

   public void shutdown() throws ETillAbortOperation {
      cassette.destroyComPoints();
      cassette.shutdown();
   }

   /** Runs one command line and answers the response (null for a blank or comment line). */
   public APIResponse execute(String line) {
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#"))
         return null;
      out.println("> " + line);
      String command = line.split("\\s+")[0].toUpperCase();
      ParameterTable frameworkKeywords = new ParameterTable();
      ParameterTable protocolData = new ParameterTable();
      APIResponse response = new APIResponse(null);
      try {
         Matcher matcher = KEYWORD.matcher(line.substring(command.length()));
         while (matcher.find()) {
            String name = matcher.group(1).toUpperCase();
            String value = matcher.group(2).replaceAll("^\"|\"$", "");
            if (name.startsWith("$"))
               validateProtocolKeyword(name, value, protocolData);
            else
               frameworkKeywords.put(name, isBoolean(name) ? (Object) Boolean.valueOf(value.equals("1")
                     || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) : value);
         }
         if (adminTokens.get(command) != null)
            admin(((Integer) adminTokens.get(command)).intValue(), frameworkKeywords, protocolData, response);
         else if (QueryCommands.isQuery(command)) {
            QueryCommands.run(command, frameworkKeywords, out);
            response.setReturnCodes((short) 0, (short) 0);
            out.println(command + " rc=0/0");
            return response;
         }
         else if (command.startsWith("BATCH") || command.equals("DELETEBATCH"))
            batch(command, frameworkKeywords, protocolData, response);
         else
            order(command, frameworkKeywords, protocolData, response);
      } catch (ETillAbortOperation e) {
         Supervisor.getThreadCommitPoint().rollback();
         response.setReturnCodes(e.getPrimaryRC(), e.getSecondaryRC());
      }
      out.println(command + " rc=" + response.getPrimaryRC() + "/" + response.getSecondaryRC());
      printStates(frameworkKeywords, adminTokens.get(command) != null);
      return response;
   }

   /** Prints the order, batch or admin objects the command named, as the framework now holds them. */
   private void printStates(ParameterTable frameworkKeywords, boolean adminCommand) {
      String merchantNumber = (String) frameworkKeywords.get("MERCHANTNUMBER");
      String orderNumber = (String) frameworkKeywords.get("ORDERNUMBER");
      String batchNumber = (String) frameworkKeywords.get("BATCHNUMBER");
      Order order = orderNumber == null ? null : Supervisor.retrieveOrder(merchantNumber, orderNumber);
      if (order != null) {
         out.println("   order " + orderNumber + " state=" + order.getCurrentState());
         for (Enumeration e = order.allPayments(); e.hasMoreElements();)
            printTransaction("payment", (Transaction) e.nextElement());
         for (Enumeration e = order.allCredits(); e.hasMoreElements();)
            printTransaction("credit", (Transaction) e.nextElement());
      }
      Batch batch = batchNumber == null ? null : Supervisor.retrieveBatch(merchantNumber, batchNumber);
      if (batch != null)
         printBatch(batch);
      if (adminCommand && merchantNumber != null) {
         printAdminObject("paysystem " + merchantNumber, Admin.getPaySystemAdminObject(CASSETTE_NAME, merchantNumber));
         String accountNumber = (String) frameworkKeywords.get("ACCOUNTNUMBER");
         if (accountNumber != null)
            printAdminObject("account " + merchantNumber + "/" + accountNumber,
                             Admin.getAccountAdminObject(CASSETTE_NAME, merchantNumber, accountNumber));
      }
   }

   private void printAdminObject(String name, AdminObject object) {
      out.println("   " + name + (object == null ? " none" : " enabled=" + object.getEnabled() + " active="
                  + object.getActive()));
   }

   private void printTransaction(String kind, Transaction transaction) {
      out.println("   " + kind + " " + transaction.getTransactionNumber() + " state=" + transaction.getCurrentState()
                  + " amount=" + transaction.getAmount() + " batch=" + transaction.getBatchNumber());
      if (transaction.getBatchNumber() != null)
         printBatch(Supervisor.retrieveBatch(transaction.getMerchantName(), transaction.getBatchNumber()));
   }

   private void printBatch(Batch batch) {
      out.println("   batch " + batch.getBatchNumber() + " state=" + batch.getCurrentState() + " status="
                  + batch.getBatchStatus());
   }

   /** The command's amount; a value that is not a whole number is refused with 7/0. */
   private static Amount amount(ParameterTable frameworkKeywords, Order order) throws ETillAbortOperation {
      try {
         int exp10 = order != null ? order.getAmount().getAmountExp10()
                                   : Integer.parseInt((String) frameworkKeywords.get("AMOUNTEXP10", "2"));
         int currency = order != null ? order.getAmount().getCurrency()
                                      : Integer.parseInt((String) frameworkKeywords.get("CURRENCY", "840"));
         return new Amount(currency, Integer.parseInt((String) frameworkKeywords.get("AMOUNT", "0")), exp10);
      } catch (NumberFormatException e) {
         throw new ETillAbortOperation((short) 7, (short) 0);
      }
   }

   /**
   * An order command. ACCEPTPAYMENT and RECEIVEPAYMENT make the order; APPROVE and REFUND make the
   * payment or credit they name when the order has none of that number, as the framework does.
   */
   private void order(String command, ParameterTable fw, ParameterTable protocolData, APIResponse response)
         throws ETillAbortOperation {
      String merchantNumber = (String) fw.get("MERCHANTNUMBER");
      String orderNumber = (String) fw.get("ORDERNUMBER");
      Order order = null;
      APIRequest request;
      if (command.equals("ACCEPTPAYMENT") || command.equals("RECEIVEPAYMENT")) {
         order = Supervisor.createOrder(merchantNumber, orderNumber, CASSETTE_NAME, amount(fw, null), protocolData);
         request = command.equals("ACCEPTPAYMENT") ? new AcceptPaymentRequest(null, order, fw, protocolData)
                                                   : new ReceivePaymentRequest(null, order, fw, protocolData);
      } else {
         order = Supervisor.retrieveOrder(merchantNumber, orderNumber);
         if (order == null)
            throw new ETillAbortOperation((short) 2, (short) 0);
         String paymentNumber = (String) fw.get("PAYMENTNUMBER", order.getInitialPaymentNumber());
         String creditNumber = (String) fw.get("CREDITNUMBER");
         Payment payment = order.getPayment(paymentNumber);
         Credit credit = creditNumber == null ? null : order.getCredit(creditNumber);
         if (command.equals("APPROVE") && payment == null)
            payment = Supervisor.createPayment(order, paymentNumber, amount(fw, order), protocolData);
         if (command.equals("REFUND") && credit == null && creditNumber != null)
            credit = Supervisor.createCredit(order, creditNumber, amount(fw, order), protocolData);
         Transaction transaction = command.startsWith("REFUND") ? (Transaction) credit : payment;
         if (transaction == null && !command.endsWith("ORDER"))
            throw new ETillAbortOperation((short) 2, (short) 0);
         if (command.equals("APPROVE"))
            request = new ApproveRequest(null, payment, amount(fw, order), payment.isNewTransaction(),
                                         Boolean.TRUE.equals(fw.get("DEPOSITFLAG")),
                                         (String) fw.get("BATCHNUMBER"), fw, protocolData);
         else if (command.equals("APPROVEREVERSAL"))
            request = new ApproveReversalRequest(null, payment, amount(fw, order), fw, protocolData);
         else if (command.equals("APPROVALEXPIRATION"))
            request = new ApprovalExpirationRequest(null, payment, fw, protocolData);
         else if (command.equals("DEPOSIT"))
            request = new DepositRequest(null, payment, amount(fw, order), fw, protocolData);
         else if (command.equals("DEPOSITREVERSAL"))
            request = new DepositReversalRequest(null, payment, amount(fw, order), fw, protocolData);
         else if (command.equals("REFUND"))
            request = new RefundRequest(null, credit, amount(fw, order), fw, protocolData);
         else if (command.equals("REFUNDREVERSAL"))
            request = new RefundReversalRequest(null, credit, amount(fw, order), fw, protocolData);
         else if (command.equals("CANCELORDER"))
            request = new CancelOrderRequest(null, order, fw, protocolData);
         else if (command.equals("CLOSEORDER"))
            request = new CloseOrderRequest(null, order, fw, protocolData);
         else
            throw new ETillAbortOperation((short) 55, (short) 0);
      }
      try {
         cassette.service(request, response);
      } catch (ETillAbortOperation e) {
         if (command.equals("ACCEPTPAYMENT") || command.equals("RECEIVEPAYMENT"))
            Supervisor.removeOrder(order);
         throw e;
      }
   }

   /** A batch command on the batch that BATCHNUMBER names. */
   private void batch(String command, ParameterTable fw, ParameterTable protocolData, APIResponse response)
         throws ETillAbortOperation {
      String merchantNumber = (String) fw.get("MERCHANTNUMBER");
      Batch batch;
      if (command.equals("BATCHOPEN"))
         batch = Supervisor.createBatch(merchantNumber, (String) fw.get("ACCOUNTNUMBER"), CASSETTE_NAME);
      else
         batch = Supervisor.retrieveBatch(merchantNumber, (String) fw.get("BATCHNUMBER"));
      if (batch == null)
         throw new ETillAbortOperation((short) 2, (short) 0);
      APIRequest request;
      if (command.equals("BATCHOPEN"))
         request = new BatchOpenRequest(null, batch, fw, protocolData);
      else if (command.equals("BATCHCLOSE"))
         request = new BatchCloseRequest(null, batch, fw, protocolData);
      else if (command.equals("BATCHPURGE"))
         request = new BatchPurgeRequest(null, batch, fw, protocolData);
      else if (command.equals("DELETEBATCH"))
         request = new DeleteBatchRequest(null, batch, fw, protocolData);
      else
         throw new ETillAbortOperation((short) 55, (short) 0);
      try {
         cassette.service(request, response);
      } catch (ETillAbortOperation e) {
         if (command.equals("BATCHOPEN"))
            Supervisor.removeBatch(batch);
         throw e;
      }
   }

   private static boolean isBoolean(String name) {
      for (int i = 0; i < BOOLEAN_KEYWORDS.length; i++)
         if (BOOLEAN_KEYWORDS[i].equals(name))
            return true;
      return false;
   }

   /** A keyword of the cassette's validation table is validated and converted; others pass as text. */
   private void validateProtocolKeyword(String name, String value, ParameterTable protocolData)
         throws ETillAbortOperation {
      Object validator = cassette.getParameterValidationTable().get(name);
      if (validator != null)
         ((ParameterValidator) validator).validateAndInsert(new String[] {value}, protocolData, null);
      else
         protocolData.put(name, value);
   }

   /**
    * An admin command goes to the cassette twice, to validate and then to process, as the framework
    * sends it. The framework's own pay system or account is made before the cassette creates its
    * object and dropped after the cassette deletes its object. An account command other than create
    * is refused with 2/203 when the framework holds no such account.
    */
   private void admin(int token, ParameterTable frameworkKeywords, ParameterTable protocolData,
                      APIResponse response) throws ETillAbortOperation {
      String merchantNumber = (String) frameworkKeywords.get("MERCHANTNUMBER");
      String accountNumber = (String) frameworkKeywords.get("ACCOUNTNUMBER");
      if ((token == 1260 || token == 1261 || token == 1273 || token == 1276)
          && Admin.getAccountAdminObject(CASSETTE_NAME, merchantNumber, accountNumber) == null)
         throw new ETillAbortOperation((short) 2, (short) 203);
      cassette.service(new AdminRequest(null, token, true, frameworkKeywords, protocolData), response);
      if (response.getPrimaryRC() != 0)
         return;
      Boolean enabled = (Boolean) frameworkKeywords.get("ENABLED");
      if (token == 1256 && Admin.getPaySystemAdminObject(CASSETTE_NAME, merchantNumber) == null) {
         PaySystemAdmin paySystem = new PaySystemAdmin(CASSETTE_NAME, merchantNumber, enabled);
         Admin.addPaySystem(paySystem);
         Supervisor.getThreadCommitPoint().addToCreateList(paySystem);
      }
      if (token == 1259 && Admin.getAccountAdminObject(CASSETTE_NAME, merchantNumber, accountNumber) == null) {
         AccountAdmin account = new AccountAdmin(CASSETTE_NAME, merchantNumber, accountNumber, enabled);
         Admin.addAccount(account);
         Supervisor.getThreadCommitPoint().addToCreateList(account);
      }
      response.setReturnCodes((short) -1, (short) -1);
      cassette.service(new AdminRequest(null, token, false, frameworkKeywords, protocolData), response);
      if (token == 1258) {
         PaySystemAdmin paySystem = Admin.getPaySystemAdminObject(CASSETTE_NAME, merchantNumber);
         Admin.removePaySystem(paySystem);
         Supervisor.getThreadCommitPoint().addToDeleteList(paySystem);
      }
      if (token == 1261) {
         AccountAdmin account = Admin.getAccountAdminObject(CASSETTE_NAME, merchantNumber, accountNumber);
         Admin.removeAccount(account);
         Supervisor.getThreadCommitPoint().addToDeleteList(account);
      }
      if (token == 1272 || token == 1275) {
         PaySystemAdmin paySystem = Admin.getPaySystemAdminObject(CASSETTE_NAME, merchantNumber);
         paySystem.setActive(token == 1272);
         Supervisor.getThreadCommitPoint().addToUpdateList(paySystem);
      }
      if (token == 1273 || token == 1276) {
         AccountAdmin account = Admin.getAccountAdminObject(CASSETTE_NAME, merchantNumber, accountNumber);
         account.setActive(token == 1273);
         Supervisor.getThreadCommitPoint().addToUpdateList(account);
      }
      Supervisor.getThreadCommitPoint().commit();
   }
}

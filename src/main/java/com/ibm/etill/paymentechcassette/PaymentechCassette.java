/*
 * Connects the payment framework's cassette interface to Paymentech processing. The setup methods
 * prepare the encryption key, the cassette, payment-system and division descriptors, and the
 * merchant accounts. initializeCassette then builds one PaymentechLLP link object, puts it on the
 * Supervisor's service queue and passes it to PaymentechAccount.initializeAccounts. Orders,
 * payments, credits and batches are created or resurrected as Paymentech subclasses, and service
 * casts the framework's objects back to those subclasses to dispatch each request by its runtime
 * type. After approve, close or cancel requests that leave the payment or order in certain states,
 * service deletes the stored card verification value in its own archive transaction. Admin
 * requests are validated or executed according to their numeric token.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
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
import com.ibm.etill.framework.cassette.BatchRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CassetteRequest;
import com.ibm.etill.framework.cassette.CassetteResponse;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.ProtocolRequest;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.validation.BooleanValidator;
import com.ibm.etill.framework.payapi.validation.IntegerValidator;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;
import com.ibm.etill.framework.payapi.validation.StringValidator;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.link.PaymentechLLP;
import com.ibm.etill.paymentechcassette.link.PaymentechTCPParms;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides the interface between the Payment Manager Framework and the Paymentech cassette.
 * Paymentech specific request messages are sent and received via a Paymentech Link Level Process (LLP),
 * which is added to the service queue of the Supervisor.
 */

public final class PaymentechCassette extends Cassette
                             implements PaymentechConstants, PaymentechReturnCodes {

   private static String Copyright()
      {
      return " Licensed Materials - Property of Acme Vendor (c) Copyright Acme Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Acme Vendor.";
      }


   // value table for all parameters that require validation
   private static final Hashtable validationTable = new Hashtable();

   /**
    * Encoding name passed to the string, state-code, country-code and IP-address validators below.
    * It is static but not final.
    */
   private static String ISO8859_1 = "ISO8859_1";

   /**
    * Runs once when the class loads, before any instance exists. Each entry maps a protocol
    * keyword to its validator, a return code for the framework to report, a flag, and bounds. For
    * example, $PAN must pass the Luhn check with a length of 10 to 19, and $ONLINEPORTNUMBER must
    * be an integer from 0 to 65535.
    */
   static
   {
      // build the validation table from defined validators

      // every validator requires a constructor with the following signature:
      // (constantName, returnCode, mandatory, ...)
      // where there could be zero or more additional parameters
      validationTable.put("$PAN",               new CreditCardUtil.LuhnStringValidator("$PAN", (short) 1015, false, 10, 19));
      validationTable.put("$EXPIRY",            new ExpiryValidator("$EXPIRY", (short) 1016, false));
      // Numeric string of 3 or 4 digits whose lower value bound is 1. Its upper value bound is
      // passed as null.
      validationTable.put("$CARDVERIFYCODE",    new NumericStringValidator("$CARDVERIFYCODE", (short) 1065, true, 3, 4, new Long(1), null));
      validationTable.put("$CARDHOLDERNAME",    new StringValidator("$CARDHOLDERNAME", (short) 1058, true, 1, 30, ISO8859_1));
      validationTable.put("$AVS.STREETADDRESS", new StringValidator("$AVS.STREETADDRESS", (short) 1053, true, 1, 30, ISO8859_1));
      validationTable.put("$AVS.STREETADDRESS2",  new StringValidator("$AVS.STREETADDRESS2", SRC_CASSETTE_AVS_STREETADDRESS2, true, 1, 28, ISO8859_1));
      validationTable.put("$AVS.CITY",          new StringValidator("$AVS.CITY", (short) 1054, false, 1, 20, ISO8859_1));
      validationTable.put("$AVS.STATEPROVINCE", new StateCodeValidator("$AVS.STATEPROVINCE", (short) 1055, false, 2, 2, ISO8859_1));
      validationTable.put("$AVS.POSTALCODE",    new PostalCodeValidator("$AVS.POSTALCODE", (short) 1056, false));
      validationTable.put("$AVS.COUNTRYCODE",   new CountryCodeValidator("$AVS.COUNTRYCODE", (short) 1052, true, 2, 2, ISO8859_1));
      validationTable.put("$AVS.PHONENUMBER",   new PhoneNumberValidator("$AVS.PHONENUMBER", SRC_CASSETTE_AVS_PHONENUMBER, true));
      validationTable.put("$AVS.PHONETYPE",     new StringValidator("$AVS.PHONETYPE", SRC_CASSETTE_AVS_PHONETYPE, true, 1, 1, ISO8859_1));
      // Only integer values from 1 through 8 are accepted. $SETTLEMENTMODE below is limited to 0
      // or 1.
      validationTable.put("$TRANSACTIONTYPE",   new IntegerValidator("$TRANSACTIONTYPE", SRC_CASSETTE_TRANSACTIONTYPE, true, new Integer(1), new Integer(8)));
      validationTable.put("$SETTLEMENTMODE",    new IntegerValidator("$SETTLEMENTMODE", SRC_CASSETTE_SETTLEMENTMODE, true, new Integer(0), new Integer(1)));
      validationTable.put("$CARDSECURITYPRESENCE", new IntegerValidator("$CARDSECURITYPRESENCE", SRC_CASSETTE_CARDSECURITYPRESENCE, true, new Integer(1), new Integer(9)));
      validationTable.put("$VISA_CAVV",         new StringValidator("$VISA_CAVV", SRC_CASSETTE_CAVV, true, 28, 28, ISO8859_1));
      validationTable.put("$VISA_XID",          new StringValidator("$VISA_XID", SRC_CASSETTE_XID, true, 28, 28, ISO8859_1));
      validationTable.put("$REISSUERFR",        new BooleanValidator("$REISSUERFR", SRC_CASSETTE_REISSUERFR, false));
      // Exactly six digits. Its lower value bound is 1 and its upper value bound is null, whereas
      // $PRESENTERID and $SUBMITTERID pass an upper bound of 999999.
      validationTable.put("$DIVISIONNUMBER",    new NumericStringValidator("$DIVISIONNUMBER", SRC_CASSETTE_DIVISIONNUMBER, false, 6, 6, new Long(1), null));
      validationTable.put("$CURRENCY",          new IntegerValidator("$CURRENCY", (short) 1060, false, new Integer(0), new Integer(999)));
      validationTable.put("$BATCHCLOSETIME",    new TimeOfDayValidator("$BATCHCLOSETIME", (short) 1099, true));
      validationTable.put("$PRESENTERID",       new NumericStringValidator("$PRESENTERID", SRC_CASSETTE_PRESENTERID, false, 6, 6, new Long(1), new Long(999999)));
      // The presenter and submitter passwords accept 1 to 8 characters. traceParameters masks both
      // of them.
      validationTable.put("$PRESENTERPASSWORD", new StringValidator("$PRESENTERPASSWORD", SRC_CASSETTE_PRESENTERPASSWORD, false, 1, 8, ISO8859_1));
      validationTable.put("$SUBMITTERID",       new NumericStringValidator("$SUBMITTERID", SRC_CASSETTE_SUBMITTERID, false, 6, 6, new Long(1), new Long(999999)));
      validationTable.put("$SUBMITTERPASSWORD", new StringValidator("$SUBMITTERPASSWORD", SRC_CASSETTE_SUBMITTERPASSWORD, false, 1, 8, ISO8859_1));
      validationTable.put("$ONLINEIPADDRESS", new IPAddressValidator("$ONLINEIPADDRESS", SRC_CASSETTE_ONLINEIPADDR, false, 0, 254, ISO8859_1));
      validationTable.put("$ONLINEPORTNUMBER",  new IntegerValidator("$ONLINEPORTNUMBER", SRC_CASSETTE_ONLINEPORTNUMBER, true, new Integer(0), new Integer(65535)));
      validationTable.put("$BATCHIPADDRESS",    new IPAddressValidator("$BATCHIPADDRESS", SRC_CASSETTE_BATCHIPADDR, true, 0, 254, ISO8859_1));
      validationTable.put("$BATCHPORTNUMBER",   new IntegerValidator("$BATCHPORTNUMBER", SRC_CASSETTE_BATCHPORTNUMBER, true, new Integer(0), new Integer(65535)));
      validationTable.put("$READTIMEOUT",       new IntegerValidator("$READTIMEOUT", SRC_CASSETTE_READTIMEOUT, true, new Integer(0), new Integer(65535)));
      validationTable.put("$MAXRETRIES",        new IntegerValidator("$MAXRETRIES", SRC_CASSETTE_MAXRETRIES, true, new Integer(0), new Integer(65535)));

      // $ATTEMPTINTERVAL and $RFRDELAYTIME pass null as their upper bound. The other retry and
      // count settings are capped at 65535.
      validationTable.put("$ATTEMPTINTERVAL",   new IntegerValidator("$ATTEMPTINTERVAL", SRC_CASSETTE_ATTEMPTINTERVAL, true, new Integer(0), null));
      validationTable.put("$MAXATTEMPTS",       new IntegerValidator("$MAXATTEMPTS", SRC_CASSETTE_MAXATTEMPTS, true, new Integer(0), new Integer(65535)));
      validationTable.put("$RFRDELAYTIME",      new IntegerValidator("$RFRDELAYTIME", SRC_CASSETTE_RFRDELAYTIME, true, new Integer(0), null));
      // $RFRATTEMPTS has a lower bound of 1, unlike the other counters, whose lower bound is 0.
      validationTable.put("$RFRATTEMPTS",       new IntegerValidator("$RFRATTEMPTS", SRC_CASSETTE_RFRATTEMPTS, true, new Integer(1), new Integer(65535)));
   }




   // set from the environment property eTill.paymentechTest
   private static boolean testMode = false;

   /**
    * Returns false until initializeCassette has seen the test property, and false whenever that
    * property is absent or is any value other than "1".
    */
   public static boolean inTestMode() {
      return testMode;
   }

   // set from the environment property eTill.paymentechLoopback; when set, the
   // LLP is created without host parameters
   private static boolean loopback = false;

   /**
    * Read by other cassette classes through this static accessor. It stays false until
    * initializeCassette has run.
    */
   public static boolean doingLoopback() {
      return loopback;
   }

   /**
    * Remains null until initializeCassette runs. After that it holds the single link object that
    * is queued on the Supervisor and given to the accounts. Admin token 1274 stops it and sets the
    * field back to null.
    */
   private PaymentechLLP paymentechLLP = null;
   
   
   // check the message id used when logging messages
   public void setMessageID(String msgID) {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.setMessageID()");

      // The literal comes first in the comparison, so a null msgID counts as a mismatch instead of
      // throwing NullPointerException. A mismatch is logged and then reported as an unchecked
      // ETillCassetteException, not as an ETillAbortOperation.
      if (! "Paymentech".equals(msgID)) {

         if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech","PaymentechCassette Resource bundle ID from framework does not match the constant used in the cassette\n\tPRC = 15\n\tSRC = 20001");

         ErrorLog.logError("Paymentech", MSG_CASSETTE_BUNDLE_ID_MISMATCH, null, "Paymentech", msgID);

         throw new ETillCassetteException();

      }

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.setMessageID()");

   }


   // read configuration
   public void readCassetteConfig() throws ETillAbortOperation {

      // The steps run in a fixed order: the key first, then the cassette and payment-system
      // descriptors, then the accounts, then the divisions. Any ETillAbortOperation from these
      // calls propagates to the caller unchanged.
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.readCassetteConfig()");

      //check and create encryption key if necessary
      initializeKeyAdmin();
      
      // make cassette admin descriptor
      PaymentechCassetteAdmin.initializeClass();
      // make Payment System admin descriptor
      PaymentechPaymentSystem.initializeClass();

      // load all existing merchant accounts
      PaymentechAccount.resurrectAccounts();

      // Divisions are initialized only after the existing merchant accounts have been loaded.
      PaymentechDivision.initializeClass();
      
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.readCassetteConfig()");

   }


   // create encr key if needed
   private void initializeKeyAdmin() {

      // A 3DES key under the "Paymentech" name is generated only when none exists yet, so later
      // startups reuse the key already stored.
      try
      {
         if(!KeyAdmin.doesKeyExist("Paymentech","3DES"))
               KeyAdmin.generateCryptoKey("Paymentech","3DES");
      }
      catch(ETillAbortOperation ao)
      {
         if(Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech","Encryption error: " + ao.toString());
         // The checked failure becomes an unchecked ETillCassetteException. Callers of
         // readCassetteConfig therefore see a runtime exception here, not an ETillAbortOperation.
         throw new ETillCassetteException("Key encryption error");
      }

      return;

   }


   // verify configuration
   public void verifyConfig() throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.verifyConfig()");

      // All configuration checks are delegated to the merchant accounts. This class checks nothing
      // itself.
      PaymentechAccount.verifyAccounts();
      
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.verifyConfig()");

   }



   // create cassette specific resources
   public void initializeCassette() throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.initializeCassette()");

      // check for test mode
      String codeProperty = System.getProperty("eTill.paymentechTest");
      // Only the exact value "1" enables test mode. For example, "true" or "0" leaves testMode
      // unchanged.
      if (codeProperty != null && (codeProperty.equals("1")) ) {
         PaymentechCassette.testMode = true;
      }

      // check for loopback
      codeProperty = System.getProperty("eTill.paymentechLoopback");
      // Any non-null value turns loopback on, so a property set to "0" enables it as well.
      if (codeProperty != null) {
         PaymentechCassette.loopback = true;
      }

      // Connection settings are read from the cassette descriptor only when loopback is off. In
      // loopback mode the descriptor is never consulted here.
      if (! PaymentechCassette.loopback) {
         // get the cassette config object
         PaymentechCassetteAdmin config = PaymentechCassetteAdmin.obtainObject();
 
         // The online and batch hosts come from separate address and port settings on the
         // descriptor. Both are validated by the $ONLINE… and $BATCH… entries in the table above.
         TcpipHost online = new TcpipHost(config.onlineIPAddress(), config.onlinePortNumber());
         TcpipHost batch  = new TcpipHost(config.batchIPAddress(),  config.batchPortNumber());

         PaymentechTCPParms parms = null;

         try{
            // Bundles both hosts, a false flag, the descriptor's retry count and its read timeout
            // into the link parameters.
            parms = new PaymentechTCPParms
               (
                 online, batch, false, config.maxRetries(), config.readTimeout()
               );
         }
         catch(UnknownHostException uhe)
         {
            // A host name that cannot be resolved is reported as an abort with codes 12 and 306.
            // No link object is created, and nothing is queued on the Supervisor.
            throw new ETillAbortOperation((short) 12, (short) 306);
         }

         // The LLP built from these parameters is the object later added to the Supervisor's
         // service queue.
         paymentechLLP = new PaymentechLLP(parms);

      }
      else {
         // The no-argument constructor carries no host parameters, as the loopback field's comment
         // describes.
         paymentechLLP = new PaymentechLLP();
      }

      // add to supervisor
      Supervisor.addItemToServiceQueue(paymentechLLP);

      // hand the LLP to each merchant account
      PaymentechAccount.initializeAccounts(paymentechLLP);

      // Before this exit trace runs, the same LLP instance has been queued on the Supervisor and
      // passed to the accounts.
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.initializeCassette()");

   }

   /**
    * The cassette opens no communication points of its own, so the returned Vector is always
    * empty.
    */
   public Vector createComPoints() throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.createComPoints()");

      Vector comPoints = new Vector();

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.createComPoints()");

      return comPoints;

   }

   /**
    * Only logs that the cassette has started. The LLP was already queued in initializeCassette.
    */
   public void start() {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.start()");

      ErrorLog.logInfo("Paymentech", MSG_CASSETTE_HAS_STARTED, null);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.start()");

   }


   /**
    * Returns the shared static table itself, not a copy.
    */
   public Hashtable getParameterValidationTable() {
      return validationTable;
   }


   /**
    * Passing this cassette lets the new order reach back to it. The protocol keywords supplied
    * with the framework order go along as well.
    */
   public CassetteOrder newCassetteOrder(Order order, ParameterTable protocolKeywords) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.newCassetteOrder()");

      // create PaymentechOrder to extend cassette order
      PaymentechOrder pechOrder = new PaymentechOrder(this, order, protocolKeywords);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.newCassetteOrder()");

      return pechOrder;

   }

   /**
    * Rebuilds the Paymentech wrapper for an existing Order. Unlike newCassetteOrder, no protocol
    * keywords are supplied.
    */
   public CassetteOrder resurrectCassetteOrder(Order order) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.resurrectCassetteOrder()");

      // create PaymentechOrder to extend cassette order
      PaymentechOrder pechOrder = new PaymentechOrder(this, order);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.resurrectCassetteOrder()");

      return pechOrder;

   }

   /**
    * Unlike orders and batches, payments are built without a reference to this cassette.
    */
   public CassetteTransaction newCassettePayment(Payment payment, ParameterTable protocolKeywords) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.newCassettePayment()");

      PaymentechPayment pechPayment = new PaymentechPayment(payment, protocolKeywords);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.newCassettePayment()");

      return pechPayment;

   }

   /**
    * Rebuilds the wrapper for an existing Payment without protocol keywords.
    */
   public CassetteTransaction resurrectCassettePayment(Payment payment) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.resurrectCassettePayment()");

      PaymentechPayment pechPayment = new PaymentechPayment(payment);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.resurrectCassettePayment()");

      return pechPayment;

   }

   /**
    * Credits, like payments, are built without a reference to this cassette.
    */
   public CassetteTransaction newCassetteCredit(Credit credit, ParameterTable protocolKeywords) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.newCassetteCredit()");

      PaymentechCredit pechCredit = new PaymentechCredit(credit, protocolKeywords);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.newCassetteCredit()");

      return pechCredit;

   }

   /**
    * Rebuilds the wrapper for an existing Credit without protocol keywords.
    */
   public CassetteTransaction resurrectCassetteCredit(Credit credit) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.resurrectCassetteCredit()");

      PaymentechCredit pechCredit = new PaymentechCredit(credit);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.resurrectCassetteCredit()");

      return pechCredit;

   }

   /**
    * Batches, like orders, receive this cassette together with the batch's protocol keywords.
    */
   public CassetteBatch newCassetteBatch(Batch batch, ParameterTable protocolKeywords) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.newCassetteBatch()");

      // create PaymentechBatch to extend cassette batch
      PaymentechBatch pechBatch = new PaymentechBatch(this, batch, protocolKeywords);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.newCassetteBatch()");

      return pechBatch;

   }

   /**
    * Rebuilds the wrapper for an existing Batch without protocol keywords.
    */
   public CassetteBatch resurrectCassetteBatch(Batch batch) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.resurrectCassetteBatch()");

      // create PaymentechBatch to extend cassette batch
      PaymentechBatch pechBatch = new PaymentechBatch(this, batch);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.resurrectCassetteBatch()");

      return pechBatch;

   }

   /**
    * Not supported: this method logs the error and always throws an ETillCassetteException
    * carrying the looked-up "method not implemented" message. It never returns a request.
    */
   public ProtocolRequest createProtocolRequest(ETillConnection conn) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.createProtocolRequest()");

      if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech","PaymentechCassette The createProtocolRequest() method was called.\n\tPRC = 15\n\tSRC = 20000");

      ErrorLog.logError("Paymentech", MSG_CASSETTE_METHOD_NOT_IMPLEMENTED, null, "PaymentechCassette.createProtocolRequest()");

      Vector exceptionParms = new Vector();
      exceptionParms.addElement("PaymentechCassette.createProtocolRequest()");
      throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", MSG_CASSETTE_METHOD_NOT_IMPLEMENTED, exceptionParms));

   }


   /**
    * Has nothing to release, matching the empty list from createComPoints.
    */
   public void destroyComPoints() throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.destroyComPoints()");

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.destroyComPoints()");

   }
   /**
    * Only logs the stop. The LLP is stopped only through admin token 1274, not here.
    */
   public void shutdown() {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.shutdown()");

      ErrorLog.logInfo("Paymentech", MSG_CASSETTE_HAS_STOPPED, null);

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.shutdown()");

   }

   // determine APIs supported by cassette...
   public boolean isAcceptPaymentSupported() {
      // Together with the two methods below, this tells the framework which order APIs to offer:
      // accept payment and approval expiration are supported, receive payment is not.
      return true;
   }


   public boolean isReceivePaymentSupported() {
      // service still contains a branch that forwards ReceivePaymentRequest to the order.
      return false;
   }


   public boolean isApprovalExpirationSupported() {
      return true;
   }


   /**
    * Delegates with a null pending operation. In the three-argument form, only acceptPayment,
    * approve and batchClose receive pendingOp.
    */
   public void service(CassetteRequest request, CassetteResponse response) throws ETillAbortOperation {
      this.service(request, response, null);
   }
   
   /**
    * Dispatches the request to the matching order, batch or admin handler. For some request types
    * it then deletes the stored card verification value, and it finishes by committing the
    * thread's commit point. An exception from a handler skips both the deletion and the final
    * commit.
    */
   public void service(CassetteRequest request, CassetteResponse response, PaymentechPendingOperation pendingOp) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.service()");

      APIRequest apiRequest = (APIRequest) request;
      // Missing protocol data becomes an empty table, so tracing and the division admin cases
      // never receive null.
      ParameterTable protocolKeywords = (apiRequest.getProtocolData() != null ? apiRequest.getProtocolData() : new ParameterTable());

      // The trace masks card, expiry, verification-code and password values. See traceParameters.
      if (Trace.isAnyoneTracing()) traceParameters(protocolKeywords);

      // order requests
      if (request instanceof OrderRequest) {

         // The cast assumes this order's cassette order was produced by newCassetteOrder or
         // resurrectCassetteOrder. Any other type fails with ClassCastException.
         PaymentechOrder pechOrder = (PaymentechOrder) ((OrderRequest) request).getOrder().getCassetteOrder();

         // Checks run in the order written, and the first instanceof match wins.
         if (request instanceof ReceivePaymentRequest) {
            pechOrder.receivePayment((ReceivePaymentRequest) request, (APIResponse) response);
         } 
         else if (request instanceof AcceptPaymentRequest) {
            pechOrder.acceptPayment((AcceptPaymentRequest) request, (APIResponse) response, pendingOp);
         }
         else if (request instanceof CancelOrderRequest) {
            pechOrder.cancelOrder((CancelOrderRequest) request, (APIResponse) response);
         }
         else if (request instanceof CloseOrderRequest) {
            pechOrder.closeOrder((CloseOrderRequest) request, (APIResponse) response);
         }
         else if (request instanceof ApproveRequest) {            
            pechOrder.approve((ApproveRequest) request, (APIResponse) response, pendingOp);
         }
         else if (request instanceof ApproveReversalRequest) {
            pechOrder.approveReversal((ApproveReversalRequest) request, (APIResponse) response);
         }
         else if (request instanceof ApprovalExpirationRequest) {
            pechOrder.approvalExpiration((ApprovalExpirationRequest) request, (APIResponse) response);
         }
         else if (request instanceof DepositRequest) {
            pechOrder.deposit((DepositRequest) request, (APIResponse) response);
         }
         else if (request instanceof DepositReversalRequest) {
            pechOrder.depositReversal((DepositReversalRequest) request, (APIResponse) response);
         }
         else if (request instanceof RefundRequest) {
            pechOrder.refund((RefundRequest) request, (APIResponse) response);
         }
         else if (request instanceof RefundReversalRequest) {
            pechOrder.refundReversal((RefundReversalRequest) request, (APIResponse) response);
         }
         else
         {
            if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech","PaymentechCassette Order request not recognized.\n\tPRC = 55\n\tSRC = 0");
            // The unrecognised order, batch and top-level request cases all abort with the same
            // codes, 55 and 0.
            throw new ETillAbortOperation((short) 55, (short) 0);
         }
      }
      // batch requests
      else if (request instanceof BatchRequest) {

         // Like the order cast above, this requires the batch's cassette batch to be a
         // PaymentechBatch from newCassetteBatch or resurrectCassetteBatch.
         PaymentechBatch pechBatch = (PaymentechBatch) ((BatchRequest) request).getBatch().getCassetteBatch();

         if (request instanceof BatchOpenRequest) {
            pechBatch.batchOpen((BatchOpenRequest) request, (APIResponse) response);
         }
         else if (request instanceof BatchCloseRequest) {
            pechBatch.batchClose((BatchCloseRequest) request, (APIResponse) response, pendingOp);
         }
         else if (request instanceof BatchPurgeRequest) {
            pechBatch.batchPurge((BatchPurgeRequest) request, (APIResponse) response);
         }
         else if (request instanceof DeleteBatchRequest) {
            pechBatch.batchDelete((DeleteBatchRequest) request, (APIResponse) response);
         }
         else
         {
            if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech","PaymentechCassette Batch request not recognized.\n\tPRC = 55\n\tSRC = 0");
            // An unknown batch request aborts before any commit is made.
            throw new ETillAbortOperation((short) 55, (short) 0);
         }
      }
      else if (request instanceof AdminRequest) {
         // Admin requests receive the protocol keyword table that was already defaulted to empty
         // above.
         serviceAdminRequest((AdminRequest) request, protocolKeywords, (APIResponse) response);
      }
      else
      {
         if (Trace.isAnyoneTracing()) Trace.traceErrorOccurred("Paymentech","PaymentechCassette Request not recognized.\n\tPRC = 55\n\tSRC = 0");
         throw new ETillAbortOperation((short) 55, (short) 0);
      }

      // after an approve request, delete the CVV2 value when the payment is in state 4 or 1
      if (request instanceof ApproveRequest) {
         
         // The order and payment are looked up again after dispatch, so the check sees the payment
         // state that approve left behind.
         PaymentechOrder pechOrder = (PaymentechOrder) ((OrderRequest) request).getOrder().getCassetteOrder();
         // The payment is found through the transaction number of the approve request's
         // transaction.
         String pechTransId = ((ApproveRequest)request).getTransaction().transactionNumber;
         Payment payment = ((ApproveRequest) request).getOrder().getPayment(pechTransId);

         if((payment.currentState == 4 ) ||     
            (payment.currentState == 1 ))      
         {          
            // Work pending on the thread commit point is committed first. The separate archive
            // transaction below then starts only after the request's own changes have been
            // committed.
            Supervisor.getThreadCommitPoint().commit();
            ETillArchive archive = new ETillArchive();
             
            Connection conn = null;
            try {
               conn = archive.beginTransaction();
               // The deletion runs inside the archive transaction and is committed by
               // commitAndCloseTransaction.
               pechOrder.deleteCvv2(conn);
               archive.commitAndCloseTransaction(conn);
            }
            catch(Exception e) { 
               // Any exception from beginning, deleting or committing is only printed. The request
               // still goes on to the final commit and returns normally.
               e.printStackTrace(); 
            }
            finally {
                try {
                   // Only a SQLException from this close is turned into an error: it is logged
                   // under the framework's "0461" message and the request aborts with codes 14 and
                   // 0.
                   if (conn != null) conn.close();
                   conn = null;
                }
                catch( SQLException errs ) {
                   ErrorLog.logError("PMFramework", "0461", errs);
                   throw new ETillAbortOperation((short) 14, (short) 0);
                }
            }  
         }     
      }
      
      // If request is close and order state is closed, then delete the CVV2 value   
      if (request instanceof CloseOrderRequest) {
         
         // Runs after closeOrder has returned, so the order state checked below is the state that
         // closeOrder produced.
         PaymentechOrder pechOrder = (PaymentechOrder) ((OrderRequest) request).getOrder().getCassetteOrder();
         Order order = ((OrderRequest) request).getOrder();
         
         // State 6 is the closed state named in the comment above. In any other state the
         // verification value is left in place.
         if(order.getCurrentState() == 6)
         { 
            // Same commit-then-archive sequence as the approve case: pending work is committed
            // before the deletion transaction begins.
            Supervisor.getThreadCommitPoint().commit();
            ETillArchive archive = new ETillArchive();
            
            Connection conn = null;
            try {
               conn = archive.beginTransaction();
               pechOrder.deleteCvv2(conn);
               archive.commitAndCloseTransaction(conn);
            }
            catch(Exception e) { 
               // As in the approve case, a deletion failure is printed and not rethrown.
               e.printStackTrace(); 
            }
            finally {
               try {
                  if (conn != null) conn.close();
                  conn = null;
               }
               catch( SQLException errs ) {
                  // Only a failure to close the connection aborts the request, with codes 14 and
                  // 0.
                  ErrorLog.logError("PMFramework", "0461", errs);
                  throw new ETillAbortOperation((short) 14, (short) 0);
               }
           }
         } 
      }

      // If request is cancel and order state is cancelled , then delete the CVV2 value   
      if (request instanceof CancelOrderRequest) {
         
         // Runs after cancelOrder has returned, so the order state checked below is the state that
         // cancelOrder produced.
         PaymentechOrder pechOrder = (PaymentechOrder) ((OrderRequest) request).getOrder().getCassetteOrder();
         Order order = ((OrderRequest) request).getOrder();
         
         // State 5 is the cancelled state named in the comment above. In any other state the
         // verification value is left in place.
         if(order.getCurrentState() == 5)
         {  
            // Same commit-then-archive sequence as the other two cases.
            Supervisor.getThreadCommitPoint().commit();
            ETillArchive archive = new ETillArchive();
            
            Connection conn = null;
            try {
               conn = archive.beginTransaction();
               pechOrder.deleteCvv2(conn);
               archive.commitAndCloseTransaction(conn);
            }
            catch(Exception e) { 
               // As in the other cases, a deletion failure is printed and not rethrown.
               e.printStackTrace(); 
            }
            finally {
               try {
                  if (conn != null) conn.close();
                  conn = null;
               }
               catch( SQLException errs ) {
                  // Only a failure to close the connection aborts the request, with codes 14 and
                  // 0.
                  ErrorLog.logError("PMFramework", "0461", errs);
                  throw new ETillAbortOperation((short) 14, (short) 0);
               }
           }
        } 
      }
      
      // This final commit runs for every request that reaches this point, including admin and
      // batch requests, which never enter the deletion blocks.
      Supervisor.getThreadCommitPoint().commit();

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.service()");

   }


   /**
    * Builds one multi-line trace block from the keyword table, writing each key on its own "key =
    * value" line. For example, $PAN and $CURRENCY entries produce "$PAN = **********" and
    * "$CURRENCY = " followed by the currency value.
    */
   private void traceParameters(ParameterTable parms) {

      Enumeration keys = parms.keys();

      // Starts with zero capacity and grows as lines are appended.
      StringBuffer traceLine = new StringBuffer(0);
      // Lines end with the platform's line separator, so the trace reads naturally on the host
      // system.
      String sep = System.getProperty("line.separator");

      // for each item, build a line and get the next
      traceLine.append("Cassette Keywords" + sep);


      while (keys.hasMoreElements()) {
         String key = (String) keys.nextElement();
         Object val = parms.get(key);
         // Masking matches exact key names. The card number gets ten asterisks, while the expiry,
         // verification code and both passwords get six.
         if (key.equals("$PAN"))       //don't trace values of pan or expiry
            traceLine.append(key + " = " + "**********" + sep);
         else if (key.equals("$EXPIRY"))
            traceLine.append(key + " = " + "******" + sep);
         else if (key.equals("$CARDVERIFYCODE") || key.equals("$PRESENTERPASSWORD") || key.equals("$SUBMITTERPASSWORD"))
            traceLine.append(key + " = " + "******" + sep);
         else
            traceLine.append(key + " = " + (val != null ? val.toString() : null) + sep);
      }

      // The block is emitted in one trace call, not as one call per keyword.
      Trace.traceApiCommand("Paymentech", "\nCassetteService\n", "\n" + traceLine.toString());

   }



   /**
    * A request in validation mode is only checked and never applied. Otherwise it is executed
    * without the checks in validateAdminRequest.
    */
   private void serviceAdminRequest(AdminRequest request, ParameterTable protocolKeywords, APIResponse response) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.serviceAdminRequest()");

      if (request.validationMode()) {
         validateAdminRequest(request, protocolKeywords, response);
      } else {
         processAdminRequest(request, protocolKeywords, response);
      }

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.serviceAdminRequest()");

   }


   private void validateAdminRequest(AdminRequest request, ParameterTable protocolKeywords, APIResponse response) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.validateAdminRequest()");

      // The token chooses which descriptor, payment system or account check to run.
      int token = request.getToken();

      switch (token) {

         // modify cassette descriptor
         case 1252:
            PaymentechCassetteAdmin.validateModifyRequest(request, response);
            break;

         // create payment system
         case 1256:
            PaymentechPaymentSystem.validateCreateRequest(request, response);
            break;

         // modify payment system
         case 1257:
            PaymentechPaymentSystem.validateModifyRequest(request, response);
            break;

         // create merchant account
         case 1259:
            PaymentechAccount.validateCreateRequest(request, response);
            break;

         // modify merchant account
         case 1260:
            PaymentechAccount.validateModifyRequest(request, response);
            break;

         default:
            // Every token without its own check is accepted with return codes 0 and 0. This
            // includes deletes, divisions, and the start and stop tokens.
            response.setReturnCodes((short) 0, (short) 0);
            break;

      }

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.validateAdminRequest()");

   }


   private void processAdminRequest(AdminRequest request, ParameterTable protocolKeywords, APIResponse response) throws ETillAbortOperation {

      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechCassette.processAdminRequest()");

      PaymentechPaymentSystem paySystem = null;
      PaymentechAccount account = null;
      PaymentechDivision division = null;

      // get protocol keywords
      ParameterTable parms = request.getProtocolData();


      int token = request.getToken();


      switch (token) {

         // cassette descriptor
         case 1252:
            PaymentechCassetteAdmin.obtainObject().modifyObject(request, parms, response);
            break;


         // payment systems
         case 1256:
            // Payment systems are keyed by MERCHANTNUMBER. A create is refused with 8/202 when one
            // already exists, and modify or delete are refused with 2/202 when none exists.
            paySystem = PaymentechPaymentSystem.obtainObject((String) request.getValue("MERCHANTNUMBER"));
            if (paySystem == null) {
               PaymentechPaymentSystem.createObject(request, parms, response);
            }
            else
            {
               throw new ETillAbortOperation((short) 8, (short) 202);
            }
            break;

         case 1257:
            paySystem = PaymentechPaymentSystem.obtainObject((String) request.getValue("MERCHANTNUMBER"));
            if (paySystem != null) {
               paySystem.modifyObject(request, parms, response);
            }
            else
            {
               throw new ETillAbortOperation((short) 2, (short) 202);
            }
            break;

         case 1258:
            paySystem = PaymentechPaymentSystem.obtainObject((String) request.getValue("MERCHANTNUMBER"));
            if (paySystem != null) {
               paySystem.deleteObject(request, parms, response);
            }
            else
            {
               throw new ETillAbortOperation((short) 2, (short) 202);
            }
            break;


         // merchant accounts
         case 1259:
            // Accounts follow the same pattern as payment systems with the second code 203: 8 when
            // the account already exists, 2 when it is missing.
            account = PaymentechAccount.retrieveAccount((String) request.getValue("MERCHANTNUMBER"));
            if (account == null) {
               // Constructing the account performs the creation itself. The local variable is not
               // used afterwards.
               account = new PaymentechAccount(request, response);
            }
            else
            {
               throw new ETillAbortOperation((short) 8, (short) 203);
            }
            break;

         case 1260:
            account = PaymentechAccount.retrieveAccount((String) request.getValue("MERCHANTNUMBER"));
            if (account != null) {
               account.modifyAccount(request, response);
            }
            else
            {
               throw new ETillAbortOperation((short) 2, (short) 203);
            }
            break;

         case 1261:
            account = PaymentechAccount.retrieveAccount((String) request.getValue("MERCHANTNUMBER"));
            if (account != null) {
               account.deleteAccount(request, response);
            }
            else
            {
               throw new ETillAbortOperation((short) 2, (short) 203);
            }
            break;


         // divisions
         case 1265:
            // A division is identified by the merchant number together with the $DIVISIONNUMBER
            // keyword.
            division = PaymentechDivision.obtainObject((String) request.getValue("MERCHANTNUMBER"), (String) protocolKeywords.get("$DIVISIONNUMBER") );
            if (division == null) {
               // Validation runs here on the processing path because validateAdminRequest has no
               // division case. A validation failure therefore stops the create before
               // createObject is called.
               PaymentechDivision.validateCreateRequest(request, protocolKeywords, response);
               PaymentechDivision.createObject(request, protocolKeywords, response);
            }
            else
            {
               // Follows the same pattern, with 8 when the division exists and 2 when it is
               // missing, using the division return code.
               throw new ETillAbortOperation((short) 8, SRC_CASSETTE_DIVISION);
            }
            break;

         case 1267:
            division = PaymentechDivision.obtainObject((String) request.getValue("MERCHANTNUMBER"), (String) protocolKeywords.get("$DIVISIONNUMBER") );
            if (division != null) {
               division.deleteObject(request, protocolKeywords, response);
            }
            else
            {
               throw new ETillAbortOperation((short) 2, SRC_CASSETTE_DIVISION);
            }
            break;



         // stop the cassette's LLP
         case 1274:
            // Stopping clears the field, so a second 1274 request does nothing and still reports
            // 0/0. Nothing in this class recreates the LLP except initializeCassette.
            if (paymentechLLP != null) {
               paymentechLLP.stop();
               paymentechLLP = null;
            }
            response.setReturnCodes((short) 0, (short) 0);
            break;


         // start
         case 1272:
            paySystem = PaymentechPaymentSystem.obtainObject((String) request.getValue("MERCHANTNUMBER"));
            // Start and stop of a payment system report 2/202 when the merchant number is unknown,
            // just as modify does.
            if (paySystem == null) throw new ETillAbortOperation((short) 2, (short) 202);
            paySystem.startObject(request, response);
            break;

         case 1273:
            account = PaymentechAccount.retrieveAccount((String) request.getValue("MERCHANTNUMBER"));
            // Start and stop of an account report 2/203 when the merchant number is unknown.
            if (account == null) throw new ETillAbortOperation((short) 2, (short) 203);
            account.startAccount(request, response);
            break;



         // stop
         case 1275:
            paySystem = PaymentechPaymentSystem.obtainObject((String) request.getValue("MERCHANTNUMBER"));
            if (paySystem == null) throw new ETillAbortOperation((short) 2, (short) 202);
            paySystem.stopObject(request, response);
            break;

         case 1276:
            account = PaymentechAccount.retrieveAccount((String) request.getValue("MERCHANTNUMBER"));
            if (account == null) throw new ETillAbortOperation((short) 2, (short) 203);
            account.stopAccount(request, response);
            break;



         // error in command
         default:
            // An unknown admin token is reported through return codes 55/0 instead of being
            // thrown. service, by contrast, aborts on unknown requests.
            response.setReturnCodes((short) 55, (short) 0);
            break;

      }

      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechCassette.processAdminRequest()");

   }

}

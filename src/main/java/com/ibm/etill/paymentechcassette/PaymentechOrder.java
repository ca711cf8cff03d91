package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CancelOrderRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteOrder;
import com.ibm.etill.framework.cassette.CloseOrderRequest;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.ReceivePaymentRequest;
import com.ibm.etill.framework.cassette.RefundRequest;
import com.ibm.etill.framework.cassette.RefundReversalRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;

/**
 * The PaymentechOrder class manages a particular order towards Paymentech and
 * dispatches the incoming API requests for it.  This class contains all the
 * state information pertaining to a particular order.  That information is
 * then stored to and deleted from the eTill database depending on the
 * "lifetime" of the order.
 */
public final class PaymentechOrder
    implements CassetteOrder, PaymentechConstants, PaymentechReturnCodes
{
  //===================================================================
  // Transaction types
  //===================================================================
  public static final int RECURRING_TRANSACTION = 2;
  public static final int INSTALLMENT_PAYMENT = 3;
  public static final int CAVV_PRESENT_PAYMENT = 5;
  public static final int CAVV_NOT_PRESENT_PAYMENT = 6;
  public static final int CHANNEL_ENCRYPTED = 7;
  public static final int NON_SECURE_TRANSACTION = 8;

  //===================================================================
  // Card security presence values
  //===================================================================
  public static final int VALUE_PRESENT = 1;
  public static final int VALUE_ILLEGIBLE = 2;
  public static final int VALUE_NOT_PRESENT = 9;

  //===================================================================
  // Defining variables
  //===================================================================
  private PaymentechCassette cassette = null;       // PaymentechCassette object
  private Order frameworkOrder = null;              // eTill Order object
  private PaymentechAccount account = null;         // Paymentech Account object
  private Integer totalAuthAmount = null;           // Total authorized amount
  private String pan = null;                        // Primary Account Number
  private String expiry = null;                     // Card expiry date
  private String cardVerifyCode = null;             // Card verification code
  private String cardHolderName = null;             // Name of the card holder
  private String avsStreetAddress = null;           // AVS Address (Street Name)
  private String avsStreetAddress2 = null;          // AVS Address (Street Name)
  private String avsCity = null;                    // AVS City
  private String avsStateProvince = null;           // AVS State/Province
  private String avsPostalCode = null;              // AVS Postal Code
  private String avsCountryCode = null;             // AVS Country Code
  private String avsPhoneNumber = null;             // AVS Phone Number
  private String avsPhoneType = null;               // AVS Phone Type (D, H, N or W)
  private String divisionNumber = null;             // Division Number from currency code lookup
  /**
   * These defaults match those the create constructor applies when a key is absent. Resurrection
   * overwrites them with stored values, null included.
   */
  private Integer transactionType = new Integer(NON_SECURE_TRANSACTION);
  private Integer settlementMode = new Integer(ONLINE_SETTLEMENT);
  /**
   * Null means not supplied. When set, the value must be VALUE_PRESENT, VALUE_ILLEGIBLE or
   * VALUE_NOT_PRESENT, as checked in the create constructor.
   */
  private Integer cardSecurityPresence=null;
  private String cavv = null;
  private String xid = null;


  /**
   * The PaymentechOrder create Constructor method is the constructor for creating a
   * new order in the Paymentech cassette.
   *
   * @param cassette PaymentechCassette object
   * @param frameworkOrder Order object
   * @param protocolData holds the PAN, expiry date, card verification code and AVS data.
   */
  public PaymentechOrder(PaymentechCassette cassette, Order frameworkOrder, ParameterTable protocolData)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.PaymentechOrder()");

    //=====================================================================
    // Save references to objects (PaymentechCassette) and values.
    //=====================================================================
    this.cassette = cassette;
    this.frameworkOrder = frameworkOrder;

    //=======================================================================
    // Save values that were passed via protocol data.
    //=======================================================================

    if (protocolData != null)
    {
      // Optional keys fall back to null. Only $TRANSACTIONTYPE and $SETTLEMENTMODE get non-null
      // defaults, which match the field initialisers.
      setPAN((String)protocolData.get("$PAN", null));
      setExpiry((String)protocolData.get("$EXPIRY", null));
      setCardVerifyCode((String)protocolData.get("$CARDVERIFYCODE", null));
      setCardHolderName((String)protocolData.get("$CARDHOLDERNAME", null));
      setAVSStreetAddress((String)protocolData.get("$AVS.STREETADDRESS", null));
      setAVSStreetAddress2((String)protocolData.get("$AVS.STREETADDRESS2", null));
      setAVSCity((String)protocolData.get("$AVS.CITY", null));
      setAVSStateProvince((String)protocolData.get("$AVS.STATEPROVINCE", null));
      setAVSPostalCode((String)protocolData.get("$AVS.POSTALCODE", null));
      setAVSCountryCode((String)protocolData.get("$AVS.COUNTRYCODE", null));
      setAVSPhoneNumber((String)protocolData.get("$AVS.PHONENUMBER", null));
      setAVSPhoneType((String)protocolData.get("$AVS.PHONETYPE", null));
      // Values are cast directly, so an entry of the wrong type, such as a String under
      // $TRANSACTIONTYPE, fails with ClassCastException rather than an abort code.
      setTransactionType((Integer)protocolData.get("$TRANSACTIONTYPE", new Integer(NON_SECURE_TRANSACTION)));
      setSettlementMode((Integer)protocolData.get("$SETTLEMENTMODE", new Integer(ONLINE_SETTLEMENT)));
      setCardSecurityPresence((Integer)protocolData.get("$CARDSECURITYPRESENCE",null));

      setCAVV((String)protocolData.get("$VISA_CAVV", null));
      setXID((String)protocolData.get("$VISA_XID", null));

      //=======================================================================
      // Check to see that required information is present
      // ($PAN and $AVS.POSTALCODE are mandatory.)
      //=======================================================================
      if (getPAN() == null)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ProtocolData $PAN was not provided.\n\tPRC = "
              +3+"\n\tSRC = "+1015);
        throw new ETillAbortOperation((short)3, (short)1015);
      }
      // The PAN check runs first, so when both values are missing the caller sees 3/1015. That is
      // also the code used when protocol data is absent altogether.
      if (getAVSPostalCode() == null)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ProtocolData $AVS.POSTALCODE was not provided.\n\tPRC = "
              +3+"\n\tSRC = "+1056);
        throw new ETillAbortOperation((short)3, (short)1056);
      }

      // CAVV and XID are required only for CAVV_PRESENT_PAYMENT, and every other type accepts them
      // missing. CAVV is checked first, so with both missing the code is 7/10034.
      if(transactionType.intValue() == CAVV_PRESENT_PAYMENT)
      {
        if (cavv == null)
          throw new ETillAbortOperation((short)7, SRC_CASSETTE_CAVV);

        if (xid == null)
          throw new ETillAbortOperation((short)7, SRC_CASSETTE_XID);
      }

      //check cardsecurity presence value
      if(getCardSecurityPresence() != null)
        if(cardSecurityPresence.intValue() != VALUE_PRESENT &&
           cardSecurityPresence.intValue() != VALUE_ILLEGIBLE &&
           cardSecurityPresence.intValue() != VALUE_NOT_PRESENT)
           throw new ETillAbortOperation((short)7, SRC_CASSETTE_CARDSECURITYPRESENCE);

      // The phone type is upper-cased before the membership test, so "w" is accepted and stored as
      // "W". Any other value, including an empty string, aborts with 7/10025. The card security
      // check above allows only 1, 2 and 9 and is skipped when no value is given.
      if(avsPhoneType != null)
      {
        //Upper case the AVS phone type.
        setAVSPhoneType( avsPhoneType.toUpperCase() );
        if (!avsPhoneType.equals("D") && !avsPhoneType.equals("H") && !avsPhoneType.equals("N") && !avsPhoneType.equals("W"))
          throw new ETillAbortOperation((short)7, SRC_CASSETTE_AVS_PHONETYPE);
      }

      // Name and address fields are upper-cased here, so the archive stores the upper-case form
      // and resurrected orders return it. Postal code, country code and phone number keep their
      // case.
      if (cardHolderName != null)
      {
        //Upper case the card holder name.
        setCardHolderName( cardHolderName.toUpperCase() );
      }

      if (avsStreetAddress != null)
      {
        //Upper case the AVS street address (street name).
        setAVSStreetAddress( avsStreetAddress.toUpperCase() );
      }

      if (avsStreetAddress2 != null)
      {
        //Upper case the AVS street address (street name) 2.
        setAVSStreetAddress2( avsStreetAddress2.toUpperCase() );
      }

      if (avsCity != null)
      {
        //Upper case the AVS city.
        setAVSCity( avsCity.toUpperCase() );
      }

      if (avsStateProvince != null)
      {
        //Upper case the AVS state/province address
        setAVSStateProvince( avsStateProvince.toUpperCase() );
      }

      //===================================================================
      // Get account that matches order's merchant name and currency code.
      //===================================================================
      String merchantNum = frameworkOrder.getMerchantName();
      // The merchant name serves as the merchant number for both lookups below.
      Integer currencyCode = new Integer(frameworkOrder.getAmount().getCurrency());

      if (currencyCode == null)
        throw new ETillAbortOperation((short)3, (short)119);

      //-------------------------------------------------------------------
      // Matching account's division number to merchant name & ISO
      // currency code. This will be implicitly used on subsequent requests
      // to authorize the order toward the correct division.
      //-------------------------------------------------------------------
      divisionNumber = PaymentechDivision.getDivisionByCurrency(merchantNum, currencyCode);

      // The division lookup runs before the account lookup. A merchant with neither a matching
      // division nor an account is therefore reported as 2/10030, not 2/604.
      if (divisionNumber == null)
          throw new ETillAbortOperation((short)2, SRC_CASSETTE_DIVISION);

      //-------------------------------------------------------------------
      // Grabbing an account object from the current set of accounts
      // we have.
      //-------------------------------------------------------------------
      account = PaymentechAccount.retrieveAccount(merchantNum);

      // The account is retrieved by merchant name only. The currency appears in the trace text but
      // is not passed to the lookup.
      if (account == null)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: No account could be found for merchant "+frameworkOrder.getMerchantName() + " , currencyCode " + currencyCode +
              "\n\tPRC = "
              +2+"\n\tSRC = "+604);
        throw new ETillAbortOperation((short)2, (short)604);
      }
    }
    else
    {
      //there is no protocol data
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ProtocolData was not provided.\n\tPRC = "
                +3+"\n\tSRC = "+1015);
      // Absent protocol data reuses 3/1015, the code for a missing PAN.
      throw new ETillAbortOperation((short)3, (short)1015);

    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.PaymentechOrder()");
  }


  /**
   * The PaymentechOrder resurrect Constructor method is the constructor for
   * re-establishing an order from the eTill Archive into the Paymentech cassette.
   *
   * @param  cassette instance of the Paymentech cassette
   * @param  frameworkOrder instance of eTill order
   * @exception ETillAbortOperation resurrection error
   */
  public PaymentechOrder(PaymentechCassette cassette, Order frameworkOrder)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.PaymentechOrder()");

    // Save reference to outer object (PaymentechCassette) and some other values.
    this.cassette = cassette;
    // Nothing is validated on this path. Fields take the archived values as stored, including
    // nulls.
    this.frameworkOrder = frameworkOrder;

    // Recreate itself using Order ID.
    resurrectOrder();

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.PaymentechOrder()");
  }


  //===================================================================
  // paymentech implementation of CassetteOrder methods
  //===================================================================

  /**
   * Get this cassette object.
   */
  public Cassette cassette() { return cassette; }


  /**
   * Get account number from the account object.
   */
   public String accountNumber() { return account.getAccountNumber(); }


  /**
   * Returns the number of payments that must be gathered in each batch.
   */
  public short batchRequired() { return 0; }


  //*********************************************************************
  // Non-CassetteOrder methods
  //*********************************************************************

  /**
   * Recreate this order from database archive.
   */
  private void resurrectOrder()
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.resurrectOrder()");


    //===================================================================================================
    // Select the order record matching merchant & order numbers.
    //===================================================================================================
    StringBuffer sql = new StringBuffer(" SELECT * FROM ");
    sql.append(ETillArchive.geteTillDatabaseOwner()).append(".");
    sql.append("PaymentechOrder").append(" WHERE ");
    sql.append("MerchantNumber").append(" = '");
    // Each single quote is doubled so the value stays inside its SQL literal, e.g. a'b becomes
    // a''b. String.valueOf turns a null value into the text null.
    sql.append(String.valueOf(frameworkOrder.getMerchantName()).replace("'", "''")).append("' AND ");
    sql.append("OrderNumber").append(" = '");
    sql.append(String.valueOf(frameworkOrder.getOrderNumber()).replace("'", "''")).append("'");
    String sqlSelect = sql.toString();

    //===================================================================================================
    // Locate order in short-term storage (db)
    //===================================================================================================
    ETillArchive database = new ETillArchive();
    try
    {
      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseRead("Paymentech", "\n" + sqlSelect);

      // Only the first matching row is read. MerchantNumber plus OrderNumber is expected to
      // identify a single record.
      ResultSet rs = database.beginQuery(sqlSelect);

      //-------------------------------------------------------------------
      // Check for record.  If one could not be found, that is a problem.
      //-------------------------------------------------------------------
      if (rs.next() == false)
      {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: Resurrection failed."
              +"\n\tPRC = "+14+"\n\tSRC = "+SRC_ORDER_SELECT_ORDER_MISSING);
        // A missing row logs 4000 and aborts with 14/23000. The finally block still ends the
        // query.
        ErrorLog.logError("Paymentech", MSG_ORDER_SELECT_ORDER_MISSING, null, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());

        throw new ETillAbortOperation((short)14, SRC_ORDER_SELECT_ORDER_MISSING);
      }

      //===================================================================================================
      // Set state information in this order object from the record.
      //===================================================================================================
      setAccount( frameworkOrder.getMerchantName() );
      setTotalAuthAmount( ETillArchive.readInteger(rs, "TotalAuthAmount") );

      String encryptedPan = ETillArchive.readString(rs, "PAN");
      String encryptedCardExpiry = ETillArchive.readString(rs, "Expiry");
      String encryptedCVV2 = ETillArchive.readString(rs, "CardVerifyCode");
      int tripleDESKey[] = null;

      // The key is fetched only when at least one encrypted column is non-null. An order stored
      // without card data is resurrected without consulting the key store.
      if(encryptedPan != null ||
         encryptedCardExpiry != null ||
         encryptedCVV2 != null)
      {
        try
        {
          KeyAdmin keyAdminInstance = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");

          if(keyAdminInstance == null)
            throw new ETillInitException("exception occurred while attempting to obtain the crypto key", 0);

          // Reads take the second key of the "3DES" entry, while createRecord and updateRecord
          // encrypt with the first key.
          tripleDESKey = keyAdminInstance.getSecondKey();

          if (encryptedPan != null)
            setPAN( PaymentechPSUtil.decrypt(encryptedPan, tripleDESKey, true).trim() );

          if(encryptedCardExpiry != null)
            setExpiry( PaymentechPSUtil.decrypt(encryptedCardExpiry, tripleDESKey, true).trim() );

          if(encryptedCVV2 != null)
            setCardVerifyCode( PaymentechPSUtil.decrypt(encryptedCVV2, tripleDESKey, true).trim() );
        }
        catch (ETillAbortOperation e)
        {
          // Any decryption failure surfaces as an ETillInitException whose message names the PAN,
          // even when the expiry or CVV was the value that failed.
          throw new ETillInitException("exception occurred while attempting to decrypt the PAN", 0);
        }
      }

      setCardHolderName        ( ETillArchive.readString(rs, "CardHolderName") );
      setAVSStreetAddress      ( ETillArchive.readString(rs, "AVSStreetAddress") );
      setAVSStreetAddress2     ( ETillArchive.readString(rs, "AVSStreetAddress2") );
      setAVSCity               ( ETillArchive.readString(rs, "AVSCity") );
      setAVSStateProvince      ( ETillArchive.readString(rs, "AVSStateProvince") );
      setAVSPostalCode         ( ETillArchive.readString(rs, "AVSPostalCode") );
      setAVSCountryCode        ( ETillArchive.readString(rs, "AVSCountryCode"));
      setAVSPhoneNumber        ( ETillArchive.readString(rs, "AVSPhoneNumber"));
      setAVSPhoneType          ( ETillArchive.readString(rs, "AVSPhoneType"));

      setDivisionNumber( ETillArchive.readString(rs, "DivisionNumber") );
      // Null TransactionType or SettlementMode columns replace the field defaults with null. Any
      // later intValue call on them would then throw NullPointerException.
      setTransactionType ( ETillArchive.readInteger(rs, "TransactionType") );
      setSettlementMode ( ETillArchive.readInteger(rs, "SettlementMode") );
      setCardSecurityPresence ( ETillArchive.readInteger(rs, COL_CARDSECURITYPRESENCE) );
      setCAVV(ETillArchive.readString(rs, "CAVV"));
      setXID(ETillArchive.readString(rs, "XID"));
    }
    catch (SQLException exception)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught."
            +"\n\tPRC = "+14+"\n\tSRC = "+SRC_ORDER_SELECT_SQL_FAILURE);
      ErrorLog.logError("Paymentech", MSG_ORDER_SELECT_SQL_FAILURE, exception, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());

      throw new ETillAbortOperation((short)14, SRC_ORDER_SELECT_SQL_FAILURE);
    }
    finally
    {
      // Make sure we always try this! Closes the query.
      try {
        // A failure while ending the query is only logged as 4002. Because it is caught here, it
        // neither replaces an abort already in flight nor fails a read that succeeded.
        database.endQuery();
      }
      catch (SQLException exception) {
        if (Trace.isAnyoneTracing())
          Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQL Exception caught."
              +"\n\tPRC = "+14+"\n\tSRC = "+SRC_ORDER_SELECT_CLOSE_FAILURE);
        ErrorLog.logError("Paymentech", MSG_ORDER_SELECT_CLOSE_FAILURE, exception, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());
      }
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.resurrectOrder()");
  }


  /**
   * Commit the current state of this order to the database via JDBC.
   */
  public void createRecord(Connection connection)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.createRecord()");

    try
    {
      //==========================================================
      // Get SQL INSERT statement.
      //==========================================================
      StringBuffer sql = new StringBuffer(" INSERT INTO ");
      sql.append(ETillArchive.geteTillDatabaseOwner()).append(".");
      sql.append("PaymentechOrder").append(" (");
      sql.append("MerchantNumber").append(", ");
      sql.append("OrderNumber").append(", ");
      sql.append("AccountNumber").append(", ");
      sql.append("TotalAuthAmount").append(", ");
      sql.append("PAN").append(", ");
      sql.append("Expiry").append(", ");
      sql.append("CardVerifyCode").append(", ");
      sql.append("CardHolderName").append(", ");
      sql.append("AVSStreetAddress").append(", ");
      sql.append("AVSStreetAddress2").append(", ");
      sql.append("AVSCity").append(", ");
      sql.append("AVSStateProvince").append(", ");
      sql.append("AVSPostalCode").append(", ");
      sql.append("AVSCountryCode").append(", ");
      sql.append("AVSPhoneNumber").append(", ");
      sql.append("AVSPhoneType").append(", ");
      sql.append("DivisionNumber").append(", ");
      sql.append("TransactionType").append(", ");
      sql.append("SettlementMode").append(", ");
      sql.append(COL_CARDSECURITYPRESENCE).append(",");
      sql.append("CAVV").append(", ");
      // There are 22 columns and 22 placeholders. The bindings below must follow this column order
      // exactly. A column added here needs a placeholder and a binding at the same position, plus
      // matching changes in updateRecord and resurrectOrder.
      sql.append("XID").append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      String sqlString = sql.toString();

      // The trace uses toString, which keeps only the last four PAN characters (when it has at
      // least 16) and fully masks expiry, CVV, CAVV and XID. Name and AVS fields appear unmasked.
      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("Paymentech", "\n" + sqlString + "\n" + "MerchantNumber"
            + " = " + frameworkOrder.getMerchantName() + "\n" + "OrderNumber" + " = "
            + frameworkOrder.getOrderNumber() + "\n" + toString() );

      PreparedStatement pstmt = connection.prepareStatement(sqlString);
      pstmt.clearParameters();

      //========================================================
      // Add field values to SQL INSERT statement.
      //========================================================
      int index = 1;
      ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, index++);
      ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, index++);
      ETillArchive.addString(getAccountNumber(), pstmt, index++);
      ETillArchive.addInteger(totalAuthAmount, pstmt, index++);

      // The key is fetched only after the first four parameters are bound. A null key aborts with
      // 56/23006, which is not a SQLException, so it does not pass through the 4003 logging below.
      KeyAdmin keyAdminInstance = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");

      if(keyAdminInstance == null)
        throw new ETillAbortOperation((short)56, SRC_ORDER_UNABLE_TO_OBTAIN_CRYPTO_KEY);

      // Sensitive fields are encrypted before binding. The second argument is 24 for the PAN and 8
      // for expiry and CVV, and updateRecord uses the same values. When a field is null, setNull
      // still consumes its index, so the later parameters keep their positions.
      if (pan != null)
        ETillArchive.addString(PaymentechPSUtil.encrypt(pan, PAN_LENGTH_FOR_ENCRYPTION, keyAdminInstance.getFirstKey()), pstmt, index++);
      else
        pstmt.setNull(index++, Types.VARCHAR);

      if (expiry != null)
        ETillArchive.addString(PaymentechPSUtil.encrypt(expiry, CARDEXPIRY_LENGTH_FOR_ENCRYPTION, keyAdminInstance.getFirstKey()), pstmt, index++);
      else
        pstmt.setNull(index++, Types.VARCHAR);

      if (cardVerifyCode != null)
        ETillArchive.addString(PaymentechPSUtil.encrypt(cardVerifyCode, CVV2_LENGTH_FOR_ENCRYPTION, keyAdminInstance.getFirstKey()), pstmt, index++);
      else
        pstmt.setNull(index++, Types.VARCHAR);

      ETillArchive.addString(cardHolderName, pstmt, index++);
      ETillArchive.addString(avsStreetAddress, pstmt, index++);
      ETillArchive.addString(avsStreetAddress2, pstmt, index++);
      ETillArchive.addString(avsCity, pstmt, index++);
      ETillArchive.addString(avsStateProvince, pstmt, index++);
      ETillArchive.addString(avsPostalCode, pstmt, index++);
      ETillArchive.addString(avsCountryCode, pstmt, index++);
      ETillArchive.addString(avsPhoneNumber, pstmt, index++);
      ETillArchive.addString(avsPhoneType, pstmt, index++);

      ETillArchive.addString(divisionNumber, pstmt, index++);
      ETillArchive.addInteger(transactionType, pstmt, index++);
      ETillArchive.addInteger(settlementMode, pstmt, index++);
      ETillArchive.addInteger(cardSecurityPresence, pstmt, index++);

      ETillArchive.addString(cavv, pstmt, index++);
      ETillArchive.addString(xid, pstmt, index++);

      //=========================================================
      // Execute query and close statement.
      //=========================================================
      pstmt.executeUpdate();
      pstmt.close();
    }
    catch (SQLException exception)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught."
            +"\n\tPRC = "+14+"\n\tSRC = "+SRC_ORDER_CREATE_SQL_FAILURE);
      // Any SQLException from preparing, binding or executing logs 4003 and aborts with 14/23002.
      ErrorLog.logError("Paymentech", MSG_ORDER_CREATE_SQL_FAILURE, exception, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());

      throw new ETillAbortOperation((short)14, SRC_ORDER_CREATE_SQL_FAILURE);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.createRecord()");
  }


  /**
   * Update the current state of this order to the database via JDBC.
   */
  public void updateRecord(Connection connection)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.updateRecord()");

    try
    {
      //====================================================================================================
      // Get SQL UPDATE statement.
      //====================================================================================================
      StringBuffer sql = new StringBuffer(" UPDATE ");
      sql.append(ETillArchive.geteTillDatabaseOwner()).append(".");
      sql.append("PaymentechOrder").append(" SET ");
      sql.append("AccountNumber").append("= ?, ");
      sql.append("TotalAuthAmount").append("= ?, ");
      sql.append("PAN").append("= ?, ");
      sql.append("Expiry").append("= ?, ");
      sql.append("CardVerifyCode").append("= ?, ");
      sql.append("CardHolderName").append("= ?, ");
      sql.append("AVSStreetAddress").append("= ?, ");
      sql.append("AVSStreetAddress2").append("= ?, ");
      sql.append("AVSCity").append("= ?, ");
      sql.append("AVSStateProvince").append("= ?, ");
      sql.append("AVSPostalCode").append("= ?, ");
      sql.append("AVSCountryCode").append("= ?, ");
      sql.append("AVSPhoneNumber").append("= ?, ");
      sql.append("AVSPhoneType").append("= ?, ");
      sql.append("DivisionNumber").append("= ?, ");
      sql.append("TransactionType").append("= ?, ");
      sql.append("SettlementMode").append("= ?, ");
      sql.append(COL_CARDSECURITYPRESENCE).append("= ?, ");
      sql.append("CAVV").append("= ?, ");
      sql.append("XID").append("= ? ");
      // There are 20 SET placeholders followed by 2 WHERE placeholders, so parameters 21 and 22
      // are the merchant and order numbers.
      sql.append(" WHERE ").append("MerchantNumber").append(" = ? AND ");
      sql.append("OrderNumber").append(" = ?");
      String sqlUpdate = sql.toString();

      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("Paymentech", "\n" + sqlUpdate + "\n" + toString()
            + "\n" + "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n"
            + "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n");

      PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);
      pstmt.clearParameters();

      //====================================================================================================
      // Add field values to UPDATE statement.
      //====================================================================================================
      int index = 1;
      ETillArchive.addString(getAccountNumber(), pstmt, index++);
      ETillArchive.addInteger(totalAuthAmount, pstmt, index++);

      KeyAdmin keyAdminInstance = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");

      if(keyAdminInstance == null)
        throw new ETillAbortOperation((short)56, SRC_ORDER_UNABLE_TO_OBTAIN_CRYPTO_KEY);

      // Encryption arguments and null handling must stay identical to createRecord, so a record
      // written by either method has the same layout.
      if (pan != null)
       ETillArchive.addString(PaymentechPSUtil.encrypt(pan, PAN_LENGTH_FOR_ENCRYPTION, keyAdminInstance.getFirstKey()), pstmt, index++);
      else
        pstmt.setNull(index++, Types.VARCHAR);

      if (expiry != null)
       ETillArchive.addString(PaymentechPSUtil.encrypt(expiry, CARDEXPIRY_LENGTH_FOR_ENCRYPTION, keyAdminInstance.getFirstKey()), pstmt, index++);
      else
        pstmt.setNull(index++, Types.VARCHAR);

      if (cardVerifyCode != null)
        ETillArchive.addString(PaymentechPSUtil.encrypt(cardVerifyCode, CVV2_LENGTH_FOR_ENCRYPTION, keyAdminInstance.getFirstKey()), pstmt, index++);
      else
        pstmt.setNull(index++, Types.VARCHAR);

      ETillArchive.addString(cardHolderName, pstmt, index++);
      ETillArchive.addString(avsStreetAddress, pstmt, index++);
      ETillArchive.addString(avsStreetAddress2, pstmt, index++);
      ETillArchive.addString(avsCity, pstmt, index++);
      ETillArchive.addString(avsStateProvince, pstmt, index++);
      ETillArchive.addString(avsPostalCode, pstmt, index++);
      ETillArchive.addString(avsCountryCode, pstmt, index++);
      ETillArchive.addString(avsPhoneNumber, pstmt, index++);
      ETillArchive.addString(avsPhoneType, pstmt, index++);

      ETillArchive.addString(divisionNumber, pstmt, index++);
      ETillArchive.addInteger(transactionType, pstmt, index++);
      ETillArchive.addInteger(settlementMode, pstmt, index++);
      ETillArchive.addInteger(cardSecurityPresence, pstmt, index++);

      ETillArchive.addString(cavv, pstmt, index++);
      ETillArchive.addString(xid, pstmt, index++);

      // These are bound last because the WHERE clause follows the SET list. Moving them breaks the
      // positional match with the statement text.
      ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, index++);
      ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, index++);

      //====================================================================================================
      // Execute query and close statement.
      //====================================================================================================
      pstmt.executeUpdate();
      pstmt.close();
    }
    catch (SQLException exception)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught."
            +"\n\tPRC = "+14+"\n\tSRC = "+SRC_ORDER_UPDATE_SQL_FAILURE);
      ErrorLog.logError("Paymentech", MSG_ORDER_UPDATE_SQL_FAILURE, exception, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());

      throw new ETillAbortOperation((short)14, SRC_ORDER_UPDATE_SQL_FAILURE);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.updateRecord()");
  }


  /**
   * Delete the current state of this order from the database via JDBC.
   */
  public void deleteRecord(Connection connection)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.deleteRecord()");

    try
    {
      //==========================================================
      // Get SQL DELETE statement.
      //==========================================================
      StringBuffer sql = new StringBuffer(" DELETE FROM ");
      sql.append(ETillArchive.geteTillDatabaseOwner()).append(".");
      sql.append("PaymentechOrder").append(" WHERE ");
      sql.append("MerchantNumber").append(" = ? AND ");
      sql.append("OrderNumber").append(" = ?");
      String sqlString = sql.toString();

      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("Paymentech", "\n" + sqlString + "\n" + "MerchantNumber"
            + " = " + frameworkOrder.getMerchantName() + "\n" + "OrderNumber" + " = "
            + frameworkOrder.getOrderNumber() + "\n" );

      PreparedStatement pstmt = connection.prepareStatement(sqlString);
      pstmt.clearParameters();

      //====================================================================================================
      // Set parameter values for the query.
      //====================================================================================================
      ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
      ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, 2);

      //====================================================================================================
      // Execute query and close statement.
      //====================================================================================================
      pstmt.executeUpdate();
      pstmt.close();
    }
    catch (SQLException exception)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught."
            +"\n\tPRC = "+14+"\n\tSRC = "+SRC_ORDER_DELETE_SQL_FAILURE);
      ErrorLog.logError("Paymentech", MSG_ORDER_DELETE_SQL_FAILURE, exception, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());

      throw new ETillAbortOperation((short)14, SRC_ORDER_DELETE_SQL_FAILURE);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.deleteRecord()");
  }


  /**
   * Not supported; always throws an ETillAbortOperation.
   */
  public void receivePayment(ReceivePaymentRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.receivePayment()");

    if (Trace.isAnyoneTracing())
      Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ReceivePayment is not supported."
          +"\n\tPRC = "+55+"\n\tSRC = 0");

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.receivePayment()");


    // This always throws 55/0. The exit trace is written before the throw.
    throw new ETillAbortOperation((short)55, (short)0);
  }


  /**
   * The acceptPayment method handles an AcceptPayment request.  For an order in
   * reset state it registers the order and, if the approve flag is set, approves
   * the initial payment.  For an order in pending state it retries the approval
   * of the payment of the pending operation.
   */
  public void acceptPayment(AcceptPaymentRequest request, APIResponse response, PaymentechPendingOperation pendingOp)
    throws ETillAbortOperation
  {
    // Only states 0 and 4 are accepted. The error trace names only the reset state, but state 4
    // (pending) also passes.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.acceptPayment()");

    //Check to see if the order is in reset or pending state.
    if(frameworkOrder.getCurrentState() != 0 && frameworkOrder.getCurrentState() != 4)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: AcceptPayment was requested but the order is not in ORDER_RESET state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    //Check to see if this is the initial order or if it's a retry on the pending op
    if(frameworkOrder.getCurrentState() == 0) //this is the initial order
    {
      //set the order state and add it to the create list for cleanup in case the framework goes away during its authorization.
      frameworkOrder.setCurrentState(1);
      // The order moves to state 1 (Ordered) and is queued for creation before approve runs.
      // Approve only accepts states 1, 2 and 4, so this ordering is what lets the initial payment
      // pass approve's state check. The order becomes Refundable when a payment closes.
      Supervisor.getThreadCommitPoint().addToCreateList(frameworkOrder);

      //Create response denoting success.
      response.setReturnCodes((short)0, (short)0);

      // When the approve flag is clear, the order is only registered, and the response already
      // holds 0/0.
      if (request.getApproveFlag())
      {
        //Create payment object and set state, amount, number.
        Amount amount = new Amount(frameworkOrder.getAmount().getCurrency(),frameworkOrder.getInitialPaymentAmount(),
              frameworkOrder.getAmount().getAmountExp10());
        //process the payment
        Payment frameworkPayment = Supervisor.createPayment(frameworkOrder,
                                                            frameworkOrder.getInitialPaymentNumber(),
                                                            amount,
                                                            request.getProtocolData());

        // The approval reuses the AcceptPayment request's connection, batch number, keywords and
        // protocol data, and passes its deposit flag through.
        ApproveRequest approveRequest = new ApproveRequest(request.getConnection(),
              frameworkPayment,amount, true, request.getDepositFlag(), request.getBatchNumber(),
              request.getFrameworkKeywords(), request.getProtocolData());

        approve(approveRequest, response, pendingOp);

      } // request ApproveFlag is true
    }
    else
    {
      //make sure we are retrying on a pendingOP
      if (pendingOp == null) throw new ETillAbortOperation((short)11, (short)204);

      // On retry, the original AcceptPayment request kept in the pending operation locates the
      // payment by the pending operation's transaction number. The new request and response are
      // then handed to that payment's approve. A null pendingOp aborts with 11/204, the same code
      // as a wrong state.
      AcceptPaymentRequest acceptPaymentRequest = (AcceptPaymentRequest)pendingOp.getAPIRequest();

      // get the payment of the pending operation, then its cassette object, and call approve.
      Payment frameworkPayment = acceptPaymentRequest.getOrder().getPayment(pendingOp.getTransactionNumber());
      // A payment missing for that transaction number is raised as ETillCassetteException rather
      // than as an abort code.
      if (frameworkPayment == null)
        throw new ETillCassetteException("PaymentechOrder.acceptPayment(retry): null payment!");

      //call the approve retry method on the Payment
      ((PaymentechPayment)frameworkPayment.getCassetteTransaction()).approve(request, response,pendingOp);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.acceptPayment()");
  }


  /**
   * The approve method for the cassette order.  This method is the handler for
   * an ApproveRequest.  The order can be in Ordered, Refundable, or Pending state
   * when this request is received.  This method calls approve on the
   * PaymentechPayment of the specified payment.
   */
  public void approve(ApproveRequest request, APIResponse response, PaymentechPendingOperation pendingOp)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.approve()");

    // The order must be in Ordered, Refundable, or Pending state
    if (frameworkOrder.getCurrentState()!=1  &&
        frameworkOrder.getCurrentState()!=2 &&
        frameworkOrder.getCurrentState()!=4)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: Approve was requested but the order is not in"
            +" ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_PENDING state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Get the specified payment
    Payment frameworkPayment = (Payment)request.getTransaction();

    // The request's transaction must be a Payment backed by a PaymentechPayment. Any other type
    // fails with ClassCastException.
    PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();
    cassettePayment.approve(request, response, pendingOp);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.approve()");
  }


  /**
   * The ApproveReversal request reverses the approval of the specified payment.
   * The order must be in Ordered or Refundable state when this request is
   * received.  This method calls approveReversal on PaymentechPayment.
   */
  public void approveReversal(ApproveReversalRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.approveReversal()");

    // The order must be in Ordered or Refundable state
    if (frameworkOrder.getCurrentState()!=1  &&
        frameworkOrder.getCurrentState()!=2)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ApproveReversal was requested but the order is not in"
            +" ORDERED or REFUNDABLE state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Get the specified payment
    Payment frameworkPayment = (Payment)request.getTransaction();

    // ApproveReversal excludes pending state 4, which approve and approvalExpiration accept.
    PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();
    cassettePayment.approveReversal(request, response);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.approveReversal()");
  }


  /**
   * The ApprovalExpiration request is used to expire an approved payment.
   * The order must be in Ordered, Refundable, or Pending state when this
   * request is received.  This method calls approvalExpiration on PaymentechPayment.
   */
  public void approvalExpiration(ApprovalExpirationRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.approvalExpiration()");

    // The order must be in Ordered, Refundable, or Pending  state
    if (frameworkOrder.getCurrentState()!=1  &&
        frameworkOrder.getCurrentState()!=2 &&
        frameworkOrder.getCurrentState()!=4)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder:  ApprovalExpiration was requested but the order is not in"
            +" ORDERED, REFUNDABLE, or PENDING state."
            +"\n\tPRC    = "+11+"\n\tRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Get the specified payment
    Payment frameworkPayment = request.getPayment();

    // This handler takes the payment from getPayment instead of casting getTransaction as the
    // other handlers do.
    PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();
    cassettePayment.approvalExpiration(request, response);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.approvalExpiration()");

  }


  /**
   * The deposit method for the cassette order.  This method is the handler for
   * an DepositRequest.  The order can be in Ordered or Refundable state
   * when this request is received.  This method calls deposit on the
   * PaymentechPayment of the specified payment.
   */
  public void deposit(DepositRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.deposit()");

    // The order must be in Ordered or Refundable state
    if (frameworkOrder.getCurrentState()!=1  &&
        frameworkOrder.getCurrentState()!=2)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: Deposit was requested but the order is not in"
            +" ORDER_ORDERED or ORDER_REFUNDABLE state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Get the specified payment
    Payment frameworkPayment = (Payment)request.getTransaction();

    PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();
    cassettePayment.deposit(request, response);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.deposit()");
  }


  /**
   * The DepositReversal request is used to reverse a previous deposit of the
   * specified payment.  The order must be in Ordered or Refundable state when
   * this request is received.  This method calls depositReversal on PaymentechPayment.
   */
  public void depositReversal(DepositReversalRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.depositReversal()");

    // The order must be in Ordered or Refundable state
    if (frameworkOrder.getCurrentState()!=1  &&
        frameworkOrder.getCurrentState()!=2)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: DepositReversal was requested but the order is not in"
            +" ORDER_ORDERED or ORDER_REFUNDABLE state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Get the specified payment
    Payment frameworkPayment = (Payment)request.getTransaction();

    PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();
    cassettePayment.depositReversal(request, response);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.depositReversal()");
  }


  /**
   * The refund method for the cassette order.  This method is the handler for
   * a RefundRequest.  The order can be in Refundable state
   * when this request is received.  This method calls refund on the
   * PaymentechCredit of the specified credit.
   */
  public void refund(RefundRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.refund()");

    // The order must be in Refundable state
    if (frameworkOrder.getCurrentState()!=2)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: Refund was requested but the order is not in"
            +" ORDER_REFUNDABLE state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Get the specified credit
    Credit frameworkCredit = (Credit)request.getTransaction();

    // Refund and refundReversal accept only state 2, and the credit must be backed by a
    // PaymentechCredit.
    PaymentechCredit cassetteCredit = (PaymentechCredit)frameworkCredit.getCassetteTransaction();
    cassetteCredit.refund(request, response);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.refund()");
  }


  /**
   * The RefundReversal request is used to reverse a refund of the specified
   * credit.  The order must be in Refundable state when this request is
   * received.  This method calls refundReversal on PaymentechCredit.
   */
  public void refundReversal(RefundReversalRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.refundReversal()");

    // The order must be in Refundable state
    if (frameworkOrder.getCurrentState()!=2)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: RefundReversal was requested but the order is not in"
            +" ORDER_REFUNDABLE state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Get the specified credit
    Credit frameworkCredit = (Credit)request.getTransaction();

    PaymentechCredit cassetteCredit = (PaymentechCredit)frameworkCredit.getCassetteTransaction();
    cassetteCredit.refundReversal(request, response);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.refundReversal()");
  }


  /**
   * The closeOrder method for the cassette order.  This method is the handler for a
   * CloseOrderRequest.  The Order can be in Ordered, Refundable or Closed state
   * when this request it received.  This method first checks to see if this order
   * can be closed, then closes it and sets the success return codes.
   */
  public void closeOrder(CloseOrderRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    // State 6 is accepted, so an already closed order can be closed again. That reruns the allowed
    // check and can then prune the order through the delete flag.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.closeOrder()");

    // The order must be in Ordered, Refundable, or Closed state
    if (frameworkOrder.getCurrentState()!=1  &&
        frameworkOrder.getCurrentState()!=2 &&
        frameworkOrder.getCurrentState()!=6)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CloseOrder was requested but the order is not in"
            +" ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Determine if it is allowed to close this order
    short src = isCloseOrderAllowed();
    // src is 204 when no payment or credit is closed, 205 when payments are still active, and 206
    // when credits are still active.
    if (src != 0)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CloseOrder was requested but their are either no "
            +"payments/credits associated with the order or the payments/credits are not in CLOSED state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "+src);
      throw new ETillAbortOperation((short)11, src);
    }

    // change state
    frameworkOrder.setCurrentState(6);

    // If order is to be closed and deleted, then the order is pruned.
    // Otherwise, order is committed to the database using an update.
    if (request.getDeleteOrder())
      Supervisor.pruneOrder(frameworkOrder);
    else
      Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);

    // Set the success return codes
    response.setReturnCodes((short)0, (short)0);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.closeOrder()");
  }


  /**
   * Helper method for closeOrder to determine if one may execute a
   * closeOrder method at this point in time.
   *
   * The test is performed as follows:
   *   1. count the number of closed payments
   *   2. count the number of closed credits
   *   3. if both counts == 0 then return 204
   *   4. return the results of areThereActiveTransactions
   * This is intended to prevent you from closing an order if you are unsure
   * that the state of all the actions are correctly closed.
   */
  private short isCloseOrderAllowed()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.isCloseOrderAllowed()");

    short result = 0;
    int closedPayments = 0;
    int closedCredits = 0;

   Enumeration frameworkPaymentList = frameworkOrder.allPayments();
    while (frameworkPaymentList.hasMoreElements())
    {
      Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
      // A closed payment is state 3, while a closed credit is state 2. The two kinds of
      // transaction number their states differently.
      if (frameworkPayment.getCurrentState() == 3)
        closedPayments += 1;
    }
   Enumeration frameworkCreditList = frameworkOrder.allCredits();
    while (frameworkCreditList.hasMoreElements())
    {
      Credit frameworkCredit = (Credit)frameworkCreditList.nextElement();
      if (frameworkCredit.getCurrentState() == 2)
        closedCredits += 1;
    }
    // An order whose only payment is in state 1 has no closed transaction and gets 204. One
    // payment in state 3 plus one credit in state 1 passes this test, then gets 206 from
    // areThereActiveTransactions.
    if (closedPayments + closedCredits == 0)
      result = 204;
    else
      result = areThereActiveTransactions();

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.isCloseOrderAllowed()");
    return result;
  }


  /**
   * Helper method for closeOrder to determine if the state of the payments and
   * credits is closed.
   */
  private short areThereActiveTransactions()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.areThereActiveTransactions()");

    short result = 0;
    int activePayments = 0;
    int activeCredits = 0;
   Enumeration frameworkPaymentList = frameworkOrder.allPayments();
    while (frameworkPaymentList.hasMoreElements())
    {
      Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
      // Payments in states 0, 3, 4 and 5 count as inactive, and every other state counts as
      // active. Credits below use 0, 2, 3 and 4.
      if (frameworkPayment.getCurrentState() != 5 &&
          frameworkPayment.getCurrentState() != 4 &&
          frameworkPayment.getCurrentState() != 3 &&
          frameworkPayment.getCurrentState() != 0)
        activePayments += 1;
    }
   Enumeration frameworkCreditList = frameworkOrder.allCredits();
    while (frameworkCreditList.hasMoreElements())
    {
      Credit frameworkCredit = (Credit)frameworkCreditList.nextElement();
      if (frameworkCredit.getCurrentState() != 4 &&
          frameworkCredit.getCurrentState() != 3 &&
          frameworkCredit.getCurrentState() != 2 &&
          frameworkCredit.getCurrentState() != 0)
        activeCredits += 1;
    }
    if (activePayments != 0)
      result = 205;
    // Credits are checked after payments, so when both kinds are active the result is 206.
    if (activeCredits != 0)
      result = 206;

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.areThereActiveTransactions()");
    return result;
  }


  /**
   * Helper method for cancelOrder to determine if there are payments or
   * credits that are not voided.
   */
  private short areThereNonVoidedTransactions()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.areThereNonVoidedTransactions()");

    short result = 0;
    int nonVoidPayments = 0;
    int nonVoidCredits = 0;
   Enumeration frameworkPaymentList = frameworkOrder.allPayments();
    while (frameworkPaymentList.hasMoreElements())
    {
      Payment frameworkPayment = (Payment)frameworkPaymentList.nextElement();
      // Unlike the close checks, an unknown state throws here instead of being counted.
      switch (frameworkPayment.getCurrentState())
      {
        //  voided states, so if we see one of them, we are okay and do not do anything
        case 0:
        case 4:
        case 5:
          break;

        // we see a non-voided state, so we count it (which fails the test)
        case 1:
        // Payment state 3 counts as closed for closeOrder but as non-voided here. A payment in
        // that state allows closing the order but blocks cancelling it.
        case 2:
        case 3:
        case 6:
          nonVoidPayments += 1;
          break;

        default:
          throw new ETillCassetteException("Invalid payment state");
      }
    }
   Enumeration frameworkCreditList = frameworkOrder.allCredits();
    while (frameworkCreditList.hasMoreElements())
    {
      Credit frameworkCredit = (Credit)frameworkCreditList.nextElement();
      switch (frameworkCredit.getCurrentState())
      {
        //  voided states, so if we see one of them, we are okay and do not do anything
        case 0:
        case 3:
        case 4:
          break;

        // we see a non-voided state, so we count it (which fails the test)
        case 1:
        case 2:
        case 5:
          nonVoidCredits += 1;
          break;

        default:
          throw new ETillCassetteException("Invalid credit state");
      }
    }
    // With no payments or credits at all, the result is 0. So cancel, unlike close, is allowed on
    // an empty order.
    if (nonVoidPayments != 0)
      result = 205;
    if (nonVoidCredits != 0)
      result = 206;

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.areThereNonVoidedTransactions()");
    return result;
  }
  

  /**
   * The cancelOrder method for the cassette order.  This method is the handler for a
   * CancelOrderRequest.  An order can be in Ordered, Refundable or Canceled
   * state when this request is received.  This method first checks to see if 
   * this order can be canceled; if so, the order is canceled and the success
   * return codes are set.
   */
  public void cancelOrder(CancelOrderRequest request, APIResponse response)
    throws ETillAbortOperation
  {
    // States 1, 2 and 5 are accepted. Since 5 is the state this method sets, cancelling twice
    // passes the state check.
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.cancelOrder()");

    // The order must be in Ordered, Refundable, or Canceled state
    if (frameworkOrder.getCurrentState()!=1  &&
        frameworkOrder.getCurrentState()!=2 &&
        frameworkOrder.getCurrentState()!=5)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CancelOrder was requested but the order is not in"
            +" ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CANCELED state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
      throw new ETillAbortOperation((short)11, (short)204);
    }

    // Determine if it is allowed to cancel this order
    short src = isCancelOrderAllowed();
    if (src != 0)
    {
      // src is 205 for non-voided payments and 206 for non-voided credits. The trace text speaks
      // of closed state, but the test is on voided states.
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CancelOrder was requested but their are either no "
            +"payments/credits associated with the order or the payments/credits are not in CLOSED state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "+src);
      throw new ETillAbortOperation((short)11, src);
    }

    // change state
    frameworkOrder.setCurrentState(5);

    // If order is to be canceled and deleted, then the order is pruned.
    // Otherwise, order is committed to the database using an update.
    if (request.getDeleteOrder())
      Supervisor.pruneOrder(frameworkOrder);
    else
      Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);

    // Set the success return codes
    response.setReturnCodes((short)0, (short)0);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.cancelOrder()");
  }


  /**
   * Helper method for cancelOrder to determine if one may execute a
   * cancelOrder method at this point in time.
   *
   * The test is performed as follows:
   *   if there are payments or credits that are not voided,
   *   then a cancel order cannot be performed
   */
  private short isCancelOrderAllowed()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.cancelOrderAllowed()");

    short result = areThereNonVoidedTransactions();

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.cancelOrderAllowed()");
    return result;
  }


  /**
   * The closePayment method for the cassette order closes the given payment.
   * If the order is in Ordered state, this method changes the order state
   * to Refundable.
   */
  public void closePayment(Payment frameworkPayment)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.closePayment()");

    if (frameworkOrder.getCurrentState()!=1  &&
        frameworkOrder.getCurrentState()!=2 &&
        frameworkOrder.getCurrentState()!=6)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: ClosePayment was requested but the order is not in"
            +" ORDER_ORDERED, ORDER_REFUNDABLE, or ORDER_CLOSED state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
     // Message 4006 receives the merchant, batch number, order number, transaction number and
     // order state in that order. The same inserts build both the log entry and the exception
     // text.
     java.util.Vector inserts = new java.util.Vector();
      inserts.addElement(frameworkOrder.getMerchantName());
      inserts.addElement(frameworkPayment.getBatchNumber());
      inserts.addElement(frameworkOrder.getOrderNumber());
      inserts.addElement(frameworkPayment.getTransactionNumber());
      inserts.addElement(Integer.toString(frameworkOrder.getCurrentState()));
      ErrorLog.log("Paymentech", MSG_ORDER_CLOSE_PAYMENT_STATE_ERROR, inserts);
      throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", MSG_ORDER_CLOSE_PAYMENT_STATE_ERROR, inserts));
    }

    // Use the payment's close to change the state
    PaymentechPayment cassettePayment = (PaymentechPayment)frameworkPayment.getCassetteTransaction();
    // The payment is closed before the order is promoted. In states 2 and 6, the order is not
    // queued for update here.
    cassettePayment.closePayment();

    // If order's state is Ordered, have it set to Refundable.
    if ( frameworkOrder.getCurrentState()== 1)
    {
      frameworkOrder.setCurrentState(2);

      // Save up the changed order for commit
      Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.closePayment()");
  }


  /**
   * The closeCredit method for the cassette order closes the given credit.
   * The order must be in Refundable or Closed state.
   */
  public void closeCredit(Credit frameworkCredit)
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.closeCredit()");

    if (frameworkOrder.getCurrentState()!=2  &&
        frameworkOrder.getCurrentState()!=6)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: CloseCredit was requested but the order is not in"
            +" ORDER_REFUNDABLE or ORDER_CLOSED state."
            +"\n\tPRC    = "+11+"\n\tSRC    = "
            +204+"\n\tState  = "+frameworkOrder.getCurrentState());
     java.util.Vector inserts = new java.util.Vector();
      inserts.addElement(frameworkOrder.getMerchantName());
      inserts.addElement(frameworkCredit.getBatchNumber());
      inserts.addElement(frameworkOrder.getOrderNumber());
      inserts.addElement(frameworkCredit.getTransactionNumber());
      inserts.addElement(Integer.toString(frameworkOrder.getCurrentState()));
      ErrorLog.log("Paymentech", MSG_ORDER_CLOSE_CREDIT_STATE_ERROR, inserts);
      throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", MSG_ORDER_CLOSE_CREDIT_STATE_ERROR, inserts));
    }

    // Use the credit's close to take care of the state
    PaymentechCredit cassetteCredit = (PaymentechCredit)frameworkCredit.getCassetteTransaction();
    // Closing a credit never changes the order state and never queues the order.
    cassetteCredit.closeCredit();

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.closeCredit()");
  }


  /**
   * Return the number of valid payments associated with this order.  A
   * valid payment is one whose state is 1, 2, 3 or 6.
   */
  public int numValidPayments()
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymentechOrder.numValidPayments()");

    int numPayments = 0;
   Enumeration payments = frameworkOrder.allPayments();
    while (payments.hasMoreElements())
    {
      Payment frameworkPayment = (Payment)payments.nextElement();
      // These are the same payment states that count as non-voided in the cancel check.
      if (frameworkPayment.getCurrentState() == 1 || frameworkPayment.getCurrentState() == 2
         || frameworkPayment.getCurrentState() == 3 || frameworkPayment.getCurrentState() == 6) numPayments++;
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.numValidPayments()");

    return numPayments;
  }


  /**
   * Get Paymentech account.
   */
  public PaymentechAccount getAccount() { return account; }


  /**
   * Get Paymentech account number.
   */
  public String getAccountNumber() { return account.getAccountNumber(); }


  /**
   * Get the total authorized amount, or 0 when none is set.
   */
  public int getTotalAuthAmount()
  {
    // An unset amount and zero both read as 0.
    if (totalAuthAmount == null)
      return 0;
    else
      return totalAuthAmount.intValue();
  }


  /**
   * Get the PAN.
   */
  public String getPAN() { return pan; }

  /**
   * Get the CAVV value.
   */
  public String getCAVV() { return cavv; }

  /**
   * Get the XID value.
   */
  public String getXID() { return xid; }

  /**
   * Returns a string of '*'s to be used when logging sensitive data fields
   * other than full PANs
   */

  public String obscureData(String value)
  {
    if (value == null )
      return null;

    // Every character is replaced, so only the length shows. An empty string stays empty.
    StringBuffer masked = new StringBuffer(value);
    int stop = masked.length()-1;

    for (int i=0; i<=stop; i++)
    {
      masked.setCharAt(i,'*');
    }
    return masked.toString();
  }

  /**
   * Returns the PAN with '*'s for logging; PANs of at least 16 digits keep
   * their last four digits, shorter values are fully obscured.
   */
  public String obscurePAN(String value)
  {
     if ( value == null)
      return null;

    StringBuffer masked = new StringBuffer(value);
    int stop;

    // obscure all but the last four digits
    if (masked.length() >= 16)
      stop = masked.length() - 5;
    else
       stop = masked.length() - 1;

    // With 16 characters, stop is 11, so indexes 0-11 become '*' and indexes 12-15 stay as they
    // are. With 15 characters, stop is 14 and every character is masked.
    for (int i=0;i<=stop; i++)
    {
      masked.setCharAt(i,'*');
    }
    return masked.toString();
  }


  /**
   * Get Expiry Date.
   */
  public String getExpiry()
  {
    return expiry;
  }


  /**
   * Get Expiry Date as month followed by two-digit year (MMYY), as sent
   * to Paymentech.
   */
  public String getPaymentechExpiry()
  {
    if (expiry == null)
      return null;
    else
    {
      // Expiry must hold at least six characters. Indexes 2-3 are taken as the year and 4-5 as the
      // month, and they are returned month first. For "XX3104" the year is "31", the month is "04"
      // and the result is "0431". A shorter value throws StringIndexOutOfBoundsException.
      String year = expiry.substring(2,4);
      String month = expiry.substring(4,6);
      return month + year;
    }
  }


  /**
   * Get Account holder name.
   */
  public String getCardHolderName() { return cardHolderName; }


  /**
   * Get AVS Address (Street Name).
   */
  public String getAVSStreetAddress() { return avsStreetAddress; }


  /**
   * Get AVS Address (Street Name 2).
   */
  public String getAVSStreetAddress2() { return avsStreetAddress2; }


  /**
   * Get AVS City.
   */
  public String getAVSCity() { return avsCity; }


  /**
   * Get AVS State or Province.
   */
  public String getAVSStateProvince() { return avsStateProvince; }


  /**
   * Get AVS Postal Code.
   */
  public String getAVSPostalCode() { return avsPostalCode; }


  /**
   * Get AVS Country Code.
   */
  public String getAVSCountryCode() { return avsCountryCode; }


  /**
   * Get AVS Phone Number.
   */
  public String getAVSPhoneNumber() { return avsPhoneNumber; }


  /**
   * Get AVS Phone Type (D, H, N or W)
   */
  public String getAVSPhoneType() { return avsPhoneType; }


  /**
   * Get the division number.
   */
  public String getDivisionNumber() { return divisionNumber; }


  /**
   * Get the Card Verify Code.
   */
  public String getCardVerifyCode() { return cardVerifyCode; }

  /**
   * Get TransactionType
   */

  public Integer getTransactionType() { return transactionType; }

  /**
   * Get Settlement Mode
   */
  public Integer getSettlementMode() { return settlementMode; }

  /**
   * Get CardSecurityPresence
   */

  public Integer getCardSecurityPresence() { return cardSecurityPresence; }

  /**
   * A new wrapper is made on each call, so compare results with equals, not ==.
   */
  public Integer getCurrencyCode() { return new Integer( frameworkOrder.getAmount().getCurrency() ); }
  //*********************************************************************
  // SET methods for member variables.
  //*********************************************************************


  /**
   * Set Paymentech account.
   */
  public void setAccount(String merchantNumber)
  {
    // This stores whatever retrieveAccount returns, including null. accountNumber and
    // getAccountNumber then throw NullPointerException.
    account = PaymentechAccount.retrieveAccount(merchantNumber);
  }


  /**
   * Set the authorized amount.
   * @param amount
   */
  public void setTotalAuthAmount(Integer amount)
  {
    totalAuthAmount = amount;
  }
  /**
   * Set the PAN.
   * @param PAN
   */
  public void setPAN(String PAN)
  {
    pan = PAN;
  }
  /**
   * Set the Expiry Date.
   */
  public void setExpiry(String expiry)
  {
    this.expiry = expiry;
  }


  /**
   * Set the Card Verify Code.
   */
  public void setCardVerifyCode(String cardVerifyCode)
  {
    this.cardVerifyCode = cardVerifyCode;
  }


  /**
   * Set Account holder name.
   */
  public void setCardHolderName(String cardHolderName)
  {
    this.cardHolderName = cardHolderName;
  }


  /**
   * Set AVS Address (Street Name).
   */
  public void setAVSStreetAddress(String avsStreetAddress)
  {
    this.avsStreetAddress = avsStreetAddress;
  }


  /**
   * Set AVS Address (Street Name 2).
   */
  public void setAVSStreetAddress2(String avsStreetAddress2)
  {
    this.avsStreetAddress2 = avsStreetAddress2;
  }


  /**
   * Set AVS City.
   */
  public void setAVSCity(String avsCity)
  {
    this.avsCity = avsCity;
  }


  /**
   * Set AVS State or Province Name.
   */
  public void setAVSStateProvince(String avsStateProvince)
  {
    this.avsStateProvince = avsStateProvince;
  }


  /**
   * Set AVS Postal Code.
   */
  public void setAVSPostalCode(String avsPostalCode)
  {
    this.avsPostalCode = avsPostalCode;
  }


  /**
   * Set AVS Country Code.
   */
  public void setAVSCountryCode(String avsCountryCode)
  {
    this.avsCountryCode = avsCountryCode;
  }


  /**
   * Set AVS Phone Number.
   */
  public void setAVSPhoneNumber(String avsPhoneNumber)
  {
    this.avsPhoneNumber = avsPhoneNumber;
  }


  /**
   * Set AVS Phone Type.
   */
  public void setAVSPhoneType(String avsPhoneType)
  {
      this.avsPhoneType = avsPhoneType;
  }


  /**
   * Set the division number.
   */
  public void setDivisionNumber(String divisionNumber)
  {
    this.divisionNumber = divisionNumber;
  }

  /**
   * Set TransactionType.
   */
  public void setTransactionType(Integer transactionType)
  {
    this.transactionType = transactionType;
   }

  /**
   * Set Settlement Mode.
   */
  public void setSettlementMode(Integer mode)
  {
    settlementMode = mode;
  }

  /**
   * Set cardSecurityPresence
   */

  public void setCardSecurityPresence(Integer cardSecurityPresence)
  {
    this.cardSecurityPresence=cardSecurityPresence;
  }

  /**
   * Set the CAVV value.
   */
  public void setCAVV(String CAVV)
  {
    cavv = CAVV;
  }

  /**
   * Set the XID value.
   */
  public void setXID(String XID)
  {
    xid = XID;
  }

  public String toString()
  {
    // The PAN goes through obscurePAN, while expiry, CVV, CAVV and XID are fully masked.
    // Everything else is printed as stored, and the record methods copy this text into database
    // traces.
    return "TotalAuthAmount   =  "+ totalAuthAmount    +"\n"
        +"PAN               =  "+ obscurePAN (pan)  +"\n"
        +"Expiry            =  "+ obscureData(expiry)  +"\n"
        +"CardVerifyCode    =  "+ obscureData(cardVerifyCode) +"\n"
      +"CardHolderName    =  "+ cardHolderName +"\n"
      +"AVSStreetAddress  =  "+ avsStreetAddress +"\n"
      +"AVSStreetAddress2 =  "+ avsStreetAddress2 +"\n"
      +"AVSCity           =  "+ avsCity +"\n"
      +"AVSStateProvince  =  "+ avsStateProvince +"\n"
      +"AVSPostalCode     =  "+ avsPostalCode +"\n"
      +"AVSCountryCode    =  "+ avsCountryCode +"\n"
      +"AVSPhoneNumber    =  "+ avsPhoneNumber +"\n"
      +"AVSPhoneType      =  "+ avsPhoneType +"\n"
      +"DivisionNumber    =  "+ divisionNumber +"\n"
      +"TransactionType   =  "+ transactionType +"\n"
      +"SettlementMode    =  "+ settlementMode +"\n"
      +"CardSecurityPresence = "+ cardSecurityPresence +"\n"
      +"CAVV              =  "+ obscureData(cavv) +"\n"
      +"XID               =  "+ obscureData(xid) +"\n";
  }

  /**
   * Removes the stored Cvv2 value (card verify code) of this order from
   * the database.
   */
  public void deleteCvv2(Connection connection)
    throws ETillAbortOperation
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "PaymetechOrder.DeleteCvv2()");

    try
    {
      //====================================================================================================
      // Get SQL UPDATE statement.
      //====================================================================================================
      StringBuffer sql = new StringBuffer(" UPDATE ");
      sql.append(ETillArchive.geteTillDatabaseOwner()).append(".");
      sql.append("PaymentechOrder").append(" SET ");
      // Only the column is cleared. The in-memory cardVerifyCode keeps its value, so a later
      // updateRecord on this object writes the encrypted CVV back, and the trace below still shows
      // it masked from memory.
      sql.append("CardVerifyCode").append(" = null ");
      sql.append(" WHERE ").append("MerchantNumber").append(" = ? AND ");
      sql.append("OrderNumber").append(" = ?");

      String sqlUpdate = sql.toString();

      if (Trace.isAnyoneTracing())
        Trace.traceDatabaseWrite("Paymentech", "\n" + sqlUpdate + "\n" + toString()
            + "\n" + "MerchantNumber" + " = " + frameworkOrder.getMerchantName() + "\n"
            + "OrderNumber" + " = " + frameworkOrder.getOrderNumber() + "\n");

      //====================================================================================================
      // Configure a prepared statement to execute the query.
      //====================================================================================================

      PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);

      pstmt.clearParameters();
      ETillArchive.addString(frameworkOrder.getMerchantName(), pstmt, 1);
      ETillArchive.addString(frameworkOrder.getOrderNumber(), pstmt, 2);

      //====================================================================================================
      // Execute query and close statement.
      //====================================================================================================
      pstmt.executeUpdate();
      pstmt.close();
    }
    catch (SQLException exception)
    {
      if (Trace.isAnyoneTracing())
        Trace.traceErrorOccurred("Paymentech", "PaymentechOrder: SQLException caught."
            +"\n\tPRC = "+14+"\n\tSRC = "+SRC_ORDER_UPDATE_SQL_FAILURE);
      // This shares log 4004 and 14/23003 with updateRecord, so a failure here is reported exactly
      // like an update failure.
      ErrorLog.logError("Paymentech", MSG_ORDER_UPDATE_SQL_FAILURE, exception, frameworkOrder.getMerchantName(), frameworkOrder.getOrderNumber());

      throw new ETillAbortOperation((short)14, SRC_ORDER_UPDATE_SQL_FAILURE);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "PaymentechOrder.deleteCvv2()");
  }
}

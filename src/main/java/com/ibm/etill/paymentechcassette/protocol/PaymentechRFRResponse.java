package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

import java.text.ParsePosition;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parses an RFR response made of 97-byte records into response codes kept per merchant order
 * number. The first record is skipped, and a type 5 detail record is joined with the VBV extension
 * record that follows it.
 */
public class PaymentechRFRResponse
    extends PaymentechResponse
    implements PaymentechFormatConstants {

  public static final int GOOD_DATA = 1;
  public static final int BAD_DATA = -1;
  public static final int NO_DATA = 0;

  private static final String METHOD_PAYMENTECHRFRRESPONSE_CTOR =
    "PaymentechRFRResponse.PaymentechRFRResponse(byte[] )";
  private static final String METHOD_PAYMENTECHRFRRESPONSE_TEST_CTOR =
    "PaymentechRFRResponse.PaymentechRFRResponse(ParameterTable )";

  private boolean responseReceived = false;
  private int responseDataType = NO_DATA;


  // fields in the multi-length response
  private final static int MSG_DIVISIONNUM_FIELD_INDEX            =  1;
  private final static int MSG_MER_ORDERNUM_FIELD_INDEX           =  2;
  private final static int MSG_BATCH_ACTION_CODE_FIELD_INDEX      =  3;
  private final static int MSG_RSP_REASON_CODE_FIELD_INDEX        =  9;
  private final static int MSG_TRANSACTION_TYPE_FIELD_INDEX       = 10;
  private final static int MSG_CARD_SEC_RSP_FIELD_INDEX           = 11;
  private final static int MSG_RESPONSE_DATE_FIELD_INDEX          = 12;
  private final static int MSG_AUTH_CODE_FIELD_INDEX              = 13;
  private final static int MSG_AVS_RSP_CODE_FIELD_INDEX           = 14;
  private final static int MSG_DEPOSIT_FLAG_FIELD_INDEX           = 15;
  private final static int MSG_RCRRNG_PMT_FIELD_INDEX             = 18;
  private final static int MSG_CAVV_RES_FIELD_INDEX               =  5; // in the VBV extension record
  

  // fields and constants for RFR Debit/Credit messages
  public static final PaymentechField[] RFR_RSP_FIELDS = {
    FIELD_REC_TYPE,
    FIELD_DIVISION_NUM,
    FIELD_MER_ORDERNUM,
    FIELD_BATCH_ACTION_CODE,
    FIELD_MOP,
    FIELD_PAN,
    FIELD_EXPIRY,
    FIELD_TRX_AMOUNT,
    FIELD_CURRENCY_CODE,
    FIELD_RESPONSE_REASON_CODE,
    FIELD_TRX_TYPE,
    FIELD_CARD_SEC_RSP_CODE,
    FIELD_RESPONSE_DATE,
    FIELD_AUTH_CODE,
    FIELD_AVS_RESPONSE_CODE,
    FIELD_DEPOSIT_FLAG,
    FIELD_FRAUD_INDICATOR,
    FIELD_ENCRYPT_FLAG,
    FIELD_RCRRNG_PMT_ADV_CODE,
    FIELD_SEP,
    FIELD_MER_SPACE4,
    FIELD_RECORD_SEP
  };
  private static final PaymentechField[] RFR_VBV_RSP_FIELDS = {
    FIELD_EXT_REC_TYPE,
    FIELD_EXT_MOP,
    FIELD_EXT_SEQ,
    FIELD_EXT_XID,
    FIELD_EXT_CAVV,
    FIELD_EXT_CAVVRES,
    FIELD_EXT_FILLER,
    FIELD_RECORD_SEP
  };



  // set up the hashtable to hold the multiple responses
  private Hashtable rfrResponse = new Hashtable(); 

  /**
   * Holds the codes for one order. Null arguments are stored as "", so a getter never returns null
   * for an order that is present.
   */
  protected final class RFRResponseCodes {
 
    String authCode = null;
    String responseReasonCode = null;
    String rcrngPmtAdvCode = null;
    String avsResponseCode = null;
    String batchActionCode = null; 
    String secResponseCode = null;
    String depositFlag = null;
    String responseDate = null;
    String divisionNumber = null;
    String cavvResponseCode = null;

    RFRResponseCodes(String aCode, 
                     String rrCode, 
                     String rpAdvCode, 
                     String arCode, 
                     String baCode, 
                     String srCode, 
                     String pmtDeposited, 
                     String rspDate, 
                     String divNumber,
                     String cavvResCode) {

      authCode = (aCode != null) ? aCode : "";
      responseReasonCode = (rrCode != null) ? rrCode : "";
      rcrngPmtAdvCode = (rpAdvCode != null) ? rpAdvCode : "";
      avsResponseCode = (arCode != null) ? arCode : "";
      batchActionCode = (baCode != null) ? baCode : "";
      secResponseCode = (srCode != null) ? srCode : ""; 
      depositFlag = (pmtDeposited != null) ? pmtDeposited : "";
      responseDate = (rspDate != null) ? rspDate : "";
      divisionNumber = (divNumber != null) ? divNumber : "";
      cavvResponseCode = (cavvResCode != null) ? cavvResCode : "";

    }    
  }

  /**
   * Construct a PaymentechRFRResponse instance from the
   * response data.
   *
   * @param hostData Byte array containing data from the
   * RFR response.
   * @exception PaymentechFormatException when an error occurs
   * parsing the message data.
   */
  public PaymentechRFRResponse(byte[] hostData)
    throws PaymentechFormatException {

    if (Trace.isAnyoneTracing()) {
      Trace.traceFunctionEntry("Paymentech",
                               METHOD_PAYMENTECHRFRRESPONSE_CTOR);
      Trace.traceDebug("Paymentech", new String(hostData));
    }

    buildResponseRecord(hostData);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech",
                              METHOD_PAYMENTECHRFRRESPONSE_CTOR);
  }

  /**
   * Construct a Paymentech RFR response
   * from the expected response parameters in the test
   * parameter table.
   * <p>
   * $TEST.RFR_RESPONSE_DATA is a String containing the expected
   * response from Paymentech.
   *
   * @param testParameters Protected ParameterTable to take the
   * place of a Paymentech response.
   * @exception PaymentechFormatException when an error occurs
   * building the message data.
   */
  public PaymentechRFRResponse(ParameterTable testParameters)
    throws PaymentechFormatException {

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech",
                               METHOD_PAYMENTECHRFRRESPONSE_TEST_CTOR);

    // Only responseRecord is filled here. rfrResponse stays empty, isGoodRFRResponse() stays false
    // and getResponseDataType() stays NO_DATA, so the per-order getters throw ETillAbortOperation.
    buildTestResponseRecord(testParameters);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech",
                              METHOD_PAYMENTECHRFRRESPONSE_TEST_CTOR);
  }

  /**
   * Build the RFR response codes from the response data.
   *
   * @param hostData Byte array containing data from the
   * RFR response.
   * @exception PaymentechFormatException when an error occurs
   * parsing the message data.
   */
  private void buildResponseRecord(byte[] hostData) 
    throws PaymentechFormatException {
  
    // Each record is read from startIndex up to index * 97. Starting at 2 with startIndex 97 skips
    // the first record, so the first record read spans bytes 97 to 194.
    int index = 2;
    int counter = 0;
    int startIndex = 0;
    int stopIndex =  (hostData != null) ? hostData.length : 0;
    int numOfDetailRecords = 0;

    String orderNumber = "";
    String batchActionCode = "";
    String authCode = "";
    String rspReasonCode = "";
    String avsResponseCode = "";
    String cardSecResponseCode = "";
    String cavvResponseCode = "";
    String rcrngPmtAdvCode = "";
    String depositFlag = "";
    String responseDate = "";
    String divisionNumber = "";
    String transactionType = "";

    boolean doParse = false; 
    boolean cavvFlag = false;
    PaymentechField[] fields = null;
    RFRResponseCodes rfrCodes = null;
 
    // Even if response is shorter than a good response, we still
    // want to return a PaymentechRFRResponse object to the caller
    // with a false result from isGoodRFRResponse().
    
    // Records are 97 bytes long; a good response holds at least 5 records
    if (stopIndex < MIN_BATCH_RECORD_COUNT * MAX_BATCH_RECORD_LENGTH) {
 
      // This covers two possibilities:
      // 1 - we didn't get enough data to be a real response
      // 2 - we have a no merchant data in the batch
      if ((stopIndex < MAX_BATCH_RECORD_LENGTH) && (hostData != null) && (stopIndex > 0)) {
        // A short response that starts with a space means the batch held no merchant data.
        // Anything else this short counts as bad data.
        if (hostData[0] == BYTE_SPACE)
          responseDataType = NO_DATA;  // we have no merchant data
        else
          responseDataType = BAD_DATA;
      } else {
        // Null or empty data, or a length from 97 to 484 bytes, counts as bad data.
        responseDataType = BAD_DATA;  
      }

      // Nothing is parsed, so every per-order getter throws ETillAbortOperation.
      responseReceived = false;
      
    } else {
      // parse the data
      doParse = true;
      responseReceived = true;
      // numOfDetailRecords is the whole number of 97-byte records minus the four other records.
      // For example, the 494-byte test sample gives 494 / 97 = 5, so (5 - 5) + 1 = 1 record is
      // read, and the 9 trailing bytes are ignored. VBV extension records count toward this
      // number.
      responseDataType = GOOD_DATA;

      // determine how many PaymentechMessageRecords needed
      numOfDetailRecords = ((stopIndex / MAX_BATCH_RECORD_LENGTH) - MIN_BATCH_RECORD_COUNT) + 1;
    }

    startIndex = MAX_BATCH_RECORD_LENGTH;

    // counter is compared before it is incremented, so the loop runs exactly numOfDetailRecords
    // times.
    while(doParse && 
          (counter++ != numOfDetailRecords)) {

      stopIndex = index * MAX_BATCH_RECORD_LENGTH;
      // parsingIndex starts at this record's first byte, so field offsets are taken within the
      // current 97-byte window.
      ParsePosition parsingIndex = new ParsePosition(startIndex);
   
      // if cavvFlag is true, the VBV ext. records follow the 
      // normal detail record, we should not need to create a 
      // new record type in the response.
      if (cavvFlag) {
        // Any value other than "5" makes the code below clear cavvFlag and store the order. The
        // other codes still hold values from the preceding detail record.
        transactionType = "6";
        fields = PaymentechField.parseFields(RFR_VBV_RSP_FIELDS,
                                             hostData, 
                                             startIndex, 
                                             stopIndex, 
                                             parsingIndex);
        // Only the CAVV result comes from the extension record. The order is stored under the
        // order number read from the detail record before it.
        cavvResponseCode = fields[MSG_CAVV_RES_FIELD_INDEX].getValue().trim();

      } else {

        fields = PaymentechField.parseFields(RFR_RSP_FIELDS,
                                             hostData, 
                                             startIndex, 
                                             stopIndex, 
                                             parsingIndex);
        divisionNumber = fields[MSG_DIVISIONNUM_FIELD_INDEX].getValue().trim();
        orderNumber = fields[MSG_MER_ORDERNUM_FIELD_INDEX].getValue().trim();
        batchActionCode = fields[MSG_BATCH_ACTION_CODE_FIELD_INDEX].getValue().trim();
        authCode = fields[MSG_AUTH_CODE_FIELD_INDEX].getValue().trim();
        rspReasonCode = fields[MSG_RSP_REASON_CODE_FIELD_INDEX].getValue().trim();
        avsResponseCode = fields[MSG_AVS_RSP_CODE_FIELD_INDEX].getValue().trim();
        cardSecResponseCode = fields[MSG_CARD_SEC_RSP_FIELD_INDEX].getValue().trim();
        responseDate = fields[MSG_RESPONSE_DATE_FIELD_INDEX].getValue().trim();
        rcrngPmtAdvCode = fields[MSG_RCRRNG_PMT_FIELD_INDEX].getValue().trim();
        depositFlag = fields[MSG_DEPOSIT_FLAG_FIELD_INDEX].getValue().trim();
        transactionType = fields[MSG_TRANSACTION_TYPE_FIELD_INDEX].getValue().trim();
      }

      // transaction type 5 means a VBV extension record follows,
      // so the cavv response won't exist until the next iteration.
      if ( (transactionType != null) && (transactionType.equals(PaymentechTransaction.TRX_SECURE_ECOMMERCE))) {
        // Nothing is stored for this order yet. It is stored on the next pass, once the extension
        // record has supplied the CAVV code.
        cavvFlag = true;
      } else {
        cavvFlag = false;

        // Only the last record for an order number is retained
        rfrCodes = new RFRResponseCodes(authCode, 
                                        rspReasonCode, 
                                        rcrngPmtAdvCode, 
                                        avsResponseCode, 
                                        batchActionCode, 
                                        cardSecResponseCode,
                                        depositFlag,
                                        responseDate,
                                        divisionNumber,
                                        cavvResponseCode);

        // clear the cavv code in case the next order has no cavv (non VISA)
        cavvResponseCode = "";
     
        // add the current order number and response codes to the Hashtable
        rfrResponse.put(orderNumber, rfrCodes);
      }

      // The next record starts where this one ended.
      startIndex = stopIndex;
      index++;
    }
 
  }

  /**
   * Build the RFR response record from
   * the current expected response parameters in the test
   * parameter table.
   *
   * @exception PaymentechFormatException when an error occurs
   * building the message data.
   */
  private void buildTestResponseRecord(ParameterTable testParms)
    throws PaymentechFormatException {
 
    PaymentechGroup group = new PaymentechGroup(0);

    String rfrData = null;
    // Each sample record ends with a carriage return, which is the record separator the parsed
    // field layout ends with.
    byte[] carriageReturnBytes = new byte[1];
    carriageReturnBytes[0] = BYTE_CR;
    String carriageReturn = new String(carriageReturnBytes);

    if (testParms != null)
      rfrData = (String) testParms.get("$TEST.RFR_RESPONSE_DATA");

    // With no test data given, a built-in sample is used: a header, one detail record, two total
    // records, a trailer and an end-of-file marker.
    if (rfrData == null) {
   
      String hdrRecord = 
      "PID=123456 ABCCO    SID=123456 ABCCO    START  011005 01.7                                      " +
      carriageReturn;
      String dtlRecord = 
      "S55555588888888         DMC1111111111111111111    0000123456000361005 010905666666I1N    01     " +
      carriageReturn;
      String btTtlRecord = 
      "B RECS=000000004 ORDS=000000003 $TOT=00000009000000 $SALE=00000010000000 $REFUND=00000001000000 " +
      carriageReturn;
      String flTtlRecord =
      "T RECS=000000005 ORDS=000000003 $TOT=00000009000000 $SALE=00000010000000 $REFUND=00000001000000 " +
      carriageReturn;
      String trlRecord =
      "PID=123456 ABCCO    SID=123456 ABCCO    END  011005                                             " +
      carriageReturn;
      String eofRecord = "EOFEOFEOF";

      rfrData = hdrRecord + dtlRecord +
        btTtlRecord + flTtlRecord + trlRecord + eofRecord;
    }
    // The whole response text goes into a single field of group 0. The per-order table is not
    // built from it.
    group.addField(FIELD_RFR_RESPONSE_DATA.copy(rfrData));
    responseRecord.addGroup(group);
  }


  private static String Copyright() {
     return " Licensed Materials - Property of Example Vendor " +
            "(c) Copyright Example Vendor 1997, 2001" +
            ".  All Rights Reserved.   US Government Users " +
            "Restricted Rights - Use, duplication or  " +
            "disclosure restricted by GSA ADP Schedule " +
            "Contract with Example Vendor.";
  }

  /**
   * Returns the Authorization Code.
   *
   * @return The Authorization Code as a String.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getAuthCode(String orderNumber) 
    throws ETillAbortOperation {

    // Any failure becomes a plain ETillAbortOperation. This includes an unknown order number (the
    // lookup gives null and the field access fails) and a null order number, which Hashtable.get
    // rejects.
    try {
      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber); 


      return rspCodes.authCode;
 
    } catch (Exception e) {  
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the AVS Response Code.
   *
   * @return The String AVS Response Code result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getAVSResponseCode(String orderNumber)
    throws ETillAbortOperation {

    try {

      // As in getAuthCode, an unknown or null order number ends in ETillAbortOperation.
      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber); 
      return rspCodes.avsResponseCode;
 
    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the Batch Action Code.
   *
   * @return The String BatchActionCode result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getBatchActionCode(String orderNumber)
    throws ETillAbortOperation {

    try {
      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber); 

      return rspCodes.batchActionCode;
 
    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the Card Security Code.
   *
   * @return The String CardSecurityCode result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getCardSecResponseCode(String orderNumber)
    throws ETillAbortOperation {

    try {
 
      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber); 

      return rspCodes.secResponseCode;

    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the Cardholder Authentication Verification Value Response
   * Code.
   *
   * @return The String CAVV result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getCAVVResponseCode(String orderNumber)
    throws ETillAbortOperation {

    try {

      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber);
      return rspCodes.cavvResponseCode;

    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the Deposit Flag.
   *
   * @return The String DepositFlag result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getDepositFlag(String orderNumber)
    throws ETillAbortOperation {
    
    try {

      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber); 

    return rspCodes.depositFlag;
 
    } catch (Exception e) { 
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the Division Number from the FIRST response message
   * in the batch
   *
   * @return The String divisionNumber result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getFirstDivisionNumber()
    throws ETillAbortOperation {

    RFRResponseCodes rspCodes = null;

    try {

      // The value comes from whichever entry the Hashtable enumerates first.
      Enumeration e = rfrResponse.elements();

      if (e.hasMoreElements())
        rspCodes = (RFRResponseCodes) e.nextElement();
    
      // With no parsed orders rspCodes is still null, so this throws ETillAbortOperation.
      // getFirstMerchantOrderNumber returns null in the same case.
      return rspCodes.divisionNumber;

    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }


  /**
   * Returns the Merchant Order Number from the FIRST response message
   * in the batch
   *
   * @return The String orderNumber result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getFirstMerchantOrderNumber()
    throws ETillAbortOperation {

    String orderNumber = null;

    try {

      Enumeration keys = rfrResponse.keys();

      if (keys.hasMoreElements())
        orderNumber = (String) keys.nextElement();
    
      // Returns null when no orders were parsed.
      return orderNumber;

    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the Recurring Payment Advice Code.
   *
   * @return The String RcrngPmtAdvCode result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getRcrngPmtAdvCode(String orderNumber)
    throws ETillAbortOperation {
    
    try {

      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber); 

      return rspCodes.rcrngPmtAdvCode;

    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the type of the response data
   *
   * @return 1=good data, -1=bad data, 0=no data
   */
  public int getResponseDataType() {
    return responseDataType;
  }  

  /**
   * Returns the Response Date.
   *
   * @return The String ResponseDate result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getResponseDate(String orderNumber)
    throws ETillAbortOperation {
    
    try {

      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber); 

      return rspCodes.responseDate;

    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }

  /**
   * Returns the Response Reason Code.
   *
   * @return The String Response Reason Code result code.
   * @exception ETillAbortOperation when a abort has occurred.  All
   * transaction related errors are handled in this class at this
   * level.
   */
  public String getResponseReasonCode(String orderNumber)
    throws ETillAbortOperation {

    try {

      RFRResponseCodes rspCodes = (RFRResponseCodes) rfrResponse.get(orderNumber); 

      return rspCodes.responseReasonCode;

    } catch (Exception e) {
      throw new ETillAbortOperation();
    }
  }

  /**
   * Are we able to check the response bits?
   *
   * @return True if we think the response record is good.
   */
  public final boolean isGoodRFRResponse() {
    // This is true only when the byte[] constructor received at least 485 bytes.
    return responseReceived;
  }
}

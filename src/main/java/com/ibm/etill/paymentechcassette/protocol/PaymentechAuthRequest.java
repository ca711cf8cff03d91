/*
 * Builds an authorization request as one record holding one group of fields in a fixed order,
 * taken from a PaymentechAuthTransaction. The constructor stores the transaction first, then
 * builds and registers the message record. In test mode it also builds a simulated response from
 * the test parameters and stores its bytes as the superclass's test record. createResponseObject
 * turns reply bytes into a PaymentechAuthResponse, and getMerchantOrderNumber reads the stored
 * transaction. A static helper converts bytes to uppercase hexadecimal ASCII.
 */
package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.paymentechcassette.PaymentechConstants;

import java.io.ByteArrayOutputStream;

/**
 * Class PaymentechAuthRequest
 *
 */
public class PaymentechAuthRequest
    extends PaymentechRequest
    implements PaymentechFormatConstants,
               PaymentechConstants
{
  private static final String METHOD_PAYMENTECHAUTHREQUEST_CTOR         = "PaymentechAuthRequest.PaymentechAuthRequest";

  private static final String METHOD_PAYMENTECHAUTHREQUEST_CREATE_RSP   = "PaymentechAuthRequest.createResponseObject";

  /**
   * Set by the constructor before anything else. Read when the test record is built and by
   * getMerchantOrderNumber.
   */
  private PaymentechAuthTransaction authTransaction = null;

  /**
   * PaymentechAuthRequest constructor.
   *
   * @param inTestMode - boolean
   * @param testParameters - ParameterTable
   * @param merchantAccount - PaymentechMerchantAccount
   * @param authTrx - PaymentechAuthTransaction
   *
   * @exception PaymentechFormatException
   */
  public PaymentechAuthRequest(
      boolean inTestMode,
      ParameterTable testParameters,
      PaymentechMerchantAccount merchantAccount,
      PaymentechAuthTransaction authTrx
    )
    throws PaymentechFormatException
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech",
                               METHOD_PAYMENTECHAUTHREQUEST_CTOR
                              );

    // This must come before buildTestRecord, which is passed this field rather than the argument.
    setAuthTransaction(authTrx);

    buildRequest(merchantAccount,authTrx);

    if(inTestMode) {
      buildTestRecord(testParameters,authTransaction);
    }

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech",
                              METHOD_PAYMENTECHAUTHREQUEST_CTOR
                             );
  }

  /**
   * Method buildRequest
   *
   * @param merchAcct - PaymentechMerchantAccount
   * @param authTrx - PaymentechAuthTransaction
   *
   * @exception PaymentechFormatException
   */
  private void buildRequest(PaymentechMerchantAccount merchAcct,PaymentechAuthTransaction authTrx)
    throws PaymentechFormatException 
  {
    PaymentechRecord rec = new PaymentechRecord();

    PaymentechGroup g0 = new PaymentechGroup(0);
    // Record type "P" and format constant "6" open the group, followed by a field separator before
    // the order number.
    g0.addField(PaymentechFormatConstants.FIELD_REC_TYPE.copy("P")) ;
    g0.addField(PaymentechFormatConstants.FIELD_FMT_CONSTANT.copy("6")) ;

    g0.addField(PaymentechRecord.FIELD_SEPARATOR);
    g0.addField(PaymentechFormatConstants.FIELD_MER_ORDERNUM.copy(authTrx.getOrderNumber()));

    g0.addField(PaymentechFormatConstants.FIELD_MOP.copy(authTrx.getMOP()));

    // The shared superclass helper appends the card fields to the same group, so they land between
    // the method of payment and the division number.
    PaymentechRequest.buildCardDetails(authTrx ,g0); 

    g0.addField(PaymentechFormatConstants.FIELD_DIVISION_NUM.copy(authTrx.getDivisionNumber()));
    
    g0.addField(PaymentechFormatConstants.FIELD_TRX_AMOUNT.copy(authTrx.getTrxAmount()));
    g0.addField(PaymentechFormatConstants.FIELD_CURRENCY_CODE.copy(authTrx.getCurrencyCode()));
    g0.addField(PaymentechFormatConstants.FIELD_TRX_TYPE.copy(authTrx.getTrxType()));
    // The encryption flag is sent as three blanks and the fraud indicator as one blank.
    g0.addField(PaymentechFormatConstants.FIELD_ENCRYPT_FLAG.copy("   "));
    g0.addField(PaymentechFormatConstants.FIELD_FRAUD_INDICATOR.copy(" "));
    g0.addField(PaymentechFormatConstants.FIELD_AUTH_ACTION_CODE.copy(authTrx.getActionCode()));       
    
    // A field separator closes the transaction block before the address-verification data.
    g0.addField(PaymentechRecord.FIELD_SEPARATOR);
    
    // ZIP-only transactions get the reduced address-verification layout. All others get the full
    // one.
    if (authTrx.ZIPOnly()) {
      PaymentechRequest.buildZIPOnlyAVSData(authTrx, g0);
    } else {
      PaymentechRequest.buildAVSData(authTrx, g0);
    }
  
    // The CV2 block, led by format indicator "FR", is added only when the CV2 string is non-empty.
    // A null CV2 would throw NullPointerException here.
    if (authTrx.getCV2().length() >= 1) {
      g0.addField(PaymentechFormatConstants.FIELD_FORMAT_IND.copy("FR"));
      g0.addField(PaymentechFormatConstants.FIELD_CARD_SEC_PRESENCE.copy(authTrx.getCardSecurity()));
      g0.addField(PaymentechFormatConstants.FIELD_CV2.copy(authTrx.getCV2()));
    }
    
    // CAVV & XID are added for transaction type 5
    if ((authTrx.getTrxType() != null) &&
        (authTrx.getTrxType().equals(PaymentechTransaction.TRX_SECURE_ECOMMERCE))) {
      // Secure e-commerce transactions add a "VA" block carrying CAVV and XID.
      g0.addField(PaymentechFormatConstants.FIELD_FORMAT_IND.copy("VA"));
      
      String tempStr       = null;
      
      // A missing CAVV or XID aborts the build, and the exception names the missing parameter.
      if (authTrx.getCAVV() == null) throw new PaymentechFormatException("$VISA_CAVV", null);
            
      if (authTrx.getXID() == null) throw new PaymentechFormatException("$VISA_XID", null);
      
      // Twelve blanks are appended to the CAVV and XID values before they are copied into their
      // fields. Blanks (0x20) pass the alphanumeric byte check.
      final String paddingString = new String("            "); 
      
      tempStr = authTrx.getCAVV() + paddingString;                                  
        
      g0.addField(PaymentechFormatConstants.FIELD_CAVV.copy(tempStr));
  
      tempStr = authTrx.getXID() + paddingString;                                  
      
      g0.addField(PaymentechFormatConstants.FIELD_XID.copy(tempStr));
    }
    
    // The record separator ends the single group.
    g0.addField(PaymentechRecord.RECORD_SEPARATOR);

    

    rec.addGroup(g0);

    // Registers the finished record on the superclass as the message to send.
    super.setMessageRecord(rec);
  }

  /**
   * Method buildTestRecord
   *
   * @param testParameters
   * @param authTransactionValue
   * 
   * @exception PaymentechFormatException
   */
  private void buildTestRecord(ParameterTable testParameters,PaymentechAuthTransaction authTransactionValue)
    throws PaymentechFormatException
  {
    // Builds a simulated response from the test parameters and this transaction, then wraps its
    // serialized bytes in a PaymentechTestRecord.
    PaymentechAuthResponse rsp = new PaymentechAuthResponse(testParameters,authTransactionValue);
    PaymentechRecord responseRecord = rsp.getResponseRecord();

    super.testRecord = new PaymentechTestRecord(testParameters,responseRecord.getBytes());
  }

  /**
   * Method createResponseObject
   *
   * @param data
   * 
   * @return PaymentechResponse 
   * 
   * @exception PaymentechFormatException
   * 
   */
  public
  PaymentechResponse createResponseObject(byte[] data)
    throws PaymentechFormatException
  {
    if (Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech",
                   METHOD_PAYMENTECHAUTHREQUEST_CREATE_RSP);

    // Parses the raw reply bytes into an authorization response.
    PaymentechAuthResponse rsp = new PaymentechAuthResponse(data);

    if (Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech",
                  METHOD_PAYMENTECHAUTHREQUEST_CREATE_RSP);

    return rsp;
  }

  /**
   * Method getMerchantOrderNumber
   *
   * @return Integer 
   */
  public
  java.lang.Integer getMerchantOrderNumber()
  {
    // Trims the order number and parses it as a decimal integer, so " 1234 " gives 1234. A
    // non-numeric order number throws NumberFormatException.
    return (new Integer((authTransaction.getOrderNumber()).trim()));
  }

  /**
   * Method setAuthTransaction
   *
   * @param authTrx
   */
  private final void setAuthTransaction(PaymentechAuthTransaction authTrx)
  {
    authTransaction = authTrx;
  }
  
  /**
   * Uppercase hexadecimal digits, indexed by nibble value 0–15.
   */
  public static byte[] ASCII_VALUES = 
    {'0','1','2','3','4','5','6','7',
    '8','9','A','B','C','D','E','F'};
  /**
   * Converts a sequence of bytes into their hexadecimal
   * ascii representation.
   * @param plaintext the bytes to be converted
   * @return byte[] containing the ascii hex digits, two per input byte
   */
  public static byte[] binaryToAscii(byte[] plaintext)
    {
      // Sized for two output bytes per input byte. An empty input yields an empty array.
      final ByteArrayOutputStream asciiText = 
        new ByteArrayOutputStream(2 * plaintext.length);

      for (int i = 0; i < plaintext.length; i++)
      {
        // Masking with 0xFF maps signed bytes to 0–255. For example, byte 0xA7 (-89) becomes 167,
        // which gives high nibble 10 ('A') and low nibble 7 ('7'), so the output is "A7".
        final int value = plaintext[i] & 0xFF;
        final int valueHigh = value >> 4;
        final int valueLow = value & 0xF;

        asciiText.write(ASCII_VALUES[valueHigh]);
        asciiText.write(ASCII_VALUES[valueLow]);
      }

      return asciiText.toByteArray();
    }  
}

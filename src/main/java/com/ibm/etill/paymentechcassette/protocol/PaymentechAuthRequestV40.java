/*
 * Builds the version 4.0 layout of the authorization request. It follows the same construction
 * order as the other request class, but pairs with PaymentechAuthResponseV40 for test records and
 * reply parsing. Its single field group uses format constant "2" and has no separator after the
 * header. It carries a one-byte V40 encryption flag and V40 address-verification data. Card
 * security presence and CV2 are always included, and there is no CAVV/XID block.
 */
package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * Class PaymentechAuthRequestV40
 *
 */
public class PaymentechAuthRequestV40
    extends PaymentechRequest
    implements PaymentechFormatConstants
{
  private static final String METHOD_PAYMENTECHAUTHREQUEST_CTOR         = "PaymentechAuthRequestV40.PaymentechAuthRequestV40";

  private static final String METHOD_PAYMENTECHAUTHREQUEST_CREATE_RSP   = "PaymentechAuthRequestV40.createResponseObject(byte[])";

  /**
   * Stored by the constructor before the test record is built. Read again by
   * getMerchantOrderNumber.
   */
  private PaymentechAuthTransaction authTransaction = null;

  /**
   * PaymentechAuthRequestV40 constructor.
   *
   * @param inTestMode - boolean
   * @param testParameters - ParameterTable
   * @param merchantAccount - PaymentechMerchantAccount
   * @param authTrx - PaymentechAuthTransaction
   *
   * @exception PaymentechFormatException
   */
  public PaymentechAuthRequestV40(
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

    // This must precede buildTestRecord, which is passed this field.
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
    g0.addField(PaymentechFormatConstants.FIELD_REC_TYPE.copy("P")) ;
    // Format constant "2" selects this layout. The order number follows directly, with no field
    // separator.
    g0.addField(PaymentechFormatConstants.FIELD_FMT_CONSTANT.copy("2")) ;
    g0.addField(PaymentechFormatConstants.FIELD_MER_ORDERNUM.copy(authTrx.getOrderNumber()));

    g0.addField(PaymentechFormatConstants.FIELD_MOP.copy(authTrx.getMOP()));

    PaymentechRequest.buildCardDetails(authTrx ,g0); 

    g0.addField(PaymentechFormatConstants.FIELD_DIVISION_NUM.copy(authTrx.getDivisionNumber()));
    
    g0.addField(PaymentechFormatConstants.FIELD_TRX_AMOUNT.copy(authTrx.getTrxAmount()));
    g0.addField(PaymentechFormatConstants.FIELD_CURRENCY_CODE.copy(authTrx.getCurrencyCode()));
    g0.addField(PaymentechFormatConstants.FIELD_TRX_TYPE.copy(authTrx.getTrxType()));
    
    // The V40 encryption flag is a single blank.
    g0.addField(PaymentechFormatConstants.FIELD_ENCRYPT_FLAG_V40.copy(" "));
    
    // Address-verification data always uses the V40 helper. There is no ZIP-only branch here.
    PaymentechRequest.buildAVSDataV40(authTrx, g0);
    
    // Card security presence and CV2 are added unconditionally. The other request class adds them
    // only when CV2 is non-empty, behind an "FR" format indicator.
    g0.addField(PaymentechFormatConstants.FIELD_CARD_SEC_PRESENCE.copy(authTrx.getCardSecurity()));
    g0.addField(PaymentechFormatConstants.FIELD_CV2.copy(authTrx.getCV2()));
    
    // The record separator ends the single group.
    g0.addField(PaymentechRecord.RECORD_SEPARATOR);

    rec.addGroup(g0);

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
    // Builds a simulated V40 response from the test parameters, then wraps its serialized bytes in
    // the test record.
    PaymentechAuthResponseV40 rsp = new PaymentechAuthResponseV40(testParameters,authTransactionValue);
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

    // Parses the reply bytes with the V40 response layout.
    PaymentechAuthResponseV40 rsp = new PaymentechAuthResponseV40(data);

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
    // Trims and parses the order number as a decimal integer. Non-numeric text throws
    // NumberFormatException.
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
}

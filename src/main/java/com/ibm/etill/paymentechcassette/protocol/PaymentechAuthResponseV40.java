package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

import java.text.ParsePosition;

/**
 * The Host Authorization Response Record.
 * 
 * Generic Record Structure:
 * <PRE>
 * PaymentechRecord
 *   PaymentechGroup
 * 	   PaymentechField
 * </PRE>
 */
public class PaymentechAuthResponseV40
	extends PaymentechResponse
	implements PaymentechFormatConstants
{
	/**
	 * The method name used for tracing.
	 */
	private final static String METHOD_PAYMENTECHAUTHRESPONSE_CTOR = "PaymentechAuthResponse.PaymentechAuthResponse(byte[])";

	/**
	 * The method name used for tracing.
	 */
	private final static String METHOD_PAYMENTECHAUTHRESPONSE_TEST_CTOR = "PaymentechAuthResponse.PaymentechAuthResponse(ParameterTable, PaymentechMerchantAccount, PaymentechAuthTransaction)";

	/**
	 * The Host Authorization Response Fields
	 */
	private static final int MSG_MER_ORDERNUM_FIELD_INDEX         = 2;
	/**
	 * Each index constant is a position in AUTH_RSP_FIELDS and must move with it; this layout ends
	 * with MOP at 10 and then the record separator.
	 */
	private static final int MSG_RSP_REASON_CODE_FIELD_INDEX      = 3;
	private static final int MSG_RESPONSE_DATE_FIELD_INDEX        = 4;				
	private static final int MSG_AUTH_CODE_FIELD_INDEX            = 5;
	private static final int MSG_AVS_RSP_CODE_FIELD_INDEX         = 6;
	private static final int MSG_CARD_SEC_RSP_FIELD_INDEX         = 7;
	
	/**
	 * The Authorization Response Host Field format
	 */
	private final static PaymentechField[] AUTH_RSP_FIELDS = {
		FIELD_REC_TYPE,
		FIELD_FMT_CONSTANT,
		FIELD_MER_ORDERNUM,
		FIELD_RESPONSE_REASON_CODE,
		FIELD_RESPONSE_DATE,
		FIELD_AUTH_CODE,
		FIELD_AVS_RESPONSE_CODE,
		FIELD_CARD_SEC_RSP_CODE,
		FIELD_PAN,
		FIELD_EXPIRY,
		FIELD_MOP, 
		FIELD_RECORD_SEP
	};

	/**
	* Response Constructor.
	* 
	* @param hostData The byte array from the payment processing host
	* @exception PaymentechFormatException Thrown if format of <i>hostData</i> is not correct
	*/
	public PaymentechAuthResponseV40(byte[] hostData) 
		throws PaymentechFormatException
	{
		if (Trace.isAnyoneTracing()) 
		{
			// The raw host buffer is traced only while tracing is on, decoded with the platform
			// default charset.
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHAUTHRESPONSE_CTOR);
			// We can trace the generic response for any type
			Trace.traceDebug("Paymentech", new String (hostData));
		}

		// A null hostData fails inside with a NullPointerException from hostData.length.
		buildResponseRecord(hostData);
		
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHAUTHRESPONSE_CTOR);
		}
	}

	/**
	 * Test Response Constructor.
	 * 
	 * @param testParameters The parameter table from the transaction
	 * @param authTransaction The Host Transaction
	 * @exception PaymentechFormatException Thrown by a Field
	 */
	public PaymentechAuthResponseV40(ParameterTable testParameters, 
	                              PaymentechAuthTransaction authTransaction) 
		throws PaymentechFormatException
	{
		if (Trace.isAnyoneTracing()) 
		{
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHAUTHRESPONSE_TEST_CTOR);
		}

		
		buildTestResponseRecord(testParameters, authTransaction);
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHAUTHRESPONSE_TEST_CTOR);
		}
	}


	/**
	 * Response Buffer Parser
	 * 
	 * @param hostData The byte array from the payment processing host
	 * @exception PaymentechFormatException Thrown if format of <i>hostData</i> is not correct
	 */
	private void buildResponseRecord(byte[] hostData) 
		throws PaymentechFormatException
	{
		int startIndex = 0;
		int stopIndex  = hostData.length;

		ParsePosition parsingIndex = new ParsePosition(startIndex);
		//
		// The Message consists of a single Record holding one Group
		// with the parsed Fields
		//
		PaymentechRecord rec = new PaymentechRecord();
		// Group 0 is the only group, and every getter reads getGroup(0).
		PaymentechGroup g0 = new PaymentechGroup( 0 );

		PaymentechField[] fields = PaymentechField.parseFields(
			AUTH_RSP_FIELDS,
			hostData,
			startIndex,
			stopIndex,
			parsingIndex);
		
		// The parsed fields keep the order of AUTH_RSP_FIELDS, which the index constants rely on.
		g0.addFields(fields);
		rec.addGroup(g0);
		super.setMessageRecord(rec);
	}

	/**
	 * Constructs a Test Authorization Response Record based on the passed Parameter
     * Table and internally generated individual Fields.
	 * 
	 * @param testParms The Parameter Table
	 * @param authTrx The PaymentechAuthTransaction
	 * @throws PaymentechFormatException Thrown by a Field
	 */
	private void buildTestResponseRecord(ParameterTable testParms, PaymentechTransaction authTrx)
		throws PaymentechFormatException
	{
		// Defaults
		PaymentechGroup g0 = new PaymentechGroup(0);
		String rspReasonCode = null;
		String rspDate = null;
		String authCode = null;
		String avsResponseCode = null;
		String cardSecResponseCode = null;
		
		// With a null table every value below falls back to its default.
		if(testParms != null)
		{			
		    // Each value is cast to String; a non-String value throws ClassCastException.
		    rspReasonCode = (String)testParms.get("$TEST.RESPONSE_REASON_CODE");			
			rspDate = (String)testParms.get("$TEST.RESPONSE_DATE");			
			authCode = (String)testParms.get("$TEST.AUTH_CODE");	        
			avsResponseCode = (String)testParms.get("$TEST.AVS_RESPONSE_CODE");
			cardSecResponseCode = (String)testParms.get("$TEST.CARD_SEC_RSP_CODE");
		}		
		
		// Default rspReasonCode
		if(rspReasonCode == null)
		{
			// Defaults apply only to absent or null values; an empty string is kept.
			rspReasonCode = "100";
		}

		// Default authCode
		if(authCode == null)
		{
			authCode = "111111";
		}

		// Default rspDate
		if(rspDate == null)
		{
			rspDate = "011101";
		}

		// Default avsResponseCode
		if(avsResponseCode == null)
		{
			avsResponseCode = "I1";
		}

		// Default cardSecResponseCode
		if(cardSecResponseCode == null)
		{
			cardSecResponseCode = "M";
		}

		// Fields are added in exactly the order of AUTH_RSP_FIELDS so the getters' indexes also
		// hold for test responses. The format constant here is "2", where the longer layout uses
		// "6".
		g0.addField(FIELD_REC_TYPE.copy("T"));
		g0.addField(FIELD_FMT_CONSTANT.copy("2"));
		g0.addField(FIELD_MER_ORDERNUM.copy(authTrx.getOrderNumber()));
		g0.addField(FIELD_RESPONSE_REASON_CODE.copy(rspReasonCode));
		g0.addField(FIELD_RESPONSE_DATE.copy(rspDate));
		g0.addField(FIELD_AUTH_CODE.copy(authCode));
		g0.addField(FIELD_AVS_RESPONSE_CODE.copy(avsResponseCode));
		g0.addField(FIELD_CARD_SEC_RSP_CODE.copy(cardSecResponseCode));
		g0.addField(FIELD_PAN.copy(authTrx.getPAN()));
		g0.addField(FIELD_EXPIRY.copy(authTrx.getExpiryDate()));
		g0.addField(FIELD_MOP.copy(authTrx.getMOP()));
		// The separator closes the group, matching FIELD_RECORD_SEP at the end of AUTH_RSP_FIELDS.
		g0.addField(PaymentechRecord.RECORD_SEPARATOR);

		responseRecord.addGroup(g0);
	}

	/**
	 * Get the Copyright for this Class.
	 *
	 * @return String The Copyright
	 */
	private static String Copyright() 
	{
    	return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

	/**
	 * Returns the authorization code provided by the host.
	 * 
	 * @return String The authorization code.
	 */
	public String getAuthorizationCode() 
	{
		return super.getMessageRecord().getGroup(0).getField(MSG_AUTH_CODE_FIELD_INDEX).getValue();
	}

	/**
	 * Returns the AVS (Address Verification Service) response code indicating the result of
	 * the AVS check.
	 *
	 * @return String The AVS response code.
	 */
	public String getAVSResponseCode() 
	{
		return super.getMessageRecord().getGroup(0).getField(MSG_AVS_RSP_CODE_FIELD_INDEX).getValue();
	}	
	
	/**
	 * Parses the merchant order number from a host response buffer.
	 * 
	 * @param response The response buffer from payment host
	 * @return Integer The merchant order number
	 * @exception ETillAbortOperation Thrown if <i>response</i> is null
	 */
	public static Integer getMerchantOrderNumber(byte[] response) throws PaymentechFormatException, ETillAbortOperation
	{
		int startIndex = 0;
		int stopIndex  =(response != null) ? response.length : 0;
		// A null response is rejected with ETillAbortOperation before any parsing.
		if (response == null)
		{
			throw new ETillAbortOperation();
		}
		ParsePosition parsingIndex = new ParsePosition(startIndex);
		
		// The full layout is parsed to reach one field, so a format error anywhere throws
		// PaymentechFormatException.
		PaymentechField[] fields = PaymentechField.parseFields(
			AUTH_RSP_FIELDS,
			response,
			startIndex,
			stopIndex,
			parsingIndex);
		
		// Padding is trimmed before conversion, e.g. " 0001234 " gives 1234; a non-numeric value
		// throws NumberFormatException.
		return new Integer(fields[MSG_MER_ORDERNUM_FIELD_INDEX].getValue().trim()); 
	}

	/**
	 * Returns the Response Date
	 * 
	 * @return String The Response Date
	 */
	public String getResponseDate() 
	{
		return super.getMessageRecord().getGroup(0).getField(MSG_RESPONSE_DATE_FIELD_INDEX).getValue();
	}

	/**
	 * Returns the response reason code indicating the status of the authorization.
	 * 
	 * @return String The response reason code.
	 */
	public String getResponseReasonCode() 
	{
		return super.getMessageRecord().getGroup(0).getField(MSG_RSP_REASON_CODE_FIELD_INDEX).getValue();
	}
	
	/**
	 * Returns the card security value response code.
	 * 
	 * @return String The security value response
	 */	
	public String getSecurityValueResponse() 
	{
		return super.getMessageRecord().getGroup(0).getField(MSG_CARD_SEC_RSP_FIELD_INDEX).getValue();
	}	
}

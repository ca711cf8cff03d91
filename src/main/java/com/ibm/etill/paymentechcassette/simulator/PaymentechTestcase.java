package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;

import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents the attributes of a Paymentech testcase used by the
 * simulator.  It encapsulates the parsing of a testcase element, generation of
 * the Paymentech responses for a request based on the testcase, and
 * other static methods for locating and executing testcases from those contained
 * in a loaded package.
 *
 */


public class PaymentechTestcase implements PaymentechSimulatorConstants {

	// member variables
	// the auth and rfr responses associated with this testcase
	private PaymentechTestResponse authRsp    = null;
	private PaymentechTestResponse rfrRsp = null;

	/**
	 * parseFields reads these fields in order, so the order must match the record layout. Index 7
	 * is the division number and index 8 is the amount; getTestPackageID and getTestcaseID depend
	 * on those positions.
	 */
	protected static final PaymentechField[] AUTH_ONLINE_DETAIL_RECORD_ONLY = {
		PaymentechFormatConstants.FIELD_REC_TYPE, PaymentechFormatConstants.FIELD_FMT_CONSTANT, PaymentechSimulatorConstants.FIELD_FILLER,
		PaymentechFormatConstants.FIELD_MER_ORDERNUM,
		PaymentechFormatConstants.FIELD_MOP, PaymentechFormatConstants.FIELD_PAN,
		PaymentechFormatConstants.FIELD_EXPIRY, PaymentechFormatConstants.FIELD_DIVISION_NUM, PaymentechFormatConstants.FIELD_TRX_AMOUNT,
		PaymentechFormatConstants.FIELD_CURRENCY_CODE,
		PaymentechFormatConstants.FIELD_TRX_TYPE, PaymentechFormatConstants.FIELD_ENCRYPT_FLAG, PaymentechFormatConstants.FIELD_FRAUD_INDICATOR,
		PaymentechFormatConstants.FIELD_AUTH_ACTION_CODE, PaymentechSimulatorConstants.FIELD_FILLER
	};

	/**
	 * Index 6 is the division number and index 7 is the amount; the lookup methods depend on those
	 * positions.
	 */
	protected static final PaymentechField[] AUTH_REQUEST_FIELDS_V40 = {
		PaymentechFormatConstants.FIELD_REC_TYPE, PaymentechFormatConstants.FIELD_FMT_CONSTANT,
		PaymentechFormatConstants.FIELD_MER_ORDERNUM,
		PaymentechFormatConstants.FIELD_MOP, PaymentechFormatConstants.FIELD_PAN,
		PaymentechFormatConstants.FIELD_EXPIRY, PaymentechFormatConstants.FIELD_DIVISION_NUM, PaymentechFormatConstants.FIELD_TRX_AMOUNT,
		PaymentechFormatConstants.FIELD_CURRENCY_CODE,
		PaymentechFormatConstants.FIELD_TRX_TYPE, PaymentechFormatConstants.FIELD_ENCRYPT_FLAG_V40, PaymentechSimulatorConstants.FIELD_AVS_DATA_V40,
		PaymentechFormatConstants.FIELD_RECORD_SEP
	};


	protected static final PaymentechField[] RFR_REQUEST_FIELDS = {
		FIELD_FILLER4, PaymentechFormatConstants.FIELD_PID, PaymentechSimulatorConstants.FIELD_FILLER,
		PaymentechFormatConstants.FIELD_PID_PWD, PaymentechSimulatorConstants.FIELD_FILLER,
		FIELD_FILLER4, PaymentechFormatConstants.FIELD_SID, PaymentechSimulatorConstants.FIELD_FILLER,
		PaymentechFormatConstants.FIELD_SID_PWD, PaymentechSimulatorConstants.FIELD_FILLER, PaymentechSimulatorConstants.FIELD_FILLER3, PaymentechFormatConstants.FIELD_FILLER2,
		PaymentechFormatConstants.FIELD_DATE_CREATED, PaymentechFormatConstants.FIELD_FILLER45, PaymentechFormatConstants.FIELD_RECORD_SEP,
		PaymentechFormatConstants.FIELD_EOF_CHARS, PaymentechFormatConstants.FIELD_RECORD_SEP
	};

	/**
	 * Index 1 is the division number and index 7 is the amount; the lookup methods depend on those
	 * positions.
	 */
	protected static final PaymentechField[] DTL_REC_REQUEST_FIELDS = {
		PaymentechFormatConstants.FIELD_REC_TYPE, PaymentechFormatConstants.FIELD_DIVISION_NUM,
		PaymentechFormatConstants.FIELD_MER_ORDERNUM, PaymentechFormatConstants.FIELD_BATCH_ACTION_CODE,
		PaymentechFormatConstants.FIELD_MOP, PaymentechFormatConstants.FIELD_PAN,
		PaymentechFormatConstants.FIELD_EXPIRY, PaymentechFormatConstants.FIELD_TRX_AMOUNT,
		PaymentechFormatConstants.FIELD_CURRENCY_CODE, PaymentechFormatConstants.FIELD_RESPONSE_REASON_CODE, PaymentechFormatConstants.FIELD_TRX_TYPE, PaymentechSimulatorConstants.FIELD_FILLER,
		PaymentechFormatConstants.FIELD_RESPONSE_DATE, PaymentechFormatConstants.FIELD_AUTH_CODE,
		PaymentechFormatConstants.FIELD_AVS_RESPONSE_CODE, PaymentechFormatConstants.FIELD_FRAUD_INDICATOR,
		PaymentechFormatConstants.FIELD_ENCRYPT_FLAG, PaymentechFormatConstants.FIELD_FILLER2, PaymentechSimulatorConstants.FIELD_FILLER,
		PaymentechFormatConstants.FIELD_MER_SPACE4
	};

	/**
	 * Constructs a new test case with the passed parameters.
	 *
	 * @param testCaseElement The element of the DOM tree representing this testcase
	 */
	public PaymentechTestcase (Element testCaseElement)  {

		/* now build the test responses */
		  NodeList testResponseNodes;
		  Element testResponseElement = null;

		  // Only the first AUTHRESPONSE and the first RFRRESPONSE are used. Under DOM, item(0)
		  // yields null when the element is missing.
		  testResponseNodes = testCaseElement.getElementsByTagName("AUTHRESPONSE");
		  testResponseElement = (Element) testResponseNodes.item(0);

		  authRsp = new PaymentechTestAuthResponse(testResponseElement);

		  testResponseNodes = testCaseElement.getElementsByTagName("RFRRESPONSE");
		  testResponseElement = (Element) testResponseNodes.item(0);

		  rfrRsp = new PaymentechTestRFRResponse(testResponseElement);

	}   // end constructor



	 /**
	 * createResponse
	 * <p>
	 * This method creates the Paymentech response for the given request and testcase node.
	 *
	 */
	public PaymentechTestResponse createResponse(byte[] request) {
		PaymentechTestResponse response = null;

		 // Detail records and RFR requests both get the RFR response. Start-of-batch (3) and
		 // unknown (-1) requests get null, which means no response.
		 switch (PaymentechTestResponse.getRequiredResponseType(request))	{
			case AUTH_RESPONSE:	// AUTH type
				response = authRsp.copy(request);
				break;
			case RFR_RESPONSE:	// must be RFR
				response = rfrRsp.copy(request);
				break;
			default:	// unknown request record type... no response
				response = null;
		 }   //  end switch
		 return response;

	}   // end createResponse




	/**
	 * generateResponsePacket
	 * Replaces the real response with "bad" data or a "no data" packet
	 * according to the response packet setting.
	 *
	 */
	public static byte[] generateResponsePacket(String responsePacketSetting, byte[] realResponse) {

		byte[] response = realResponse;

		// The setting must not be null. Values other than "bad" or "no" return realResponse
		// unchanged.
		if ( responsePacketSetting.equalsIgnoreCase("bad") )	{
			// create a bad data response
			String badData = "Bad Data";
			response  = badData.getBytes();
		} 	// end if bad data response
		else if ( responsePacketSetting.equalsIgnoreCase("no") )	{
			// create a no data response
			byte[] bCR = new byte[1];
			// The packet has the form " YY-MM-DD hh:mm:ss No data to send back at this time."
			// followed by a carriage return and EOFEOFEOF.
			bCR[0] = BYTE_CR;	// carriage return
			String carriageReturn = new String(bCR);
			String noData = " " + getDateTime();
			noData += "No data to send back at this time.";
			noData += carriageReturn;
			noData += "EOFEOFEOF";
			noData += carriageReturn;	// the cassette reads the RFR response up to this carriage return
			response = noData.getBytes();

		} 	// end else no data response
		return response;


	}   // end generateResponsePacket


	/**
	 * getDateTime
	 * <p>
	 * Gets the current time formatted as YY-MM-DD hh:mm:ss
	 *
	 * @return the current date and time
	 *
	 */
	protected static String getDateTime () {
		StringBuffer dateDay = new StringBuffer("");
		StringBuffer dateMon = new StringBuffer("");
		StringBuffer date = new StringBuffer("");
		StringBuffer timeHr = new StringBuffer("");
		StringBuffer timeMin = new StringBuffer("");
		StringBuffer timeSec = new StringBuffer("");

		Calendar cal = Calendar.getInstance();
		Integer day = new Integer(cal.get(Calendar.DATE));
		Integer month = new Integer(cal.get(Calendar.MONTH) + 1);
		Integer year = new Integer(cal.get(Calendar.YEAR));
		// Calendar.HOUR_OF_DAY is the 24-hour clock (0..23).
		Integer hr = new Integer(cal.get(Calendar.HOUR_OF_DAY));
		Integer min = new Integer(cal.get(Calendar.MINUTE));
		Integer sec = new Integer(cal.get(Calendar.SECOND));

		if ( day.intValue() < 10 ) {
			dateDay.append("0");
		}
		dateDay.append(day.toString());
		if ( month.intValue() < 10 ) {
			dateMon.append("0");
		}
		dateMon.append(month.toString());
		if ( hr.intValue() < 10 ) {
			timeHr.append("0");
		}
		timeHr.append(hr.toString());
		if ( min.intValue() < 10 ) {
			timeMin.append("0");
		}
		timeMin.append(min.toString());
		if ( sec.intValue() < 10 ) {
			timeSec.append("0");
		}
		timeSec.append(sec.toString());
		// The trailing space separates the timestamp from the text that generateResponsePacket
		// appends.
		date.append( year.toString().substring(2, 4) ).append("-").append(dateMon).append("-").append(dateDay).append(" ");
		date.append(timeHr).append(":").append(timeMin).append(":").append(timeSec).append(" ");

		return date.toString();

	}   // end getDateTime


	/**
	 * getTestcaseID
	 * <p>
	 * Utility method to retrieve the testcase ID from the given request bytes.
	 *
	 * @param request The bytes of the request message from which the testcase ID is taken
	 *
	 * @return the testcase ID from the given request bytes
	 *
	 */
	private static String getTestcaseID (byte[] request) {
		String tcid = null;
		int rspID = PaymentechTestResponse.getRequiredResponseType(request);
		PaymentechField[] fields = null;

		try {
			switch (rspID)	{
				case AUTH_RESPONSE:	// online auth
					// request[1] selects the layout. For '6', only the first 72 bytes are parsed.
					// For '2', the whole request is parsed.
					if (request[1] == '6')	{	// v32 merchant

					fields = PaymentechField.parseFields(AUTH_ONLINE_DETAIL_RECORD_ONLY,
					request, 0, AUTH_DETAIL_RECORD_LENGTH, new ParsePosition(0));
					tcid = fields[8].getValue();

				}	// endif v32   index 8 is the AMOUNT field
				else if (request[1] == '2')	{	// v40 merchant
					fields = PaymentechField.parseFields(AUTH_REQUEST_FIELDS_V40, request,
					0, request.length, new ParsePosition(0));
					tcid = fields[7].getValue();  //  test case ID is the amount
				}	// end else v40

				break;
			case RFR_RESPONSE:	// detail record
					fields = PaymentechField.parseFields(DTL_REC_REQUEST_FIELDS,
				request, 0, request.length, new ParsePosition(0));
						tcid = fields[7].getValue(); /*amount field is the test case ID*/
					break;
			default:
				// Start-of-batch and unrecognised requests map to testcase 0.
				tcid = "0";  // assumed testcase for other responses
			}   // end switch
		}   // end try - get testcase id
		catch(Exception exc)
		{
			System.out.println("ERROR:  parsing amount field of request.  Exception was:  " + exc);
		}   // end catch - getTCID
		// Parsing drops leading zeros, so "000000000154" becomes "154". The keys in the package
		// tables must use this form.
		return new Integer(tcid).toString();  // the amount field has leading zeros (e.g. 000000000154),
											// so make the test case id into a true numeric string (e.g. 154)

	}   // end getTestcaseID


	/**
	 * getTestPackageID
	 * <p>
	 * Determines the testcase package's ID based on the request.
	 *
	 */
	private static String getTestPackageID(byte[] request) {
		String tpid = null;
		PaymentechField[] fields = null;


		try {
			// The package ID is the first 4 characters of the division number. Other record types,
			// or a division number shorter than 4 characters, leave the result null.
			if ((request[0] == 'P') && (request[1] == '6')) {	// online auth v32

				fields = PaymentechField.parseFields(AUTH_ONLINE_DETAIL_RECORD_ONLY,
				request, 0, AUTH_DETAIL_RECORD_LENGTH, new ParsePosition(0));
				// only the first 72 bytes are parsed, so longer requests are fine
				tpid = fields[7].getValue().substring(0, 4);  // first 4 characters of the division number
			}   // end if online auth 32
			else if ((request[0] == 'P') && (request[1] == '2')) {	// online auth v40
				fields = PaymentechField.parseFields(AUTH_REQUEST_FIELDS_V40, request, 0, request.length, new ParsePosition(0));
				tpid = fields[6].getValue().substring(0, 4);
			}   // end if online auth v40
			else if (request[0] == 'S') {	// detail record
				fields = PaymentechField.parseFields(DTL_REC_REQUEST_FIELDS,	request, 0, request.length, new ParsePosition(0));
				tpid = fields[1].getValue().substring(0, 4);
			}   // end if detail record
			else {
				System.out.println("ERROR - invalid input data.");
			} // end else - no other choices!
		}   // end try - Division Number retrieval
		catch(Exception exc) {
			System.out.println("ERROR:  parsing merchant Division number.  Exception was:  " + exc);
		}   // end catch - Division Number retrieval

		return tpid;
	}

	/**
	 * locateTestcase
	 *
	 * Utility method to locate this testcase based on the request bytes.
	 *
	 * @param packages Table of packages being used to locate the testcase
	 *
	 * @param request The bytes of the request message from which the testcase is taken
	 *
	 * @return the testcase selected by packageName, testcaseID, and the content
	 *         of request
	 *
	 */
	public static PaymentechTestcase locateTestcase(Hashtable packages, byte[] request)	{

		// The package ID comes from the division number and the testcase ID from the amount; both
		// are needed for the lookup.
		String packageID = getTestPackageID(request);
		String testcaseID = getTestcaseID(request);

		return locateTestcase(packages, packageID, testcaseID);
	}   // end locateTestcase()


	/**
	 * locateTestcase
	 *
	 * Utility method to locate this testcase based on the given packageName and testcaseID.
	 *
	 * @param packages Table of packages being used to locate the testcase
	 *
	 * @param packageID The ID of the package in which to find the testcase
	 * @param testcaseID The ID of the testcase to find in the package
	 *
	 * @return the testcase selected by packageName and testcaseID
	 *
	 */
	public static PaymentechTestcase locateTestcase(Hashtable packages, String packageID, String testcaseID) {
		Hashtable pkg;
		PaymentechTestcase testcase = null;

		try {
			// packages maps package ID to a Hashtable of testcase ID to PaymentechTestcase.
			// Hashtable.get throws on a null key, and the catch turns that into a null result. A
			// missing entry also yields null.
			pkg = (Hashtable) packages.get(packageID);
			if (pkg != null)
				testcase = (PaymentechTestcase)pkg.get(testcaseID);
		}   // end try - get testcase
		catch(Exception exc) {
			System.out.println("ERROR - packageID or testcaseID invalid.");
			System.out.println(" packageID = " + packageID);
			System.out.println(" testcaseID = " + testcaseID);
			System.out.println(" numPackages = " + packages.size());
		}   // end catch - get testcase

		return testcase;
	}   // end locateTestcase()

}   // end PaymentechTestcase class

package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechMessage;

import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents the attributes of a Paymentech response used by the
 * simulator.
 *
 */


public abstract class PaymentechTestResponse extends PaymentechMessage
		implements PaymentechSimulatorConstants {

	/**
	 * Shall the simulator reply back to a connecting client or not?
	 * When true, a reply is sent.  When false, no reply is sent.
	 */
	private boolean respond = true;

	// "bad" or "no"; null when not set
	private String responsePacketSetting = null;
	// the slider setting for time delay for response
	private int delay;

	/**
	 * Constructs a new test response from the given element.
	 *
	 * @param msgNode The element holding the TESTPARAMETERS of this response
	 */
	public PaymentechTestResponse(Element msgNode) {

		// Defaults when TESTPARAMETERS or an attribute is absent: no delay, respond stays true and
		// the packet setting stays null.
		delay = 0;
		NodeList nlChildren;
		Element msgChildElement;

		// getElementsByTagName searches all descendants, and only the first TESTPARAMETERS element
		// found is used.
		nlChildren = msgNode.getElementsByTagName("TESTPARAMETERS");
			if ( (nlChildren != null)  &&
			 (nlChildren.getLength() > 0) ) {

				 msgChildElement = (Element) nlChildren.item(0);

				 setRespond(msgChildElement);

		// setting for "no" or "bad" data
				 setResponsePacketSetting(msgChildElement);

		// delay before the response is sent
		setDelay(msgChildElement);

		}


	}



	/**
	 * copy
	 * <p>
	 * Creates a copy of the response modified with the fields from the request.
	 *
	 * @param request the request bytes to use in creating a response
	 *
	 * @return a copy of the response
	 */
	public abstract PaymentechTestResponse copy(byte[] request);

	/**
	 * getDate
	 * <p>
	 * Gets the current date in YYMMDD format.
	 *
	 * @return the current date
	 *
	 */
	protected static String getDate() {
		StringBuffer dateDay = new StringBuffer("");
		StringBuffer dateMon = new StringBuffer("");
		StringBuffer date = new StringBuffer("");

		Calendar cal = Calendar.getInstance();
		Integer day = new Integer(cal.get(Calendar.DATE));
		// Calendar.MONTH is zero-based, so 1 is added to get 1..12.
		Integer month = new Integer(cal.get(Calendar.MONTH) + 1);
		Integer year = new Integer(cal.get(Calendar.YEAR));

		if ( day.intValue() < 10 ) {
			dateDay.append("0");
		}
		dateDay.append(day.toString());
		if ( month.intValue() < 10) {
			dateMon.append("0");
		}
		dateMon.append(month.toString());
		// Takes the last two digits of a four-digit year, then the zero-padded month and day. For
		// example, month 3 and day 5 give YY0305.
		date.append( year.toString().substring(2, 4) ).append(dateMon).append(dateDay);

		return date.toString();

	}
/**
 * getDelay
 * getter for delay setting on response.  This is what determines Delay time for the thread.
 *
 */

	public int getDelay() {
		return delay;
	}

	/**
	 * getRequiredResponseType
	 * gets that type of response that should be sent back for a given request
	 *    1 = auth or online detail record only
	 *    2 = RFR or batch/detail record
	 *    3 = start of batch
	 *    -1 = sorry... no response
	 * <p>
	 *
	 * @param request arbitrary data received from client
	 *
	 * @return an integer value indicating type of response required
	 *
	 */

	public static int getRequiredResponseType(byte[] request) {

		String sArbitraryData = null;
		int requiredResponse = UNKNOWN_TYPE;

		// Requests shorter than 86 bytes are never inspected and always yield -1.
		if (request.length >= 78 + 8) {	// make sure it's large enough to determine if it's an RFR request (44 + 34 + 8)
			// try to determine the type of request
			// RFR arbitrary data:  "RFR"
			try {
				// Reads bytes 40..44 in the platform charset. They are trimmed, so padded values
				// such as "RFR  " still match. The RFR and START checks come before the record
				// type byte, so they take precedence over it.
				sArbitraryData = new String(request, 40, 5);
				if ( sArbitraryData.trim().equalsIgnoreCase("RFR") ) {
					requiredResponse = RFR_RESPONSE;
				}   // end if sArbitraryData == RFR
				else if ( sArbitraryData.trim().equalsIgnoreCase("START") ) {	// start of batch
					requiredResponse = BATCH_RESPONSE;
				}   // end if arbitrary data == START
				else if ( request[0] == 'P' ) {	// auth request
					requiredResponse = AUTH_RESPONSE;
				}
				else if ( request[0] == 'S' ) {	// detail record request
					requiredResponse = RFR_RESPONSE;
				}
				else { // unknown request record type...
					requiredResponse = UNKNOWN_TYPE;
				}   // end else arbitrary isn't equal to RFR

			}   // end try for sArbitraryData
			catch (Exception e) {
				System.out.println ("ERROR:  request has arbitrary data type" + sArbitraryData);
			}   // end catch for trying to get sArbitraryData from request
		}   // end if request length >= Offset
		return requiredResponse;

	}

/**
 * getResponsePacketSetting
 * getter for the response packet setting.
 * Typically the value of this setting will be "no" or "bad"
 *
 */
	public String getResponsePacketSetting() {
		return responsePacketSetting;
	}



	/**
	 * respond
	 * <p>
	 * Determines if a response should be sent.
	 *
	 * @return TRUE if a response is to be sent, FALSE if no response is to be sent.
	 *
	 * @see setRespond
	 */
	public boolean respond() {
		return respond;
	}
/**
 * setDelay
 * determines the delay time before response is sent.
 *
 * @param testParmsNode
 *
 */
	private void setDelay(Element testParmsNode)  {
		try {
			// Under DOM, getAttribute returns an empty string when the attribute is absent. A
			// non-numeric value throws NumberFormatException, which is caught below, and delay
			// stays 0.
			String sDelay = testParmsNode.getAttribute("delayResponse");
			if (sDelay != null && !sDelay.trim().equals("")) {
				delay = new Integer(sDelay);
			}

		}// end try
		catch (Exception e) {
			System.out.println("ERROR - invalid delay response value.  Assuming no delay!");
		}   // end try - get delay info


	}   // end setDelay private method

	/**
	 * setRespond
	 * <p>
	 * Determines if a response should be sent.
	 *
	 * @param testParmsNode
	 *
	 */
	private void setRespond(Element testParmsNode)  {
		String sRespond;

		 // $DO NOT SEND RESPONSE
		sRespond = testParmsNode.getAttribute("dontRespond");
		// An absent or blank attribute keeps the default of true. Any value other than TRUE, in
		// any case, means respond.
		if (sRespond != null && !sRespond.trim().equals("")) {
			if (sRespond.equalsIgnoreCase("TRUE")) {
				respond = false;
			}   // end if TRUE
			else { // must be FALSE
				respond = true;
			}   // end if FALSE
		}   // end if respond line has no data

	}   // end setRespond private method

	/**
	 * setResponsePacketSetting
	 * Retrieve the packet response setting from the user
	 * setting and set the private variable that houses it.
	 *
	 * <p>
	 *
	 * @param testParmsNode
	 *
	 */
	private void setResponsePacketSetting(Element testParmsNode)  {

		responsePacketSetting = testParmsNode.getAttribute("responsePacket");	//typical values -> "bad" or "no"
		// getAttribute returns "" rather than null when the attribute is absent, so trim has a
		// string to work on. A blank value is stored as null.
		responsePacketSetting = responsePacketSetting.trim();
		if (responsePacketSetting.equals("")) {	// no response attribute present
			responsePacketSetting = null;
		}   // end if response data setting line has no data

	}   // end setResponsePacketSetting private method

}   // end class

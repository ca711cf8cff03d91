/*
 * Builds an RFR request as one record with a single group 0. The group holds the presenter and
 * submitter credentials, the constant "RFR", the batch transmission date, filler, and an
 * "EOFEOFEOF" marker, joined by field and record separators. The constructor builds that record
 * first. In test mode it then builds a canned reply from the test parameters, via
 * PaymentechRFRResponse, and stores its bytes as the test record. createResponseObject turns reply
 * bytes into a PaymentechRFRResponse, and each step is wrapped in trace entry and exit calls.
 */
package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ParameterTable;

//###################################################################
/**
*
* This class supports the generation of an <i>RFR</i> Request.
*
**********************************************************************************

*/
//###################################################################
public class PaymentechRFRRequest extends PaymentechRequest implements PaymentechFormatConstants
{
	private static final String METHOD_PAYMENTECHRFRREQUEST_CREATE_RFRRECORD  =
		"PaymentechRFRRequest.buildRFRRecord";
		
	private static final String METHOD_PAYMENTECHRFRREQUEST_CREATE_RSP =
		"PaymentechRFRRequest.createResponseObject";
		
	private static final String METHOD_PAYMENTECHRFRREQUEST_CTOR	 	  =
		"PaymentechRFRRequest.PaymentechRFRRequest()";		
	
	
	/**
	 * A PaymentechFormatException from any field copy or from the test response leaves this
	 * constructor, so the caller gets no request object.
	 */
	public PaymentechRFRRequest(boolean inTestMode, ParameterTable testParameters, String batchTrxDate, PaymentechMerchantAccount merchantAccount) throws PaymentechFormatException {
		// Trace Function Entry
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHRFRREQUEST_CTOR);
		}
		
        // build the request
        buildRequest(batchTrxDate, merchantAccount);
		// testParameters is read only in test mode, where the inherited testRecord is filled with
		// simulated reply bytes.
		if (inTestMode) {
			// we need to build our test data for this request
			buildTestRecord(testParameters);
		}

		// Trace Function Exit
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHRFRREQUEST_CTOR);
		}		
		
	}
	
    private void buildRequest(String batchTransmissionDate, PaymentechMerchantAccount merchantAccount) throws PaymentechFormatException {
		buildRFRRecord(batchTransmissionDate, merchantAccount);
	}

    private void buildRFRRecord(String batchTransmissionDate, PaymentechMerchantAccount merchantAccount) throws PaymentechFormatException {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHRFRREQUEST_CREATE_RFRRECORD);
		}

		PaymentechRecord rfrRecord = new PaymentechRecord();

		// Group 0
		PaymentechGroup group0 = new PaymentechGroup(0);
		// The wire layout follows the order of these addField calls, because the group's getBytes
		// concatenates fields in insertion order. Reordering or dropping a line changes the
		// message bytes and the group length.
		group0.addField(FIELD_CONSTANT_NAME.copy("PID="));
		group0.addField(FIELD_PID.copy(merchantAccount.getPresentersID()));
		group0.addField(PaymentechRecord.FIELD_SEPARATOR);
		group0.addField(FIELD_PID_PWD.copy(merchantAccount.getPIDPassword()));
		group0.addField(PaymentechRecord.FIELD_SEPARATOR);
		group0.addField(FIELD_CONSTANT_NAME.copy("SID="));
		group0.addField(FIELD_SID.copy(merchantAccount.getSubmittersID()));
		group0.addField(PaymentechRecord.FIELD_SEPARATOR);
		group0.addField(FIELD_SID_PWD.copy(merchantAccount.getSIDPassword()));
		group0.addField(PaymentechRecord.FIELD_SEPARATOR);
		group0.addField(FIELD_CONSTANT_NAME.copy("RFR"));
		group0.addField(FIELD_FILLER2.copy(""));
		group0.addField(FIELD_DATE_CREATED.copy(batchTransmissionDate));
		group0.addField(FIELD_FILLER45.copy(" "));
		group0.addField(PaymentechRecord.RECORD_SEPARATOR);
		// The end-of-file marker sits between two record separators: one ends the RFR line and one
		// ends the marker itself.
		group0.addField(FIELD_EOF_CHARS.copy("EOFEOFEOF"));
		group0.addField(PaymentechRecord.RECORD_SEPARATOR);

		// The record carries only this one group, so the message length equals this group's summed
		// field lengths.
		rfrRecord.addGroup(group0);

		// Add the record to the message
   		super.setMessageRecord(rfrRecord);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHRFRREQUEST_CREATE_RFRRECORD);
		}
	}

    private void buildTestRecord(ParameterTable testParameters) throws PaymentechFormatException {
		// get the response record
		PaymentechRFRResponse rsp = new PaymentechRFRResponse(testParameters);
		// The response is built from the same test parameters, and its serialized record becomes
		// the reply the test record replays.
		PaymentechRecord responseRecord = rsp.getResponseRecord();
		// add the response record as our test
		testRecord = new PaymentechTestRecord(testParameters, responseRecord.getBytes());
	}

	private static String Copyright() {
		return " Licensed Materials - Property of Example Corporation (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

    /**
     * data is the raw reply. Parsing is left to the PaymentechRFRResponse constructor, whose
     * format exceptions propagate to the caller.
     */
    public PaymentechResponse createResponseObject(byte[] data) throws PaymentechFormatException {
		// Trace Function Entry
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHRFRREQUEST_CREATE_RSP);
		}		
		
		PaymentechRFRResponse rsp = new PaymentechRFRResponse(data);
		
		// Trace Function Exit
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHRFRREQUEST_CREATE_RSP);
		}			
		
		return rsp;
	}
}

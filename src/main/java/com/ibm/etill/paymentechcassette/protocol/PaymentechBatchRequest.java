/*
 * Builds the settlement file for one batch at construction time, as a PaymentechRecord of numbered
 * groups with one group per file record, and hands it to the parent with setMessageRecord.
 * getBatchFile then serializes it, and createResponseObject parses the host's answer as a
 * PaymentechRFRResponse. buildBatchFile drives the layout: addPresenterSubmitter for both header
 * and trailer, buildDetailRecord for each transaction and totalsGroup for the two totals records.
 * Each field is made by copying a format constant with a value, which is where a value that does
 * not fit fails. Nothing is kept but the message record, so the object is fixed once built.
 */
package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

//###################################################################
/**
*
* This class supports the generation of the settlement <i>Batch</i> file sent to the
* batch host for one batch.
*
* The file is one record with one group per file record, in this order: the presenter and
* submitter header (START), one detail record for each batch transaction, the batch totals
* record, the file totals record, the presenter and submitter trailer (END) and the EOF
* record. Every record ends with a carriage return.
*
**********************************************************************************

*/
//###################################################################
public class PaymentechBatchRequest extends PaymentechRequest implements PaymentechFormatConstants
{
	/**
	 * Method names used only in the trace entry and exit calls.
	 */
	private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_BATCHFILE =
		"PaymentechBatchRequest.buildBatchFile";

	private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_RSP =
		"PaymentechBatchRequest.createResponseObject";

	private static final String METHOD_PAYMENTECHBATCHREQUEST_CTOR	 	  =
		"PaymentechBatchRequest.PaymentechBatchRequest()";

	private static final String METHOD_PAYMENTECHBATCHREQUEST_GET_BATCHFILE =
		"PaymentechBatchRequest.getBatchFile()";

	/**
	 * Revision number sent in the header record, as the sample RFR response header carries it.
	 */
	private static final String BATCH_FILE_REVISION = "01.7";


	/**
	 * The whole batch file is built here, so a value that does not fit its field stops the
	 * constructor with a PaymentechFormatException and no file exists.
	 */
	public PaymentechBatchRequest(String batchCreationDate, long batchAmountTotal, long batchSalesTotal, long batchRefundsTotal, PaymentechMerchantAccount merchantAccount, PaymentechBatchTransaction[] batchTrxs) throws PaymentechFormatException {
		// Trace Function Entry
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHBATCHREQUEST_CTOR);
		}

        // build the request
        buildBatchFile(batchCreationDate, batchAmountTotal, batchSalesTotal, batchRefundsTotal, merchantAccount, batchTrxs);

		// Trace Function Exit
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHBATCHREQUEST_CTOR);
		}

	}

    /**
     * Any copy call can throw PaymentechFormatException. The record is attached only at the end,
     * so a failure leaves the message record unset.
     */
    private void buildBatchFile(String batchCreationDate, long batchAmountTotal, long batchSalesTotal, long batchRefundsTotal, PaymentechMerchantAccount merchantAccount, PaymentechBatchTransaction[] batchTrxs) throws PaymentechFormatException {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHBATCHREQUEST_CREATE_BATCHFILE);
		}

		PaymentechRecord batchRecord = new PaymentechRecord();
		// Groups are numbered from 0 in file order. With 3 transactions the header is 0, the
		// details 1 to 3, batch totals 4, file totals 5, the trailer 6 and EOF 7.
		int groupNumber = 0;
		// An empty array still gives a file, with no detail records and record counts of 1 and 2.
		int numOfTrxs = batchTrxs.length;

		// Header: presenter and submitter IDs and passwords, then START and the creation date
		PaymentechGroup header = new PaymentechGroup(groupNumber++);
		addPresenterSubmitter(header, merchantAccount);
		// The trailer repeats this opening with END and a wider filler in place of the separator,
		// revision number and later fields.
		header.addField(FIELD_CONSTANT_NAME.copy("START"));
		header.addField(FIELD_FILLER2.copy(""));
		header.addField(FIELD_DATE_CREATED.copy(batchCreationDate));
		header.addField(PaymentechRecord.FIELD_SEPARATOR);
		header.addField(FIELD_REVISION_NUM.copy(BATCH_FILE_REVISION));
		header.addField(FIELD_FILLER35.copy(""));
		header.addField(FIELD_FILLER2.copy(""));
		header.addField(PaymentechRecord.FIELD_SEPARATOR);
		header.addField(PaymentechRecord.RECORD_SEPARATOR);
		batchRecord.addGroup(header);

		// One detail record for each transaction
		for (int i = 0; i < numOfTrxs; i++) {
			// Each detail group takes the next number, so transaction i is group i + 1.
			batchRecord.addGroup(buildDetailRecord(groupNumber++, batchTrxs[i]));
		}

		// The batch record count takes in the detail records and the batch totals record; the
		// file record count also takes in the file totals record.
		String batchRecordCount = Integer.toString(numOfTrxs + 1);
		String fileRecordCount = Integer.toString(numOfTrxs + 2);
		String orderCount = Integer.toString(numOfTrxs);
		// Amounts go out as the plain decimal digits of the long, in whatever unit the caller
		// summed them.
		String amountTotal = Long.toString(batchAmountTotal);
		String amountSales = Long.toString(batchSalesTotal);
		String amountRefunds = Long.toString(batchRefundsTotal);

		// Batch totals
		batchRecord.addGroup(totalsGroup(groupNumber++, "B", FIELD_BATCH_REC_COUNT.copy(batchRecordCount),
				FIELD_BATCH_ORDER_COUNT.copy(orderCount), FIELD_BATCH_AMOUNT_TOTAL.copy(amountTotal),
				FIELD_BATCH_AMOUNT_SALES.copy(amountSales), FIELD_BATCH_AMOUNT_REFUNDS.copy(amountRefunds)));

		// File totals: the file holds this one batch, so the amounts are the batch amounts
		batchRecord.addGroup(totalsGroup(groupNumber++, "T", FIELD_FILE_RECORD_COUNT.copy(fileRecordCount),
				FIELD_FILE_ORDER_COUNT.copy(orderCount), FIELD_FILE_AMOUNT_TOTAL.copy(amountTotal),
				FIELD_FILE_AMOUNT_SALES.copy(amountSales), FIELD_FILE_AMOUNT_REFUNDS.copy(amountRefunds)));

		// Trailer: presenter and submitter IDs and passwords, then END and the creation date
		PaymentechGroup trailer = new PaymentechGroup(groupNumber++);
		addPresenterSubmitter(trailer, merchantAccount);
		trailer.addField(FIELD_CONSTANT_NAME.copy("END"));
		trailer.addField(FIELD_FILLER2.copy(""));
		trailer.addField(FIELD_DATE_CREATED.copy(batchCreationDate));
		trailer.addField(FIELD_FILLER45.copy(""));
		trailer.addField(PaymentechRecord.RECORD_SEPARATOR);
		batchRecord.addGroup(trailer);

		// End of file
		PaymentechGroup eof = new PaymentechGroup(groupNumber++);
		// The EOF record carries no IDs; ReceiverThread ends a settlement file when a record
		// begins with these nine characters.
		eof.addField(FIELD_EOF_CHARS.copy("EOFEOFEOF"));
		eof.addField(PaymentechRecord.RECORD_SEPARATOR);
		batchRecord.addGroup(eof);

		// Add the record to the message
		super.setMessageRecord(batchRecord);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHBATCHREQUEST_CREATE_BATCHFILE);
		}
	}

	/**
	 * A totals record: its type, then the record count, order count, total, sales and refunds,
	 * each after its label.
	 */
	private PaymentechGroup totalsGroup(int groupNumber, String recordType, PaymentechField recordCount,
			PaymentechField orderCount, PaymentechField amountTotal, PaymentechField amountSales,
			PaymentechField amountRefunds) throws PaymentechFormatException {
		PaymentechGroup totals = new PaymentechGroup(groupNumber);
		totals.addField(FIELD_REC_TYPE.copy(recordType));
		// Labels and values are walked by the same index, so both arrays must keep the same length
		// and order. Each pair is preceded by a field separator and one more closes the record, as
		// in B, separator, RECS=, 4, separator, ORDS=, 3 and so on.
		String[] labels = {"RECS=", "ORDS=", "$TOT=", "$SALE=", "$REFUND="};
		PaymentechField[] values = {recordCount, orderCount, amountTotal, amountSales, amountRefunds};
		for (int i = 0; i < labels.length; i++) {
			totals.addField(PaymentechRecord.FIELD_SEPARATOR);
			totals.addField(FIELD_CONSTANT_NAME.copy(labels[i]));
			totals.addField(values[i]);
		}
		totals.addField(PaymentechRecord.FIELD_SEPARATOR);
		totals.addField(PaymentechRecord.RECORD_SEPARATOR);
		return totals;
	}

    /**
     * Adds the 40 bytes that open the header and trailer records, laid out as in the RFR request:
     * "PID=", presenter ID, password, "SID=", submitter ID, password, each ID and password followed
     * by a space.
     */
    private static void addPresenterSubmitter(PaymentechGroup group, PaymentechMerchantAccount merchantAccount) throws PaymentechFormatException {
		// ReceiverThread.merchantKey reads the presenter ID from byte 4 and the submitter ID from
		// byte 24 of this opening, so changing the field order or widths here means changing those
		// offsets too.
		group.addField(FIELD_CONSTANT_NAME.copy("PID="));
		group.addField(FIELD_PID.copy(merchantAccount.getPresentersID()));
		group.addField(PaymentechRecord.FIELD_SEPARATOR);
		group.addField(FIELD_PID_PWD.copy(merchantAccount.getPIDPassword()));
		group.addField(PaymentechRecord.FIELD_SEPARATOR);
		group.addField(FIELD_CONSTANT_NAME.copy("SID="));
		group.addField(FIELD_SID.copy(merchantAccount.getSubmittersID()));
		group.addField(PaymentechRecord.FIELD_SEPARATOR);
		group.addField(FIELD_SID_PWD.copy(merchantAccount.getSIDPassword()));
		group.addField(PaymentechRecord.FIELD_SEPARATOR);
	}

    /**
     * Builds the detail record of one transaction. The field order is the one the simulator reads
     * with PaymentechTestcase.DTL_REC_REQUEST_FIELDS, followed by the record separator. The RFR
     * response detail record is this layout with the deposit flag added after the AVS code.
     */
    private static PaymentechGroup buildDetailRecord(int groupNumber, PaymentechBatchTransaction batchTrx) throws PaymentechFormatException {
		PaymentechGroup detail = new PaymentechGroup(groupNumber);
		// ReceiverThread.settle takes a record whose first byte is BYTE_S as a detail record, so
		// the record type must stay the first field.
		detail.addField(FIELD_REC_TYPE.copy("S"));
		detail.addField(FIELD_DIVISION_NUM.copy(batchTrx.getDivisionNumber()));
		detail.addField(FIELD_MER_ORDERNUM.copy(batchTrx.getOrderNumber()));
		detail.addField(FIELD_BATCH_ACTION_CODE.copy(batchTrx.getActionCode()));
		detail.addField(FIELD_MOP.copy(batchTrx.getMOP()));
		detail.addField(FIELD_PAN.copy(batchTrx.getPAN()));
		detail.addField(FIELD_EXPIRY.copy(batchTrx.getExpiryDate()));
		detail.addField(FIELD_TRX_AMOUNT.copy(batchTrx.getTrxAmount()));
		detail.addField(FIELD_CURRENCY_CODE.copy(batchTrx.getCurrencyCode()));
		// the authorization results of the transaction
		detail.addField(FIELD_RESPONSE_REASON_CODE.copy(batchTrx.getResponseReasonCode()));
		detail.addField(FIELD_TRX_TYPE.copy(batchTrx.getTrxType()));
		detail.addField(PaymentechRecord.FIELD_SEPARATOR);
		detail.addField(FIELD_RESPONSE_DATE.copy(batchTrx.getResponseDate()));
		detail.addField(FIELD_AUTH_CODE.copy(batchTrx.getAuthorizationCode()));
		detail.addField(FIELD_AVS_RESPONSE_CODE.copy(batchTrx.getAVSResultCode()));
		// The fraud indicator and encryption flag are sent as blank fills, as in the auth request.
		detail.addField(FIELD_FRAUD_INDICATOR.copy(" "));
		detail.addField(FIELD_ENCRYPT_FLAG.copy("   "));
		detail.addField(FIELD_FILLER2.copy(""));
		detail.addField(PaymentechRecord.FIELD_SEPARATOR);
		detail.addField(FIELD_MER_SPACE4.copy(""));
		detail.addField(PaymentechRecord.RECORD_SEPARATOR);
		return detail;
	}

	/**
	 * Returns the bytes of the whole batch file, every record in order.
	 */
    public byte[] getBatchFile() {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHBATCHREQUEST_GET_BATCHFILE);
		}

		// Serializes the record held since construction, with the groups in the order
		// buildBatchFile added them.
		byte[] batchFile = getMessageRecord().getBytes();

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHBATCHREQUEST_GET_BATCHFILE);
		}

		return batchFile;
	}

	/**
	 * The host answers a batch file with the RFR response for the batch.
	 */
    public PaymentechResponse createResponseObject(byte[] data) throws PaymentechFormatException {
		// Trace Function Entry
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHBATCHREQUEST_CREATE_RSP);
		}

		// A reply that does not match the RFR layout throws PaymentechFormatException from here to
		// the caller.
		PaymentechRFRResponse rsp = new PaymentechRFRResponse(data);

		// Trace Function Exit
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHBATCHREQUEST_CREATE_RSP);
		}

		return rsp;
	}
}

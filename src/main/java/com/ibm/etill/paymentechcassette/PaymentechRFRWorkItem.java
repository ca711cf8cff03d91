/*
 * Runs one RFR exchange with the Paymentech host for a merchant's batch and passes the outcome to
 * a PaymentechBatch. One constructor serves pending operations and the other serves batch-close
 * requests. Both set the batch, the merchant number and the isPendingWorkItem flag that every
 * batch callback receives. doYourWork builds and sends the request through the merchant's
 * PaymentechAccount and turns each failure into a secondary return code. It then finds the batch
 * the response belongs to, and a switch on that code picks processRFRResponse, noRFRDataAvailable,
 * rfrFormatError or rfrCommsFailure. The cassette is looked up in the framework admin registry
 * under the name Paymentech each time it is needed.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.paymentechcassette.link.PaymentechNetworkingException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.util.Enumeration;
import java.util.Hashtable;

public class
	PaymentechRFRWorkItem
	extends CassetteWorkItem
	implements PaymentechConstants, PaymentechReturnCodes
{
/*******************************************************************************
 *  Method :    Copyright()
 *******************************************************************************
 */
private static String Copyright ()
{
	return	" Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.\u0020\u0020All Rights Reserved." +
		"   US Government Users Restricted Rights - Use, duplication or\u0020 disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
}

	/**
	 * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
	 */
	static final long serialVersionUID = -4623438619897357404L;

	/**
	 * Batch whose creation date goes into the request, and which receives the outcome unless a
	 * good response is matched to another batch of the same account.
	 */
	public PaymentechBatch		cassetteBatch		= null;
	public String				merchantNumber		= null;
	/**
	 * Passed unchanged to every batch callback in doYourWork; it is true only when the item is
	 * built from a pending operation.
	 */
	public boolean				isPendingWorkItem	= false;
	
/*-------------------------------- CONSTRUCTOR ----------------------------------
 *  Use for RFRs of pending operations.
 *-------------------------------------------------------------------------------
 */
	public
		PaymentechRFRWorkItem
			(	PaymentechPendingOperation 
							anRFROp
			,	PaymentechBatch
							cassetteBatch
			)
			throws
					ETillAbortOperation
   {
   	// thisCassette is static because an instance method cannot be called inside the super(...)
   	// arguments.
   	super
			(	anRFROp.getAPIRequest()
			,	thisCassette()
			);
	
	this.cassetteBatch		= cassetteBatch;
	this.merchantNumber		= anRFROp.getMerchantNumber();
	this.isPendingWorkItem	= true;

	if (Trace.isAnyoneTracing())
		Trace.traceDebug("Paymentech",
		   "Created a PaymentechRFRWorkItem");
}
	
/*-------------------------------- CONSTRUCTOR ----------------------------------
 *  Use for batch-closing inspired RFRs.
 *-------------------------------------------------------------------------------
 */
	public
		PaymentechRFRWorkItem
			(	BatchCloseRequest
							request
			,	PaymentechBatch
							cassetteBatch
			)
			throws
					ETillAbortOperation
   {
   	super
			(	request
			,	thisCassette()
			);
	
	this.cassetteBatch		= cassetteBatch;
	// Here the merchant number comes from the framework batch behind cassetteBatch, whereas the
	// pending-operation constructor takes it from the operation itself.
	this.merchantNumber		= cassetteBatch.getFrameworkBatch().getMerchantNumber();
	this.isPendingWorkItem	= false;

	if (Trace.isAnyoneTracing())
		Trace.traceDebug("Paymentech",
		   "Created a PaymentechRFRWorkItem");
}

/*******************************************************************************
 *  Returns the Paymentech cassette.
 *******************************************************************************
 */
	@Override
	public
		Cassette
			cassette ()
   {
   	// Looked up through Admin on every call rather than cached in a field.
   	return thisCassette();
}

	@Override
	public void
		doYourWork ()
   {
	if (Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("Paymentech",
		   "PaymentechRFRWorkItem.doYourWork");

	/*---------------------------------------------------------------------------
	 *  Send RFR request message to Paymentech.
	 *---------------------------------------------------------------------------
	 */
	short							returnCode				= 0;
	PaymentechRFRRequest		rfrRequest				= null;
	PaymentechRFRResponse	rfrResponse				= null;
	PaymentechAccount			cassetteAccount		= null;
	// Target of the final callback; it starts as cassetteBatch and changes only when a good
	// response is matched to a different batch.
	PaymentechBatch			rfrBatch					= cassetteBatch;
	
	try {
		try {
			// A PaymentechFormatException from either the account lookup or the request build is
			// reported as a request format error, and the send step is then skipped.
			cassetteAccount =
				PaymentechAccount
					.retrieveAccount
						(	merchantNumber
						);
			
			rfrRequest =
				cassetteAccount
					.buildRFRRequest
						(	cassetteBatch
								.getCreationDate()
						);
		}
		catch (
				PaymentechFormatException
								formatException
			)
		{	ErrorLog
				.logError
					(	"Paymentech"
					,	MSG_BATCH_RFR_ERROR
					,	null
					,	cassetteBatch
							.getFrameworkBatch()
							.getMerchantNumber()
					,	cassetteBatch
							.getFrameworkBatch()
							.getBatchNumber()
					);
			returnCode =
				SRC_BATCH_RFR_REQUEST_FORMAT_ERROR;
		}
		
		if (returnCode == 0) {
			try {
				PaymentechBatch
									matchedBatch				= null;
				
				rfrResponse =
					cassetteAccount
						.sendRFRRequest
							(	rfrRequest
							);
			
				// A response that is not good counts as no file available, and it is reported to
				// cassetteBatch.
				if (!rfrResponse.isGoodRFRResponse())
					returnCode =
						SRC_BATCH_RFR_NO_FILE_AVAILABLE;
				else {
					/*
					* Verify that the RFR response applies to the Batch we were
					* planning to send it to.  If not, then search for another
					* batch that does apply.
					*/
					String				merchantOrderNumber =
												rfrResponse.getFirstMerchantOrderNumber();

					// Only the first merchant order number in the response decides which batch the
					// response belongs to.
					if (!cassetteBatch.transactionInBatch(merchantOrderNumber)) {
						if (Trace.isAnyoneTracing())
							Trace.traceDebug
								(	"Paymentech"
								,	"RFR Response does not match...looking for coresponding batch."
								);

						Hashtable			batchCollection;
						Batch					fwBatch;
						PaymentechBatch	ptBatch;
						
						
						// Fallback: scan every batch of the same framework account.
						batchCollection =
							cassetteAccount
								.frameworkAccount
								.batchesForAccount();

						// The loop never breaks, so when several batches have status 2 and contain
						// the order number, the last one enumerated is used; if none match,
						// matchedBatch stays null.
						for (	Enumeration
									e = batchCollection.elements()
								;	e.hasMoreElements()
								;
								)
						{	fwBatch =
								(	(Batch)
									e.nextElement()
								);
							ptBatch =
								(	(PaymentechBatch)
									fwBatch
										.getCassetteBatch()
								);
								
							/*
							* We'll use this batch if its batch status is 2
							* and it has the transaction number we're looking for.
							*/
							if (	fwBatch
										.getBatchStatus()
									==
										2
								&&	ptBatch
										.transactionInBatch
											(	merchantOrderNumber
											)
								)
								matchedBatch =
									ptBatch;
						}
					}
					else {
						if (Trace.isAnyoneTracing())
							Trace.traceDebug
								(	"Paymentech"
								,	"RFR Response match"
								);
						matchedBatch =
							cassetteBatch;
					}
					
					// When no batch owns the response, the order number is logged and the method
					// returns at once, so no batch callback runs and the exit trace is not
					// written.
					if (matchedBatch == null) {
						ErrorLog
							.logError
								(	"Paymentech"
								,	MSG_BATCH_NO_BATCH_FOUND_FOR_RFR
								,	null
								,	merchantOrderNumber
								);
						return;
					}
					
					rfrBatch	= matchedBatch;
				}
			}
			catch (	PaymentechFormatException
								formatException
					)
			{	returnCode =
					SRC_BATCH_RFR_RESPONSE_FORMAT_ERROR;
			}
			catch (	PaymentechNetworkingException
								networkException
					)
			{	/*
				* For communications errors the return code is taken from the
				* networking exception.
				*/
				returnCode =
					networkException
						.getSecondaryReturnCode();
			}
		}
		else
			rfrBatch = cassetteBatch;

		// Example: a connect failure sets returnCode to 30001 through the networking exception and
		// lands in the comms-failure case, while a networking code not listed there, such as
		// 30004, falls to default.
		switch (returnCode) {
			
			case 0					:
			{
				// Guards processRFRResponse against a null response on the success path.
				if (rfrResponse == null) {
					throw new ETillCassetteException("RFR response is null");
				}
				
				rfrBatch
					.processRFRResponse
						(	rfrResponse
						,	isPendingWorkItem
						);
				break;
			}
			
			case SRC_BATCH_RFR_NO_FILE_AVAILABLE			:
			{	rfrBatch
					.noRFRDataAvailable
						(	isPendingWorkItem
						);
				break;
			}
	
			// A request format error means no response exists, so rfrBatch is still cassetteBatch
			// here.
			case SRC_BATCH_RFR_REQUEST_FORMAT_ERROR	:
			{	rfrBatch
					.rfrFormatError
						(	true			// requestFormatError?
						,	isPendingWorkItem
						);
				break;
			}
	
			case SRC_BATCH_RFR_RESPONSE_FORMAT_ERROR		:
			{	rfrBatch
					.rfrFormatError
						(	false			// requestFormatError?
						,	isPendingWorkItem
						);
				break;
			}
	
			case SRC_NO_RESPONSE_TO_REQUEST_RETRIES_EXHAUSTED	:
			case SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST			:
			case SRC_WRITE_FAILED_TO_PAYMENTECH_HOST				:
			case SRC_SOCKET_READ_FAILED								:
			case SRC_OPERATION_INTERRUPTED_BY_CASSETTE_SHUTDOWN	:
			case SRC_PAYMENTECHLLP_NETWORKING_IS_STOPPED				:
			case SRC_PAYMENTECHLLP_PROTOCOL_UNEXPECTED_BYTE_VALUE_RECEIVED	:
			case SRC_PAYMENTECHLLP_PROTOCOL_READ_TIMEOUT_EXPIRED	:
			{	rfrBatch
					.rfrCommsFailure
						(	isPendingWorkItem
						);
				break;
			}
			
			// Default only logs and traces; no batch callback is made, so the batch is not told
			// about this outcome.
			default	:
			{	ErrorLog
					.logError
						(	"Paymentech"
						,	MSG_BATCH_UNEXPECTED_RFR_ERROR
						,	null
						);
				
				if (Trace.isAnyoneTracing())
					Trace.traceErrorOccurred
						(	"Paymentech"
						,	"PaymentechBatch: RFR received an unexpected return code. \n"
							+	"\tPRC = 15"
							+	"\n"
							+	"\tSRC = 4"
						);
			}
		
		}	// end 'switch (returnCode)

	}
	catch (	ETillAbortOperation
						e
			)
	{	ErrorLog
			.logError
				(	"Paymentech"
				,	MSG_BATCH_UNEXPECTED_RFR_ERROR
				,	null
				);
		
		// Unlike the default case, this trace reports the real primary and secondary codes carried
		// by the aborted operation.
		if (Trace.isAnyoneTracing())
			Trace.traceErrorOccurred
				(	"Paymentech"
				,	"PaymentechBatch: RFR received an unexpected return code. \n"
					+	"\tPRC = " + e.getPrimaryRC()
					+	"\n"
					+	"\tSRC = " + e.getSecondaryRC()
				);
	}

	if (Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech",
		   "PaymentechRFRWorkItem.doYourWork");
}
	
/*******************************************************************************
 *  Method :    thisCassette ()
 *******************************************************************************
 */
private static Cassette
thisCassette ()
{
   // The lookup key is the cassette name Paymentech, the same string used in every log and trace
   // call in this class.
   CassetteAdmin cassetteAdmin =
         Admin.
            getCassetteAdminObject
               (	"Paymentech"
               );

   return
      cassetteAdmin
         .getCassette();
}

}	// end class  PaymentechRFRWorkItem

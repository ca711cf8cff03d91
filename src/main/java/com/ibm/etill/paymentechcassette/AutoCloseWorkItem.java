package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;

/**
 * The BatchAutoClose class takes a BatchCloseRequest, sends it and gets the
 * response. If the response is non-zero, the error is logged.
 * <p>
 * This class does not have to be run on the current thread. The constructor
 * enqueues this automatic batch close request to the system.
 * 
 * @see com.ibm.etill.framework.cassette.BatchCloseRequest
 * @see com.ibm.etill.framework.cassette.BatchRequest
 * @see com.ibm.etill.framework.cassette.CassetteRequest
 */
public final class AutoCloseWorkItem extends CassetteWorkItem {

    private final static String COPYRIGHT =
        " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /** This member variable holds the BatchCloseRequest to send. */
    private BatchCloseRequest batchCloseRequest = null;

    /**
     * Constructor for the BatchAutoClose object. This method takes a
     * BatchCloseRequest and the cassette and hands the CassetteWorkItem what it
     * needs.
     * 
     * @param request
     *            BatchCloseRequest: The request to automatically close a batch.
     * @param cassette
     *            Cassette: The cassette that the application is to send the
     *            request to.
     * @throws ETillAbortOperation
     */
    public AutoCloseWorkItem (BatchCloseRequest request, Cassette cassette)
        throws ETillAbortOperation {
        // call the CassetteWorkItem's constructor
        super(request, cassette);
        // The trace guard skips building the trace text when no one is tracing.
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                " BatchAutoClose.BatchAutoClose()");
        }
        // save the BatchCloseRequest
        batchCloseRequest = request;
        // add this CassetteWorkItem to the queue
        Supervisor.addItemToServiceQueue(this);
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech",
                " BatchAutoClose.BatchAutoClose()");
        }
    }

    /**
     * Sends the batch close request to the cassette and logs any failure.
     * 
     * @exception ETillAbortOperation
     */
    public void doYourWork () throws ETillAbortOperation {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech",
                " BatchAutoClose.doYourWork()");
        }
        // contains the RC from the paymentech cassette after sending the
        // batchCloseRequest.
        short primaryRc = 0;
        short secondaryRc = 0;

        // exception thrown by the Cassette's service function.
        Exception exceptionCaught = null;
        // Only ETillAbortOperation is caught here. Any other exception from the cassette leaves
        // doYourWork without being logged.
        try {
            // get the APIResponse from the cassette
            APIResponse response =
                new APIResponse(
                    batchCloseRequest.getConnection());
            // service fills in the response. Its return codes are read only after the call comes
            // back normally.
            this.getCassette().service(batchCloseRequest, response);
            primaryRc = response.getPrimaryRC();
            secondaryRc = response.getSecondaryRC();
        } catch (ETillAbortOperation exception) {
            // When the cassette aborts, the exception's return codes take the place of the
            // response's, so the checks below work the same either way.
            primaryRc = exception.getPrimaryRC();
            secondaryRc = exception.getSecondaryRC();
            exceptionCaught = exception;
        }

        // now check the results of the Cassette's service function.
        if (primaryRc != 0) {
            // there was an error
            if (Trace.isAnyoneTracing()) {
                Trace.traceErrorOccurred("Paymentech",
                    "Automatic BatchClose failed.\n\tPRC = "
                        + primaryRc
                        + "\n\tSRC = "
                        + secondaryRc);
            }
            // exceptionCaught is null when the cassette returned normally with a non-zero primary
            // code. The merchant, batch and account are read from the same request.
            ErrorLog.logError(
                "Paymentech",
                PaymentechConstants.MSG_BATCH_AUTO_CLOSE_FAILURE,
                exceptionCaught,
                batchCloseRequest
                    .getBatch()
                    .getMerchantName(),
                batchCloseRequest.getBatchNumber(),
                batchCloseRequest.getAccountNumber(),
                Integer.toString(primaryRc),
                Integer.toString(secondaryRc));
            // A new exception carries the same two codes back to the caller. The caught exception
            // is not chained to it.
            throw new ETillAbortOperation(primaryRc, secondaryRc);
        }

        // service worked, and returned 0.
        if (Trace.isAnyoneTracing()) {
            // This point is reached only when the primary code is 0. A non-zero secondary code
            // alone is not treated as a failure.
            Trace.traceFunctionExit("Paymentech",
                " BatchAutoClose.doYourWork()");
        }
    }
}

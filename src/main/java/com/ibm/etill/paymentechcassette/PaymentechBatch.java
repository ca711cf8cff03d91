/*
 * Ties a framework batch to Paymentech settlement: it keeps the batch's Paymentech fields
 * (creation date, RFR status, close flag, settlement mode) in a PaymentechBatch table keyed by
 * merchant and batch number, and it drives the batch-close process. A close either marks
 * everything closed at once (offline mode or FORCE) or hands the batch to the account's
 * settleBatch. After that it waits for a Remittance File Response (RFR). That outcome arrives
 * through processRFRResponse, noRFRDataAvailable, rfrFormatError or rfrCommsFailure, and it moves
 * the batch to framework state 4 (closed) or back to state 1 (pending deposit), with state 3
 * meaning closing. An account-wide closing flag is raised and lowered alongside these state
 * changes. Pending-operation records for the settlement step and the RFR step let retries continue
 * through timer queues, and the changes are staged on the thread's commit point and committed
 * there.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.BatchOpenRequest;
import com.ibm.etill.framework.cassette.BatchPurgeRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteBatch;
import com.ibm.etill.framework.cassette.DeleteBatchRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.TransactionKey;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * PaymentechBatch.  This class provides
 * batch functionality that is unique to the Paymentech cassette
 * because of the way a Paymentech system works.  
 */
public final class PaymentechBatch implements CassetteBatch,
                                              PaymentechConstants,
                                              PaymentechReturnCodes
{

    /**
     * Values held in closeRequested. 0 means no close was asked for, 1 is stored by batchClose
     * after each call that reaches settleBatch, and 2 is stored by scheduleAutoClose. Any value
     * other than 0 makes isBatchClosedToNewTransactions return true.
     */
    public static final int BATCH_CLOSE_NOT_REQUESTED = 0;
    public static final int BATCH_CLOSE_REQUESTED = 1;
    public static final int AUTOMATIC_BATCH_CLOSE_REQUESTED = 2;

    /***********************/
    /*      Private Members     */
    /***********************/

    private static final long THIRTY_MINUTES_IN_MILLISECS = 1000*60*30;     

    private PaymentechCassette cassette = null;
    /**
     * Source of the state, status, merchant name, batch number and payment and credit key lists.
     * Each state change in this class is made on this object and then staged on the thread's
     * commit point.
     */
    private Batch frameworkBatch = null;
    /**
     * Retrieved by merchant name in both constructors. Its batch-in-closing flag is raised when a
     * batch enters state 3 and lowered when the batch reaches state 1 or 4. batchClose reads the
     * flag to refuse a second close on the same account.
     */
    private PaymentechAccount cassetteAccount = null;
    /**
     * Six-digit yyMMdd text. batchClose stamps it just before settlement, and resurrectBatch
     * reloads it from the CreationDate column.
     */
    private String creationDate = null;
    /**
     * Neither constructor sets this directly. It is loaded by resurrectBatch or set through
     * setSettlementMode, and batchClose unboxes it to choose between offline and online
     * settlement.
     */
    private Integer settlementMode = null;
    /**
     * Persisted in the CloseRequested column, so an auto-close or a sent settlement is still known
     * after the batch is rebuilt from the database.
     */
    private short closeRequested = BATCH_CLOSE_NOT_REQUESTED;
    /**
     * Progress of the RFR step. batchClose accepts a reissue only when this holds one of the four
     * failure values it lists, and the RFR handlers below are what set those values.
     */
    private short rfrStatus = NOT_SENT;
    /**
     * Database-backed record of the settlement attempt. logAttempt creates it when it is null and
     * otherwise updates its retry information. Each path that stages it for deletion also sets the
     * field to null, except the retry case, which keeps it.
     */
    private PaymentechPendingOperation pendingOperation = null;    
    /**
     * Record of the RFR attempt. It is created by logRFRAttempt after a successful settlement or
     * supplied through setPendingRFROperation. The RFR handlers touch it only when their
     * isPendingWorkItem argument is true.
     */
    private PaymentechPendingOperation pendingRFROperation = null;    
    /**
     * Kept so that removeTimeOfDayWorkItem can take the scheduled item back off the timer queue.
     */
    private TimeOfDayWorkItem timeOfDayWorkItem = null;
    private AutoCloseWorkItem autoCloseWorkItem = null;

    /**
     ** constructor used when creating a batch
     */
    public PaymentechBatch(PaymentechCassette thisCassette, 
                           Batch aFrameworkBatch,
                           ParameterTable protocolData)
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                     "PaymentechBatch.PaymentechBatch()");

        this.cassette = thisCassette;
        this.frameworkBatch = aFrameworkBatch;
        // The account key is the merchant name, the same value that later fills the MerchantNumber
        // column of this batch's row.
        this.cassetteAccount = PaymentechAccount.retrieveAccount
                                    (this.frameworkBatch.getMerchantName());
        // Set the indicator of whether transactions can be closed on
        // this batch
        this.frameworkBatch.setCloseAllowed(true);
        // Purging a batch is not allowed
        this.frameworkBatch.setPurgeAllowed(false);
        // Set the indicator of whether transactions can be forced on
        // this batch
        this.frameworkBatch.setForceAllowed(true);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                                    "PaymentechBatch.PaymentechBatch()");
    }

    /**
     ** constructor used when recovering a batch
     */
    public PaymentechBatch(PaymentechCassette thisCassette, 
                           Batch aFrameworkBatch)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                     "PaymentechBatch.PaymentechBatch()");

        this.cassette = thisCassette;
        this.frameworkBatch = aFrameworkBatch;
        // Same lookup as the creation constructor. Here the close, purge and force flags are not
        // set; the persisted fields are loaded instead.
        this.cassetteAccount = PaymentechAccount.retrieveAccount
                                    (this.frameworkBatch.getMerchantName());
        // Loads creation date, RFR status, close flag and settlement mode from the stored row. A
        // missing row or an SQL error aborts construction with primary code 14.
        resurrectBatch();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                                    "PaymentechBatch.PaymentechBatch()");
    }

    /**
     ** return the reference to this item's Cassette
     */
    public Cassette cassette()
    {
       return cassette;
    }

    /**
     * Rebuild a cassette batch from its database record.
     */
    private void resurrectBatch()
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                     "PaymentechBatch.resurrectBatch()");

        // quotes in the values are doubled so they stay inside the SQL literals
        String sqlSelect = new StringBuffer(" SELECT * FROM ")
             .append(ETillArchive.geteTillDatabaseOwner())
             .append(".")
             .append("PaymentechBatch")
             .append(" WHERE ")
             .append("MerchantNumber")
             .append(" = '")
             .append(String.valueOf(frameworkBatch.getMerchantName()).replace("'", "''"))
             .append("' AND ")
             .append("BatchNumber")
             .append(" = '")
             .append(String.valueOf(frameworkBatch.getBatchNumber()).replace("'", "''"))
             .append("'")
             .toString();

        try                        
        {
            // A fresh archive per call. The finally block below ends the query even when the
            // missing-row abort is thrown from inside the try.
            ETillArchive database = new ETillArchive();
            try {
                if (Trace.isAnyoneTracing())
                    Trace.traceDatabaseRead("Paymentech",
                        new StringBuffer("\n").append(sqlSelect).toString());

                // Only the first row is read, because merchant number and batch number together
                // select this batch.
                ResultSet rs = database.beginQuery(sqlSelect);

                // The ETillAbortOperation thrown below is not an SQLException, so it passes the
                // catch block and reaches the caller after endQuery has run.
                if ( !(rs.next()) )
                {
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("Paymentech",
                                "PaymentechBatch Batch resurrection failed.\n"
                             + "\tPRC = 14\n"
                             + "\tSRC = 22001");

                    ErrorLog.logError
                         ("Paymentech",
                          MSG_BATCH_SELECT_BATCH_MISSING,
                          null, // no exception
                          frameworkBatch.getMerchantName(),
                          frameworkBatch.getBatchNumber());

                    // The abort carries primary code 14 and the batch-missing secondary code, the
                    // same pair that was just logged.
                    throw new ETillAbortOperation
                         ( (short) 14, 
                           SRC_BATCH_SELECT_BATCH_MISSING
                          );
                }

                this.creationDate = 
                        ETillArchive.readString(rs, "CreationDate");
                // RFRStatus and CloseRequested are stored as integers and narrowed to short here.
                // createRecord and updateRecord widen them back with new Integer.
                this.rfrStatus = 
                        ETillArchive.readInteger(rs, "RFRStatus").shortValue();
                this.closeRequested = 
                        ETillArchive.readInteger(rs, "CloseRequested").shortValue();
                // Assigned directly rather than through setSettlementMode, so the stored rfrStatus
                // read two statements above is not reset by the setter's derivation.
                this.settlementMode = 
                        ETillArchive.readInteger(rs, "SettlementMode");
            }
            finally {
                database.endQuery();
            }

        } // try JDBC
        catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechBatch SQLException caught.\n"
                     + "\tPRC = 14\n"
                     + "\tSRC = 22002");
                     
            ErrorLog.logError
                 ("Paymentech",
                  MSG_BATCH_SELECT_SQL_FAILURE, 
                  exception,
                  frameworkBatch.getMerchantName(),
                  frameworkBatch.getBatchNumber());
                
            // Any SQLException from the query or the reads maps to primary code 14 with the
            // select-failure secondary code.
            throw new ETillAbortOperation
                 ((short) 14, SRC_BATCH_SELECT_SQL_FAILURE);
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                                  "PaymentechBatch.resurrectBatch()");
    }

    /*
    ** SQL commands for database operations on BATCH table
    */

    private static String sqlInsert = new StringBuffer(" INSERT INTO ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("PaymentechBatch")
         .append(" (")
         .append("MerchantNumber")
         .append(", ")
         .append("BatchNumber")
         .append(", ")
         .append("CreationDate")
         .append(", ")
         .append("RFRStatus")
         .append(", ")
         .append("CloseRequested")
         .append(", ")
         .append("SettlementMode")
         .append(") VALUES (?, ?, ?, ?, ?, ?)")
         .toString();

    /**
     ** create the database record for this batch
     */
    public void createRecord(Connection connection)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                     "PaymentechBatch.createRecord()");
        try
        {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                    new StringBuffer("\n")
                         .append(sqlInsert)
                         .append("\n")
                         .append(toString())
                         .toString());

            // The connection comes from the caller. This method neither commits nor closes it, so
            // transaction control stays with whoever passed it in.
            PreparedStatement statement = connection.prepareStatement(sqlInsert);
            statement.clearParameters();

            // Placeholders are filled in the column order of sqlInsert: merchant, batch number,
            // creation date, RFR status, close flag, settlement mode. After six index++ steps the
            // index ends at 7.
            int index = 1;

            ETillArchive.addString(frameworkBatch.getMerchantName(), 
                statement, index++);
            ETillArchive.addString(frameworkBatch.getBatchNumber(), 
                statement, index++);
            ETillArchive.addString(creationDate,
                                   statement, index++);
            // The short fields are boxed into Integer because the column type is an integer and
            // ETillArchive.addInteger takes an Integer.
            ETillArchive.addInteger(new Integer(rfrStatus),
                                    statement, index++);
            ETillArchive.addInteger(new Integer(closeRequested),
                                    statement, index++);
            ETillArchive.addInteger(settlementMode, statement, index++);
           
            // The affected-row count is not checked. A duplicate key or any other database error
            // surfaces as the SQLException handled below.
            statement.executeUpdate();
            statement.close();
        }
        catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechBatch SQLException caught.\n"
                     + "\tPRC = 14\n"
                     + "\tSRC = 22003");
                     
            ErrorLog.logError
                 ("Paymentech",
                  MSG_BATCH_CREATE_SQL_FAILURE, 
                  exception,
                  frameworkBatch.getMerchantName(),
                  frameworkBatch.getBatchNumber());
                
            // Insert failures abort with primary code 14 and the create-failure secondary code,
            // after being logged with merchant and batch number.
            throw new ETillAbortOperation
                 ((short) 14, SRC_BATCH_CREATE_SQL_FAILURE);
        }
 
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                                  "PaymentechBatch.createRecord()");
    }

    /**
     * The four data columns come first in SET and the two key columns last in WHERE, so
     * updateRecord must bind values in that same order.
     */
    private static String sqlUpdate = new StringBuffer(" UPDATE ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("PaymentechBatch")
         .append(" SET ")
         .append("CreationDate")
         .append("= ?, ")
         .append("RFRStatus")
         .append("= ?, ")
         .append("CloseRequested")
         .append("= ?, ")
         .append("SettlementMode")
         .append("= ?  ")
         .append(" WHERE ")
         .append("MerchantNumber")
         .append(" = ? AND ")
         .append("BatchNumber")
         .append(" = ?")
         .toString();
    
    /**
     ** update the database record for this batch
     */
    public void updateRecord(Connection connection)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                     "PaymentechBatch.updateRecord()");
        try
        {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                    new StringBuffer("\n")
                         .append(sqlUpdate)
                         .append("\n")
                         .append(toString())
                         .toString());

            PreparedStatement statement = connection.prepareStatement
                     (sqlUpdate);
            statement.clearParameters();

            // Positions 1 to 4 take creation date, RFR status, close flag and settlement mode.
            // Positions 5 and 6 take the merchant and batch number keys.
            int index = 1;

            ETillArchive.addString(creationDate,
                                   statement, index++);
            ETillArchive.addInteger(new Integer(rfrStatus),
                                    statement, index++);
            ETillArchive.addInteger(new Integer(closeRequested),
                                    statement, index++);
            ETillArchive.addInteger(settlementMode, statement, index++);
            // The keys are bound last because they belong to the WHERE clause that follows the SET
            // list in sqlUpdate.
            ETillArchive.addString(frameworkBatch.getMerchantName(), 
                statement, index++);
            ETillArchive.addString(frameworkBatch.getBatchNumber(), 
                statement, index++);

            // The returned count is ignored, so when no row matches the key nothing changes and no
            // error is raised here.
            statement.executeUpdate();
            statement.close();
        }
        catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechBatch SQLException caught.\n"
                     + "\tPRC = 14\n"
                     + "\tSRC = 22004");
                     
            ErrorLog.logError
                 ("Paymentech",
                  MSG_BATCH_UPDATE_SQL_FAILURE, 
                  exception,
                  frameworkBatch.getMerchantName(),
                  frameworkBatch.getBatchNumber());

            // Update failures abort with primary code 14 and the update-failure secondary code.
            throw new ETillAbortOperation
                 ((short) 14, SRC_BATCH_UPDATE_SQL_FAILURE);
        }
  
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                                  "PaymentechBatch.updateRecord()");
    }

    /**
     * Removes only the row for this merchant and batch number pair. Both values are bound as
     * parameters in deleteRecord.
     */
    private static String sqlDelete = new StringBuffer(" DELETE FROM ")
         .append(ETillArchive.geteTillDatabaseOwner())
         .append(".")
         .append("PaymentechBatch")
         .append(" WHERE ")
         .append("MerchantNumber")
         .append(" = ? AND ")
         .append("BatchNumber")
         .append(" = ?")
         .toString();
    
    /**
     ** delete the database record for this batch
     */
    public void deleteRecord(Connection connection)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
                                   "PaymentechBatch.deleteRecord()");

        try
        {
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech",
                    new StringBuffer("\n")
                         .append(sqlDelete)
                         .append("\n")
                         .append(toString())
                         .toString());

            PreparedStatement statement = connection.prepareStatement
                     (sqlDelete);
            statement.clearParameters();

            // Fixed positions 1 and 2 match the two placeholders of sqlDelete.
            ETillArchive.addString(frameworkBatch.getMerchantName(), 
                statement, 1);
            ETillArchive.addString(frameworkBatch.getBatchNumber(), 
                statement, 2);

            statement.executeUpdate();
            statement.close();
        }
        catch (SQLException exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechBatch SQLException caught.\n"
                     + "\tPRC = 14\n"
                     + "\tSRC = 22005");
                     
            ErrorLog.logError
                 ("Paymentech",
                  MSG_BATCH_DELETE_SQL_FAILURE, 
                  exception,
                  frameworkBatch.getMerchantName(),
                  frameworkBatch.getBatchNumber());

            // Delete failures abort with primary code 14 and the delete-failure secondary code.
            throw new ETillAbortOperation
                 ((short) 14, SRC_BATCH_DELETE_SQL_FAILURE);
        }
 
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                                  "PaymentechBatch.deleteRecord()");
    }
    /**
     ** User reqest for a batch open.
     ** Paymentech does not allow this.
     **/
    public void batchOpen(BatchOpenRequest request, 
                          APIResponse response)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
                                   "PaymentechBatch.batchOpen()");

        if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred("Paymentech",
                                   "PaymentechBatch BatchOpen not allowed.\n"
                                 + "\tPRC = 55\n" 
                                 + "\tSRC = 0");

        // Every call ends here with primary code 55 and secondary code 0, and the response is
        // never filled. Batches for this cassette are opened only through the framework's own
        // path.
        throw new ETillAbortOperation
                   ((short) 55, (short) 0);
    }

    /**
     ** User reqested a Batch Close.  
     ** Gather the appropriate data and settle the batch with Paymentech.
     */
    public void batchClose(BatchCloseRequest request,
                           APIResponse response,
                           PaymentechPendingOperation pendingOp)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
                                   "PaymentechBatch.batchClose()");

        // If it is already closed, then there is no work to do                                   
        if (frameworkBatch.getCurrentState() == 4)
        {
           // State 4 is the closed state. Closing again reports primary code 11 and secondary code
           // 207 through the response instead of throwing, and each rejection in this method
           // reports that way.
           if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                  "PaymentechBatch BatchClose was requested but the "
                   + " batch is already closed\n\tPRC    = 11" 
                   + "\n\tSRC    = 207" 
                   + "\n\tState  = " + frameworkBatch.getCurrentState());
           response.setReturnCodes((short) 11, (short) 207);
           return;
        }

        // It is possible for the batch close to already be in progress.  
        if (frameworkBatch.getCurrentState() == 3 
            && pendingOp == null)
        {
           // State 3 with no pending operation means another close is running. When pendingOp is
           // non-null the call is taken as a continuation of that pending close and goes on to the
           // checks below.
           if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                  "PaymentechBatch BatchClose was requested but the "
                   + " batch is already in the process of being closed\n" 
                   + "\tPRC    = 11" 
                   + "\n\tSRC    = 207" 
                   + "\n\tState  = " + frameworkBatch.getCurrentState());
           response.setReturnCodes((short) 11, (short) 207);
           return;
        }

        // If there is another batch close in progress in the same paymentech 
        //   account, then return failure.
        if (cassetteAccount.getBatchInClosingState())
        {
           // Another batch of the same account is between settlement and RFR completion. Only one
           // close per account is let through while the flag is raised.
           if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                  "PaymentechBatch: BatchClose was requested but there "
                   + " is already a batch in the process of being closed\n" 
                   + "\tPRC    = 15" 
                   + "\n\tSRC    = 22022");
           response.setReturnCodes((short) 15, 
                                   SRC_BATCH_ANOTHER_BATCH_IN_CLOSING_STATE);
           return;
        }

        // If a close is requested but no transactions are in the batch,
        //   then return failure
        if (numberOfItems() == 0)
        {
           // numberOfItems retrieves each payment and credit, so an order that cannot be found or
           // an item that names another batch throws here, before any state is changed.
           if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                  "PaymentechBatch BatchClose was requested but the "
                   + " batch is empty\n" 
                   + "\tPRC    = 15" 
                   + "\n\tSRC    = 207");
           response.setReturnCodes((short) 15, (short) 207);
           return;
        }

        // Offline settlement reads neither FORCE nor $REISSUERFR, skips the 30-minute
        // authorization check, leaves closeRequested unchanged and reports success at once.
        if (settlementMode.intValue() == OFFLINE_SETTLEMENT) {
           performOfflineSettlement();
           response.setReturnCodes((short) 0, (short) 0);
        } else {

        // Read the command keywords, to determine if the FORCE flag is on.
        ParameterTable fwKeywords = request.getFrameworkKeywords();
        // FORCE comes from the framework keywords and defaults to false when absent. The reissue
        // flag below is read only from protocol data and stays false when there is none.
        Boolean force = (Boolean)fwKeywords.get("FORCE", new Boolean(false));

        // Read the protocol data, to determine if a reissue RFR is being requested
        //   (the only way to specify a reissue is in the protocol data)
        ParameterTable protocolData = request.getProtocolData();
        Boolean reissueRFR = new Boolean(false);
        if (protocolData != null) {
            reissueRFR = (Boolean)protocolData.get("$REISSUERFR", new Boolean(false));
        }
            
        // Both Booleans are unboxed for the comparison. A request carrying both flags is refused
        // before either one is acted on.
        if (force == true && reissueRFR == true) {
           if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                   "PaymentechBatch: Both FORCE flag and "
                       + "ReissueRFR flag were specified on BatchClose \n" 
                       + "\tPRC    = 15" 
                       + "\n\tSRC    = 22023");

           response.setReturnCodes((short) 15, SRC_BATCH_CANNOT_SPECIFY_BOTH_FORCE_AND_REISSUERFR);
           return;
        }

        if (reissueRFR == true) {
            // A reissue is allowed only after the RFR step ended without a usable response: file
            // never available, request or response format error, or communication retries
            // exhausted.
            boolean noRFRResponseReceived = (rfrStatus == FILE_NOT_AVAILABLE_ATTEMPTS_EXHAUSTED || 
                                             rfrStatus == REQUEST_FORMAT_ERROR ||
                                             rfrStatus == RESPONSE_FORMAT_ERROR ||
                                             rfrStatus == COMMUNICATION_ERROR_ATTEMPTS_EXHAUSTED);
            if (noRFRResponseReceived) {
               // The batch goes back to state 3 with status 0 and the account flag raised, as on a
               // normal close, but settlement is skipped and only the RFR work item is queued.
               // This path stages nothing on the commit point.
               frameworkBatch.setCurrentState(3);
               frameworkBatch.setBatchStatus((short) 0);
               cassetteAccount.setBatchInClosingState(true);
               createRFRWorkItem(request);
               response.setReturnCodes((short) 0, (short) 0);
               return;

            } else {
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech",
                        "PaymentechBatch: Cannot re-issue RFR\n" 
                            + "\tPRC    = 15" 
                            + "\n\tSRC    = 22024");

                // Any other RFR status, such as one that is still pending or already complete,
                // refuses the reissue with the cannot-reissue code.
                response.setReturnCodes((short) 15, SRC_BATCH_CANNOT_REISSUE_RFR);
                return;
            }
        }

        // A forced close never calls settleBatch. It marks the batch and its items closed locally
        // and leaves rfrStatus and closeRequested as they are.
        if (force == true) {
            // A forced close is accepted only while the batch is pending deposit
            //   or was declined by the processor

            if (! (frameworkBatch.getCurrentState() == 1 || frameworkBatch.getBatchStatus() == 2)) 
            {
               // Accepted when the state is 1, or when the status is 2 whatever the state. For
               // example, state 3 with status 2 passes, while state 3 with status 0 is refused
               // with the cannot-be-force-closed code.
               if (Trace.isAnyoneTracing())
                   Trace.traceErrorOccurred("Paymentech",
                       "PaymentechBatch: FORCE flag was specified on BatchClose" 
                           + " but the batch is not in a valid state.\n" 
                           + "\tPRC    = 15" 
                           + "\n\tSRC    = 22021" 
                           + "\n\tState  = " + frameworkBatch.getCurrentState()
                           + "\n\tStatus = " + frameworkBatch.getBatchStatus());

               response.setReturnCodes((short) 15, SRC_BATCH_CANNOT_BE_FORCE_CLOSED);
               return; // close not accepted
            }

            // The state is set to 4 before the payments and credits are closed. The time closed is
            // then recorded and the batch staged for update, but no commit happens in this method.
            frameworkBatch.setCurrentState(4);
            cassetteAccount.setBatchInClosingState(false);
            closePayments(); // set the payment as deposited
            closeCredits(); // set the credit as refunded

            frameworkBatch.setTimeClosed(Supervisor.getTimestamp(System.currentTimeMillis()));
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
            response.setReturnCodes((short) 0, (short) 0);
            return;
        }

        // After an online attempt the finally block below leaves closeRequested at 1. A later
        // plain close is then accepted only if the attempt returned the batch to state 1. For
        // example, a batch still in state 3 awaiting RFR is refused here.
        if (closeRequested() == BATCH_CLOSE_REQUESTED && frameworkBatch.getCurrentState() != 1)
        {
           if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                   "PaymentechBatch: Requesting a BatchClose without FORCE flag or "
                       + "reissueRFR flag, but a settlement file has already been sent.\n" 
                   + "\tPRC    = 15" 
                   + "\n\tSRC    = 22025");

           response.setReturnCodes((short) 15, SRC_BATCH_SETTLEMENT_FILE_ALREADY_SENT);
           return;
        }

        // Check if we are going to apply the 30 minute authorization check
        String noAuthCheck = System.getProperty("eTill.paymentechNoAuthCheck");
        // The property is read on every call, and only the exact string "1" skips the check. Any
        // other value, or no value, applies it.
        if (noAuthCheck != null && noAuthCheck.equals("1"))
        {
            if (Trace.isAnyoneTracing())
                Trace.traceDebug("Paymentech", "Bypassing " +
                     (THIRTY_MINUTES_IN_MILLISECS/60000) + 
                     " minute authorization check");
        }
        else
        {
            // Check that the authorization data is at least 30 minutes old
            if (!authorizationsReadyForSettlement())
            {
                // The trace derives the minute count as 1,800,000 divided by 60,000, which gives
                // 30.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech",
                       "PaymentechBatch BatchClose was requested but there "
                           + " are authorizations less than " + (THIRTY_MINUTES_IN_MILLISECS/60000) + " minutes old.\n" 
                       + "\tPRC    = 15" 
                       + "\n\tSRC    = 22020");
        
                response.setReturnCodes((short) 15, SRC_BATCH_NOT_READY_FOR_SETTLEMENT);
                return;
            }
        }
        
        // A null pendingOp marks a first attempt. logAttempt then creates a new record, while a
        // non-null one has its retry information updated.
        this.pendingOperation = pendingOp;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
        // The date is formatted with Locale.US so the six digits do not depend on the server's
        // default locale.
        this.creationDate = dateFormat.format(new Date());

        // Set the batch and account state to closing
        frameworkBatch.setCurrentState(3);
        frameworkBatch.setBatchStatus((short) 0);
        // logAttempt, called next, commits these closing values together with the
        // pending-operation record before settleBatch is called.
        cassetteAccount.setBatchInClosingState(true);

        // log the attempt to Paymentech    
        logAttempt(cassetteAccount, frameworkBatch, request);
    
        // settle the batch    
        try 
        {
            // settleBatch returns a short code. Zero means the batch settled, listed communication
            // codes may be retried, and every other value falls to one of the failure branches.
            short returnCode = cassetteAccount.settleBatch(request, this);

            switch (returnCode)
            {
               case 0:
                  {
                      // On success the state stays 3. It changes only when one of the RFR handlers
                      // later reports the outcome.
                      response.setReturnCodes((short) 0, (short) 0);

                      // Since the batch settled successfully, delete the 
                      // item we created to track the pending operation, then
                      // add a PendingOperation item to track the RFR processing. 
                      Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
                      pendingOperation = null;
                      // logRFRAttempt commits the new RFR record, so it exists in the database
                      // before the RFR request is queued on the next statement.
                      logRFRAttempt(cassetteAccount, frameworkBatch, request);

                      // Now, try to perform the RFR processing immediately.
                      pendingRFROperation.addRFRRequestToTimerQueue(this);

                      // Do not change the current state of the batch at this point. Once
                      // the RFR processing is complete, the current state will be set
                      // to CLOSED.
                  }
                  break;

               case SRC_NO_RESPONSE_TO_REQUEST_RETRIES_EXHAUSTED:
               case SRC_WRITE_FAILED_TO_PAYMENTECH_HOST:
               case SRC_SOCKET_READ_FAILED:
               case SRC_OPERATION_INTERRUPTED_BY_CASSETTE_SHUTDOWN:
               case SRC_PAYMENTECHLLP_NETWORKING_IS_STOPPED:
               case SRC_PAYMENTECHLLP_PROTOCOL_UNEXPECTED_BYTE_VALUE_RECEIVED:
               case SRC_PAYMENTECHLLP_PROTOCOL_READ_TIMEOUT_EXPIRED:
                  {
                       // addOperationToTimerQueue decides whether another attempt is allowed. When
                       // it refuses, it has already staged the record's deletion, as the comment
                       // below notes.
                       boolean retry = pendingOperation.addOperationToTimerQueue();

                       if (retry) {
                           // Primary code 1 with secondary code 207 tells the caller the close
                           // will be retried. pendingOperation is kept so the retry updates the
                           // same record through logAttempt.
                           response.setReturnCodes 
                                   ((short) 1, (short) 207);

                           if (Trace.isAnyoneTracing()) 
                               Trace.traceErrorOccurred("Paymentech", 
                                   "PaymentechBatch: "
                                    + " Batch settlement communication error occurred. "
                                    + "The operation will be retried later.  \n" 
                                    + "\tPRC = 1" 
                                    + "\n\tSRC = 207"
                                    + "\n\tPaymentechNetworkException returnCode = " + returnCode);

                       } else {

                           // With retries used up, the caller gets primary code 12 and the actual
                           // network secondary code.
                           response.setReturnCodes 
                                   ((short) 12, returnCode);
                           // addOperationToTimerQueue has queued the pending record's delete.
                           pendingOperation = null;

                           if (Trace.isAnyoneTracing()) 
                               Trace.traceErrorOccurred("Paymentech", 
                                   "PaymentechBatch: "
                                    + " Batch settlement communication error occurred. \n" 
                                    + "\tPRC = 12" 
                                    + "\n\tSRC = " + returnCode);
                       }

                       // In both the retry and give-up cases the batch returns to state 1 and the
                       // account flag is lowered. Because state is 1, the check on closeRequested
                       // above still admits the next plain close.
                       frameworkBatch.setCurrentState(1);
                       cassetteAccount.setBatchInClosingState(false);
                  }
                  break;

               case SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST:
                  {
                      // A connect failure is not retried. The batch returns to pending deposit and
                      // the settlement record is staged for deletion.
                      frameworkBatch.setCurrentState(1);
                      cassetteAccount.setBatchInClosingState(false);
                      response.setReturnCodes((short) 12, SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST);

                      if (Trace.isAnyoneTracing())
                          Trace.traceErrorOccurred("Paymentech",
                           "PaymentechBatch: "
                            + " Batch settlement connection failure. \n" 
                            + "\tPRC = 12" 
                            + "\n\tSRC = 30001");

                      Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
                      pendingOperation = null;
                  }
                  break;

               case SRC_PAYMENTECH_PACKET_FORMAT_ERROR:
                  {
                      // A packet format error is reported as primary code 15 and is not retried.
                      // The record is deleted just as in the connect-failure case.
                      frameworkBatch.setCurrentState(1);
                      cassetteAccount.setBatchInClosingState(false);
                      response.setReturnCodes((short) 15, SRC_PAYMENTECH_PACKET_FORMAT_ERROR);

                      if (Trace.isAnyoneTracing())
                          Trace.traceErrorOccurred("Paymentech",
                           "PaymentechBatch: "
                            + " Batch settlement message format error. \n" 
                            + "\tPRC = 15" 
                            + "\n\tSRC = 30010");

                      Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
                      pendingOperation = null;
                  }
                  break;

               default:  // we have an unexected return code.  It shouldn't happen.
                  {
                      // For any unlisted code the batch returns to state 1 with primary code 15
                      // and secondary code 4. This branch leaves pendingOperation as it is.
                      frameworkBatch.setCurrentState(1);
                      cassetteAccount.setBatchInClosingState(false);

                      response.setReturnCodes
                              ((short) 15, (short) 4);

                      if (Trace.isAnyoneTracing()) 
                          Trace.traceErrorOccurred("Paymentech", 
                                   "PaymentechBatch: "
                                   + "BatchClose received an unexpected return code. \n" 
                                   + "\tPRC = 15" 
                                   + "\n\tSRC = 4");
                  }
                  break;
            }
         }
         catch (ETillAbortOperation e) 
         {
            // Abort codes raised inside settleBatch or the success branch are copied straight into
            // the response, and the settlement record is staged for deletion.
            response.setReturnCodes
                    (e.getPrimaryRC(), e.getSecondaryRC());

            if (Trace.isAnyoneTracing()) 
                Trace.traceErrorOccurred("Paymentech", 
                             "PaymentechBatch: "
                             + " Batch Close received an unexpected return code. \n" 
                             + "\tPRC = " + e.getPrimaryRC()
                             + "\n\tSRC = " + e.getSecondaryRC());

            Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
            pendingOperation = null;
         }
         finally 
         {
             // Runs after every call that reached settleBatch, whatever the outcome. That is why a
             // batch left outside state 1 later refuses a close without FORCE or reissue.
             setCloseRequested((short) BATCH_CLOSE_REQUESTED);
             Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
         }
       }

       // Reached by both the offline path and an online path that did not return early.
       if (Trace.isAnyoneTracing())
           Trace.traceFunctionExit("Paymentech", "PaymentechBatch.batchClose()");
   }

    /**
     **  Offline settlement: nothing is sent to Paymentech, so set
     **  the batch to closed and close its payments and credits
     **/
    private void performOfflineSettlement()
        throws ETillAbortOperation 
    {
        // No RFR exists in offline mode, so the RFR status becomes NOT_APPLICABLE. The account
        // closing flag is never raised on this path, so it is not lowered either.
        frameworkBatch.setCurrentState(4);
        closePayments(); // set the payment as deposited
        closeCredits();  // set the credit as refunded
        // Status 1 is the same value processRFRResponse sets when every item deposits, so offline
        // batches look like successfully settled ones.
        frameworkBatch.setBatchStatus((short) 1);

        frameworkBatch.setTimeClosed(Supervisor.getTimestamp(System.currentTimeMillis()));
        this.rfrStatus = NOT_APPLICABLE;
        // Staged only. batchClose does not commit after calling this, so the commit is left to the
        // caller's commit point.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
    }

    /**
     ** Queue a work item that re-issues the RFR request for this batch.
     */
    private void createRFRWorkItem(BatchCloseRequest request)
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.createRFRWorkItem");

        try { 
            // The work item gets both the original close request and this batch, so the RFR
            // response can be delivered back to this object's handlers.
            PaymentechRFRWorkItem workItem = new PaymentechRFRWorkItem(request, this);
            Supervisor.addItemToServiceQueue(workItem);

        } catch (ETillAbortOperation e) {
            // This method declares no checked exceptions, so the abort is rethrown as an
            // ETillCassetteException, which must be unchecked. Its message keeps both return
            // codes.
            throw new ETillCassetteException
                ("PaymentechPendingWorkItem.createRFRWorkItem: caught ETillAbortOperation prc="
                 + (new Integer(e.getPrimaryRC())).toString()
                 + ", src=" + (new Integer(e.getSecondaryRC())).toString());
       }

       if (Trace.isAnyoneTracing())
           Trace.traceFunctionExit("Paymentech", "PaymentechBatch.createRFRWorkItem");
    }

    /**
     **  A Deposit has occurred.  Go through all the
     **  payments in the batch and set them to DEPOSITED.
     **/
    private void closePayments()
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.closePayments()");

        // Each key is resolved through retrieveBatchPayment. If a lookup throws partway, the
        // payments already closed stay closed and the rest are not.
        Enumeration keyList = frameworkBatch.getPaymentList();

        while (keyList.hasMoreElements() )
        {
           TransactionKey key = (TransactionKey) keyList.nextElement();

           Payment frameworkPayment = retrieveBatchPayment(key);

           Order frameworkOrder = frameworkPayment.getOrder();
           // The cast requires the order's cassette order to be a PaymentechOrder. Any other type
           // raises ClassCastException.
           PaymentechOrder cassetteOrder = (PaymentechOrder)frameworkOrder.getCassetteOrder();
           // Setting the payment to deposited is left entirely to the order object.
           cassetteOrder.closePayment(frameworkPayment);
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.closePayments()");
    }

    /**
     *  A refund has occurred.  Go through all the
     *  credits in the batch and set them to REFUNDED.
     **/
    private void closeCredits()
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.closeCredits()");

        // Same walk as closePayments over the credit keys. Each credit's closing is left to its
        // PaymentechOrder.
        Enumeration keyList = frameworkBatch.getCreditList();

        while ( keyList.hasMoreElements() )
        {
            TransactionKey key = (TransactionKey) keyList.nextElement();
            Credit frameworkCredit  = retrieveBatchCredit(key);

            Order frameworkOrder = frameworkCredit.getOrder();
            PaymentechOrder cassetteOrder = (PaymentechOrder)frameworkOrder.getCassetteOrder();
            cassetteOrder.closeCredit(frameworkCredit);
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.closeCredits()");
    }

    /**
     ** Iterate through all the payments in the batch and
     **    adjust the remittance amount according to the
     **    values we got back in the Remittance File Response
     ** Return true if all payments were successfully processed. Otherwise,
     **     return false.
     */
    private boolean processPaymentResponses(PaymentechRFRResponse rfrResponse)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.processPaymentResponses()");

        // The initial true is overwritten on every pass, so only result carries information out of
        // the loop.
        boolean paymentDeposited = true;
        boolean result = true;
        Enumeration keyList = frameworkBatch.getPaymentList();

        while (keyList.hasMoreElements())
        {
            TransactionKey key = (TransactionKey) keyList.nextElement();
            Payment frameworkPayment = retrieveBatchPayment(key);
            PaymentechPayment cassettePayment = (PaymentechPayment) 
                   (frameworkPayment.getCassetteTransaction());

            // The loop does not stop after a failure, so each payment is updated from the
            // response. For example, outcomes true, false, true give false. An empty payment list
            // gives true.
            paymentDeposited = cassettePayment.update(rfrResponse);
            if (paymentDeposited == false) 
            {
                result = false;
            }
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.processPaymentResponses()");

        return result;
    }

    /**
     ** Iterate through all the credits in the batch and
     **    adjust the remittance amount according to the
     **    values we got back in the Remittance File Response
     **  Return true if all credits were successfully processed. Otherwise,
     **     returns false.
     */
    private boolean processCreditResponses(PaymentechRFRResponse rfrResponse)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.processCreditResponses()");

        boolean refundDeposited = true;
        boolean result = true;
        Enumeration keyList = frameworkBatch.getCreditList();

        while (keyList.hasMoreElements())
        {
            TransactionKey key = (TransactionKey) keyList.nextElement();
            Credit frameworkCredit = retrieveBatchCredit(key);
            PaymentechCredit cassetteCredit = (PaymentechCredit) 
                       (frameworkCredit.getCassetteTransaction());

            // As with payments, each credit is updated even after one fails, and an empty credit
            // list yields true.
            refundDeposited = cassetteCredit.update(rfrResponse);
            if (refundDeposited == false) 
            {
                result = false;
            }
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.processCreditResponses()");

        return result;

    }

    /**
     ** Return true if every payment in the batch was authorized
     **    at least 30 minutes ago.
     */
    private boolean authorizationsReadyForSettlement()
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.authorizationsReadyForSettlement()");

        boolean result = true;
        // The clock is read once, so every payment is measured against the same instant.
        long currentTime = System.currentTimeMillis();
        Enumeration keyList = frameworkBatch.getPaymentList();

        while (keyList.hasMoreElements())
        {
            TransactionKey key = (TransactionKey) keyList.nextElement();
            Payment frameworkPayment = retrieveBatchPayment(key);
            PaymentechPayment cassettePayment = (PaymentechPayment) 
                   (frameworkPayment.getCassetteTransaction());

            // A payment is ready when its authorization time plus 1,800,000 ms is at most the
            // current time. For example, authorized at 1,000,000 and checked at 2,500,000, it is
            // not ready, because 2,800,000 is greater; checked at 2,800,000, it is ready. Credits
            // are not checked.
            if (cassettePayment.getAuthResponseTime() + THIRTY_MINUTES_IN_MILLISECS > currentTime)
            {
                result = false;
            }
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.authorizationsReadyForSettlement()");

        return result;
    }

    /**
     *  Process the RFR response. If all payments and credits had a successful payment
     *    or refund, then the batch will be considered CLOSED. If any payment or refund
     *    is unsucusessful, then the batch will go back to the PENDING_DEPOSIT state.
     */
    public void processRFRResponse(PaymentechRFRResponse rfrResponse,
                                   boolean isPendingWorkItem)
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.processRFRResponse()");

        try {
            // Process the RFR Response for the payments and credits.
            boolean paymentsOK = processPaymentResponses(rfrResponse);
            // Both calls run before the test below, so credits are updated from the response even
            // when some payment failed.
            boolean creditsOK = processCreditResponses(rfrResponse);

            if (paymentsOK && creditsOK)
            {
                // On full success the time closed is recorded first, then the batch moves to state
                // 4, the account flag is lowered, the status becomes 1 and the batch leaves the
                // service queue. Only then are the items closed.
                frameworkBatch.setTimeClosed(Supervisor.getTimestamp(System.currentTimeMillis()));
                frameworkBatch.setCurrentState(4);
                cassetteAccount.setBatchInClosingState(false);

                frameworkBatch.setBatchStatus((short) 1);
                // batch is closed so we can now delete the work from the service queue
                Supervisor.removeBatch(frameworkBatch);

                closePayments(); // set the payment as deposited
                closeCredits(); // set the credit as refunded
            } else {

                // There was a deposit failure.  Mark the batch as declined
                //   by the processor.
                frameworkBatch.setCurrentState(1);
                cassetteAccount.setBatchInClosingState(false);
                // A batch left in state 1 with status 2 meets the condition under which a later
                // FORCE close is accepted.
                frameworkBatch.setBatchStatus((short) 2);
            }

            // Set on both outcomes. From here on batchClose refuses a reissue, because
            // RFR_COMPLETE is not one of its accepted statuses.
            this.rfrStatus = RFR_COMPLETE;

            // Remove the item we added to the service queue, for RFR processing 
            if (isPendingWorkItem) {
                // Only a call that comes from the pending work item owns pendingRFROperation. A
                // direct call leaves the record alone.
                Supervisor.getThreadCommitPoint().addToDeleteList(pendingRFROperation);
                pendingRFROperation = null;
            }
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
            // The commit persists the batch changes and any record deletion together. The catch
            // below logs and returns without committing or rethrowing.
            Supervisor.getThreadCommitPoint().commit();

         } catch (ETillAbortOperation e) {
             // The pending operation is not deleted here.
              if (Trace.isAnyoneTracing())
                  Trace.traceErrorOccurred("Paymentech",
                           "PaymentechBatch: " +
                           "Unexpected error occurred while processing RFR Response. \n" 
                           + "\tPRC = 15"
                           + "\n\tSRC = 4");

              // Logged without an exception object, so only the message with merchant and batch
              // number records the failure.
              ErrorLog.logError("Paymentech", MSG_BATCH_RFR_PROCESSING_ERROR, null, frameworkBatch.getMerchantName(), frameworkBatch.getBatchNumber());
         }

         if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.processRFRResponse()");
    }

    /**
     **  There is no Remittance File Response yet. Retry later if possible,
     **    otherwise put the batch back to pending deposit.
     */
    public void noRFRDataAvailable(boolean isPendingWorkItem)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.noRFRDataAvailable()");

        if (isPendingWorkItem) {
            // The requeue decision rests with the RFR record. When it allows a retry the batch
            // stays in state 3 with the account flag raised while it waits.
            boolean retry = pendingRFROperation.addRFRRequestToTimerQueue(this);

            if (retry) {

                // The retry information is updated and staged so the attempt count stored in the
                // database follows each requeue.
                pendingRFROperation.updateRetryInfo();
                Supervisor.getThreadCommitPoint().addToUpdateList(pendingRFROperation);
                // FILE_NOT_AVAILABLE is not among the reissue statuses, so a reissue request is
                // refused while retries are still pending.
                this.rfrStatus = FILE_NOT_AVAILABLE;

            } else {

                // No retry is possible, so put the batch back to pending deposit
                frameworkBatch.setCurrentState(1);
                cassetteAccount.setBatchInClosingState(false);
                frameworkBatch.setBatchStatus((short) 2);
                // The exhausted status is one that batchClose accepts for a reissue. State 1 with
                // status 2 also admits a FORCE close.
                this.rfrStatus = FILE_NOT_AVAILABLE_ATTEMPTS_EXHAUSTED;

                // If there was no more retry indicated, then delete the item
                //   fron the service queue
                Supervisor.getThreadCommitPoint().addToDeleteList(pendingRFROperation);
                pendingRFROperation = null;
            }
        } else {
            // A call not made from the pending work item gets no retry. The batch goes straight to
            // the exhausted outcome, and pendingRFROperation is left untouched.
            frameworkBatch.setCurrentState(1);
            cassetteAccount.setBatchInClosingState(false);
            frameworkBatch.setBatchStatus((short) 2);
            this.rfrStatus = FILE_NOT_AVAILABLE_ATTEMPTS_EXHAUSTED;
        }

        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);

        // Commits the batch update together with any staged record update or deletion.
        Supervisor.getThreadCommitPoint().commit();

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.noRFRDataAvailable()");
    }

    /**
     *  If there is a format error, then log it
     *    and set the batch back to pending deposit.
     *  'requestFormatError' will be true if the Paymentech format error
     *   relates to the request formatting, and 'false' if it relates to
     *   the response formatting.
     */
    public void rfrFormatError(boolean requestFormatError, 
                               boolean isPendingWorkItem)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.rfrFormatError()");

        if (requestFormatError) {
            // Both format statuses are accepted later for a reissue, so the RFR can be requested
            // again without settling again.
            this.rfrStatus = REQUEST_FORMAT_ERROR;
        } else {
            this.rfrStatus = RESPONSE_FORMAT_ERROR;
        }

        frameworkBatch.setCurrentState(1);
        cassetteAccount.setBatchInClosingState(false);
        // Status 0 here, where a missing file sets status 2. The batch is back in state 1, which a
        // FORCE close accepts regardless of status.
        frameworkBatch.setBatchStatus((short) 0);
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
 
        // The error log receives merchant and batch number but no exception, because the format
        // fault was reported by flag.
        ErrorLog.logError("Paymentech", MSG_BATCH_RFR_FORMAT_ERROR, null, frameworkBatch.getMerchantName(), frameworkBatch.getBatchNumber());

        // Remove the item we added to the service queue, for RFR processing 
        if (isPendingWorkItem) {
            Supervisor.getThreadCommitPoint().addToDeleteList(pendingRFROperation);
            pendingRFROperation = null;
        }
        // Commits the batch update and, for work-item calls, the deletion of the RFR record in one
        // step.
        Supervisor.getThreadCommitPoint().commit();

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.rfrFormatError()");
    }

    /**
     *  If there is a communications failure, then retry later if
     *    possible, otherwise set the batch back to pending deposit.
     */
    public void rfrCommsFailure(boolean isPendingWorkItem)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.rfrCommsFailure()");

        if (isPendingWorkItem) {
            // Same retry scheme as noRFRDataAvailable. While retries remain, the batch stays
            // closing with the account flag raised.
            boolean retry = pendingRFROperation.addRFRRequestToTimerQueue(this);

            if (retry) {

                pendingRFROperation.updateRetryInfo();
                Supervisor.getThreadCommitPoint().addToUpdateList(pendingRFROperation);
                // COMMUNICATION_ERROR is not among the statuses batchClose accepts for a reissue.
                this.rfrStatus = COMMUNICATION_ERROR;

            } else {

                // No retry is possible, so put the batch back to pending deposit
                frameworkBatch.setCurrentState(1);
                cassetteAccount.setBatchInClosingState(false);
                frameworkBatch.setBatchStatus((short) 0);
                // The exhausted communication status is accepted for a reissue. The status value 0
                // also leaves the batch open to a FORCE close through state 1.
                this.rfrStatus = COMMUNICATION_ERROR_ATTEMPTS_EXHAUSTED;

                // If there was no more retry indicated, then delete the item
                //   fron the service queue
                Supervisor.getThreadCommitPoint().addToDeleteList(pendingRFROperation);
                pendingRFROperation = null;
            }
        } else {
            frameworkBatch.setCurrentState(1);
            cassetteAccount.setBatchInClosingState(false);
            frameworkBatch.setBatchStatus((short) 0);
            // A direct call sets COMMUNICATION_ERROR, not the exhausted status. Unlike the
            // exhausted work-item case, this value is not one that the reissue check accepts.
            this.rfrStatus = COMMUNICATION_ERROR;
        }

        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
        // Commits the batch changes together with any staged retry update or record deletion.
        Supervisor.getThreadCommitPoint().commit();

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.rfrCommsFailure()");
    }

    /**
     *  If the input merchantOrderNumber matches to
     *    a payment or credit in the batch, then return true.
     *  
     */
    public boolean transactionInBatch(String merchantOrderNumber)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.transactionInBatch()");

        // Payments are scanned before credits, and the first match returns at once. Every item is
        // fully retrieved, so a broken key throws before a match further on can be found.
        boolean inBatch = false;
        Enumeration keyList = frameworkBatch.getPaymentList();

        while (keyList.hasMoreElements() )
        {
            TransactionKey key = (TransactionKey) keyList.nextElement();
            Payment frameworkPayment = retrieveBatchPayment(key);
            PaymentechPayment cassettePayment = (PaymentechPayment) 
                frameworkPayment.getCassetteTransaction();

            // The comparison is an exact, case-sensitive String.equals against the cassette
            // payment's merchant order number.
            if (cassettePayment.getMerchantOrderNumber().equals(merchantOrderNumber))
            {
                inBatch = true;
                return inBatch;
            }
        }

        keyList = frameworkBatch.getCreditList();

        while (keyList.hasMoreElements() )
        {
            TransactionKey key = (TransactionKey) keyList.nextElement();
            Credit frameworkCredit = retrieveBatchCredit(key);
            PaymentechCredit cassetteCredit = (PaymentechCredit) 
                frameworkCredit.getCassetteTransaction();

            // Credits are compared the same way once no payment matched.
            if (cassetteCredit.getMerchantOrderNumber().equals(merchantOrderNumber))
            {
                inBatch = true;
                return inBatch;
            }
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", "PaymentechBatch.transactionInBatch()");
        // False only after every payment and every credit was retrieved and compared without a
        // match.
        return inBatch;
    }

    /**
     ** Paymentech does not allow purging a batch.
     */
    public void batchPurge(BatchPurgeRequest request, 
                           APIResponse response)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.batchPurge()");

        if (Trace.isAnyoneTracing())
	    Trace.traceErrorOccurred("Paymentech",
                                   "PaymentechBatch BatchPurge not allowed.\n"
                                 + "\tPRC = 55\n" 
                                 + "\tSRC = 0");

        // Every call ends with primary code 55 and secondary code 0, matching the framework flag
        // set to disallow purge in the creation constructor.
        throw new ETillAbortOperation
                   ((short) 55, (short) 0);
    }

    /**
     ** 
     ** return the framework batch object
     */
    public Batch getFrameworkBatch()
    {
        return frameworkBatch;
    }

    /**
     ** retrieve the payment object referenced by the TransactionKey object,
     ** using common base class for all the Transaction.
     */
    public Payment retrieveBatchPayment(TransactionKey key)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                     "PaymentechBatch.retrieveBatchPayment()");

        // The order is found from the batch's merchant name and the key's order number. The
        // payment is then looked up inside that order.
        Order frameworkOrder = Supervisor.retrieveOrder
             (frameworkBatch.getMerchantName(), key.getOrderNumber());

        if (frameworkOrder == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                      "PaymentechBatch Payment's order cannot be retrieved.\n"
                     +"\tPRC = 15"
                     +"\n"
                     +"\tSRC = 22006");

            // Each of the three failures logs the same four inserts, in this order: merchant,
            // batch number, order number, transaction number.
            Vector inserts = new Vector();            
            inserts.addElement(frameworkBatch.getMerchantName());
            inserts.addElement(frameworkBatch.getBatchNumber());
            inserts.addElement(key.getOrderNumber());
            inserts.addElement(key.getTransactionNumber());

            ErrorLog.log("Paymentech",
                         MSG_BATCH_NULL_ORDER_FOR_PAYMENT,
                         inserts);             

            // ETillCassetteException is not in this method's throws clause, so it is unchecked. It
            // carries the looked-up message text rather than return codes.
            throw new ETillCassetteException
                 (ErrorLog.lookupMessage("Paymentech",
                                         MSG_BATCH_NULL_ORDER_FOR_PAYMENT,
                                         inserts));
        }

        // The key's transaction number picks the payment within the order. A null result is
        // treated as an error below.
        Payment frameworkPayment = frameworkOrder.getPayment
                (key.getTransactionNumber());

        if (frameworkPayment == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                          "PaymentechBatch Payment cannot be retrieved.\n"
                     +"\tPRC = 15"
                     +"\n"
                     +"\tSRC = 22007");

            Vector inserts = new Vector();
            inserts.addElement(frameworkBatch.getMerchantName());
            inserts.addElement(frameworkBatch.getBatchNumber());
            inserts.addElement(key.getOrderNumber());
            inserts.addElement(key.getTransactionNumber());

            ErrorLog.log("Paymentech",
                         MSG_BATCH_NULL_PAYMENT,
                         inserts);             

            throw new ETillCassetteException
                 (ErrorLog.lookupMessage("Paymentech",
                                         MSG_BATCH_NULL_PAYMENT,
                                         inserts));
        }
        else
        {
            // The payment must record this batch's number. A key whose payment names a different
            // batch is refused, so callers never act on another batch's payment.
            if (!frameworkPayment.getBatchNumber().equals(
                 frameworkBatch.getBatchNumber() ) )
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech",
                          "PaymentechBatch Payment contains different "
                         +"batch number.\n"
                         +"\tPRC = 15"
                         +"\n"
                         +"\tSRC = 22008");

                Vector inserts = new Vector();
                inserts.addElement(frameworkBatch.getMerchantName());
                inserts.addElement(frameworkBatch.getBatchNumber());
                inserts.addElement(key.getOrderNumber());
                inserts.addElement(key.getTransactionNumber());

                ErrorLog.log("Paymentech",
                             MSG_BATCH_BAD_BATCH_IN_PAYMENT,
                             inserts);

                throw new ETillCassetteException
                   (ErrorLog.lookupMessage("Paymentech",
                                           MSG_BATCH_BAD_BATCH_IN_PAYMENT,
                                           inserts));
            }
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                                    "PaymentechBatch.retrieveBatchPayment()");

        return frameworkPayment;
    }

    /**
     ** retrieve the credit object referenced by the TransactionKey object,
     ** using common base class for all the Transaction.
     */
    public Credit retrieveBatchCredit(TransactionKey key)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                     "PaymentechBatch.retrieveBatchCredit()");

        // Same three checks as retrieveBatchPayment, applied to credits with their own message and
        // secondary codes.
        Order frameworkOrder = Supervisor.retrieveOrder
             (frameworkBatch.getMerchantName(), key.getOrderNumber());

        if (frameworkOrder == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechBatch Credit's order cannot be retrieved.\n"
                     +"\tPRC = 15"
                     +"\n"
                     +"\tSRC = 22009");

            Vector inserts = new Vector();
            inserts.addElement(frameworkBatch.getMerchantName());
            inserts.addElement(frameworkBatch.getBatchNumber());
            inserts.addElement(key.getOrderNumber());
            inserts.addElement(key.getTransactionNumber());

            ErrorLog.log("Paymentech",
                         MSG_BATCH_NULL_ORDER_FOR_CREDIT,
                         inserts);             

            throw new ETillCassetteException
                 (ErrorLog.lookupMessage("Paymentech",
                                         MSG_BATCH_NULL_ORDER_FOR_CREDIT,
                                         inserts));
        }

        Credit frameworkCredit = frameworkOrder.getCredit(key.getTransactionNumber());

        if (frameworkCredit == null)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                        "PaymentechBatch Credit cannot be retrieved.\n"
                     +"\tPRC = 15"
                     +"\n"
                     +"\tSRC = 22010");

            Vector inserts = new Vector();
            inserts.addElement(frameworkBatch.getMerchantName());
            inserts.addElement(frameworkBatch.getBatchNumber());
            inserts.addElement(key.getOrderNumber());
            inserts.addElement(key.getTransactionNumber());

            ErrorLog.log("Paymentech",
                         MSG_BATCH_NULL_CREDIT,
                         inserts);             

            throw new ETillCassetteException
                 (ErrorLog.lookupMessage("Paymentech",
                                         MSG_BATCH_NULL_CREDIT,
                                         inserts));
        }
        else
        {
            // A credit that records a different batch number is refused with the
            // bad-batch-in-credit message.
            if (!frameworkCredit.getBatchNumber().equals(
                 frameworkBatch.getBatchNumber() ) )
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech",
                          "PaymentechBatch Credit contains different "
                         +"batch number.\n"
                         +"\tPRC = 15"
                         +"\n"
                         +"\tSRC = 22011");

                Vector inserts = new Vector();
                inserts.addElement(frameworkBatch.getMerchantName());
                inserts.addElement(frameworkBatch.getBatchNumber());
                inserts.addElement(key.getOrderNumber());
                inserts.addElement(key.getTransactionNumber());

                ErrorLog.log("Paymentech",
                             MSG_BATCH_BAD_BATCH_IN_CREDIT,
                             inserts);             

                throw new ETillCassetteException
                     (ErrorLog.lookupMessage("Paymentech",
                                             MSG_BATCH_BAD_BATCH_IN_CREDIT,
                                             inserts));
            }
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                                    "PaymentechBatch.retrieveBatchCredit()");

        return frameworkCredit;
    }

    /**
     ** delete a closed batch that no longer holds payments or credits
     **/
    public void batchDelete(DeleteBatchRequest request,
                            APIResponse response)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", "PaymentechBatch.deleteBatch()");

        // If it is not closed, then return failure                                  
        if (frameworkBatch.getCurrentState() != 4)
        {
           if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech",
                  "PaymentechBatch BatchDelete was requested but the "
                   + " batch is not in BATCH_CLOSED state\n" 
                   + "\tPRC    = 11" 
                   + "\n\tSRC    = 207" 
                   + "\n\tState  = " + frameworkBatch.getCurrentState());
           throw new ETillAbortOperation((short) 11, (short) 207);
        }

        // Delete the batch only if all payments and refunds are
        // reconciled already
        if (isDeleteBatchAllowed())
        {
            // Delete the batch from the service queue right away
            // because the items  will not be valid any more
            Supervisor.removeBatch(frameworkBatch);

            // The batch is taken off the service queue before its deletion is staged. The deletion
            // itself waits for the thread's commit point.
            Supervisor.getThreadCommitPoint().addToDeleteList(frameworkBatch);
            response.setReturnCodes((short) 0, (short) 0);
            if (Trace.isAnyoneTracing())
	        Trace.traceFunctionExit("Paymentech", 
			                  "PaymentechBatch.deleteBatch()");
            return;
        }
        else  // Batch cannot be deleted as of now
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                  "PaymentechBatch BatchDelete was requested but it "
                   + " still contains payments or credits.\n" 
                   + "\tPRC    = 59"
                   + "\n\tSRC    = 207" 
                   + "\n\tState  = " + frameworkBatch.getCurrentState());

            // A closed batch that still lists any payment or credit is refused with primary code
            // 59.
            throw new ETillAbortOperation((short) 59, (short) 207);
        } 

   }

    /* Returns true if the batch can be deleted.
    **  i.e. if there are no payments or credits
    **  pending for the batch.
    */
    private boolean isDeleteBatchAllowed()
    {
      if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
                                   "PaymentechBatch.isDeleteBatchAllowed()");

      // True only when both key lists are empty. Items are not retrieved, only checked for
      // presence, and the credit list is consulted only when there are no payments.
      boolean result = true;

      // Get the payments associated with the batch
      Enumeration paymentList = frameworkBatch.getPaymentList();

      // Get the refunds associated with the batch
      Enumeration creditList = frameworkBatch.getCreditList();

      if (paymentList.hasMoreElements()) 
      {
         result = false;
      }
      else if (creditList.hasMoreElements())
      {
         result = false; 
      }

      if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                                   "PaymentechBatch.isDeleteBatchAllowed()");
      return result;
   }

    /**
     ** return the number of items in the batch
     */
    public int numberOfItems()
        throws ETillAbortOperation
    {
        // Each key is resolved into its cassette object, so a count of 3 payments plus 2 credits,
        // giving 5, also confirms that every item can be retrieved.
        Vector payments = getBatchPayments();
        Vector credits = getBatchCredits();

        return (payments.size() + credits.size());
    }

    /**
     **  return the sum of the payment and credit amounts
     **    for the batch.  This should be in Exp2.
     */
    public long getBatchAmountTotal()
        throws ETillAbortOperation
    {
        // Credits are added, not subtracted. For example, payments totalling 1,200 and a credit of
        // 300 give 1,500, both already scaled by getAmountInExp2.
        return (totalPaymentAmount() + totalCreditAmount());
    }

    /**
     ** retrieve the total payment amount of the batch
     */
    public long totalPaymentAmount()
        throws ETillAbortOperation
    {
        Vector payments = getBatchPayments();
        long total = 0;

        for (int i=0; i< payments.size(); i++)
        {
            PaymentechPayment payment = (PaymentechPayment)payments.elementAt(i);
            Payment fwPayment = payment.getFrameworkPayment();

            // The scale comes from the order amount's exponent and the value from the payment's
            // deposit amount. For example, two payments with exponent 0 and deposits 5 and 7 give
            // 500 + 700 = 1,200.
            int depositAmount = getAmountInExp2(
                fwPayment.getOrder().getAmount().getAmountExp10(), 
                fwPayment.getDepositAmount());
            total += depositAmount;
        }

        return total;
    }

    /**
     ** retrieve the total credit amount of the batch
     */
    public long totalCreditAmount()
        throws ETillAbortOperation
    {
        Vector credits = getBatchCredits();
        long total = 0;

        for (int i=0; i< credits.size(); i++)
        {
            PaymentechCredit credit = (PaymentechCredit)credits.elementAt(i);
            Credit fwCredit = credit.getFrameworkCredit();

            // Uses the credit's own amount, scaled by the exponent of its order's amount.
            int creditAmount = getAmountInExp2(
                fwCredit.getOrder().getAmount().getAmountExp10(), 
                fwCredit.getAmount());

            total += creditAmount;
        }

        return total;
    }

    /**
     **  Convert 'amount' to Exp2 based on 'exponent'
     **/
    private int getAmountInExp2(int exponent, int amount)
    {
        int newAmount = amount;
                
        // An exponent of -1 multiplies by 10, for example 1,234 becomes 12,340. An exponent of 0
        // multiplies by 100, so 12 becomes 1,200. Any other exponent returns the amount unchanged.
        // The multiply uses int arithmetic, so results past Integer.MAX_VALUE wrap.
        switch (exponent)
        {
	  case -1: // Exp1 -> Exp2
              newAmount = amount * 10;
              break;
          case 0: // Exp0 -> Exp2
              newAmount = amount * 100;
              break;
          default: // no conversion required
              break;
        }

       return newAmount;
    }

    /**
     ** return all payments in a batch
     */
    public Vector getBatchPayments()
        throws ETillAbortOperation
    {
        Enumeration payments = frameworkBatch.getPaymentList();
        Vector paymentList = new Vector();

        // A null enumeration is treated as an empty list, so the result is an empty Vector rather
        // than an error.
        while( payments != null &&
               payments.hasMoreElements())
        {
            TransactionKey key = (TransactionKey)payments.nextElement();
            Payment frameworkPayment = retrieveBatchPayment(key);
            // The framework payment's cassette transaction must be a PaymentechPayment, or the
            // cast throws ClassCastException.
            PaymentechPayment cassettePayment = (PaymentechPayment)
                     frameworkPayment.getCassetteTransaction();
            paymentList.addElement(cassettePayment);
        }

        return paymentList;
    }

    /**
     ** return all credits in a batch
     */
    public Vector getBatchCredits()
        throws ETillAbortOperation
    {
        Enumeration credits = frameworkBatch.getCreditList();
        Vector creditList = new Vector();

        // As with payments, a null credit enumeration yields an empty Vector.
        while( credits != null &&
               credits.hasMoreElements())
        {
            TransactionKey key = (TransactionKey)credits.nextElement();
            Credit frameworkCredit = retrieveBatchCredit(key);
            PaymentechCredit cassetteCredit = (PaymentechCredit)
                       frameworkCredit.getCassetteTransaction();
            creditList.addElement(cassetteCredit);
        }

        return creditList;
    }

    /*
     * log the attempt for a batch
     * close to Paymentech.
     */
    private void logAttempt(PaymentechAccount account,
                                         Batch frameworkBatch, 
                                         APIRequest apiRequest)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                         "PaymentechBatch.logAttempt()");

        // The frameworkBatch parameter hides the field. batchClose passes the field itself, and
        // the staged update below names this.frameworkBatch explicitly.
        if (pendingOperation == null) {
            // The fourth argument is false here and true in logRFRAttempt, which keeps the
            // settlement record apart from the RFR record.
            pendingOperation = new PaymentechPendingOperation
                    (frameworkBatch.getMerchantNumber(),
                     account.getAccountNumber(), frameworkBatch.getBatchNumber(), 
                     false, apiRequest);
            Supervisor.getThreadCommitPoint().addToCreateList(pendingOperation);
        } else {
            pendingOperation.updateRetryInfo();
            Supervisor.getThreadCommitPoint().addToUpdateList(pendingOperation);
        }
        Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);
        // This commit also writes anything else already staged on the thread's commit point,
        // including the closing state set in batchClose.
        Supervisor.getThreadCommitPoint().commit();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                                         "PaymentechBatch.logAttempt()");
    }

    /*
     * Log the beginning of processing a Remittance File Response
     */
    private void logRFRAttempt(PaymentechAccount account, 
                               Batch frameworkBatch, 
                               APIRequest apiRequest)
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", 
                                         "PaymentechBatch.logAttempt()");

        // Created on the first successful settlement. On a later call the existing record only has
        // its retry information updated and staged.
        if (pendingRFROperation == null) {
            pendingRFROperation = new PaymentechPendingOperation
                    (frameworkBatch.getMerchantNumber(),
                     account.getAccountNumber(), frameworkBatch.getBatchNumber(), 
                     true, apiRequest);
            Supervisor.getThreadCommitPoint().addToCreateList(pendingRFROperation);
        } else {
            pendingRFROperation.updateRetryInfo();
            Supervisor.getThreadCommitPoint().addToUpdateList(pendingRFROperation);
        }
        Supervisor.getThreadCommitPoint().addToUpdateList(this.frameworkBatch);
        // Committed before batchClose queues the RFR request, so the record exists when the
        // request runs.
        Supervisor.getThreadCommitPoint().commit();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", 
                                         "PaymentechBatch.logAttempt()");
    }

    /*
     ** Schedule auto-close & time-of-day threads for batches which are open.
     */
    public void initializeServiceThreadsIfNecessary()
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
		     "PaymentechBatch.initializeServiceThreadsIfNecessary()");

        // Only batches in state 1 get timers. Closing or closed batches are left alone.
        if (frameworkBatch.getCurrentState() == 1)
        {
            // A persisted auto-close request, value 2, is rescheduled. Value 1 schedules nothing,
            // and only value 0 reaches the time-of-day branch.
            if (closeRequested == AUTOMATIC_BATCH_CLOSE_REQUESTED)
            {
                // auto-close previously scheduled for this batch
                scheduleAutoClose();
            }
            else if ( ! isBatchClosedToNewTransactions() )
            {            
                scheduleTimeOfDayCloseIfRequired();
            }
        }
        if (Trace.isAnyoneTracing())
       	    Trace.traceFunctionExit("Paymentech", 
		     "PaymentechBatch.initializeServiceThreadsIfNecessary()");
    }

    /*
     * remove time-of-day thread if one hasn't executed yet
     */
    public void removeTimeOfDayWorkItem()
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
                                   "PaymentechBatch.removeTimeOfDayWorkItem");

        // The item is taken off the timer queue, but the field keeps its reference. A null field
        // means no time-of-day item was scheduled.
        if (timeOfDayWorkItem != null)
            Supervisor.removeItemFromTimerQueue(
                                    timeOfDayWorkItem.getTimeableTransaction());
        
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                                      "PaymentechBatch.removeTimeOfDayWorkItem");
    }

    /**
     ** schedule time-of-day auto-close, if indicated
     */
    private void scheduleTimeOfDayCloseIfRequired()
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
                              "PaymentechBatch.scheduleTimeOfDayCloseIfRequired()");

        // A time-of-day close is scheduled only when the account defines a batch close time.
        if (cassetteAccount.getBatchCloseTime() != null)
        {
            try {
                // The item gets a plain BatchCloseRequest without FORCE for this batch, along with
                // the cassette.
                timeOfDayWorkItem = new TimeOfDayWorkItem
                                                (buildBatchCloseRequest(),
                                                 cassette());
            }
            catch (ETillAbortOperation exception)
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech",
                          "PaymentechBatch Unable to schedule an automatic "
                         +"BatchClose command.\n"
                         +"\tPRC = 15"
                         +"\n"
                         +"\tSRC = 22018");

                // A failure is logged with merchant, batch and account numbers and not rethrown,
                // so the batch simply runs without a time-of-day close.
                ErrorLog.logError
                     ("Paymentech",
                      MSG_BATCH_TIMER_WORK_ITEM_FAILURE,
                      exception,
                      frameworkBatch.getMerchantName(),
                      frameworkBatch.getBatchNumber(),
                      frameworkBatch.getAccountNumber());
            }
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                               "PaymentechBatch.scheduleTimeOfDayCloseIfRequired()");
    }    

    /**
     ** schedule an automatic batch close
     */
    public void scheduleAutoClose()
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
                                        "PaymentechBatch.scheduleAutoClose()");

        try {
            // The flag is set before the work item is built, so it stays 2 even when construction
            // fails. isBatchClosedToNewTransactions then reports true from this point.
            closeRequested = AUTOMATIC_BATCH_CLOSE_REQUESTED;
            autoCloseWorkItem = new AutoCloseWorkItem(buildBatchCloseRequest(), cassette());
            // The batch is staged for update but not committed here. The new close flag is written
            // when the caller's commit point commits.
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkBatch);
        }
        catch (ETillAbortOperation exception)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech",
                      "PaymentechBatch Unable to schedule an automatic "
                     +"BatchClose command.\n"
                     +"\tPRC = 15"
                     +"\n"
                     +"\tSRC = 22019");

            // Failures are logged with merchant, batch and account numbers and swallowed. The
            // batch keeps closeRequested at 2 without a scheduled item.
            ErrorLog.logError
                 ("Paymentech",
                  MSG_BATCH_CLOSE_WORK_ITEM_FAILURE,
                  exception,
                  frameworkBatch.getMerchantName(),
                  frameworkBatch.getBatchNumber(),
                  frameworkBatch.getAccountNumber());
        }

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                                          "PaymentechBatch.scheduleAutoClose()");
    }

    /**
     ** build a BatchCloseRequest object for this batch
     */
    private BatchCloseRequest buildBatchCloseRequest()
        throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionEntry("Paymentech", 
                             "PaymentechBatch.buildBatchCloseRequest()");

        BatchCloseRequest batchCloseRequest = null;

        // we have to have a ParameterTable for use by BatchCloseRequest
        ParameterTable parms = new ParameterTable();
        parms.put("COMMAND", "BATCHCLOSE");
        parms.put("MERCHANTNUMBER", frameworkBatch.getMerchantName());
        parms.put("BATCHNUMBER", frameworkBatch.getBatchNumber());
        // FORCE is false and no reissue flag is supplied, so an automatic close follows the normal
        // path through batchClose, including the 30-minute authorization check.
        parms.put("FORCE", new Boolean(false));

        // Create a BatchCloseRequest with the necessary information
        batchCloseRequest = new BatchCloseRequest (null, // APIRequestHandler
                                                   frameworkBatch,
                                                   parms,
                                                   null); // APIResponse

        if (Trace.isAnyoneTracing())
	    Trace.traceFunctionExit("Paymentech", 
                               "PaymentechBatch.buildBatchCloseRequest()");

        return batchCloseRequest;
    }

    /**
     ** return true iff an auto-close or batch-close is pending
     */
    public boolean isBatchClosedToNewTransactions()
    {
        boolean result = false;

        // Both a sent settlement (1) and a scheduled auto-close (2) close the batch to new
        // transactions. Only 0 leaves it open.
        if (closeRequested != BATCH_CLOSE_NOT_REQUESTED)
        {
            result = true;
        }

        return result;
    }

    /**
     ** Print the latest information about the current instance of 
     ** the PaymentechBatch class.
     */
    public String toString()
    {
        // Used in the database-write traces. It reads the account number from cassetteAccount and
        // prints the short fields as numbers.
        return new StringBuffer("Merchant =  ")
                      .append(frameworkBatch.getMerchantName())
                      .append("\n")
                      .append("Framework Batch Number =  ")
                      .append(frameworkBatch.getBatchNumber())
                      .append("\n")
                      .append("Account Number =  ")
                      .append(cassetteAccount.getAccountNumber())
                      .append("\n")
                      .append("closeRequested =  ")
                      .append(closeRequested)
                      .append("\n")
                      .append("settlementMode =  ")
                      .append(settlementMode)
                      .append("\n")
                      .append("creationDate =  ")
                      .append(creationDate)
                      .append("\n")
                      .append("rfrStatus =  ")
                      .append(rfrStatus)
                      .append("\n")
                      .toString();
    }

    // accessor methods
    public String getCreationDate()
    {
        return creationDate; 
    }

    public PaymentechAccount getCassetteAccount()
    {
        return cassetteAccount; 
    }

    public short closeRequested()
    {
        return closeRequested; 
    }

    public Integer settlementMode()
    {
        return settlementMode;
    }

    // update methods
    public void setCreationDate(String value)
    {
        creationDate = value; 
    }

    public void setCloseRequested(short value)
    {
        // No range check. Callers are expected to pass one of the three close constants, since
        // batchClose and initializeServiceThreadsIfNecessary compare against them.
        closeRequested = value; 
    }

    public void setSettlementMode(Integer value)
    {
        settlementMode = value; 

        // The RFR status is derived from the mode, so calling this after rfrStatus has advanced
        // resets it to NOT_APPLICABLE or NOT_SENT. A null value is stored first and then throws
        // NullPointerException at intValue.
        if (settlementMode.intValue() == OFFLINE_SETTLEMENT) {
            this.rfrStatus = NOT_APPLICABLE;
        } else {
            this.rfrStatus = NOT_SENT;
        }
    }

    public void setPendingRFROperation(PaymentechPendingOperation value)
    {
        // Lets the RFR work item attach its record, so later handler calls with isPendingWorkItem
        // true can requeue, update or delete it.
        pendingRFROperation = value; 
    }
}

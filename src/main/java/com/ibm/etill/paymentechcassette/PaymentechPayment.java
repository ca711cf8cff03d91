package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AcceptPaymentRequest;
import com.ibm.etill.framework.cassette.ApprovalExpirationRequest;
import com.ibm.etill.framework.cassette.ApproveRequest;
import com.ibm.etill.framework.cassette.ApproveReversalRequest;
import com.ibm.etill.framework.cassette.CassetteTransaction;
import com.ibm.etill.framework.cassette.DepositRequest;
import com.ibm.etill.framework.cassette.DepositReversalRequest;
import com.ibm.etill.framework.cassette.OrderRequest;
import com.ibm.etill.framework.cassette.PaymentTransactionRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Amount;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * The cassette-side state of one framework payment: authorization results, the merchant order
 * number and the deposit flag, stored in the PaymentechPayment table and keyed by merchant, order
 * and payment number.
 */
public final class PaymentechPayment implements CassetteTransaction, PaymentechConstants, PaymentechReturnCodes {
    private static String Copyright() {
        return " Licensed Materials - Property of Northwind (c) Copyright Northwind 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Northwind.";
    }

    /**
     * CONSTRUCTOR - Used when creating a new payment.
     * 
     * @param frameworkPayment   the framework level payment
     * @param protocolData       set of protocol fields from the request
     */
    public PaymentechPayment(Payment frameworkPayment, ParameterTable protocolData) {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.PaymentechPayment()");

        // This constructor does not read the database. The fields keep their defaults until they
        // are set or loaded.
        this.frameworkPayment = frameworkPayment;

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.PaymentechPayment()");
    }

    /**
     * CONSTRUCTOR - Used when fetching Paymentech specific information about an existing
     *               payment. 
     * 
     * <BR>  The following fields must be set before calling this constructor:
     * <BR>     merchantName : String
     * <BR>     orderNumber  : String
     * <BR>     transactionNumber : String
     *
     * @param frameworkPayment   the framework level payment
     * 
     * @exception ETillAbortOperation  aborts the money request
     */
    public PaymentechPayment(Payment frameworkPayment) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.PaymentechPayment()");

        // The record is loaded right away, so this constructor throws 14/24000 when the payment
        // has no cassette row and 14/24001 on a database error.
        this.frameworkPayment = frameworkPayment;

        //resurrect payment
        resurrectPayment();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.PaymentechPayment()");
    }

    public void resetTransaction() {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.resetTransaction()");

        // Puts every processor-supplied field back to its default. The deposit flag goes back to
        // N, the same as a new object.
        authResponseReason = null;
        authResponseDate = null;
        authResponseTime = 0;
        authCode = null;
        avsResultCode = null;
        cvv2ResultCode = null;
        cavvResultCode = null;
        merchantOrderNumber = null;
        paymentDeposited = "N";

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.resetTransaction()");
    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Example: ab'c becomes ab''c. A null value stays null and is appended as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * An existing payment record is fetched from the cassette database and the fields are 
     * loaded into this object.
     * @exception ETillAbortOperation  aborts the money request
     */
    private void resurrectPayment() throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.resurrectPayment()");

        //SELECT query.
        String sqlSelect = new StringBuffer(" SELECT * FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("PaymentechPayment").
                append(" WHERE ").append("MerchantNumber").append(" = '").append(escapeSqlLiteral(frameworkPayment.getMerchantName())).append("' AND ").
                append("OrderNumber").append(" = '").append(escapeSqlLiteral(frameworkPayment.getOrderNumber())).append("' AND ").
                append("PaymentNumber").append(" = '").append(escapeSqlLiteral(frameworkPayment.getTransactionNumber())).append("'").toString();

        //Setup DB connection structure.
        ETillArchive database = new ETillArchive();

        //This will hold the result set from the database.
        ResultSet rs = null;

        try {
            //Run select to find out if payment exists.
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseRead("Paymentech", new StringBuffer("\n").append(sqlSelect).toString());

            rs = database.beginQuery(sqlSelect);

            //Check if payment exists.
            if (rs.next() == false) {
                //Payment record was not found. Payment could not be resurrected. Throw exception. 		
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech", "PaymentechPayment Resurrection failure.\n\tPRC = 14\n\tSRC = 24000");

                ErrorLog.logError("Paymentech", MSG_PAYMENT_SELECT_PAYMENT_MISSING, null, frameworkPayment.getMerchantName(), frameworkPayment.getOrderNumber(), frameworkPayment.getTransactionNumber());

                throw new ETillAbortOperation((short) 14, SRC_PAYMENT_SELECT_PAYMENT_MISSING);
            }
            else {
                //Set fields in the object.
                setAuthResponseReason(ETillArchive.readInteger(rs, "AuthResponseReason"));
                setAuthResponseDate(ETillArchive.readString(rs, "AuthResponseDate"));
                setAuthResponseTime(rs.getLong("AuthResponseTime"));
                setAuthCode(ETillArchive.readString(rs, "AuthCode"));
                setAVSResultCode(ETillArchive.readString(rs, "AVSResultCode"));
                setCVV2ResultCode(ETillArchive.readString(rs, "CVV2ResultCode"));
                setCAVVResultCode(ETillArchive.readString(rs, "CAVVResultCode"));
                setMerchantOrderNumber(ETillArchive.readString(rs, "MerchantOrderNum"));
                setPaymentDeposited(ETillArchive.readString(rs, "PaymentDeposited"));
            }
        }
        catch (java.sql.SQLException e) {
            //Received a SQLException. Log error and throw ETillAbortOperation.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", "PaymentechPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24001");

            ErrorLog.logError("Paymentech", MSG_PAYMENT_SELECT_SQL_FAILURE, e, frameworkPayment.getMerchantName(), frameworkPayment.getOrderNumber(), frameworkPayment.getTransactionNumber());

            throw new ETillAbortOperation((short) 14, SRC_PAYMENT_SELECT_SQL_FAILURE);
        }
        finally {
            //Close resultset.
            try {
                // Runs whether or not a row was found. A failure while closing is only logged, so
                // it never hides the abort that the try block may be throwing.
                database.endQuery();
            }
            catch (java.sql.SQLException e) {
                //Received a SQL Exception. Log error.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech", "PaymentechPayment SQL Exception caught.\n\tPRC = 14\n\tSRC = 24005");

                ErrorLog.logError("Paymentech", MSG_PAYMENT_SELECT_CLOSE_FAILURE, e, frameworkPayment.getMerchantName(), frameworkPayment.getOrderNumber(), frameworkPayment.getTransactionNumber());
            }
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.resurrectPayment()");
    }

    /**
     * createRecord
     * Creates an entry in the cassette database for this payment.
     *
     * @exception ETillAbortOperation  aborts the money request
     */
    public void createRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.createRecord()");

        PreparedStatement pstmt = null;

        try {
            //Write insert sql statement.
            String sqlInsert = new StringBuffer(" INSERT INTO ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("PaymentechPayment").
                    append(" (").
                    append("MerchantNumber").append(", ").
                    append("OrderNumber").append(", ").
                    append("PaymentNumber").append(", ").
                    append("AuthResponseReason").append(", ").
                    append("AuthResponseDate").append(", ").
                    append("AuthResponseTime").append(", ").
                    append("AuthCode").append(", ").
                    append("AVSResultCode").append(", ").
                    append("CVV2ResultCode").append(", ").
                    append("CAVVResultCode").append(", ").
                    append("MerchantOrderNum").append(", ").
                    append("PaymentDeposited").
                    append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?)").toString();

            //Trace write operation.
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech", new StringBuffer("\n").append(sqlInsert).append("\n").append(toString()).toString());

            // JDBC parameters start at 1. The bind calls below must keep the same order as the
            // column list, which has twelve placeholders.
            int index = 1; //index counter for ?

            //Use a PreparedStatement for all inserts and updates.
            pstmt = connection.prepareStatement(sqlInsert);
            pstmt.clearParameters();
            // The key columns come first, in the same order as the column list: merchant, order,
            // payment.
            ETillArchive.addString(frameworkPayment.getMerchantName(), pstmt, index++);
            ETillArchive.addString(frameworkPayment.getOrderNumber(), pstmt, index++);
            ETillArchive.addString(frameworkPayment.getTransactionNumber(), pstmt, index++);
            ETillArchive.addInteger(authResponseReason, pstmt, index++);
            ETillArchive.addString(authResponseDate, pstmt, index++);
            pstmt.setLong(index++, authResponseTime);
            ETillArchive.addString(authCode, pstmt, index++);
            ETillArchive.addString(avsResultCode, pstmt, index++);
            ETillArchive.addString(cvv2ResultCode, pstmt, index++);
            ETillArchive.addString(cavvResultCode, pstmt, index++);
            ETillArchive.addString(merchantOrderNumber, pstmt, index++);
            ETillArchive.addString(paymentDeposited, pstmt, index++);

            pstmt.executeUpdate();

            pstmt.close();
        }
        catch (java.sql.SQLException e) {
            //Received a SQLException. Log error and throw ETillAbortOperation.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", "PaymentechPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24002");

            ErrorLog.logError("Paymentech", MSG_PAYMENT_CREATE_SQL_FAILURE, e, frameworkPayment.getTransactionNumber(), frameworkPayment.getMerchantName(), frameworkPayment.getOrderNumber());

            throw new ETillAbortOperation((short) 14, SRC_PAYMENT_CREATE_SQL_FAILURE);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.createRecord()");
    }

    public void updateRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.updateRecord()");

        PreparedStatement pstmt = null;

        try {
            //Create SQL UPDATE Statement.
            String sqlUpdate = new StringBuffer(" UPDATE ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("PaymentechPayment").
                    append(" SET ").
                    append("AuthResponseReason").append("= ?, ").
                    append("AuthResponseDate").append("= ?, ").
                    append("AuthResponseTime").append("= ?, ").
                    append("AuthCode").append("= ?, ").
                    append("AVSResultCode").append("= ?, ").
                    append("CVV2ResultCode").append("= ?, ").
                    append("CAVVResultCode").append("= ?, ").
                    append("MerchantOrderNum").append("= ?, ").
                    append("PaymentDeposited").append("= ?  ").
                    append(" WHERE ").append("MerchantNumber").append(" = ?").append(" AND ").append("OrderNumber").append(" = ?").append(" AND ").append("PaymentNumber").append(" = ?").toString();

            //Trace update.
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech", new StringBuffer("\n").append(sqlUpdate).append("\n").append(toString()).toString());

            int index = 1; //index counter for ?

            //Use a PreparedStatement for all inserts and updates.
            pstmt = connection.prepareStatement(sqlUpdate);
            pstmt.clearParameters();
            // Parameters 1 to 9 fill the SET list in its written order, and parameters 10 to 12
            // fill the WHERE clause. Adding a column means inserting its bind call before the key
            // values.
            ETillArchive.addInteger(authResponseReason, pstmt, index++);
            ETillArchive.addString(authResponseDate, pstmt, index++);
            pstmt.setLong(index++, authResponseTime);
            ETillArchive.addString(authCode, pstmt, index++);
            ETillArchive.addString(avsResultCode, pstmt, index++);
            ETillArchive.addString(cvv2ResultCode, pstmt, index++);
            ETillArchive.addString(cavvResultCode, pstmt, index++);
            ETillArchive.addString(merchantOrderNumber, pstmt, index++);
            ETillArchive.addString(paymentDeposited, pstmt, index++);

            //Where conditions.
            ETillArchive.addString(frameworkPayment.getMerchantName(), pstmt, index++);
            ETillArchive.addString(frameworkPayment.getOrderNumber(), pstmt, index++);
            ETillArchive.addString(frameworkPayment.getTransactionNumber(), pstmt, index++);

            pstmt.executeUpdate();

            pstmt.close();
        }
        catch (java.sql.SQLException e) {
            //Received a SQLException. Log error and throw ETillAbortOperation.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", "PaymentechPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24003");

            ErrorLog.logError("Paymentech", MSG_PAYMENT_UPDATE_SQL_FAILURE, e, frameworkPayment.getTransactionNumber(), frameworkPayment.getMerchantName(), frameworkPayment.getOrderNumber());

            throw new ETillAbortOperation((short) 14, SRC_PAYMENT_UPDATE_SQL_FAILURE);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.updateRecord()");
    }

    public void deleteRecord(Connection connection) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.deleteRecord()");

        PreparedStatement pstmt = null;

        try {
            //Write delete sql statement.
            String sqlDelete = new StringBuffer(" DELETE FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("PaymentechPayment").
                    append(" WHERE ").append("MerchantNumber").append(" = ?").append(" AND ").append("OrderNumber").append(" = ?").append(" AND ").append("PaymentNumber").append(" = ?").toString();

            //Trace write operation.
            if (Trace.isAnyoneTracing())
                Trace.traceDatabaseWrite("Paymentech", new StringBuffer("\n").append(sqlDelete).append("\n").append(toString()).toString());

            //Use a PreparedStatement for all inserts and updates.
            pstmt = connection.prepareStatement(sqlDelete);
            pstmt.clearParameters();
            //Add where conditions.
            ETillArchive.addString(frameworkPayment.getMerchantName(), pstmt, 1);
            ETillArchive.addString(frameworkPayment.getOrderNumber(), pstmt, 2);
            ETillArchive.addString(frameworkPayment.getTransactionNumber(), pstmt, 3);

            pstmt.executeUpdate();

            pstmt.close();
        }
        catch (java.sql.SQLException e) {
            //Received a SQLException. Log error and throw ETillAbortOperation.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", "PaymentechPayment SQLException caught.\n\tPRC = 14\n\tSRC = 24004");

            ErrorLog.logError("Paymentech", MSG_PAYMENT_DELETE_SQL_FAILURE, e, frameworkPayment.getTransactionNumber(), frameworkPayment.getMerchantName(), frameworkPayment.getOrderNumber());

            throw new ETillAbortOperation((short) 14, SRC_PAYMENT_DELETE_SQL_FAILURE);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.deleteRecord()");
    }

    /**
     * Approves the payment for an Approve request.
     * 
     * @param request   request object
     * @param result    Response object
     * @param pendingOp  previous pending operation or null for no pending operation
     * @exception ETillAbortOperation  aborts the money request
     */
    public void approve(ApproveRequest request, APIResponse result, PaymentechPendingOperation pendingOp) throws ETillAbortOperation {
        approve((OrderRequest) request, result, pendingOp);
    }

    /**
     * Approves the payment for an Accept Payment request.
     * 
     * @param request   request object
     * @param result    Response object
     * @param pendingOp  previous pending operation or null for no pending operation
     * @exception ETillAbortOperation  aborts the money request
     */
    public void approve(AcceptPaymentRequest request, APIResponse result, PaymentechPendingOperation pendingOp) throws ETillAbortOperation {
        approve((OrderRequest) request, result, pendingOp);
    }

    /**
     * The Approve event is triggered by a requst from the frameworks. Determines if payment authorization succeeds or fails, and captures the payment (deposit) when requested.
     * 
     * @param request   request object
     * @param result    Response object
     * @param pendingOp  previous pending operation or null for no pending operation
     * @exception ETillAbortOperation  aborts the money request
     */
    private void approve(OrderRequest request, APIResponse result, PaymentechPendingOperation pendingOp) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.approve()");

        // Approve is accepted only from states 0, 4, 5 and 6. This means a declined, failed or
        // in-progress payment can be approved again, but an approved, deposited or closed one
        // cannot.
        if ((frameworkPayment.getCurrentState() != 0) && (frameworkPayment.getCurrentState() != 4) && (frameworkPayment.getCurrentState() != 5) && (frameworkPayment.getCurrentState() != 6)) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment Approve was requested but the payment is not in PAYMENT_RESET, PAYMENT_DECLINED,  PAYMENT_PENDING, or PAYMENT_VOID state.\n\tPRC    = 11\n\tSRC    = 205\n\tState  = ").append(frameworkPayment.getCurrentState()).toString());

            throw new ETillAbortOperation((short) 11, (short) 205);
        }

        //set the pending operation
        pendingOperation = pendingOp;

        //The operation is a retry if there is an existing pending operation.
        boolean retry = false;

        // A non-null pending operation means this call is a retry of an earlier attempt that could
        // not reach the processor.
        if (pendingOp != null)
            retry = true;

        //Fetch the order.
        Order frameworkOrder = request.getOrder();
        PaymentechOrder cassetteOrder = (PaymentechOrder) frameworkOrder.getCassetteOrder();

        //Fetch the account.
        PaymentechAccount account = cassetteOrder.getAccount();

        //Make sure that the total authorized amount after adding this payment's amount is in range per the order amount.
        if (!approvalAmountOK(frameworkOrder, cassetteOrder)) {
            // On a retry the payment and its pending operation already exist in the database. So
            // the failure is committed here, with the payment in state 5 and the pending operation
            // deleted, before the abort is thrown. A first attempt has stored nothing yet, so it
            // only throws.
            if (retry == true) {
                //Update the state.
                frameworkPayment.setCurrentState(5);

                //Queue update to the payment and delete of the pending operation.
                Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
                Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);

                //Commit the work unit.
                Supervisor.getThreadCommitPoint().commit();

                //Set pendingOp reference to null, so nobody down the call
                //stack tries to work with it.
                pendingOperation = null;
            }

            //Throw ETillAbortOperation.
            throw new ETillAbortOperation((short) 7, (short) 117);
        }

        //Get a new merchant order number for this payment.
        merchantOrderNumber = PaymentechCassetteAdmin.obtainObject().nextMerchantOrderNumber();

        //Calculate the new total authorized amount.
        Integer totalAuthAmount = new Integer(cassetteOrder.getTotalAuthAmount() + frameworkPayment.getAmount());

        //Authorize the payment.
        authorize(account, request, cassetteOrder, frameworkOrder, result, totalAuthAmount);

        //If authorization was successful and the auto deposit flag is set to true, then 
        //capture the payment.
        if (frameworkPayment.getCurrentState() == 1 && autoDeposit(request)) {
            //Determine the deposit amount.
            int depositAmount = depositAmount(request, frameworkPayment);

            //Deposit the payment.
            capturePayment(depositAmount, frameworkOrder, account, result);

            //Queue updates to the payment.
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.approve()");
    }

    /**
     * Check this payment's amount against the order's amount and total authorized amount to
     * make sure that the total authorized amount, which is the total authorized amount plus
     * this payment's amount, doesn't exceed the order amount.
     * 
     * @param frameworkOrder Order object
     * @param order PaymentechOrder object
     * @return Whether the auth amount is acceptable.
     * @exception ETillAbortOperation  aborts the money request
     */
    private boolean approvalAmountOK(Order frameworkOrder, PaymentechOrder order) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.approvalAmountOK()");

        boolean result = true;

        //Get the amount of this payment.
        int paymentAmount = frameworkPayment.getAmount();

        //Get the approved amount of the order.
        int approvedAmount = order.getTotalAuthAmount();

        //Get the total amount of the order.
        int orderAmount = frameworkOrder.getAmount().getAmount();

        //Check if the authorized amount plus this payment's amount 
        //exceeds the order amount.
        if ((paymentAmount + approvedAmount) > orderAmount) {
            //Log error.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", "PaymentechPayment Approval amount too large.\n\tPRC = 7\n\tSRC = 117");

            result = false;
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.approvalAmountOK()");

        return result;
    }

    /**
     * The ApproveReversal event is triggered by a requst from the frameworks
     * 
     * @param request    Request object
     * @param response    Response object
     * @exception ETillAbortOperation  aborts the money request
     */
    public void approveReversal(ApproveReversalRequest request, APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.approveReversal()");

        // Reversal is accepted only from states 1 and 7, so an expired approval can still be
        // reversed.
        if ((frameworkPayment.getCurrentState() != 1) && (frameworkPayment.getCurrentState() != 7)) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment ApproveReversal was requested but the payment is not in APPROVED or EXPIRED state.\n\tPRC    = 11\n\tSRC    = 205\n\tState  = ").append(frameworkPayment.getCurrentState()).toString());

            throw new ETillAbortOperation((short) 11, (short) 205);
        }

        //Fetch the order.
        Order frameworkOrder = request.getOrder();
        PaymentechOrder cassetteOrder = (PaymentechOrder) frameworkOrder.getCassetteOrder();

        //Fetch the account.
        PaymentechAccount account = cassetteOrder.getAccount();

        //Check the reversal amount.
        if (!reversalAmountOK(frameworkOrder, cassetteOrder, request.getAmount().getAmount())) {
            //Throw an ETillAbortOperation.
            throw new ETillAbortOperation((short) 7, (short) 117);
        }

        //Set the requested amount as the payment amount and decrease the total authorized
        //amount of the order by the amount reversed.
        int originalAmount = frameworkPayment.getAmount();
        Amount newAmount = request.getAmount();
        int reversalAmount = newAmount.getAmount();

        // From here on the payment holds the requested amount. The order total is reduced by the
        // payment's previous amount and raised by its new one. Example: an order total of 80, an
        // old payment amount of 50 and a new one of 20 leave 50.
        int requestAmount = request.getAmount().getAmount();
        frameworkPayment.setAmount(requestAmount);

        Integer totalAuthAmount = new Integer(cassetteOrder.getTotalAuthAmount() - originalAmount + requestAmount);
        cassetteOrder.setTotalAuthAmount(totalAuthAmount);

        // A reversal to zero moves the payment to state 5. Any other amount keeps the payment in
        // its current state with the smaller amount.
        if (reversalAmount == 0)
            frameworkPayment.setCurrentState(5);

        //Set the return in the response.
        response.setReturnCodes((short) 0, (short) 0);

        //Queue update to the payment.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.approveReversal()");
    }

    /**
     * Check the amount against the order's amount and total authorized amount to
     * make sure that the total authorized amount, which is the total authorized amount (minus
     * the old payment amount) plus the new amount doesn't exceed the order amount.
     * 
     * @param frameworkOrder Order object
     * @param order PaymentechOrder object
     * @param newAmount new amount of the payment.
     * @return Whether the auth amount is acceptable.
     * @exception ETillAbortOperation  aborts the money request
     */
    private boolean reversalAmountOK(Order frameworkOrder, PaymentechOrder order, int newAmount) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.reversalAmountOK()");

        boolean result = true;

        //Get the amount of this payment.
        int paymentAmount = frameworkPayment.getAmount();

        //Get the approved amount of the order.
        int approvedAmount = order.getTotalAuthAmount();

        //Get the total amount of the order.
        int orderAmount = frameworkOrder.getAmount().getAmount();

        //Check if the authorized amount minus this payment's amount plus the new amount
        //exceeds the order amount.
        if ((approvedAmount - paymentAmount + newAmount) > orderAmount) {
            //Log error.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", "PaymentechPayment Approval amount too large.\n\tPRC = 7\n\tSRC = 117");

            result = false;
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.reversalAmountOK()");

        return result;
    }

    /**
     * The ApprovalExpiration event is triggered by a requst from the frameworks
     * 
     * @param request    Request object
     * @param response    Response object
     * @exception ETillAbortOperation  aborts the money request
     */
    public void approvalExpiration(ApprovalExpirationRequest request, APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.approvalExpiration()");

        //Check to see if the payment is in the correct state.
        if (frameworkPayment.getCurrentState() != 1) {
            //Log error and throw ETillAbortOperation. Ignore this call.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment ApprovalExpiration was requested but the payment is not in PAYMENT_APPROVED state.\n\tPRC    = 11\n\tRC     = 205\n\tState  = ").append(frameworkPayment.getCurrentState()).toString());

            throw new ETillAbortOperation((short) 11, (short) 205);
        }

        //Fetch the order.
        Order frameworkOrder = request.getOrder();
        PaymentechOrder cassetteOrder = (PaymentechOrder) frameworkOrder.getCassetteOrder();

        //Fetch the account.
        PaymentechAccount account = cassetteOrder.getAccount();

        //Update the state of this payment. This will NOT affect the order approved amount.
        frameworkPayment.setCurrentState(7);

        //Set the return in the response.
        response.setReturnCodes((short) 0, (short) 0);

        //Queue updates to the payment.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.approvalExpiration()");
    }

    /**
     * The Deposit event is triggered by a requst from the frameworks. Captures the payment.
     * 
     * @param request   Request object
     * @param response   Response object
     * @exception ETillAbortOperation  aborts the money request
     */
    public void deposit(DepositRequest request, APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.deposit()");

        //Check to see if the payment is in the correct state.
        if (frameworkPayment.getCurrentState() != 1) {

            //Log error and throw ETillAbortOperation. Ignore this call.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment Deposit was requested but the payment is not in PAYMENT_APPROVED state.\n\tPRC    = 11\n\tSRC    = 205\n\tState  = ").append(frameworkPayment.getCurrentState()).toString());

            throw new ETillAbortOperation((short) 11, (short) 205);
        }

        //Fetch the order.
        Order frameworkOrder = request.getOrder();
        PaymentechOrder cassetteOrder = (PaymentechOrder) frameworkOrder.getCassetteOrder();

        //Fetch the account.
        PaymentechAccount account = cassetteOrder.getAccount();

        //Fetch the amount from the request.
        int depositAmount = request.getAmount().getAmount();

        //If the amount requested for deposit is greater than the existing payment amount, then return an ETillAbortOperation, declining the request.
        if (depositAmount > frameworkPayment.getAmount()) {
            //Log error and throw ETillAbortOperation.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", "PaymentechPayment: Deposit amount that was requested is greater than the payment amount.\n\tPRC    = 7\n\tSRC    = 10016");

            throw new ETillAbortOperation((short) 7, SRC_CASSETTE_DEPOSIT_AMOUNT);
        }

        //Capture the payment.
        capturePayment(depositAmount, frameworkOrder, account, response);

        //Queue updates to the payment.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.deposit()");
    }

    /**
     * The DepositReversal event is triggered by a requst from the frameworks
     *
     * @param request     Request object
     * @param response    Response object
     * @exception ETillAbortOperation  aborts the money request
     */
    public void depositReversal(DepositReversalRequest request, APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.depositReversal()");

        //Check to see if the payment is in the correct state.
        if (frameworkPayment.getCurrentState() != 2) {
            //Log error and throw ETillAbortOperation. Ignore this call.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment DepositReversal was requested but the payment is not in PAYMENT_DEPOSITED state.\n\tPRC    = 11\n\tSRC    = 205\n\tState  = ").append(frameworkPayment.getCurrentState()).toString());

            throw new ETillAbortOperation((short) 11, (short) 205);
        }

        //Fetch the order.
        Order frameworkOrder = request.getOrder();
        PaymentechOrder cassetteOrder = (PaymentechOrder) frameworkOrder.getCassetteOrder();

        //Fetch the account from Order.
        PaymentechAccount account = cassetteOrder.getAccount();

        //Fetch the batch and remove the payment.
        Batch batch = account.retrieveBatch(frameworkPayment);
        batch.removePayment(frameworkPayment);

        //Set the deposit amount to 0.
        frameworkPayment.setDepositAmount(0);

        //Change the payment state back to approved.
        frameworkPayment.setCurrentState(1);

        //Set the return codes in the response.
        response.setReturnCodes((short) 0, (short) 0);

        //Queue updates to the batch and payment.
        Supervisor.getThreadCommitPoint().addToUpdateList(batch);
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.depositReversal()");
    }

    /**
     * Method captures the pre-authorized payment.
     * @param  amount         the amount to be deposited
     * @param  frameworkOrder the framework order object
     * @param  account        the payment account
     * @param  response       the response object
     * @exception ETillAbortOperation  aborts the money request
     */
    private void capturePayment(int amount, Order frameworkOrder, PaymentechAccount account, APIResponse response) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.capturePayment()");

        //Set the merchant order number as the reference number.
        frameworkPayment.setReferenceNumber(merchantOrderNumber);

        //Set the deposit amount in the payment.
        frameworkPayment.setDepositAmount(amount);

        //Update the payment state.
        frameworkPayment.setCurrentState(2);

        //Add payment to a batch.
        Batch batch = account.selectBatch(frameworkOrder);
        batch.addPayment(frameworkPayment);

        //Queue update to the batch.
        Supervisor.getThreadCommitPoint().addToUpdateList(batch);

        //Set the return codes, which are a success here.
        response.setReturnCodes((short) 0, (short) 0);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.capturePayment()");
    }

    /**
     * Closes the payment by setting its state in memory to closed.
     */
    public void closePayment() {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.closePayment()");

        //Check if the payment is in only PAYMENT_DEPOSITED state.
        if (frameworkPayment.getCurrentState() != 2) {
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment ClosePayment was requested but the payment is not in PAYMENT_DEPOSITED state.\n\tPRC    = 11\n\tSRC    = 205\n\tState  = ").append(frameworkPayment.getCurrentState()).toString());

            //Log error and throw an ETillCassetteException.
            Vector inserts = new Vector();
            inserts.addElement(frameworkPayment.getMerchantName());
            inserts.addElement(frameworkPayment.getBatchNumber());
            inserts.addElement(frameworkPayment.getOrderNumber());
            inserts.addElement(frameworkPayment.getTransactionNumber());
            inserts.addElement(Integer.toString(frameworkPayment.getCurrentState()));

            ErrorLog.log("Paymentech", MSG_PAYMENT_CLOSE_STATE_ERROR, inserts);

            throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", MSG_PAYMENT_CLOSE_STATE_ERROR, inserts));
        }

        //Change the payment state in memory to closed.
        frameworkPayment.setCurrentState(3);

        //Queue update to the payment.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.closePayment()");
    }

    /**
     * This method ensures the attempt is logged.
     * 
     * @param account Paymentech Account
     * @param frameworkOrder       Order
     * @param apiRequest           Request object
     * @exception ETillAbortOperation  aborts the money request
     */
    private void logAttempt(PaymentechAccount account, Order frameworkOrder, APIRequest apiRequest) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.logAttempt()");

        // With no pending operation this is a first attempt, so a new one is created. On a retry
        // the existing one only has its retry information updated. A pending operation must never
        // be created twice for the same payment.
        if (pendingOperation == null) {
            pendingOperation = new PaymentechPendingOperation(frameworkPayment.getMerchantNumber(), account.getAccountNumber(), frameworkPayment.getOrderNumber(), frameworkPayment.getTransactionNumber(), apiRequest);
            //set up the create
            Supervisor.getThreadCommitPoint().addToCreateList(pendingOperation);
        }
        else {
            //update the pending operation object
            pendingOperation.updateRetryInfo();

            //set up the update
            Supervisor.getThreadCommitPoint().addToUpdateList(pendingOperation);
        }

        //Add the payment to the create or update list.
        if (frameworkPayment.isNewTransaction())
            Supervisor.getThreadCommitPoint().addToCreateList(frameworkPayment);
        else
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        //Set newTransaction attribute of the payment to false, since it isn't anymore.
        frameworkPayment.setNewTransaction(false);

        //Add the order to the update list.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);

        //do the commit
        Supervisor.getThreadCommitPoint().commit();

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.logAttempt()");
    }

    /**
     * Get the deposit flag from the request.
     *
     * @param  orderRequest    the request object
     */
    private boolean autoDeposit(OrderRequest orderRequest) {
        boolean result = false;

        //Get the deposit flag, if it exists in the request.
        if (orderRequest instanceof AcceptPaymentRequest) {
            // Only Accept Payment and Approve requests carry a deposit flag. Any other request
            // type never deposits automatically.
            result = ((AcceptPaymentRequest) orderRequest).getDepositFlag();
        }
        else if (orderRequest instanceof ApproveRequest) {
            result = ((ApproveRequest) orderRequest).getDepositFlag();
        }

        return result;
    }

    /**
     * Determine the deposit amount: the request amount if the request carries one,
     * otherwise the amount of the payment.
     *
     * @param  orderRequest           the request object
     * @param  frameworkPaymentValue  the payment object
     */
    private int depositAmount(OrderRequest orderRequest, Payment frameworkPaymentValue) {
        int depositAmount;

        //Determine the amount....used by ACCEPT PAYMENT OR APPROVE
        //that has the deposit flag set to true.
        if (orderRequest instanceof PaymentTransactionRequest) {
            PaymentTransactionRequest paymentRequest = (PaymentTransactionRequest) orderRequest;
            depositAmount = paymentRequest.getAmount().getAmount();
        }
        else {
            depositAmount = frameworkPaymentValue.getAmount();
        }

        return depositAmount;
    }

    /**
     * Private method for authorizing a payment.
     * 
     * @param account              Paymentech Account
     * @param request              Request object
     * @param cassetteOrder        Paymentech Order
     * @param frameworkOrder       Order
     * @param response             Response object
     * @param totalAuthAmount      Total authorized amount
     * @exception ETillAbortOperation  aborts the money request
     */
    private void authorize(PaymentechAccount account, APIRequest request, PaymentechOrder cassetteOrder, Order frameworkOrder, APIResponse response, Integer totalAuthAmount) throws ETillAbortOperation {
        //Set the payment state while the authorization is in progress.
        frameworkPayment.setCurrentState(6);

        //Save the order state so it can be restored after the authorization.
        int saveOrderState = frameworkOrder.getCurrentState();
        // If the order is already in state 4 when this authorization starts, the state saved for
        // restoring is 2 rather than 4. Every path that ends the attempt then moves the order out
        // of 4 instead of putting it back there. Otherwise the order is moved to 4 for the length
        // of the attempt, and its own earlier state is what gets restored.
        if (saveOrderState == 4) {
            saveOrderState = 2;
        }
        else {
            frameworkOrder.setCurrentState(4);
        }

        //log this attempt
        logAttempt(account, frameworkOrder, request);

        try {
            //Authorize the payment.
            short returnCode = account.authorizePayment(this);

            //Check the return code.
            switch (returnCode) {
                case 0:
                    //Payment was authorized.

                    //Set new authorized amount in order.
                    if (totalAuthAmount != null) {
                        // The order's total authorized amount is raised only once approval is
                        // confirmed, so a declined or failed attempt leaves the order total
                        // unchanged. Example: a total of 60 plus a payment of 40 is stored as 100.
                        cassetteOrder.setTotalAuthAmount(totalAuthAmount);

                        //Queue order update.
                        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
                    }

                    //Set the payment state to APPROVED.
                    frameworkPayment.setReferenceNumber(merchantOrderNumber);
                    frameworkPayment.setCurrentState(1);
                    frameworkPayment.setApproveTime(System.currentTimeMillis(), false);

                    //Set the auth response time, too.
                    setAuthResponseTime(System.currentTimeMillis());

                    //Reset the order state.
                    frameworkOrder.setCurrentState(saveOrderState);

                    //Set return codes in response object.
                    response.setReturnCodes((short) 0, (short) 0);

                    //delete the pending operation
                    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
                    // Cleared after queuing the delete so no later step, such as the auto deposit
                    // in approve(), queues an update of an operation that is about to be deleted.
                    pendingOperation = null;
                    break;

                case 1041:
                    //Payment was DECLINED. Set the payment state to declined.
                    frameworkPayment.setCurrentState(4);

                    //Reset the order state.
                    frameworkOrder.setCurrentState(saveOrderState);

                    //Set the return codes in the response object.
                    response.setReturnCodes((short) 34, (short) 1041);

                    //Log error
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment Payment authorization declined. \nAuthResponseReason = ").append(authResponseReason).append("\n\tPRC = ").append(34).append("\n\tSRC = ").append(1041).toString());

                    //delete the pending operation
                    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
                    pendingOperation = null; //set to null so nobody down the stack tries to work with it

                    break;

                case SRC_NO_RESPONSE_TO_REQUEST_RETRIES_EXHAUSTED:
                case SRC_WRITE_FAILED_TO_PAYMENTECH_HOST:
                case SRC_SOCKET_READ_FAILED:
                case SRC_OPERATION_INTERRUPTED_BY_CASSETTE_SHUTDOWN:
                case SRC_PAYMENTECHLLP_NETWORKING_IS_STOPPED:
                case SRC_PAYMENTECHLLP_PROTOCOL_UNEXPECTED_BYTE_VALUE_RECEIVED:
                case SRC_PAYMENTECHLLP_PROTOCOL_READ_TIMEOUT_EXPIRED:
                    //Payment was NOT authorized due to a communication failure.
                    //try to enqueue this operation to retry later

                    boolean retry = pendingOperation.addOperationToTimerQueue(); //this will handle the retry amount processing

                    // This is the retry case. The pending operation is kept, and the payment and
                    // order stay in states 6 and 4, so the queued retry can resume this same
                    // attempt later. The caller gets return codes 1/205 rather than a final
                    // result.
                    if (retry) {
                        //Set return codes for a retry later.
                        response.setReturnCodes((short) 1, (short) 205);

                        //Log error.
                        if (Trace.isAnyoneTracing())
                            Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment:  Payment Auhtorization communication error occurred. The operation will be retried later.  \n\tPRC = 1\n\tSRC = 205\n\tPaymentechNetworkException returnCode = ").append(returnCode).toString());

                        break;
                    }
                    else {
                        //Retry limit was exceeded.

                        //Set return code to 12 and returnCode.
                        response.setReturnCodes((short) 12, returnCode);

                        //Set payment state.
                        frameworkPayment.setCurrentState(5);

                        //Reset the order state.
                        frameworkOrder.setCurrentState(saveOrderState);

                        //Log error.
                        if (Trace.isAnyoneTracing())
                            Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment Payment authorization communication error occurred. \n\tPRC = 12\n\tSRC = ").append(returnCode).toString());

                        break;
                    }

                case SRC_PAYMENTECH_PACKET_FORMAT_ERROR:
                    //Payment was NOT authorized due to a message format error.

                    //Set payment state.
                    frameworkPayment.setCurrentState(5);

                    //Reset the order state.
                    frameworkOrder.setCurrentState(saveOrderState);

                    //Set return codes in response object.
                    response.setReturnCodes((short) 15, SRC_PAYMENTECH_PACKET_FORMAT_ERROR);

                    //Log error.
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("Paymentech", "PaymentechPayment Payment authorization message format error. \n\tPRC = 15\n\tSRC = 30010");

                    //delete the pending operation
                    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
                    pendingOperation = null; //set to null so nobody down the stack tries to work with it

                    break;

                case SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST:
                    //Payment was NOT authorized due to a connection failure.

                    //Set payment state.
                    frameworkPayment.setCurrentState(5);

                    //Reset the order state.
                    frameworkOrder.setCurrentState(saveOrderState);

                    //Set return codes in response object.
                    response.setReturnCodes((short) 12, SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST);

                    //Log error.
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("Paymentech", "PaymentechPayment Payment authorization connection failure. \n\tPRC = 12\n\tSRC = 30001");

                    //delete the pending operation
                    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
                    pendingOperation = null; //set to null so nobody down the stack tries to work with it

                    break;

                default:
                    //NOT authorized. Unexpected return code.
                    //Should never arrive here, but if it does, fail the payment.

                    //Set payment state.
                    frameworkPayment.setCurrentState(5);

                    //Reset the order state.
                    frameworkOrder.setCurrentState(saveOrderState);

                    //Set return codes in response object.
                    response.setReturnCodes((short) 15, (short) 4);

                    //Log error.
                    if (Trace.isAnyoneTracing())
                        Trace.traceErrorOccurred("Paymentech", "PaymentechPayment Payment authorization received an unexpected return code. \n\tPRC = 15\n\tSRC = 4");

                    //delete the pending operation
                    Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
                    pendingOperation = null; //set to null so nobody down the stack tries to work with it

                    break;
            } //end switch
        } //end try
        catch (ETillAbortOperation e) {
            //unexpected error occurred. Return a payment approve failure.

            //Set payment state.
            frameworkPayment.setCurrentState(5);

            //Reset the order state.
            frameworkOrder.setCurrentState(saveOrderState);

            response.setReturnCodes(e.getPrimaryRC(), e.getSecondaryRC());

            //Log error.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment Payment authorization received an unexpected return code. \n\tPRC = ").append(e.getPrimaryRC()).append("\n\tSRC = ").append(e.getSecondaryRC()).toString());

            //delete the pending operation
            Supervisor.getThreadCommitPoint().addToDeleteList(pendingOperation);
            pendingOperation = null; //set to null so nobody down the stack tries to work with it
        }
        finally {
            //Queue an update of the payment and order.
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);
            Supervisor.getThreadCommitPoint().addToUpdateList(frameworkOrder);
        }
    }

    /**
     * Update the payment with the data from the RFR response.
     * 
     * @param rfrResponse      the Rfr response that holds payment status information
     * @return                     whether the payment was deposited
     * @exception ETillAbortOperation  aborts the money request
     */
    public boolean update(PaymentechRFRResponse rfrResponse) throws ETillAbortOperation {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechPayment.update()");

        boolean result = true;

        //Get the Deposit Status value and set in the payment, corresponding to the merchant order number of this payment. 
        paymentDeposited = rfrResponse.getDepositFlag(merchantOrderNumber);

        //If the DepositFlag is "N", then the payment was not deposited.
        if (paymentDeposited.equals("N")) {
            result = false;

            //Get the reason this payment was not deposited. Log it.
            String reasonCode = rfrResponse.getResponseReasonCode(merchantOrderNumber);

            Vector inserts = new Vector();
            inserts.addElement(reasonCode);
            inserts.addElement(frameworkPayment.getMerchantName());
            inserts.addElement(frameworkPayment.getBatchNumber());
            inserts.addElement(frameworkPayment.getOrderNumber());
            inserts.addElement(frameworkPayment.getTransactionNumber());
            inserts.addElement(merchantOrderNumber);
            ErrorLog.log("Paymentech", MSG_PAYMENT_NOT_RECONCILED, inserts);

            //Trace situation.
            if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechPayment: RFR indicates that the following Payment was not deposited:\n\tReasonCode  = ").append(reasonCode).append("\n\tMerchantNum = ").append(frameworkPayment.getMerchantName()).append("\n\tBatchNum    = ").append(frameworkPayment.getBatchNumber()).append("\n\tOrderNum    = ").append(frameworkPayment.getOrderNumber()).append("\n\tPaymentNum  = ").append(frameworkPayment.getTransactionNumber()).append("\n\tMerOrderNum = ").append(merchantOrderNumber).toString());
        }
        else {
            //Payment was deposited. Set the authCode, response reason and date, avsResultCode, cvv2ResultCode, and cavvResultCode.
            authCode = rfrResponse.getAuthCode(merchantOrderNumber);
            // The response reason code arrives as text. A non-numeric value makes the Integer
            // constructor throw NumberFormatException.
            authResponseReason = new Integer(rfrResponse.getResponseReasonCode(merchantOrderNumber));
            authResponseDate = rfrResponse.getResponseDate(merchantOrderNumber);
            avsResultCode = rfrResponse.getAVSResponseCode(merchantOrderNumber);
            cvv2ResultCode = rfrResponse.getCardSecResponseCode(merchantOrderNumber);
            cavvResultCode = rfrResponse.getCAVVResponseCode(merchantOrderNumber);
        }

        //Queue update to the payment.
        Supervisor.getThreadCommitPoint().addToUpdateList(frameworkPayment);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechPayment.update()");

        return result;
    }

    /**
     * @return Payment
     */
    public Payment getFrameworkPayment() {
        return frameworkPayment;
    }

    /**
     * @return Integer
     */
    public Integer getAuthResponseReason() {
        return authResponseReason;
    }

    /**
     * @return String
     */
    public String getAuthResponseDate() {
        return authResponseDate;
    }

    /**
     * @return long
     */
    public long getAuthResponseTime() {
        return authResponseTime;
    }

    /**
     * @return String
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * @return String
     */
    public String getAVSResultCode() {
        return avsResultCode;
    }

    /**
     * @return String
     */
    public String getCVV2ResultCode() {
        return cvv2ResultCode;
    }

    /**
     * @return String
     */
    public String getCAVVResultCode() {
        return cavvResultCode;
    }

    /**
     * @return String
     */
    public String getMerchantOrderNumber() {
        return merchantOrderNumber;
    }

    /**
     * @return String
     */
    public String getPaymentDeposited() {
        return paymentDeposited;
    }

    /**
     * @param value
     */
    public void setAuthResponseReason(Integer value) {
        authResponseReason = value;
    }

    /**
     * @param value
     */
    public void setAuthResponseReason(String value) {
        // A null or empty value is stored as null. A non-numeric value makes the Integer
        // constructor throw NumberFormatException.
        if (value != null && value.length() > 0)
            authResponseReason = new Integer(value);
        else
            authResponseReason = null;
    }

    /**
     * @param value
     */
    public void setAuthResponseDate(String value) {
        authResponseDate = value;
    }

    /**
     * @param value
     */
    public void setAuthResponseTime(long value) {
        authResponseTime = value;
    }

    /**
     * @param value
     */
    public void setAuthCode(String value) {
        authCode = value;
    }

    /**
     * @param value
     */
    public void setAVSResultCode(String value) {
        avsResultCode = value;
    }

    /**
     * @param value
     */
    public void setCVV2ResultCode(String value) {
        cvv2ResultCode = value;
    }

    /**
     * @param value
     */
    public void setCAVVResultCode(String value) {
        cavvResultCode = value;
    }

    /**
     * @param value
     */
    public void setMerchantOrderNumber(String value) {
        merchantOrderNumber = value;
    }

    /**
     * @param value
     */
    public void setPaymentDeposited(String value) {
        paymentDeposited = value;
    }

    /**
     * Overrides the toString() method.
     * @return String
     */
    public String toString() {
        // Used by the database traces in createRecord(), updateRecord() and deleteRecord() to show
        // the values being written.
        return new StringBuffer("MerchantName      = ").append(frameworkPayment.getMerchantName()).append("\n").append("OrderNumber       = ").append(frameworkPayment.getOrderNumber()).append("\n").append("TransactionNumber = ").append(frameworkPayment.getTransactionNumber()).append("\n").append("authResponseReason= ").append(authResponseReason).append("\n").append("authResponseDate  = ").append(authResponseDate).append("\n").append("authResponseTime  = ").append(authResponseTime).append("\n").append("authCode          = ").append(authCode).append("\n").append("avsResultCode     = ").append(avsResultCode).append("\n").append("cvv2ResultCode    = ").append(cvv2ResultCode).append("\n").append("cavvResultCode    = ").append(cavvResultCode).append("\n").append("merchantOrderNum  = ").append(merchantOrderNumber).append("\n").append("paymentDeposited  = ").append(paymentDeposited).append("\n").toString();
    }

    private Payment frameworkPayment = null; //the payment this object represents
    private Integer authResponseReason = null; //response reason code returned from Paymentech
    private String authResponseDate = null; //date of the authorization response
    private String authCode = null; //authorization code
    private String avsResultCode = null; //address verification result code
    private String cvv2ResultCode = null; //Card Verification Value (CVV2) response code.
    private String cavvResultCode = null;
    private String merchantOrderNumber = null;
    private long authResponseTime = 0;
    /**
     * Defaults to N, so a payment counts as not deposited until an RFR response says otherwise.
     */
    private String paymentDeposited = "N"; //deposit flag from the RFR response
    /**
     * Non-null only while an authorization attempt is open. It is set in approve() and
     * logAttempt() and cleared once an attempt reaches a final result.
     */
    private PaymentechPendingOperation pendingOperation = null;
}

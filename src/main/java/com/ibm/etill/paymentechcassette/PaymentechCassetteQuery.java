/*
 * Answers framework queries for orders, payments, credits, batches, accounts, cassette settings
 * and payment systems by reading this cassette's own database views and attaching the extra
 * columns to framework objects the caller already holds. The query method picks a nested query
 * class by the runtime type of the request. Each nested class runs its select from its
 * constructor, building it from selectStatement, fromClause and whereCondition, and stores one
 * info object per row in a map keyed the same way as the framework objects. Its combine method
 * then walks the caller's Vector, looks each object up by key and, on a hit, attaches a new
 * extension object holding the cassette properties. Card data is decrypted and masked on the way
 * in, and payment-system rows trigger a second read that loads that merchant's divisions.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.KeyAdmin;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteConfigObject;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteProperty;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.BatchKey;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.OrderKey;
import com.ibm.etill.framework.supervisor.AccountKey;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.CassetteKey;
import com.ibm.etill.framework.supervisor.CreditKey;
import com.ibm.etill.framework.supervisor.PaymentKey;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerAdminObject;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PSServerCredit;
import com.ibm.etill.framework.xdm.PSServerFinancialObject;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PSServerPaymentSystem;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.PaymentSystemQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;
import com.ibm.etill.framework.xdm.QueryResponse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class assists the PaymentechCassette in performing queries
 * against the Paymentech database.
 */
public final class PaymentechCassetteQuery extends CassetteQuery implements PaymentechConstants, PaymentechReturnCodes
{

    /**
     * Returns the copyright string for this class.
     */

    private static String Copyright()
    {
        return " Licensed Materials - Property of Example Vendor " + "(c) Copyright Example Vendor 1997, 2001.  All Rights Reserved.  "
                + " US Government Users Restricted Rights - Use, duplication or " + " disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
    }

    /**
     * The constructor for this query class. It passes the name of the
     * payment system to the super class.
     */
    public PaymentechCassetteQuery()
    {
        // The payment-system name given to the super class is the same string every trace, debug
        // and error-log call in this file uses as its component, so the trace output of all nested
        // queries groups under one name.
        super("Paymentech");

        // Entry and exit traces throughout the file are guarded by isAnyoneTracing, so they are
        // skipped when nobody traces; when a method throws between the two, its exit trace is
        // never written.
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteQuery.PaymentechCassetteQuery()");

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechCassetteQuery.PaymentechCassetteQuery()");
    }

    /**
     * This method will perform the query against the filer.
     */
    public void query(QueryRequest request, Vector frameworkObjects) throws ETillAbortOperation
    {
        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteQuery.query()");

        // Delegate the query to a query object for the request type, then
        // combine its results with the framework objects.
        Trace.traceDebug("Paymentech", "QueryRequest.command = " + request.getCommand());

        // Each branch builds a query object, whose constructor already runs the database read, and
        // then merges the result into frameworkObjects in place, so nothing is returned. The
        // Vector must hold framework objects of the class matching the request type, because each
        // combine casts every element to that class and a mismatch ends in a ClassCastException.
        if (request instanceof OrderQueryRequest)
        {
            OrderQuery orderQuery = new OrderQuery(this, (OrderQueryRequest) request);

            orderQuery.combine(frameworkObjects);
        }
        else if (request instanceof PaymentQueryRequest)
        {
            PaymentQuery paymentQuery = new PaymentQuery(this, (PaymentQueryRequest) request);

            paymentQuery.combine(frameworkObjects);
        }
        else if (request instanceof CreditQueryRequest)
        {
            CreditQuery creditQuery = new CreditQuery(this, (CreditQueryRequest) request);

            creditQuery.combine(frameworkObjects);
        }
        else if (request instanceof BatchQueryRequest)
        {
            BatchQuery batchQuery = new BatchQuery(this, (BatchQueryRequest) request);

            batchQuery.combine(frameworkObjects);
        }
        else if (request instanceof AccountQueryRequest)
        {
            AccountQuery accountQuery = new AccountQuery(this, (AccountQueryRequest) request);

            accountQuery.combine(frameworkObjects);
        }
        else if (request instanceof CassetteQueryRequest)
        {
            // A cassette query differs from the others: its processing aborts unless the
            // configuration view yields exactly one row, and that single row is applied to every
            // cassette object in the Vector.
            CassetteAdminQuery cassetteAdminQuery = new CassetteAdminQuery(this, (CassetteQueryRequest) request);

            cassetteAdminQuery.combine(frameworkObjects);
        }
        else if (request instanceof PaymentSystemQueryRequest)
        {
            // A payment-system query reads more than one view: besides the payment-system row,
            // each row triggers a read of that merchant's divisions, which are added to the
            // framework object as configuration objects.
            PaymentSystemQuery paymentSystemQuery = new PaymentSystemQuery(this, (PaymentSystemQueryRequest) request);

            paymentSystemQuery.combine(frameworkObjects);
        }
        else
        {
            // An unrecognised request type only writes an error trace; no exception is raised and
            // frameworkObjects is left exactly as it came in, so the caller sees no cassette data
            // rather than a failure.
            Trace.traceErrorOccurred("Paymentech", "Unsupported query request received");
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit("Paymentech", "PaymentechCassetteQuery.query()");
    }

    /**
     * We use this OrderQuery class as working storage while the order query is carried out. The methods defined here allow us to construct the SQL statement needed for the order
     * query and to process the results of that query.
     */

    public static final class OrderQuery extends QueryRequest
    {

        /**
         * Maps an OrderKey built from merchant and order number to its OrderInfo.
         * processQueryResults fills it during construction and combine reads it; a later row with
         * the same key replaces the earlier one, because Hashtable.put overwrites.
         */
        private Hashtable orders;

        /**
         * Back-reference to the dispatcher that created this query; it is assigned before query()
         * runs, so it is already set while results are being processed.
         */
        final PaymentechCassetteQuery cassetteQuery;

        public OrderQuery(PaymentechCassetteQuery parent, OrderQueryRequest originalRequest) throws ETillAbortOperation
        {
            super(originalRequest);

            cassetteQuery = parent;

            // The map has to exist before query() below, because processQueryResults, which stores
            // each row into orders, is part of that call; creating it afterwards would make the
            // first put fail on a null map.
            orders = new Hashtable();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " OrderQuery.OrderQuery()");

            // query() runs the select and processes its results.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " OrderQuery.OrderQuery()");
        }

        /**
         * Selects all columns.
         */

        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " OrderQuery.selectStatement()");

            // Selecting every column lets OrderInfo read its fields by name; the view must
            // therefore supply each column the OrderInfo constructor asks for, or the read fails
            // with an SQLException and the query aborts.
            String selectClause = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " OrderQuery.selectStatement()");

            return selectClause;
        }

        protected String tableName()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " OrderQuery.tableName()");

            // The view name is qualified with the configured database owner, so an owner of "ADM"
            // gives "ADM." followed by the VIEW_ORDERS value; the same prefix rule is used by
            // every tableName in this file.
            String tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_ORDERS;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " OrderQuery.tableName()");

            return tableName;
        }

        protected String fromClause()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " OrderQuery.fromClause()");

            // With any original request other than a payment or credit query, the from clause is
            // only the qualified order view, and whereCondition passes the original condition
            // through unchanged.
            String sql = tableName();
            QueryRequest qr = getOriginalRequest();
            String where = qr.whereCondition();

            // The condition is concatenated into the subselects below, and string concatenation of
            // a null reference would otherwise write the word null into the SQL text.
            if (where == null)
                where = "";

            // For payment and credit queries, join the order view with the distinct
            // orders of the payment/credit view that match the original condition.

            if (qr instanceof PaymentQueryRequest)
            {
                // Worked example, with condition C and qualified view T: the result is " (SELECT
                // DISTINCT MERCHANTNAME, ORDERNUMBER FROM ETPAYMENTVIEW WHERE C) M , T WHERE
                // T.MerchantName = M.MERCHANTNAME AND T.OrderNumber = M.ORDERNUMBER". DISTINCT
                // keeps an order with several matching payments from appearing more than once, and
                // the inner view name carries no owner prefix, unlike T.
                sql = " (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM ETPAYMENTVIEW WHERE " + where + ")" + " M , " + tableName() + " WHERE " + tableName() + "." + "MerchantName" + " = " + "M." + "MERCHANTNAME"
                        + " AND " + tableName() + "." + "OrderNumber" + " = " + "M." + "ORDERNUMBER";
            }
            else if (qr instanceof CreditQueryRequest)
            {
                // Same shape as the payment branch, but the subselect filters the credit view, so
                // the result holds each order that has at least one credit matching the original
                // condition, once.
                sql = " (SELECT DISTINCT MERCHANTNAME, ORDERNUMBER FROM ETCREDITVIEW WHERE " + where + ")" + " M , " + tableName() + " WHERE " + tableName() + "." + "MerchantName" + " = " + "M." + "MERCHANTNAME"
                        + " AND " + tableName() + "." + "OrderNumber" + " = " + "M." + "ORDERNUMBER";
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " OrderQuery.fromClause()");

            return sql;

        }

        /**
         * If the query request that we're processing is against something other than our main table, then that's where we need to adjust the where clause that we'd otherwise use.
         */
        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " OrderQuery.whereCondition()");

            QueryRequest qr = getOriginalRequest();

            // For payment and credit queries the original condition is already
            // part of the from clause. Otherwise, we pass on the condition we're given.

            String query = qr.whereCondition();

            // Returning null here pairs with fromClause, which already placed the original
            // condition inside its subselect together with the join; passing it on as well would
            // apply a payment or credit condition to the order view itself.
            if (qr instanceof PaymentQueryRequest)
            {

                query = null;

            }
            else if (qr instanceof CreditQueryRequest)
            {

                query = null;

            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " OrderQuery.whereCondition()");

            return query;
        }

        /**
         * Processes the result set and constructs our objects.
         * 
         * @param resultSet - The JDBC ResultSet that is returned from the database for the query.
         * @return an int, the number of objects read from the result set.
         * @exception ETillAbortOperation
         */

        protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " OrderQuery.processQueryResults()");

            try
            {
                // Each row of the result set produces one OrderInfo; an SQLException thrown by
                // next or by any column read ends the loop and turns into the abort below, so a
                // partly filled map is never used.
                while (resultSet.next())
                {
                    // One OrderInfo per row, keyed by merchant and order number.

                    OrderInfo oi = new OrderInfo(resultSet, getOriginalRequest().getShowSensitiveData());
                    // The key is the same merchant and order pair that combine builds from a
                    // framework order, so the two must keep using the same values for a lookup to
                    // hit.
                    orders.put(oi.getKey(), oi);
                }
            }
            catch (SQLException sqlEx)
            {
                // On an SQL failure the error is traced, logged with its message constant and
                // rethrown as an abort with primary code 14 and the secondary code constant; the
                // trace text carries its own literal numbers, so changing the constant does not
                // change that text.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech", "OrderQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26000");

                ErrorLog.logError("Paymentech", MSG_QUERY_ORD_SELECT_SQL_FAILURE, sqlEx);

                throw new ETillAbortOperation((short) 14, SRC_QUERY_ORD_SELECT_SQL_FAILURE);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " OrderQuery.processQueryResults()");

            // The count is of distinct keys, not of rows: three rows where two share merchant and
            // order number give 2, because the second of the pair replaced the first in the map.
            return orders.size();
        }

        /**
         * Adds the cassette data to the matching framework objects.
         */

        public void combine(Vector frameworkObjects)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " OrderQuery.combine()");

            OrderInfo matchingOrder;
            // Framework orders that have no matching row keep whatever extension object they
            // already had; only matches get a new one.
            Enumeration e = frameworkObjects.elements();

            while (e.hasMoreElements())
            {
                PSServerOrder frameworkOrder = (PSServerOrder) e.nextElement();

                // A hit needs both merchant and order number to match; the framework side supplies
                // them through getMerchantNumber and getOrderNumber, while the cassette side read
                // them from the MerchantName and OrderNumber columns.
                matchingOrder = (OrderInfo) orders.get(new OrderKey(frameworkOrder.getMerchantNumber(), frameworkOrder.getOrderNumber()));

                if (matchingOrder != null)
                {
                    matchingOrder.combine(frameworkOrder);
                }
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " OrderQuery.combine()");
        }

        /**
         * 
         * This inner class is where we place all data that we're prepared to combine with any PSServerOrder objects that have been supplied to us at the time that our OrderQuery was issued.
         */

        public final class OrderInfo
        {
            /**
             * Each field holds one view column of a single order row; a null column stays null and
             * is still handed to addProperty in combine, so every property name is always present
             * on the extension object.
             */
            private String merchantNumber = null;

            private String orderNumber = null;

            /**
             * pan, expiry and cardVerifyCode hold decrypted, trimmed text, masked unless the
             * request asked for sensitive data; each stays null when its encrypted column is null.
             */
            private String pan = null;

            private String expiry = null;

            private String cardVerifyCode = null;

            private String cardHolderName = null;

            private String avsStreetAddress = null;

            private String avsStreetAddress2 = null;

            private String avsCity = null;

            private String avsStateProvince = null;

            private String avsPostalCode = null;

            private String avsCountryCode = null;

            private String avsPhoneNumber = null;

            private String avsPhoneType = null;

            private String divisionNumber = null;

            /**
             * The numeric columns use Integer rather than int so that a null read from the view
             * can be kept and passed on as null.
             */
            private Integer transactionType = null;

            private Integer settlementMode = null;

            private Integer cardSecurityPresence = null;

            private String cavv = null;

            private String xid = null;

            public OrderInfo(ResultSet resultSet, boolean showSensitiveData) throws SQLException, ETillAbortOperation
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " OrderInfo.OrderInfo()");

                merchantNumber = ETillArchive.readString(resultSet, "MerchantName");
                orderNumber = ETillArchive.readString(resultSet, "OrderNumber");

                // The three encrypted card columns are read before anything else from the card
                // path, so the crypto key below is fetched only when at least one of them needs
                // decrypting.
                String encryptedPAN = ETillArchive.readString(resultSet, "PAN");
                String encryptedExpiry = ETillArchive.readString(resultSet, "Expiry");
                String encryptedCardVerifyCode = ETillArchive.readString(resultSet, "CardVerifyCode");

                // Stays null when all three encrypted columns are null; in that case no decrypt
                // call runs and the three card fields remain null.
                int[] paymentechKey = null;

                if (encryptedPAN != null || encryptedExpiry != null || encryptedCardVerifyCode != null)
                {
                    try
                    {
                        // The key is fetched once per row and shared by up to three decrypt calls.
                        // An abort here propagates out of this constructor and through
                        // processQueryResults, which only catches SQLException, so one failed key
                        // fetch aborts the whole order query.
                        KeyAdmin keyAdmin = KeyAdmin.obtainCryptoKey("Paymentech", "3DES");

                        // The int array from getSecondKey is the only key material passed to
                        // decrypt, for all three card columns alike.
                        paymentechKey = keyAdmin.getSecondKey();
                    }
                    catch (ETillAbortOperation operation)
                    {

                        // If we had a problem here, we'll just pass on.
                        throw operation;
                    }

                    // Each card column is decrypted on its own, so a null PAN does not stop expiry
                    // or card verify code from being decrypted and masked.
                    if (encryptedPAN != null)
                    {
                        // The result of decrypt is trimmed before masking, so the mask is applied
                        // to the trimmed text. The PAN is masked with an extra argument of 4,
                        // while expiry and card verify code use the one-argument form.
                        pan = PaymentechPSUtil.decrypt(encryptedPAN, paymentechKey, true).trim();

                        // Sensitive data is masked unless the request asked for it.
                        if (!showSensitiveData)
                        {
                            pan = QueryResponse.maskSensitiveData(pan, 4);
                        }
                    }
                    // Expiry goes through the same decrypt, trim and optional mask steps as the
                    // PAN, using the same key array.
                    if (encryptedExpiry != null)
                    {
                        expiry = PaymentechPSUtil.decrypt(encryptedExpiry, paymentechKey, true).trim();

                        if (!showSensitiveData)
                        {
                            expiry = QueryResponse.maskSensitiveData(expiry);
                        }
                    }
                    // The card verify code follows the same steps again; with showSensitiveData
                    // false, the masked text replaces the decrypted text, so clear text is never
                    // kept in the field.
                    if (encryptedCardVerifyCode != null)
                    {
                        cardVerifyCode = PaymentechPSUtil.decrypt(encryptedCardVerifyCode, paymentechKey, true).trim();

                        if (!showSensitiveData)
                        {
                            cardVerifyCode = QueryResponse.maskSensitiveData(cardVerifyCode);
                        }
                    }
                }

                // The remaining columns are read as stored, with no decryption and no masking,
                // even when showSensitiveData is false.
                cardHolderName = ETillArchive.readString(resultSet, "CardHolderName");

                avsStreetAddress = ETillArchive.readString(resultSet, "AVSStreetAddress");
                avsStreetAddress2 = ETillArchive.readString(resultSet, "AVSStreetAddress2");
                avsCity = ETillArchive.readString(resultSet, "AVSCity");
                avsStateProvince = ETillArchive.readString(resultSet, "AVSStateProvince");
                avsPostalCode = ETillArchive.readString(resultSet, "AVSPostalCode");
                avsCountryCode = ETillArchive.readString(resultSet, "AVSCountryCode");
                avsPhoneNumber = ETillArchive.readString(resultSet, "AVSPhoneNumber");
                avsPhoneType = ETillArchive.readString(resultSet, "AVSPhoneType");
                divisionNumber = ETillArchive.readString(resultSet, "DivisionNumber");
                transactionType = ETillArchive.readInteger(resultSet, "TransactionType");
                settlementMode = ETillArchive.readInteger(resultSet, "SettlementMode");
                // This column name comes from a constant, while every other column in this
                // constructor is named by a string literal, so renaming the view column means
                // changing the constant.
                cardSecurityPresence = ETillArchive.readInteger(resultSet, VIEW_CARDSECURITYPRESENCE);
                cavv = ETillArchive.readString(resultSet, "CAVV");
                xid = ETillArchive.readString(resultSet, "XID");

                // Unlike the entry and exit traces, this debug call is not guarded, so toString is
                // built for every row; the card fields appear in it only through hidden.
                Trace.traceDebug("Paymentech", "OrderInfo = " + this.toString());

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " OrderInfo.OrderInfo()");
            }

            /**
             * A new key is built on each call from the merchant and order number read from the
             * row; it must equal the key OrderQuery.combine builds from the framework order for
             * the lookup to hit.
             */
            public OrderKey getKey()
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " OrderInfo.getKey()");

                OrderKey key = new OrderKey(merchantNumber, orderNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " OrderInfo.getKey()");

                return key;
            }

            /**
             * The extension object is rebuilt from the fields and replaces the one on the
             * framework order, so calling combine twice for the same order leaves the same data,
             * not a doubled set.
             */
            public void combine(PSServerOrder frameworkOrder)
            {

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " OrderInfo.combine()");

                // Properties that the filer must not change are marked READ_ONLY.

                CassetteExtensionObject cassetteExtensionObject = new CassetteExtensionObject();

                // Property names differ from view column names, for example column AVSCity becomes
                // property avsCity, so adding a column means changing the constructor, this method
                // and toString together.
                cassetteExtensionObject.addProperty("pan", pan, null);
                cassetteExtensionObject.addProperty("expiry", expiry, null);
                cassetteExtensionObject.addProperty("cardVerifyCode", cardVerifyCode, null);
                cassetteExtensionObject.addProperty("cardHolderName", cardHolderName, null);
                cassetteExtensionObject.addProperty("avsStreetAddress", avsStreetAddress, null);
                cassetteExtensionObject.addProperty("avsStreetAddress2", avsStreetAddress2, null);
                cassetteExtensionObject.addProperty("avsCity", avsCity, null);
                cassetteExtensionObject.addProperty("avsStateProvince", avsStateProvince, null);
                cassetteExtensionObject.addProperty("avsPostalCode", avsPostalCode, null);
                cassetteExtensionObject.addProperty("avsCountryCode", avsCountryCode, null);
                cassetteExtensionObject.addProperty("avsPhoneNumber", avsPhoneNumber, null);
                cassetteExtensionObject.addProperty("avsPhoneType", avsPhoneType, null);
                cassetteExtensionObject.addProperty("divisionNumber", divisionNumber, null);
                cassetteExtensionObject.addProperty("transactionType", transactionType, null);
                // settlementMode is the only order property passed READ_ONLY; every other property
                // here gets a null flag.
                cassetteExtensionObject.addProperty("settlementMode", settlementMode, CassetteProperty.READ_ONLY);

                cassetteExtensionObject.addProperty("cardSecurityPresence", cardSecurityPresence, null);
                cassetteExtensionObject.addProperty("CAVV", cavv, null);
                cassetteExtensionObject.addProperty("XID", xid, null);

                // Attach the collected cassette data to the framework object.
                frameworkOrder.setCassetteExtensionObject(cassetteExtensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " OrderInfo.combine()");

            }

            /**
             * Lists the data contained in the object for tracing purposes; card data is hidden.
             */

            public String toString()
            {
                // The labels are padded to one width so the values line up in trace output; the
                // card fields are passed through hidden while every other field is printed as
                // read.
                StringBuffer sb = new StringBuffer();

                sb.append("MerchantNumber    =  ").append(merchantNumber).append("\n");
                sb.append("OrderNumber       =  ").append(orderNumber).append("\n");
                sb.append("PAN               =  ").append(hidden(pan)).append("\n");
                sb.append("Expiry            =  ").append(hidden(expiry)).append("\n");
                sb.append("CardVerifyCode    =  ").append(hidden(cardVerifyCode)).append("\n");
                sb.append("CardHolderName    =  ").append(cardHolderName).append("\n");
                sb.append("AVSStreetAddress  =  ").append(avsStreetAddress).append("\n");
                sb.append("AVSStreetAddress2 =  ").append(avsStreetAddress2).append("\n");
                sb.append("AVSCity           =  ").append(avsCity).append("\n");
                sb.append("AVSStateProvince  =  ").append(avsStateProvince).append("\n");
                sb.append("AVSPostalCode     =  ").append(avsPostalCode).append("\n");
                sb.append("AVSCountryCode    =  ").append(avsCountryCode).append("\n");
                sb.append("AVSPhoneNumber    =  ").append(avsPhoneNumber).append("\n");
                sb.append("AVSPhoneType      =  ").append(avsPhoneType).append("\n");
                sb.append("DivisionNumber    =  ").append(divisionNumber).append("\n");
                sb.append("TransactionType   =  ").append(transactionType).append("\n");
                sb.append("SettlementMode    =  ").append(settlementMode).append("\n");
                sb.append("CardSecurityPresence = ").append(cardSecurityPresence).append("\n");
                sb.append("CAVV              =  ").append(cavv).append("\n");
                sb.append("XID               =  ").append(xid).append("\n");

                return sb.toString();
            }

            // Keeps card data out of the trace output.
            private String hidden(String value)
            {
                // A null value stays null, so the trace still shows whether card data exists; any
                // non-null value is shown as "****", whatever it holds.
                return value == null ? null : "****";
            }

        } // End inner class OrderInfo
    } // End class OrderQuery

    /**
     * We use this PaymentQuery class as working storage while the payment query is carried out. The methods defined here allow us to construct the SQL statement needed for the
     * payment query and to process the results of that query.
     */

    public static final class PaymentQuery extends QueryRequest
    {

        /**
         * Maps a PaymentKey built from merchant, order and payment number to its PaymentInfo;
         * filled during construction and read by combine, with later duplicates replacing earlier
         * ones.
         */
        private Hashtable payments;

        final PaymentechCassetteQuery cassetteQuery;

        public PaymentQuery(PaymentechCassetteQuery parent, PaymentQueryRequest originalRequest) throws ETillAbortOperation
        {
            super(originalRequest);

            cassetteQuery = parent;

            // Created before query() for the same reason as in OrderQuery: processQueryResults
            // stores into it while query() runs.
            payments = new Hashtable();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentQuery.PaymentQuery()");

            // query() runs the select and processes its results.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentQuery.PaymentQuery()");
        }

        /**
         * Selects all columns.
         */

        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentQuery.selectStatement()");

            // Every column is selected so PaymentInfo can read its fields by name from either view
            // that tableName may choose.
            String selectClause = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentQuery.selectStatement()");

            return selectClause;
        }

        protected String tableName()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentQuery.tableName()");

            // The payments view is the default; when the original request is a batch query, the
            // batch-payments view is used instead, with the same owner prefix.
            String tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_PAYMENTS;
            QueryRequest qr = getOriginalRequest();

            if (qr instanceof BatchQueryRequest)
            {
                tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_BATCH_PAYMENTS;
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentQuery.tableName()");

            return tableName;
        }

        /**
         * The from clause is just the view.
         */
        protected String fromClause()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentQuery.fromClause()");

            // The from clause is just the view chosen by tableName, so no join is built here,
            // unlike the order query.
            String fromStatement = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentQuery.fromClause()");

            return fromStatement;

        }

        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentQuery.whereCondition()");

            QueryRequest qr = getOriginalRequest();

            // The condition of the original request is used as it is.
            String query = qr.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentQuery.whereCondition()");

            return query;

        }

        /**
         * Processes the result set and constructs our objects.
         * 
         * @param resultSet - The JDBC ResultSet that is returned from the database for the query.
         * @return an int, the number of objects read from the result set.
         * @exception ETillAbortOperation
         */

        protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentQuery.processQueryResults()");

            try
            {
                // Each row builds one PaymentInfo; any SQLException from the cursor or a column
                // read becomes the abort below.
                while (resultSet.next())
                {
                    // One PaymentInfo per row, keyed by merchant, order and payment number.

                    PaymentInfo pi = new PaymentInfo(resultSet);
                    // Stored under the same three-part key combine builds from a framework
                    // payment; two rows with equal keys leave only the later one.
                    payments.put(pi.getKey(), pi);
                }
            }
            catch (SQLException sqlEx)
            {
                // Same failure path as the order query, with this query's own message and
                // secondary code constants.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech", "PaymentQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26001");

                ErrorLog.logError("Paymentech", MSG_QUERY_PAY_SELECT_SQL_FAILURE, sqlEx);

                throw new ETillAbortOperation((short) 14, SRC_QUERY_PAY_SELECT_SQL_FAILURE);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentQuery.processQueryResults()");

            // Returns the number of distinct payment keys, which is lower than the row count when
            // keys repeat.
            return payments.size();
        }

        /**
         * Adds the cassette data to the matching framework objects.
         */
        public void combine(Vector frameworkObjects)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentQuery.combine()");

            PaymentInfo matchingPayment;
            Enumeration e = frameworkObjects.elements();

            while (e.hasMoreElements())
            {
                // Each element must be a PSServerPayment; any other class fails the cast with a
                // ClassCastException.
                PSServerPayment frameworkPayment = (PSServerPayment) e.nextElement();

                // The lookup needs merchant, order and payment number all to match the values
                // PaymentInfo read from its row.
                matchingPayment = (PaymentInfo) payments.get(new PaymentKey(frameworkPayment.getMerchantNumber(), frameworkPayment.getOrderNumber(), frameworkPayment.getPaymentNumber()));

                if (matchingPayment != null)
                {
                    matchingPayment.combine(frameworkPayment);
                }
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentQuery.combine()");
        }

        /**
         * 
         * This inner class is where we place all data that we're prepared to combine with any PSServerPayment objects that have been supplied to us at the time that our PaymentQuery was issued.
         */
        public final class PaymentInfo
        {
            private String merchantNumber = null;

            private String orderNumber = null;

            private String paymentNumber = null;

            /**
             * authResponseReason is an Integer so a null column survives; the other fields are
             * kept as the strings read.
             */
            private Integer authResponseReason = null;

            private String authResponseDate = null;

            private String authCode = null;

            private String avsResultCode = null;

            /**
             * Holds the common code derived from avsResultCode, or null when there is no result
             * code.
             */
            private String commonAVSCode = null;

            private String cvv2ResultCode = null;

            private String cavvResultCode = null;

            private String merOrderNum = null;

            private String paymentDeposited = null;

            public PaymentInfo(ResultSet resultSet) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", "PaymentInfo.PaymentInfo()");

                merchantNumber = ETillArchive.readString(resultSet, "MerchantName");
                orderNumber = ETillArchive.readString(resultSet, "OrderNumber");
                paymentNumber = ETillArchive.readString(resultSet, "PaymentNumber");
                authResponseReason = ETillArchive.readInteger(resultSet, "AuthResponseReason");
                authResponseDate = ETillArchive.readString(resultSet, "AuthResponseDate");
                authCode = ETillArchive.readString(resultSet, "AuthCode");
                avsResultCode = ETillArchive.readString(resultSet, "AVSResultCode");
                // The derivation must stay after the avsResultCode read above; moved earlier, it
                // would receive null and always yield null.
                commonAVSCode = determineCommonAVSCode(avsResultCode);
                cvv2ResultCode = ETillArchive.readString(resultSet, "CVV2ResultCode");
                cavvResultCode = ETillArchive.readString(resultSet, "CAVVResultCode");
                merOrderNum = ETillArchive.readString(resultSet, "MerchantOrderNum");
                paymentDeposited = ETillArchive.readString(resultSet, "PaymentDeposited");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", "PaymentInfo.PaymentInfo()");
            }

            // Maps a Paymentech AVS result code onto a common AVS code from 0 to 4.
            private String determineCommonAVSCode(String avsResultCode)
            {

                // Null input returns null; every non-null input maps to exactly one of five
                // strings. Examples: "I3" gives "0", "IB" gives "1", "IP" gives "2", "I8" gives
                // "3", and any code not listed, such as "XX" or lower-case "i1", gives "4", since
                // equals is case-sensitive.
                String commonAVSCode = null;

                if (avsResultCode != null)
                {
                    // The branches are tested in order, but since each listed code appears in only
                    // one branch the order does not change the result.
                    if (avsResultCode.equals("I1")
                            || (avsResultCode.equals("I3") || (avsResultCode.equals("IA"))))
                    {
                        commonAVSCode = String.valueOf(0);
                    }
                    else if (avsResultCode.equals("I5") || (avsResultCode.equals("I7")
                            || (avsResultCode.equals("IB"))))
                    {
                        commonAVSCode = String.valueOf(1);
                    }
                    else if (avsResultCode.equals("I2") || (avsResultCode.equals("I4") || (avsResultCode.equals("IP"))))
                    {
                        commonAVSCode = String.valueOf(2);
                    }
                    else if (avsResultCode.equals("I6") || (avsResultCode.equals("I8")))
                    {
                        commonAVSCode = String.valueOf(3);
                    }
                    else
                    {
                        // The final branch catches every non-null code not listed above, so new
                        // result codes land in "4" until a branch is added for them.
                        commonAVSCode = String.valueOf(4);
                    }
                }

                return commonAVSCode;
            }

            public PaymentKey getKey()
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " PaymentInfo.getKey()");

                // A new key from the three identifiers read from the row; it must match the
                // PaymentKey built in PaymentQuery.combine.
                PaymentKey key = new PaymentKey(merchantNumber, orderNumber, paymentNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " PaymentInfo.getKey()");

                return key;
            }

            public void combine(PSServerPayment frameworkPayment)
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " PaymentInfo.combine()");

                // Properties that the filer must not change are marked READ_ONLY.

                CassetteExtensionObject cassetteExtensionObject = new CassetteExtensionObject();

                // Unlike the order properties, the payment set includes the identifying fields
                // merchantNumber, orderNumber and paymentNumber alongside the result data.
                cassetteExtensionObject.addProperty("merchantNumber", merchantNumber, null);
                cassetteExtensionObject.addProperty("orderNumber", orderNumber, null);
                cassetteExtensionObject.addProperty("paymentNumber", paymentNumber, null);
                cassetteExtensionObject.addProperty("authResponseReason", authResponseReason, null);
                cassetteExtensionObject.addProperty("authResponseDate", authResponseDate, null);
                cassetteExtensionObject.addProperty("authCode", authCode, null);
                cassetteExtensionObject.addProperty("avsResultCode", avsResultCode, null);
                // The common code is derived again from the same avsResultCode, which gives the
                // same value as the field, and it is the one payment property passed READ_ONLY.
                cassetteExtensionObject.addProperty("commonAVSCode", determineCommonAVSCode(avsResultCode), CassetteProperty.READ_ONLY);
                cassetteExtensionObject.addProperty("cvv2ResultCode", cvv2ResultCode, null);
                cassetteExtensionObject.addProperty("cavvResultCode", cavvResultCode, null);
                // The field merOrderNum, read from the MerchantOrderNum column, is published under
                // the name merchantOrderNumber.
                cassetteExtensionObject.addProperty("merchantOrderNumber", merOrderNum, null);
                cassetteExtensionObject.addProperty("paymentDeposited", paymentDeposited, null);

                // Attach the collected cassette data to the framework object.
                frameworkPayment.setCassetteExtensionObject(cassetteExtensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " PaymentInfo.combine()");

            }

        } // End inner class PaymentInfo
    } // End class PaymentQuery

    /**
     * We use this CreditQuery class as working storage while the credit query is carried out. The methods defined here allow us to construct the SQL statement needed for the
     * credit query and to process the results of that query.
     */

    public static final class CreditQuery extends QueryRequest
    {

        /**
         * Maps a CreditKey built from merchant, order and credit number to its CreditInfo; filled
         * during construction, read by combine, with duplicates overwritten.
         */
        private Hashtable credits;

        final PaymentechCassetteQuery cassetteQuery;

        public CreditQuery(PaymentechCassetteQuery parent, CreditQueryRequest originalRequest) throws ETillAbortOperation
        {
            super(originalRequest);

            cassetteQuery = parent;

            // Created before query() so processQueryResults has a map to store into.
            credits = new Hashtable();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CreditQuery.CreditQuery()");

            // query() runs the select and processes its results.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CreditQuery.CreditQuery()");
        }

        /**
         * Selects all columns.
         */

        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CreditQuery.selectStatement()");

            String selectClause = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CreditQuery.selectStatement()");

            return selectClause;
        }

        protected String tableName()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CreditQuery.tableName()");

            // The credits view is the default; a batch original request switches to the
            // batch-credits view, with the same owner prefix.
            String tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_CREDITS;
            QueryRequest qr = getOriginalRequest();

            if (qr instanceof BatchQueryRequest)
            {
                tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_BATCH_CREDITS;
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CreditQuery.tableName()");

            return tableName;
        }

        /**
         * All we need is the view.
         */
        protected String fromClause()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CreditQuery.fromClause()");

            // Only the view chosen by tableName, with no join, so the original condition in
            // whereCondition must refer to columns of that view.
            String fromStatement = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CreditQuery.fromClause()");

            return fromStatement;

        }

        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CreditQuery.whereCondition()");

            QueryRequest qr = getOriginalRequest();

            // The condition of the original request is used as it is.
            String query = qr.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CreditQuery.whereCondition()");

            return query;

        }

        /**
         * Processes the result set and constructs our objects.
         * 
         * @param resultSet - The JDBC ResultSet that is returned from the database for the query.
         * @return an int, the number of objects read from the result set.
         * @exception ETillAbortOperation
         */

        protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CreditQuery.processQueryResults()");

            try
            {
                // One CreditInfo per row; a failing cursor or column read turns into the abort
                // below.
                while (resultSet.next())
                {
                    // One CreditInfo per row, keyed by merchant, order and credit number.

                    CreditInfo ci = new CreditInfo(resultSet);
                    // Stored under the same three-part key combine builds from a framework credit;
                    // a repeated key keeps only the later row.
                    credits.put(ci.getKey(), ci);
                }
            }
            catch (SQLException sqlEx)
            {
                // Same failure path as the other queries, with the credit message and secondary
                // code constants.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech", "CreditQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26002");

                ErrorLog.logError("Paymentech", MSG_QUERY_CRE_SELECT_SQL_FAILURE, sqlEx);

                throw new ETillAbortOperation((short) 14, SRC_QUERY_CRE_SELECT_SQL_FAILURE);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CreditQuery.processQueryResults()");

            // Distinct credit keys, not rows: four rows over three keys give 3.
            return credits.size();
        }

        /**
         * Adds the cassette data to the matching framework objects.
         */
        public void combine(Vector frameworkObjects)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CreditQuery.combine()");

            CreditInfo matchingCredit;
            Enumeration e = frameworkObjects.elements();

            while (e.hasMoreElements())
            {
                // Each element must be a PSServerCredit, or the cast throws.
                PSServerCredit frameworkCredit = (PSServerCredit) e.nextElement();

                // All three parts, merchant, order and credit number, must match what CreditInfo
                // read from its row.
                matchingCredit = (CreditInfo) credits.get(new CreditKey(frameworkCredit.getMerchantNumber(), frameworkCredit.getOrderNumber(), frameworkCredit.getCreditNumber()));

                if (matchingCredit != null)
                {
                    matchingCredit.combine(frameworkCredit);
                }
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CreditQuery.combine()");
        }

        /**
         * 
         * This inner class is where we place all data that we're prepared to combine with any PSServerCredit objects that have been supplied to us at the time that our CreditQuery was issued.
         */
        public final class CreditInfo
        {
            private String merchantNumber = null;

            private String orderNumber = null;

            private String creditNumber = null;

            private Integer responseReason = null;

            private String responseDate = null;

            private String merchOrderNum = null;

            public CreditInfo(ResultSet resultSet) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " CreditInfo.CreditInfo()");

                // The merchant comes from the MerchantName column, the same column the order,
                // payment and batch info classes read.
                merchantNumber = ETillArchive.readString(resultSet, "MerchantName");
                orderNumber = ETillArchive.readString(resultSet, "OrderNumber");
                creditNumber = ETillArchive.readString(resultSet, "CreditNumber");
                // The ReasonCode column is kept in responseReason and published as
                // responseReasonCode, so the field, column and property names all differ.
                responseReason = ETillArchive.readInteger(resultSet, "ReasonCode");
                responseDate = ETillArchive.readString(resultSet, "ResponseDate");
                merchOrderNum = ETillArchive.readString(resultSet, "MerchantOrderNum");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " CreditInfo.CreditInfo()");
            }

            public CreditKey getKey()
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " CreditInfo.getKey()");

                // Must stay in step with the CreditKey built in CreditQuery.combine for lookups to
                // hit.
                CreditKey key = new CreditKey(merchantNumber, orderNumber, creditNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " CreditInfo.getKey()");

                return key;
            }

            public void combine(PSServerCredit frameworkCredit)
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " CreditInfo.combine()");

                // All credit properties are passed with a null flag; none is READ_ONLY, unlike the
                // order, payment and batch sets.
                CassetteExtensionObject cassetteExtensionObject = new CassetteExtensionObject();

                cassetteExtensionObject.addProperty("merchantNumber", merchantNumber, null);
                cassetteExtensionObject.addProperty("orderNumber", orderNumber, null);

                cassetteExtensionObject.addProperty("creditNumber", creditNumber, null);
                cassetteExtensionObject.addProperty("responseReasonCode", responseReason, null);
                cassetteExtensionObject.addProperty("responseDate", responseDate, null);
                cassetteExtensionObject.addProperty("merchantOrderNumber", merchOrderNum, null);

                // Attach the collected cassette data to the framework object.
                frameworkCredit.setCassetteExtensionObject(cassetteExtensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " CreditInfo.combine()");
            }

        } // End inner class CreditInfo
    } // End class CreditQuery

    /**
     * We use this BatchQuery class as working storage while the batch query is carried out. The methods defined here allow us to construct the SQL statement needed for the
     * batch query and to process the results of that query.
     */

    public static final class BatchQuery extends QueryRequest
    {

        /**
         * Maps a BatchKey built from merchant and batch number to its BatchInfo; filled during
         * construction and read by combine.
         */
        private Hashtable batches;

        final PaymentechCassetteQuery cassetteQuery;

        public BatchQuery(PaymentechCassetteQuery parent, BatchQueryRequest originalRequest) throws ETillAbortOperation
        {
            super(originalRequest);

            cassetteQuery = parent;

            // Created before query() so the result processing can store into it.
            batches = new Hashtable();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " BatchQuery.BatchQuery()");

            // query() runs the select and processes its results.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " BatchQuery.BatchQuery()");
        }

        /**
         * Selects all columns.
         */

        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " BatchQuery.selectStatement()");

            String selectClause = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " BatchQuery.selectStatement()");

            return selectClause;
        }

        protected String tableName()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " BatchQuery.tableName()");

            // Always the batches view with the owner prefix; the batch query has no alternate
            // view.
            String tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_BATCHES;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " BatchQuery.tableName()");

            return tableName;
        }

        /**
         * The from clause is just the view.
         */
        protected String fromClause()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " BatchQuery.fromClause()");

            // Only the view, so the original condition must use columns of the batches view.
            String fromStatement = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " BatchQuery.fromClause()");

            return fromStatement;

        }

        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " BatchQuery.whereCondition()");

            QueryRequest qr = getOriginalRequest();

            // The condition of the original request is used as it is.
            String query = qr.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " BatchQuery.whereCondition()");

            return query;

        }

        /**
         * Processes the result set and constructs our objects.
         * 
         * @param resultSet - The JDBC ResultSet that is returned from the database for the query.
         * @return an int, the number of objects read from the result set.
         * @exception ETillAbortOperation
         */

        protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " BatchQuery.processQueryResults()");

            try
            {
                // One BatchInfo per row; a failing cursor or column read becomes the abort below.
                while (resultSet.next())
                {
                    // One BatchInfo per row, keyed by merchant and batch number.

                    BatchInfo bi = new BatchInfo(resultSet);
                    // Keyed by merchant and batch number, the same pair combine builds from a
                    // framework batch; repeated keys keep the later row.
                    batches.put(bi.getKey(), bi);
                }
            }
            catch (SQLException sqlEx)
            {
                // Same failure path as the other queries, with the batch message and secondary
                // code constants.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech", "BatchQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26003");

                ErrorLog.logError("Paymentech", MSG_QUERY_BAT_SELECT_SQL_FAILURE, sqlEx);

                throw new ETillAbortOperation((short) 14, SRC_QUERY_BAT_SELECT_SQL_FAILURE);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " BatchQuery.processQueryResults()");

            // The number of distinct batch keys read.
            return batches.size();
        }

        /**
         * Adds the cassette data to the matching framework objects.
         */
        public void combine(Vector frameworkObjects)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " BatchQuery.combine()");

            BatchInfo matchingBatch;
            Enumeration e = frameworkObjects.elements();

            while (e.hasMoreElements())
            {
                // Each element must be a PSServerBatch, or the cast throws.
                PSServerBatch frameworkBatch = (PSServerBatch) e.nextElement();

                // Both merchant and batch number must equal the values BatchInfo read for the
                // lookup to hit.
                matchingBatch = (BatchInfo) batches.get(new BatchKey(frameworkBatch.getMerchantNumber(), frameworkBatch.getBatchNumber()));

                if (matchingBatch != null)
                {
                    matchingBatch.combine(frameworkBatch);
                }
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " BatchQuery.combine()");
        }

        /**
         * This inner class is where we place all data that we're prepared to combine with any PSServerBatch objects that have been supplied to us at the time that our BatchQuery was issued.
         */
        public final class BatchInfo
        {
            private String merchantNumber = null;

            private String batchNumber = null;

            /**
             * Integer fields so null columns from the view can be held; combine dereferences
             * settlementMode, so this one must not be null there.
             */
            private Integer settlementMode = null;

            private String creationDate = null;

            private Integer RFRStatus = null;

            public BatchInfo(ResultSet resultSet) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " BatchInfo.BatchInfo()");

                // Merchant and batch number form the key; the other three columns are the data
                // published by combine.
                merchantNumber = ETillArchive.readString(resultSet, "MerchantName");
                batchNumber = ETillArchive.readString(resultSet, "BatchNumber");

                settlementMode = ETillArchive.readInteger(resultSet, "SettlementMode");
                creationDate = ETillArchive.readString(resultSet, "CreationDate");
                RFRStatus = ETillArchive.readInteger(resultSet, "RFRStatus");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " BatchInfo.BatchInfo()");
            }

            public BatchKey getKey()
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " BatchInfo.getKey()");

                // Must stay in step with the BatchKey built in BatchQuery.combine.
                BatchKey key = new BatchKey(merchantNumber, batchNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " BatchInfo.getKey()");

                return key;
            }

            public void combine(PSServerBatch frameworkBatch)
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " BatchInfo.combine()");

                // Properties that the filer must not change are marked READ_ONLY.

                CassetteExtensionObject cassetteExtensionObject = new CassetteExtensionObject();

                // A missing settlement mode fails here with a NullPointerException.
                settlementMode.shortValue();
                // Settlement mode and RFR status are passed READ_ONLY, while creation date carries
                // a null flag.
                cassetteExtensionObject.addProperty("settlementMode", settlementMode, CassetteProperty.READ_ONLY);

                // The creation date is kept as the string read from the view, with no date
                // parsing.
                cassetteExtensionObject.addProperty("creationDate", creationDate, null);
                cassetteExtensionObject.addProperty("rfrStatus", RFRStatus, CassetteProperty.READ_ONLY);

                // Attach the collected cassette data to the framework object.
                frameworkBatch.setCassetteExtensionObject(cassetteExtensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " BatchInfo.combine()");
            }

        } // End inner class BatchInfo
    } // End class BatchQuery

    /**
     * We use this AccountQuery class as working storage while the account query is carried out. The methods defined here allow us to construct the SQL statement needed for the
     * account query and to process the results of that query.
     */

    public static final class AccountQuery extends QueryRequest
    {

        /**
         * Maps an AccountKey built from merchant and account number to its AccountInfo; filled
         * during construction and read by combine.
         */
        private Hashtable accounts;

        final PaymentechCassetteQuery cassetteQuery;

        public AccountQuery(PaymentechCassetteQuery parent, AccountQueryRequest originalRequest) throws ETillAbortOperation
        {
            super(originalRequest);

            cassetteQuery = parent;

            // Created before query() so processQueryResults has a map to fill.
            accounts = new Hashtable();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " AccountQuery.AccountQuery()");

            // query() runs the select and processes its results.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " AccountQuery.AccountQuery()");
        }

        /**
         * Selects all columns.
         */

        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " AccountQuery.selectStatement()");

            String selectClause = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " AccountQuery.selectStatement()");

            return selectClause;
        }

        protected String tableName()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " AccountQuery.tableName()");

            // Always the accounts view with the owner prefix.
            String tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_ACCOUNTS;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " AccountQuery.tableName()");

            return tableName;
        }

        /**
         * The from clause is just the view.
         */
        protected String fromClause()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " AccountQuery.fromClause()");

            // Only the view, so the original condition must use accounts-view columns.
            String fromStatement = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " AccountQuery.fromClause()");

            return fromStatement;

        }

        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " AccountQuery.whereCondition()");

            QueryRequest qr = getOriginalRequest();

            // The condition of the original request is used as it is.
            String query = qr.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " AccountQuery.whereCondition()");

            return query;

        }

        /**
         * Processes the result set and constructs our objects.
         * 
         * @param resultSet - The JDBC ResultSet that is returned from the database for the query.
         * @return an int, the number of objects read from the result set
         * @exception ETillAbortOperation
         */

        protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " AccountQuery.processQueryResults()");

            try
            {
                // One AccountInfo per row; any SQLException ends in the abort below.
                while (resultSet.next())
                {
                    // One AccountInfo per row, keyed by merchant and account number.

                    AccountInfo ai = new AccountInfo(resultSet);
                    // Keyed by merchant and account number, the same pair combine builds from a
                    // framework account.
                    accounts.put(ai.getKey(), ai);
                }
            }
            catch (SQLException sqlEx)
            {
                // Same failure path as the other queries, with the account message and secondary
                // code constants.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech", "AccountQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26004");

                ErrorLog.logError("Paymentech", MSG_QUERY_ACC_SELECT_SQL_FAILURE, sqlEx);

                throw new ETillAbortOperation((short) 14, SRC_QUERY_ACC_SELECT_SQL_FAILURE);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " AccountQuery.processQueryResults()");

            // The number of distinct account keys read.
            return accounts.size();
        }

        /**
         * Adds the cassette data to the matching framework objects.
         */
        public void combine(Vector frameworkObjects)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " AccountQuery.combine()");

            AccountInfo matchingAccount;
            Enumeration e = frameworkObjects.elements();

            while (e.hasMoreElements())
            {
                // Each element must be a PSServerAccount, or the cast throws.
                PSServerAccount frameworkAccount = (PSServerAccount) e.nextElement();

                // Both merchant and account number must match the row values read by AccountInfo.
                matchingAccount = (AccountInfo) accounts.get(new AccountKey(frameworkAccount.getMerchantNumber(), frameworkAccount.getAccountNumber()));

                if (matchingAccount != null)
                {
                    matchingAccount.combine(frameworkAccount);
                }
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " AccountQuery.combine()");
        }

        /**
         * This inner class is where we place all data that we're prepared to combine with any PSServerAccount objects that have been supplied to us at the time that our AccountQuery was issued.
         */

        public final class AccountInfo
        {
            private String merchantNumber = null;

            private String accountNumber = null;

            private String batchCloseTime = null;

            public AccountInfo(ResultSet resultSet) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " AccountInfo.AccountInfo()");

                // The merchant is read from the MerchantNumber column here, whereas the order,
                // payment, credit, batch and payment-system info classes read MerchantName.
                merchantNumber = ETillArchive.readString(resultSet, "MerchantNumber");
                accountNumber = ETillArchive.readString(resultSet, "AccountNumber");
                batchCloseTime = ETillArchive.readString(resultSet, "BatchCloseTime");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " AccountInfo.AccountInfo()");
            }

            public AccountKey getKey()
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " AccountInfo.getKey()");

                // Must stay in step with the AccountKey built in AccountQuery.combine.
                AccountKey key = new AccountKey(merchantNumber, accountNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " AccountInfo.getKey()");

                return key;
            }

            public void combine(PSServerAccount frameworkAccount)
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " AccountInfo.combine()");

                CassetteExtensionObject cassetteExtensionObject = new CassetteExtensionObject();

                // All three account properties, including the key fields, are passed with a null
                // flag.
                cassetteExtensionObject.addProperty("merchantNumber", merchantNumber, null);
                cassetteExtensionObject.addProperty("accountNumber", accountNumber, null);
                cassetteExtensionObject.addProperty("batchCloseTime", batchCloseTime, null);

                // Attach the collected cassette data to the framework object.
                frameworkAccount.setCassetteExtensionObject(cassetteExtensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " AccountInfo.combine()");
            }

        } // End inner class AccountInfo
    } // End class AccountQuery

    /**
     * We use this CassetteAdminQuery class as working storage while the cassette admin. query is carried out. The methods defined here allow us to construct the SQL statement needed for
     * the cassette admin query and to process the results of that query.
     */

    public static final class CassetteAdminQuery extends QueryRequest
    {

        /**
         * Holds the info of the last row read, and null until a row is read; the row-count check
         * in processQueryResults aborts unless exactly one row was read, so after a successful
         * construction it holds that single row.
         */
        private CassetteAdminInfo cassetteAdminInfo;

        final PaymentechCassetteQuery cassetteQuery;

        public CassetteAdminQuery(PaymentechCassetteQuery parent, CassetteQueryRequest originalRequest) throws ETillAbortOperation
        {
            super(originalRequest);

            cassetteQuery = parent;

            // Starts as null so that, if no row is read, combine below attaches nothing.
            cassetteAdminInfo = null;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.CassetteAdminQuery()");

            // query() runs the select and processes its results.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.CassetteAdminQuery()");
        }

        /**
         * Selects all columns.
         */

        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.selectStatement()");

            String selectClause = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.selectStatement()");

            return selectClause;
        }

        protected String tableName()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.tableName()");

            // Always the cassette configuration view with the owner prefix.
            String tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_CASSETTE_CFG;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.tableName()");

            return tableName;
        }

        /**
         * The from clause is just the view.
         */
        protected String fromClause()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.fromClause()");

            // Only the view; with whereCondition returning null, the whole view is read.
            String fromStatement = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.fromClause()");

            return fromStatement;

        }

        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.whereCondition()");
            
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.whereCondition()");

            // Returns null whatever the original request carries, so every row of the
            // configuration view is read and the single-row check in processQueryResults decides
            // whether the query succeeds.
            return null;
        }

        /**
         * Processes the result set and constructs our objects.
         * 
         * @param resultSet - The JDBC ResultSet that is returned from the database for the query.
         * @return an int, the number of objects read from the result set.
         * @exception ETillAbortOperation if the result set doesn't hold exactly one row
         */

        protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.processQueryResults()");

            // Collects the infos only so their number can be checked afterwards; the field keeps
            // just the last one.
            Vector cassetteInfos = new Vector();

            try
            {
                // Each row replaces cassetteAdminInfo, so with two rows the field would hold the
                // second, but the count check below aborts in that case.
                while (resultSet.next())
                {
                    // Exactly one configuration row is expected.

                    cassetteAdminInfo = new CassetteAdminInfo(resultSet);
                    cassetteInfos.addElement(cassetteAdminInfo);
                }
            }
            catch (SQLException sqlEx)
            {
                // An SQL failure is traced, logged with the cassette message constant and turned
                // into an abort with primary code 14.
                if (Trace.isAnyoneTracing())
                    Trace.traceErrorOccurred("Paymentech", "CassetteAdminQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26005");

                ErrorLog.logError("Paymentech", MSG_QUERY_CASSETTE_SELECT_SQL_FAILURE, sqlEx);

                throw new ETillAbortOperation((short) 14, SRC_QUERY_CASSETTE_SELECT_SQL_FAILURE);
            }

            // Zero rows or more than one row aborts with the same codes as an SQL failure, without
            // an error-log entry; for example an empty view or a view with two rows both end here.
            if (cassetteInfos.size() != 1)
            {
                throw new ETillAbortOperation((short) 14, SRC_QUERY_CASSETTE_SELECT_SQL_FAILURE);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.processQueryResults()");

            // Reaching this line means the count is exactly 1, so that is always the value
            // returned.
            return cassetteInfos.size();
        }

        /**
         * Adds the cassette data to the framework objects.
         */
        public void combine(Vector frameworkObjects)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " CassetteAdminQuery.combine()");

            Enumeration e = frameworkObjects.elements();

            while (e.hasMoreElements())
            {
                // Each element must be a PSServerCassette, or the cast throws.
                PSServerCassette frameworkCassette = (PSServerCassette) e.nextElement();

                // There is no key lookup: the one configuration row is attached to every cassette
                // object in the Vector.
                if (cassetteAdminInfo != null)
                {
                    cassetteAdminInfo.combine(frameworkCassette);
                }
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " CassetteAdminQuery.combine()");
        }

        /**
         * 
         * This inner class is where we place all data that we're prepared to combine with any PSServerCassette objects that have been supplied to us at the time that our CassetteAdminQuery was issued.
         */
        public final class CassetteAdminInfo
        {
            /**
             * The addresses and ports are kept as read; the Integer fields hold the numeric
             * settings and may be null when a column is null.
             */
            private String onlineIPAddress;

            private Integer onlinePortNumber;

            private String batchIPAddress;

            private Integer batchPortNumber;

            private Integer readTimeout;

            private Integer maxRetries;

            private Integer attemptInterval;

            private Integer maxAttempts;

            private Integer rfrDelayTime;

            private Integer rfrAttempts;

            public CassetteAdminInfo(ResultSet resultSet) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " CassetteAdminInfo.CassetteAdminInfo()");

                // Each view column maps to one field, and combine publishes the fields under the
                // names given there; a new setting needs a field, a read here and a property
                // there.
                onlineIPAddress = ETillArchive.readString(resultSet, "OnlineIPAddr");
                onlinePortNumber = ETillArchive.readInteger(resultSet, "OnlinePortNum");
                batchIPAddress = ETillArchive.readString(resultSet, "BatchIPAddr");
                batchPortNumber = ETillArchive.readInteger(resultSet, "BatchPortNum");
                readTimeout = ETillArchive.readInteger(resultSet, "ReadTimeout");
                maxRetries = ETillArchive.readInteger(resultSet, "MaxRetries");
                attemptInterval = ETillArchive.readInteger(resultSet, "AttemptInterval");
                maxAttempts = ETillArchive.readInteger(resultSet, "MaxAttempts");
                rfrDelayTime = ETillArchive.readInteger(resultSet, "RFRDelayTime");
                rfrAttempts = ETillArchive.readInteger(resultSet, "RFRAttempts");

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " CassetteAdminInfo.CassetteAdminInfo()");
            }

            public void combine(PSServerCassette frameworkCassette)
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " CassetteAdminInfo.combine()");

                // All ten settings are passed with a null flag; none is READ_ONLY.
                CassetteExtensionObject cassetteExtensionObject = new CassetteExtensionObject();

                cassetteExtensionObject.addProperty("onlineIPAddress", onlineIPAddress, null);
                cassetteExtensionObject.addProperty("onlinePortNumber", onlinePortNumber, null);
                cassetteExtensionObject.addProperty("batchIPAddress", batchIPAddress, null);
                cassetteExtensionObject.addProperty("batchPortNumber", batchPortNumber, null);
                cassetteExtensionObject.addProperty("readTimeout", readTimeout, null);
                cassetteExtensionObject.addProperty("maxRetries", maxRetries, null);
                cassetteExtensionObject.addProperty("attemptInterval", attemptInterval, null);
                cassetteExtensionObject.addProperty("maxAttempts", maxAttempts, null);
                cassetteExtensionObject.addProperty("rfrDelayTime", rfrDelayTime, null);
                cassetteExtensionObject.addProperty("rfrAttempts", rfrAttempts, null);

                // Attach the collected cassette data to the framework object.
                frameworkCassette.setCassetteExtensionObject(cassetteExtensionObject);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " CassetteAdminInfo.combine()");
            }

        } // End inner class CassetteAdminInfo
    } // End class CassetteAdminQuery

    /**
     * We use this PaymentSystemQuery class as working storage while the PaymentSystem query is carried out. The methods defined here allow us to construct the SQL statement needed for
     * the PaymentSystem query and to process the results of that query.
     */

    public static final class PaymentSystemQuery extends QueryRequest
    {

        /**
         * Maps a CassetteKey built from the merchant alone to its PaymentSystemInfo, so two rows
         * for the same merchant keep only the later one.
         */
        private Hashtable paymentSystems;

        final PaymentechCassetteQuery cassetteQuery;

        public PaymentSystemQuery(PaymentechCassetteQuery parent, PaymentSystemQueryRequest originalRequest) throws ETillAbortOperation
        {
            super(originalRequest);

            cassetteQuery = parent;

            // Created before query() so processQueryResults has a map to fill.
            paymentSystems = new Hashtable();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.PaymentSystemQuery()");

            // query() runs the select and processes its results.
            query();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.PaymentSystemQuery()");
        }

        /**
         * Selects all columns.
         */

        protected String selectStatement()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.selectStatement()");

            String selectClause = "*";

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.selectStatement()");

            return selectClause;
        }

        protected String tableName()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.tableName()");

            // Always the payment-system view with the owner prefix; the divisions come from a
            // second view read in createDivisions.
            String tableName = ETillArchive.geteTillDatabaseOwner() + "." + VIEW_PAYMENT_SYSTEM;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.tableName()");

            return tableName;
        }

        /**
         * The from clause is just the view.
         */
        protected String fromClause()
        {

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.fromClause()");

            // Only the view, so the original condition must use payment-system view columns.
            String fromStatement = tableName();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.fromClause()");

            return fromStatement;

        }

        public String whereCondition()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.whereCondition()");

            QueryRequest qr = getOriginalRequest();

            // The condition of the original request is used as it is.
            String query = qr.whereCondition();

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.whereCondition()");

            return query;

        }

        /**
         * Processes the result set and constructs our objects.
         * 
         * @param resultSet - The JDBC ResultSet that is returned from the database for the query.
         * @return an int, the number of objects read from the result set.
         * @exception ETillAbortOperation
         */

        protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.processQueryResults()");

            try
            {
                // Each row builds one PaymentSystemInfo, and building it runs a second database
                // read for that merchant's divisions.
                while (resultSet.next())
                {
                    // One PaymentSystemInfo per row, keyed by merchant.

                    PaymentSystemInfo psi = new PaymentSystemInfo(resultSet);
                    // Keyed by merchant only, matching the CassetteKey that combine builds from
                    // getMerchantNumber.
                    paymentSystems.put(psi.getKey(), psi);
                }
            }
            catch (SQLException sqlEx)
            {
                if (Trace.isAnyoneTracing())
                {
                    // Only this query traces the SQL error code and SQL state, before the usual
                    // error trace; all three lines are written only when tracing is on.
                    Trace.traceDebug("Paymentech", "sql.errocode = " + sqlEx.getErrorCode());
                    Trace.traceDebug("Paymentech", "sql.state = " + sqlEx.getSQLState());
                    Trace.traceErrorOccurred("Paymentech", "PaymentSystemQuery SQLException caught.\n\tPRC = 14\n\tSRC = 26006");
                }

                // Logged with the payment-system message constant, then rethrown as an abort with
                // primary code 14 and the matching secondary code constant.
                ErrorLog.logError("Paymentech", MSG_QUERY_PAYSYS_SELECT_SQL_FAILURE, sqlEx);

                throw new ETillAbortOperation((short) 14, SRC_QUERY_PAYSYS_SELECT_SQL_FAILURE);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.processQueryResults()");

            // The number of distinct merchants read.
            return paymentSystems.size();
        }

        /**
         * Adds the cassette data to the matching framework objects.
         */
        public void combine(Vector frameworkObjects)
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", " PaymentSystemQuery.combine()");

            PaymentSystemInfo matchingPaymentSystem;
            Enumeration e = frameworkObjects.elements();

            while (e.hasMoreElements())
            {
                // Each element must be a PSServerPaymentSystem, or the cast throws.
                PSServerPaymentSystem frameworkPaymentSystem = (PSServerPaymentSystem) e.nextElement();

                // The lookup key holds the merchant only, so every payment-system object of one
                // merchant receives the same info.
                matchingPaymentSystem = (PaymentSystemInfo) paymentSystems.get(new CassetteKey(frameworkPaymentSystem.getMerchantNumber()));

                if (matchingPaymentSystem != null)
                {
                    matchingPaymentSystem.combine(frameworkPaymentSystem);
                }
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", " PaymentSystemQuery.combine()");
        }

        /**
         * This inner class is where we place all data that we're prepared to combine with any PSServerPaymentSystem objects that have been supplied to us at the time that our PaymentSystemQuery was issued.
         */

        public final class PaymentSystemInfo
        {
            private String merchantNumber = null;

            /**
             * The presenter and submitter identifiers and passwords are kept as read and published
             * unchanged by combine.
             */
            private String presenterID = null;

            private String presenterPassword = null;

            private String submitterID = null;

            private String submitterPassword = null;
            
            /**
             * Maps an AdminObjectKey of merchant and division number to a DivisionInfo; filled by
             * createDivisions and read by combine.
             */
            private Hashtable divisions = null;

            public PaymentSystemInfo(ResultSet resultSet) throws SQLException
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.PaymentSystemInfo()");

            	// The table is created before createDivisions stores into it; without it, the
            	// first put would fail on null.
            	divisions = new Hashtable();
            	
                // The merchant must be read before createDivisions runs, because the divisions
                // query filters on this field.
                merchantNumber = ETillArchive.readString(resultSet, "MerchantName");
                presenterID = ETillArchive.readString(resultSet, "PresenterID");
                presenterPassword = ETillArchive.readString(resultSet, "PresenterPassword");
                submitterID = ETillArchive.readString(resultSet, "SubmitterID");
                submitterPassword = ETillArchive.readString(resultSet, "SubmitterPassword");
                
                try
                {
                	createDivisions();
                }
                catch (ETillAbortOperation e)
                {
                }

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.PaymentSystemInfo()");
            }

			/**
			 * Runs a separate select on the divisions view for this merchant, using its own
			 * archive object rather than the outer query's result set, and stores one DivisionInfo
			 * per row.
			 */
			private void createDivisions() throws ETillAbortOperation
			{

		        if (Trace.isAnyoneTracing()) 
		            Trace.traceFunctionEntry("Paymentech", "PaymentSystemInfo.createDivisions()");

				// Quotes are doubled so the merchant number stays inside the literal.
				String escapedMerchantNumber = (merchantNumber == null) ? null : merchantNumber.replace("'", "''");

				// Worked example: a merchant read as AB'C becomes AB''C after escaping, giving
				// "SELECT * FROM" the owner-qualified divisions view "WHERE MerchantName =
				// 'AB''C'", so the quote stays inside the literal.
				String query = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() +
								"." + VIEW_DIVISIONS + " WHERE " + "MerchantName" +
								" = '" + escapedMerchantNumber + "'";

				// A new archive per call keeps this cursor apart from the outer payment-system
				// result set still being iterated; the finally block ends this query whether the
				// loop finishes or throws.
				ETillArchive archive = new ETillArchive();
				
				try
				{
					// The SQL text is traced as a database read before it runs, only when tracing
					// is on.
					if (Trace.isAnyoneTracing())
						Trace.traceDatabaseRead("Paymentech","\n"+query);

					ResultSet resultSet = archive.beginQuery(query);

					while (resultSet.next())
					{
						// These locals hide the field of the same name; the key and the
						// DivisionInfo use the merchant read from each division row, not the
						// field.
						String merchantNumber = ETillArchive.readString(resultSet, "MerchantName");
						String divisionNumber = ETillArchive.readString(resultSet, "DivisionNumber");
						Integer currencyCode = ETillArchive.readInteger(resultSet, "CurrencyCode");
						// DivisionInfo is given the result set while it is on the current row, so
						// its admin data must be read in its constructor, before next moves the
						// cursor on.
						divisions.put(new AdminObjectKey(merchantNumber, divisionNumber),
									    new DivisionInfo(PaymentSystemQuery.this.cassetteQuery, merchantNumber, divisionNumber, currencyCode, resultSet));
					}
				}
				catch (SQLException sqlEx)
				{
					// An SQLException ends the loop with only a debug trace; the divisions stored
					// before it stay in the table and the method returns normally.
					if (Trace.isAnyoneTracing())
						Trace.traceDebug("Paymentech", "Exception reading PaymentechDivisionView");
				}
				finally
				{
				    try
				    {
					    // The query is ended in every case, and any exception from endQuery is
					    // dropped so it cannot replace an exception already leaving the try block.
					    archive.endQuery();
				    }
				    catch (Exception e)  {  }
				}

		        if (Trace.isAnyoneTracing()) 
		            Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.createDivisions()");        
				
			}

            public CassetteKey getKey()
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.getKey()");

                // The key holds only the merchant, so it equals the CassetteKey built in
                // PaymentSystemQuery.combine from getMerchantNumber.
                CassetteKey key = new CassetteKey(merchantNumber);

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.getKey()");

                return key;
            }

            public void combine(PSServerPaymentSystem frameworkPaymentSystem)
            {
                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionEntry("Paymentech", " PaymentSystemInfo.combine()");

                CassetteExtensionObject cassetteExtensionObject = new CassetteExtensionObject();

                // All five properties are passed with a null flag, none READ_ONLY, and the
                // passwords go out as read.
                cassetteExtensionObject.addProperty("merchantNumber", merchantNumber, null);
                cassetteExtensionObject.addProperty("presenterID", presenterID, null);
                cassetteExtensionObject.addProperty("presenterPassword", presenterPassword, null);
                cassetteExtensionObject.addProperty("submitterID", submitterID, null);
                cassetteExtensionObject.addProperty("submitterPassword", submitterPassword, null);

                // Attach the collected cassette data to the framework object,
                // followed by one config object per division.
                frameworkPaymentSystem.setCassetteExtensionObject(cassetteExtensionObject);

                // Hashtable enumeration order is not defined, so the configuration objects are
                // added in no particular order; exactly one is added per stored division.
                for(Enumeration divisionsEnumeration = divisions.keys(); divisionsEnumeration.hasMoreElements();)                    
                {
                    Object keyObject = divisionsEnumeration.nextElement();

                    DivisionInfo divisionObject = (DivisionInfo)divisions.get(keyObject);

                    // Each division turns itself into a configuration object carrying its number,
                    // currency code, status flags and messages.
                    CassetteConfigObject configObject = divisionObject.toCassetteConfigObject();

                    frameworkPaymentSystem.addCassetteConfigObject(configObject);
                }

                if (Trace.isAnyoneTracing())
                    Trace.traceFunctionExit("Paymentech", " PaymentSystemInfo.combine()");
            }

        } // End inner class PaymentSystemInfo
    } // End class PaymentSystemQuery

    /**
     * Holds one division of a merchant as an admin object, read from the division view.
     */

	public static final class DivisionInfo extends PSServerAdminObject
    {
        /**
         * The merchant and division number make up the key; they start null and are set from the
         * constructor arguments, not read from the row.
         */
        private String merchantNumber;

        private String divisionNumber;
        
        /**
         * The currency code is read by createDivisions and passed in, so it stays null when that
         * column is null.
         */
        private Integer currencyCode;

        /**
         * Back-reference to the dispatcher, passed down from the enclosing payment-system query.
         */
        final PaymentechCassetteQuery cassetteQuery;

        public DivisionInfo(PaymentechCassetteQuery parent, String merchant, String divisionNum, Integer currency, ResultSet resultSet) throws ETillAbortOperation
        {
            // The four column names and the messages key constant are handed to the admin-object
            // base class; initializeAdminObject below reads from the row the result set is on.
            super("DivisionEnabled", "DivisionActive", "DivisionValid", "DivisionPending", VIEW_MESSAGESKEY );

            cassetteQuery = parent;
            
            // The fields are nulled first and then set inside the try before
            // initializeAdminObject, so they hold the given values even when that call throws an
            // SQLException.
            merchantNumber = null;

            divisionNumber = null;
            
            currencyCode = null;

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", "DivisionInfo.DivisionInfo()");

            try
            {
            	merchantNumber = merchant;
    			divisionNumber = divisionNum;
    			currencyCode = currency;
    			
                // Reads this division's admin state from the current row; it must run while the
                // cursor is still on that row, which createDivisions keeps by building this object
                // before calling next again.
                initializeAdminObject(resultSet);
                        
            }
            catch (SQLException sqlEx)
            {
                // An SQLException here is only traced; the object is still built and returned to
                // createDivisions with its merchant, division and currency set.
                if (Trace.isAnyoneTracing())
                    Trace.traceDebug("Paymentech", "Exception reading AdminObject View info");
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", "DivisionInfo.DivisionInfo()");
        }

        public String getPaymentType()
        {
            // Always returns the same fixed string, whatever the division holds.
            return "PAYMENTTYPE";
        }

        public Integer getCurrencyCode()
        {
            // Null when the divisions view held no currency code for this row.
            return currencyCode;
        }
        
        public String getMerchantNumber()
        {
            return merchantNumber;
        }

        public String getDivisionNumber()
        {
            return divisionNumber;
        }

        public AdminObjectKey getKey()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", "DivisionInfo.getKey()");

            // Built from the same merchant and division pair that createDivisions uses as the
            // table key.
            AdminObjectKey key = new AdminObjectKey(merchantNumber, divisionNumber);

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", "DivisionInfo.getKey()");

            return key;
        }

        public CassetteConfigObject toCassetteConfigObject()
        {
            if (Trace.isAnyoneTracing())
                Trace.traceFunctionEntry("Paymentech", "DivisionInfo.toCassetteConfigObject()");

            // The configuration object is typed "division", named by the division number, and
            // carries the pending, enabled, active and valid flags from the base class.
            CassetteConfigObject config = new CassetteConfigObject("division", divisionNumber,
            														isPending(), isEnabled(), isActive(), isValid());
            
            // Both division properties are passed READ_ONLY.
            config.addProperty("divisionNumber", divisionNumber, CassetteProperty.READ_ONLY);
            config.addProperty("currencyCode", currencyCode, CassetteProperty.READ_ONLY);

            // Now, any messages that are tied to the division as well
            
            Enumeration e = getCassetteMessages();
            // Every message the base class holds for this division is copied onto the
            // configuration object as a string; with no messages the loop adds nothing.
            while (e.hasMoreElements())
            {
            	String message = (String)e.nextElement();
            	config.addMessage(message);
            }

            if (Trace.isAnyoneTracing())
                Trace.traceFunctionExit("Paymentech", "DivisionInfo.toCassetteConfigObject()");
            
            return config;        	
        }

    } // End inner class DivisionInfo

} // End class

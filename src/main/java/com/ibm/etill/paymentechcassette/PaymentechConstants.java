/*
 * Collects the names, codes and sizes shared by the Paymentech cassette: table, column and view
 * identifiers, XDM property names, paydata keys (including test keys), message numbers, and small
 * code sets for transaction condition, RFR status and settlement mode. Because it extends
 * PaymentAPIConstants, any class that implements it sees both sets of names unqualified. Most
 * fields are literals. The platform-dependent table, column and view names are computed once, when
 * the interface is initialized, from ETillArchive.geteTillDB2_390(), so every reader after that
 * sees the same choice.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;

//------------------------------------------------------------------------------------------------
// Interface PaymentechConstants
//------------------------------------------------------------------------------------------------
/**
 * Interface to assist in declaring constants for the Paymentech Payment Cassette
 */

public interface PaymentechConstants extends PaymentAPIConstants
{

	/**
	 * Payment Type
	 */
	public static final String CASSETTE_NAME = "Paymentech";
	/**
	 * CASSETTE_NAME, PAYMENT_TYPE, RB_ID, TRACE_ID and TRACEID all hold the same string
	 * "Paymentech". They are separate fields, so changing one leaves the others unchanged.
	 */
	public static final String PAYMENT_TYPE = "Paymentech";
	public static final String RB_ID = "Paymentech";
	public static final String TRACE_ID = "Paymentech";
	public static final String TRACEID = "Paymentech";

	/**
	 * Object Names
	 */
	public static final String DIVISIONOBJECTNAME = "DIVISION";	

	/**
	 * Paymentech tables
	 */
	public static final String TBL_ACCOUNT = "PaymentechAccount";
	/**
	 * Plain literal names like this are compile-time constants, so the Java compiler copies their
	 * value into each class that reads them. After changing one, every class that uses it must be
	 * recompiled, or it keeps the old string.
	 */
	public static final String TBL_BATCH = "PaymentechBatch";
	public static final String TBL_CREDIT = "PaymentechCredit";
	public static final String TBL_ORDER = "PaymentechOrder";
	public static final String TBL_PAYMENT = "PaymentechPayment";
	public static final String TBL_PAYSYS = "PaymentechPaySys";
	public static final String TBL_PENDING = "PaymentechPending";
	/**
	 * Unlike the literal names around it, this value comes from calling
	 * ETillArchive.geteTillDB2_390() while the interface is initialized: true gives
	 * PaymentechCasCfg, false gives PaymentechCassetteCfg. The initializer is not a constant
	 * expression, so readers fetch the value at run time instead of inlining it. If the call
	 * throws, initialization fails and later reads of any computed field in this interface fail
	 * too.
	 */
	public static final String TBL_CASSETTE_CFG = ETillArchive.geteTillDB2_390() ? "PaymentechCasCfg" : "PaymentechCassetteCfg";
	public static final String TBL_DIVISION = "PaymentechDivision";

	/**
	 * Paymentech table columns
	 */
	public static final String COL_ACCOUNT_NUMBER = "AccountNumber";
	public static final String COL_BATCH_NUMBER = "BatchNumber";
	public static final String COL_CREDIT_NUMBER = "CreditNumber";
	public static final String COL_MERCHANT_NAME = "MerchantName";
	public static final String COL_MERCHANT_NUMBER = "MerchantNumber";
	public static final String COL_ORDER_NUMBER = "OrderNumber";
	public static final String COL_PAYMENT_NUMBER = "PaymentNumber";
	public static final String COL_ONLINEIPADDR = "OnlineIPAddr";
	public static final String COL_ONLINEPORTNUM = "OnlinePortNum";
	public static final String COL_BATCHIPADDR = "BatchIPAddr";
	public static final String COL_BATCHPORTNUM = "BatchPortNum";
	/**
	 * ReadTimeout through RFRAttempts each appear four ways in this interface: as a COL_ column, a
	 * VIEW_ column with the same string, an XDM_ property and a PD_ paydata key. For example:
	 * "ReadTimeout", "ReadTimeout", "readTimeout", "$READTIMEOUT".
	 */
	public static final String COL_READTIMEOUT = "ReadTimeout";
	public static final String COL_MAXRETRIES = "MaxRetries";
	public static final String COL_ATTEMPTINTERVAL = "AttemptInterval";
	public static final String COL_MAXATTEMPTS = "MaxAttempts";
	public static final String COL_RFRDELAYTIME = "RFRDelayTime";
	public static final String COL_RFRATTEMPTS = "RFRAttempts";
	public static final String COL_GROWTH1 = "Growth1";
	public static final String COL_DIVISIONNUMBER = "DivisionNumber";
	/**
	 * The constant is named for currency but its string is "CurrencyCode", and VIEW_CURRENCY and
	 * XDM_CURRENCY follow that longer form.
	 */
	public static final String COL_CURRENCY = "CurrencyCode";
	public static final String COL_BATCHCLOSETIME = "BatchCloseTime";	
	public static final String COL_BATCHCLOSING = "BatchClosing";
	/**
	 * The presenter and submitter ID and password columns likewise have VIEW_, XDM_ and PD_ names,
	 * so all four spellings stay in step only if changed together.
	 */
	public static final String COL_PRESENTERID = "PresenterID";
	public static final String COL_PRESENTERPASSWORD = "PresenterPassword";
	public static final String COL_SUBMITTERID = "SubmitterID";
	public static final String COL_SUBMITTERPASSWORD = "SubmitterPassword";
	public static final String COL_MERCHANT_ORDER_NUM = "MerchantOrderNum";
	public static final String COL_TOTALAUTHAMOUNT = "TotalAuthAmount";
	public static final String COL_PAN = "PAN";
	public static final String COL_EXPIRY = "Expiry";
	public static final String COL_CARDVERIFYCODE = "CardVerifyCode";
	public static final String COL_CARDHOLDERNAME = "CardHolderName";
	public static final String COL_AVS_STREETADDRESS = "AVSStreetAddress";
	public static final String COL_AVS_STREETADDRESS2 = "AVSStreetAddress2";
	public static final String COL_AVS_CITY = "AVSCity";
	public static final String COL_AVS_STATEPROVINCE = "AVSStateProvince";
	public static final String COL_AVS_POSTALCODE = "AVSPostalCode";
	public static final String COL_AVS_COUNTRYCODE = "AVSCountryCode";
	public static final String COL_AVS_PHONENUMBER = "AVSPhoneNumber";
	public static final String COL_AVS_PHONETYPE = "AVSPhoneType";
	public static final String COL_TRANSACTIONTYPE = "TransactionType";
	public static final String COL_SETTLEMENTMODE = "SettlementMode";
	/**
	 * Chosen the same way as the computed table names: CardSecPresence when geteTillDB2_390()
	 * returns true, CardSecurityPresence otherwise.
	 */
	public static final String COL_CARDSECURITYPRESENCE 
		= ETillArchive.geteTillDB2_390() ? "CardSecPresence" : "CardSecurityPresence";
	public static final String COL_CAVV = "CAVV";
	public static final String COL_XID = "XID";
	public static final String COL_AUTHRESPONSEREASON = "AuthResponseReason";
	public static final String COL_AUTHRESPONSEDATE = "AuthResponseDate";
	/**
	 * AuthResponseDate and AuthResponseTime are separate columns. Only the date has a VIEW_ and an
	 * XDM_ name in this interface.
	 */
	public static final String COL_AUTHRESPONSETIME = "AuthResponseTime";
	public static final String COL_AUTHCODE = "AuthCode";
	public static final String COL_AVS_RESULTCODE = "AVSResultCode";
	public static final String COL_CVV2RESULTCODE = "CVV2ResultCode";
	public static final String COL_CAVVRESULTCODE = "CAVVResultCode";
	public static final String COL_PAYMENT_DEPOSITED = "PaymentDeposited";
	public static final String COL_CREATIONDATE = "CreationDate";
	public static final String COL_RFRSTATUS = "RFRStatus";
	public static final String COL_CLOSEREQUESTED = "CloseRequested";
	public static final String COL_REASONCODE = "ReasonCode";
	public static final String COL_RESPONSEDATE = "ResponseDate";
	public static final String COL_TRANSACTIONNUMBER = "TransactionNumber";
	/**
	 * Holds the same "BatchNumber" string as COL_BATCH_NUMBER, so both fields name one column.
	 */
	public static final String COL_BATCHNUMBER = "BatchNumber";

	/**
	 * The columns from UniqueKey through IsRFRRequest have no VIEW_ or XDM_ counterpart in this
	 * interface, unlike most of the columns above.
	 */
	public static final String COL_UNIQUEKEY = "UniqueKey";
	public static final String COL_REMOTEKEY = "RemoteKey";
	public static final String COL_PERSISTFDSKEY = "PersistFdsKey";
	public static final String COL_TIMELASTRETRIED = "TimeLastRetried";
	public static final String COL_NUMBEROFRETRIES = "NumberOfRetries";
	public static final String COL_LASTCONDITION = "LastCondition";
	public static final String COL_OPERATION = "Operation";
	public static final String COL_ISRFRREQUEST = "IsRFRRequest";


	/**
	 * Database view columns
	 */
	public static final String VIEW_ACCOUNT_NUMBER = "AccountNumber";
	/**
	 * Each VIEW_ field from VIEW_ACCOUNT_NUMBER to VIEW_RESPONSEDATE holds the same string as the
	 * COL_ field with the same suffix; for example, VIEW_PAN and COL_PAN are both "PAN". Some
	 * columns have no VIEW_ name here, such as TotalAuthAmount, BatchClosing, CloseRequested and
	 * TransactionNumber.
	 */
	public static final String VIEW_BATCH_NUMBER = "BatchNumber";
	public static final String VIEW_CREDIT_NUMBER = "CreditNumber";
	public static final String VIEW_MERCHANT_NAME = "MerchantName"; 
	public static final String VIEW_MERCHANT_NUMBER = "MerchantNumber";
	public static final String VIEW_ORDER_NUMBER = "OrderNumber";
	public static final String VIEW_PAYMENT_NUMBER = "PaymentNumber";
	public static final String VIEW_ONLINEIPADDR = "OnlineIPAddr";
	public static final String VIEW_ONLINEPORTNUM = "OnlinePortNum";
	public static final String VIEW_BATCHIPADDR = "BatchIPAddr";
	public static final String VIEW_BATCHPORTNUM = "BatchPortNum";
	public static final String VIEW_READTIMEOUT = "ReadTimeout";
	public static final String VIEW_MAXRETRIES = "MaxRetries";
	public static final String VIEW_ATTEMPTINTERVAL = "AttemptInterval";
	public static final String VIEW_MAXATTEMPTS = "MaxAttempts";
	public static final String VIEW_RFRDELAYTIME = "RFRDelayTime";
	public static final String VIEW_RFRATTEMPTS = "RFRAttempts";
	public static final String VIEW_DIVISIONNUMBER = "DivisionNumber";
	public static final String VIEW_CURRENCY = "CurrencyCode";	
	public static final String VIEW_BATCHCLOSETIME = "BatchCloseTime";
	public static final String VIEW_PRESENTERID = "PresenterID";
	public static final String VIEW_PRESENTERPASSWORD = "PresenterPassword";
	public static final String VIEW_SUBMITTERID = "SubmitterID";
	public static final String VIEW_SUBMITTERPASSWORD = "SubmitterPassword";
	public static final String VIEW_MERCHANT_ORDER_NUM = "MerchantOrderNum";
	public static final String VIEW_PAN = "PAN";
	public static final String VIEW_EXPIRY = "Expiry";
	public static final String VIEW_CARDVERIFYCODE = "CardVerifyCode";
	public static final String VIEW_CARDHOLDERNAME = "CardHolderName";
	public static final String VIEW_AVS_STREETADDRESS = "AVSStreetAddress";
	public static final String VIEW_AVS_STREETADDRESS2 = "AVSStreetAddress2";
	public static final String VIEW_AVS_CITY = "AVSCity";
	public static final String VIEW_AVS_STATEPROVINCE = "AVSStateProvince";
	public static final String VIEW_AVS_POSTALCODE = "AVSPostalCode";
	public static final String VIEW_AVS_COUNTRYCODE = "AVSCountryCode";
	public static final String VIEW_AVS_PHONENUMBER = "AVSPhoneNumber";
	public static final String VIEW_AVS_PHONETYPE = "AVSPhoneType";
	public static final String VIEW_TRANSACTIONTYPE = "TransactionType";
	public static final String VIEW_SETTLEMENTMODE = "SettlementMode";
	/**
	 * Copies COL_CARDSECURITYPRESENCE instead of a literal, so the view column follows the same
	 * DB2_390 choice as the table column. Because its source is not a compile-time constant, this
	 * field is not one either, and reading it triggers interface initialization.
	 */
	public static final String VIEW_CARDSECURITYPRESENCE = COL_CARDSECURITYPRESENCE;
	public static final String VIEW_CAVV = "CAVV";
	public static final String VIEW_XID = "XID";
	public static final String VIEW_AUTHRESPONSEREASON = "AuthResponseReason";
	public static final String VIEW_AUTHRESPONSEDATE = "AuthResponseDate";
	public static final String VIEW_AUTHCODE = "AuthCode";
	public static final String VIEW_AVS_RESULTCODE = "AVSResultCode";
	public static final String VIEW_CVV2RESULTCODE = "CVV2ResultCode";
	public static final String VIEW_CAVVRESULTCODE = "CAVVResultCode";
	public static final String VIEW_PAYMENT_DEPOSITED = "PaymentDeposited";
	public static final String VIEW_CREATIONDATE = "CreationDate";
	public static final String VIEW_RFRSTATUS = "RFRStatus";
	public static final String VIEW_REASONCODE = "ReasonCode";
	public static final String VIEW_RESPONSEDATE = "ResponseDate";	

	/**
	 * These division columns have no COL_ counterpart here, so they exist in this interface only
	 * as view-column names.
	 */
	public static final String VIEW_ENABLED = "DivisionEnabled";
	public static final String VIEW_ACTIVE = "DivisionActive";
	public static final String VIEW_VALID = "DivisionValid";
	public static final String VIEW_PENDING = "DivisionPending";
	/**
	 * DivisionMsgsKey when geteTillDB2_390() returns true, DivisionMessagesKey otherwise.
	 */
	public static final String VIEW_MESSAGESKEY 
		= ETillArchive.geteTillDB2_390() ? "DivisionMsgsKey" : "DivisionMessagesKey";

	/**
	 * XDM Property names
	 */
	public static final String XDM_ACCOUNT_NUMBER = "accountNumber";
	/**
	 * XDM property names use lower camel case and often differ from the column strings by more
	 * than case. For example, XDM_ONLINEIPADDR is "onlineIPAddress" while COL_ONLINEIPADDR is
	 * "OnlineIPAddr", so one cannot be derived from the other by changing case alone.
	 */
	public static final String XDM_MERCHANT_NUMBER = "merchantNumber";
	public static final String XDM_ORDER_NUMBER = "orderNumber";
	public static final String XDM_PAYMENT_NUMBER = "paymentNumber";
	public static final String XDM_CREDIT_NUMBER = "creditNumber";
	public static final String XDM_ONLINEIPADDR = "onlineIPAddress";
	public static final String XDM_ONLINEPORTNUM = "onlinePortNumber";
	public static final String XDM_BATCHIPADDR = "batchIPAddress";
	public static final String XDM_BATCHPORTNUM = "batchPortNumber";
	public static final String XDM_READTIMEOUT = "readTimeout";
	public static final String XDM_MAXRETRIES = "maxRetries";
	public static final String XDM_ATTEMPTINTERVAL = "attemptInterval";
	public static final String XDM_MAXATTEMPTS = "maxAttempts";
	public static final String XDM_RFRDELAYTIME = "rfrDelayTime";
	public static final String XDM_RFRATTEMPTS = "rfrAttempts";
	public static final String XDM_DIVISIONNUMBER = "divisionNumber";
	public static final String XDM_CURRENCY = "currencyCode";
	public static final String XDM_BATCHCLOSETIME = "batchCloseTime";

	public static final String XDM_PRESENTERID = "presenterID";
	public static final String XDM_PRESENTERPASSWORD = "presenterPassword";
	public static final String XDM_SUBMITTERID = "submitterID";
	public static final String XDM_SUBMITTERPASSWORD = "submitterPassword";

	public static final String XDM_PAN = "pan";
	public static final String XDM_EXPIRY = "expiry";
	public static final String XDM_CARDVERIFYCODE = "cardVerifyCode";
	public static final String XDM_CARDHOLDERNAME = "cardHolderName";
	public static final String XDM_AVS_STREETADDRESS = "avsStreetAddress";
	public static final String XDM_AVS_STREETADDRESS2 = "avsStreetAddress2";
	public static final String XDM_AVS_CITY = "avsCity";
	public static final String XDM_AVS_STATEPROVINCE = "avsStateProvince";
	public static final String XDM_AVS_POSTALCODE = "avsPostalCode";
	public static final String XDM_AVS_COUNTRYCODE = "avsCountryCode";
	public static final String XDM_AVS_PHONENUMBER = "avsPhoneNumber";
	public static final String XDM_AVS_PHONETYPE = "avsPhoneType";
	public static final String XDM_TRANSACTIONTYPE = "transactionType";

	public static final String XDM_SETTLEMENTMODE = "settlementMode";
	public static final String XDM_CARDSECURITYPRESENCE = "cardSecurityPresence";
	/**
	 * XDM_CAVV and XDM_XID break the lower camel pattern: they hold "CAVV" and "XID", exactly the
	 * strings of COL_CAVV and COL_XID.
	 */
	public static final String XDM_CAVV = "CAVV";
	public static final String XDM_XID = "XID";
	public static final String XDM_AUTHRESPONSEREASON = "authResponseReason";
	public static final String XDM_AUTHRESPONSEDATE = "authResponseDate";
	public static final String XDM_AUTHCODE = "authCode";
	public static final String XDM_AVS_RESULTCODE = "avsResultCode";
	/**
	 * XDM_COMMONAVSCODE has no COL_ or VIEW_ partner in this interface, unlike the result codes
	 * around it.
	 */
	public static final String XDM_COMMONAVSCODE = "commonAVSCode";
	public static final String XDM_CVV2RESULTCODE = "cvv2ResultCode";
	public static final String XDM_CAVVRESULTCODE = "cavvResultCode";

	public static final String XDM_MERCHANTORDERNUMBER = "merchantOrderNumber";
	public static final String XDM_PAYMENTDEPOSITED = "paymentDeposited";
	public static final String XDM_CREATIONDATE = "creationDate";
	public static final String XDM_RFRSTATUS = "rfrStatus";
	/**
	 * The property is "responseReasonCode" although its column is "ReasonCode", another case where
	 * the constant suffix, not the string, links the names.
	 */
	public static final String XDM_REASONCODE = "responseReasonCode";
	public static final String XDM_RESPONSEDATE = "responseDate";

	/**
	 * XDM_DIVISION ("division") and DIVISIONOBJECTNAME ("DIVISION") differ in case, so a
	 * case-sensitive string comparison treats them as different values.
	 */
	public static final String XDM_DIVISION = "division";

	/*
	 * Views
	 */
	public static final String VIEW_ORDERS 
		= ETillArchive.geteTillDB2_390() ? "PaymentechOrderVw" : "PaymentechOrderView";
	/**
	 * The view names are chosen by geteTillDB2_390(). Every name in the true branch is at most 18
	 * characters, with PaymentechCreBatVw and PaymentechPaySysVw exactly 18. The other branch has
	 * longer names, such as the 21-character PaymentechPaymentView.
	 */
	public static final String VIEW_PAYMENTS		
		= ETillArchive.geteTillDB2_390() ? "PaymentechPayView" : "PaymentechPaymentView";
	public static final String VIEW_BATCH_PAYMENTS	
		= ETillArchive.geteTillDB2_390() ? "PaymentechPayBatVw" : "PaymentechPayBatView";
	public static final String VIEW_CREDITS 
		= ETillArchive.geteTillDB2_390() ? "PaymentechCredView" : "PaymentechCreditView";
	public static final String VIEW_BATCH_CREDITS 	
		= ETillArchive.geteTillDB2_390() ? "PaymentechCreBatVw" : "PaymentechCreBatView";
	public static final String VIEW_BATCHES 
		= ETillArchive.geteTillDB2_390() ? "PaymentechBatchVw" : "PaymentechBatchView";
	public static final String VIEW_ACCOUNTS 
		= ETillArchive.geteTillDB2_390() ? "PaymentechAcctView" : "PaymentechAccountView";
	public static final String VIEW_PAYMENT_SYSTEM	
		= ETillArchive.geteTillDB2_390() ? "PaymentechPaySysVw" : "PaymentechPaySysView";
	/**
	 * Yields exactly the same string as TBL_CASSETTE_CFG on both branches, so the cassette
	 * configuration has one name whether it is reached through TBL_ or VIEW_.
	 */
	public static final String VIEW_CASSETTE_CFG
		= ETillArchive.geteTillDB2_390() ? "PaymentechCasCfg" : "PaymentechCassetteCfg";
	public static final String VIEW_DIVISIONS
		= ETillArchive.geteTillDB2_390() ? "PaymentechDivView" : "PaymentechDivisionView";	

	/*
	 * Paydata property names to store properties 
	 * that are set to the cassette as paydata
	 */
	// General
	public final static String PD_ONLINEIPADDR = "$ONLINEIPADDRESS";
	/**
	 * Every paydata key starts with "$" and is upper case. Many pair with an XDM property of the
	 * same meaning, for example PD_ONLINEIPADDR "$ONLINEIPADDRESS" and XDM_ONLINEIPADDR
	 * "onlineIPAddress", but the two strings are never interchangeable.
	 */
	public final static String PD_ONLINEPORTNUMBER = "$ONLINEPORTNUMBER";
	public final static String PD_BATCHIPADDR = "$BATCHIPADDRESS";
	public final static String PD_BATCHPORTNUMBER = "$BATCHPORTNUMBER";
	public final static String PD_READTIMEOUT = "$READTIMEOUT";
	public final static String PD_MAXRETRIES = "$MAXRETRIES";
	public final static String PD_ATTEMPTINTERVAL = "$ATTEMPTINTERVAL";
	public final static String PD_MAXATTEMPTS = "$MAXATTEMPTS";
	public final static String PD_RFRDELAYTIME = "$RFRDELAYTIME";
	public final static String PD_RFRATTEMPTS = "$RFRATTEMPTS";

	/**
	 * AVS keys use a dotted "$AVS." prefix. Only street address 2, phone number and phone type
	 * among the AVS fields have paydata keys in this interface.
	 */
	public final static String PD_AVS_STREETADDRESS2 = "$AVS.STREETADDRESS2";
	public final static String PD_AVS_PHONENUMBER = "$AVS.PHONENUMBER";
	public final static String PD_AVS_PHONETYPE = "$AVS.PHONETYPE";
	public final static String PD_TRANSACTIONTYPE = "$TRANSACTIONTYPE";
	public final static String PD_SETTLEMENTMODE = "$SETTLEMENTMODE";
	public final static String PD_CARDSECURITYPRESENCE = "$CARDSECURITYPRESENCE";
	/**
	 * The CAVV and XID keys carry a "$VISA_" prefix, so they differ from COL_CAVV and XDM_CAVV by
	 * more than the "$".
	 */
	public final static String PD_CAVV = "$VISA_CAVV";
	public final static String PD_XID = "$VISA_XID";

	/**
	 * PD_REISSUERFR has no matching column, view or XDM name in this interface.
	 */
	public final static String PD_REISSUERFR = "$REISSUERFR";
	public final static String PD_BATCHCLOSETIME = "$BATCHCLOSETIME";
	public final static String PD_PRESENTERID = "$PRESENTERID";
	public final static String PD_PRESENTERPASSWORD = "$PRESENTERPASSWORD";
	public final static String PD_SUBMITTERID = "$SUBMITTERID";
	public final static String PD_SUBMITTERPASSWORD = "$SUBMITTERPASSWORD";
	public final static String PD_DIVISIONNUMBER = "$DIVISIONNUMBER";

	// Test
	public final static String TPD_DELAYRESPONSE = "$TEST.DELAYRESPONSE";
	/**
	 * Every test key begins with "$TEST.", which keeps it distinct from the general keys above
	 * even where the suffix matches, such as TPD_AUTHRESPONSEREASON and the authResponseReason
	 * property.
	 */
	public final static String TPD_DONTRESPOND = "$TEST.DONTRESPOND";
	public final static String TPD_RESPONSEPACKET = "$TEST.RESPONSEPACKET";
	
	public final static String TPD_AUTHRESPONSEREASON= "$TEST.AUTHRESPONSEREASON";
	public final static String TPD_AUTHRESPONSETEXT= "$TEST.AUTHRESPONSETEXT";
	public final static String TPD_AVSRESULTCODE= "$TEST.AVSRESULTCODE";
	public final static String TPD_CVV2RESULTCODE= "$TEST.CVV2RESULTCODE";
	public final static String TPD_CAVVRESULTCODE= "$TEST.CAVVRESULTCODE";
	public final static String TPD_VALIDATIONCODE= "$TEST.VALIDATIONCODE";
	public final static String TPD_RETURNEDACI= "$TEST.RETURNEDACI";
	public final static String TPD_APPROVALCODE= "$TEST.APPROVALCODE";
	public final static String TPD_AUTHSOURCECODE= "$TEST.AUTHSOURCECODE";
	public final static String TPD_LOCALTRXTIME= "$TEST.LOCALTRXTIME";
	public final static String TPD_LOCALTRXDATE= "$TEST.LOCALTRXDATE";
	public final static String TPD_TRANSACTIONID= "$TEST.TRANSACTIONID";
	public final static String TPD_RETRIEVALREFNUM= "$TEST.RETRIEVALREFNUM";
	public final static String TPD_BATCHRESPONSECODE= "$TEST.BATCHRESPONSECODE";
	public final static String TPD_BATCHRSPTEXT= "$TEST.BATCHRSPTEXT";
	public final static String TPD_BATCHERRORTYPE= "$TEST.BATCHERRORTYPE";
	public final static String TPD_ERRORRECORDNUM = "$TEST.ERRORRECORDNUM";
	public final static String TPD_ERRORRECORDTYPE = "$TEST.ERRORRECORDTYPE";
	public final static String TPD_ERRORFIELDNUM = "$TEST.ERRORFIELDNUM";
	public final static String TPD_ERRORDATA = "$TEST.ERRORDATA";

	/**
	 * Message numbers are numeric strings grouped by thousands: 1000s cassette lifecycle; 2000s
	 * account and division; 3000s batch and RFR; 4000s order; 5000s payment; 6000s credit; 7000s
	 * query; 8000s cassette administration; 9000s payment system, encryption and record setup.
	 * Every value is distinct, so two fields sharing a number could not be told apart.
	 */
	public static final String MSG_CASSETTE_METHOD_NOT_IMPLEMENTED = "1000";
	public static final String MSG_CASSETTE_BUNDLE_ID_MISMATCH = "1001";
	public static final String MSG_CASSETTE_HAS_STARTED = "1002";
	public static final String MSG_CASSETTE_HAS_STOPPED = "1003";
	public static final String MSG_ACCOUNT_RETRIEVAL_FAILURE = "2000";
	public static final String MSG_ACCOUNT_MULTIPLE_ACCOUNTS = "2001";
	public static final String MSG_ACCOUNT_CREATE_SQL_FAILURE = "2002";
	public static final String MSG_ACCOUNT_UPDATE_SQL_FAILURE = "2003";
	public static final String MSG_ACCOUNT_DELETE_SQL_FAILURE = "2004";
	public static final String MSG_ACCOUNT_BATCH_CLOSE_ERROR_PAYMENT = "2006";
	public static final String MSG_ACCOUNT_BATCH_CLOSE_ERROR_CREDIT = "2007";
	public static final String MSG_ACCOUNT_BATCH_CLOSE_ERROR_OTHER = "2008";
	public static final String MSG_ACCOUNT_NULL_BATCH_NUMBER = "2009";
	public static final String MSG_ACCOUNT_BATCH_CLOSE_ERROR_DUPLICATE = "2010";
	/**
	 * The division messages 2011 and 2012 sit in the account group rather than a group of their
	 * own.
	 */
	public static final String MSG_DIVISION_MULTIPLE_DIVISIONNUMBERS = "2011";
	public static final String MSG_DIVISION_MULTIPLE_CURRENCIES = "2012";

	public static final String MSG_BATCH_SELECT_BATCH_MISSING = "3000";
	public static final String MSG_BATCH_SELECT_SQL_FAILURE = "3001";
	public static final String MSG_BATCH_CREATE_SQL_FAILURE = "3002";
	public static final String MSG_BATCH_UPDATE_SQL_FAILURE = "3003";
	public static final String MSG_BATCH_DELETE_SQL_FAILURE = "3004";
	public static final String MSG_BATCH_NULL_ORDER_FOR_PAYMENT = "3005";
	public static final String MSG_BATCH_NULL_PAYMENT = "3006";
	public static final String MSG_BATCH_BAD_BATCH_IN_PAYMENT = "3007";
	public static final String MSG_BATCH_NULL_ORDER_FOR_CREDIT = "3008";
	public static final String MSG_BATCH_NULL_CREDIT = "3009";
	public static final String MSG_BATCH_BAD_BATCH_IN_CREDIT = "3010";
	public static final String MSG_BATCH_DEPOSIT_REVERSAL_FAILURE = "3011";
	public static final String MSG_BATCH_REFUND_REVERSAL_FAILURE = "3012";
	public static final String MSG_BATCH_CREDIT_RETRIEVAL_FAILURE = "3013";
	public static final String MSG_BATCH_PAYMENT_RETRIEVAL_FAILURE = "3014";
	/**
	 * The RFR messages 3015, 3016 and 3020 to 3022 sit inside the batch group, interleaved with
	 * auto-close and work-item codes.
	 */
	public static final String MSG_BATCH_RFR_ERROR = "3015";
	public static final String MSG_BATCH_RFR_FORMAT_ERROR = "3016";
	public static final String MSG_BATCH_AUTO_CLOSE_FAILURE = "3017";
	public static final String MSG_BATCH_TIMER_WORK_ITEM_FAILURE = "3018";
	public static final String MSG_BATCH_CLOSE_WORK_ITEM_FAILURE = "3019";
	public static final String MSG_BATCH_RFR_PROCESSING_ERROR = "3020";
	public static final String MSG_BATCH_NO_BATCH_FOUND_FOR_RFR = "3021";
	public static final String MSG_BATCH_UNEXPECTED_RFR_ERROR = "3022";

	public static final String MSG_ORDER_SELECT_ORDER_MISSING = "4000";
	public static final String MSG_ORDER_SELECT_SQL_FAILURE = "4001";
	public static final String MSG_ORDER_SELECT_CLOSE_FAILURE = "4002";
	public static final String MSG_ORDER_CREATE_SQL_FAILURE = "4003";
	public static final String MSG_ORDER_UPDATE_SQL_FAILURE = "4004";
	public static final String MSG_ORDER_DELETE_SQL_FAILURE = "4005";
	public static final String MSG_ORDER_CLOSE_PAYMENT_STATE_ERROR = "4006";
	public static final String MSG_ORDER_CLOSE_CREDIT_STATE_ERROR = "4007";

	public static final String MSG_PAYMENT_SELECT_PAYMENT_MISSING = "5000";
	public static final String MSG_PAYMENT_SELECT_SQL_FAILURE = "5001";
	public static final String MSG_PAYMENT_SELECT_CLOSE_FAILURE = "5002";
	public static final String MSG_PAYMENT_CREATE_SQL_FAILURE = "5003";
	public static final String MSG_PAYMENT_UPDATE_SQL_FAILURE = "5004";
	public static final String MSG_PAYMENT_DELETE_SQL_FAILURE = "5005";
	public static final String MSG_PAYMENT_CLOSE_STATE_ERROR = "5006";
	public static final String MSG_PAYMENT_NOT_RECONCILED = "5007";

	public static final String MSG_CREDIT_SELECT_SQL_FAILURE = "6000";
	public static final String MSG_CREDIT_CREATE_SQL_FAILURE = "6001";
	public static final String MSG_CREDIT_UPDATE_SQL_FAILURE = "6002";
	public static final String MSG_CREDIT_DELETE_SQL_FAILURE = "6003";
	public static final String MSG_CREDIT_CLOSE_STATE_ERROR = "6004";
	/**
	 * Here "record missing" is 6005, while the matching payment code is 5000 at the start of its
	 * group. A code's position within its thousand does not reveal its kind.
	 */
	public static final String MSG_CREDIT_SELECT_CREDIT_MISSING = "6005";
	public static final String MSG_CREDIT_NOT_RECONCILED = "6006";

	public static final String MSG_QUERY_ORD_SELECT_SQL_FAILURE = "7000";
	public static final String MSG_QUERY_PAY_SELECT_SQL_FAILURE = "7001";
	public static final String MSG_QUERY_CRE_SELECT_SQL_FAILURE = "7002";
	public static final String MSG_QUERY_BAT_SELECT_SQL_FAILURE = "7003";
	public static final String MSG_QUERY_ACC_SELECT_SQL_FAILURE = "7004";
	public static final String MSG_QUERY_PAYSYS_SELECT_SQL_FAILURE = "7005";
	public static final String MSG_QUERY_CASSETTE_SELECT_SQL_FAILURE = "7006";

	public static final String MSG_CASSETTE_ADMIN_SELECT_SQL_FAILURE = "8000";
	public static final String MSG_CASSETTE_ADMIN_UPDATE_SQL_FAILURE = "8001";

	public static final String MSG_PAY_SYSTEM_SELECT_SQL_FAILURE = "9000";
	public static final String MSG_PAY_SYSTEM_CREATE_SQL_FAILURE = "9001";
	public static final String MSG_PAY_SYSTEM_UPDATE_SQL_FAILURE = "9002";
	public static final String MSG_PAY_SYSTEM_DELETE_SQL_FAILURE = "9003";
	/**
	 * Encryption (9005) and record setup (9006) share the 9000s with the payment-system SQL codes.
	 */
	public static final String MSG_ENCRYPTION_ERROR = "9005";
	public static final String MSG_RECORD_STATIC_INIT_FAILURE = "9006";

	/**
	 * Enumerators for Transaction condition
	 */
	public static final short CONDITION_COMPLETE = 0;
	/**
	 * Condition codes are shorts from 0 to 3. CONDITION_NOT_SENT is 1, while the RFR NOT_SENT
	 * below is 0, so the two sets overlap in value but not in meaning, and a stored short can only
	 * be decoded by knowing which set it came from.
	 */
	public static final short CONDITION_NOT_SENT = 1;
	public static final short CONDITION_NO_RESPONSE = 2;
	public static final short CONDITION_PENDING_AT_BACK_END = 3;

	/**
	 *  Lengths for encrypted strings
	 */
	public static final int PAN_LENGTH_FOR_ENCRYPTION = 24;
	/**
	 * The expiry and CVV2 lengths share the value 8 but are separate fields, so one can change
	 * without affecting the other. These are ints, unlike the short code sets in this interface.
	 */
	public static final int CARDEXPIRY_LENGTH_FOR_ENCRYPTION = 8;	
	public static final int CVV2_LENGTH_FOR_ENCRYPTION = 8;	

	/**
	 * RFR Responses
	 */
	public static final short NOT_SENT = 0;
	/**
	 * The RFR status codes run from 0 to 8 with no gaps. Each ATTEMPTS_EXHAUSTED code is one above
	 * its base code: FILE_NOT_AVAILABLE 1 and then 2, COMMUNICATION_ERROR 6 and then 7.
	 */
	public static final short FILE_NOT_AVAILABLE = 1;
	public static final short FILE_NOT_AVAILABLE_ATTEMPTS_EXHAUSTED = 2;
	public static final short REQUEST_FORMAT_ERROR = 3;
	public static final short RESPONSE_FORMAT_ERROR = 4;
	public static final short RFR_COMPLETE = 5;
	public static final short COMMUNICATION_ERROR = 6;
	public static final short COMMUNICATION_ERROR_ATTEMPTS_EXHAUSTED = 7;
	/**
	 * NOT_APPLICABLE is the highest RFR code. Its value 8 matches no condition code, while RFR
	 * codes 0 to 3 overlap the condition codes numerically.
	 */
	public static final short NOT_APPLICABLE = 8;

	/**
	 * settlement mode
	 */
	public static final int ONLINE_SETTLEMENT = 0;
	/**
	 * The settlement modes are ints, unlike the condition and RFR shorts. ONLINE_SETTLEMENT is 0
	 * and OFFLINE_SETTLEMENT is 1, and any other value equals neither constant.
	 */
	public static final int OFFLINE_SETTLEMENT = 1;
}

/*
 * Secondary return codes, as short constants, that the Paymentech cassette classes use unqualified
 * by implementing this interface. The codes are grouped by thousands: 10000s for parameter
 * validation, 20000s for method, bundle, account, batch, order, payment, credit, query and admin
 * failures, and 30000s for the networking layer. They are compile-time constants, so they can
 * serve as switch case labels, as in the RFR work item. Validators pass them to
 * ETillAbortOperation together with a primary code.
 */
package com.ibm.etill.paymentechcassette;

/**
 * Every value must fit a Java short, at most 32767; a larger literal does not compile without a
 * cast, and a cast would wrap it to a negative number.
 */
public interface PaymentechReturnCodes
{
/*---------------------------------------------------------------------------
	*  Secondary return Codes produced within the cassette
	*---------------------------------------------------------------------------
	*/
	
	// Paymentech return codes
	public static final short	SRC_CASSETTE_AVS_STREETADDRESS2	= 10001;
	/**
	 * Used by PhoneNumberValidator when a phone number is neither 10 nor 14 characters long,
	 * paired with primary code 7.
	 */
	public static final short	SRC_CASSETTE_AVS_PHONENUMBER		= 10002;
	public static final short	SRC_CASSETTE_TRANSACTIONTYPE		= 10003;
	public static final short	SRC_CASSETTE_ATTEMPTINTERVAL		= 10005;
	public static final short	SRC_CASSETTE_MAXATTEMPTS			= 10006;
	// Parameter related error/exception SRC codes.
	public static final short	SRC_CASSETTE_PRESENTERID								= 10011;
	public static final short	SRC_CASSETTE_PRESENTERPASSWORD							= 10012;
	public static final short	SRC_CASSETTE_SUBMITTERID								= 10013;
	public static final short	SRC_CASSETTE_SUBMITTERPASSWORD							= 10014;
	public static final short	SRC_CASSETTE_DIVISIONNUMBER								= 10015;
	public static final short	SRC_CASSETTE_DEPOSIT_AMOUNT							= 10016;
	public static final short	SRC_CASSETTE_READTIMEOUT								= 10021;
	public static final short	SRC_CASSETTE_MAXRETRIES								= 10022;
	/**
	 * RFRDELAYTIME and RFRATTEMPTS are parameter codes, separate from the 22015 to 22017 codes
	 * reported when an RFR exchange itself fails.
	 */
	public static final short	SRC_CASSETTE_RFRDELAYTIME								= 10023;
	public static final short	SRC_CASSETTE_RFRATTEMPTS								= 10024;
	public static final short	SRC_CASSETTE_AVS_PHONETYPE			=10025;
	public static final short	SRC_CASSETTE_ONLINEIPADDR																		= 10026;
	public static final short	SRC_CASSETTE_ONLINEPORTNUMBER																	= 10027;
	public static final short	SRC_CASSETTE_BATCHIPADDR																		= 10028;
	public static final short	SRC_CASSETTE_BATCHPORTNUMBER																	= 10029;
	public static final short	SRC_CASSETTE_DIVISION																			= 10030;
	public static final short	SRC_CASSETTE_SETTLEMENTMODE																		= 10031;
	public static final short	SRC_CASSETTE_REISSUERFR																			= 10032;
	public static final short	SRC_CASSETTE_CARDSECURITYPRESENCE																= 10033;
	public static final short	SRC_CASSETTE_CAVV																				= 10034;
	public static final short	SRC_CASSETTE_XID																				= 10035;
	public static final short	SRC_METHOD_NOT_IMPLEMENTED				= 20000;
	public static final short	SRC_CASSETTE_BUNDLE_ID_MISMATCH						= 20001;
	public static final short	SRC_ACCOUNT_SELECT_SQL_FAILURE							= 21000;
	public static final short	SRC_ACCOUNT_CREATE_SQL_FAILURE							= 21001;
	public static final short	SRC_ACCOUNT_UPDATE_SQL_FAILURE							= 21002;
	public static final short	SRC_ACCOUNT_DELETE_SQL_FAILURE							= 21003;
	public static final short	SRC_ACCOUNT_MORE_THAN_ONE_BATCH				= 21004;
	// Batch specific error/exception codes.
	public static final short	SRC_BATCH_SELECT_BATCH_MISSING							= 22001;
	public static final short	SRC_BATCH_SELECT_SQL_FAILURE							= 22002;
	public static final short	SRC_BATCH_CREATE_SQL_FAILURE							= 22003;
	public static final short	SRC_BATCH_UPDATE_SQL_FAILURE							= 22004;
	public static final short	SRC_BATCH_DELETE_SQL_FAILURE							= 22005;
	public static final short	SRC_BATCH_NULL_ORDER_FOR_PAYMENT						= 22006;
	public static final short	SRC_BATCH_NULL_PAYMENT									= 22007;
	public static final short	SRC_BATCH_BAD_BATCH_IN_PAYMENT							= 22008;
	public static final short	SRC_BATCH_NULL_ORDER_FOR_CREDIT						= 22009;
	public static final short	SRC_BATCH_NULL_CREDIT									= 22010;
	public static final short	SRC_BATCH_BAD_BATCH_IN_CREDIT							= 22011;
	public static final short	SRC_BATCH_PURGE_INCOMPLETE								= 22012;
	public static final short	SRC_BATCH_DUPLICATE										= 22013;
	public static final short	SRC_BATCH_MUST_BE_OUT_OF_BALANCE						= 22014;
	/**
	 * 22015 to 22017 are set inside PaymentechRFRWorkItem.doYourWork, and each selects its own
	 * batch callback: no data available, request format error and response format error.
	 */
	public static final short	SRC_BATCH_RFR_NO_FILE_AVAILABLE						= 22015;
	public static final short	SRC_BATCH_RFR_REQUEST_FORMAT_ERROR						= 22016;
	public static final short	SRC_BATCH_RFR_RESPONSE_FORMAT_ERROR					= 22017;
	public static final short	SRC_BATCH_TIMER_WORK_ITEM_FAILURE						= 22018;
	public static final short	SRC_BATCH_CLOSE_WORK_ITEM_FAILURE						= 22019;
	public static final short	SRC_BATCH_NOT_READY_FOR_SETTLEMENT						= 22020;
	public static final short	SRC_BATCH_CANNOT_BE_FORCE_CLOSED						= 22021;
	public static final short	SRC_BATCH_ANOTHER_BATCH_IN_CLOSING_STATE				= 22022;
	public static final short	SRC_BATCH_CANNOT_SPECIFY_BOTH_FORCE_AND_REISSUERFR		= 22023;
	public static final short	SRC_BATCH_CANNOT_REISSUE_RFR							= 22024;
	public static final short	SRC_BATCH_SETTLEMENT_FILE_ALREADY_SENT					= 22025;
	// Order specific error/exception codes.
	public static final short	SRC_ORDER_SELECT_ORDER_MISSING							= 23000;
	public static final short	SRC_ORDER_SELECT_SQL_FAILURE							= 23001;
	public static final short	SRC_ORDER_CREATE_SQL_FAILURE							= 23002;
	public static final short	SRC_ORDER_UPDATE_SQL_FAILURE							= 23003;
	public static final short	SRC_ORDER_DELETE_SQL_FAILURE							= 23004;
	public static final short	SRC_ORDER_SELECT_CLOSE_FAILURE							= 23005;
	public static final short	SRC_ORDER_UNABLE_TO_OBTAIN_CRYPTO_KEY					= 23006;
	// Payment specific error/exception codes.
	public static final short	SRC_PAYMENT_SELECT_PAYMENT_MISSING						= 24000;
	public static final short	SRC_PAYMENT_SELECT_SQL_FAILURE							= 24001;
	public static final short	SRC_PAYMENT_CREATE_SQL_FAILURE							= 24002;
	public static final short	SRC_PAYMENT_UPDATE_SQL_FAILURE							= 24003;
	public static final short	SRC_PAYMENT_DELETE_SQL_FAILURE							= 24004;
	public static final short	SRC_PAYMENT_SELECT_CLOSE_FAILURE						= 24005;
	// Credit specific error/exception codes.
	public static final short	SRC_CREDIT_SELECT_CREDIT_MISSING						= 25000;
	public static final short	SRC_CREDIT_SELECT_SQL_FAILURE							= 25001;
	public static final short	SRC_CREDIT_CREATE_SQL_FAILURE							= 25002;
	public static final short	SRC_CREDIT_UPDATE_SQL_FAILURE							= 25003;
	public static final short	SRC_CREDIT_DELETE_SQL_FAILURE							= 25004;
	// Query specific error/exception codes.
	public static final short	SRC_QUERY_ORD_SELECT_SQL_FAILURE						= 26000;
	public static final short	SRC_QUERY_PAY_SELECT_SQL_FAILURE						= 26001;
	public static final short	SRC_QUERY_CRE_SELECT_SQL_FAILURE						= 26002;
	public static final short	SRC_QUERY_BAT_SELECT_SQL_FAILURE						= 26003;
	public static final short	SRC_QUERY_ACC_SELECT_SQL_FAILURE						= 26004;
	public static final short	SRC_QUERY_CASSETTE_SELECT_SQL_FAILURE					= 26005;
	public static final short	SRC_QUERY_PAYSYS_SELECT_SQL_FAILURE					= 26006;
	// Cassette Admin error/exception codes.
	public static final short	SRC_CASSETTE_ADMIN_SELECT_SQL_FAILURE					= 27000;
	public static final short	SRC_CASSETTE_ADMIN_UPDATE_SQL_FAILURE					= 27001;
	// Networking layer error/exception codes.
	
	public static final short	SRC_NO_RESPONSE_TO_REQUEST_RETRIES_EXHAUSTED	= 30000;
	public static final short	SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST	= 30001;
	public static final short	SRC_WRITE_FAILED_TO_PAYMENTECH_HOST	= 30002;
	public static final short	SRC_SOCKET_READ_FAILED	= 30003;
	/**
	 * Not among the RFR comms-failure cases, so an RFR that ends with this code reaches the
	 * default branch and is only logged.
	 */
	public static final short	SRC_TOO_MANY_OUTSTANDING_AUTHS	= 30004;
	public static final short	SRC_OPERATION_INTERRUPTED_BY_CASSETTE_SHUTDOWN	=30005;
	public static final short	SRC_PAYMENTECHLLP_NETWORKING_IS_STOPPED	= 30006;
	public static final short	SRC_PAYMENTECHLLP_PROTOCOL_UNEXPECTED_BYTE_VALUE_RECEIVED	= 30007;
	public static final short	SRC_PAYMENTECHLLP_PROTOCOL_READ_TIMEOUT_EXPIRED	= 30008;
	/**
	 * Also absent from the RFR comms-failure cases, as is 30010 below.
	 */
	public static final short	SRC_PAYMENTECHLLP_READ_PACKET_TOO_LARGE	= 30009;
	
	public static final short	SRC_PAYMENTECH_PACKET_FORMAT_ERROR	= 30010;
}

/*
 * Collects the byte values, flag names and field templates that describe Paymentech record
 * layouts, plus a set of $TEST. key strings. Each template fixes a field name, a minimum and
 * maximum length, variable-length, right-justify and pad flags and a pad byte, in the same order
 * as PaymentechField's constructor. PaymentechField.parseField and parseFields never call setValue
 * on a template; they read exactly its maximum length from the buffer and call copy to get a new
 * field. PaymentechField.setValue applies the length, padding and justification rules. Several
 * templates share a display name, and that name is what PaymentechFormatException and the trace
 * messages report.
 */
package com.ibm.etill.paymentechcassette.protocol;

/**
 * As interface members these are implicitly public, static and final, and any class implementing
 * the interface can refer to them without qualification.
 */
public interface PaymentechFormatConstants {

	/**
	 * Every Trace.traceErrorOccurred call in PaymentechField passes this as its trace identifier.
	 */
	public static final String TRACEID     = "Paymentech";

	// useful constants
	public static final byte   BYTE_SPACE  = (byte)32;
	/**
	 * Pad byte for the numeric-style templates; combined with right justification, setValue fills
	 * the leading positions with it, e.g. "1500" in a 12-byte field becomes "000000001500".
	 */
	public static final byte   BYTE_ZERO   = (byte)48;
	public static final byte   BYTE_P      = (byte)80;
	public static final byte   BYTE_S      = (byte)83;
	public static final byte   BYTE_CR     = (byte)13;
    /**
     * parseFields compares the first character of a parsed field with this byte when the parsed
     * field's name does not match an optional template; on a match it stores that field in the
     * next slot and advances two positions instead of one.
     */
    public static final byte   BYTE_FIELD_SEP   = (byte)28;
    /**
     * The record separator and the carriage return share one byte value, so a test for either
     * matches the same input.
     */
    public static final byte   BYTE_RECORD_SEP  = BYTE_CR;

    /**
     * setValue accepts a value shorter than a field's minimum only when padding is on; with PAD_NO
     * a one-character value for a two-byte field is rejected, with PAD_YES it is padded out.
     */
    public static final boolean PAD_YES     = true;
    public static final boolean PAD_NO      = false;

    /**
     * With VAR_LEN_YES setValue sizes the byte array to the value's length; with VAR_LEN_NO it
     * always uses the maximum length.
     */
    public static final boolean VAR_LEN_YES = true;
    public static final boolean VAR_LEN_NO  = false;

    /**
     * Right justification places the value at offset length minus value length, so padding lands
     * on the left; otherwise the value starts at offset zero and padding follows it.
     */
    public static final boolean RIGHT_JUST_YES = true;
    public static final boolean RIGHT_JUST_NO  = false;
 
    public static final int MAX_BATCH_RECORD_LENGTH = 97;
    public static final int MIN_BATCH_RECORD_COUNT = 5;


    /**
     * Fixed one-byte templates with padding off: setValue rejects an empty string here, since
     * length 0 is below the minimum of 1 and nothing may be padded.
     */
    public static final PaymentechField FIELD_SEP =
        new PaymentechAlphanumericField("Field Separator", 1, 1, VAR_LEN_NO,
                RIGHT_JUST_NO, PAD_NO, BYTE_SPACE);

    public static final PaymentechField FIELD_RECORD_SEP =
        new PaymentechAlphanumericField("Record Delim", 1, 1, VAR_LEN_NO,
                RIGHT_JUST_NO, PAD_NO, BYTE_SPACE);

    public static final PaymentechField FIELD_REC_TYPE =
        new PaymentechAlphanumericField("Record type", 1, 1, VAR_LEN_NO,
                RIGHT_JUST_NO, PAD_NO, BYTE_SPACE);

    /**
     * The one-byte numeric templates differ only in justification, which on a one-byte field has
     * no effect, as the offset is 1 minus 1, which is 0.
     */
    public static final PaymentechField FIELD_FMT_CONSTANT =
		new PaymentechNumericField("Format Constant", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,
	            PAD_NO, BYTE_ZERO);

    public static final PaymentechField FIELD_RECORD_SIZE =
		new PaymentechNumericField("Record Size", 1, 1,  VAR_LEN_NO, RIGHT_JUST_YES,
	            PAD_NO, BYTE_ZERO);

	/**
	 * Left-justified and space-padded to 16 bytes: "A123" becomes "A123" plus 12 spaces, and a
	 * 17-character value throws PaymentechFormatException.
	 */
	public static final PaymentechField FIELD_MER_ORDERNUM =
		new PaymentechAlphanumericField("Merchant Order #", 1, 16,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);

	/**
	 * Exactly two characters are required, since the minimum is 2 and padding is off; a
	 * one-character value is rejected.
	 */
	public static final PaymentechField FIELD_MOP =
		new PaymentechAlphanumericField("Payment Method", 2, 2,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);

    /**
     * parseField always takes the full 19 bytes from the buffer, trailing pad included, and passes
     * them to copy; it does not stop at the first space.
     */
    public static final PaymentechField FIELD_PAN =
        new PaymentechAlphanumericField("PAN", 1, 19,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE, true);

    public static final PaymentechField FIELD_EXPIRY =
        new PaymentechAlphanumericField("EXPIRY", 1, 4,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);

    /**
     * Six characters exactly with no padding, so a five-character division number is rejected
     * rather than zero-filled.
     */
    public static final PaymentechField FIELD_DIVISION_NUM =
        new PaymentechNumericField("Division #", 6, 6,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_ZERO);
 
    /**
     * Right-justified and zero-padded to 12 bytes: an amount of "1500" is stored as
     * "000000001500".
     */
    public static final PaymentechField FIELD_TRX_AMOUNT =
		new PaymentechNumericField("Amount", 1, 12,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_YES, BYTE_ZERO);

    /**
     * Padding lets a shorter code through: "36" becomes "036" despite the minimum of 3.
     */
    public static final PaymentechField FIELD_CURRENCY_CODE = 
		new PaymentechNumericField("Currency Code", 3, 3,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_YES, BYTE_ZERO);

	public static final PaymentechField FIELD_TRX_TYPE =
	    new PaymentechAlphanumericField("Transaction Type", 1, 1,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_NO, BYTE_SPACE);

	/**
	 * Shares the name "Encryption Flag" with the one-byte template below, so errors from either
	 * report the same field name even though their widths differ.
	 */
	public static final PaymentechField FIELD_ENCRYPT_FLAG =
	    new PaymentechAlphanumericField("Encryption Flag", 3, 3,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);

	public static final PaymentechField FIELD_ENCRYPT_FLAG_V40 =
	    new PaymentechAlphanumericField("Encryption Flag", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);

	public static final PaymentechField FIELD_FRAUD_INDICATOR =
	    new PaymentechAlphanumericField("Fraud Indicator", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);

	public static final PaymentechField FIELD_AUTH_ACTION_CODE =
	    new PaymentechAlphanumericField("Auth Action Code", 1, 1,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_NO, BYTE_SPACE);

	/**
	 * Same name as the one-byte format indicator below; only the width differs.
	 */
	public static final PaymentechField FIELD_FORMAT_IND =
	    new PaymentechAlphanumericField("Format Indicator", 2, 2,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);

	public static final PaymentechField FIELD_FORMAT_IND_V40 =
	    new PaymentechAlphanumericField("Format Indicator", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);


	/**
	 * Padding on a one-byte field means an empty string is accepted and becomes a single space.
	 */
	public static final PaymentechField FIELD_TELEPHONE_TYPE =
	    new PaymentechAlphanumericField("Telephone Type", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);

	public static final PaymentechField FIELD_TELEPHONE_NUMBER =
	    new PaymentechAlphanumericField("Telephone Num", 1, 14,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
	
	public static final PaymentechField FIELD_NAME =
	    new PaymentechAlphanumericField("Card Hldr Name", 1, 30,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
	
	public static final PaymentechField FIELD_ADDR1 =
	    new PaymentechAlphanumericField("Address 1", 1, 30,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);
	
    /**
     * Both Address 2 templates share one name; this one is 28 bytes, the next is 30.
     */
    public static final PaymentechField FIELD_ADDR2 =
	    new PaymentechAlphanumericField("Address 2", 1, 28,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);

    public static final PaymentechField FIELD_ADDR2_V40 =
	    new PaymentechAlphanumericField("Address 2", 1, 30,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);

	public static final PaymentechField FIELD_COUNTRY_CODE =
	    new PaymentechAlphanumericField("Country Code", 1, 2,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);
	
	public static final PaymentechField FIELD_CITY =
	    new PaymentechAlphanumericField("City", 1, 20,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);
	
    public static final PaymentechField FIELD_STATE =
	    new PaymentechAlphanumericField("State", 1, 2,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);
	
    public static final PaymentechField FIELD_ZIP =
	    new PaymentechAlphanumericField("ZIP", 1, 10,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);
	
    /**
     * Exactly ten characters with no padding; any other length is rejected.
     */
    public static final PaymentechField FIELD_TRX_DATETIME =
	    new PaymentechNumericField("Trx Date/Time", 10, 10,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_ZERO);
    

    public static final PaymentechField FIELD_CARD_SEC_PRESENCE =
		new PaymentechAlphanumericField("Card Security Presence", 1, 1, VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE, true);

	public static final PaymentechField FIELD_CV2 =
	    new PaymentechAlphanumericField("CV2", 1, 4, VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE, true);

    /**
     * A minimum of 40 still admits shorter values because padding is on: an empty string yields 40
     * spaces, while 41 characters are rejected.
     */
    public static final PaymentechField FIELD_CAVV =
        new PaymentechAlphanumericField("CAVV", 40, 40, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE, true);

	public static final PaymentechField FIELD_XID =
        new PaymentechAlphanumericField("XID", 40, 40, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE, true);



	/**
	 * Alphanumeric but padded with the zero byte and right-justified, so "5" becomes "005".
	 */
	public static final PaymentechField FIELD_RESPONSE_REASON_CODE =
	    new PaymentechAlphanumericField("Response Reason Code", 3, 3,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_YES, BYTE_ZERO);
    
    /**
     * Zero-padded yet left-justified, so the fill goes on the right: "1" becomes "100000".
     */
    public static final PaymentechField FIELD_RESPONSE_DATE =
	    new PaymentechAlphanumericField("Response Date", 6, 6,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_ZERO);

	public static final PaymentechField FIELD_AUTH_CODE =
	    new PaymentechAlphanumericField("Authorization Code", 6, 6,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);

    public static final PaymentechField FIELD_AVS_RESPONSE_CODE =
	    new PaymentechAlphanumericField("AVS Response Code", 2, 2,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);

	/**
	 * Right-justified zero padding: "7" becomes "07".
	 */
	public static final PaymentechField FIELD_RCRRNG_PMT_ADV_CODE =
	    new PaymentechAlphanumericField("Recurring Payment Code", 2, 2,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_YES, BYTE_ZERO);

	public static final PaymentechField FIELD_CARD_SEC_RSP_CODE =
	    new PaymentechAlphanumericField("Sec Val Response", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);
	
    public static final PaymentechField FIELD_STORED_VALUE_CUR_BAL =
	    new PaymentechAlphanumericField("Stored Val Current Balance", 1, 12,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_YES, BYTE_ZERO);  

	public static final PaymentechField FIELD_STORED_VALUE_PRV_BAL =
	    new PaymentechAlphanumericField("Stored Val Previous Balance", 1, 12,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_YES, BYTE_ZERO);

    public static final PaymentechField FIELD_CAVV_RESPONSE_CODE =
	    new PaymentechAlphanumericField("CAVV Response Code", 1, 1, VAR_LEN_NO, RIGHT_JUST_NO,
				PAD_YES, BYTE_SPACE);


	/**
	 * Variable length, so setValue stores only as many bytes as the value has; parseField still
	 * reads the full maximum of 9 bytes from the buffer.
	 */
	public static final PaymentechField FIELD_CONSTANT_NAME =
	    new PaymentechAlphanumericField("Constant", 1, 9,  VAR_LEN_YES, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);
    
    /**
     * Six characters exactly with no padding; the Presenter ID and Submitter ID templates share
     * this shape.
     */
    public static final PaymentechField FIELD_PID =
	    new PaymentechNumericField("Presenter ID", 6, 6,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_ZERO);
    
    public static final PaymentechField FIELD_SID =
	    new PaymentechNumericField("Submitter ID", 6, 6,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_ZERO);
    
    /**
     * Space-padded on the right to 8 bytes, so "abc" becomes "abc" plus five spaces.
     */
    public static final PaymentechField FIELD_PID_PWD =
	    new PaymentechAlphanumericField("PID Password", 1, 8,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
    
    public static final PaymentechField FIELD_SID_PWD =
	    new PaymentechAlphanumericField("SID Password", 1, 8,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
    
    public static final PaymentechField FIELD_DATE_CREATED =
	    new PaymentechAlphanumericField("Creation Date", 6, 6,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);
    
    public static final PaymentechField FIELD_REVISION_NUM =
	    new PaymentechAlphanumericField("Revision #", 4, 4,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);
    
    /**
     * Accepts 1 to 11 characters, left-justified and space-padded to 11.
     */
    public static final PaymentechField FIELD_SUBMISSION_NUM =
	    new PaymentechAlphanumericField("Submission #", 1, 11,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);

    public static final PaymentechField FIELD_EXT_REC_TYPE = 	
	    new PaymentechAlphanumericField("Extenstion Record Type", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,
			    PAD_NO, BYTE_SPACE);

    public static final PaymentechField FIELD_EXT_MOP = 	
	    new PaymentechAlphanumericField("Extension Record Payment Method", 2, 2,  VAR_LEN_NO, RIGHT_JUST_NO,
			    PAD_NO, BYTE_SPACE);

    /**
     * Three bytes with space padding on the right: "1" becomes "1" plus two spaces.
     */
    public static final PaymentechField FIELD_EXT_SEQ = 	
	    new PaymentechAlphanumericField("Extension Record Sequence Number", 3, 3,  VAR_LEN_NO, RIGHT_JUST_NO,
			    PAD_YES, BYTE_SPACE);
    // Transaction ID
    public static final PaymentechField FIELD_EXT_XID = 	
        new PaymentechAlphanumericField("Transaction ID", 40, 40, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE, true);
    // CAVV (Cardholder Authentication Verification Value)
    public static final PaymentechField FIELD_EXT_CAVV = 	
        new PaymentechAlphanumericField("CAVV", 40, 40, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE, true);

    public static final PaymentechField FIELD_EXT_CAVVRES = 	
        new PaymentechAlphanumericField("CAVV Response", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);

    public static final PaymentechField FIELD_EXT_FILLER = 	
        new PaymentechAlphanumericField("Extension Record Filter", 9, 9,  VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);

    /**
     * Right-justified with space padding, so "A" becomes a space followed by "A".
     */
    public static final PaymentechField FIELD_BATCH_ACTION_CODE = 	
	    new PaymentechAlphanumericField("Batch Action", 2, 2,  VAR_LEN_NO, RIGHT_JUST_YES,
                PAD_YES, BYTE_SPACE);
    
    /**
     * Three "Merchant Space" templates of 1, 4 and 8 bytes share one name; the 4- and 8-byte ones
     * are padded and the 1-byte one is not.
     */
    public static final PaymentechField FIELD_MER_SPACE = 	
	    new PaymentechAlphanumericField("Merchant Space", 1, 1,  VAR_LEN_NO, RIGHT_JUST_NO,  
                PAD_NO, BYTE_SPACE);

    public static final PaymentechField FIELD_MER_SPACE4 = 	
	    new PaymentechAlphanumericField("Merchant Space", 4, 4,  VAR_LEN_NO, RIGHT_JUST_NO, 
                PAD_YES, BYTE_SPACE);

    public static final PaymentechField FIELD_MER_SPACE8 = 	
	    new PaymentechAlphanumericField("Merchant Space", 8, 8,  VAR_LEN_NO, RIGHT_JUST_NO, 
                PAD_YES, BYTE_SPACE);
    
    /**
     * Right-justified zero padding to 9 bytes: a count of "42" becomes "000000042".
     */
    public static final PaymentechField FIELD_BATCH_REC_COUNT = 	
	    new PaymentechNumericField("Batch Record Count", 9, 9,  VAR_LEN_NO, RIGHT_JUST_YES, 
                PAD_YES, BYTE_ZERO);

    public static final PaymentechField FIELD_BATCH_ORDER_COUNT = 	
	    new PaymentechNumericField("Batch Order Count", 9, 9,  VAR_LEN_NO, RIGHT_JUST_YES, 
                PAD_YES, BYTE_ZERO);  //Left Zero

    /**
     * The 14-byte amount totals accept an empty string because padding is on, yielding fourteen
     * zero characters.
     */
    public static final PaymentechField FIELD_BATCH_AMOUNT_TOTAL = 	
	    new PaymentechNumericField("Batch Amount Total", 14, 14,  VAR_LEN_NO, RIGHT_JUST_YES,  //Right Justified 
                PAD_YES, BYTE_ZERO);

    public static final PaymentechField FIELD_BATCH_AMOUNT_SALES = 	
	    new PaymentechNumericField("Batch Amount Sales", 14, 14,  VAR_LEN_NO, RIGHT_JUST_YES,  //Right Justified 
                PAD_YES, BYTE_ZERO);

    public static final PaymentechField FIELD_BATCH_AMOUNT_REFUNDS = 	
	    new PaymentechNumericField("Batch Amount Refunds", 14, 14,  VAR_LEN_NO, RIGHT_JUST_YES,  //Right Justified 
                PAD_YES, BYTE_ZERO);

    /**
     * Nine characters exactly, with no padding.
     */
    public static final PaymentechField FIELD_EOF_CHARS = 	
	    new PaymentechAlphanumericField("EOF Chars", 9, 9,  VAR_LEN_NO, RIGHT_JUST_NO, 
                PAD_NO, BYTE_SPACE);

    /**
     * File-level totals use the same widths as the batch-level ones above: 9 bytes for counts and
     * 14 for amounts.
     */
    public static final PaymentechField FIELD_FILE_RECORD_COUNT = 	
	    new PaymentechNumericField("File Record Count", 9, 9,  VAR_LEN_NO, RIGHT_JUST_YES,  //Right Justified 
                PAD_YES, BYTE_ZERO);

    public static final PaymentechField FIELD_FILE_ORDER_COUNT = 	
	    new PaymentechNumericField("File Order Count", 9, 9,  VAR_LEN_NO, RIGHT_JUST_YES,  //Right Justified 
                PAD_YES, BYTE_ZERO);

    public static final PaymentechField FIELD_FILE_AMOUNT_TOTAL = 	
	    new PaymentechNumericField("File Amount Total", 14, 14,  VAR_LEN_NO, RIGHT_JUST_YES,  //Right Justified 
                PAD_YES, BYTE_ZERO);

    public static final PaymentechField FIELD_FILE_AMOUNT_SALES = 	
	    new PaymentechNumericField("File Amount Sales", 14, 14,  VAR_LEN_NO, RIGHT_JUST_YES,  //Right Justified 
                PAD_YES, BYTE_ZERO);

    public static final PaymentechField FIELD_FILE_AMOUNT_REFUNDS = 	
	    new PaymentechNumericField("File Amount Refunds", 14, 14,  VAR_LEN_NO, RIGHT_JUST_YES,  //Right Justified 
                PAD_YES, BYTE_ZERO);

    /**
     * Field that contains response values used in RFR testing.
     */ 
    public static final PaymentechField FIELD_RFR_RESPONSE_DATA =
        new PaymentechAlphanumericField("RFR Test Response Data ", 1, 970, VAR_LEN_YES, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);
        
    public static final PaymentechField FIELD_DEPOSIT_FLAG =
        new PaymentechAlphanumericField("Deposit Flag", 1, 1, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_NO, BYTE_SPACE);
    
    /**
     * Every filler template is named "FILLER" and space-padded, so an empty string fills the full
     * width with spaces, and errors cannot tell the widths apart by name.
     */
    public static final PaymentechField FIELD_FILLER45 =
        new PaymentechAlphanumericField("FILLER", 45, 45, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);

    public static final PaymentechField FIELD_FILLER18 =
        new PaymentechAlphanumericField("FILLER", 18, 18, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
    
    public static final PaymentechField FIELD_FILLER13_V40 =
        new PaymentechAlphanumericField("FILLER", 13, 13, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
    
    public static final PaymentechField FIELD_FILLER2 =
        new PaymentechAlphanumericField("FILLER", 2, 2, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
    
    public static final PaymentechField FIELD_FILLER35 =
        new PaymentechAlphanumericField("FILLER", 35, 35, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
    
    public static final PaymentechField FIELD_FILLER47 =
        new PaymentechAlphanumericField("FILLER", 47, 47, VAR_LEN_NO, RIGHT_JUST_NO,
                PAD_YES, BYTE_SPACE);
     

	// Test Framework Constants
	public static final String TEST_DELAYRESPONSE = "$TEST.DELAYRESPONSE";
    public static final String TEST_DONTRESPOND = "$TEST.DONTRESPOND";
	public static final String TEST_RESPONSEPACKET = "$TEST.RESPONSEPACKET";
	/**
	 * From here on, each key's suffix names a response template above, e.g. TEST_AUTH_CODE and
	 * FIELD_AUTH_CODE.
	 */
	public static final String TEST_RESPONSE_REASON_CODE = "$TEST.RESPONSE_REASON_CODE";
	public static final String TEST_RESPONSE_DATE = "$TEST.RESPONSE_DATE";
	public static final String TEST_AUTH_CODE = "$TEST.AUTH_CODE";
	public static final String TEST_AVS_RESPONSE_CODE = "$TEST.AVS_RESPONSE_CODE";
	public static final String TEST_RCRRNG_PMT_ADV_CODE = "$TEST.RCRRNG_PMT_ADV_CODE";
	public static final String TEST_STORED_VALUE_CUR_BAL = "$TEST.STORED_VALUE_CUR_BAL";
	public static final String TEST_STORED_VALUE_PRV_BAL = "$TEST.STORED_VALUE_PRV_BAL";
	public static final String TEST_CARD_SEC_RSP_CODE = "$TEST.CARD_SEC_RSP_CODE";
	public static final String TEST_RFR_RESPONSE_DATA = "$TEST.RFR_RESPONSE_DATA";
	public static final String TEST_CAVV_RESPONSE_CODE = "$TEST.CAVV_RESPONSE_CODE";
}

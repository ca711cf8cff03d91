/*
 * Holds the shared codes, byte values, lengths and fixed-width field templates that the
 * simulator's response classes read. It extends the protocol's format constants, so implementers
 * also see names such as BYTE_SPACE, which pads every field declared here.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechAlphanumericField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;

public interface PaymentechSimulatorConstants extends PaymentechFormatConstants {

    /**
     * The three response type codes run from 1 to 3, and UNKNOWN_TYPE uses -1 to stay outside that
     * range.
     */
    public static final int UNKNOWN_TYPE       = -1;
    public static final int AUTH_RESPONSE      = 1;
    public static final int RFR_RESPONSE       = 2;
    public static final int BATCH_RESPONSE     = 3;

    /**
     * These are the ASCII codes of '6' and '2'. The auth response compares them with byte 1 of a
     * request: '6' selects the 72-byte detail-only parse, and '2' selects a v40 reply built from
     * the first 61 response bytes.
     */
    public static final byte BYTE_SIX = 0x36;
    public static final byte BYTE_TWO = 0x32;

    public static final int AUTH_WITH_COMPLETE_AVS  = 219;    
    /**
     * The value 72 is both the parse length for detail-only requests and the fixed width of
     * FIELD_ONLINE_DETAIL_RECORD_ONLY. The value 86 equals 72 plus the 14-byte zip-only AVS field.
     */
    public static final int AUTH_DETAIL_RECORD_LENGTH  = 72;
    public static final int AUTH_WITH_ZIP_ONLY_AVS_LENGTH  = 86;    

    public static final PaymentechField FIELD_ONLINE_DETAIL_RECORD_ONLY   = new PaymentechAlphanumericField("Online Detail record only", AUTH_DETAIL_RECORD_LENGTH, AUTH_DETAIL_RECORD_LENGTH, false, false, false, BYTE_SPACE);
    public static final PaymentechField FIELD_AVS_DATA_V40  = new PaymentechAlphanumericField("Complete AVS Data", 155, 155, false, false, false, BYTE_SPACE);
    public static final PaymentechField FIELD_AVS_DATA_ZIPONLY  = new PaymentechAlphanumericField("Zip Only AVS Data", 14, 14, false, false, false, BYTE_SPACE);
    public static final PaymentechField FIELD_AVS_DATA      = new PaymentechAlphanumericField("Complete AVS Data", 139, 139, false, false, false, BYTE_SPACE);
    public static final PaymentechField FIELD_CVV_DATA      = new PaymentechAlphanumericField("Fraud Data", 7, 7, false, false, false, BYTE_SPACE);
    public static final PaymentechField FIELD_FILLER        = new PaymentechAlphanumericField("Filler ", 1, 1, false, false, true, BYTE_SPACE);
    public static final PaymentechField FIELD_FILLER3       = new PaymentechAlphanumericField("Filler 3", 3, 3, false, false, false, BYTE_SPACE);
    public static final PaymentechField FIELD_FILLER4       = new PaymentechAlphanumericField("Filler 4", 4, 4, false, false, false, BYTE_SPACE);


}   // end of PaymentechSimulatorConstants interface

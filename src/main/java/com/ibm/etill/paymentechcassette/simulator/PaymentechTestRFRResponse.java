/*
 * Builds an RFR reply from a test case XML element and then fills it in for each incoming request.
 * The constructor builds a template "S" record once: configured attributes or defaults, plus
 * placeholders for every value that is echoed from the request. copy(request) parses the request's
 * detail record, overwrites those placeholder byte ranges in the template's bytes, wraps the
 * result in a PaymentechRFRRecord and returns a clone that carries the new record.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechGroup;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRecord;

import java.text.ParsePosition;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * RFR response built from a test case XML element.
 */
public class PaymentechTestRFRResponse extends PaymentechTestResponse
                                               implements PaymentechFormatConstants, java.lang.Cloneable {

    /**
     * These are positions in the array that parseFields returns for DTL_REC_REQUEST_FIELDS, so
     * they must follow that list's order. Index 0 and index 9 are not copied.
     */
    private static final int MSG_DIV_NUM_FIELD_INDEX        = 1;
    private static final int MSG_MER_ORDERNUM_FIELD_INDEX   = 2;
    private static final int MSG_BATCH_ACTION_FIELD_INDEX   = 3;
    private static final int MSG_MOP_FIELD_INDEX            = 4;
    private static final int MSG_PAN_FIELD_INDEX            = 5;
    private static final int MSG_EXPIRY_FIELD_INDEX         = 6;
    private static final int MSG_AMOUNT_FIELD_INDEX         = 7;
    private static final int MSG_CURRENCY_FIELD_INDEX       = 8;
    private static final int MSG_TRX_TYPE_FIELD_INDEX       = 10;    // index of transaction type - fld 11



public PaymentechTestRFRResponse(Element elem) {
    super(elem);
    buildResponse(elem);
}

/**
 * If any field copy throws, the error is printed and setMessageRecord is never called, so this
 * response has no template record.
 */
private void buildResponse(Element elem){

    Vector fields = new Vector(50);

    try{

        fields.addElement(PaymentechFormatConstants.FIELD_REC_TYPE.copy("S"));
        fields.addElement(PaymentechFormatConstants.FIELD_DIVISION_NUM.copy("000000"));
        fields.addElement(PaymentechFormatConstants.FIELD_MER_ORDERNUM.copy("0000000000000000"));
        fields.addElement(PaymentechFormatConstants.FIELD_BATCH_ACTION_CODE.copy("  "));
        fields.addElement(PaymentechFormatConstants.FIELD_MOP.copy( "  "));
        fields.addElement(PaymentechFormatConstants.FIELD_PAN.copy( "0000000000000000000"));
        fields.addElement(PaymentechFormatConstants.FIELD_EXPIRY.copy( "    "));

        // Defaulting to twelve zeros lets copy treat that exact value as "not configured" and put
        // the request amount in its place.
        String value = elem.getAttribute("revisedAuthAmount");
        if (value == null || value.trim().equals("")) {
            value = "000000000000";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_TRX_AMOUNT.copy(value));

        fields.addElement(PaymentechFormatConstants.FIELD_CURRENCY_CODE.copy("000"));

        value = elem.getAttribute("rspReasonCode");
        if (value == null || value.trim().equals("")) {
            value = "000";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_RESPONSE_REASON_CODE.copy(value));
        // This placeholder is overwritten at offset 68 by the request's transaction type.
        fields.addElement(PaymentechFormatConstants.FIELD_TRX_TYPE.copy(" "));

        value = elem.getAttribute("cardSecRspCode");
        if (value == null || value.trim().equals("")) {
            value = " ";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_CARD_SEC_RSP_CODE.copy(value));
        // The response date is set once, when the template is built, and copy never rewrites it.
        fields.addElement(PaymentechFormatConstants.FIELD_RESPONSE_DATE.copy( getDate()));

        value = elem.getAttribute("authCode");
        if (value == null || value.trim().equals("")) {
            value = "      ";
        }

        fields.addElement(PaymentechFormatConstants.FIELD_AUTH_CODE.copy(value));

        value = elem.getAttribute("avsResponseCode");
        if (value == null || value.trim().equals("")) {
            value = "  ";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_AVS_RESPONSE_CODE.copy(value));

        // If depositFlag is absent or blank, it defaults to "Y".
        value = elem.getAttribute("depositFlag");
        if (value == null || value.trim().equals("")) {
            value = "Y";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_DEPOSIT_FLAG.copy(value));
        fields.addElement(PaymentechFormatConstants.FIELD_FRAUD_INDICATOR.copy( " "));
        fields.addElement(PaymentechFormatConstants.FIELD_ENCRYPT_FLAG.copy( "   "));

        value = elem.getAttribute("rcrngPmtAdvCode");
        if (value == null || value.trim().equals("")) {
            value = "00";
        }        
        fields.addElement(PaymentechFormatConstants.FIELD_RCRRNG_PMT_ADV_CODE.copy(value));

        // The record ends with a field separator, a four-space field and the record separator,
        // after the recurring payment code.
        fields.addElement(PaymentechRecord.FIELD_SEPARATOR);
        fields.addElement(PaymentechFormatConstants.FIELD_MER_SPACE4.copy("    "));
        fields.addElement(PaymentechRecord.RECORD_SEPARATOR);

        // All fields go into a single group 0, in the order they were added, and that order fixes
        // the byte offsets used in copy.
        PaymentechGroup grp = new PaymentechGroup(0);
        fields.trimToSize();
        PaymentechField[] fieldArray = new PaymentechField[fields.size()];
        fields.copyInto(fieldArray);
        grp.addFields(fieldArray);

        PaymentechRecord rec = new PaymentechRecord();
        rec.addGroup(grp);
        setMessageRecord(rec);


    }
    catch (Exception e) {
        System.out.println("ERROR - error in RFR response element:  " + e);
    }   // end of catch
}   // end of buildResponse


/**
 * Returns null if the request cannot be parsed or a parsed field is shorter than the bytes copied
 * from it, because the exception is only printed.
 */
public PaymentechTestResponse copy(byte[] request) {

PaymentechTestRFRResponse newRsp = null;
    try {
        byte[] rspBytes = getMessageRecord().getBytes();
        ParsePosition parsingIndex = new ParsePosition(0);

        PaymentechField[] fields = PaymentechField.parseFields(PaymentechTestcase.DTL_REC_REQUEST_FIELDS, request, 0, request.length, parsingIndex);  
        
        //Set up the division number.
        byte[] divNum = fields[MSG_DIV_NUM_FIELD_INDEX].getBytes();
        // Each offset is the running total of template widths: record type 1, division number 6
        // gives 7, order number 16 gives 23, action code 2 gives 25, MOP 2 gives 27, PAN 19 gives
        // 46, and expiry 4 gives 50.
        System.arraycopy(divNum, 0, rspBytes, 1, 6);

        //Set up the Order number.
        byte [] orderNum = fields[MSG_MER_ORDERNUM_FIELD_INDEX].getBytes();
        System.arraycopy(orderNum, 0, rspBytes, 7, 16);

        //Set up the activity code.
        byte[] actCode = fields[MSG_BATCH_ACTION_FIELD_INDEX].getBytes();
        System.arraycopy(actCode, 0, rspBytes, 23, 2);

        //Set up the MOP (method of payment).
        byte[] mop = fields[MSG_MOP_FIELD_INDEX].getBytes();
        System.arraycopy(mop, 0, rspBytes, 25, 2);

        //Set up the pan.
        byte[] pan = fields[MSG_PAN_FIELD_INDEX].getBytes();
        System.arraycopy(pan, 0, rspBytes, 27, 19);

        //Set up the expiry date.
        byte[] expiry = fields[MSG_EXPIRY_FIELD_INDEX].getBytes();
        System.arraycopy(expiry, 0, rspBytes, 46, 4);

        //Set up the Amount.
        //A configured revised amount is kept; otherwise the request amount is used.
        byte[] amount = new byte[12];
        // For example, a template amount of "000012345000" is kept as it is, while "000000000000"
        // is replaced by the request's 12-byte amount.
        System.arraycopy(rspBytes, 50, amount, 0, 12);
        String theAmount = new String(amount);
        if (theAmount.equals("000000000000")) {
            amount = fields[MSG_AMOUNT_FIELD_INDEX].getBytes();
            System.arraycopy(amount, 0, rspBytes, 50, 12);
        }

        //Set up the currency code.
        byte[] currency = fields[MSG_CURRENCY_FIELD_INDEX].getBytes();
        // Currency starts at 62, right after the amount at 50 to 61. The template's 3-byte reason
        // code at 65 to 67 is left unchanged.
        System.arraycopy(currency, 0, rspBytes, 62, 3);

        //Set up the transaction type.
        byte[] trxType = fields[MSG_TRX_TYPE_FIELD_INDEX].getBytes();
        // The transaction type lands at 68, after the 3-byte currency and the 3-byte reason code.
        System.arraycopy(trxType, 0, rspBytes, 68, 1);

        PaymentechRFRRecord rsp = new PaymentechRFRRecord(rspBytes);
        // clone so the stored test entry is not altered
        newRsp = (PaymentechTestRFRResponse) clone();
        newRsp.setMessageRecord(rsp.getMessageRecord());

    } catch (Exception e) {
        System.out.println("ERROR - error creating RFR response:  " + e);
    }   // end of try & catch
    return newRsp;
}   // end of copy method
}

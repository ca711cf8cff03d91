package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponseV40;
import com.ibm.etill.paymentechcassette.protocol.PaymentechField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechGroup;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRecord;
import com.ibm.etill.paymentechcassette.protocol.PaymentechResponse;

import java.text.ParsePosition;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Auth response built from a test case XML element.
 */
public class PaymentechTestAuthResponse extends PaymentechTestResponse implements PaymentechSimulatorConstants, java.lang.Cloneable {

// fields of note within the header of the auth response
    private static final int MSG_FORMAT_CONSTANT_FIELD_INDEX = 1; // the format Const value
    private static final int MSG_MER_ORDERNUM_FIELD_INDEX    = 2;
    private static final int MSG_MOP_FIELD_INDEX             = 3;
    private static final int MSG_PAN_FIELD_INDEX             = 4;
    private static final int MSG_EXPIRY_FIELD_INDEX          = 5;
    private static final int MSG_DIV_NUM_FIELD_INDEX         = 6;

public PaymentechTestAuthResponse(Element elem) {
    super(elem);

    buildResponse(elem);
}

/**
 * Builds the template record once for each test case. The field order must stay as is, because
 * copy() writes into byte offsets that follow from these widths. On any exception the error is
 * printed and no record is set.
 */
private void buildResponse(Element elem){

    Vector fields = new Vector(50);

    try{
        fields.addElement(PaymentechFormatConstants.FIELD_REC_TYPE.copy("T"));  //required
        fields.addElement(PaymentechFormatConstants.FIELD_FMT_CONSTANT.copy("6"));  //required

        //place holder for order number. (alphanumeric)
        fields.addElement(PaymentechFormatConstants.FIELD_MER_ORDERNUM.copy("000000"));

        // A blank or whitespace-only attribute falls back to the default, so a test file only
        // lists the attributes it varies.
        String value = elem.getAttribute("rspReasonCode");
        if (value == null || value.trim().equals("")) {
            value = "000";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_RESPONSE_REASON_CODE.copy( value));   //required

        //place holder for response date.
        fields.addElement(PaymentechFormatConstants.FIELD_RESPONSE_DATE.copy( "000000"));

        value = elem.getAttribute("authCode");
        if (value == null || value.trim().equals("")) {
            value = "      ";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_AUTH_CODE.copy( value));

        value = elem.getAttribute("avsResponseCode");
        if (value == null || value.trim().equals("")) {
            value = "  ";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_AVS_RESPONSE_CODE.copy(value));

        value = elem.getAttribute("cardSecRspCode");
        if (value == null || value.trim().equals("")) {
            value = " ";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_CARD_SEC_RSP_CODE.copy(value));

        //place holder for card number.
        fields.addElement(PaymentechFormatConstants.FIELD_PAN.copy("0000000000000000000"));

        //place holder for expiry.
        fields.addElement(PaymentechFormatConstants.FIELD_EXPIRY.copy("    "));

        //place holder for mop.
        fields.addElement(PaymentechFormatConstants.FIELD_MOP.copy("  "));

        value = elem.getAttribute("rcrngPmtAdvCode");
        if (value == null || value.trim().equals("")) {
            value = "00";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_RCRRNG_PMT_ADV_CODE.copy(value));

        value = elem.getAttribute("storedValCurBal");
        if (value == null || value.trim().equals("")) {
            value = " ";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_STORED_VALUE_CUR_BAL.copy(value));

        value = elem.getAttribute("storedValPrvBal");
        if (value == null || value.trim().equals("")) {
            value = " ";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_STORED_VALUE_PRV_BAL.copy(value));

        value = elem.getAttribute("cavvResponseCode");
        if (value == null || value.trim().equals("")) {
            value = " ";
        }
        fields.addElement(PaymentechFormatConstants.FIELD_CAVV_RESPONSE_CODE.copy(value));

        fields.addElement(PaymentechRecord.RECORD_SEPARATOR);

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
        System.out.println("ERROR - error in Auth response element:  " + e);
    }   // end of catch
}   // end of buildResponse



public PaymentechTestResponse copy(byte[] request) {

    int fieldShift = 0;

    PaymentechField[] fields = null;

    PaymentechTestAuthResponse newRsp = null;

    try {

        byte[] rspBytes = getMessageRecord().getBytes();
        ParsePosition parsingIndex = new ParsePosition(0);

        // Byte 1 of the request is the format constant. For BYTE_SIX the detail-only layout is
        // offset by one from the order number on, so fieldShift shifts the field lookups, and only
        // the first 72 bytes are parsed. A request shorter than two bytes throws, and copy returns
        // null.
        if (request[1] == BYTE_SIX) {       // online detail record only
            fieldShift = 1;
            fields = PaymentechField.parseFields(PaymentechTestcase.AUTH_ONLINE_DETAIL_RECORD_ONLY, request, 0, AUTH_DETAIL_RECORD_LENGTH, parsingIndex);
        } else {   //v40
            fields = PaymentechField.parseFields(PaymentechTestcase.AUTH_REQUEST_FIELDS_V40, request, 0, request.length, parsingIndex);
        }

        //Set up the fmt Constant.
        byte[] fmtType = fields[MSG_FORMAT_CONSTANT_FIELD_INDEX].getBytes();
        // The offsets follow the widths built above: record type 0, format 1, order number 2-17,
        // reason code 18-20, date 21-26, auth code 27-32, AVS 33-34, card security 35, PAN 36-54,
        // expiry 55-58, MOP 59-60.
        System.arraycopy(fmtType, 0, rspBytes, 1, 1);

        //Set up the Order number - alphanum field
        byte[] orderNum = fields[MSG_MER_ORDERNUM_FIELD_INDEX + fieldShift].getBytes();
        System.arraycopy(orderNum, 0, rspBytes, 2, 16);

        //Set up the date field.
        byte[] date = getDate().getBytes();
        System.arraycopy(date, 0, rspBytes, 21, 6);

        //Set up the pan.
        byte[] pan = fields[MSG_PAN_FIELD_INDEX + fieldShift].getBytes();
        System.arraycopy(pan, 0, rspBytes, 36, 19);

        //Set up the expiry date.
        byte[] expiry = fields[MSG_EXPIRY_FIELD_INDEX + fieldShift].getBytes();
        System.arraycopy(expiry, 0, rspBytes, 55, 4);

        //Set up the MOP (method of payment).
        byte[] mop = fields[MSG_MOP_FIELD_INDEX + fieldShift].getBytes();
        System.arraycopy(mop, 0, rspBytes, 59, 2);

        PaymentechResponse  rsp = null;

        // A v40 reply keeps bytes 0-60, which runs through MOP (1+1+16+3+6+6+2+1+19+4+2 = 61), so
        // the recurring-payment, stored-value and CAVV fields are not sent. Any other marker,
        // including BYTE_SIX, sends the full record.
        if (request[1] == BYTE_TWO) {   // have a v40 response
                byte[] bytes = new byte[62];   // first 61 response bytes plus terminator
                System.arraycopy(rspBytes, 0, bytes, 0, 61);
                bytes[61] = '\r';   // carriage return ends the record
                rsp = new PaymentechAuthResponseV40(bytes);
        } else {    // have a verifyOnly response
            rsp = new PaymentechAuthResponse(rspBytes);
        }
        // clone so the stored test entry is not altered
        newRsp = (PaymentechTestAuthResponse) clone();
        newRsp.setMessageRecord(rsp.getMessageRecord());

    } catch (Exception e) {
        System.out.println("ERROR - error creating Auth response:  " + e);
    }   // end of try & catch
    // Null when parsing or any of the copies above threw.
    return newRsp;
}   // end of copy() method


}

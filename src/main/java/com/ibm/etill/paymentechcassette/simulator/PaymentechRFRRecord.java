/*
 * Parses the bytes of one RFR response detail record into a PaymentechResponse holding a single
 * record of one group. The constructor only wraps buildRecord in trace calls. buildRecord reads
 * the fields by the layout in PaymentechRFRResponse.RFR_RSP_FIELDS and stores them as the message
 * record. The result can be serialized again through getMessageRecord like any other response.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.protocol.PaymentechField;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechGroup;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRecord;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechResponse;

import java.text.ParsePosition;

/**
 * One RFR response detail record, parsed from its bytes, as the simulator sends it back for a
 * detail record of a settlement file.
 */
public class PaymentechRFRRecord extends PaymentechResponse {

    private static final String METHOD_PAYMENTECHRFRRECORD_CTOR = "PaymentechRFRRecord.PaymentechRFRRecord(byte[])";

public PaymentechRFRRecord(byte[] rspBytes) throws PaymentechFormatException {

    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHRFRRECORD_CTOR);
    }

    buildRecord(rspBytes);

    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHRFRRECORD_CTOR);
    }
}   // end of constructor

/**
 * Parses the whole buffer into group 0 of a single record, the way the auth responses do, with
 * the detail layout PaymentechRFRResponse reads. Bytes that do not fit a field throw
 * PaymentechFormatException, and no record is set.
 */
private void buildRecord(byte[] rspBytes) throws PaymentechFormatException {

    ParsePosition parsingIndex = new ParsePosition(0);
    // The whole buffer, from offset 0 to its length, is offered to the layout, and parsingIndex
    // tracks where each field starts.
    PaymentechField[] fields = PaymentechField.parseFields(PaymentechRFRResponse.RFR_RSP_FIELDS, rspBytes, 0, rspBytes.length, parsingIndex);

    // Group number 0, as this record has no other groups.
    PaymentechGroup grp = new PaymentechGroup(0);
    grp.addFields(fields);

    PaymentechRecord rec = new PaymentechRecord();
    rec.addGroup(grp);
    setMessageRecord(rec);
}   // end of buildRecord

}

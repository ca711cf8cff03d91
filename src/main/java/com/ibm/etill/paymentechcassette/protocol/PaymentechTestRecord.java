package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ParameterTable;

import java.util.Enumeration;

/**
 * <p><code>PaymentechTestRecord</code> is a specialized record (see
 * PaymentechRecord for details) for special use by the testing system
 * to communicate testing parameters between requests/responses and
 * the test subsystem.
 *
*/
public class PaymentechTestRecord extends PaymentechRecord {

    private static final int TEST_PARM_COUNT_FIELD_INDEX = 1;
    private static final int RSP_BYTES_FIELD_INDEX = 0;

    private static final String METHOD_PAYMENTECHTESTRECORD_CTOR = "PaymentechTestRecord.PaymentechTestRecord(protocolData, rspBytes)";
    private static final String METHOD_PAYMENTECHTESTRECORD_CTOR_BYTES = "PaymentechTestRecord.PaymentechTestRecord(buffer, startIndex, stopIndex)";


    /**
     * <p>Creates an instance of this object using data in a byte buffer.
     * This assumes that the byte buffer contains all the data for
     * this object.</p>
     *
     * <p>The parameter stopIndex is exclusive.</p>
     *
     * @param testRecordBytes A byte buffer containing the
     * record data for this object.
     * @param startIndex The offset in <code>buffer</code> where
     * the data for this object starts.
     * @param stopIndex The offset in <code>buffer</code> where
     * the data for this object stops (i.e., exclusive).
     */
    public PaymentechTestRecord(byte[] testRecordBytes, int startIndex, int stopIndex)
        throws PaymentechFormatException {
        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHTESTRECORD_CTOR_BYTES);
        }

        int index = startIndex;

        index = parseTestParameters(testRecordBytes, index, stopIndex);
        // see if there is bytes to parse putting into the responseGroup
        if (index < stopIndex) {
            index = parseResponseBytes(testRecordBytes, index, stopIndex);
        }

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHTESTRECORD_CTOR_BYTES);
        }

    }

    /**
     * <p>Creates an instance of this object based on parsed
     * test parameter keywords and the return byte array
     * to be sent back in a response, if necessary.</p>
     *
     * @param protocolData ParameterTable object containing
     * the $TEST. parameters.
     * @param responseBytes An array of bytes representing
     * the response to be sent back (if applicable and specified).
     */
    public PaymentechTestRecord(ParameterTable protocolData, byte[] responseBytes)
        throws PaymentechFormatException {

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionEntry("Paymentech", METHOD_PAYMENTECHTESTRECORD_CTOR);
        }

        buildTestParameterGroup(protocolData);
        buildResponseGroup(responseBytes);

        if (Trace.isAnyoneTracing()) {
            Trace.traceFunctionExit("Paymentech", METHOD_PAYMENTECHTESTRECORD_CTOR);
        }

    }

    private void buildResponseGroup(byte[] responseBytes) throws PaymentechFormatException {
        // If responseBytes is null, no group 1 is added, so getResponseBytes and setResponseBytes
        // treat the record as having no response.
        if (responseBytes != null) {
            PaymentechGroup g1 = new PaymentechGroup(1);
            PaymentechField field = new PaymentechAlphanumericField("rspBytes", responseBytes.length, responseBytes.length,
                                                                    true, false, false, PaymentechFormatConstants.BYTE_SPACE, new String(responseBytes));
            g1.addField(field);
            addGroup(g1);
        }
    }

    /**
     * <p>This private method builds the test parameter group (group 0)
     * from all the $TEST. parameters in the given table. Each
     * parameter becomes a NAME=VALUE field followed by a field
     * separator; the parameter count is inserted as the field
     * at index 1. Also see the setResponseBytes() method.</p>
     */
    private void buildTestParameterGroup(ParameterTable protocolData)
        throws PaymentechFormatException {

        Enumeration keys = protocolData != null ?
                           protocolData.keys() :
                           null;

        // create a new field group
        PaymentechGroup g0 = new PaymentechGroup(0);
        PaymentechField field = null;

        int numOfFields = 0;

        // add the record identifier
        g0.addField(PaymentechFormatConstants.FIELD_REC_TYPE.copy("T"));

        if (keys != null) {
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // Only String keys whose upper-cased form begins with "$TEST." are copied. The
                // stored name keeps its original case.
                if (key instanceof String && ((String)key).toUpperCase().startsWith("$TEST.")) {
                    // a test parameter exists
                    numOfFields++;
                    String testParmName = (String)key;
                    String testParmValue = (String)protocolData.get(testParmName);
                    String fieldValue = new StringBuffer().append(testParmName).append("=").append(testParmValue).toString();
                    int fieldLen = fieldValue.length();

                    // map $TEST.XXX parameter into a field in this group
                    field = new
                            PaymentechAlphanumericField(testParmName,
                                                        fieldLen, fieldLen,
                                                        true, false, false,
                                                        PaymentechFormatConstants.BYTE_SPACE, fieldValue);
                    g0.addField(field);
                    // add the field separator
                    g0.addField(FIELD_SEPARATOR);
                }
            }
        }

        // Add a test parameter counter to the record for subsequent parsing.
        // The Group fields exist in a specific order with the
        // Record Identifier (type) first, followed by the number of tests second.
        // This is a field with index=1
        field = new
                PaymentechNumericField("numOfTestParms",
                                       4, 4,
                                       false, true, true,
                                       PaymentechFormatConstants.BYTE_ZERO, PaymentechNumericField.formatNumber(numOfFields, 4));

        // The count field can only be built once all parameters have been counted, so it is
        // inserted at index 1, between the record type and the first NAME=VALUE field.
        // getTestParameter depends on this layout.
        g0.addField(field, TEST_PARM_COUNT_FIELD_INDEX);

        addGroup(g0);

    }


    /**
     * <p>Returns the response bytes set for this test, placed after
     * <code>extraStartBytes</code> leading bytes in a buffer that also
     * reserves <code>extraEndBytes</code> trailing bytes. Returns null
     * if the resulting size is zero.</p>
     */
    public byte[] getResponseBytes(int extraStartBytes, int extraEndBytes) {

        byte[] rsp = null;
        byte[] buffer = null;
        int actualSize = 0;
        int rspLen = 0;

        if (numberOfGroups() >= 2) {
            PaymentechGroup g1 = getGroup(1);
            PaymentechField field = g1.getField(RSP_BYTES_FIELD_INDEX);
            if (field != null) {
                rsp = field.getValue().getBytes();
                if (rsp != null) {
                    rspLen = rsp.length;
                }
            }
        }
        // Example: extraStartBytes 2, extraEndBytes 3 and a 10-byte response give a 15-byte
        // buffer. The response fills offsets 2 to 11, and all other bytes stay zero.
        actualSize = extraStartBytes + extraEndBytes + rspLen;
        // When there is no response and both extras are zero, null is returned instead of an empty
        // array.
        if (actualSize > 0) {
            buffer = new byte[actualSize];
            if (rspLen > 0) {
                System.arraycopy(rsp, 0, buffer, extraStartBytes, rspLen);
            }
        }
        return buffer;
    }

    /**
     * <p>Returns a value for a specific test parameter in this test.</p>
     *
     * @param testParameterKey name of the parameter to return
     *
     * @return value of requested parameter, null if parameter name does not exist
     */
    public String getTestParameter(String testParameterKey) {

        String value = null;
        PaymentechGroup g0 = getGroup(0);
        int numOfTestParms = Integer.parseInt(g0.getField(TEST_PARM_COUNT_FIELD_INDEX).getValue());

        if (numOfTestParms != 0) {
            // Group 0 holds the record type at 0 and the count at 1. Each parameter takes two
            // slots, NAME=VALUE then a separator. Parameters therefore sit at 2, 4, 6, and so on,
            // which is why the index steps by 2.
            int index = 2;
            int searched = 0;
            boolean done = false;

            while (!done) {
                String fieldValue = g0.getField(index).getValue();
                int equalsIndex = fieldValue.indexOf('=');
                String testName = fieldValue.substring(0, equalsIndex);

                // Names are matched ignoring case, but they are stored with the case of the
                // original key. Hashtable enumeration order is unspecified, so the search is
                // linear rather than by position.
                if (testName.equalsIgnoreCase(testParameterKey)) {
                    // success
                    done = true;
                    value = fieldValue.substring(equalsIndex + 1, fieldValue.length());
                }
                index += 2;
                searched++;
                if (done == false && searched >= numOfTestParms) {
                    // parameter not found
                    done = true;
                }
            }
            return value;

        } else {
            // no test parameters found
            return value;
        }
    }

    /**
     * <p>Parses the remaining response record data/bytes
     * and puts them into the zeroeth field of the response group.
     * The rest of the buffer up to stopIndex is consumed.</p>
     */
    private int parseResponseBytes(byte[] buffer, int startIndex, int stopIndex)
        throws PaymentechFormatException {

        PaymentechField field = null;
        PaymentechGroup g1 = new PaymentechGroup(1);
        int index = startIndex;
        // Everything from startIndex up to stopIndex (exclusive) becomes one field, without a
        // separator or record type.
        int len = stopIndex - startIndex;
        String value = new String(buffer, index, len);

        // map the remainder of the buffer into this field
        // there is no separator or record type to contend with
        field = new PaymentechAlphanumericField("rspBytes",
                                                len, len,
                                                true, false, false,
                                                PaymentechFormatConstants.BYTE_SPACE, value);
        g1.addField(field);
        addGroup(g1);
        index += len;
        return index;
    }

     /**
     * <p>This private method parses the test parameter group (group 0)
     * from the buffer: the record type, a four-digit parameter count
     * and then that many NAME=VALUE fields, each terminated by a
     * field separator. Returns the index just past the parsed data.</p>
     */
    private int parseTestParameters(byte[] buffer, int startIndex, int stopIndex)
        throws PaymentechFormatException {

        int index = startIndex;
        PaymentechField field = null;
        PaymentechGroup g0 = new PaymentechGroup(0);

        // add the record identifier
        g0.addField(PaymentechFormatConstants.FIELD_REC_TYPE.copy("T"));
        // This skips the single byte of the record type. The type field itself is always rebuilt
        // as "T", not read from the buffer.
        index++;
        // The count is exactly four characters. Integer.parseInt throws NumberFormatException if
        // they are not digits.
        String value = new String(buffer, index, 4);
        // add the number of parameters
        field = new
                PaymentechNumericField("numOfTestParms",
                                       4, 4,
                                       false, true, true,
                                       PaymentechFormatConstants.BYTE_ZERO, value);
        g0.addField(field);
        int numOfFields = Integer.parseInt(value);
        index += 4;

        if (numOfFields > 0) {
            int len = 0;
            for (int i = 1; i <= numOfFields; i++) {
                // have more parms -- loop numOfTestParms iterations
                if (index >= stopIndex) {
                    // stop at the end of the buffer
                    break;
                }
                // find index of field separator
                int sepIndex = PaymentechField.find(PaymentechFormatConstants.BYTE_FIELD_SEP, buffer, index, stopIndex);
                len = sepIndex - index;
                value = new String(buffer, index, len);
                field =
                    new PaymentechAlphanumericField(value.substring(0, value.indexOf("=")),
                                                    len, len,
                                                    true, false, false, PaymentechFormatConstants.BYTE_SPACE, value);
                g0.addField(field);
                g0.addField(FIELD_SEPARATOR);
                // shift to the next (after the separator)
                index += len + 1;
            }
        }
        addGroup(g0);
        return index;
    }


    /**
     * <p>Sets the response bytes that identify the intended return response
     * for this test, replacing the existing ones. Does nothing if no
     * response group exists.</p>
     */
    protected void setResponseBytes(byte[] responseBytes) {

        if (responseBytes != null) {
            if (numberOfGroups() >= 2) {
                PaymentechGroup g1 = getGroup(1);
                // The old field is removed before the new one is built. If building throws, the
                // group is left without a response field and the error is only traced.
                g1.removeField(RSP_BYTES_FIELD_INDEX);
                try {
                    PaymentechField field = new PaymentechAlphanumericField("rspBytes",
                                                                            responseBytes.length, responseBytes.length,
                                                                            true, false, false,
                                                                            PaymentechFormatConstants.BYTE_SPACE, new String(responseBytes));
                    g1.addField(field);

                } catch (Throwable e) {
                    // no need to send an exception, but should trace something
                    if (Trace.isAnyoneTracing()) {
                        Trace.traceErrorOccurred("Paymentech", "PaymentechTestRecord.setResponseBytes:  unable to set test response bytes.");
                    }
                }
            }
        }
    }

}

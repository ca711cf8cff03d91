package com.ibm.etill.paymentechcassette.protocol;

/**
 *
 * <p><code>PaymentechResponse</code> is the companion class to
 * <code>PaymentechRequest</code>, formatting Java objects into format
 * compatible with the Paymentech Orbital Host defined
 * ISO-based proprietary format
 * This message-based interface supports the elementary
 * data structures using Java Object constructs.
 *
 * <p>The <code>PaymentechResponse</code> class provides the
 * abstraction and tools to construct responses from the
 * PG host.
 *
*
 * @see PaymentechMessage
 * @see PaymentechRequest
 * @see PaymentechResponse
**/


public abstract class PaymentechResponse extends PaymentechMessage {

    // Object representing the entire response record
    // received from the Orbital Gateway host.
    protected PaymentechRecord responseRecord = new PaymentechRecord();


    /**
     * getLength - returns the length of this response record.
     * @return int - the length of this response record
	 **/
    public int getLength() {
        // The length is that of the whole response record held by this object, so it changes as
        // groups or fields are added to that record.
        return responseRecord.getLength();
    }

    /**
     * getResponseRecord - returns the response record.
     * @return PaymentechRecord - response record from Orbital Host
	 **/
    public PaymentechRecord getResponseRecord() {
        // The live record is returned, not a copy, so changes made by the caller alter this
        // response.
        return responseRecord;
    }

}

package com.ibm.etill.paymentechcassette.protocol;

//###################################################################
/**
*
* This class implements the functionality required for a Paymentech Message.
* There are two types of messages.  They are Requests and Responses.
* This is an abstract class which implements the common functionality that is required.
*
**********************************************************************************
*/
//###################################################################
public abstract class PaymentechMessage
{
	private static String Copyright() {
		return " Licensed Materials - Property of Example Corporation (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

	/**
	 * Stays null until a subclass calls setMessageRecord.
	 */
	private PaymentechRecord msgRec = null;

    /**
     * Reports 0 while no record has been set, rather than failing.
     */
    public int getLength() {
		int size = 0;
		if (msgRec != null) {
			size = msgRec.getLength();
		}
		return size;
	}

    public final PaymentechRecord getMessageRecord() {
		return msgRec;
	}

    protected final void setMessageRecord(PaymentechRecord messageRecord) {
		msgRec = messageRecord;
	}

}

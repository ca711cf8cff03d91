/*
 * Checked exception PaymentechField throws on a length violation or an exhausted buffer, carrying
 * the field name and, from setValue, the rejected value; the parsing methods pass null.
 */
package com.ibm.etill.paymentechcassette.protocol;

public class PaymentechFormatException extends Exception {
	private final String name;
	private final String value;

	private static String Copyright() {
		return " Licensed Materials - Property of IBM (c) Copyright "
			+ "IBM Corporation 1997, 2001.  All Rights Reserved.   "
			+ "US Government Users Restricted Rights - Use, duplication or " 
			+ " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

	public PaymentechFormatException(String fieldName, String fieldValue) {
		name = fieldName;
		value = fieldValue;
	}

	public final String getFieldName() {
		return name;
	}

	public final String getFieldValue() {
		return value;
	}

	/**
	 * With no message set, the inherited text is the class name; a null value prints as "null".
	 */
	public String toString() {
		return new StringBuffer(String.valueOf(super.toString())).append(" field name=")
			.append(name).append(" field value=").append(value).toString();
	}
}

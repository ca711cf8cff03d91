package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

//###################################################################
/**
* <P>
* This class is responsible for supporting a <i>Numeric</i> field (a Field that must contain
* only numeric digits).
*<P>
**********************************************************************************

*/
//###################################################################
public class PaymentechNumericField extends PaymentechField
{
	/**
	 * Returns a fixed notice string and is not called by any code in this class.
	 */
	private static String Copyright() {
		return " Licensed Materials - Property of Example Corporation (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

	/**
	* Creates a new instance of a <code>PaymentechNumericField</code>.
	*
	* @param fieldName					The name of the field.
	*
	* @param minLength					The minimum number of bytes to pad out the
	*									field to.
	*
	* @param maxLength					The maximum number of bytes to pad out the
	*									field to.
	*
	* @param variableLength				Set to <code>true</code> if the
	*									field is of variable length.
	*
	* @param justifyRight				Set to <code>true</code> if
	*									the field should right
	*									justified.
	*
	* @param padField					Set to <code>true</code> if the
	*									field should be padded.
	*
	* @param padByte					The byte to pad with.
	*
	*/
    public PaymentechNumericField(String fieldName, int minLength, int maxLength, boolean variableLength, boolean justifyRight, boolean padField, byte padByte) {
		// This form always marks the field as not sensitive.
		super(fieldName, minLength, maxLength, variableLength, justifyRight, padField, padByte, false);
	}

	/**
	* Creates a new instance of a <code>PaymentechNumericField</code>.
	*
	* @param fieldName					The name of the field.
    *
	* @param minLength					The minimum number of bytes to pad out the
	*									field to.
    *
	* @param maxLength					The maximum number of bytes to pad out the
	*									field to.
    *
	* @param variableLength				Set to <code>true</code> if the
	*									field is of variable length.
    *
	* @param justifyRight				Set to <code>true</code> if
	*									the field should right
	*									justified.
    *
	* @param padField					Set to <code>true</code> if the
	*									field should be padded.
    *
	* @param padByte					The byte to pad with.
    *
	* @param sensitive					Sets whether the <code>PaymentechField</code> is
	* 									to be considered sensitive or not.
	*/
    public PaymentechNumericField(String fieldName, int minLength, int maxLength, boolean variableLength, boolean justifyRight, boolean padField, byte padByte, boolean sensitive) {
		super(fieldName, minLength, maxLength, variableLength, justifyRight, padField, padByte, sensitive);
	}

	/**
	* Creates a new instance of a <code>PaymentechNumericField</code>.
	*
	* @param fieldName					The name of the field.
    *
	* @param minLength					The minimum number of bytes to pad out the
	*									field to.
    *
	* @param maxLength					The maximum number of bytes to pad out the
	*									field to.
    *
	* @param variableLength				Set to <code>true</code> if the
	*									field is of variable length.
    *
	* @param justifyRight				Set to <code>true</code> if
	*									the field should right
	*									justified.
    *
	* @param padField					Set to <code>true</code> if the
	*									field should be padded.
    *
	* @param padByte					The byte to pad with.
    *
	* @param theValue					The value of the <code>PaymentechNumericField</code>.
    *
	* @exception PaymentechFormatException If theValue contains non-numeric characters.
	*/
    public PaymentechNumericField(String fieldName, int minLength, int maxLength, boolean variableLength, boolean justifyRight, boolean padField, byte padByte, String theValue) throws PaymentechFormatException {
		// Delegates with sensitive set to false.
		this(fieldName, minLength, maxLength, variableLength, justifyRight, padField, padByte, false, theValue);
	}

	/**
	* Creates a new instance of a <code>PaymentechNumericField</code>.
	*
	* @param fieldName					The name of the field.
    *
	* @param minLength					The minimum number of bytes to pad out the
	*									field to.
    *
	* @param maxLength					The maximum number of bytes to pad out the
	*									field to.
    *
	* @param variableLength				Set to <code>true</code> if the
	*									field is of variable length.
    *
	* @param justifyRight				Set to <code>true</code> if
	*									the field should right
	*									justified.
    *
	* @param padField					Set to <code>true</code> if the
	*									field should be padded.
    *
	* @param padByte					The byte to pad with.
    *
	* @param sensitive					Sets whether the <code>PaymentechField</code> is
	* 									to be considered sensitive or not.
    *
	* @param theValue					The value of the <code>PaymentechNumericField</code>.
    *
	* @exception PaymentechFormatException If theValue contains non-numeric characters.
	*/
    public PaymentechNumericField(String fieldName, int minLength, int maxLength, boolean variableLength, boolean justifyRight, boolean padField, byte padByte, boolean sensitive, String theValue) throws PaymentechFormatException {
		super(fieldName, minLength, maxLength, variableLength, justifyRight, padField, padByte, sensitive);

		// set the value
		if (theValue != null) {
			// parse the value to see if it contains only numerics
			try {
				// The value is only parsed to test it. It must fit a long, so "00012" passes and
				// keeps its leading zeros, while "12A" or a twenty-digit string fails.
				Long.parseLong(theValue);   // just a check.  dont keep
				super.setValue(theValue);
			} catch (Throwable e) {
				// invalid value
				// throw a format exception
				if (Trace.isAnyoneTracing()) {
					Trace.traceErrorOccurred("Paymentech", new StringBuffer("PaymentechNumericField:  invalid field value.  Field=").append(fieldName).append(", Value=").append(sensitive ? "*".repeat(theValue.length()) : theValue).toString());
				}
				// Because Throwable is caught, a failure inside setValue is also reported here as
				// a format error for this field.
				throw new PaymentechFormatException(fieldName, theValue);
			}
		}
	}

	/**
	* Creates a new <code>PaymentechField</code> instance, with an optional value.
	*
	* @param theValue					The value of the <code>PaymentechField</code>.
	*									If the value is <code>null</code> then the value is <u>not</u> set.
    *
	* @exception PaymentechFormatException Throws a <code>PaymentechFormatException</code>
	*									if the value does not conform to the fields format/padding specs.
	*/
    public PaymentechField copy(String theValue) throws PaymentechFormatException {
		// Keeps every layout setting and the sensitivity flag, changing only the value, which is
		// validated by the same constructor.
		return new PaymentechNumericField(getName(), getMinLength(), getMaxLength(), isVariableLength(), isRightJustified(), isPadField(), getPadByte(), isSensitive(), theValue);
	}

    /**
     * Left-fills with '0' to exactly targetLength characters, e.g. 42 with length 5 gives "00042".
     * It returns null when the number has more characters than targetLength, e.g. 123456 with
     * length 5. A minus sign counts as one character.
     */
    public static String formatNumber(long number, int targetLength) {
		String numberAsString = Long.toString(number);
		int numberStringLen = numberAsString.length();
		byte[]buffer = null;
		if (numberStringLen <= targetLength) {
			// number fits.  Now front end fill with zeros
			buffer = new byte[targetLength];
			for (int i = 0; i < targetLength; i++) {
				buffer[i] = (byte) '0';
			}
			// Digits and a minus sign encode to one byte each, so the copy lands right-justified
			// in the zero-filled buffer.
			System.arraycopy(numberAsString.getBytes(), 0, buffer, targetLength - numberStringLen, numberStringLen);
		}
		return buffer != null ? new String(buffer) : null;
	}

}

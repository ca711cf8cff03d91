/*
 * Validates a phone number parameter by running the framework string validation and then accepting
 * only values exactly 10 or 14 characters long.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.StringValidator;

public class PhoneNumberValidator extends StringValidator implements PaymentechConstants, PaymentechReturnCodes {
	private static String ISO8859_1 = "ISO8859_1";
	
	public PhoneNumberValidator(String argParameter, short argSecondaryReturnCode,
			boolean argNullValuesAllowed) {
		// Passes 10, 14 and the ISO8859_1 encoding name to the superclass, whose validation runs
		// before the length check below.
		super(argParameter, argSecondaryReturnCode, argNullValuesAllowed, 10, 14,
				ISO8859_1);
	}

	public Object validateAndInsert(String[] argValue, ParameterTable argResultTable,
			String argOverrideParmName) throws ETillAbortOperation {
		String varResult = (String) super.validateAndInsert(argValue, argResultTable, argOverrideParmName);
		
		varResult = argValue[0];
		// Example: a 12-character value fails both length tests and aborts with primary 7 and
		// SRC_CASSETTE_AVS_PHONENUMBER, while a null value skips the check and is returned.
		if (varResult != null && varResult.length() != 10 && varResult.length() != 14) {
			if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech","Invalid phone number.  Should be 10 or 14 characters.\n" +
						 "\tPRC = 7\n" +
						 "\tSRC = " + SRC_CASSETTE_AVS_PHONENUMBER);

			throw new ETillAbortOperation((short) 7, SRC_CASSETTE_AVS_PHONENUMBER);
		}
		
		return varResult;
	}
}

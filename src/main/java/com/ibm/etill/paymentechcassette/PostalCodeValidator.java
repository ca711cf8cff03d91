/*
 * Validates a postal code parameter with the framework string validator, then accepts only values
 * exactly 5 or 9 characters long.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.StringValidator;

public class PostalCodeValidator extends StringValidator implements PaymentechConstants {
	private static String ISO8859_1 = "ISO8859_1";
	
	public PostalCodeValidator(String argParameter, short argSecondaryReturnCode,
			boolean argNullValuesAllowed) {
		// The 5 and 9 given here are the same lengths enforced below.
		super(argParameter, argSecondaryReturnCode, argNullValuesAllowed, 5, 9,
				ISO8859_1);
	}

	public Object validateAndInsert(String[] argValue, ParameterTable argResultTable,
			String argOverrideParmName) throws ETillAbortOperation {
		String varResult = (String) super.validateAndInsert(argValue, argResultTable, argOverrideParmName);
	
		varResult = argValue[0];
		// Example: a 7-character code is rejected with primary 7 and secondary 1056, a literal
		// here where the phone validator uses a PaymentechReturnCodes constant; a null value
		// passes through.
		if (varResult != null && varResult.length() != 5 && varResult.length() != 9) {
			if (Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech","Invalid postal code.  Should be "
						 + "5 or 9 characters.\n" +
						 "\tPRC = 7\n" +
						 "\tSRC = 1056");

			throw new ETillAbortOperation((short) 7, (short) 1056);
		}
		
		return varResult;
	}
}

/*
 * Adds a character check to StringValidator. The parent validates the value and inserts it into
 * the result table. Then isValidCode, which CountryCodeValidator overrides, judges the first raw
 * value. A rejected value is taken out of the table again before the abort with primary code 7 and
 * this validator's secondary code.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.StringValidator;

/**
 * Accepts a state or province code of two letters, A to Z in either case.
 */
public class StateCodeValidator extends StringValidator implements PaymentechConstants {

	public StateCodeValidator(String argParameter, short argSecondaryReturnCode,
			boolean argNullValuesAllowed, int argMinLength, int argMaxLength, String argEncoding) {
		super(argParameter, argSecondaryReturnCode, argNullValuesAllowed, argMinLength, argMaxLength,
				argEncoding);
	}

	public Object validateAndInsert(String[] argValue, ParameterTable argResultTable,
			String argOverrideParmName) throws ETillAbortOperation {
		String varResult = (String) super.validateAndInsert(argValue, argResultTable, argOverrideParmName);

		// Super has checked the length, so only the characters are left to check.
		varResult = argValue[0];
		if (varResult != null && !isValidCode(varResult)) {
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("Paymentech", "Invalid code " + varResult + " for " + this.parameterName + "\n" +
						"\tPRC = 7\n" +
						"\tSRC = " + this.returnCode);

			// Removing the entry keeps the table from holding a value that failed the check.
			argResultTable.remove(this.parameterName);
			throw new ETillAbortOperation((short) 7, this.returnCode);
		}

		return varResult;
	}

	protected boolean isValidCode(String code) {
		// Exactly two ASCII letters are accepted: "On" passes, while "O1" and "ONT" fail.
		return code.matches("[A-Za-z]{2}");
	}
}

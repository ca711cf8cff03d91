/*
 * Narrows the two-letter check of StateCodeValidator to codes the JDK lists as ISO 3166 countries;
 * only isValidCode changes, so length checks and rejection handling stay the parent's.
 */
package com.ibm.etill.paymentechcassette;

import java.util.Arrays;
import java.util.Locale;

/**
 * Accepts a country code of ISO 3166, two letters in either case.
 */
public class CountryCodeValidator extends StateCodeValidator {

	public CountryCodeValidator(String argParameter, short argSecondaryReturnCode,
			boolean argNullValuesAllowed, int argMinLength, int argMaxLength, String argEncoding) {
		super(argParameter, argSecondaryReturnCode, argNullValuesAllowed, argMinLength, argMaxLength,
				argEncoding);
	}

	protected boolean isValidCode(String code) {
		// Upper-casing lets "de" match the upper-case list; the parent never calls this with null.
		return Arrays.asList(Locale.getISOCountries()).contains(code.toUpperCase());
	}
}

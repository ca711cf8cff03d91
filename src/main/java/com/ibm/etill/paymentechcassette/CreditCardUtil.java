package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;

/**
 * Static helpers that classify a PAN by its first six digits and its length.
 */
public class CreditCardUtil implements PaymentechConstants {

	// The following brand names are the brand names that should be returned 
        // by getBrandName (String pan). 
	public final static String BRANDNAME_VISA = "Visa";
	public final static String BRANDNAME_MASTERCARD = "MasterCard";
	public final static String BRANDNAME_DISCOVER = "Discover";
	public final static String BRANDNAME_AMEX = "American Express";
	public final static String BRANDNAME_CARTEBLANCHE = "Carte Blanche";
	public final static String BRANDNAME_CARTEBLANCHE_INTERNATIONAL =
		"Carte Blanche International";
	public final static String BRANDNAME_DINERSCLUB = "Diners Club";
	public final static String BRANDNAME_UNKNOWN = "Unknown";

	/**
	 * 
	 * Paymentech Cassette specific method.
	 * Determines the credit card brand of the passed in credit card number.
	 * The brand is returned as a Paymentech specific brand name.
	 * 
	 * @param pan:  the PAN of the credit card
	 * @return Paymentech brand name specific to Paymentech
	 * @throws ETillAbortOperation: card not supported
	 */
	public static String getPaymentechBrandName(String pan)
		throws ETillAbortOperation {

		String commonBrandNameConstant = getBrandName(pan);
		// These == comparisons compare object identity. They work because getBrandName returns one
		// of the BRANDNAME_ constants themselves.
		if (commonBrandNameConstant == BRANDNAME_VISA)
			return "VI";
		else if (commonBrandNameConstant == BRANDNAME_MASTERCARD)
			return "MC";
		else if (commonBrandNameConstant == BRANDNAME_DISCOVER)
			return "DI";
		else if (commonBrandNameConstant == BRANDNAME_AMEX)
			return "AX";
		else if (commonBrandNameConstant == BRANDNAME_CARTEBLANCHE)
			return "CB";
		else if (
			commonBrandNameConstant == BRANDNAME_CARTEBLANCHE_INTERNATIONAL)
			return "CB";
		else if (commonBrandNameConstant == BRANDNAME_DINERSCLUB)
			return "DC";
		else {
			if (Trace.isAnyoneTracing()) {
				Trace.traceErrorOccurred("Paymentech",
						"Invalid pan.  Not a supported brand.\n\tPRC = 7\n\tSRC = 1015");
			}
			throw new ETillAbortOperation((short) 7, (short) 1015);
		}
	}

	/**
	 * isVisa
	 * 
	 * Reports true if a credit card is Visa
	 * @param	pan			: Credit card number
	 * @return true 		: = Visa / false = not Visa
	 */
	public static boolean isVisa(String pan) {
		try {
			// A null PAN, one shorter than 6 characters, or a non-numeric prefix throws, and the
			// catch turns that into false.
			int prefix = Integer.parseInt(pan.substring(0, 6));

			if (isVisaPrefix(prefix) && isVisaLength(pan))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * isMasterCard
	 * @param	pan			: Credit card number
	 * @return true 		: = MasterCard / false = not MasterCard
	 */
	public static boolean isMasterCard(String pan) {
		try {
			int prefix = Integer.parseInt(pan.substring(0, 6));

			if (isMasterCardPrefix(prefix) && isMasterCardLength(pan))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * isAMEX
	 * @param	pan			: Credit card number
	 * @return true 		: = AMEX / false = not AMEX
	 */
	public static boolean isAMEX(String pan) {
		try {
			int prefix = Integer.parseInt(pan.substring(0, 6));

			if (isAMEXPrefix(prefix) && isAMEXLength(pan))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * isCarteBlanche
	 * @param	pan			: Credit card number
	 * @return true 		: = CarteBlanche / false = not CarteBlanche
	 */
	public static boolean isCarteBlanche(String pan) {
		try {
			int prefix = Integer.parseInt(pan.substring(0, 6));

			if (isCarteBlanchePrefix(prefix) && isCarteBlancheLength(pan))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * isCarteBlancheInternational
	 * @param	pan			: Credit card number
	 * @return true 		: = isCarteBlancheInternational / false = not isCarteBlancheInternational
	 */
	public static boolean isCarteBlancheInternational(String pan) {
		try {
			int prefix = Integer.parseInt(pan.substring(0, 6));

			if (isCarteBlancheInternationalPrefix(prefix)
				&& isCarteBlancheInternationalLength(pan))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * isDinersClub
	 * @param	pan			: Credit card number
	 * @return true 		: = DinersClub / false = not DinersClub
	 */
	public static boolean isDinersClub(String pan) {
		try {
			int prefix = Integer.parseInt(pan.substring(0, 6));

			if (isDinersClubPrefix(prefix) && isDinersClubLength(pan))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * isVisaPrefix
	 *
	 * BIN ranges 	400000 to 499999
	 *
	 * @param 		prefix		: The first 6 characters of the card.
	 * @return		True: if Visa Prefix
	 */
	public static boolean isVisaPrefix(int prefix) {

		// The bounds are inclusive. Every six-digit prefix starting with 4 matches.
		if (prefix >= 400000 && prefix <= 499999)
			return true;
		else
			return false;
	}

	/**
	 * isMasterCardPrefix
	 *
	 * BIN ranges	510000 to 559999 XXX 504990
	 *
	 * @param 		prefix		: The first 6 characters of the card.
	 * @return		True:  if MasterCard Prefix
	 */
	public static boolean isMasterCardPrefix(int prefix) {

		if (prefix >= 510000
			&& prefix <= 559999
			&& prefix != 504990)
			return true;
		else
			return false;
	}

	/**
	 * isDiscoverPrefix
	 *
	 * BIN ranges	601100 to 601109
	 *				601120 to 601149
	 *				601190 to 601199
	 *
	 * @param 		prefix		: The first 6 characters of the card.
	 * @return 		True:  if Discover Prefix
	 */
	public static boolean isDiscoverPrefix(int prefix) {

		if ((prefix >= 601100 && prefix <= 601109)
			|| (prefix >= 601120 && prefix <= 601149)
			|| (prefix >= 601190 && prefix <= 601199))
			return true;
		else
			return false;
	}

	/**
	 * isAMEXPrefix
	 *
	 * BIN ranges	340000 to 349999
	 *				370000 to 379999
	 *
	 * @param 		prefix		: The first 6 characters of the card.
	 * @return 		True:  if AmEx Prefix
	 */
	public static boolean isAMEXPrefix(int prefix) {

		if ((prefix >= 340000 && prefix <= 349999)
			|| (prefix >= 370000 && prefix <= 379999))
			return true;
		else
			return false;
	}

	/**
	 * isCarteBlanchePrefix
	 *
	 * BIN ranges	940000 to 959999
	 *				389000 to 389999
	 *
	 * @param 		prefix		: The first 6 characters of the card.
	 * @return 		True: if CarteBlanche Prefix
	 */
	public static boolean isCarteBlanchePrefix(int prefix) {

		// 940000-959999 lies inside the Carte Blanche International range 900000-999999, so in
		// getBrandName this test must run before that one.
		if ((prefix >= 940000 && prefix <= 959999)
			|| (prefix >= 389000 && prefix <= 389999))
			return true;
		else
			return false;
	}

	/**
	 * isCarteBlancheInternationalPrefix
	 *
	 * BIN ranges	900000 - 999999
	 *
	 * @param 		prefix		: The first 6 characters of the card.
	 * @return 		True:  if International  CarteBlanche Prefix
	 */
	public static boolean isCarteBlancheInternationalPrefix(int prefix) {

		if ((prefix >= 900000 && prefix <= 999999))
			return true;
		else
			return false;
	}

	/**
	 * isDinersClubPrefix
	 * 
	 * BIN Ranges	300000 to 309999 
	 * 				360000 to 369999 
	 * 				381000 to 388999 
	 *
	 * @param 		prefix		: The first 6 characters of the card.
	 * @return 		True:  if Diners Club Prefix
	 */
	public static boolean isDinersClubPrefix(int prefix) {
		// 381000-388999 ends just below the Carte Blanche range 389000-389999, so the two do not
		// overlap.
		if ((prefix >= 300000 && prefix <= 309999)
			|| (prefix >= 360000 && prefix <= 369999)
			|| (prefix >= 381000 && prefix <= 388999))
			return true;
		else
			return false;
	}

	/**
	 * isVisaLength
	 * Length 13 or 16.
	 *
	 * Validation on length of card
	 *
	 * @param	pan			: Credit card number
	 * @return	boolean 	: True or False
	 */
	public static boolean isVisaLength(String pan) {

		// A null PAN gives false rather than an exception. The other length checks follow the same
		// rule.
		if (pan == null) {
			return false;
		}

		if ((pan.length() == 16
			|| pan.length() == 13)) {
			return true;
		} else {
			// PAN length is beyond limit
			return false;
		}
	}

	/**
	 * isMasterCardLength
	 * Length 16.
	 * 
	 * Validation on length of card
	 * 
	 * @param	pan			: Credit card number
	 * @return	boolean 	: True or False
	 */
	public static boolean isMasterCardLength(String pan) {

		if (pan == null) {
			return false;
		}

		if (pan.length() == 16) {
			return true;
		} else {
			// PAN length is beyond limit
			return false;
		}
	}


	/**
	 * isDiscoverLength
	 * Length 16.
	 *
	 * @param	pan			: Credit card number
	 * @return	boolean 	: True or False
	 */
	public static boolean isDiscoverLength(String pan) {

		if (pan == null) {
			return false;
		}

		if (pan.length() == 16) {
			return true;
		} else {
			// PAN length is beyond limit
			return false;
		}

	}

	/**
	 * isAMEXLength
	 * Length 15.
	 * 
	 * Validation on length of card
	 * 
	 * @param	pan			: Credit card number
	 * @return	boolean 	: True or False
	 */
	public static boolean isAMEXLength(String pan) {

		if (pan == null) {
			return false;
		}

		if (pan.length() == 15) {
			return true;
		} else {
			// PAN length is beyond limit
			return false;
		}
	}

	/**
	 * isCarteBlancheLength
	 * Length 14.
	 * 
	 * Validation on length of card
	 * 
	 * @param	pan : Credit card number
	 * @return	boolean 	: True or False
	 */
	public static boolean isCarteBlancheLength(String pan) {

		if (pan == null) {
			return false;
		}

		if (pan.length() == 14) {
			return true;
		} else {
			// PAN length is beyond limit
			return false;
		}
	}

	/**
	 * isCarteBlancheInternationalLength
	 * Length 10.
	 *
	 * @param	pan 		: Credit card number
	 * @return	boolean 	: True or False
	 */
	public static boolean isCarteBlancheInternationalLength(String pan) {

		if (pan == null) {
			return false;
		}

		if (pan.length() == 10) 
			return true;
		else
			return false;
	}


	/**
	 * isDinersClubLength
	 * Length 14.
	 * 
	 * Validation on length of card
	 * 
	 * @param	pan			: Credit card number
	 * @return	boolean 	: True or False
	 */
	public static boolean isDinersClubLength(String pan) {

		if (pan == null) {
			return false;
		}

		if (pan.length() == 14) {
			return true;
		} else {
			// PAN length is beyond limit
			return false;
		}
	}

	/**
	 * Returns the brand name passed in the credit card number
	 *
	 * @param	pan			: Credit card number
	 * @return				: String representation of the brand
	 */
	public static String getBrandName(String pan) {
		try {
			// Any failure while taking or parsing the prefix, including a null or short PAN, gives
			// BRANDNAME_UNKNOWN.
			int prefix = Integer.parseInt(pan.substring(0, 6));
			return getBrandName(pan, prefix);
		} catch (Exception e) {
			return BRANDNAME_UNKNOWN;
		}
	}

	/**
	 * Returns the brand name passed in the credit card number
	 * with the prefix replace.
	 *
	 * @param	pan			: Credit card number
	 * @param	prefix		: Credit card prefix
	 * @return				: String representation of the brand
	 */
	public static String getBrandName(String pan, int prefix) {
		// Only the first brand whose prefix range matches is tried. If its length test fails, the
		// result is Unknown without trying later brands. For example, 4111111111111111 (prefix
		// 411111, 16 digits) is Visa, but a 15-digit PAN starting with 4 is Unknown.
		if (isVisaPrefix(prefix)) {
			if (isVisaLength(pan))
				return BRANDNAME_VISA;
		} else if (isMasterCardPrefix(prefix)) {
			if (isMasterCardLength(pan))
				return BRANDNAME_MASTERCARD;
		} else if (isDiscoverPrefix(prefix)) {
			if (isDiscoverLength(pan))
				return BRANDNAME_DISCOVER;
		} else if (isAMEXPrefix(prefix)) {
			if (isAMEXLength(pan))
				return BRANDNAME_AMEX;
		} else if (isCarteBlanchePrefix(prefix)) {
			// Carte Blanche is tested before Carte Blanche International because its prefix range
			// lies inside the international one. Swapping them would give 14-digit 94xxxx cards
			// the international length rule.
			if (isCarteBlancheLength(pan))
				return BRANDNAME_CARTEBLANCHE;
		} else if (isCarteBlancheInternationalPrefix(prefix)) {
			// getPaymentechBrandName maps both Carte Blanche names to "CB".
			if (isCarteBlancheInternationalLength(pan))
				return BRANDNAME_CARTEBLANCHE_INTERNATIONAL;
		} else if (isDinersClubPrefix(prefix)) {
			if (isDinersClubLength(pan))
				return BRANDNAME_DINERSCLUB;
		}

		return BRANDNAME_UNKNOWN;
	}

	/** 
	 * <i>Class within a class</i><br>
	 * This String validation class performs the Luhn check, starting from the
     * right-most digit.  The bulk of the error-handling is inherited from the
     * parent class, NumericStringValidator.  We just need to provide a method to
     * perform the actual Luhn Check
     * 
     */
    public static class LuhnStringValidator extends NumericStringValidator
    {
        // LuhnValue's intented use is to take a digit's decimal value
        // and return the digit's contribution to the Luhn check.
        // (The right-most digit in the pan is included at its basic decimal
        // value, the 2nd from the right at its double value, minus 9 if
        // necessary, and the pattern continues.)
        private static final int[] clsLuhnValue = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0,
                                                    2, 4, 6, 8, 1, 3, 5, 7, 9 };

        /**
         * Constructor for LuhnStringValidator object.  Most work is done by our parent's constructor,
         * we just have to do a little additional work with setting up bounds
         * 
         * @param argParameter name of parameter to contain the value
         * @param argSecondaryReturnCode return code for any incorrect/illegal character values
         * @param argNullValuesAllowed whether or not to allow null values
         * @param argMinLength minimum allowed length for values
         * @param argMaxLength maximum allowed length for values
         */
        public LuhnStringValidator(String argParameter, short argSecondaryReturnCode,
                                   boolean argNullValuesAllowed, int argMinLength,
                                   int argMaxLength)
        {
            // argMaxLength is used as the exponent in calculating the maximal bound.
            super(argParameter, argSecondaryReturnCode, argNullValuesAllowed,
                      argMinLength, argMaxLength, new Long(0),
                      new Long(((long) Math.pow(10,argMaxLength))-1));                
        }
        
        
        /**
         * Validates the value with the parent class and then runs the Luhn
         * check on it, from the right-most digit to the left.
         * 
         * @return the validated value as a String
         */      
        public Object validateAndInsert(String[] argValue,
                                         ParameterTable argResultTable,
                                         String argOverrideParmName)
            throws ETillAbortOperation
        {
            // The parent checks the value against the length and numeric bounds set in the
            // constructor, and inserts it under the override name when one is given.
            String varResult =
              (String) super.validateAndInsert(argValue, argResultTable, argOverrideParmName);

            // The raw input value replaces the parent's return value for the Luhn check and the
            // result.
            varResult = argValue[0];
            
            if (varResult != null) {
                int varAccumulatedLuhnValue = 0;
                int varIndex = varResult.length() - 1;
                int varAlternatingOffset = 0;
                
                // The offset alternates between 0 and 10, starting at 0 for the right-most digit.
                // Digits in odd positions from the right read the face-value half of the table,
                // and the others read the doubled half. For example, a 7 in a doubled position
                // gives clsLuhnValue[17] = 5, because 14 - 9 = 5.
                for ( ; varIndex >= 0; varAlternatingOffset=(varAlternatingOffset == 0) ? 10 : 0) {
                    // Run every digit of the pan through the Luhn table to get the contribution
                    char varChar = varResult.charAt(varIndex);
                    // Subtracting '0' turns the character into its digit value. This relies on the
                    // value holding only '0' to '9', otherwise the table index falls outside the
                    // array.
                    varAccumulatedLuhnValue += clsLuhnValue[varChar-'0'+varAlternatingOffset];
                    varIndex--;       
                }
                
                // and do the final modulus 10 operation
                if (varAccumulatedLuhnValue != 0 && varAccumulatedLuhnValue % 10 == 0)
                    return varResult;
                // Reached when the sum is not a multiple of 10, or is 0, as it is for an all-zero
                // value. For example, 79927398713 sums to 70 and is accepted.
                throw new ETillAbortOperation((short) 7, this.returnCode);
            }
            
            // A null value is returned unchanged without a Luhn check.
            return varResult;
        }
    }
	
	/**
	 * Intended to be used when logging card numbers to retain the last digits,
	 * but to hide the main part of the card, put in substars.
	 *
	 * @param	ccnum		: Credit card number
	 * @return				: the card number with all but the last 4 characters replaced by '*'
	 */	
	public static String obscureCreditCard(String ccnum)
	{
	    // A null card number throws NullPointerException from the StringBuffer constructor.
	    StringBuffer varBuffer = new StringBuffer(ccnum);
	    int varBegIndex = 0;
	    // The end index is inclusive, so the last four characters stay visible. A 16-character
	    // number gets indices 0-11 starred. Four characters or fewer make the end negative, and
	    // the value comes back unchanged.
	    int varEndIndex = varBuffer.length() - 5;
	    
		for (int varIndex = varBegIndex; varIndex <= varEndIndex; varIndex++) {
			varBuffer.setCharAt(varIndex, '*');
		}
		
		return varBuffer.toString();
	}	
}

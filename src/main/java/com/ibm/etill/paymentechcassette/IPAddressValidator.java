/*
 * Checks an IP address string with the parent string validator's null, length and encoding
 * settings, then accepts it only if every character is a digit or a dot. Any other character
 * removes the parameter from the result table and raises primary code 7 with the validator's own
 * secondary code.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.StringValidator;

/**
 * Validator for IP addresses.
 *
 */
public class IPAddressValidator
    extends StringValidator
    implements PaymentechConstants {
	
    private final static String COPYRIGHT;

    static {
        COPYRIGHT =
            " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001." +
            "  All Rights Reserved.   US Government Users Restricted Rights - " +
            "Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }

    public IPAddressValidator(String parameterName,
                              short returnCode,
                              boolean nullValuesAllowed,
                              int minLength,
                              int maxLength,
                              String encoding) {
        super(parameterName, returnCode,
              nullValuesAllowed, minLength, maxLength,
              encoding);
    }

    /**
     * Validates the value {@link StringValidator#validateAndInsert(String [], ParameterTable, String)} and then goes through
     * each character and throws an exception if the value contains characters different from 0 to
     * 9 or '.'. <br>
     */
    public Object validateAndInsert(String[] argValue,
                                    ParameterTable argResultTable,
                                    String argOverrideParmName)
        throws ETillAbortOperation {
        String result =
            (String) super.validateAndInsert(argValue, argResultTable,
                                             argOverrideParmName);

        // The scan works on the raw first array element rather than the parent's return value; a
        // null element is returned unchanged.
        result = argValue[0];
        if (result != null) {

            for (int index = result.length() - 1;
                 index >= 0; index--) {
                char charAtIndex = result.charAt(index);
                if ((charAtIndex < '0' || charAtIndex > '9')
                    && charAtIndex != '.') {
                    // The entry stored under this validator's parameter name is removed before
                    // throwing, so the rejected value is not left behind in the table.
                    argResultTable.remove(this.parameterName);
                    throw new ETillAbortOperation((short) 7,
                                                  this.returnCode);
                }
            }
        }

        return result;
    }
}

/*
 * Validates a card expiry given as six digits in YYYYMM form. The numeric parent checks it first,
 * with bounds 200001 to 999912, and then the last two digits must form a month from 1 to 12, or
 * return codes 7 and 1016 are raised.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;

public class ExpiryValidator extends NumericStringValidator implements
        PaymentechConstants
{
    public ExpiryValidator(String argParameter, short argSecondaryReturnCode,
            boolean argNullValuesAllowed)
    {
        // Since we are validating only the YYYYMM portion without bothering about the DD, we expect the expiry date to be of length 6
        super(argParameter, argSecondaryReturnCode, argNullValuesAllowed, 6, 6,
                new Long(200001), new Long(999912));
    }

    public Object validateAndInsert(String[] argValue,
            ParameterTable argResultTable, String argOverrideParmName)
            throws ETillAbortOperation
    {
        String varResult = (String) super.validateAndInsert(argValue,
                argResultTable, argOverrideParmName);

        // The parent's return value is replaced by the raw first array element, so the month check
        // runs on the value as supplied; a null element skips the check and is returned as null.
        varResult = argValue[0];

        if (varResult != null)
        {
            // Retrieve the expiry month component (MM of YYYYMM) and validate it.
            int expiryMonth = Integer.MAX_VALUE;

            try
            {
                // For a six-character value this takes the last two characters; if parsing fails,
                // expiryMonth keeps Integer.MAX_VALUE, which the range test below rejects.
                expiryMonth = Integer.parseInt(varResult.substring(4));
            } catch (Exception ex)
            {
            }

            // For example 202412 passes, while 202400 or 202413 is rejected though both lie inside
            // the parent's numeric bounds.
            if (expiryMonth < 1 || expiryMonth > 12)
            {
                if (Trace.isAnyoneTracing())
                {
                    Trace.traceErrorOccurred("Paymentech",
                            "Invalid expiry.  Should be in YYYYMM format. " +
                            "\n\tPRC = 7" +
                            "\n\tSRC = 1016");
                }

                throw new ETillAbortOperation((short) 7,
                        (short) 1016);
            } // if

        } // if

        return varResult;
    } // validateAndInsert
}

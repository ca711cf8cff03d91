/*
 * Validates a four-digit time parameter: the numeric superclass checks it against the range 0 to
 * 2359, and this class adds that the last two digits, the minutes, must not exceed 59.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.NumericStringValidator;

public class TimeOfDayValidator
	extends NumericStringValidator
	implements PaymentechConstants 
{	
	public
	TimeOfDayValidator 
		(	String argParameter
		,	short argSecondaryReturnCode
		,	boolean argNullValuesAllowed
		)
	{
		super
			(	argParameter
			,	argSecondaryReturnCode
			,	argNullValuesAllowed
			,	4
			,	4
			,	new Long(  0L)
			,	new Long(2359L)
			);
	}

	@Override
	public Object
		validateAndInsert
			(	String[] argValue
			,	ParameterTable argResultTable
			,	String argOverrideParmName
			)
			throws ETillAbortOperation
	{
		String 
			varResult = (String) super.validateAndInsert(argValue, argResultTable, argOverrideParmName)
		;
		
		// A null result skips the minutes check and is returned as is.
		if ( varResult != null ) {
			int 
				closeTimeMinutes = Integer.MAX_VALUE
			;
			
			// Minutes are the characters after the first two. If parsing fails or the string is
			// too short, closeTimeMinutes keeps Integer.MAX_VALUE, so the value is rejected below.
			try	{
				closeTimeMinutes =
					Integer.parseInt(varResult.substring(2));
			}
			catch (Exception e) {
				if ( Trace.isAnyoneTracing() )
					Trace.traceErrorOccurred
						(	"Paymentech"
						,	"Exception occurred while parsing an integer: " + e
						);
			}
			
			// Example: 1275 is within 0 to 2359 but gives 75 minutes, so it aborts with 7 and
			// 1099; 2359 gives 59 and is returned.
			if (closeTimeMinutes > 59) {
				/*
				* Minutes must be less than 60.
				*/
				if ( Trace.isAnyoneTracing() )
					Trace.traceErrorOccurred
						(	"Paymentech"
						,	"FDMSAccount Batch Close Time minutes invalid. " + '\n'
							+	"\tPRC = 7"			+ '\n'
							+	"\tSRC = 1099"
						);
				throw
					new ETillAbortOperation
							(	(short) 7
							,	(short) 1099
							);
			}
		}
		
		return varResult;
	}
	
}

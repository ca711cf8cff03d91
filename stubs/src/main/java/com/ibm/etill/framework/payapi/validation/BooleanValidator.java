// Stand-in for the payment framework's boolean keyword validator (the framework is not part of
// this repository): 1/0, TRUE/FALSE or YES/NO.
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

public class BooleanValidator extends ParameterValidator {

   public BooleanValidator(String parameterName, short returnCode, boolean nullValuesAllowed) {
      super(parameterName, returnCode, nullValuesAllowed);
   }

   protected Object convert(String value) throws ETillAbortOperation {
      if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
         return Boolean.TRUE;
      if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
         return Boolean.FALSE;
      throw invalid();
   }
}

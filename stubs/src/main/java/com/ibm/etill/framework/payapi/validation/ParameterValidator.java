// Stand-in for the payment framework's keyword validators (the framework is not part of this
// repository): the common part of every validator in a cassette's validation table.
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

public abstract class ParameterValidator {

   protected String parameterName;
   protected short returnCode;
   protected boolean nullValuesAllowed;

   protected ParameterValidator(String parameterName, short returnCode, boolean nullValuesAllowed) {
      this.parameterName = parameterName;
      this.returnCode = returnCode;
      this.nullValuesAllowed = nullValuesAllowed;
   }

   /**
    * Validates argValue[0], converts it, stores it in the result table under the parameter name
    * (or the override name) and returns it. A missing value is allowed only when null values are;
    * an invalid value aborts with 7 and the validator's return code.
    */
   public Object validateAndInsert(String[] argValue, ParameterTable argResultTable,
                                   String argOverrideParmName) throws ETillAbortOperation {
      String value = (argValue == null || argValue.length == 0) ? null : argValue[0];
      if (value == null || value.length() == 0) {
         if (!nullValuesAllowed)
            throw new ETillAbortOperation((short) 7, returnCode);
         return null;
      }
      Object result = convert(value);
      argResultTable.put(argOverrideParmName != null ? argOverrideParmName : parameterName, result);
      return result;
   }

   protected abstract Object convert(String value) throws ETillAbortOperation;

   protected ETillAbortOperation invalid() {
      return new ETillAbortOperation((short) 7, returnCode);
   }
}

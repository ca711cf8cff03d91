// Stand-in for the payment framework's integer keyword validator (the framework is not part of
// this repository): an Integer within the bounds (null: none).
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

public class IntegerValidator extends ParameterValidator {

   private Integer minValue;
   private Integer maxValue;

   public IntegerValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                           Integer minValue, Integer maxValue) {
      super(parameterName, returnCode, nullValuesAllowed);
      this.minValue = minValue;
      this.maxValue = maxValue;
   }

   protected Object convert(String value) throws ETillAbortOperation {
      int number;
      try {
         number = Integer.parseInt(value);
      } catch (NumberFormatException e) {
         throw invalid();
      }
      if ((minValue != null && number < minValue.intValue())
          || (maxValue != null && number > maxValue.intValue()))
         throw invalid();
      return Integer.valueOf(number);
   }
}

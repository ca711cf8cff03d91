// Stand-in for the payment framework's numeric string keyword validator (the framework is not
// part of this repository): digits only, within the lengths and the numeric bounds (null: none).
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

public class NumericStringValidator extends StringValidator {

   private Long minValue;
   private Long maxValue;

   public NumericStringValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                                 int minLength, int maxLength, Long minValue, Long maxValue) {
      super(parameterName, returnCode, nullValuesAllowed, minLength, maxLength, "US-ASCII");
      this.minValue = minValue;
      this.maxValue = maxValue;
   }

   protected Object convert(String value) throws ETillAbortOperation {
      super.convert(value);
      for (int i = 0; i < value.length(); i++)
         if (value.charAt(i) < '0' || value.charAt(i) > '9')
            throw invalid();
      long number;
      try {
         number = Long.parseLong(value);
      } catch (NumberFormatException e) {
         throw invalid();
      }
      if ((minValue != null && number < minValue.longValue())
          || (maxValue != null && number > maxValue.longValue()))
         throw invalid();
      return value;
   }
}

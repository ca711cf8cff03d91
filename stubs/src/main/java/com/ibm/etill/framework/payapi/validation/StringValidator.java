// Stand-in for the payment framework's string keyword validator (the framework is not part of
// this repository): checks the length and that the text can be encoded in the given charset.
package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.nio.charset.Charset;

public class StringValidator extends ParameterValidator {

   protected int minLength;
   protected int maxLength;
   private String encoding;

   public StringValidator(String parameterName, short returnCode, boolean nullValuesAllowed,
                          int minLength, int maxLength, String encoding) {
      super(parameterName, returnCode, nullValuesAllowed);
      this.minLength = minLength;
      this.maxLength = maxLength;
      this.encoding = encoding;
   }

   protected Object convert(String value) throws ETillAbortOperation {
      if (value.length() < minLength || value.length() > maxLength)
         throw invalid();
      if (encoding != null && !Charset.forName(encoding).newEncoder().canEncode(value))
         throw invalid();
      return value;
   }
}

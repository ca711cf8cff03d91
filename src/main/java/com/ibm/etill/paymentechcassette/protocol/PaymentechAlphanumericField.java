/*
 * Holds one text field of a Paymentech record and checks its value byte by byte before storing it.
 * Any byte outside the printable range is rejected with a PaymentechFormatException; the
 * field-separator and carriage-return bytes are the only exceptions. Two constructors only set the
 * field's layout and leave it empty, and two also validate and store a value. The variants without
 * a sensitive flag pass false. copy builds a new field with the same layout and a new value, which
 * is how the request classes fill their template field constants.
 */
package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

public class PaymentechAlphanumericField extends PaymentechField {

//------------------------------------------------------------------
// Extra values allowed to come with the String value and
// passed through without error check.
//  Value                      Abbrev       Hexcode
//  --------------             ------       -------
//  File separator constant      FS         x'1c'
//  Carriage return constant     CR         x'0d'
//------------------------------------------------------------------

  public PaymentechAlphanumericField(
    String fieldName, int minLength, int maxLength,
                         boolean variableLength, boolean justifyRight,
                         boolean padField,
                         byte padByte ){

   super(fieldName, minLength, maxLength,
         variableLength, justifyRight,
         padField,padByte, false);

  }

  public PaymentechAlphanumericField(
    String fieldName,
    int minLength,
    int maxLength,
    boolean variableLength,
    boolean justifyRight,
    boolean padField,
    byte padByte, 
    boolean sensitive){

    super(fieldName, minLength, maxLength,
          variableLength, justifyRight,
          padField, padByte, sensitive);
  }
     
  public PaymentechAlphanumericField(
    String fieldName,
    int minLength,
    int maxLength,
    boolean variableLength,
    boolean justifyRight,
    boolean padField,
    byte padByte,
    String theValue) throws PaymentechFormatException {

    this(fieldName,minLength,maxLength,
         variableLength,justifyRight,padField,padByte, false, theValue);
         
   }

  public PaymentechAlphanumericField(
    String fieldName,
    int minLength,
    int maxLength,
    boolean variableLength,
    boolean justifyRight,
    boolean padField,
    byte padByte, 
    boolean sensitive,
    String theValue) throws PaymentechFormatException {

    super(fieldName,minLength,maxLength,
          variableLength,justifyRight,padField,padByte, sensitive);

   // A null value skips both validation and setValue, so the field is created with no value.
   if(theValue != null){
      int valueLen = theValue.length();
      byte[] value = theValue.getBytes();

      // Java bytes are signed, so bytes 0x80–0xFF read as negative and fail the < 0x20 test. DEL
      // (0x7f) passes the check.
      for (int i = 0; i < valueLen; i++) {
        // extra allowed FS and CR not signaled
        if(value[i] != PaymentechFormatConstants.BYTE_FIELD_SEP && value[i] != PaymentechFormatConstants.BYTE_CR
          && (value[i] < 0x20 || value[i] > 0x7f)) {
          // For sensitive fields the traced value is masked with one asterisk per character, so
          // "4111" is logged as "****".
          if (Trace.isAnyoneTracing()) {
            Trace.traceErrorOccurred(
              "Paymentech",
              "PaymentechAlphanumericField:  invalid field value.  Field=" + fieldName + ", Value="
                + (sensitive ? "*".repeat(theValue.length()) : theValue));
            
          }
          throw new PaymentechFormatException(fieldName, theValue);
        }
      }
      // The value is stored only after every byte has passed, so a rejected value never reaches
      // the field.
      super.setValue(theValue);
   }
  }

  
  /**
   * The new field takes this field's name, length limits, justification, padding and sensitivity,
   * and validation runs again in the constructor. Bad bytes therefore throw here, and the template
   * field is left unchanged.
   */
  public PaymentechField copy(String theValue) 
    throws PaymentechFormatException {
    return new PaymentechAlphanumericField (
      getName(),
      getMinLength(),
      getMaxLength(),
      isVariableLength(),
      isRightJustified(),
      isPadField(),
      getPadByte(),
      isSensitive(),
      theValue);
  }

}

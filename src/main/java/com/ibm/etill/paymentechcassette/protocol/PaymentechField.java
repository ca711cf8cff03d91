package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

import java.text.ParsePosition;

/**
 * Definition of one fixed-format record field. The static templates hold only layout rules, and
 * copy builds an instance that carries a value, so one template can be shared by many records.
 */
public abstract class PaymentechField {

   /**
    * Name of field.
    */
   private String   name    = null;
   /**
    * Minimum length of field's value.
    */
   private int      minLen  = 0;
   /**
    * Maximum length of field's value.
    */
   private int      maxLen  = 0;
   /**
    * Indicator specifying whether or not the field is variable length.  If this
    * field IS variable length then it will not be padded out to its max length.
    */
   private boolean  variableLengthField = false;
   /**
    * Actual length of field's value.
    */
   private int      length = 0;
   /**
    * Indicator specifying whether or not the field's value should be right justified
    * during byte array processing.
    */
   private boolean  rightJustify   = false;
   /**
    * Indicator specifying whether or not the field's byte array should be padded.
    * In other words, this specifies whether or not the rhs empties of the field's byte
    * array should be filled in or not.
    */
   private boolean  padOut = false;
   /**
    * Byte to use to fill-in remaining empty space in the field's byte array.
    */
   private byte     pad     = PaymentechFormatConstants.BYTE_SPACE;
   /**
    * The byte array representing the field's value.
    */
   private byte[]   value   = null;

   /**
    * Indicator specifying whether field contains sensitive data.
    */
   private boolean  sensitive = false;


   /**
    * No value is set here: getBytes and getValue return null, and getLength returns 0, until
    * setValue succeeds.
    */
   protected PaymentechField(String fieldName, int minLength, int maxLength,
	                         boolean variableLength, boolean justifyRight, boolean padField,
	                         byte padByte, boolean sensitiveData) {
      name = fieldName;
      minLen = minLength;
      maxLen = maxLength;
      variableLengthField = variableLength;
      rightJustify = justifyRight;
      padOut = padField;
      pad = padByte;
      sensitive = sensitiveData;
   }

   /**
    * Creates a copy of this PaymentechField for the given field value.
    */
   public abstract PaymentechField copy(String fieldValue) throws PaymentechFormatException;

   private static String Copyright() {
      return " Licensed Materials - Property of IBM (c) Copyright "
         + "IBM Corporation 1997, 2001.  All Rights Reserved.   "
         + "US Government Users Restricted Rights - Use, duplication or " 
         + " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
   }

   /**
    * Finds the position of a given byte within a byte array. 
    */
   public static int find(byte targetByte, byte[] buffer, int startIndex, int stopIndex) {
      // Returns the first index of targetByte in [startIndex, stopIndex), or -1 when it is absent.
      // stopIndex must not exceed the buffer length.
      int index = -1;
      int i = startIndex;
      boolean found = false;
      while (!found && i < stopIndex) {
         if (buffer[i] == targetByte) {
            found = true;
            index = i;
         } else {
            i++;
         }
      }
      return index;
   }

   public final byte[] getBytes() { return value; }

   public final int getLength() { return length; }

   public final int getMaxLength() { return maxLen; }

   public final int getMinLength() { return minLen; }

   public final String getName() { return name; }

   public final byte getPadByte() { return pad; }

   public String getValue() {
      return (value != null) ? new String(value) : null;
   }

   public final boolean isPadField() { return padOut; }

   public final boolean isRightJustified() { return rightJustify; }

   public final boolean isSensitive() { return sensitive; }

   public final boolean isVariableLength() { return variableLengthField; }

   /**
    * Parses a single field from a byte array.
    */
   public static PaymentechField parseField(PaymentechField fieldToParse, byte[] buffer,
	                                      int startIndex, int stopIndex,  ParsePosition parsingIndex)
	   throws PaymentechFormatException {

      PaymentechField parsedField = null;
      // The index is set before the bounds check, so on failure the position still points at this
      // field's start.
      parsingIndex.setIndex(startIndex);
      int len = fieldToParse.getMaxLength();
      // Every field consumes exactly maxLength bytes here, whether or not it is variable length.
      // stopIndex is exclusive: start 10 with max 4 reads bytes 10..13 and needs a stopIndex of at
      // least 14.
      if ((startIndex + len - 1) >= stopIndex) {
   	     if (Trace.isAnyoneTracing()) {
   		    Trace.traceErrorOccurred(PaymentechFormatConstants.TRACEID,
   			    new StringBuffer("PaymentechField.parseField:  parsing exceeded ")
   			        .append("specified stop index for field:  ")
   			        .append(fieldToParse.getName()).toString());
   	     }
         throw new PaymentechFormatException(fieldToParse.getName(), null);
      } else {
         // The bytes are decoded with the platform default charset, and copy may itself reject the
         // text.
         parsedField = fieldToParse.copy(new String(buffer, startIndex, len));
         parsingIndex.setIndex(startIndex + len);
      }

      return parsedField;

   }

   /**
    * Parses multiple fields from a byte array.
    */
   public static PaymentechField[] parseFields(PaymentechField[] fieldsToParse, byte[] buffer,
                                               int startIndex, int stopIndex,
                                               ParsePosition parsingIndex)
      throws PaymentechFormatException {

      int index = startIndex;
      PaymentechField field = null;
      // Set here so the caller sees the start position even when the loop reads nothing.
      parsingIndex.setIndex(startIndex);
      int numOfFields = fieldsToParse.length;
      PaymentechField[] fields = new PaymentechField[numOfFields];
      int i=0;
      while ((i < numOfFields) && (index < stopIndex)) {
         field = parseField(fieldsToParse[i], buffer, index, stopIndex, parsingIndex);
         index = parsingIndex.getIndex();
         // parseField has already moved the index past the bytes it read, so a name mismatch does
         // not make them be read again.
         if (!field.getName().equals(fieldsToParse[i].getName())) {
            if (fieldsToParse[i].getMinLength() != 0) {
   	           if (Trace.isAnyoneTracing()) {
   		          Trace.traceErrorOccurred(PaymentechFormatConstants.TRACEID,
   			         new StringBuffer("PaymentechField.parseFields: required field, ")
   			             .append(fieldsToParse[i].getName()).append(", not received.").toString());
   	           }
               throw new PaymentechFormatException(fieldsToParse[i].getName(), null);
            } else {
               // An optional field that is absent gets an empty copy. When the bytes read begin
               // with the field separator, they are kept as the next field and both slots are
               // consumed.
               fields[i] = fieldsToParse[i].copy(null);
               if (field.getValue().charAt(0) == PaymentechFormatConstants.BYTE_FIELD_SEP) {
                   fields[i+1] = field;
                   i+=2;
               } else {
                  i++;
               }
            }
         } else {
            fields[i] = field;
            i++;
         }
      }
      // Stopping early means the buffer ran out before every field was read, and the exception
      // names the first unread field. An empty template array returns an empty array.
      if (i < numOfFields) {
	     if (Trace.isAnyoneTracing()) {
		    Trace.traceErrorOccurred(PaymentechFormatConstants.TRACEID, new StringBuffer("PaymentechField.parseFields:  ")
			    .append("reached end of buffer. Unable to parse field:  ")
			    .append(fieldsToParse[i].getName()).toString());
	     }
         throw new PaymentechFormatException(fieldsToParse[i].getName(), null);
      }

      return fields;
   } 

   /**
    * Sets this field's value, padding and justifying it as configured.
    */
   protected void setValue(String theValue) throws PaymentechFormatException {
      // A null value leaves any earlier value and length unchanged.
      if (theValue != null) {
         int valueLen = theValue.length();
         // Values shorter than minLen pass only when padding is on. Values longer than maxLen
         // always fail.
         if ((valueLen < minLen && !padOut) || valueLen > maxLen) {
            if (Trace.isAnyoneTracing()) {
      	       Trace.traceErrorOccurred(PaymentechFormatConstants.TRACEID,
      		       new StringBuffer("PaymentechField.setValue:  size mismatch on field ")
      		      .append(name).append(". Actual size=").append(valueLen)
      			  .append(" minLength=").append(minLen).append(" maxLength=").append(maxLen)
      			  .toString());
            }
            throw new PaymentechFormatException(name, theValue);
         }
         // Fixed-length fields always occupy maxLen bytes, and variable-length ones occupy exactly
         // the value's length.
         length = variableLengthField ? valueLen : maxLen;
         value = new byte[length];
         // Without padding, the unused bytes stay zero.
         if (padOut) {
            for (int i=0; i<length; i++) value[i] = pad;
         }
         int startIndex = 0;
         // Right justification moves the value to the end: maxLen 12, pad '0' and "1250" give
         // "000000001250".
         if (rightJustify) startIndex = length - valueLen;
         // valueLen counts characters, so the bytes copied match the value only when each
         // character encodes to one byte.
         System.arraycopy(theValue.getBytes(), 0, value, startIndex, valueLen);
      }
   }

}

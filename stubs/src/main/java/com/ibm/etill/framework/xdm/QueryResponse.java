// Stand-in for the payment framework's query response (the framework is not part of this
// repository): only its masking of sensitive data, which the cassette uses.
package com.ibm.etill.framework.xdm;

public class QueryResponse {

   /** Replaces every character of value with '*'; null stays null. */
   public static String maskSensitiveData(String value) {
      return maskSensitiveData(value, 0);
   }

   /**
    * Replaces every character of value with '*' except the last visibleCount ones (a card number
    * masked with 4 shows its last four digits). A value no longer than visibleCount is masked
    * whole; null stays null.
    */
   public static String maskSensitiveData(String value, int visibleCount) {
      if (value == null)
         return null;

      int length = value.length();
      int masked = length > visibleCount ? length - Math.max(visibleCount, 0) : length;
      StringBuffer result = new StringBuffer(length);

      for (int i = 0; i < masked; i++)
         result.append('*');
      result.append(value.substring(masked));

      return result.toString();
   }
}

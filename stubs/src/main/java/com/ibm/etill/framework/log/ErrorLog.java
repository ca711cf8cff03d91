// Stand-in for the payment framework's error log (the framework is not part of this repository).
// Messages are printed to stderr as their set, id and inserts; there is no message catalogue.
package com.ibm.etill.framework.log;

import java.util.Vector;

public class ErrorLog {

   public static void logError(String messageSet, String messageId, Throwable error, String... inserts) {
      StringBuffer text = new StringBuffer(lookupMessage(messageSet, messageId, toVector(inserts)));
      if (error != null)
         text.append(" (").append(error).append(")");
      System.err.println("ERROR " + text);
   }

   public static void logInfo(String messageSet, String messageId, Vector inserts) {
      System.err.println("INFO  " + lookupMessage(messageSet, messageId, inserts));
   }

   public static void log(String messageSet, String messageId, Vector inserts) {
      System.err.println("LOG   " + lookupMessage(messageSet, messageId, inserts));
   }

   public static String lookupMessage(String messageSet, String messageId, Vector inserts) {
      return messageSet + " " + messageId + (inserts == null ? "" : " " + inserts);
   }

   public static void printStackTrace(Throwable error) {
      error.printStackTrace();
   }

   private static Vector toVector(String[] inserts) {
      Vector vector = new Vector();
      if (inserts != null)
         for (int i = 0; i < inserts.length; i++)
            vector.addElement(inserts[i]);
      return vector;
   }
}

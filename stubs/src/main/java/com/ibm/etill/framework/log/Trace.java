// Stand-in for the payment framework's trace facility (the framework is not part of this
// repository). Silent unless the system property eTill.trace is set; then it prints to stderr.
package com.ibm.etill.framework.log;

public class Trace {

   private static final boolean tracing = System.getProperty("eTill.trace") != null;

   public static boolean isAnyoneTracing() {
      return tracing;
   }

   private static void print(String component, String kind, String text) {
      if (tracing)
         System.err.println("[" + component + "] " + kind + " " + text);
   }

   public static void traceFunctionEntry(String component, String function) {
      print(component, "entry", function);
   }

   public static void traceFunctionExit(String component, String function) {
      print(component, "exit ", function);
   }

   public static void traceErrorOccurred(String component, String text) {
      print(component, "error", text);
   }

   public static void traceDebug(String component, String text) {
      print(component, "debug", text);
   }

   public static void traceSystemInfo(String component, String text) {
      print(component, "info ", text);
   }

   public static void traceDatabaseRead(String component, String sql) {
      print(component, "db-rd", sql);
   }

   public static void traceDatabaseWrite(String component, String sql) {
      print(component, "db-wr", sql);
   }

   public static void traceApiCommand(String component, String command, String text) {
      print(component, "api  ", command + text);
   }
}

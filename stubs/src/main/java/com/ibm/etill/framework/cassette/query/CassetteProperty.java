// Stand-in for the payment framework's cassette property (the framework is not part of this
// repository): one named value a cassette adds to a queried object. Nothing in the stand-in
// changes a property, so its access flag is not kept.
package com.ibm.etill.framework.cassette.query;

public class CassetteProperty {

   /** The access flag of a property the filer must not change; null means no restriction. */
   public static final String READ_ONLY = "READ_ONLY";

   private String name;
   private Object value;

   public CassetteProperty(String name, Object value, String access) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   /** The value as the cassette gave it (a String or an Integer here), or null. */
   public Object getValue() {
      return value;
   }
}

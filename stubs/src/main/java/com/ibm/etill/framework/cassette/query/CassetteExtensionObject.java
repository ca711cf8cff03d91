// Stand-in for the payment framework's cassette extension object (the framework is not part of
// this repository): the cassette's own properties of a queried object, kept in the order added.
package com.ibm.etill.framework.cassette.query;

import java.util.Enumeration;
import java.util.Vector;

public class CassetteExtensionObject {

   private Vector properties = new Vector();

   public CassetteExtensionObject() {
   }

   /** Adds a property; access is CassetteProperty.READ_ONLY or null. */
   public void addProperty(String name, Object value, String access) {
      properties.addElement(new CassetteProperty(name, value, access));
   }

   /** The CassetteProperty objects, in the order they were added. */
   public Enumeration getProperties() {
      return properties.elements();
   }
}

// Stand-in for the payment framework's cassette configuration object (the framework is not part
// of this repository): one configuration item a cassette adds to a queried payment system, such
// as a division, with its enabled and active state (the pending and valid flags are
// not kept), its properties and its messages.
package com.ibm.etill.framework.cassette.query;

import java.util.Enumeration;
import java.util.Vector;

public class CassetteConfigObject extends CassetteExtensionObject {

   private String type;
   private String name;
   private boolean enabled;
   private boolean active;
   private Vector messages = new Vector();

   /** type is the kind of item ("division"), name names the one item (the division number). */
   public CassetteConfigObject(String type, String name, boolean pending, boolean enabled, boolean active, boolean valid) {
      this.type = type;
      this.name = name;
      this.enabled = enabled;
      this.active = active;
   }

   public String getType() {
      return type;
   }

   public String getName() {
      return name;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isActive() {
      return active;
   }

   public void addMessage(String message) {
      messages.addElement(message);
   }

   /** The messages, as Strings, in the order they were added. */
   public Enumeration getMessages() {
      return messages.elements();
   }
}

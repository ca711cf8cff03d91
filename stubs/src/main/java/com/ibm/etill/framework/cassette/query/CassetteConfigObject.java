// Stand-in for the payment framework's cassette configuration object (the framework is not part
// of this repository): one configuration item a cassette adds to a queried payment system, such
// as a division, with its admin state, its properties and its messages.
package com.ibm.etill.framework.cassette.query;

import java.util.Enumeration;
import java.util.Vector;

public class CassetteConfigObject extends CassetteExtensionObject {

   private String type;
   private String name;
   private boolean pending;
   private boolean enabled;
   private boolean active;
   private boolean valid;
   private Vector messages = new Vector();

   /** type is the kind of item ("division"), name names the one item (the division number). */
   public CassetteConfigObject(String type, String name, boolean pending, boolean enabled, boolean active, boolean valid) {
      this.type = type;
      this.name = name;
      this.pending = pending;
      this.enabled = enabled;
      this.active = active;
      this.valid = valid;
   }

   public String getType() {
      return type;
   }

   public String getName() {
      return name;
   }

   public boolean isPending() {
      return pending;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isActive() {
      return active;
   }

   public boolean isValid() {
      return valid;
   }

   public void addMessage(String message) {
      messages.addElement(message);
   }

   /** The messages, as Strings, in the order they were added. */
   public Enumeration getMessages() {
      return messages.elements();
   }
}

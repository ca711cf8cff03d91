// Stand-in for the payment framework's queried admin object (the framework is not part of this
// repository): the base of the merchant account, cassette and payment system the host hands a
// cassette's query, and of the admin objects a cassette reads from its own views. It keeps the
// enabled, active, valid and pending flags, the messages and the cassette's extension object.
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PSServerAdminObject {

   private String enabledColumn;
   private String activeColumn;
   private String validColumn;
   private String pendingColumn;
   private String messagesKeyColumn;

   private boolean enabled;
   private boolean active;
   private boolean valid;
   private boolean pending;
   private String messagesKey;
   private Vector messages = new Vector();
   private CassetteExtensionObject cassetteExtensionObject;

   /** An admin object the host builds from its own records; its flags stay false. */
   protected PSServerAdminObject() {
   }

   /** An admin object whose flags initializeAdminObject reads from a row, in these columns. */
   protected PSServerAdminObject(String enabledColumn, String activeColumn, String validColumn, String pendingColumn,
                                 String messagesKeyColumn) {
      this.enabledColumn = enabledColumn;
      this.activeColumn = activeColumn;
      this.validColumn = validColumn;
      this.pendingColumn = pendingColumn;
      this.messagesKeyColumn = messagesKeyColumn;
   }

   /**
    * Reads the flags (one character, 'Y' or '1' for true, as ETillArchive.readBoolean reads them;
    * NULL is false) and the messages key from the current row of resultSet; the caller keeps the
    * row. The stand-in keeps no messages under a messages key (its admin objects write none), so
    * the object has no messages.
    */
   protected void initializeAdminObject(ResultSet resultSet) throws SQLException {
      enabled = Boolean.TRUE.equals(ETillArchive.readBoolean(resultSet, enabledColumn));
      active = Boolean.TRUE.equals(ETillArchive.readBoolean(resultSet, activeColumn));
      valid = Boolean.TRUE.equals(ETillArchive.readBoolean(resultSet, validColumn));
      pending = Boolean.TRUE.equals(ETillArchive.readBoolean(resultSet, pendingColumn));
      messagesKey = ETillArchive.readString(resultSet, messagesKeyColumn);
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

   public boolean isPending() {
      return pending;
   }

   /** The object's messages, as Strings. */
   public Enumeration getCassetteMessages() {
      return messages.elements();
   }

   public void setCassetteExtensionObject(CassetteExtensionObject cassetteExtensionObject) {
      this.cassetteExtensionObject = cassetteExtensionObject;
   }

   /** The cassette's properties of this object, or null when the cassette added none. */
   public CassetteExtensionObject getCassetteExtensionObject() {
      return cassetteExtensionObject;
   }
}

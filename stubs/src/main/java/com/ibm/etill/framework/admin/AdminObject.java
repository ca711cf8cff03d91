// Stand-in for the payment framework's admin object (the framework is not part of this
// repository): the enabled, active, valid and pending flags and the messages key that every admin
// object keeps in the columns ENABLED, ACTIVE, VALID, PENDING and MESSAGESKEY of its table.
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AdminObject implements Archivable {

   private Boolean enabled;
   private boolean active;
   private boolean valid;
   private boolean pending;
   private String messagesKey;

   /** A null enabled flag is read later from the object's row by initializeCommon. */
   protected AdminObject(Boolean enabled) {
      this.enabled = enabled != null ? enabled : Boolean.TRUE;
   }

   public Boolean getEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean enabled) {
      if (enabled != null)
         this.enabled = enabled;
   }

   public boolean getActive() {
      return active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public void setPending(boolean pending) {
      this.pending = pending;
   }

   /** Applies a changed configuration: an enabled object is valid, and nothing is pending any more. */
   public void processConfigurationChanges() {
      valid = enabled.booleanValue();
      pending = false;
   }

   protected int setCommonDatabaseFields(Connection conn, PreparedStatement pstmt, int index) throws SQLException {
      ETillArchive.addBoolean(enabled, pstmt, index++);
      ETillArchive.addBoolean(Boolean.valueOf(active), pstmt, index++);
      ETillArchive.addBoolean(Boolean.valueOf(valid), pstmt, index++);
      ETillArchive.addBoolean(Boolean.valueOf(pending), pstmt, index++);
      ETillArchive.addString(messagesKey, pstmt, index++);
      return index;
   }

   protected void initializeCommon(ResultSet rs) throws SQLException {
      enabled = ETillArchive.readBoolean(rs, "ENABLED");
      active = Boolean.TRUE.equals(ETillArchive.readBoolean(rs, "ACTIVE"));
      valid = Boolean.TRUE.equals(ETillArchive.readBoolean(rs, "VALID"));
      pending = Boolean.TRUE.equals(ETillArchive.readBoolean(rs, "PENDING"));
      messagesKey = ETillArchive.readString(rs, "MESSAGESKEY");
   }
}

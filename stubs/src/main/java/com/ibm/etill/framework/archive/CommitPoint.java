// Stand-in for the payment framework's unit of work (the framework is not part of this
// repository): create, update and delete lists of Archivables written in one transaction.
package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class CommitPoint {

   private Vector createList = new Vector();
   private Vector updateList = new Vector();
   private Vector deleteList = new Vector();

   public void addToCreateList(Archivable item) {
      add(createList, item);
   }

   public void addToUpdateList(Archivable item) {
      add(updateList, item);
   }

   public void addToDeleteList(Archivable item) {
      add(deleteList, item);
   }

   private static void add(Vector list, Archivable item) {
      for (int i = 0; i < list.size(); i++)
         if (list.elementAt(i) == item)
            return;
      list.addElement(item);
   }

   /** Drops what was listed, as when the command that listed it failed. */
   public void rollback() {
      createList = new Vector();
      updateList = new Vector();
      deleteList = new Vector();
   }

   /**
    * Writes the creates, then the updates, then the deletes, in one transaction; an object that is
    * also created in this commit is not updated, and one that is deleted is not written at all.
    * The lists are emptied whether or not the transaction succeeds.
    */
   public void commit() throws ETillAbortOperation {
      Vector creates = createList, updates = updateList, deletes = deleteList;
      createList = new Vector();
      updateList = new Vector();
      deleteList = new Vector();
      if (creates.isEmpty() && updates.isEmpty() && deletes.isEmpty())
         return;
      ETillArchive archive = new ETillArchive();
      Connection conn = null;
      try {
         conn = archive.beginTransaction();
         for (int i = 0; i < creates.size(); i++)
            if (!deletes.contains(creates.elementAt(i)))
               ((Archivable) creates.elementAt(i)).createRecord(conn);
         for (int i = 0; i < updates.size(); i++)
            if (!creates.contains(updates.elementAt(i)) && !deletes.contains(updates.elementAt(i)))
               ((Archivable) updates.elementAt(i)).updateRecord(conn);
         for (int i = 0; i < deletes.size(); i++)
            ((Archivable) deletes.elementAt(i)).deleteRecord(conn);
         archive.commitAndCloseTransaction(conn);
         conn = null;
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      } finally {
         if (conn != null) {
            try {
               conn.rollback();
               conn.close();
            } catch (SQLException e) {
            }
         }
      }
   }
}

// Stand-in for the payment framework's persistence interface (the framework is not part of this
// repository): an object that a CommitPoint writes in its transaction.
package com.ibm.etill.framework.archive;

import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.Connection;

public interface Archivable {

   void createRecord(Connection connection) throws ETillAbortOperation;

   void updateRecord(Connection connection) throws ETillAbortOperation;

   void deleteRecord(Connection connection) throws ETillAbortOperation;
}

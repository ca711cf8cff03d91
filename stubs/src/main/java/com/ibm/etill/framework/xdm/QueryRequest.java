// Stand-in for the payment framework's query request (the framework is not part of this
// repository). A request the host builds carries the query command, the where condition that
// selects the objects and whether sensitive data is shown. A query run on behalf of such a request
// (a cassette's subclass) names its select list, from clause and where condition; query() runs
// SELECT <selectStatement()> FROM <fromClause()> [WHERE <whereCondition()>] and hands the result
// set to processQueryResults.
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryRequest {

   private String command;
   private String whereCondition;
   private boolean showSensitiveData;
   private QueryRequest originalRequest;

   /** A query command as the host received it; whereCondition may be null for no condition. */
   public QueryRequest(String command, String whereCondition, boolean showSensitiveData) {
      this.command = command;
      this.whereCondition = whereCondition;
      this.showSensitiveData = showSensitiveData;
   }

   /** A query run on behalf of originalRequest; it takes over its command, condition and flag. */
   public QueryRequest(QueryRequest originalRequest) {
      this(originalRequest.getCommand(), originalRequest.whereCondition(), originalRequest.getShowSensitiveData());
      this.originalRequest = originalRequest;
   }

   public String getCommand() {
      return command;
   }

   public boolean getShowSensitiveData() {
      return showSensitiveData;
   }

   /** The request this query runs on behalf of, or null for a request the host built. */
   public QueryRequest getOriginalRequest() {
      return originalRequest;
   }

   /** The condition, without the word WHERE; null or blank for none. */
   public String whereCondition() {
      return whereCondition;
   }

   protected String selectStatement() {
      return "*";
   }

   /** The text after FROM; it may itself end in a WHERE clause when whereCondition() is empty. */
   protected String fromClause() {
      return null;
   }

   /** Reads the result set of query(); returns the number of objects read. */
   protected int processQueryResults(ResultSet resultSet) throws ETillAbortOperation {
      return 0;
   }

   /**
    * Runs the select and returns what processQueryResults returns. A failed select throws
    * ETillAbortOperation 14/0; the query is ended in every case.
    */
   protected int query() throws ETillAbortOperation {
      String sql = "SELECT " + selectStatement() + " FROM " + fromClause();
      String where = whereCondition();

      if (where != null && where.trim().length() > 0)
         sql = sql + " WHERE " + where;

      ETillArchive archive = new ETillArchive();

      try {
         ResultSet resultSet = archive.beginQuery(sql);

         return processQueryResults(resultSet);
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      } finally {
         try {
            archive.endQuery();
         } catch (SQLException e) {
            // Closing does not replace the outcome of the query.
         }
      }
   }
}

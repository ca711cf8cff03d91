// Stand-in for the payment framework's query service (the framework is not part of this
// repository), used by the host example. A query command builds the framework's objects of one
// kind from the stand-in's tables for the merchant, order, payment, credit, batch or account
// number it names, has the cassette's query class add its extension properties to them, and prints
// each object with those properties.
package com.ibm.etill.framework.host;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.query.CassetteConfigObject;
import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;
import com.ibm.etill.framework.cassette.query.CassetteProperty;
import com.ibm.etill.framework.cassette.query.CassetteQuery;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.xdm.AccountQueryRequest;
import com.ibm.etill.framework.xdm.BatchQueryRequest;
import com.ibm.etill.framework.xdm.CassetteQueryRequest;
import com.ibm.etill.framework.xdm.CreditQueryRequest;
import com.ibm.etill.framework.xdm.OrderQueryRequest;
import com.ibm.etill.framework.xdm.PSServerAccount;
import com.ibm.etill.framework.xdm.PSServerAdminObject;
import com.ibm.etill.framework.xdm.PSServerBatch;
import com.ibm.etill.framework.xdm.PSServerCassette;
import com.ibm.etill.framework.xdm.PSServerCredit;
import com.ibm.etill.framework.xdm.PSServerFinancialObject;
import com.ibm.etill.framework.xdm.PSServerOrder;
import com.ibm.etill.framework.xdm.PSServerPayment;
import com.ibm.etill.framework.xdm.PSServerPaymentSystem;
import com.ibm.etill.framework.xdm.PaymentQueryRequest;
import com.ibm.etill.framework.xdm.PaymentSystemQueryRequest;
import com.ibm.etill.framework.xdm.QueryRequest;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

class QueryCommands {

   /** The query commands, the stand-in's table of each kind and the keywords that select in it. */
   private static final String[][] KINDS = {
      {"QUERYORDERS", "ETORDER", "MERCHANTNUMBER", "ORDERNUMBER"},
      {"QUERYPAYMENTS", "ETPAYMENT", "MERCHANTNUMBER", "ORDERNUMBER", "PAYMENTNUMBER", "BATCHNUMBER"},
      {"QUERYCREDITS", "ETCREDIT", "MERCHANTNUMBER", "ORDERNUMBER", "CREDITNUMBER", "BATCHNUMBER"},
      {"QUERYBATCHES", "ETBATCH", "MERCHANTNUMBER", "BATCHNUMBER"},
      {"QUERYACCOUNTS", "ETACCOUNT", "MERCHANTNUMBER", "ACCOUNTNUMBER"},
      {"QUERYPAYSYSTEMS", "ETPAYSYSTEM", "MERCHANTNUMBER"},
      {"QUERYCASSETTE", null}};

   static boolean isQuery(String command) {
      return kind(command) != null;
   }

   private static String[] kind(String command) {
      for (int i = 0; i < KINDS.length; i++)
         if (KINDS[i][0].equals(command))
            return KINDS[i];
      return null;
   }

   /**
    * Runs the query and answers the objects it printed. The cassette's where condition names the
    * merchant as MERCHANTNAME, as its views do; SENSITIVE=1 asks for card data unmasked.
    */
   static Vector run(String command, ParameterTable keywords, PrintStream out) throws ETillAbortOperation {
      String[] kind = kind(command);
      StringBuffer where = new StringBuffer();
      StringBuffer select = new StringBuffer();
      Vector values = new Vector();
      for (int i = 2; i < kind.length; i++) {
         String value = (String) keywords.get(kind[i]);
         if (value == null)
            continue;
         where.append(where.length() > 0 ? " AND " : "").append(i == 2 ? "MERCHANTNAME" : kind[i])
              .append(" = '").append(value.replace("'", "''")).append("'");
         select.append(" AND ").append(kind[i]).append(" = ?");
         values.addElement(value);
      }
      String condition = where.length() > 0 ? where.toString() : null;
      boolean sensitive = "1".equals(keywords.get("SENSITIVE"));
      Vector objects = new Vector();
      QueryRequest request;
      if (kind[1] == null) {
         objects.addElement(new PSServerCassette(PaymentHost.CASSETTE_NAME));
         request = new CassetteQueryRequest(command, null, false);
      } else {
         readObjects(kind[1], select.toString(), values, objects);
         request = command.equals("QUERYORDERS") ? new OrderQueryRequest(command, condition, sensitive)
                 : command.equals("QUERYPAYMENTS") ? new PaymentQueryRequest(command, condition, sensitive)
                 : command.equals("QUERYCREDITS") ? new CreditQueryRequest(command, condition, sensitive)
                 : command.equals("QUERYBATCHES") ? new BatchQueryRequest(command, condition, sensitive)
                 : command.equals("QUERYACCOUNTS") ? (QueryRequest) new AccountQueryRequest(command, condition, sensitive)
                 : new PaymentSystemQueryRequest(command, condition, sensitive);
      }
      CassetteQuery.getCassetteQuery(PaymentHost.CASSETTE_NAME).query(request, objects);
      for (Enumeration e = objects.elements(); e.hasMoreElements();)
         print(e.nextElement(), out);
      return objects;
   }

   private static void readObjects(String table, String select, Vector values, Vector objects)
         throws ETillAbortOperation {
      try {
         Connection conn = ETillArchive.getConnection();
         try {
            PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM " + ETillArchive.geteTillDatabaseOwner()
                  + "." + table + " WHERE 1 = 1" + select);
            for (int i = 0; i < values.size(); i++)
               pstmt.setString(i + 1, (String) values.elementAt(i));
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
               String merchant = rs.getString("MERCHANTNUMBER");
               objects.addElement(table.equals("ETORDER") ? new PSServerOrder(merchant, rs.getString("ORDERNUMBER"))
                  : table.equals("ETPAYMENT") ? new PSServerPayment(merchant, rs.getString("ORDERNUMBER"), rs.getString("PAYMENTNUMBER"))
                  : table.equals("ETCREDIT") ? new PSServerCredit(merchant, rs.getString("ORDERNUMBER"), rs.getString("CREDITNUMBER"))
                  : table.equals("ETBATCH") ? new PSServerBatch(merchant, rs.getString("BATCHNUMBER"))
                  : table.equals("ETACCOUNT") ? new PSServerAccount(merchant, rs.getString("ACCOUNTNUMBER"))
                  : (Object) new PSServerPaymentSystem(merchant));
            }
            pstmt.close();
         } finally {
            conn.close();
         }
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }

   private static void print(Object object, PrintStream out) {
      String name = object.getClass().getSimpleName().substring("PSServer".length()).toLowerCase();
      CassetteExtensionObject extension = object instanceof PSServerFinancialObject
            ? ((PSServerFinancialObject) object).getCassetteExtensionObject()
            : ((PSServerAdminObject) object).getCassetteExtensionObject();
      out.println("   " + name + (extension == null ? " (no cassette data)" : ""));
      printProperties(extension, out);
      if (object instanceof PSServerPaymentSystem)
         for (Enumeration e = ((PSServerPaymentSystem) object).getCassetteConfigObjects(); e.hasMoreElements();) {
            CassetteConfigObject config = (CassetteConfigObject) e.nextElement();
            out.println("      " + config.getType() + " " + config.getName() + " enabled=" + config.isEnabled()
                        + " active=" + config.isActive());
            printProperties(config, out);
            for (Enumeration m = config.getMessages(); m.hasMoreElements();)
               out.println("      message: " + m.nextElement());
         }
   }

   private static void printProperties(CassetteExtensionObject extension, PrintStream out) {
      if (extension == null)
         return;
      for (Enumeration e = extension.getProperties(); e.hasMoreElements();) {
         CassetteProperty property = (CassetteProperty) e.nextElement();
         out.println("      " + property.getName() + "=" + property.getValue());
      }
   }
}

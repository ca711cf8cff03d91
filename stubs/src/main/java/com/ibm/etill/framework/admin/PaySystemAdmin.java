// Stand-in for the payment framework's pay system admin object (the framework is not part of this
// repository): a merchant's use of a cassette.
package com.ibm.etill.framework.admin;

import java.util.Enumeration;
import java.util.Hashtable;

public class PaySystemAdmin extends FrameworkAdminObject {

   public PaySystemAdmin(String cassetteName, String merchantNumber, Boolean enabled) {
      super(cassetteName, merchantNumber, enabled);
   }

   String tableName() {
      return "ETPAYSYSTEM";
   }

   String[] keyColumns() {
      return new String[] {"MERCHANTNUMBER"};
   }

   String[] keyValues() {
      return new String[] {merchantNumber};
   }

   /** The merchant's pay systems, keyed by cassette name. */
   public static Hashtable getMerchantPaySystems(String merchantNumber) {
      Hashtable result = new Hashtable();
      for (Enumeration e = Admin.paySystems.elements(); e.hasMoreElements();) {
         PaySystemAdmin paySystem = (PaySystemAdmin) e.nextElement();
         if (paySystem.getMerchantNumber().equals(merchantNumber))
            result.put(paySystem.getCassetteName(), paySystem);
      }
      return result;
   }
}

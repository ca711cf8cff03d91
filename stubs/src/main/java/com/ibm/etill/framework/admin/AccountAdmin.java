// Stand-in for the payment framework's merchant account admin object (the framework is not part of
// this repository).
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.supervisor.Supervisor;

import java.util.Hashtable;

public class AccountAdmin extends FrameworkAdminObject {

   private String accountNumber;

   public AccountAdmin(String cassetteName, String merchantNumber, String accountNumber, Boolean enabled) {
      super(cassetteName, merchantNumber, enabled);
      this.accountNumber = accountNumber;
   }

   public String getAccountNumber() {
      return accountNumber;
   }

   String tableName() {
      return "ETACCOUNT";
   }

   String[] keyColumns() {
      return new String[] {"MERCHANTNUMBER", "ACCOUNTNUMBER"};
   }

   String[] keyValues() {
      return new String[] {merchantNumber, accountNumber};
   }

   /** The account's batches that are not closed, keyed by BatchKey. */
   public Hashtable batchesForAccount() {
      return Supervisor.batchesForAccount(merchantNumber, accountNumber);
   }
}

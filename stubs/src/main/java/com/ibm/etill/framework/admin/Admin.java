// Stand-in for the payment framework's admin registry (the framework is not part of this
// repository): the loaded cassettes, and the pay systems and merchant accounts of the stand-in's
// tables ETPAYSYSTEM and ETACCOUNT, read at start and changed by the admin commands.
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.supervisor.AdminObjectKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class Admin {

   static final Hashtable cassettes = new Hashtable();
   static final Hashtable paySystems = new Hashtable();
   static final Hashtable accounts = new Hashtable();

   public static CassetteAdmin getCassetteAdminObject(String cassetteName) {
      return (CassetteAdmin) cassettes.get(cassetteName);
   }

   public static PaySystemAdmin getPaySystemAdminObject(String cassetteName, String merchantNumber) {
      return (PaySystemAdmin) paySystems.get(new AdminObjectKey(cassetteName, merchantNumber));
   }

   public static AccountAdmin getAccountAdminObject(String cassetteName, String merchantNumber, String accountNumber) {
      return (AccountAdmin) accounts.get(new AdminObjectKey(cassetteName, merchantNumber, accountNumber));
   }

   public static Vector getPaySystems() {
      return new Vector(paySystems.values());
   }

   public static Vector getAccounts() {
      return new Vector(accounts.values());
   }

   public static CassetteAdmin registerCassette(String cassetteName, Cassette cassette) {
      CassetteAdmin cassetteAdmin = new CassetteAdmin(cassetteName, cassette);
      cassettes.put(cassetteName, cassetteAdmin);
      return cassetteAdmin;
   }

   public static void addPaySystem(PaySystemAdmin paySystem) {
      paySystems.put(new AdminObjectKey(paySystem.getCassetteName(), paySystem.getMerchantNumber()), paySystem);
   }

   public static void removePaySystem(PaySystemAdmin paySystem) {
      paySystems.remove(new AdminObjectKey(paySystem.getCassetteName(), paySystem.getMerchantNumber()));
   }

   public static void addAccount(AccountAdmin account) {
      accounts.put(new AdminObjectKey(account.getCassetteName(), account.getMerchantNumber(),
                                      account.getAccountNumber()), account);
   }

   public static void removeAccount(AccountAdmin account) {
      accounts.remove(new AdminObjectKey(account.getCassetteName(), account.getMerchantNumber(),
                                         account.getAccountNumber()));
   }

   /** Reads the stored pay systems and accounts, as the framework does before it loads cassettes. */
   public static void loadAdminObjects() throws SQLException {
      ETillArchive archive = new ETillArchive();
      try {
         ResultSet rs = archive.beginQuery("SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + ".ETPAYSYSTEM");
         while (rs.next()) {
            PaySystemAdmin paySystem = new PaySystemAdmin(rs.getString("CASSETTENAME"), rs.getString("MERCHANTNUMBER"), null);
            paySystem.initializeCommon(rs);
            addPaySystem(paySystem);
         }
         rs = archive.beginQuery("SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + ".ETACCOUNT");
         while (rs.next()) {
            AccountAdmin account = new AccountAdmin(rs.getString("CASSETTENAME"), rs.getString("MERCHANTNUMBER"),
                                                    rs.getString("ACCOUNTNUMBER"), null);
            account.initializeCommon(rs);
            addAccount(account);
         }
      } finally {
         archive.endQuery();
      }
   }
}

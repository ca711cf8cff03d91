// Stand-in for the payment framework's key store (the framework is not part of this repository):
// a cassette's generated keys, kept in the stand-in's table ETKEY. A "3DES" key is a DESede key;
// its bytes are handed out as the key to encrypt with (first) and to decrypt with (second).
package com.ibm.etill.framework.admin;

import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.crypto.KeyGenerator;

public class KeyAdmin {

   private int[] key;

   private KeyAdmin(byte[] keyBytes) {
      key = new int[keyBytes.length];
      for (int i = 0; i < keyBytes.length; i++)
         key[i] = keyBytes[i] & 0xFF;
   }

   public int[] getFirstKey() {
      return (int[]) key.clone();
   }

   public int[] getSecondKey() {
      return (int[]) key.clone();
   }

   public static boolean doesKeyExist(String cassetteName, String keyType) throws ETillAbortOperation {
      return obtainCryptoKey(cassetteName, keyType) != null;
   }

   /** The stored key, or null when the cassette has none of this type. */
   public static KeyAdmin obtainCryptoKey(String cassetteName, String keyType) throws ETillAbortOperation {
      try {
         Connection conn = ETillArchive.getConnection();
         try {
            PreparedStatement pstmt = conn.prepareStatement("SELECT KEYVALUE FROM "
                  + ETillArchive.geteTillDatabaseOwner() + ".ETKEY WHERE CASSETTENAME = ? AND KEYTYPE = ?");
            pstmt.setString(1, cassetteName);
            pstmt.setString(2, keyType);
            ResultSet rs = pstmt.executeQuery();
            return rs.next() ? new KeyAdmin(rs.getBytes(1)) : null;
         } finally {
            conn.close();
         }
      } catch (SQLException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }

   public static void generateCryptoKey(String cassetteName, String keyType) throws ETillAbortOperation {
      try {
         byte[] keyBytes = KeyGenerator.getInstance("DESede").generateKey().getEncoded();
         Connection conn = ETillArchive.getConnection();
         try {
            PreparedStatement pstmt = conn.prepareStatement("INSERT INTO " + ETillArchive.geteTillDatabaseOwner()
                  + ".ETKEY (CASSETTENAME, KEYTYPE, KEYVALUE) VALUES (?, ?, ?)");
            pstmt.setString(1, cassetteName);
            pstmt.setString(2, keyType);
            pstmt.setBytes(3, keyBytes);
            pstmt.executeUpdate();
         } finally {
            conn.close();
         }
      } catch (SQLException | NoSuchAlgorithmException e) {
         throw new ETillAbortOperation((short) 14, (short) 0);
      }
   }
}

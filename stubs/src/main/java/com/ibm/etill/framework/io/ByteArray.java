// Stand-in for the payment framework's byte printer (the framework is not part of this
// repository): bytes as hexadecimal pairs.
package com.ibm.etill.framework.io;

public class ByteArray {

   private byte[] bytes;

   public ByteArray(byte[] bytes) {
      this.bytes = bytes;
   }

   public String toString() {
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < bytes.length; i++)
         text.append(String.format("%02X", bytes[i] & 0xFF));
      return text.toString();
   }
}

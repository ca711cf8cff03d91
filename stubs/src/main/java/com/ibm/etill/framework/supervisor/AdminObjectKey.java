// Stand-in for the payment framework's admin object key (the framework is not part of this
// repository): the merchant number and the further numbers that name an admin object.
package com.ibm.etill.framework.supervisor;

import java.io.Serializable;
import java.util.Arrays;

public class AdminObjectKey implements Serializable {

   private String[] parts;

   public AdminObjectKey(String... parts) {
      this.parts = parts;
   }

   public boolean equals(Object other) {
      return other != null && other.getClass() == getClass() && Arrays.equals(parts, ((AdminObjectKey) other).parts);
   }

   public int hashCode() {
      return Arrays.hashCode(parts);
   }

   public String toString() {
      return String.join("/", Arrays.asList(parts));
   }
}

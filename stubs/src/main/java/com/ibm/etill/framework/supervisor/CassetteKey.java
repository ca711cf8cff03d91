// Stand-in for the payment framework's query keys (the framework is not part of this repository).
package com.ibm.etill.framework.supervisor;

public class CassetteKey extends AdminObjectKey {

   public CassetteKey(String merchantNumber) {
      super(merchantNumber);
   }
}

// Stand-in for the payment framework's queried financial object (the framework is not part of
// this repository): the base of the order, payment, credit and batch the host hands a cassette's
// query, with the merchant number and the cassette's extension object.
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.cassette.query.CassetteExtensionObject;

public abstract class PSServerFinancialObject {

   private String merchantNumber;
   private CassetteExtensionObject cassetteExtensionObject;

   protected PSServerFinancialObject(String merchantNumber) {
      this.merchantNumber = merchantNumber;
   }

   public String getMerchantNumber() {
      return merchantNumber;
   }

   public void setCassetteExtensionObject(CassetteExtensionObject cassetteExtensionObject) {
      this.cassetteExtensionObject = cassetteExtensionObject;
   }

   /** The cassette's properties of this object, or null when the cassette added none. */
   public CassetteExtensionObject getCassetteExtensionObject() {
      return cassetteExtensionObject;
   }
}

// Stand-in for the payment framework's queried payment system (the framework is not part of this
// repository): a merchant's use of a cassette, with the configuration objects (divisions) the
// cassette adds.
package com.ibm.etill.framework.xdm;

import com.ibm.etill.framework.cassette.query.CassetteConfigObject;

import java.util.Enumeration;
import java.util.Vector;

public class PSServerPaymentSystem extends PSServerAdminObject {

   private String merchantNumber;
   private Vector configObjects = new Vector();

   public PSServerPaymentSystem(String merchantNumber) {
      this.merchantNumber = merchantNumber;
   }

   public String getMerchantNumber() {
      return merchantNumber;
   }

   public void addCassetteConfigObject(CassetteConfigObject configObject) {
      configObjects.addElement(configObject);
   }

   /** The CassetteConfigObjects, in the order they were added. */
   public Enumeration getCassetteConfigObjects() {
      return configObjects.elements();
   }
}

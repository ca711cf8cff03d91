/*
 * Takes the parameter validation table of a new PaymentechCassette and calls each keyword's
 * validator on one value. It checks either the value that was inserted or the return codes of the
 * ETillAbortOperation that was thrown. Every rejection is expected to carry primary code 7, with a
 * secondary code that depends on the keyword.
 */
package com.ibm.etill.paymentechcassette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.validation.ParameterValidator;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ValidationTableTest {

   /**
    * A raw table from keyword to validator. A keyword not in the table makes get return null, and
    * the cast call then throws NullPointerException.
    */
   private final Hashtable table = new PaymentechCassette().getParameterValidationTable();

   private Object validate(String keyword, String value) throws ETillAbortOperation {
      // Passes the value as a one-element array into a fresh ParameterTable. A null override name
      // stores the value under the validator's own keyword, and the validated value is returned.
      return ((ParameterValidator) table.get(keyword)).validateAndInsert(new String[] {value}, new ParameterTable(), null);
   }

   /**
    * Fails unless validating throws ETillAbortOperation with primary code 7 and the given
    * secondary code.
    */
   private void assertRejected(String keyword, String value, int secondary) {
      ETillAbortOperation e = assertThrows(ETillAbortOperation.class, () -> validate(keyword, value));
      assertEquals(7, e.getPrimaryRC());
      assertEquals(secondary, e.getSecondaryRC());
   }

   @Test
   void stateAndCountryCodesAreChecked() throws Exception {
      assertEquals("NY", validate("$AVS.STATEPROVINCE", "NY"));
      // Both a digit and a third character make the state code fail with 1055.
      assertRejected("$AVS.STATEPROVINCE", "N1", 1055);
      assertRejected("$AVS.STATEPROVINCE", "NYC", 1055);
      assertEquals("US", validate("$AVS.COUNTRYCODE", "US"));
      assertRejected("$AVS.COUNTRYCODE", "XX", 1052);
   }

   @Test
   void aValidatedValueGoesInUnderTheOverrideName() throws Exception {
      ParameterTable result = new ParameterTable();
      ((ParameterValidator) table.get("$PAN")).validateAndInsert(new String[] {"4111111111111111"}, result, "$CARD");
      assertEquals("4111111111111111", result.get("$CARD"));
      // With an override name, nothing is stored under the original keyword.
      assertEquals(null, result.get("$PAN"));
   }

   @Test
   void postalCodeAndHostAddressUseTheirValidators() {
      assertRejected("$AVS.POSTALCODE", "123456", 1056);
      assertRejected("$ONLINEIPADDRESS", "host.example", 10026);
   }
}

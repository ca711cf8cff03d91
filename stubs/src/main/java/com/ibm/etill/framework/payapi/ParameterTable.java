// Stand-in for the payment framework's keyword table (the framework is not part of this
// repository): keyword name to its validated value.
package com.ibm.etill.framework.payapi;

import java.util.Hashtable;

public class ParameterTable extends Hashtable {

   public Object get(String key, Object defaultValue) {
      Object value = get(key);
      return value != null ? value : defaultValue;
   }
}

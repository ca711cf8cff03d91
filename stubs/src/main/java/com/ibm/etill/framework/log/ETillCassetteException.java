// Stand-in for the payment framework's unchecked cassette exception (the framework is not part of
// this repository).
package com.ibm.etill.framework.log;

public class ETillCassetteException extends RuntimeException {

   public ETillCassetteException() {
      super();
   }

   public ETillCassetteException(String message) {
      super(message);
   }
}

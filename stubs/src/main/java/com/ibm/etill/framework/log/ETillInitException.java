// Stand-in for the payment framework's unchecked initialization exception (the framework is not
// part of this repository).
package com.ibm.etill.framework.log;

public class ETillInitException extends RuntimeException {

   private int code;

   public ETillInitException(String message, int code) {
      super(message);
      this.code = code;
   }
}

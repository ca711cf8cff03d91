// Stand-in for the payment framework's unchecked initialization exception (the framework is not
// part of this repository). The stand-in keeps only the message, not the code.
package com.ibm.etill.framework.log;

public class ETillInitException extends RuntimeException {

   public ETillInitException(String message, int code) {
      super(message);
   }
}

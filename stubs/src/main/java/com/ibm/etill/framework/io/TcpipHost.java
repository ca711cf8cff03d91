// Stand-in for the payment framework's TCP host address (the framework is not part of this
// repository).
package com.ibm.etill.framework.io;

public class TcpipHost {

   private String hostname;
   private int port;

   public TcpipHost(String hostname, int port) {
      this.hostname = hostname;
      this.port = port;
   }

   public String getHostname() {
      return hostname;
   }

   public int getPort() {
      return port;
   }

   public String toString() {
      return hostname + ":" + port;
   }
}

// Stand-in for the payment framework's reconnectable client socket (the framework is not part of
// this repository). Each connection made to the host gets a new virtual socket number; reads name
// the number they expect, and a read on a connection that has since been replaced finds no data.
// Any read or write failure marks the connection down, so the next reconnectIfKnownDown connects
// again.
package com.ibm.etill.framework.io;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ReconnectableClientSocket {

   private TcpipHost host;
   private int connectTimeout;
   private int soTimeout = 0;
   private boolean tcpNoDelay = false;
   private TypicalClientSocket current;
   private int virtualSocketNumber = 0;

   /** The timeout is the time in milliseconds a connect may take. */
   public ReconnectableClientSocket(TcpipHost host, int connectTimeout) {
      this.host = host;
      this.connectTimeout = connectTimeout;
   }

   public synchronized boolean isUp() {
      return current != null;
   }

   public synchronized int getVirtualSocketNumber() {
      return virtualSocketNumber;
   }

   public synchronized void setSoTimeout(int milliseconds) {
      soTimeout = milliseconds;
      try {
         if (current != null)
            current.setSoTimeout(milliseconds);
      } catch (IOException e) {
         down();
      }
   }

   public synchronized void setTcpNoDelay(boolean noDelay) {
      tcpNoDelay = noDelay;
   }

   /** Connects when there is no connection; answers whether a new one was made. */
   public synchronized boolean reconnectIfKnownDown() throws ConnectException, IOException {
      if (current != null)
         return false;
      Socket socket = new Socket();
      try {
         socket.connect(new InetSocketAddress(host.getHostname(), host.getPort()), connectTimeout);
      } catch (java.net.SocketTimeoutException | IllegalArgumentException e) {
         socket.close();
         throw new ConnectException("Cannot connect to " + host + ": " + e.getMessage());
      }
      socket.setTcpNoDelay(tcpNoDelay);
      socket.setSoTimeout(soTimeout);
      current = new TypicalClientSocket(socket);
      virtualSocketNumber++;
      return true;
   }

   private synchronized TypicalClientSocket socketFor(int number) {
      return number == virtualSocketNumber ? current : null;
   }

   public int available(int number) throws IOException {
      TypicalClientSocket socket = socketFor(number);
      try {
         return socket == null ? 0 : socket.available();
      } catch (IOException e) {
         down();
         throw e;
      }
   }

   public int read(int number, byte[] buffer, int offset, int length) throws IOException {
      TypicalClientSocket socket = socketFor(number);
      try {
         return socket == null ? 0 : socket.read(buffer, offset, length);
      } catch (IOException e) {
         down();
         throw e;
      }
   }

   public int readByte(int number) throws IOException {
      TypicalClientSocket socket = socketFor(number);
      try {
         return socket == null ? TypicalClientSocket.NO_DATA : socket.readByte();
      } catch (IOException e) {
         down();
         throw e;
      }
   }

   public void write(byte[] bytes) throws IOException {
      TypicalClientSocket socket;
      synchronized (this) {
         socket = current;
      }
      if (socket == null)
         throw new IOException("Not connected to " + host);
      try {
         socket.write(bytes);
      } catch (IOException e) {
         down();
         throw e;
      }
   }

   public void flush() throws IOException {
      TypicalClientSocket socket;
      synchronized (this) {
         socket = current;
      }
      if (socket == null)
         throw new IOException("Not connected to " + host);
      try {
         socket.flush();
      } catch (IOException e) {
         down();
         throw e;
      }
   }

   private synchronized void down() {
      if (current != null)
         current.close();
      current = null;
   }

   public void close() {
      down();
   }
}

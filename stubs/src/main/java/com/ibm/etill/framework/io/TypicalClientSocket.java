// Stand-in for the payment framework's client socket (the framework is not part of this
// repository): a java.net.Socket with buffered writes. readByte answers -2 when no byte arrives
// within the read timeout; the end of the stream is an IOException.
package com.ibm.etill.framework.io;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TypicalClientSocket {

   public static final int NO_DATA = -2;

   private Socket socket;
   private InputStream in;
   private OutputStream out;

   public TypicalClientSocket(Socket socket) throws IOException {
      this.socket = socket;
      this.in = socket.getInputStream();
      this.out = new BufferedOutputStream(socket.getOutputStream());
   }

   public void setSoTimeout(int milliseconds) throws IOException {
      socket.setSoTimeout(milliseconds);
   }

   public int available() throws IOException {
      return in.available();
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      try {
         int count = in.read(buffer, offset, length);
         if (count < 0)
            throw new EOFException();
         return count;
      } catch (SocketTimeoutException e) {
         return 0;
      }
   }

   public int readByte() throws IOException {
      try {
         int value = in.read();
         if (value < 0)
            throw new EOFException();
         return value;
      } catch (SocketTimeoutException e) {
         return NO_DATA;
      }
   }

   public void write(byte[] bytes) throws IOException {
      out.write(bytes);
   }

   public void flush() throws IOException {
      out.flush();
   }

   public void close() {
      try {
         socket.close();
      } catch (IOException e) {
      }
   }
}

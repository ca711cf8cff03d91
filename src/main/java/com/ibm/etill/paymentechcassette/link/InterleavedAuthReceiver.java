package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads auth responses arriving interleaved on the shared socket and splits them into
 * carriage-return-terminated packets. Each packet is handed to the OutstandingAuth waiting for its
 * merchant order number.
 */
public class InterleavedAuthReceiver implements PaymentechLLPConstants, PaymentechConstants, PaymentechFormatConstants {
   private ReconnectablePaymentechClientSocket rSocket;
   private OutstandingAuthList outstandingAuthList;

   private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; }
   
   private int usingVirtualSocketNumber = -1;
   private final static int NOT_CONNECTED_ONCE = -1; 
   
   public InterleavedAuthReceiver(ReconnectablePaymentechClientSocket rSocket,
                                  OutstandingAuthList _outstandingAuthList ) {
      this.rSocket                = rSocket;
      this.outstandingAuthList    = _outstandingAuthList;
   }
   
   private byte[] read_buffer          = new byte [ 8192 ];
   private ByteArrayOutputStream bytesRead = new ByteArrayOutputStream ( 65536 );
   private ByteArrayOutputStream packetBeingAssembled = new ByteArrayOutputStream ( 640 );
   
   /* Reads all data currently available on the present virtual socket and
    * dispatches each complete packet to the waiting requester.
    */
   public synchronized void readAndProcessSocketData() {
      // Take the virtual socket number only if the socket is currently up.
      int usingVirtualSocketNumber = NOT_CONNECTED_ONCE;
      // isUp() and getVirtualSocketNumber() are read under the socket's lock, so the number taken
      // belongs to a connection that was up at that moment. A value of -1 skips the bulk read.
      synchronized (rSocket) {
         if (rSocket.isUp()) {
            usingVirtualSocketNumber = rSocket. getVirtualSocketNumber();
         }
      }
      
      // This code tries to be nimble and drain the TCP and PaymentechClientSocket buffers efficiently.
      try {
         if ( usingVirtualSocketNumber != NOT_CONNECTED_ONCE &&
              rSocket.available(usingVirtualSocketNumber) > 0 ) {
            if (Trace.isAnyoneTracing())
               Trace.traceDebug("Paymentech", "Reading bytes from virtual socket number " + usingVirtualSocketNumber );
            // bytesRead is reused across calls, so it is cleared before each bulk read.
            bytesRead.reset();
            readAllDataAvailable ( bytesRead, usingVirtualSocketNumber );
            processBytesRead  ( bytesRead );
         }
         
         // We make sure to exhaust all resources, which includes the TCP socket.
         if ( rSocket.isUp() ) {
            // After the bulk read, single bytes are drained until readSingleByte() returns -2,
            // meaning no more data.
            int thebyte = readSingleByte(usingVirtualSocketNumber);
            while ( thebyte != TypicalClientSocket.NO_DATA ) {
               processSingleByte ( thebyte );
               thebyte = readSingleByte(usingVirtualSocketNumber);
            }
         }
      } catch (java.io.IOException e) {
            // Any read failure closes the socket. The method still returns normally, so callers
            // never see the exception.
            if (Trace.isAnyoneTracing()) {
               Trace.traceDebug("Paymentech", "Socket went down.");
            }
            rSocket.close();
      } catch (PaymentechFormatException e) {
         // A format error is only traced; the socket stays open.
         if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("Paymentech", "Message Format error.");
         }
      } 
   }
      
   //  The bulk of the bytes need to be read all at once.  Once the TCP socket is empty, the performance of processing
   //  the characters becomes less critical.
   private void processBytesRead(ByteArrayOutputStream baos) {
      if (Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "InterleavedAuthReceiver.processBytesRead()");

      if (baos.size() != 0) {
         if (Trace.isAnyoneTracing()) Trace.traceDebug("Paymentech", "InterleavedAuthReceiver.processBytesRead() ... processing " +
                  baos.size()+" bytes");

         byte[] bytes = baos.toByteArray();
         for (int i = 0; i < bytes.length; i++ ) {
            // Masking with 0xFF turns the signed byte into 0..255 (-13 becomes 243), so the
            // carriage-return test compares like values. A packet that cannot be parsed is
            // dropped, and the packets after it in this read are still processed.
            try {
               processSingleByte ( bytes[i] & 0xFF );
            } catch (PaymentechFormatException e) {
               if (Trace.isAnyoneTracing()) {
                  Trace.traceDebug("Paymentech", "Message Format error.");
               }
            }
         }
      }
      if (Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "InterleavedAuthReceiver.processBytesRead()");
   }
   
   // We keep track of the bytes as they come in and send them on over to the object reconstructor.
   private void processSingleByte(int thebyte) throws PaymentechFormatException {
      // Out-of-range values are only traced. The byte is still written, and write() keeps only its
      // low eight bits.
      if (!((thebyte >= 0) && (thebyte <= 255))) {
         if (Trace.isAnyoneTracing()) Trace.traceDebug("Paymentech", "Assumption failed!  InterleavedAuthReceiver.processSingleByte() failure w/ byte value: " + thebyte);
      }
      packetBeingAssembled.write(thebyte);
      
      // The carriage return stays as the last byte of the packet passed to processPacket().
      // The buffer is emptied first, so a packet that fails to parse does not prefix the next.
      if ( thebyte == BYTE_CR ) { 
         // A carriage return ends the packet
         byte[] packet = packetBeingAssembled.toByteArray();
         packetBeingAssembled.reset();
         processPacket( packet );
      }
   }
   
   private void readAllDataAvailable(ByteArrayOutputStream baos, int usingVirtualSocketNum) throws IOException {
      // Reads until available() reports zero. A read returning zero or less adds nothing to baos.
      while(rSocket.available(usingVirtualSocketNum)>0) {
         int numRead = rSocket.read(usingVirtualSocketNum, read_buffer, 0, read_buffer.length);
         if (numRead > 0) {
            baos.write(read_buffer, 0, numRead);
         }
         if (Trace.isAnyoneTracing())
            Trace.traceDebug("Paymentech", "Just read " + numRead + " bytes from socket." ); 
         if (Trace.isAnyoneTracing())
            Trace.traceDebug("Paymentech", "Bytes read = " + new String(read_buffer)); 
      }
   
      if (Trace.isAnyoneTracing() && baos.size() > 0) 
         Trace.traceDebug("Paymentech", "Total size read was: " + baos.size()); 
   }
   
   private int readSingleByte(int usingVirtualSocketNum) throws IOException {
      return rSocket.readByte(usingVirtualSocketNum);
   }
   
   
   /* 
    * At this point, the full byte array should be received and fully reconstructed.  
    * It is up to this function to notify a waiting thread that all of the data has been 
    * received and is ready for processing.  An implementation of the 
    * Notification/Wait pattern is used here because we don't really know when we are 
    * done.  Since we haven't defined any order for incoming requests, we don't know for
    * sure that getting one of them is the last one that we were waiting for.
    */
   private void processPacket(byte[] packet) throws PaymentechFormatException {
      if (Trace.isAnyoneTracing() && packet != null) {
         Trace.traceDebug("Paymentech", 
               "Host auth response bytes: " +
               new ByteArray(packet).toString());
      }

      // Get outstandingAuth for this response
      Integer merOrderNum = null;
      try {
         // The merchant order number is the key into outstandingAuthList. If it cannot be found, a
         // PaymentechFormatException naming that field is thrown.
         merOrderNum =PaymentechAuthResponse.getMerchantOrderNumber(packet); 
         Trace.traceDebug("Paymentech", 
                          "Retrieved merchantOrderNumber: "+merOrderNum.toString());                   
        }
        catch(ETillAbortOperation e){
            if(Trace.isAnyoneTracing())
                Trace.traceErrorOccurred("Paymentech","MerchantOrderNumber not found in AuthResponse!");          
            throw new PaymentechFormatException(FIELD_MER_ORDERNUM.getName(),null); 
        }

      OutstandingAuth oa = null;
      if (merOrderNum != null) { 
         // This removes the outstanding auth record from the list of outstanding authorizations.
         oa = (OutstandingAuth) outstandingAuthList.remove(merOrderNum);
         
         // remove() claims the entry, so a response is delivered at most once. If the
         // retransmitter has already timed the auth out and removed it, a late response finds
         // nothing and is only traced.
         if(oa!=null) {
            // Save the response packet
             Trace.traceDebug("Paymentech","Save response packet");  
             // The packet is stored before notify() so the woken thread finds it. notify() must
             // run while holding oa's lock, or Java throws IllegalMonitorStateException.
             oa.setResponsePacket(packet);
             
             // Notify the requesting thread of the arrival of the response
             synchronized(oa) {
                Trace.traceDebug("Paymentech","Notify"); 
                oa.notify();
             }
          } else {
            if(Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("Paymentech", 
                     "No outstanding auth found for this incoming response. MerchantOrderNumber = " +
                     merOrderNum);
         }
      } else {
         if(Trace.isAnyoneTracing())
            Trace.traceErrorOccurred("Paymentech", "MerchantOrderNumber not found in AuthResponse!");
      }
   }


}

/*
 * Tracks one authorization request while it waits for a reply: the request itself, the reply
 * packet or a secondary return code, how many tries were made and when, and the virtual socket
 * that last carried it. The transmit and try fields are read and written through synchronized
 * methods, while the request, reply packet and return code accessors take no lock.
 */
package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;

/**
 * Structure representing a payment authorization request that has been 
 * sent to Paymentech and has not yet received a response.
 */
public class OutstandingAuth {
    private PaymentechAuthRequest   paymentechRequest;  // Request that was last sent
    private byte[]                  responsePacket;     // Response to this request, if any 
    private short                   secondaryReturnCode = 0; // 0 means no error   
    private int                        tryCount            = 0;
    private long                    lastTryTimestamp    = 0;
    
    /**
     * Zero doubles as the never-sent marker, so hasBeenSent is only correct if no real virtual
     * socket number is zero.
     */
    public final static int AUTH_NEVER_SENT = 0;
    private int                        lastTransmitVirtualSocketNumber = AUTH_NEVER_SENT;
    
    private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; }
    
    public OutstandingAuth(PaymentechAuthRequest request) {
        paymentechRequest = request;
    }

   public synchronized void setLastTransmitVirtualSocketNumber(int n) {
      lastTransmitVirtualSocketNumber = n;
   }
   
   public synchronized int getLastTransmitVirtualSocketNumber() {
      return lastTransmitVirtualSocketNumber;
   }

   public synchronized boolean hasBeenSent() {
      if (lastTransmitVirtualSocketNumber != AUTH_NEVER_SENT)
         return true;
      else
         return false;
   }
     
    /**
     * Each call both records the time and counts one try; after two calls tryCount is 2 and only
     * the later timestamp is kept.
     */
    public synchronized void setLastTry(long timestamp) {
        lastTryTimestamp = timestamp; 
        tryCount++;
    }

    public synchronized long getLastTryTimestamp() {
        return lastTryTimestamp; 
    }
    
    public synchronized int getTryCount() {
        return tryCount; 
    }
    
    public PaymentechAuthRequest getRequest() {
        return paymentechRequest;
    }

    public void setResponsePacket(byte[] packet) {
        responsePacket = packet;
    }

    public byte[] getResponsePacket() {
        return responsePacket;
    }
    
    public void setResponseSRC(short src) {
        secondaryReturnCode = src;
    }
    
    public short getResponseSRC() {
        return secondaryReturnCode;
    }
}

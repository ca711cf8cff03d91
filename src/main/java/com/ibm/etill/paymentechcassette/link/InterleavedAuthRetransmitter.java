package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Resends auths that got no response in time, and fails those that reach the retry limit.
 */
public class InterleavedAuthRetransmitter
   implements PaymentechConstants, PaymentechLLPConstants, PaymentechReturnCodes {
   private AuthSenderInterface authSender;
   private ReconnectablePaymentechClientSocket rSocket;
   private OutstandingAuthList outstandingAuthList;
   private PaymentechTCPParms tcpparms;
   
   private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; }
   
   public InterleavedAuthRetransmitter(AuthSenderInterface authSender,
                                       ReconnectablePaymentechClientSocket rSocket,
                                       OutstandingAuthList outstandingAuthList,
                                       PaymentechTCPParms tcpparms) {
      this.authSender          = authSender;
      this.rSocket             = rSocket;
      this.outstandingAuthList = outstandingAuthList;
      this.tcpparms            = tcpparms;
   }
   
   private long lastChecked = 0;

   private final static int CHECK_NO_MORE_OFTEN_THAN_MILLISECONDS = 1000;
   private final static int RETRANSMIT_ON_SAME_SOCKET_IF_NO_RESPONSE_IN_MILLIS = 35000;
   
   public synchronized void performRetransmitAndTimeoutSweep() {
      long currentTime = System.currentTimeMillis();
      // Sweeps run at most about once a second, however often this is called. lastChecked starts
      // at 0, so the first call always sweeps.
      if ( (currentTime - lastChecked)  > CHECK_NO_MORE_OFTEN_THAN_MILLISECONDS ) { 
          lastChecked = currentTime; 
          doTheSweep();
      }
   }
   
   private void doTheSweep()  {
      int readTimeout = tcpparms.getReadTimeout() * 1000;

      // Keys to remove are collected here and removed after the traversal.
      Vector keysToRemove = new Vector();
      Enumeration enumeration = outstandingAuthList.keys();
       
      // Traverse outstanding authorizations
      while(enumeration.hasMoreElements()) {
         Integer tsn = (Integer)enumeration.nextElement(); 
          OutstandingAuth oa = (OutstandingAuth)outstandingAuthList.get(tsn);                 
         // An auth qualifies in three cases: it was last sent on an older virtual socket, so a
         // reconnect has happened since; readTimeout has passed since its last try; or a send was
         // attempted but never succeeded.
         if (  (oa.hasBeenSent() && 
                    (oa.getLastTransmitVirtualSocketNumber()
                        < rSocket.getVirtualSocketNumber() ||
                    System.currentTimeMillis()-oa.getLastTryTimestamp()>readTimeout ) )
                     || (!oa.hasBeenSent() && oa.getTryCount()>0)) {
            // The auth may need or has received a retransmission already
            if (oa.getTryCount() >= tcpparms.getReadRetries() ) {
               // Auth tried too many times after having sat in queue for long enough
               if(Trace.isAnyoneTracing()) {
                  // tryCount counts every attempt, including failed sends. With readRetries 3, the
                  // first qualifying sweep after the third attempt gives up.
                  Trace.traceDebug("Paymentech", "Auth retry limit exceeded for auth w/ trans seq # "+oa.getRequest().getMerchantOrderNumber());
               }     
               
               // Indicate to waiting threads that a timeout was experienced
               // Set SRC to indicate to the flow which error occurred             
               oa.setResponseSRC(SRC_NO_RESPONSE_TO_REQUEST_RETRIES_EXHAUSTED);  
               
                // Wake up anyone that was waiting on the 
                    // response to that AuthRequest.
               synchronized (oa) {
                  // The 30000 code is set before notify() so the woken thread sees the timeout
                  // instead of a response.
                  oa.notify();
               }

               // Remove from list: cannot insert modification to hashtable while we
                  // iterate over it.
                  keysToRemove.addElement(tsn); 
            }
            else {
               // Retransmit the request
               if(Trace.isAnyoneTracing()) {
                  Trace.traceDebug("Paymentech", "Retransmitting auth with trans seq # "+oa.getRequest().getMerchantOrderNumber());
               }                          
               
               // setLastTry() below runs whether or not the transmit succeeds, so failed sends
               // also count toward the retry limit.
               try {
                  byte[] authPacket = oa.getRequest().getMessageRecord().getBytes();
                  authSender.transmitAuth(authPacket);
                  // The socket number is recorded only after a successful transmit, so a failed
                  // send leaves hasBeenSent() unchanged.
                  oa.setLastTransmitVirtualSocketNumber(rSocket.getVirtualSocketNumber());
               } catch(PaymentechNetworkingException e) {
                  // A failed retransmission is retried on a later sweep
                  if(Trace.isAnyoneTracing()) {
                     Trace.traceDebug("Paymentech", 
                     "Retransmission failed.  If the retry count is not exhausted, a retransmit will occur on the next sweep.");
                  }            
               }            
               
               // Record send attempt
               oa.setLastTry(System.currentTimeMillis()); 
            }
         }                
      }
      
      // Remove entries
      enumeration = keysToRemove.elements();
      while(enumeration.hasMoreElements()) {
         Integer tsn = (Integer)enumeration.nextElement(); 
         outstandingAuthList.remove(tsn);
      }
   }
   
}

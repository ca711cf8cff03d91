package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.io.ReconnectableClientSocket;
import com.ibm.etill.framework.io.TcpipHost;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;

import java.io.IOException;
import java.net.ConnectException;

/**
 * A reconnectable client socket to a Paymentech host.
 */
public class ReconnectablePaymentechClientSocket extends ReconnectableClientSocket
       implements PaymentechLLPConstants,
                  PaymentechConstants
{
  private TcpipHost paymentechHost;


  /**************************************************************************
  * Not locally referenced.
  */
  private static String Copyright()
  {
    return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  "
           +"All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  "
           +"disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  }

  /****************************************************************************
  * Construct a new ReconnectablePaymentechClientSocket with the given Paymentech
  * host.
  * @param  TcpipHost paymentechHost  The Paymentech Host to socket to
  */
  public ReconnectablePaymentechClientSocket(TcpipHost paymentechHost)
  {
    // The host is handed to the superclass, which manages the actual connection.
    super( paymentechHost, 500 );

    this.paymentechHost = paymentechHost;
  }

  /**********************************************************************************
  * Reconnect to the Paymentech host if the connection is known to be down.
  * @exception IOException  if a socket connection couldn't be established
  * @exception ConnectException  if the connection couldn't be made
  */
  public synchronized boolean reconnectIfKnownDown() throws ConnectException, IOException
  {
    // Overridden only to add synchronization on this socket, so calls made through here cannot
    // reconnect concurrently. The superclass result is returned unchanged.
    return super.reconnectIfKnownDown();
  }

  /***********************************************************************************
  * Override the close method to include tracing
  */
  public void close()
  {
    if(Trace.isAnyoneTracing())
      Trace.traceDebug("Paymentech","Closing the connection for virtual socket number "+getVirtualSocketNumber());

    // The trace is written first, then the normal close runs unchanged.
    super.close();
  }
}

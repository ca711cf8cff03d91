package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.io.TcpipHost;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A simple object which carries TCP Parameters for
 * determining how to connect to the Paymentech Host
 * information Computers facilities.
 */
public class PaymentechTCPParms
{
  /**************************************************************************
  * Not locally referenced.
  */
  private static String Copyright()
  {
    return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  "
           +"All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  "
           +"disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  }

  private TcpipHost onlineHost = null;
  private TcpipHost batchHost  = null;

  /**
   * Read back unchanged through getReadRetries and getReadTimeout. This class does not set their
   * units.
   */
  private int readRetries;
  private int readTimeout;

  /************************************************************************
  * Construct a new PaymentechTCPParms with the given Online and Batch
  * hosts.  The boolean argument doDNSLookup directs the constructor
  * to make sure the IP addresses can be resolved from the given hostnames
  * and throws an UnknownHostException if something goes wrong here.
  *
  * @param   TcpipHost onlineHost
  * @param   TcpipHost batchHost
  * @param   boolean   doDNSLookup
  * @param   int       readRetries
  * @param   int       readTimeout
  *
  * @exception  UnknownHostException If the hostnames cannot be
  *                resolved to IP addresses
  * @exception  IllegalArgumentException If the onlineHost is null
  */
  public PaymentechTCPParms( TcpipHost onlineHost,
                             TcpipHost batchHost,
                             boolean   doDNSLookup,
                             int       readRetries,
                             int       readTimeout )
                       throws UnknownHostException
  {
    //ensure the online host was given
    if(onlineHost == null)
      throw new IllegalArgumentException
                ("null onlineHost given on PaymentechTCPParms constructor");

    //save the hosts
    this.onlineHost = onlineHost;
    // The batch host may be null. Only the online host is required, and the DNS check below skips
    // a null batch host.
    this.batchHost  = batchHost;

    //save the readRetries and readTimeout values
    this.readRetries = readRetries;
    // Neither value is range-checked. Zero or negative values are kept unchanged for whoever reads
    // them.
    this.readTimeout = readTimeout;

    //if doDNSLookup was specified use the java.net.InetAddress class to
    //make sure the IP addresses can be obtained for the given hostnames
    if(doDNSLookup)
      {
        // The looked-up address is discarded; the call serves only as a check, and an
        // UnknownHostException propagates to the caller. The online host is resolved first, so its
        // failure is reported before the batch host is tried.
        InetAddress.getByName(this.onlineHost.getHostname());
        if(this.batchHost != null)
          InetAddress.getByName(this.batchHost.getHostname());
      }
  }

  /**************************************************************************
  * Get the Online Host
  * @return the Online Host
  */
  public TcpipHost getOnlineHost()
  {
    return onlineHost;
  }

  /**************************************************************************
  * Get the Batch Host
  * @return the Batch Host
  */
  public TcpipHost getBatchHost()
  {
    return batchHost;
  }

  /***************************************************************************
  * Get the number of readRetries to use for this TCP connection
  * @return  the number of readRetries to use
  */
  public int getReadRetries()
  {
    return readRetries;
  }

  /******************************************************************************
  * Get the time to wait for a response packet from the Paymentech Host.
  * @return  the read timeout
  */
  public int getReadTimeout()
  {
    return readTimeout;
  }
}

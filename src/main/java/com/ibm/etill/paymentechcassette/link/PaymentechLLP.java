package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.supervisor.WorkItem;
import com.ibm.etill.paymentechcassette.PaymentechCassette;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechTestRecord;

import java.util.Hashtable;

/**
 * PaymentechLLP is the Link Layer Protocol (LLP) for accessing the
 * Paymentech credit card authorization service.  The job of this class
 * is to simplify and abstract the details of communicating with
 * Paymentech to other layers of the Cassette.
 *
 * <p>
 * This class coordinates separate connections for two classes of
 * service; Real-Time (Online) Authorization, and Settlement/RFR
 * (batch connection).  In loopback mode, responses are created from
 * the test records of the requests instead.
 */

public class PaymentechLLP implements PaymentechConstants,
                                      PaymentechLLPConstants,
                                      WorkItem,
                                      PaymentechReturnCodes
{
  private PaymentechTCPParms tcpparms;

  /**************************************************************************
  * Not locally referenced.
  */
  private static String Copyright()
  {
    return " Licensed Materials - Property of Example Corp (c) Copyright Example Corporation 1997, 2001.  "
           +"All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  "
           +"disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  }

  /*****************************************************************************
  * Constructor.
  */
  public PaymentechLLP()
  {
    // Leaves tcpparms and authNetworking null, so an instance built this way fits only loopback
    // use, where neither is touched.
    if(Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech","PaymentechLLP()");

    if(Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech","PaymentechLLP()");
  }

  /**************************************************************************
  * Constructor.  Creates the link layer connected to the given host
  * and operating with the given TCP parms.
  */
  public PaymentechLLP(PaymentechTCPParms tcpparms)
  {
    if(Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech","PaymentechLLP( PaymentechTCPParms )");

    //Make sure a valid PaymentechTCPParms was given
    if(tcpparms == null)
      throw new IllegalArgumentException("missing argument tcpparms");

    //Trace the hosts in use
    if(Trace.isAnyoneTracing())
      Trace.traceDebug("Paymentech",
                "Link layer will be communicating with online host:  "+tcpparms.getOnlineHost()
                 +" and batch host:  "+tcpparms.getBatchHost());

    //Save the tcpparms
    this.tcpparms = tcpparms;

    //Instantiate the Paymentech authorization networking object
    authNetworking = new AuthLLP(tcpparms);

    if(Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech","PaymentechLLP( PaymentechTCPParms )");
  }

  /************************************************************************
  * The stopped flag saves the direction from an outside source that
  * this link layer is not being used anymore.
  */
  private boolean stopped = false;

  /********************************************************************
  * To be used for Authorization Networking
  */
  private AuthLLP authNetworking;

  /*********************************************************************
  * Test packages.
  */
  private Hashtable testPackages = null;

  /***************************************************************************
  * Authorize the given PaymentechAuthRequest by sending it to Paymentech.
  * <p>
  * This function is synchronous.
  *
  * @param request  The PaymentechAuthRequest to authorize
  * @exception PaymentechNetworkingException  If anything goes wrong with the
  *                                           Networking backend support
  */
  public PaymentechAuthResponse authorize(PaymentechAuthRequest request)
             throws PaymentechNetworkingException
  {
    // The stopped check comes before the loopback check, so a stopped link layer fails even in
    // loopback mode.
    if(Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech","PaymentechLLP.authorize");

    //Short circuit and fail if stopped
    if(stopped)
      throw new PaymentechNetworkingException(SRC_PAYMENTECHLLP_NETWORKING_IS_STOPPED);

    //If we are doing loopback testing, then create a response from
    //test record info
    if(PaymentechCassette.doingLoopback())
    {
      // In loopback no connection is made. The response is built from the test record carried by
      // the request.
      try
      {
        PaymentechTestRecord testRecord = request.getTestRecord();
        byte[] rspBytes                 = testRecord.getResponseBytes(0,0);
        return (PaymentechAuthResponse) request.createResponseObject(rspBytes);
      }
      catch(PaymentechFormatException e)
      {
        if(Trace.isAnyoneTracing())
          Trace.traceDebug("Paymentech","PaymentechLLP.authorize():  "
                                       +"Unable to create response in loopback mode "
                                       +"due to bad response bytes in test record.");
        // A format error in the test record is turned into a networking exception, so callers
        // handle one checked exception type in both modes.
        throw new PaymentechNetworkingException(SRC_PAYMENTECH_PACKET_FORMAT_ERROR);
      }
    }

     // The exit trace is written before the network call, so it does not show that the
     // authorization finished.
     if(Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech","PaymentechLLP.authorize");

    //Do the authorization using Paymentech networking facilities
    return authNetworking.authorize(request);
  }

  /****************************************************************************
  * Send the given Settlement request over the batch connection.
  *
  * @param request  The PaymentechBatchRequest to settle
  * @exception PaymentechNetworkingException If anything goes wrong with
  *                Socket connections or I/O
  */
  public void settle(PaymentechBatchRequest request)
                                              throws PaymentechNetworkingException
  {
     if(Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech","PaymentechLLP.settle )");

    //Short circuit if stopped
    if(stopped)
      throw new PaymentechNetworkingException(SRC_PAYMENTECHLLP_NETWORKING_IS_STOPPED);

    //check for loopback mode
    if(PaymentechCassette.doingLoopback())
    {
      // Loopback settlement only traces the batch file as text, using the platform default
      // charset. Nothing is sent.
      byte[] packet = request.getBatchFile();
      if(Trace.isAnyoneTracing())
        Trace.traceDebug("Paymentech","PaymentechLLP.settle(), BatchFile = "+new String(packet));
    }
    else
    {
      // A new DataCaptureLLP is built for every settlement from the saved tcpparms. No batch
      // connection is held in this class between calls.
      DataCaptureLLP dcllp = new DataCaptureLLP(tcpparms);
      dcllp.settle(request);
    }

    if(Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech","PaymentechLLP.settle");
  }

  /***************************************************************************
  * Send the given PaymentechRFRRequest on the batch connection.
  */
  public PaymentechRFRResponse issueRFR(PaymentechRFRRequest request)
                                         throws PaymentechNetworkingException
  {
     if(Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech","PaymentechLLP.issueRFR");

    //Short circuit if stopped
    if(stopped)
      throw new PaymentechNetworkingException(SRC_PAYMENTECHLLP_NETWORKING_IS_STOPPED);

    // Same loopback handling as authorize: the response comes from the request's test record, and
    // a bad record becomes a networking exception.
    if(PaymentechCassette.doingLoopback())
    {
      try
      {
        PaymentechTestRecord testRecord = request.getTestRecord();
        byte[] rspBytes                 = testRecord.getResponseBytes(0,0);
        return (PaymentechRFRResponse) request.createResponseObject(rspBytes);
      }
      catch(PaymentechFormatException e)
      {
        if(Trace.isAnyoneTracing())
          Trace.traceDebug("Paymentech","PaymentechLLP.settle():  "
                                       +"Unable to create response in loopback mode "
                                       +"due to bad response bytes in test record.");
        throw new PaymentechNetworkingException(SRC_PAYMENTECH_PACKET_FORMAT_ERROR);
      }
    }

    // The exit trace below is written before the RFR is issued, so a failure in issueRFR still
    // leaves an exit entry.
    DataCaptureLLP dcllp = new DataCaptureLLP(tcpparms);

    if(Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech","PaymentechLLP.issueRFR");

    return dcllp.issueRFR(request);
  }

  /*******************************************************************
  * Implement the do your work method specified by the WorkItem
  * interface.
  */
  public void doYourWork()
  {
    if(Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech","PaymentechLLP.doYourWork()");

    // Asynchronous auth processing starts only outside loopback, because loopback never uses the
    // network.
    if(!PaymentechCassette.doingLoopback())
      authNetworking.startAsynchronousProcessing();

    if(Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech","PaymentechLLP.doYourWork()");
  }

  /******************************************************************
   * Return the cassette associated with this WorkItem
   *
   * @return null; no cassette is associated
   */
  public Cassette getCassette()
  {
    // Callers of this WorkItem must accept a null cassette.
    return null;
  }

  /**************************************************************************
  * Stop the link layer.  Further use will throw PaymentechNetworkingExceptions
  * indicating that it is not running.
  */
  public synchronized void stop()
  {
    // Once set, stopped is never cleared, so a stopped link layer cannot be restarted. Every later
    // authorize, settle or issueRFR throws.
    stopped = true;

    // In loopback, doYourWork never started AuthLLP, so there is nothing to stop.
    if(!PaymentechCassette.doingLoopback())
      authNetworking.stop();
  }
}

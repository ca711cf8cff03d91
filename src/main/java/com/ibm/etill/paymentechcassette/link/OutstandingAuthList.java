package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * OutstandingAuthList is a simple 'wrapper' for the Hashtable class
 * used by the Paymentech Cassette.  It is used as a repository of
 * records of authorization attempts.  Keys into the Hashtable are the
 * merchant order numbers of the requests held by the OutstandingAuth
 * objects.  Values are the corresponding OutstandingAuth objects.
 */
public class OutstandingAuthList extends Hashtable implements PaymentechReturnCodes,
                                                              PaymentechConstants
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

  /*****************************************************************
    The constructor.
  *****************************************************************/
  public OutstandingAuthList()
  {
    if(Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech","OutstandingAuthList()");

    if(Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech","OutstandingAuthList()");
  }

  /******************************************************************
  * Add a record of an outstanding authorization to the list
  */
  public synchronized void addOutstandingAuth( OutstandingAuth oa )
                                throws PaymentechNetworkingException
  {
    if(Trace.isAnyoneTracing())
      Trace.traceFunctionEntry("Paymentech", "OutstandingAuthList.addOutstandingAuth()");

    // The key comes from the request, so both oa and its request must be non-null.
    Integer trxSequenceNumber
               = oa.getRequest().getMerchantOrderNumber();
    // Goes straight to Hashtable's put, because this class's own put always throws. A second auth
    // with the same merchant order number replaces the earlier entry, and Hashtable rejects a null
    // key with a NullPointerException.
    super.put(trxSequenceNumber,oa);

    if(Trace.isAnyoneTracing())
      Trace.traceFunctionExit("Paymentech", "OutstandingAuthList.addOutstandingAuth()");

  }

  /*************************************************************************
  * Override the keys() method of Hashtable, and make it synchronized.
  */
  public synchronized Enumeration keys()
  {
    // Synchronized on the same monitor as addOutstandingAuth, but only this call is guarded.
    // Walking the returned Enumeration is not.
    return super.keys();
  }

  /**************************************************************************
  * Disallow using the put() method of Hashtable, so that all map info is
  * associated properly.
  */
  public Object put( Object key, Object value )
  {
    // Always throws, so entries can only come in through addOutstandingAuth, which keys each one
    // by its request's merchant order number.
    throw new RuntimeException("Don't use OutstandingAuthList.put().  Use "
                              +"OutstandingAuthList.addOutstandingAuth() instead.");
  }
}

package com.ibm.etill.paymentechcassette.link;

/**
 * A simple exception thrown when something goes wrong with the
 * AuthLLP and DataCaptureLLP.
 */
public class PaymentechNetworkingException extends Exception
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

  /**
   * This is the only thing the exception carries. There is no message and no cause.
   */
  private short src;

  /********************************************************************
  * Construct a new PaymentechNetworkingException with the given secondary
  * return code.
  * @param   short secondaryReturnCode
  */
  PaymentechNetworkingException(short secondaryReturnCode)
  {
    // The constructor is package-private, so only classes in this package create these exceptions.
    // The code is stored as given.
    src = secondaryReturnCode;
  }

  /*********************************************************************
  * Get the secondary return code for this Exception
  * @return  the secondary return code
  */
  public short getSecondaryReturnCode()
  {
    return src;
  }
}

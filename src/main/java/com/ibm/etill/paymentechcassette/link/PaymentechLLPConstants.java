package com.ibm.etill.paymentechcassette.link;

/**
 * Simple interface to define the constants for the
 * PaymentechLLP.class.
 */
public interface PaymentechLLPConstants
{
 }

package com.ibm.etill.paymentechcassette.link;

/**
 * Used by the InterleavedAuthRetransmitter class to resend lost transactions.
 */
public interface AuthSenderInterface
{

	/**
	 * Sends an encoded auth record; a failure is reported only by throwing
	 * PaymentechNetworkingException.
	 */
	void transmitAuth(byte[] authBytes) throws PaymentechNetworkingException;
}

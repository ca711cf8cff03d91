package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Enumeration;

/**
 * This is the gateway through which all Paymentech auth requests will travel to
 * the Paymentech host (and responses will come back from the Paymentech host).
 * It allows multiple requests to be outstanding at any point in time.
 */

public class AuthLLP
	implements AuthSenderInterface, PaymentechConstants, PaymentechLLPConstants, PaymentechReturnCodes
{
	private static String Copyright()
	{
		return (
			" Licensed Materials - Property of IBM "
				+ "(c) Copyright IBM Corporation 1997, 2001. "
				+ " All Rights Reserved.  "
				+ " US Government Users Restricted Rights - Use, duplication "
				+ "or " + " disclosure restricted by GSA ADP Schedule Contract "
				+ "with IBM Corp.");
	}
	
	//Paymentech TCP parameters needed for read retries, host/port, etc
	private PaymentechTCPParms tcpparms;

	/* The outstandingAuthList is the key to keeping track of more than 1 request
	* outstanding at a time.  Whenever we send a request, we add it to this list.
	* When we get a response, we find the corresponding request here.
	*/
	private OutstandingAuthList outstandingAuthList = new OutstandingAuthList();

	// The rSocket is needed to send and receive auths with the host.
	private ReconnectablePaymentechClientSocket rSocket;

	// Asynchronously retransmits lost requests as part of the receive/retransmit worker
	// thread.
	private InterleavedAuthRetransmitter authRetransmitter;

	// Asynchronously receives/routes responses as part of the receive/retransmit
	// worker thread.
	private InterleavedAuthReceiver authReceiver;

	// When true, stop the main asynchronous loop and wind down all socket
	// activity.
	private boolean stopAsyncProcessing = false;

	/**
	 * Creates the online socket and the receiver and retransmitter working on it.
	 * 
	 * @param tcpparms    The Paymentech TCP parameters; must not be null.
	 */
	public AuthLLP(PaymentechTCPParms tcpparms)
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "AuthLLP()");
		}
		// Fail fast, because tcpparms supplies both the online host and the write retry count.
		if(tcpparms==null) 
		{
			throw new IllegalArgumentException("Must pass in tcpparms to AuthLLP()");
		}
		this.tcpparms = tcpparms;

		// Create online socket at startup.
		rSocket =
			new ReconnectablePaymentechClientSocket(tcpparms.getOnlineHost());
		rSocket.setSoTimeout(5);
		rSocket.setTcpNoDelay(true);

		// Create authRetransmitter and authReceiver to work on that socket.
		authRetransmitter =
			new InterleavedAuthRetransmitter(
				this,
				rSocket,
				outstandingAuthList,
				tcpparms);
		// The receiver and the retransmitter share one socket and one outstanding list, and both
		// are driven by the single loop in startAsynchronousProcessing.
		authReceiver =
			new InterleavedAuthReceiver(rSocket, outstandingAuthList);

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "AuthLLP()");
		}
	}

	/**
	 * Sends an authorization.
	 * 
	 * @param request    The Paymentech auth request to be sent.
	 * @return           The Paymentech auth response.
	 * @exception PaymentechNetworkingException    Thrown when a networking
	 * problem is encountered.  Has a secondary return code in it specifying
	 * the exact problem.
	 */
	public PaymentechAuthResponse authorize(PaymentechAuthRequest request)
		throws PaymentechNetworkingException
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.authorize()");
		}

		// Create an OutstandingAuth object from the request and stick it in the
		// outstandingAuth Hashtable.
		OutstandingAuth oa = new OutstandingAuth(request);
		// Registered before the first send so that a fast response can be matched to it, and so
		// that the retransmitter can resend it if this send fails.
		outstandingAuthList.addOutstandingAuth(oa);

		if (Trace.isAnyoneTracing())
		{
			Trace.traceDebug(
				"Paymentech",
				"Outgoing Request's transaction mapping is "
					+ request.getMerchantOrderNumber());
		}

		// Write the request to the socket.
		byte[] authPacket = request.getMessageRecord().getBytes();
		try
		{
			transmitAuth(authPacket);
			// Set up the OutstandingAuth with the virtual socket number.
			oa.setLastTransmitVirtualSocketNumber(
				rSocket.getVirtualSocketNumber());
		}
		catch (PaymentechNetworkingException e)
		{
			// A failure to connect is passed on to the caller, and the request
			// leaves the list.  Any other send failure keeps the request in the
			// list so that the receive/retransmit thread can retry it.
			if (e.getSecondaryReturnCode() == SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST)
			{
				outstandingAuthList.remove(request.getMerchantOrderNumber());
				throw e;
			}
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug(
					"Paymentech",
					"transmitAuth() failed to send request.  Delayed Retries will be attempted for read failures.");
			}
		}
		// Stamped whether or not the send succeeded, so retransmit timing counts from this
		// attempt.
		oa.setLastTry(System.currentTimeMillis());

		// Block this incoming thread until the response has been received and
		// saved in the oa or until the request cannot possibly be fulfilled.
		if (Trace.isAnyoneTracing())
		{
			Trace.traceDebug("Paymentech", "Waiting for the response ...");
		}
		// Waits until either a response packet or a nonzero secondary return code is stored. A
		// code of 0 means nothing has been set yet. Interrupts are ignored, so only the receiver,
		// the retransmitter or shutdown can end the wait.
		synchronized (oa)
		{
			while (oa.getResponsePacket() == null
				&& oa.getResponseSRC() == 0)
			{
				try
				{
					oa.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		if (Trace.isAnyoneTracing())
		{
			Trace.traceDebug("Paymentech", "Done waiting for a response");
		}

		byte[] responsePacket = oa.getResponsePacket();

		if (responsePacket == null)
		{
			// We got a secondary return code instead of a response, so throw
			// it to the caller in an exception.
			short secondaryReturnCode = oa.getResponseSRC();
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug(
					"Paymentech",
					"Throwing exception w/ secondary return code "
						+ secondaryReturnCode);
			}
			throw new PaymentechNetworkingException(secondaryReturnCode);
		}

		if (Trace.isAnyoneTracing())
		{
			Trace.traceDebug(
				"Paymentech",
				"Got a real response packet back.");
		}

		PaymentechAuthResponse response = null;
		try
		{

			// The response object is built by the request that was sent, so it matches the request
			// type.
			response = (PaymentechAuthResponse) oa
				.getRequest()
				.createResponseObject(responsePacket);
		}
		catch (PaymentechFormatException e)
		{
			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug("Paymentech", "Invalid response from Paymentech host:  " + e);
			}
			// A response that cannot be parsed is reported to the caller as networking error
			// 30010.
			throw new PaymentechNetworkingException(SRC_PAYMENTECH_PACKET_FORMAT_ERROR);
		}

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "AuthLLP.authorize()");
		}
		return response;
	}

	/**
	 * Sends an auth record to the host, reconnecting first if the connection
	 * is known to be down.
	 * Simply throws the appropriate exception if the operation fails.
	 * @param authBytes the bytes to send into the socket.
	 * @exception PaymentechNetworkingException    Thrown when a networking
	 * problem is encountered.  Has a secondary return code in it specifying
	 * the exact problem.
	 */
	public synchronized void transmitAuth(byte[] authBytes)
		throws PaymentechNetworkingException
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.transmitAuth()");
		}
		// The method is synchronized, so writes from callers of authorize and from the
		// retransmitter never interleave on the shared socket.
		boolean done = false;
		// This counts extra attempts after the first one. For example, 3 read retries gives 2
		// here, which allows up to 3 writes in total. A value of 0 or 1 allows a single write.
		int readRetryCount = tcpparms.getReadRetries()-1;
		while (!done)
		{
			try
			{
				// Each attempt reconnects first if the socket is known to be down. A failed
				// connect ends at once with 30001 and uses up no retries.
				boolean newConnection = rSocket.reconnectIfKnownDown();
				if (Trace.isAnyoneTracing())
				{
					if (newConnection)
					{
						Trace.traceDebug(
							"Paymentech",
							"New connection established to Paymentech host "
								+ tcpparms.getOnlineHost());
					}
					else
					{
						Trace.traceDebug(
							"Paymentech",
							"Reusing \"presumably still up\" connection with Paymentech host "
								+ tcpparms.getOnlineHost());
					}
				}
			}
			catch (ConnectException e)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceDebug(
						"Paymentech",
						"Could not connect to Paymentech host. Exception text is: "
							+ e.toString());
				}
				if (Trace.isAnyoneTracing())
				{
					Trace.traceFunctionExit("Paymentech", "AuthLLP.connect()");
				}
				throw new PaymentechNetworkingException(SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST);
			}
			catch (IOException e)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceDebug(
						"Paymentech",
						"Problem bringing up usable connection after TCP connected to Paymentech host");
					Trace.traceFunctionExit("Paymentech", "AuthLLP.connect()");
				}
				throw new PaymentechNetworkingException(SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST);
			}
			try
			{
				sendAuth(authBytes);
				done = true;
			}
			catch (IOException e)
			{
				if (readRetryCount <= 0)
				{
					if (Trace.isAnyoneTracing())
					{
						Trace.traceDebug("Paymentech", "Socket write failed");
					}
					throw new PaymentechNetworkingException(SRC_WRITE_FAILED_TO_PAYMENTECH_HOST);
				}
				readRetryCount--;
			}
		}
		
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "AuthLLP.transmitAuth()");
		}
	}
	
	private void sendAuth(byte[] authBytes)
		throws IOException
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.sendAuth()");
			Trace.traceDebug(
				"Paymentech",
				"Sending Auth Record bytes to Paymentech host.");
		}
		rSocket.write(authBytes);
		rSocket.flush();
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "AuthLLP.sendAuth()");
		}
	}


	/**
	 * This sets a flag indicating that the retransmit/receive loop should
	 * finish the current cycle and exit.
	 */
	protected void stop()
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.stop()");
		}

		// The loop checks this at the top of each cycle and in its idle wait, so the current cycle
		// finishes before shutdown.
		stopAsyncProcessing = true;

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "AuthLLP.stop()");
		}
	}

	/**
	 * This is the main asynchronous loop, responsible for alternately 
	 * 1) scanning the Hashtable of outstanding auths and resending any
	 *    that need resending, and 
	 * 2) listening to the auth socket and sending received auths out to
	 *    waiting threads.
	 */
	public void startAsynchronousProcessing()
	{
		if(Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "AuthLLP.startAsynchronousProcessing()");
		}
		
		while (stopAsyncProcessing == false)
		{
			try
			{
				// The socket is read and swept only while at least one request is outstanding.
				if(outstandingAuthList.size()>0)
				{
					authRetransmitter.performRetransmitAndTimeoutSweep();
					authReceiver.readAndProcessSocketData();
				}
				
				if(outstandingAuthList.size()>0)
				{
					try
					{
						// A short pause between cycles keeps the loop from spinning while
						// responses are pending.
						Thread.sleep(10);
					}
					catch(InterruptedException e)
					{ }
				}
				else
				{
					synchronized(outstandingAuthList)
					{
						while (outstandingAuthList.size()==0 && stopAsyncProcessing == false)
						{
							try
							{
								// stop() sends no notify, so this timeout is what lets an idle
								// loop see the stop flag within about 100 ms.
								outstandingAuthList.wait(100);
							}
							catch(InterruptedException e)
							{ }
						}
					}
				}
			}
			// Log any unexpected error and keep the loop running.
			catch (Throwable e)
			{
				if (Trace.isAnyoneTracing())
				{
					Trace.traceDebug(
						"Paymentech",
						"AuthLLP.startAsynchronousProcessing():  Receive and retransmit thread took an unexpected exception:  " + e);
				}
				ErrorLog.printStackTrace(e);
			}
		}
		
		try
		{
			synchronized(outstandingAuthList)
			{
				// On shutdown, every caller still blocked in authorize is failed with 30005 and
				// woken, so none waits forever.
				Enumeration enumeration = outstandingAuthList.elements();
				while(enumeration.hasMoreElements())
				{
					OutstandingAuth oa = (OutstandingAuth)enumeration.nextElement();
					if(Trace.isAnyoneTracing())
					{
						Trace.traceDebug("Paymentech","AuthLLP.startAsynchronousProcessing():  Unexpected request still in queue during termination.  Request has TSN#:  " + oa.getRequest().getMerchantOrderNumber());
					}
					// The code is stored before notify so that the woken caller's wait condition
					// sees it and leaves the loop.
					oa.setResponseSRC(SRC_OPERATION_INTERRUPTED_BY_CASSETTE_SHUTDOWN);
					synchronized(oa)
					{ oa.notify(); }
				}
				outstandingAuthList.clear();
			}
			rSocket.close();
		}
		catch(Throwable e)
		{
			if(Trace.isAnyoneTracing())
			{
				Trace.traceDebug("Paymentech","AuthLLP.startAsynchronousProcessing():  Unexpected error while terminating:  " + e);
			}
		}
		
		if(Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "AuthLLP.startAsynchronousProcessing()");
		}
	}

}

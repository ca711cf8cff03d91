package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.io.TypicalClientSocket;

/**
 * Holds one queued response: the socket, the bytes, the send time and whether to drop the
 * connection instead of sending.
 */
public class ResponseInfo {

	/**
	 * Milliseconds, compared with System.currentTimeMillis() by SenderThread. The default of 0
	 * makes the entry due at once.
	 */
	private long timestampToService = 0L;
	/**
	 * isRFR is the negation of this flag, so setAuth and setRFR are the only way to switch between
	 * the two kinds.
	 */
	private boolean requestIsAnAuth = true;	//else it must be an rfr
	/**
	 * When true, the socket is closed at service time and the response bytes are not written.
	 */
	private boolean dropConnectionAtServiceTime;
	private byte[] responseBytes;
	private TypicalClientSocket responseSocket;

	/*
	 * ResponseInfo constructor
	 *	This object is a simple container for info related to responses
	 *	that would be sent by the simulator threads that would service
	 *	client requests.
	 */
	ResponseInfo()	{
		super();
	}   // end ResponseInfo constructor

	/*
	 * getTimestampToService()
	 */
	public long getTimestampToService()	{
		return timestampToService;
	}   // end getTimestampToService()

	/*
	 * setTimestampToService()
	 */
	public void setTimestampToService(long timestamp)	{
		timestampToService = timestamp;
	}   // end setTimestampToService()

	/*
	 *  isAuth()
	 */
	public boolean isAuth()	{
		return requestIsAnAuth;
	}   //  end isAuth()

	/*
	 * setAuth()
	 */
	public void setAuth()	{
		requestIsAnAuth	=	true;
	}   // end setAuth()

	/*
	 * shouldWeDropConnectionAtServiceTime()
	 */
	public boolean shouldWeDropConnectionAtServiceTime()	{
		return dropConnectionAtServiceTime;
	}   // end shouldWeDropConnectionAtServiceTime()

	/*
	 * setDropConnectionAtServiceTime()
	 */
	public void setDropConnectionAtServiceTime(boolean dropConnection)	{
		dropConnectionAtServiceTime = dropConnection;
	}   // end setDropConnectionAtServiceTime()

	/*
	 * getResponseBytes()
	 */
	public byte[] getResponseBytes() {
		return responseBytes;
	}   // end getResponseBytes()

	/*
	 * setResponseBytes()
	 */
	public void setResponseBytes(byte[] bytes) {
		responseBytes = bytes;
	}   // end setResponseBytes()

	/*
	 * getResponseSocket()
	 */
	public TypicalClientSocket getResponseSocket() {
		return responseSocket;
	}   // end getResponseSocket()

	/*
	 * setResponseSocket()
	 */
	public void setResponseSocket(TypicalClientSocket socket) {
		responseSocket = socket;
	}   // end setResponseSocket()

	/*
	 * isRFR()
	 */
	public boolean isRFR()	{
		return !requestIsAnAuth;
	}   // end isRFR()

	/*
	 * setRFR()
	 */
	public void setRFR()	{
		requestIsAnAuth = false;
	}   // end setRFR()

}   // end ResponseInfo class

package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/*
 * SenderThread class
 *	 Dequeues Paymentech responses and sends them out on the socket.
 */
public class SenderThread extends Thread {
	/**
	 * This vector is shared with the producers and is also the wait/notify monitor. Producers must
	 * notify on it after adding an entry, or this thread may sleep through it.
	 */
	private Vector	vResponseInfo;

	/*
	 * SenderThread constructor
	 *
	 */
	public SenderThread(ThreadGroup threadGroup, String threadName, Vector vResponseInfo) {
		super(threadGroup, threadName);
		this.vResponseInfo = vResponseInfo;
	}   // end SenderThread constructor

	/*
	 * run()
	 *	 gets queued up responses and sends them out at appropriate times
	 *	 loops forever
	 */
	public void run() {

		System.out.println(Thread.currentThread().getName() + ": Sender thread starting");
		do {
			Enumeration	e;
			ResponseInfo	soonestElement = null;
			long	soonestTime = Long.MAX_VALUE;
			boolean	soonestIsDue = false;

			// do a wait on the vector... no elements to send = sleep
			debugOutput("Synchronizing ready to wait on response info elements");
			synchronized (vResponseInfo)	{
				debugOutput("Waiting for responses to show up in vector");
				// The loop re-checks the size after every wakeup. An interrupt is only logged, and
				// waiting resumes.
				while (vResponseInfo.size() == 0)	{
					try {
						vResponseInfo.wait();
					}
					catch (InterruptedException ie) {
						debugOutput("Waiting has been interrupted: " + ie);
					}   //  end catch - waiting has been interrupted
				}   // end while response info vector is empty

				// Finds element w/ soonest scheduled service time
				debugOutput("Sender thread awake w/ " + vResponseInfo.size()
					+ " responses in vector");

				e = vResponseInfo.elements();
				while (e.hasMoreElements())	{
					ResponseInfo ri = (ResponseInfo) e.nextElement();

					// A strict comparison keeps the earlier element in the vector when two
					// timestamps are equal.
					if (soonestTime > ri.getTimestampToService())	{
						soonestElement = ri;
						soonestTime = ri.getTimestampToService();
					}   //  end if
				}   // end while

				debugOutput("Soonest element is " + soonestTime
					+ ".  Now is " + System.currentTimeMillis());

				//  If the soonest element is already due, set the flag.
				//  Otherwise wait until its time (or a notify), and set
				//  the flag only if the time has been reached.
				long timeNow = System.currentTimeMillis();

				if (timeNow < soonestTime)	{
					try {
						// The timed wait releases the monitor so that producers can add entries. A
						// notify that arrives before the due time leaves the flag false, so the
						// vector is rescanned in case a sooner entry arrived.
						vResponseInfo.wait(soonestTime - timeNow);
					}   // end try
					catch (InterruptedException ie) {
						debugOutput("Waiting has been interrupted: " + ie);
					}   // end catch

					if ( System.currentTimeMillis() >= soonestTime ) {
						 soonestIsDue = true;
					}   // end if time for response is now
				}   // end if
				else	{
					soonestIsDue = true;
				} // else
			}   // end synchronized

			// Sending happens outside the synchronized block so that a slow socket write does not
			// hold the vector. The element stays queued until sendResponse removes it.
			if (soonestIsDue) {
				sendResponse(soonestElement);
			}   // end if

		 debugOutput("bottom of do forever loop");
		}	while (true);	// loop forever
	}   // end run() method

	private void sendResponse(ResponseInfo ri) {
		TypicalClientSocket tsocket = ri.getResponseSocket();

		if (ri.shouldWeDropConnectionAtServiceTime())	{
			output("Closing socket connection per simulator settings.");
			tsocket.close();
			this.vResponseInfo.removeElement(ri);	// else the entry stays due and is served again at once, forever
		}	// end if ...
		else	{
			try {
				byte[] responseBytes = ri.getResponseBytes();
				// strip the parity bit for the debug dump
				byte[] responseBytesWithoutParity = new byte[responseBytes.length];
				for (int i = 0; i < responseBytes.length; i++) {
					responseBytesWithoutParity[i] = (byte) (responseBytes[i] & 0x7f);
				}

				if ( ri.isAuth() ) {
					output("<-- Auth response");
				}
				else {
					output("<-- RFR response");
				}


				debugOutput("Sending " + (ri.isAuth() ? "auth" : "rfr") + " response bytes: ");
				if (PaymentechSimulator.debug()) {
					debugOutput((new ByteArray(responseBytesWithoutParity).toString()));
				}   // end if debug

				tsocket.write(responseBytes);
				tsocket.flush();

				debugOutput("Sent response");
			}	// end try
			catch (IOException ioe) {
				output("Caught exception sending response: " + ioe);
			}	// end catch
			// The entry is removed even after an IOException, so a failed send is not retried.
			this.vResponseInfo.removeElement(ri);  // response was sent to client.  Remove info record
			debugOutput("done removing element");
		}	// end else - send response to client and remove info record from Vector

	}   // end sendResponse

	private void output(String message) {
		if (!PaymentechSimulator.quiet()) {
			System.out.println(Thread.currentThread().getName() + ": " + message);
		}
	}

	private void debugOutput(String message) {
		if (PaymentechSimulator.debug()) {
			output(message);
		}
	}

}   // end SenderThread class

/*
 * Runs one of the simulator's accept loops. serviceConnection splits the byte stream into records
 * at BYTE_RECORD_SEP, and serviceRecord routes each record by the thread's settlementFile state
 * and by the type PaymentechTestResponse finds. answerAuth and answerRFR build ResponseInfo
 * entries that queue puts on the simulator's vOutstandingResponses for the SenderThread. A
 * finished settlement file goes through settle into simulator.settledFiles, keyed by merchantKey.
 * There a later answerRFR, possibly on another thread and connection, takes it. settlementFile is
 * the only per-thread state and is reset for each connection.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;
import com.ibm.etill.framework.log.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/*
 * ReceiverThread class
 *	 Accepts connections on the simulator's server socket, reads the request records (each ends
 *	 with a carriage return) and queues the responses for the SenderThread.
 *	 An authorization connection stays open and carries any number of auth requests. A settlement
 *	 file comes on a connection of its own, from its START header to its EOF record; its detail
 *	 records are answered by the next RFR request of the same presenter and submitter.
 */
public class ReceiverThread extends Thread implements PaymentechSimulatorConstants {

	private static final String METHOD_ANSWER_AUTH	= "ReceiverThread.answerAuth()";
	private static final String METHOD_ANSWER_RFR	= "ReceiverThread.answerRFR()";
	private static final String METHOD_SETTLE		= "ReceiverThread.settle()";

	/**
	 * Nine characters that open the end record of both a settlement file and an RFR request.
	 */
	private static final String EOF_RECORD = "EOFEOFEOF";

	private PaymentechHostSimulator	simulator;

	/**
	 * The records of the settlement file being read on the current connection, from its START
	 * header on; null when no file is being read.
	 */
	private Vector	settlementFile = null;

	/*
	 * ReceiverThread constructor
	 *
	 */
	public ReceiverThread(ThreadGroup threadGroup, String threadName, PaymentechHostSimulator sim) {
		super(threadGroup, threadName);
		simulator = sim;
	}   // end ReceiverThread constructor

	/*
	 * run()
	 *	 accepts one connection at a time and reads it until it ends
	 *	 loops until the simulator is stopped
	 */
	public void run() {

		output("Receiver thread starting");
		while (simulator.isRunning())	{
			Socket	socket = null;
			try {
				// Blocks for at most the ServerTimeout define before SocketTimeoutException, so
				// the loop can see stop().
				socket = simulator.serverSocket.accept();
			}
			catch (SocketTimeoutException ste) {
				// ServerTimeout has passed without a connection: look at the running flag again
				continue;
			}	// end catch
			catch (IOException ioe) {
				// stop() closing the server socket also ends up here
				if (simulator.isRunning()) {
					output("Caught exception accepting a connection: " + ioe);
				}
				continue;
			}	// end catch
			// Each thread serves one connection at a time, so more clients than receiver threads
			// wait until one frees up.
			serviceConnection(socket);
		}	// end while running
		output("Receiver thread ending");
	}   // end run() method

	/*
	 * serviceConnection()
	 *	 reads the records of one connection until the client closes it, the connection has been
	 *	 inactive for DropInactiveConnectionAfterNSeconds, or the simulator stops
	 */
	private void serviceConnection(Socket socket) {
		TypicalClientSocket	tsocket = null;

		try {
			// No Nagle delay, so each short response leaves at once.
			socket.setTcpNoDelay(true);
			// 0 seconds is no timeout: the connection is never dropped for inactivity
			socket.setSoTimeout(PaymentechSimulator.dropInactiveConnectionAfterNSeconds * 1000);
			tsocket = new TypicalClientSocket(socket);
		}
		catch (IOException ioe) {
			output("Caught exception setting up a connection: " + ioe);
			try {
				socket.close();
			}
			catch (IOException e) {
			}
			return;
		}	// end catch
		// Registered so stop() can close it and end the blocked read.
		simulator.openConnections.addElement(tsocket);
		output("Connection from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());

		ByteArrayOutputStream	record = new ByteArrayOutputStream(256);
		settlementFile = null;
		try {
			do {
				int theByte = tsocket.readByte();
				if (theByte == TypicalClientSocket.NO_DATA)	{
					output("Dropping connection inactive for "
						+ PaymentechSimulator.dropInactiveConnectionAfterNSeconds + " seconds");
					break;
				}	// end if no data within the timeout
				// The separator byte stays in the record, so every record handed on ends with it.
				record.write(theByte);
				if (theByte == BYTE_RECORD_SEP)	{
					try {
						serviceRecord(tsocket, record.toByteArray());
					}
					catch (RuntimeException re) {
						// a malformed request must not end the thread
						output("Caught exception handling a request: " + re);
					}	// end catch
					// Cleared for the next record whether or not handling succeeded.
					record.reset();
				}	// end if a whole record has been read
			}	while (true);
		}
		catch (IOException ioe) {
			// EOFException when the client closes the connection
			debugOutput("Connection ended: " + ioe);
		}	// end catch

		// A file cut off before its EOF record is never settled, so no RFR response exists for it.
		if (settlementFile != null)	{
			output("Settlement file ended without its EOF record and is dropped");
			settlementFile = null;
		}
		simulator.openConnections.removeElement(tsocket);
		tsocket.close();
	}   // end serviceConnection

	/*
	 * serviceRecord()
	 *	 handles one request record according to its type
	 */
	private void serviceRecord(TypicalClientSocket tsocket, byte[] request) {
		if (PaymentechSimulator.debug()) {
			debugOutput("Received record: " + new ByteArray(request).toString());
		}

		// Inside a settlement file every record belongs to the file, whatever it looks like: the
		// END trailer starts with 'P' and would otherwise be taken for an authorization.
		if (settlementFile != null)	{
			// The EOF record is not stored; settle appends its own.
			if (isEOFRecord(request)) {
				settle(settlementFile);
				settlementFile = null;
			}
			else {
				settlementFile.addElement(request);
			}
			return;
		}	// end if reading a settlement file

		// The type comes from the record's content, since the connection itself does not say what
		// it carries.
		switch (PaymentechTestResponse.getRequiredResponseType(request))	{
			case BATCH_RESPONSE:	// the START header of a settlement file
				output("--> Settlement file");
				settlementFile = new Vector(50);
				settlementFile.addElement(request);
				break;
			case AUTH_RESPONSE:
				output("--> Auth request");
				answerAuth(tsocket, request);
				break;
			case RFR_RESPONSE:
				// A detail record can only come inside a settlement file; on its own it gets no
				// answer.
				if (request[0] == BYTE_S)	{
					output("Detail record outside a settlement file ignored");
				}
				else {
					output("--> RFR request");
					answerRFR(tsocket, request);
				}
				break;
			default:
				// the EOF record that follows an RFR request needs no answer
				if (!isEOFRecord(request))	{
					output("Unknown request record ignored");
				}
		}   // end switch
	}   // end serviceRecord

	/*
	 * answerAuth()
	 *	 queues the test case's response to an authorization request
	 */
	private void answerAuth(TypicalClientSocket tsocket, byte[] request) {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_ANSWER_AUTH);
		}

		// findTestcase returns null when no test case matches, which ends in no response.
		PaymentechTestcase		testcase = PaymentechSimulator.findTestcase(simulator.testPackages, request);
		PaymentechTestResponse	response = null;
		if (testcase != null)	{
			response = testcase.createResponse(request);
		}

		if (response == null)	{
			output("No test case response for the auth request, so no response");
		}
		else if (!response.respond())	{
			output("No response to the auth request per test case");
		}
		else {
			byte[] bytes = response.getMessageRecord().getBytes();
			if (response.getResponsePacketSetting() != null)	{
				bytes = PaymentechTestcase.generateResponsePacket(response.getResponsePacketSetting(), bytes);
			}
			// the test case's delay, else the AuthDelay define
			int delay = (response.getDelay() > 0) ? response.getDelay() : PaymentechSimulator.defaultAuthDelay;

			ResponseInfo ri = new ResponseInfo();
			ri.setAuth();
			ri.setResponseSocket(tsocket);
			ri.setResponseBytes(bytes);
			// Seconds are turned into milliseconds as a long, so large delays do not overflow int.
			ri.setTimestampToService(System.currentTimeMillis() + delay * 1000L);
			queue(ri);
		}	// end else respond

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_ANSWER_AUTH);
		}
	}   // end answerAuth

	/*
	 * settle()
	 *	 builds the RFR response of a whole settlement file and keeps it for the next RFR request of
	 *	 the file's presenter and submitter. The response is the file with each detail record
	 *	 replaced by the test case's RFR response record: header, details, batch totals, file
	 *	 totals, trailer, then the EOF record, as PaymentechRFRResponse parses it.
	 */
	private void settle(Vector file) {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_SETTLE);
		}

		// The first element is always the START header that serviceRecord stored when it opened
		// the file.
		byte[]					header = (byte[]) file.elementAt(0);
		// Only a starting capacity; the stream grows if records are longer.
		ByteArrayOutputStream	rfrResponse = new ByteArrayOutputStream(MAX_BATCH_RECORD_LENGTH * file.size() + 10);
		boolean					respond = true;
		String					responsePacketSetting = null;
		int						delay = 0;
		int						details = 0;

		for (int i = 0; i < file.size(); i++)	{
			byte[] record = (byte[]) file.elementAt(i);
			if (record[0] == BYTE_S)	{	// detail record
				details++;
				PaymentechTestcase		testcase = PaymentechSimulator.findTestcase(simulator.testPackages, record);
				PaymentechTestResponse	response = null;
				if (testcase != null)	{
					response = testcase.createResponse(record);
				}
				if (response == null)	{
					// Skipped details make the RFR response carry fewer detail records than the
					// file.
					output("No test case response for detail record " + details + ", left out of the RFR response");
					continue;
				}
				byte[] bytes = response.getMessageRecord().getBytes();
				rfrResponse.write(bytes, 0, bytes.length);
				// one test case that says so is enough to hold back or spoil the whole RFR response
				respond = respond && response.respond();
				if (response.getResponsePacketSetting() != null)	{
					// When several details set one, the last setting wins.
					responsePacketSetting = response.getResponsePacketSetting();
				}
				// The longest delay wins: delays of 2 and 5 give 5.
				delay = Math.max(delay, response.getDelay());
			}	// end if detail record
			else {
				// the header, the totals and the trailer go back as they came
				rfrResponse.write(record, 0, record.length);
			}	// end else
		}	// end for each record
		byte[] eof = (EOF_RECORD + "\r").getBytes();
		rfrResponse.write(eof, 0, eof.length);

		byte[] bytes = rfrResponse.toByteArray();
		if (responsePacketSetting != null)	{
			bytes = PaymentechTestcase.generateResponsePacket(responsePacketSetting, bytes);
		}
		// the test cases' longest delay, else the BatchResponseDelay define
		if (delay == 0)	{
			delay = PaymentechHostSimulator.defaultBatchResponseDelay;
		}

		// no socket yet: answerRFR gives it the socket of the RFR request that takes it
		ResponseInfo ri = new ResponseInfo();
		ri.setRFR();
		// Null bytes tell answerRFR that this file is to take an RFR request without answering it.
		ri.setResponseBytes(respond ? bytes : null);
		ri.setTimestampToService(System.currentTimeMillis() + delay * 1000L);

		String merchant = merchantKey(header);
		// Locked because any receiver thread may add a file or take one for an RFR at the same
		// time.
		synchronized (simulator.settledFiles)	{
			Vector files = (Vector) simulator.settledFiles.get(merchant);
			if (files == null)	{
				files = new Vector(5);
				simulator.settledFiles.put(merchant, files);
			}
			// Appended at the end, so files of one presenter and submitter stay in arrival order.
			files.addElement(ri);
		}	// end synchronized
		output("Settlement file of " + details + " detail records kept for the RFR of presenter/submitter " + merchant);

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_SETTLE);
		}
	}   // end settle

	/*
	 * answerRFR()
	 *	 queues the RFR response of the oldest ready settlement file of the presenter and
	 *	 submitter, one file for each RFR request, or the "no data" packet when none is ready
	 */
	private void answerRFR(TypicalClientSocket tsocket, byte[] request) {
		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", METHOD_ANSWER_RFR);
		}

		String			merchant = merchantKey(request);
		ResponseInfo	ri = null;
		long			timeNow = System.currentTimeMillis();

		synchronized (simulator.settledFiles)	{
			Vector files = (Vector) simulator.settledFiles.get(merchant);
			// The first ready entry is taken, so a later file with a shorter delay can go before
			// an earlier one: A ready at t+10 and B at t+0 means an RFR at t+1 gets B.
			for (int i = 0; files != null && i < files.size() && ri == null; i++)	{
				ResponseInfo file = (ResponseInfo) files.elementAt(i);
				if (file.getTimestampToService() <= timeNow)	{
					ri = file;
					// Removed under the lock, so each file answers exactly one RFR; the loop stops
					// here because ri is no longer null.
					files.removeElementAt(i);
				}
			}	// end for each settled file
		}	// end synchronized

		if (ri == null)	{
			output("No settlement file ready for presenter/submitter " + merchant + ", answering no data");
			ri = new ResponseInfo();
			ri.setRFR();
			// The "no" setting builds the no data packet, with no record bytes to wrap.
			ri.setResponseBytes(PaymentechTestcase.generateResponsePacket("no", null));
		}	// end if nothing ready

		// A file whose test case says not to respond is still used up by this request.
		if (ri.getResponseBytes() == null)	{
			output("No response to the RFR request per test case");
		}
		else {
			ri.setResponseSocket(tsocket);
			// The RFR delay counts from now; the timestamp from settle only decided when the file
			// became ready.
			ri.setTimestampToService(timeNow + PaymentechSimulator.defaultRFRResponseDelay * 1000L);
			queue(ri);
		}	// end else respond

		if (Trace.isAnyoneTracing()) {
			Trace.traceFunctionExit("Paymentech", METHOD_ANSWER_RFR);
		}
	}   // end answerRFR

	/*
	 * queue()
	 *	 hands a response to the SenderThread. Without KeepAlive the connection is dropped once the
	 *	 response has gone: the drop entry has the same time and comes after it in the vector.
	 */
	private void queue(ResponseInfo ri) {
		Vector	vResponseInfo = simulator.vOutstandingResponses;

		// The lock is held across both adds so the sender never sees the response without its drop
		// entry, and notify wakes a sender waiting on the vector.
		synchronized (vResponseInfo)	{
			vResponseInfo.addElement(ri);
			// The drop entry shares the response's socket and time, and its place after the
			// response makes it run second.
			if (!PaymentechSimulator.keepAlive())	{
				ResponseInfo drop = new ResponseInfo();
				drop.setResponseSocket(ri.getResponseSocket());
				drop.setDropConnectionAtServiceTime(true);
				drop.setTimestampToService(ri.getTimestampToService());
				vResponseInfo.addElement(drop);
			}	// end if not keep alive
			vResponseInfo.notify();
		}	// end synchronized
	}   // end queue

	/*
	 * isEOFRecord()
	 *	 true for the "EOFEOFEOF" record that ends a settlement file or an RFR request
	 */
	private static boolean isEOFRecord(byte[] record) {
		// The length check keeps records shorter than nine bytes from throwing.
		return record.length >= EOF_RECORD.length() && new String(record, 0, EOF_RECORD.length()).equals(EOF_RECORD);
	}   // end isEOFRecord

	/*
	 * merchantKey()
	 *	 the presenter and submitter IDs of a settlement file header or an RFR request, which both
	 *	 begin "PID=", presenter ID, password, "SID=", submitter ID, password
	 */
	private static String merchantKey(byte[] record) {
		// The key is 6 presenter bytes, a slash and 6 submitter bytes. A record under 30 bytes
		// throws StringIndexOutOfBoundsException, which serviceConnection catches as a
		// RuntimeException.
		return new String(record, 4, 6) + "/" + new String(record, 24, 6);
	}   // end merchantKey

	private void output(String message) {
		if (!PaymentechSimulator.quiet()) {
			// The thread name shows which receiver handled each message.
			System.out.println(Thread.currentThread().getName() + ": " + message);
		}
	}

	private void debugOutput(String message) {
		if (PaymentechSimulator.debug()) {
			output(message);
		}
	}

}   // end ReceiverThread class

/*
 * Runs the host side of the simulator, either in-process or from main. The constructor fixes the
 * port and directory and loads the static settings from JVM defines. start() loads the test
 * packages, binds the server socket and starts one daemon SenderThread and the receiver threads;
 * stop() reverses that. The ReceiverThreads share this object: they poll isRunning between
 * accepts, register connections in openConnections, park settled files in settledFiles and queue
 * responses on vOutstandingResponses, which the SenderThread was handed. The settings are static,
 * so every simulator in one JVM shares them.
 */
package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.framework.io.TypicalClientSocket;
import com.ibm.etill.framework.log.Trace;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Start class of the Paymentech host simulator. It loads the test packages, listens on the port,
 * starts the receiver threads that read the requests and one SenderThread that sends the queued
 * responses. Authorizations, settlement files and RFR requests all come in on the one port.
 *
 * From the command line every setting is a JVM define, for example
 *   java -DPort=19001 -DTestCaseDir=testpackages com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulator
 * Delays are in seconds, ServerTimeout in milliseconds. A test starts one in-process with
 * new PaymentechHostSimulator(0, dir), start(), getPort() and stop().
 */
public class PaymentechHostSimulator extends PaymentechSimulator {

    /**
     * Trace names for start and stop.
     */
    private static final String METHOD_START = "PaymentechHostSimulator.start()";
    private static final String METHOD_STOP  = "PaymentechHostSimulator.stop()";

    /**
     * Seconds after a settlement file arrives before an RFR gets its responses, unless a test case
     * of the file asks for a longer delay.
     */
    protected static int defaultBatchResponseDelay = 0;

    /**
     * The RFR responses of the settlement files, waiting for an RFR request. The key is the
     * presenter ID followed by the submitter ID; each entry is a Vector of RFR ResponseInfo
     * objects in the order the files came in, each with no socket yet and the time from which an
     * RFR may take it. Null response bytes mean the test case says not to respond.
     */
    protected Hashtable settledFiles = new Hashtable(20);

    /**
     * The client connections being read, so that stop() can close them.
     */
    protected Vector openConnections = new Vector(20);

    private int          port;
    private String       testCaseDir;
    /**
     * Volatile because the receiver threads read it without a lock while stop() clears it on
     * another thread.
     */
    private volatile boolean running = false;
    /**
     * Kept so stop() can join each receiver; stop() empties it, so a later start() builds a fresh
     * list.
     */
    private Vector       receivers   = new Vector(10);
    private SenderThread sender      = null;

    /**
     * Creates a simulator for the given port (0 picks a free one) and test case directory. The
     * other settings are read from the JVM defines.
     *
     * @param port int - the port to listen on.
     * @param testCaseDir String - the directory holding the TESTPACKAGE xml files.
     */
public PaymentechHostSimulator(int port, String testCaseDir) throws Exception {
    super();
    this.port = port;
    this.testCaseDir = testCaseDir;
    // The defines overwrite static fields, so they reach every simulator in the JVM, not only this
    // one; a bad value throws IllegalArgumentException out of the constructor.
    readJVMDefines();
}   // end of PaymentechHostSimulator constructor


    /**
     * Utility method for boolean argument access - used for JVM defines. A define given without a
     * value, such as -DQuiet, counts as true.
     *
     * @param  defineName - the property to locate
     * @param  defaultValue - returned when the property is not set
     *
     * @return boolean - the value of the property.
     *
     * @exception IllegalArgumentException thrown if the property is neither true nor false.
     */
protected static boolean getBooleanJVMDefine(String defineName, boolean defaultValue) {
    // Case is ignored, so "TRUE" and "False" both work, while other text such as "yes" prints the
    // error and throws.
    String theArg = System.getProperty(defineName);
    if (theArg == null) {
        return defaultValue;
    } else if (theArg.equals("") || theArg.equalsIgnoreCase("true")) {
        return true;
    } else if (theArg.equalsIgnoreCase("false")) {
        return false;
    } else {
        System.out.println(msgErrorStatic() + "Non-boolean -D" + defineName + " value specified");
        throw new IllegalArgumentException();
    }
}   // end of getBooleanJVMDefine() method

    /**
     * Gets the port the simulator is listening on, which tells a test the port picked for 0.
     *
     * @return int - the local port of the server socket.
     */
public int getPort() {
    // The socket is the one start() opens, so this only has meaning after start().
    return serverSocket.getLocalPort();
}   // end of getPort method

    /**
     * Tells the receiver threads whether to go on accepting connections.
     *
     * @return boolean - true from start() until stop().
     */
protected boolean isRunning() {
    return running;
}   // end of isRunning method

    /**
     * Starts the simulator from the JVM defines: Port, TestCaseDir and the settings that
     * readJVMDefines reads. Returns once it listens; the receiver threads keep it running.
     */
public static void main(String[] args) {
    String testCaseDir = System.getProperty(DEFINE_TESTCASE_DIR);
    // Without a directory there are no test cases to answer with, so the usage line is printed and
    // the JVM exits with status 1.
    if (testCaseDir == null) {
        System.out.println(msgErrorStatic() + "No -D" + DEFINE_TESTCASE_DIR + " specified");
        System.out.println("Usage: java -D" + DEFINE_PORT + "=port -D" + DEFINE_TESTCASE_DIR + "=dir"
            + " [-D" + DEFINE_RECEIVER_THREADS + "=n] [-D" + DEFINE_AUTH_DELAY + "=s] [-D" + DEFINE_RFR_RESPONSE_DELAY + "=s]"
            + " [-D" + DEFINE_BATCH_DELAY + "=s] [-D" + DEFINE_DROP_INACTIVE_CONN_AFTER_N_SECONDS + "=s]"
            + " [-D" + DEFINE_SERVER_TIMEOUT + "=ms] [-D" + DEFINE_KEEP_ALIVE + "=true|false] [-D" + DEFINE_QUIET
            + "=true|false] [-D" + DEFINE_DEBUG + "=true|false] " + PaymentechHostSimulator.class.getName());
        System.exit(1);
    }   // end of if no test case directory
    try {
        // NOT_DEFINED means no -DPort was given, and serverPort then keeps its value from the
        // parent class.
        int portDefine = getNonNegativeJVMDefine(DEFINE_PORT);
        if (portDefine != NOT_DEFINED) {
            serverPort = portDefine;
        }
        PaymentechHostSimulator simulator = new PaymentechHostSimulator(serverPort, testCaseDir);
        simulator.start();
    } catch (Exception e) {
        // the define helpers have already printed what was wrong
        if (!(e instanceof IllegalArgumentException)) {
            System.out.println(msgErrorStatic() + e);
        }
        System.exit(1);
    }   // end of try & catch
}   // end of main method

    /**
     * Sets the static settings from the JVM defines, keeping the current value of each define
     * that is not given. Port and TestCaseDir are the constructor's arguments.
     *
     * @exception IllegalArgumentException thrown for a define with a bad value.
     */
protected static void readJVMDefines() {
    int value = getNonNegativeJVMDefine(DEFINE_RECEIVER_THREADS);
    // A value of 0 is refused because with no receiver nothing would ever accept a connection.
    if (value == 0) {
        System.out.println(msgErrorStatic() + "-D" + DEFINE_RECEIVER_THREADS + " must be at least 1");
        throw new IllegalArgumentException();
    } else if (value != NOT_DEFINED) {
        receiverThreads = value;
    }
    value = getNonNegativeJVMDefine(DEFINE_AUTH_DELAY);
    if (value != NOT_DEFINED) {
        defaultAuthDelay = value;
    }
    value = getNonNegativeJVMDefine(DEFINE_RFR_RESPONSE_DELAY);
    if (value != NOT_DEFINED) {
        defaultRFRResponseDelay = value;
    }
    value = getNonNegativeJVMDefine(DEFINE_BATCH_DELAY);
    if (value != NOT_DEFINED) {
        defaultBatchResponseDelay = value;
    }
    // 0 keeps inactive connections open
    value = getNonNegativeJVMDefine(DEFINE_DROP_INACTIVE_CONN_AFTER_N_SECONDS);
    if (value != NOT_DEFINED) {
        dropInactiveConnectionAfterNSeconds = value;
    }
    // how long accept() waits before the receiver threads look at the running flag again
    value = getNonNegativeJVMDefine(DEFINE_SERVER_TIMEOUT);
    if (value != NOT_DEFINED) {
        serverTimeOut = value;
    }
    KEEPALIVE = getBooleanJVMDefine(DEFINE_KEEP_ALIVE, KEEPALIVE);
    QUIET     = getBooleanJVMDefine(DEFINE_QUIET, QUIET);
    DEBUG     = getBooleanJVMDefine(DEFINE_DEBUG, DEBUG);
}   // end of readJVMDefines() method

    /**
     * Loads the test packages, listens on the port and starts the sender and receiver threads.
     *
     * @exception IOException thrown if the test case directory cannot be read or the port cannot
     *            be listened on.
     */
public synchronized void start() throws IOException {
    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("Paymentech", METHOD_START);
    }

    // The packages are loaded before the port is bound, so a bad directory fails start() without
    // leaving a socket open.
    testPackages = loadTestPackages(testCaseDir);

    serverSocket = new ServerSocket(port);
    // The accept timeout is what lets an idle receiver notice stop(); with 0, accept would wait
    // until the socket is closed.
    serverSocket.setSoTimeout(serverTimeOut);
    // running must be true before the receivers start, since their loop ends as soon as
    // isRunning() is false.
    running = true;

    ThreadGroup threadGroup = new ThreadGroup("PaymentechHostSimulator");
    // SenderThread loops forever, so it is a daemon: it must not keep the JVM alive after stop()
    sender = new SenderThread(threadGroup, "Sender", vOutstandingResponses);
    sender.setDaemon(true);
    // Started before the receivers, so a response queued by the very first request already has a
    // thread to send it.
    sender.start();

    // Threads are named Receiver1 to ReceiverN, and ReceiverThread prints that name in front of
    // each message.
    for (int i = 1; i <= receiverThreads; i++) {
        ReceiverThread receiver = new ReceiverThread(threadGroup, "Receiver" + i, this);
        receivers.addElement(receiver);
        receiver.start();
    }   // end of for each receiver thread

    output("Listening on port " + getPort() + " with " + receiverThreads + " receiver threads, "
        + testPackages.size() + " test packages from " + testCaseDir);

    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("Paymentech", METHOD_START);
    }
}   // end of start method

    /**
     * Stops the simulator: closes the server socket and the client connections, waits for the
     * receiver threads to end and drops the responses not yet sent.
     */
public void stop() {
    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionEntry("Paymentech", METHOD_STOP);
    }

    // Cleared first, so the IOException that closing the socket causes in accept() is taken as the
    // stop and not reported.
    running = false;
    try {
        if (serverSocket != null) {
            serverSocket.close();
        }
    } catch (IOException ioe) {
        output("Caught exception closing the server socket: " + ioe);
    }   // end of try & catch

    // a receiver blocked reading a connection ends when its socket is closed
    Vector connections = (Vector) openConnections.clone();
    for (Enumeration e = connections.elements(); e.hasMoreElements(); ) {
        ((TypicalClientSocket) e.nextElement()).close();
    }

    for (Enumeration e = receivers.elements(); e.hasMoreElements(); ) {
        // Each join waits up to 5 seconds, so with 4 stuck receivers stop() can take 20 seconds; a
        // thread still running after that is left running.
        try {
            ((Thread) e.nextElement()).join(5000);
        } catch (InterruptedException ie) {
            output("Waiting for a receiver thread has been interrupted: " + ie);
        }   // end of try & catch
    }   // end of for each receiver thread
    receivers.removeAllElements();

    // the sender finds nothing left to send and waits for good
    synchronized (vOutstandingResponses) {
        // This runs under the vector's own lock, the one queue() takes, so no entry is half added
        // while the queue is emptied.
        vOutstandingResponses.removeAllElements();
    }
    output("Simulator stopped");

    if (Trace.isAnyoneTracing()) {
        Trace.traceFunctionExit("Paymentech", METHOD_STOP);
    }
}   // end of stop method


}   // end of PaymentechHostSimulator class

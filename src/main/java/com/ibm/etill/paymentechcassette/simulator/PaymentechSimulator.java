package com.ibm.etill.paymentechcassette.simulator;

import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Shared settings and helpers for the Paymentech host simulator. The DEFINE_ constants name JVM -D
 * properties, and the static fields next to them hold the values used when a define is not given.
 */
public class PaymentechSimulator implements PaymentechFormatConstants {

    protected static final String DEFINE_KEEP_ALIVE = "KeepAlive";
    protected static final String DEFINE_QUIET      = "Quiet";
    protected static final String DEFINE_DEBUG      = "Debug";

    /**
     * QUIET wins over DEBUG: debug text goes through output(), which drops it when QUIET is set.
     */
    protected static boolean QUIET     = false;          // allow no output
    protected static boolean DEBUG     = true;          // allow 'debug' output
    protected static boolean KEEPALIVE = true;

    // returned when a JVM define is not set
    protected static final int    NOT_DEFINED = -100000;

    protected static final String DEFINE_TESTCASE_DIR                      = "TestCaseDir";
    protected static final String DEFINE_RECEIVER_THREADS                  = "ReceiverThreads";
    protected static final String DEFINE_PORT                              = "Port";
    protected static final String DEFINE_AUTH_DELAY                        = "AuthDelay";
    protected static final String DEFINE_RFR_RESPONSE_DELAY                = "RFRResponseDelay";
    protected static final String DEFINE_BATCH_DELAY                       = "BatchResponseDelay";
    protected static final String DEFINE_DROP_INACTIVE_CONN_AFTER_N_SECONDS= "DropInactiveConnectionAfterNSeconds";
    protected static final String DEFINE_SERVER_TIMEOUT                    = "ServerTimeout";

    protected static final String FILESEPARATOR = System.getProperty("file.separator");

    protected static int receiverThreads = 10;  // number of receiver threads

    protected static int    serverPort                = 1234;          // port that the server is listening on

    protected static int defaultAuthDelay          =    0;              // no delay
    protected static int defaultRFRResponseDelay   =    0;              // no delay

    protected static int dropInactiveConnectionAfterNSeconds = 120;

    protected static int serverTimeOut = 30000; // 30 sec

    protected Hashtable    testPackages           = null;

    protected ServerSocket    serverSocket        = null;

    protected Vector vOutstandingResponses = new Vector(100);

public PaymentechSimulator() throws Exception {
    super();
}   // end of PaymentechSimulator() NoArg constructor method


    /**
     * Tells whether debug output is enabled.
     *
     * @return boolean - the DEBUG flag.
     */
protected static boolean debug() {
    return DEBUG;
}   // end of debug method

    /**
     * Method used to direct where debug output sent to.
     * Not expected to be used in 'production' code after testing complete.
     *
     * @param theString String - the string to output to the console.
     */
protected void debugOutput(String theString) {
    // Routed through output(), so debug text also respects QUIET and gets the thread-name prefix.
    if (DEBUG) {
        output(theString);
    }   // end of if more debug
}   // end of debugOutput method

    /**
     * Method used to direct where debug output sent to.
     * Not expected to be used in 'production' code after testing complete.
     *
     * @param theString String, the string to output without a new line.
     */
protected void debugOutputBare(String theString) {
    // Writes without a newline or thread prefix and bypasses output(), so it has to check QUIET
    // itself.
    if (DEBUG && !QUIET) {
        System.out.print(theString);
    }   // end of if more debug
}   // end of debugOutputBare method

    /**
     * Walks th testPackages hashtable of testPackage Hashbtable objects.
     * In each testPackage Hashtable object it locates the PaymentechTestcase.
     *
     * @param  packages - the hashtable of testPackage hashtables.
     * @param  request - the raw request bytes from the protocol side.
     *
     * @return PaymentechTestcase - the Testcase obj from the xml where the data
     *                              in the testcase matches the data in the
     *                              request 'tokens'.
     */
public static PaymentechTestcase findTestcase(Hashtable packages, byte[] request) {
    PaymentechTestcase testcase = PaymentechTestcase.locateTestcase(packages, request);
    if (testcase == null) {
        // fall back to the default testcase
        testcase = PaymentechTestcase.locateTestcase(packages, "0", "0");
    }   // end of if the testcase wasn't located
    // Still null when the request matches nothing and the "0","0" lookup also finds nothing;
    // callers must handle null.
    return testcase;
}   // end of findTestcase() method


    /**
     * Utility method for integer argument access - used for JVM defines.
     *
     * @param  defineName - the property to locate
     *
     * @return int - NOT_DEFINED if the property is not set,
     *               otherwise the integer value.
     *
     * @exception IllegalArgumentException throw if the property is not an integer.
     */
protected static int getIntJVMDefine(String defineName) {
    // Unset gives NOT_DEFINED, so a property set to exactly -100000 cannot be told apart from an
    // unset one. Non-integer text such as "abc" or "" prints an error and throws.
    String theArg = System.getProperty(defineName);
    if (theArg != null) {
        try {
            return Integer.parseInt(theArg);
        } catch (NumberFormatException nfe) {
            System.out.println(msgErrorStatic() + "NonInteger -D" + defineName + " value specified");
            throw new IllegalArgumentException();
        }
    } else {
        return NOT_DEFINED;
    }
}   // end of getIntJVMDefine() method

    /**
     * Utility method for integer argument access - used for JVM defines.
     * Same as getIntJVMDefine but will not allow negative values.
     *
     * @param  defineName - the property to locate
     *
     * @return int - NOT_DEFINED if the property is not set,
     *               otherwise the non-negative integer value.
     *
     * @exception IllegalArgumentException thrown if the propert is not an integer or is negative.
     */
protected static int getNonNegativeJVMDefine(String defineName) {
    int propertyVal = getIntJVMDefine(defineName);
    // NOT_DEFINED is itself negative, so it is excluded here and passed through unchanged; zero is
    // accepted.
    if (propertyVal != NOT_DEFINED && propertyVal < 0) {
        System.out.println(msgErrorStatic() + "Negative -D" + defineName + " value specified");
        throw new IllegalArgumentException();
    } else {
        return propertyVal;
    }
}   // end of getNonNegativeJVMDefine() method

/**
 * Formats one byte value 0..255 as two lowercase hex digits, e.g. 10 -> "0a", 255 -> "ff".
 * Out-of-range input returns a message string instead of throwing, so the result is not always two
 * characters.
 */
public static String intToHex(int aByteValueAsInt) {
    if ((aByteValueAsInt < 0) || (aByteValueAsInt > 255)) {
        return "illegal value to convert to hex:" + aByteValueAsInt;
    } else {
        return (aByteValueAsInt < 16 ? "0" : "") + Integer.toHexString(aByteValueAsInt);
    }   // end of if proper parameter, either return or error
}   // end of intToHex method

    /**
     * Tells whether connections are kept alive.
     *
     * @return boolean - the KEEPALIVE flag.
     */
protected static boolean keepAlive() {
    return KEEPALIVE;
}   // end of keepAlive method

    /**
     * Walks the testcases directory and loads up the Testcase objects for every xml file
     * in the directory.  The file name is used as the id of the testpackage.
     *
     * @param String testCaseDir - The directory where the xml test cases files reside.
     *
     * @return Hashtable - a hashtable of Testpackage Hashtables.  Each of those Testpackage
     *                     Hashtables in turn containes all of the PaymentechTestcase objects
     *                     that were in the xml file. The outer hashtable's key is a testPackage
     *                     id and its contents are the Testcases.
     * @throws FileNotFoundException
     */
public static Hashtable loadTestPackages(String testCaseDir) throws FileNotFoundException {

    Hashtable packages = new Hashtable(50);

    // filter for just xml files
    // since we will be reading them with a docbuilder
    File dir = new File(testCaseDir);
    // The suffix match is case-sensitive, so "a.XML" is skipped.
    File[] files = dir.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name)
        {
           return name.endsWith(".xml");
        }
     }
    );

    // listFiles gives null when the path is not a directory or cannot be read. A readable
    // directory with no XML files gives an empty array and an empty table instead.
    if (files == null) {
        throw new FileNotFoundException("Unable to find XML files in the test directory " + testCaseDir);
    }

    for (int i=0; i < files.length; i++) {
        String fileName = files[i].getName();
        // readTestPackage never throws. A file that fails to parse is still registered, with an
        // empty table, and the success line is still printed.
        Hashtable testPackage = readTestPackage(files[i]);
        // name of file containing the package will be used as an id for the package
        String packageID = fileName.substring(0, fileName.lastIndexOf(".xml"));
        packages.put(packageID, testPackage);
        System.out.println("Successfully loaded:  " + fileName);
    }
    return packages;
}   // end of loadTestPackages() method


    /**
     * Utility method for error message building.
     *
     * @return String - the header - used for static output referencing server errors.
     */
protected static String msgErrorStatic() {
    return "PaymentechHostSimulator Error: ";
}   // end of msgErrorStatic method

    /**
     * Builds up the header for each output message so it's easy to identify what thread
     * was logging a message.
     *
     * @return String - the message prefix with the thread name
     */
protected String msgHeaderThread() {
    return Thread.currentThread().getName() + ": ";
}   // end of msgHeaderThread method

    /**
     * Prints a line prefixed with the thread name unless QUIET is set.
     *
     * @param theString String, the string to output.
     */
protected void output(String theString) {
    if (!QUIET) {
        System.out.println(msgHeaderThread() + theString);
    }   // end of if more debug
}   // end of output method


    /**
     * Tells whether all output is suppressed.
     *
     * @return boolean - the QUIET flag.
     */
protected static boolean quiet() {
    return QUIET;
}   // end of quiet method

    /**
     * Read an xml file, load up the testcase objects into the testPackage Hashtable
     *
     * @param File tstPkg - the xml file to parse with the test cases.  These test cases will be
     *                      loaded and used to create a response for the Paymentech simulator to send back
     *                      in relationship to a thrown in request 'token'.
     * @return Hashtable - the testPackage hashtable containing all of the Testcase objects to respond
     *                     in accordance to the inserted request 'token'.
     */
private static Hashtable readTestPackage(File tstPkg) {
    Hashtable testPackage = new Hashtable(50);
        // Every failure is printed and swallowed, so the caller always gets a table, possibly
        // empty. Catch order matters: FileNotFoundException and SAXParseException are subclasses
        // of the exceptions caught after them.
        try {
            // The parser opens the file from its URI and closes it when the parse ends.
            InputSource xmlSrc = new InputSource(tstPkg.toURI().toString());
            DocumentBuilderFactory bldrFactory = DocumentBuilderFactory.newInstance();
            // no validation - just traverse the elements
            bldrFactory.setValidating(false);
            // With both entity features off, the parser does not load external entity content. A
            // parser that lacks either feature throws here, and the file then loads as an empty
            // package.
            bldrFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            bldrFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            Document doc = bldrFactory.newDocumentBuilder().parse(xmlSrc);

            DocumentType docType = doc.getDoctype();
            // The DOCTYPE name is compared case-insensitively. A missing DOCTYPE or any other name
            // is reported, and the package stays empty.
            if (docType == null || docType.getName() == null || !docType.getName().equalsIgnoreCase("TESTPACKAGE")) {
                System.out.println("ERROR - File " + tstPkg.getAbsolutePath() + " file does not specify a DOCTYPE of 'TESTPACKAGE'.");
            } else {

                NodeList testcases = doc.getElementsByTagName("TESTCASE");
                int len = testcases.getLength();

                for (int i=0; i < len; i++) {
                    Element testcase = (Element) testcases.item(i);
                    String amount = testcase.getAttribute("amount");
                    PaymentechTestcase rsp = new PaymentechTestcase(testcase);
                    // Test cases are keyed by their amount attribute. A later TESTCASE with the
                    // same amount replaces the earlier one, and a missing attribute gives the key
                    // "".
                    testPackage.put(amount, rsp);
                }
            }
        } catch (FileNotFoundException fnfe) {
            System.out.println("ERROR - file could not be found:  " + fnfe);
        } catch (IOException ioe) {
           System.out.println("ERROR - parsing file:  " + ioe);
        } catch (SAXParseException spe) {
           System.out.println("ERROR - parsing file: " + spe.toString() + "' (line '" +  spe.getLineNumber());
        } catch (SAXException e) {
           System.out.println("ERROR - file is not well-formed or the dtd could not be found:  " + e);
        }catch(Exception ex) {
            ex.printStackTrace();
            System.out.println("ERROR - Any Exception:  " + ex);
        }     
        
        return testPackage;
}   // end of readTestPackage() static method


}   // end of PaymentechSimulator class

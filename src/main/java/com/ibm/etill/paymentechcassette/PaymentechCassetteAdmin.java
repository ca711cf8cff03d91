/*
 * Keeps one in-memory copy of the Paymentech cassette configuration row: online and batch host
 * addresses and ports, read timeout, retry and attempt settings, RFR settings, and a merchant
 * order counter stored in the Growth1 column. initializeClass builds the singleton, whose
 * constructor loads the row through retrieveObject, then attaches the framework CassetteAdmin for
 * "Paymentech". modifyObject copies supplied protocol keywords into the fields, and
 * nextMerchantOrderNumber advances the counter; both add the object to the thread's commit-point
 * update list, and updateRecord is the Archivable method that writes every field back. Create and
 * delete requests are refused with an exception because the row is only ever updated.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * The PaymentechCassetteAdmin has methods for storing and retrieving
 * the configuration information in the database
 * and for parsing a Modify request.
 */
public class PaymentechCassetteAdmin
	implements PaymentAPIConstants, PaymentechConstants, PaymentechReturnCodes, Archivable
{
	private static String Copyright() {
	return " Licensed Materials - Property of IBM "
		+ "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved. "
		+ "  US Government Users Restricted Rights - Use, duplication or "
		+ " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

	/**
	 * The single shared instance; it stays null until initializeClass succeeds, so obtainObject
	 * returns null before that call.
	 */
	private static PaymentechCassetteAdmin cassetteAdmin = null;
	/**
	 * Set by initializeClass only after construction; modifyObject calls setPending on it, so
	 * modifyObject needs initializeClass to have run first.
	 */
	CassetteAdmin frameworkCassetteAdmin = null;

	protected static void initializeClass()
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.initializeClass()");
		}

		// Only the first call constructs the object and reads the database; later calls reuse the
		// existing instance but still refresh the framework admin reference.
		if (cassetteAdmin == null)
		{
			cassetteAdmin = new PaymentechCassetteAdmin();
		}

		cassetteAdmin.frameworkCassetteAdmin = Admin.getCassetteAdminObject("Paymentech");

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.initializeClass()");
		}	}

	private PaymentechCassetteAdmin()
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.PaymentechCassetteAdmin()");
		}
		// If retrieveObject throws, the constructor does not complete, the assignment in
		// initializeClass never happens, and cassetteAdmin stays null.
		retrieveObject();
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.PaymentechCassetteAdmin()");
		}
	}

	protected static PaymentechCassetteAdmin obtainObject()
	{
		return cassetteAdmin;
	}

	protected void modifyObject(AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
	throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.modifyObject");
		}

		// An empty keyword table skips every setter and setPending, but the object is still added
		// to the update list below.
		Enumeration keys = protocolKeywords.keys();

		if(keys.hasMoreElements())
		{

			// Each keyword that is absent leaves its field unchanged; for example, a request
			// carrying only $READTIMEOUT=30 changes readTimeout from 10 to 30 and keeps every
			// other setting.
			String onlineIPAddr = (String) protocolKeywords.get("$ONLINEIPADDRESS");
			Integer onlinePort = (Integer) protocolKeywords.get("$ONLINEPORTNUMBER");
			String batchIPAddr = (String) protocolKeywords.get("$BATCHIPADDRESS");
			Integer batchPort = (Integer) protocolKeywords.get("$BATCHPORTNUMBER");
			Integer readTimeout = (Integer) protocolKeywords.get("$READTIMEOUT");
			Integer maxRetries = (Integer) protocolKeywords.get("$MAXRETRIES");
			Integer attemptInterval = (Integer) protocolKeywords.get("$ATTEMPTINTERVAL");
			Integer maxAttempts = (Integer) protocolKeywords.get("$MAXATTEMPTS");
			Integer rfrDelayTime = (Integer) protocolKeywords.get("$RFRDELAYTIME");
			Integer rfrAttempts = (Integer) protocolKeywords.get("$RFRATTEMPTS");

			if(onlineIPAddr != null)
			{
				setOnlineIPAddress(onlineIPAddr);
			}

			if(onlinePort != null)
			{
				setOnlinePortNumber(onlinePort.intValue());
			}

			if(batchIPAddr != null)
			{
				setBatchIPAddress(batchIPAddr);
			}

			if(batchPort != null)
			{
				setBatchPortNumber(batchPort.intValue());
			}

			if(readTimeout !=null)
			{
				setReadTimeout(readTimeout.intValue());
			}

			if(maxRetries != null)
			{
				setMaxRetries(maxRetries.intValue());
			}

			if(attemptInterval != null)
			{
				setAttemptInterval(attemptInterval.intValue());
			}

			if(maxAttempts  != null)
			{
				setMaxAttempts(maxAttempts.intValue());
			}
	
			if(rfrDelayTime != null)
			{
				setRFRDelayTime(rfrDelayTime.intValue());
			}

			if(rfrAttempts != null)
			{
				setRFRAttempts(rfrAttempts.intValue());
			}

			// Marks the framework admin as having pending changes; this happens only when at least
			// one keyword was supplied.
			frameworkCassetteAdmin.setPending(true);
		}
		
		// Registration happens on every modify, so even an empty request leads to the current
		// values being written back through updateRecord.
		Supervisor.getThreadCommitPoint().addToUpdateList(this);

		response.setReturnCodes((short) 0, (short) 0);

		if (Trace.isAnyoneTracing())
		{
			Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.modifyObject");
		}
	}

    //Variables to hold reference data.
    private String onlineIPAddress = null;
    /**
     * These defaults survive only when the configuration table has no row; otherwise
     * retrieveObject overwrites all of them.
     */
    private int onlinePortNumber = 0;
    private String batchIPAddress = null;
    private int batchPortNumber = 0;
    private int readTimeout = 10;
    private int maxRetries = 3;
    private int attemptInterval = 300;
    private int maxAttempts = 3;
    private int rfrDelayTime = 10;
    private int rfrAttempts = 3;
    /**
     * Starts at 0 unless loaded from Growth1, so with no stored row the first number handed out is
     * "00000001".
     */
    private int merchantOrderNumber;

    // **********************Setter Operations****************************

    public void setOnlineIPAddress(String value)
    {
	onlineIPAddress = value;
    }

    public void setOnlinePortNumber(int value)
    {
	onlinePortNumber = value;
    }

    public void setBatchIPAddress(String value)
    {
	batchIPAddress = value;
    }

    public void setBatchPortNumber(int value)
    {
	batchPortNumber = value;
    }

    public void setReadTimeout(int value)
    {
	readTimeout = value;
    }

    public void setMaxRetries(int value)
    {
	maxRetries = value;
    }

    public void setAttemptInterval(int value)
    {
	attemptInterval = value;
    }

    public void setMaxAttempts(int value)
    {
	maxAttempts = value;
    }

    public void setRFRDelayTime(int value)
    {
	rfrDelayTime = value;
    }

    public void setRFRAttempts(int value)
    {
	rfrAttempts = value;
    }


    // **********************Getter Operations****************************

    public String onlineIPAddress()
    {
	return onlineIPAddress;
    }

    public int onlinePortNumber()
    {
	return onlinePortNumber;
    }

    public String batchIPAddress()
    {
	return batchIPAddress;
    }

    public int batchPortNumber()
    {
	return batchPortNumber;
    }

    public int readTimeout()
    {
	return readTimeout;
    }

    public int maxRetries()
    {
	return maxRetries;
    }

    public int attemptInterval()
    {
	return attemptInterval;
    }

    public int maxAttempts()
    {
	return maxAttempts;
    }

    public int rfrDelayTime()
    {
	return rfrDelayTime;
    }

    public int rfrAttempts()
    {
	return rfrAttempts;
    }


    // **********************ETillArchive methods************************

    public void createRecord(Connection conn) throws ETillAbortOperation
    {
	// The configuration row is expected to exist already; this object only reads and updates it.
	throw new ETillCassetteException("Cassette objects should never be created!");
    }

    //SQL strings for the update operations.
    private static String sqlUpdate = new StringBuffer
	("UPDATE ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append(TBL_CASSETTE_CFG).append(" SET ")
	.append("OnlineIPAddr").append("=?, ")
	.append("OnlinePortNum").append("=?, ")
	.append("BatchIPAddr").append("=?, ")
	.append("BatchPortNum").append("=?, ")
        .append("ReadTimeout").append("=?, ")
        .append("MaxRetries").append("=?, ")
        .append("AttemptInterval").append("=?, ")
	.append("MaxAttempts").append("=?, ")
        .append("RFRDelayTime").append("=?, ")
        .append("RFRAttempts").append("=?, ")
        .append("Growth1").append("=?")
	.toString();


    /**
     * Binds eleven parameters to sqlUpdate, which has no WHERE clause and so updates every row;
     * this relies on the single-row rule that retrieveObject checks. Growth1 receives the merchant
     * order counter.
     */
    public void updateRecord(Connection conn) throws ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	{
		Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.updateRecord");
	}

	try
	{
	    // Create a statement to execute the update operation
	    PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);

	    // Clear the parameters
	    pstmt.clearParameters();

	    // Add the parameters to the update statement
	    int index = 1;

	    // JDBC parameters are numbered from 1, and each index++ must follow the SET list order in
	    // sqlUpdate; reordering either side writes values into the wrong columns.
	    ETillArchive.addString(onlineIPAddress, pstmt, index++);
	    ETillArchive.addInteger(new Integer(onlinePortNumber), pstmt, index++);
	    ETillArchive.addString(batchIPAddress, pstmt, index++);
	    ETillArchive.addInteger(new Integer(batchPortNumber), pstmt, index++);
	    ETillArchive.addInteger(new Integer(readTimeout), pstmt, index++);
	    ETillArchive.addInteger(new Integer(maxRetries), pstmt, index++);
	    ETillArchive.addInteger(new Integer(attemptInterval), pstmt, index++);
	    ETillArchive.addInteger(new Integer(maxAttempts), pstmt, index++);
	    ETillArchive.addInteger(new Integer(rfrDelayTime), pstmt, index++);
	    ETillArchive.addInteger(new Integer(rfrAttempts), pstmt, index++);
	    ETillArchive.addInteger(new Integer(merchantOrderNumber), pstmt, index++);

            if (Trace.isAnyoneTracing())
            {
              // The traced values come from toString, which leaves out the merchant order counter
              // even though it is written.
              Trace.traceDatabaseWrite("Paymentech", sqlUpdate + "\n" + toString());
            }

	    pstmt.executeUpdate();
	    pstmt.close();
	}
	catch (SQLException exception)
	{
		if (Trace.isAnyoneTracing())
		{
			Trace.traceErrorOccurred("Paymentech", "PaymentechCassetteAdmin SQLException caught.\n" + "\tPRC = 14\n" + "\tSRC = 27001");
		}

	    // The SQLException is logged and turned into an ETillAbortOperation with primary code 14
	    // and the update-failure secondary code, the same codes named in the trace text above.
	    ErrorLog.logError("Paymentech", MSG_CASSETTE_ADMIN_UPDATE_SQL_FAILURE, exception, exception.toString());
	    throw new ETillAbortOperation((short) 14, SRC_CASSETTE_ADMIN_UPDATE_SQL_FAILURE);
	}

	if (Trace.isAnyoneTracing())
	{
		Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.updateRecord");
	}
    }

    public void deleteRecord(Connection conn) throws ETillAbortOperation
    {
	// Deleting the configuration row is refused just as creating one is.
	throw new ETillCassetteException("Cassette objects should never be deleted!");
    }



    // *********Implementation of Instance & Class methods here*********

    //Reads the cassette configuration from the database.
    private void retrieveObject() throws ETillInitException
    {
	if (Trace.isAnyoneTracing())
	{
		Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.retrieveObject");
	}

	// Selects every column, and the reads below pick columns by name, so column order in the table
	// does not matter.
	String sqlRetrieve = new StringBuffer("SELECT * FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append(TBL_CASSETTE_CFG).toString();

	try
	{
	    // Create the database connection object.
	    ETillArchive database = new ETillArchive();

	    try
	    {
		// Read the entry in the table. It holds the
		// parameters for initializing this cassette.
		ResultSet rs = database.beginQuery(sqlRetrieve);
		// Only the first row is read; if the table is empty the field defaults are kept and no
		// error is raised.
		if (rs.next())
		{
		    onlineIPAddress = ETillArchive.readString(rs, "OnlineIPAddr");
		    onlinePortNumber = ETillArchive.readInteger(rs, "OnlinePortNum");
		    batchIPAddress = ETillArchive.readString(rs, "BatchIPAddr");
		    batchPortNumber = ETillArchive.readInteger(rs, "BatchPortNum");
		    readTimeout = ETillArchive.readInteger(rs, "ReadTimeout");
		    maxRetries = ETillArchive.readInteger(rs, "MaxRetries");
		    attemptInterval = ETillArchive.readInteger(rs, "AttemptInterval");
		    maxAttempts = ETillArchive.readInteger(rs, "MaxAttempts");
		    rfrDelayTime = ETillArchive.readInteger(rs, "RFRDelayTime");
		    rfrAttempts = ETillArchive.readInteger(rs, "RFRAttempts");
		    merchantOrderNumber = ETillArchive.readInteger(rs, "Growth1");

                    if (Trace.isAnyoneTracing())
                    {
                      Trace.traceDatabaseRead("Paymentech", sqlRetrieve + "\n" + toString());
                    }
		}

		// A second row breaks the single-row rule that updateRecord depends on, so initialization
		// fails rather than choosing one row.
		if (rs.next())
		{
		    //Multiple entries in the Cassette configuration table.
		    //Invariant has been violated!
              	    throw new ETillCassetteException
			("Violated invariant - multiple entries in Paymentech Cassette configuration table");
              }
	    }
	    finally
	    {
		// Runs on normal completion, on the invariant exception and on an SQLException, so the
		// query is always ended.
		database.endQuery();
	    }
	}
	catch (SQLException e)
	{
	    ErrorLog.logError("Paymentech", MSG_CASSETTE_ADMIN_SELECT_SQL_FAILURE, e, e.toString());
	    // Read failures surface as an initialization exception, which aborts construction of the
	    // singleton.
	    throw new ETillInitException("SQL exception while reading " + PaymentechConstants.TBL_CASSETTE_CFG, 0);
	}

	if (Trace.isAnyoneTracing())
	{
		Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.retrieveObject");
	}
    }

    /**
 	*Accepts the Modify request and sets successful return codes.
 	*@param request the AdminRequest instance
 	*@param response the APIResponse instance
 	*/
    public static void validateModifyRequest(AdminRequest request, APIResponse response) throws ETillAbortOperation
    {
	if (Trace.isAnyoneTracing())
	{
		Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.validateModifyRequest()");
	}

	// No field of the request is examined; every Modify request is accepted here, and the keywords
	// are applied later by modifyObject.
	response.setReturnCodes((short) 0, (short) 0);

	if (Trace.isAnyoneTracing())
	{
		Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.validateModifyRequest()");
	}
    }

    /**
     * Synchronized so that concurrent threads never receive the same number or lose an increment
     * of the shared counter.
     */
    public synchronized String nextMerchantOrderNumber()
    {
	if (Trace.isAnyoneTracing())
	{
		Trace.traceFunctionEntry("Paymentech", "PaymentechCassetteAdmin.nextMerchantOrderNumber()");
	}

	// Wraps the counter so that numbers cycle from 1 to 99999999 and always fit in eight digits;
	// at 99999999 it is reset to 0 and the increment below gives 1.
	if (merchantOrderNumber == 99999999)
	{
		merchantOrderNumber = 0;
	}

	++merchantOrderNumber;

	String merOrderNum = new Integer(merchantOrderNumber).toString();

	// Left-pads with zeros to eight characters; for example, 42 becomes "00000042".
	while (merOrderNum.length() < 8)
	{
		merOrderNum = "0" + merOrderNum;
	}

	// Adds the object to the current thread's commit-point update list so that the advanced
	// counter is written to Growth1 through updateRecord.
	Supervisor.getThreadCommitPoint().addToUpdateList(this);

	if (Trace.isAnyoneTracing())
	{
		Trace.traceFunctionExit("Paymentech", "PaymentechCassetteAdmin.nextMerchantOrderNumber()");
	}

	return merOrderNum;
    }

    /**
     * Used for database read and write traces; the merchant order counter is not included.
     */
    public String toString()
    {
        return
         new StringBuffer
          ("OnlineIPAddress = ").append(onlineIPAddress).append("\n")
         .append("OnlinePortNumber= ").append(onlinePortNumber).append("\n")
         .append("BatchIPAddress = ").append(batchIPAddress).append("\n")
         .append("BatchPortNumber = ").append(batchPortNumber).append("\n")
         .append("ReadTimeout = ").append(readTimeout).append("\n")
         .append("MaxRetries = ").append(maxRetries).append("\n")
         .append("AttemptInterval = ").append(attemptInterval).append("\n")
     	 .append("MaxAttempts = ").append(maxAttempts).append("\n")
         .append("RFRDelayTime = ").append(rfrDelayTime).append("\n")
         .append("RFRAttempts = ").append(rfrAttempts).append("\n")
         .toString();
    }

}

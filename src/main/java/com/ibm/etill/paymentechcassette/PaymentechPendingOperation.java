package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.BatchRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/** This class stores information about an unanswered request sent by the
  * cassette to the remote host.
  */
public class PaymentechPendingOperation implements PaymentechConstants, Archivable
{
	/**
	 * remoteKey names the binary field that holds the serialized request; createRecord sets it and
	 * the database constructor reads through it.
	 */
	private String merchantNumber         = null,  // cassette-assigned operation specifiers
	accountNumber        = null,
	orderNumber          = null,
	transactionNumber    = null,
	batchNumber          = null,
	uniqueKey            = null,

	remoteKey            = null;  // key for readBinaryField to get request from, if needed
	private short numberOfRetries     = 0;     // retry information, for resuming work
	private short lastCondition       = CONDITION_NO_RESPONSE;
	private Timestamp timeLastRetried = null;
	private APIRequest apiRequest     = null;  // copy of operation to be retried
	private boolean rfrOperation      = false; // is this an RFR operation?

	/**
	 * Shared by all instances and keyed by uniqueKey. createRecord and retrieveRecords add
	 * entries, and deleteRecord removes them.
	 */
	private static Hashtable pendingOpCollection = new Hashtable();  // cached records
	/**
	 * Maps uniqueKey to the timer entry queued by createPendingWorkItem, createRFRWorkItem or
	 * retrieveRecords, so
	 * removePendingWorkItem can take it off the timer queue.
	 */
	private static Hashtable workItems           = new Hashtable();

	/** Constructor initializes resource storage with the parameters,
	  * assigns a unique key and initializes other fields.
	  */
	public PaymentechPendingOperation(String merchantNumber, String accountNumber, String orderNumber,
		                               String transactionNumber, APIRequest apiRequest) throws ETillAbortOperation
	{
		// check that orderNumber is not null
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.PaymentechPendingOperation");
		// An order-type operation needs an order number. Its batch number stays null, so
		// createRecord writes no BatchNumber column for it.
		if (orderNumber == null)
			throw new ETillCassetteException("PaymentechPendingOperation: Illegal null parm");

		// init rest of fields
		init(merchantNumber, accountNumber, apiRequest);

		// initialize pending operation specific fields
		this.orderNumber = orderNumber;
		this.transactionNumber = transactionNumber;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.PaymentechPendingOperation");
	}

	/** Constructor initializes resource storage with the parameters,
	  * assigns a unique key and initializes other fields.
	  */
	public PaymentechPendingOperation(String merchantNumber, String accountNumber, String batchNumber, boolean isRFROperation, APIRequest apiRequest)
		throws ETillAbortOperation
	{
		// check that batchNumber is not null
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.PaymentechPendingOperation");
		// A batch-type operation needs a batch number. Its order and transaction numbers stay
		// null, so createRecord writes neither column.
		if (batchNumber == null)
			throw new ETillCassetteException("PaymentechPendingOperation: Illegal null parm");

		// init rest of fields
		init(merchantNumber, accountNumber, apiRequest);

		// initialize pending operation specific fields
		this.batchNumber = batchNumber;
		this.rfrOperation = isRFROperation;
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.PaymentechPendingOperation");
	}

	/** Initializes the common fields and assigns a unique key.
	  */
	private void init(String merchantNumber, String accountNumber, APIRequest apiRequest) throws ETillAbortOperation
	{
		// check that merchantNumber and apiRequest are not null
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.init");
		// Account number may be null; merchant number and request may not.
		if ((merchantNumber == null)   ||
		(apiRequest == null))
			throw new ETillCassetteException("PaymentechPendingOperation: Illegal null parm");

		// set parms
		this.merchantNumber     = merchantNumber;
		this.accountNumber      = accountNumber;
		// Each new operation gets a fresh key, while the database constructor keeps the stored key
		// so cache and table entries stay matched.
		this.uniqueKey          = Supervisor.getUniqueKey();
		this.numberOfRetries    = 0;
		this.lastCondition      = CONDITION_NO_RESPONSE;
		// The retry clock starts at creation, so a never-retried operation reloaded later is timed
		// from its creation.
		this.timeLastRetried    = getTimestamp(System.currentTimeMillis());
		this.apiRequest         = apiRequest;
		// The remote key is assigned only when createRecord stores the serialized request.
		this.remoteKey          = null;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.init");
	}

	/** Constructor reloads the parameters from the database, bypassing the key
	  * assignment.
	  */
	private PaymentechPendingOperation(String merchantNumber,
		                                String accountNumber,
                                      String orderNumber,
                                      String transactionNumber,
                                      String batchNumber,
	                                   String uniqueKey,
                                      Timestamp timeLastRetried,
                                      short numberOfRetries,
                                      short lastCondition,
                                      String remoteKey,
	                                   boolean isRFROperation)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.PaymentechPendingOperation(fromDB)");

		this.merchantNumber     = merchantNumber;
		this.accountNumber      = accountNumber;
		this.orderNumber        = orderNumber;
		this.transactionNumber  = transactionNumber;
		this.batchNumber        = batchNumber;
		this.uniqueKey          = uniqueKey;
		this.timeLastRetried    = timeLastRetried;
		this.numberOfRetries    = numberOfRetries;
		this.lastCondition      = lastCondition;
		this.remoteKey          = remoteKey;
		this.rfrOperation       = isRFROperation;

		// init the apiRequest from the database
		try
		{
			byte[] requestBytes = null;
			// A stored row without a RemoteKey cannot be rebuilt, because the APIRequest is kept
			// only as a serialized binary field.
			if (remoteKey == null)
			{
				String errString =
				new StringBuffer("PaymentechPendingOperation.PaymentechPendingOperation(fromDB): remoteKey is null.\n").
				append("rebuilding pendingOp for merchant ").append(merchantNumber).
				append(", accountNumber ").append(accountNumber).
				append(", orderNumber ").append(orderNumber).
				append(" or batch ").append(batchNumber).toString();

				if (Trace.isAnyoneTracing())
					Trace.traceDebug("Paymentech", errString);
				throw new ETillCassetteException(errString);
			}
			requestBytes = ETillArchive.readBinaryField(remoteKey);
			if (requestBytes == null)
			{
				String errString =
				new StringBuffer("PaymentechPendingOperation.PaymentechPendingOperation(fromDB): binary element ").
				append(remoteKey).append(" not found in database\n").
				append("rebuilding pendingOp for merchant ").append(merchantNumber).
				append(", accountNumber ").append(accountNumber).
				append(", orderNumber ").append(orderNumber).
				append(" or batch ").append(batchNumber).toString();

				if (Trace.isAnyoneTracing())
					Trace.traceDebug("Paymentech", errString);
				throw new ETillCassetteException(errString);
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(requestBytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			// The bytes must deserialize to an APIRequest; any other class fails the cast and is
			// reported through the generic catch below.
			this.apiRequest = (APIRequest)ois.readObject();
		}
		catch (ETillAbortOperation e)
		{
			ErrorLog.logError("Paymentech", "0204", e, "PendingOperation", getMerchantNumber(), e.toString());
			throw new ETillCassetteException("SQLException reading PaymentechPendingOperation");
		}
		catch (Exception e)
		{
			String excpText = "Exception deserializing APIRequest object";
			ErrorLog.logError("Paymentech", "0606", e, excpText);
			throw new ETillCassetteException(excpText);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.PaymentechPendingOperation(fromDB)");
	}

	/** Obtain assigned unique key.
	  */
	public String getUniqueKey() {
		return uniqueKey;
	}

	/** Obtain assigned merchantNumber.
	  */
	public String getMerchantNumber() {
		return merchantNumber;
	}

	/** Obtain assigned accountNumber, which may be null.
	  */
	public String getAccountNumber() {
		return accountNumber;
	}
	/** Obtain assigned orderNumber, which may be null.
	  */
	public String getOrderNumber() {
		return orderNumber;
	}

	/** Obtain assigned transactionNumber, which may be null.
	  */
	public String getTransactionNumber() {
		return transactionNumber;
	}

	/** Obtain assigned batchNumber, which may be null.
	  */
	public String getBatchNumber() {
		return batchNumber;
	}

	/** Obtain number of retries attempted.
	  */
	public short getNumberOfRetries() {
		return numberOfRetries;
	}

	/** Obtain time last retry was attempted.
	  */
	public Timestamp getTimeLastRetried() {
		return timeLastRetried;
	}

	/** Obtain last condition returned from Paymentech for this retry 
	  */
	public short getLastCondition() {
		return lastCondition;
	}	 

	/** Obtain APIRequest object for operation.
	  */
	public APIRequest getAPIRequest() {
		return apiRequest;
	}

	/** Check if this is an RFR operation.
	  */
	public boolean isRFR()
	{
		return rfrOperation;
	}

	/** Update cassette state after obtaining a condition code that indicated that the request should be retried.
	  * Note that the in-memory objects are updated during the commit phase.
	  */
	public void updateRetryInfo()
	{
		// Changes memory only; updateRecord must run for the new count and time to reach the
		// table.
		this.numberOfRetries++;
		this.timeLastRetried = getTimestamp(System.currentTimeMillis());
	}

	/** Update last transaction time.
	  * Note that the in-memory objects are updated during the commit phase.
	  */
	public void updateLastRetry()
	{
		// Changes memory only; the table keeps the old time until updateRecord runs.
		this.timeLastRetried = getTimestamp(System.currentTimeMillis());
	}

	/** Set last condition returned from Paymentech for this retry
     */
	public void setLastCondition(short aCondition)
	{
		this.lastCondition = aCondition;
	}

	/** Return a formatted collection of fields for debugging
	  */
	public String toString()
	{
		String lineSeparator   = System.getProperty("line.separator");
		String tablePrefix     = "PaymentechPendingOperation";

		return new StringBuffer(String.valueOf(lineSeparator)).append(tablePrefix).append(" Fields").append(lineSeparator).
		append("  ").append("MerchantNumber").append(" = ").append(getMerchantNumber()).append(lineSeparator).
		append("  ").append("AccountNumber").append(" = ").append(getAccountNumber()).append(lineSeparator).
		append("  ").append("OrderNumber").append(" = ").append(getOrderNumber()).append(lineSeparator).
		append("  ").append("TransactionNumber").append(" = ").append(getTransactionNumber()).append(lineSeparator).
		append("  ").append("BatchNumber").append(" = ").append(getBatchNumber()).append(lineSeparator).
		append("  ").append("UniqueKey").append(" = ").append(getUniqueKey()).append(lineSeparator).
		append("  ").append("TimeLastRetried").append(" = ").append(getTimeLastRetried()).append(lineSeparator).
		append("  ").append("NumberOfRetries").append(" = ").append(getNumberOfRetries()).append(lineSeparator).
		append("  ").append("LastCondition").append(" = ").append(getLastCondition()).append(lineSeparator).
		append("  ").append("RemoteKey").append(" = ").append(remoteKey).append(lineSeparator).
		append("  ").append("IsRFRRequest").append(" = ").append(isRFR()).append(lineSeparator).toString();
	}
   
	/** Convert the given time in milliseconds to a Timestamp
	  */
	private Timestamp getTimestamp(long date)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.getTimestamp");

		// create an extended Timestamp (one with milliseconds intact) to pass back
		Calendar c = new GregorianCalendar();
		c.setTime(new Date(date));

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.getTimestamp");
      
		return new Timestamp(date);
	}

	/** Create an unanswered request record by inserting the current object
	  * into the PaymentechPending table
	  */
	public void createRecord(Connection conn) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.createRecord");

		// insert object into database under table name for PaymentechPending
		int maxFieldSize = 0;
		byte[] requestBytes = null;
		try
		{
			// serialize the apiRequest object
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(apiRequest);
			requestBytes = baos.toByteArray();
		}
		catch (Exception e)
		{
			String excpText = "Exception serializing APIRequest object";
			ErrorLog.logError("Paymentech", "0606", e, excpText);
			throw new ETillCassetteException(excpText);
		}

		// write the apiRequest object to the database, and write the key to the pendingOp object
		remoteKey = Supervisor.getUniqueKey();
		// The RemoteKey column written below points to this binary field; the database constructor
		// reads the request back through it. The binary field is written before the row insert on
		// the same connection.
		ETillArchive.createBinaryField(requestBytes, remoteKey, conn);

		// build SQL statement for writing record
		String sqlQuery          = new String();
		StringBuffer columnLabels = new StringBuffer();
		StringBuffer columnValues = new StringBuffer();
		char separator = ',';

		columnLabels.append("MerchantNumber");
		columnValues.append("?");
		columnLabels.append(new StringBuffer(String.valueOf(separator)).append("AccountNumber").toString());
		columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		columnLabels.append(new StringBuffer(String.valueOf(separator)).append("UniqueKey").toString());
		columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		columnLabels.append(new StringBuffer(String.valueOf(separator)).append("TimeLastRetried").toString());
		columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		columnLabels.append(new StringBuffer(String.valueOf(separator)).append("NumberOfRetries").toString());
		columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		columnLabels.append(new StringBuffer(String.valueOf(separator)).append("LastCondition").toString());
		columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		columnLabels.append(new StringBuffer(String.valueOf(separator)).append("IsRFRRequest").toString());
		columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		// The optional columns here and the optional parameter bindings below must be added under
		// the same null tests and in the same order. Otherwise the placeholders shift and values
		// land in the wrong columns. For an order-type operation the list ends
		// ...,IsRFRRequest,OrderNumber,TransactionNumber,RemoteKey with one "?" for each.
		if (orderNumber != null)
		{
			columnLabels.append(new StringBuffer(String.valueOf(separator)).append("OrderNumber").toString());
			columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		}
		if (transactionNumber != null)
		{
			columnLabels.append(new StringBuffer(String.valueOf(separator)).append("TransactionNumber").toString());
			columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		}
		if (batchNumber != null)
		{
			columnLabels.append(new StringBuffer(String.valueOf(separator)).append("BatchNumber").toString());
			columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		}
		if (remoteKey != null)
		{
			columnLabels.append(new StringBuffer(String.valueOf(separator)).append("RemoteKey").toString());
			columnValues.append(new StringBuffer(String.valueOf(separator)).append("?").toString());
		}
		sqlQuery = new StringBuffer("INSERT INTO ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
		append("PaymentechPending").append(" (").append(columnLabels.toString()).append(") VALUES ").
		append(" (").append(columnValues.toString()).append(")").toString();

		try
		{
			PreparedStatement pstmt = conn.prepareStatement(sqlQuery);

			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug("Paymentech", "PaymentechPendingOperation is going to be created in the database as follows:");
				Trace.traceDebug("Paymentech", toString());
			}

			// Binding order must follow the column order built above: seven fixed values, then
			// OrderNumber, TransactionNumber, BatchNumber and RemoteKey, each only when non-null.
			int index = 1;
			pstmt.clearParameters();
			pstmt.setString(index++, getMerchantNumber());
			pstmt.setString(index++, getAccountNumber());
			pstmt.setString(index++, getUniqueKey());
			pstmt.setTimestamp(index++, getTimeLastRetried());
			pstmt.setShort(index++, getNumberOfRetries());
			pstmt.setShort(index++, getLastCondition());
			pstmt.setBoolean(index++, isRFR());
			if (orderNumber != null)
				pstmt.setString(index++, getOrderNumber());
			if (transactionNumber != null)
				pstmt.setString(index++, getTransactionNumber());
			if (batchNumber != null)
				pstmt.setString(index++, getBatchNumber());
			if (remoteKey != null)
				pstmt.setString(index++, remoteKey);

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("Paymentech", sqlQuery);

			pstmt.executeUpdate();
			pstmt.close();

			// add this object to cached collection of records
			pendingOpCollection.put(this.getUniqueKey(), this);
		}
		catch (SQLException e)
		{
			ErrorLog.logError("Paymentech", "0202", e, "PendingOperation", getMerchantNumber(), e.toString());
			throw new ETillAbortOperation((short) 14, (short) 0);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.createRecord");
	}

	/** Update an unanswered request record with the current object's retry
	  * information in the PaymentechPending table
	  */
	private static String sqlUpdate =
	new StringBuffer("UPDATE ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
	append("PaymentechPending").append(" SET ").
	append("TimeLastRetried").append("= ?, ").
	append("NumberOfRetries").append("= ?, ").
	append("LastCondition").append("= ? ").
	append("WHERE ").
	append("UniqueKey").append(" = ?").toString();

	/**
	 * Writes only the three retry fields keyed by UniqueKey; all other columns keep their inserted
	 * values. The row count from executeUpdate is ignored, so a missing row is not reported.
	 */
	public void updateRecord(Connection conn) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.updateRecord");

		// update database with new values
		try
		{
			PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
			int index = 1;

			pstmt.clearParameters();
			pstmt.setTimestamp(index++, getTimeLastRetried());
			pstmt.setShort(index++, getNumberOfRetries());
			pstmt.setShort(index++, getLastCondition());
			pstmt.setString(index++, getUniqueKey());

			if (Trace.isAnyoneTracing())
			{
				Trace.traceDebug("Paymentech", "PaymentechPendingOperation is being updated as follows:");
				Trace.traceDebug("Paymentech", toString());
			}

			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (SQLException e)
		{
			ErrorLog.logError("Paymentech", "0203", e, "PendingOperation", getMerchantNumber(), e.toString());
			throw new ETillAbortOperation((short) 14, (short) 0);
		}
      
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.updateRecord");
	}

	/** This method will remove this PaymentechPendingOperation object from
	  * the database PaymentechPending table and the hash table of pendingOperations.
	  * This should be done only after all of the processing associated with this
	  * object has been completed.
	  *
	  */
	private static String sqlDelete =
	new StringBuffer("DELETE FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
	append("PaymentechPending").append(" WHERE ").
	append("UniqueKey").append(" = ?").toString();

	public void deleteRecord(Connection conn) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.deleteRecord");
      
		// remove the record from the db
		try
		{
			PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
			int index = 1;

			pstmt.clearParameters();
			pstmt.setString(index++, getUniqueKey());

			// delete binary entry if there is one
			if (remoteKey != null)
				ETillArchive.deleteBinaryField(remoteKey, conn);

			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("Paymentech", sqlDelete);
         
			pstmt.executeUpdate();
			pstmt.close();

			// delete this object from cached collection of records
			pendingOpCollection.remove(this.getUniqueKey());
		}
		catch (SQLException e)
		{
			ErrorLog.logError("Paymentech", "0203", e, "CompletedPendingOperation", getMerchantNumber(), e.toString());
			throw new ETillAbortOperation((short) 14, (short) 0);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.deleteRecord");
	}

	/** Retrieve all unanswered request records from the PaymentechPending table
	  * and recreates the PaymentechPendingOperation objects running on those records
	  *
	  */
	public static void retrieveAllRecords()
	{
		// Loads every pending row regardless of merchant or account.
		String sqlRetrieve =
		new StringBuffer("SELECT * FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
		append("PaymentechPending").toString();

		retrieveRecords(sqlRetrieve);
	}

	/** For the given merchant, retrieve all unanswered request records from the
	  * PaymentechPending table and recreates the PaymentechPendingOperation
	  * objects running on those records
	  *
	  */
	public static void retrieveRecordsForAccount(String merchantNum, String accountNum)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.retrieveRecordsForAccount");

		// Both values are quoted as SQL literals, so a null account number does not match rows
		// whose AccountNumber is NULL.
		String sqlRetrieve =
		new StringBuffer("SELECT * FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
		append("PaymentechPending").append(" WHERE ").
		append("MerchantNumber").append(" = '").append(quoteSqlValue(merchantNum)).append("' AND ").
		append("AccountNumber").append(" = '").append(quoteSqlValue(accountNum)).append("'").toString();

		retrieveRecords(sqlRetrieve);
	}   

	/** Double any single quotes so the value can be used inside a quoted SQL literal.
	  */
	private static String quoteSqlValue(String value)
	{
		// A null value stays null, and StringBuffer.append then writes the text null. Such a query
		// matches only a stored literal 'null', not SQL NULL.
		if (value == null)
			return null;
		// Doubles each quote so the value stays inside its literal; a'b becomes a''b.
		return value.replace("'", "''");
	}

	/** Read the operations for the given target object from the database, rebuild
	  * the in-memory pending operation collection for that account, and create
	  * the work item that will attempt to process the operation.
	  */
	private static void retrieveRecords(String sqlRetrieve)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.retrieveRecords");

		if (Trace.isAnyoneTracing())
			Trace.traceDatabaseRead("Paymentech", sqlRetrieve);

		try
		{
			// Every row becomes a cached object plus a queued work item. A row that fails to
			// rebuild throws out of the loop, and rows after it are not loaded.
			ETillArchive database = new ETillArchive();
			PaymentechPendingWorkItem workItem;
			PaymentechRFRWorkItem rfrWorkItem;
			long nextTime;
			int reattemptInterval;

			try  // try/finally block for database access
			{
				/* extract each row in the table, and create an
				* object out of it. */
				ResultSet rs = database.beginQuery(sqlRetrieve);
				while (rs.next())
				{
					// create a PaymentechPendingOperation object for each database row and
					// put it in the collection. Then, create a work Item
					// to trigger the retries.

					PaymentechPendingOperation result = new PaymentechPendingOperation(
					rs.getString("MerchantNumber"),           // merchantNumber has type String
					rs.getString("AccountNumber"),            // accountNumber has type String
					rs.getString("OrderNumber"),              // orderNumber has type String
					rs.getString("TransactionNumber"),        // transactionNumber has type String
					rs.getString("BatchNumber"),              // batchNumber has type String
                                   rs.getString("UniqueKey"),                // uniqueKey has type String
					rs.getTimestamp("TimeLastRetried"),       // timeLastRetried has type time
					rs.getShort("NumberOfRetries"),           // numberOfRetries has type short
					rs.getShort("LastCondition"),             // lastCondition has type short
					rs.getString("RemoteKey"),                // remoteKey has type String
					rs.getBoolean("IsRFRRequest"));           // isRFR has type boolean

					// The key read here equals result.uniqueKey, so a reload replaces any cached
					// object with the same key.
					pendingOpCollection.put(rs.getString("UniqueKey"), result);

					// if this is an RFR request, create an RFR work item; otherwise, create a work item

					if (result.isRFR())
					{
						// restore the PendingOperation object in the PaymentechBatch object.
						PaymentechBatch batch = (PaymentechBatch)((BatchRequest)result.apiRequest).getBatch().getCassetteBatch();
						batch.setPendingRFROperation(result);

						rfrWorkItem = new PaymentechRFRWorkItem(result, batch);
						// RFR delay is in seconds in test mode and in minutes otherwise, so 2
						// becomes 2000 or 120000 ms. The int product exceeds int range above 35791
						// minutes.
						reattemptInterval = PaymentechCassetteAdmin.obtainObject().rfrDelayTime() ;
						if (PaymentechCassette.inTestMode())
							reattemptInterval *= 1000;
						else
							reattemptInterval *= 60000;  // otherwise, it is in minutes
						nextTime = determineNextTime(reattemptInterval, result.getTimeLastRetried().getTime());
						// Stored in workItems, so removePendingWorkItem can take it off the queue.
						TimeableTransaction timeableTrx = new TimeableTransaction(rfrWorkItem, nextTime);
						Supervisor.addItemToTimerQueue(timeableTrx);
						workItems.put(result.uniqueKey, timeableTrx);
					}
					else
					{
						workItem = new PaymentechPendingWorkItem(result);
						reattemptInterval = PaymentechCassetteAdmin.obtainObject().attemptInterval();
						// AttemptInterval is in seconds, so 30 becomes 30000 ms.
						reattemptInterval *= 1000;  // interval is given in seconds
						nextTime = determineNextTime(reattemptInterval, result.getTimeLastRetried().getTime());
						TimeableTransaction timeableTrx = new TimeableTransaction(workItem, nextTime);
						Supervisor.addItemToTimerQueue(timeableTrx);
						workItems.put(result.uniqueKey, timeableTrx);
					}
				}
			}
			catch (ETillAbortOperation e)
			{
				throw new ETillCassetteException(
				new StringBuffer("PaymentechPendingOperation.retrieveRecords: caught ETillAbortOperation prc=").
				append((new Integer(e.getPrimaryRC())).toString()).append(", src=").
				append((new Integer(e.getSecondaryRC())).toString()).toString());
			}
			finally
			{
				// Ends the query on success and on every exception path.
				database.endQuery();
			}
		}
		catch (SQLException e)
		{
			ErrorLog.logError("Paymentech", "0205", e, e.toString());
			throw new ETillCassetteException("SQL exception while reading PaymentechPending");
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.retrieveRecords");
	}

	/**
	 * Schedules the first reattempt of a reloaded operation. With lastAttempt = T and interval
	 * 60000, now = T+10000 gives T+60000, while now = T+90000 gives now+5000. Overdue operations
	 * therefore all restart 5 seconds after reload instead of at once.
	 */
	private static long determineNextTime(long reattemptInterval, long lastAttempt)
	{
		// do not trigger the first attempt until this future time
		long currentTime = System.currentTimeMillis();
		long nextTime;
		if ((lastAttempt + reattemptInterval) > currentTime)
			nextTime = lastAttempt + reattemptInterval;
		else
			nextTime = currentTime + 5000;  // otherwise, do it in 5 seconds

		return nextTime;
	}

	/** For the given key, retrieve the records from the
	  * PaymentechPending table and recreates the 
	  * PaymentechPendingOperation object for that record, OR null if none
	  * is found.
	  *
	  */
	public static PaymentechPendingOperation resurrect(String key)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.resurrect");

		// Builds its own query each call and neither caches nor queues the result. A missing key
		// returns null.
		String sqlQuery =	
		new StringBuffer("SELECT * FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").
		append("PaymentechPending").append(" WHERE ").
		append("UniqueKey").append("=").append("'").append(quoteSqlValue(key)).append("'").toString();

		if (Trace.isAnyoneTracing())
			Trace.traceDatabaseRead("Paymentech", sqlQuery);

		// initialize results to null
		PaymentechPendingOperation       result              = null;
		String                           merchantNumber      = null,
		accountNumber       = null,
		orderNumber         = null,
		transactionNumber   = null,
		batchNumber         = null,
		uniqueKey           = null;
		Timestamp                        timeLastRetried     = null;
		short                            numberOfRetries     = 0,
		lastCondition       = 0;
		String                           remoteKey           = null;
		boolean                          isRFR               = false;

		try {
			ETillArchive database = new ETillArchive();
        	        try  // try/finally block for database access
			{
				/* extract the row from the table, and create an
				* object out of it.
				*/
				ResultSet rs = database.beginQuery(sqlQuery);
				// only one row is possible
				if (rs.next())
				{
					merchantNumber      = rs.getString("MerchantNumber");         // merchantNumber has type String
					accountNumber       = rs.getString("AccountNumber");          // accountNumber has type String
					orderNumber         = rs.getString("OrderNumber");            // orderNumber has type String
					transactionNumber   = rs.getString("TransactionNumber");      // transactionNumber has type String
					batchNumber         = rs.getString("BatchNumber");            // batchNumber has type String
					uniqueKey           = rs.getString("UniqueKey");              // uniqueKey has type String
					timeLastRetried     = rs.getTimestamp("TimeLastRetried");     // timeLastRetried has type time
					numberOfRetries     = rs.getShort("NumberOfRetries");         // numberOfRetries has type short
					lastCondition       = rs.getShort("LastCondition");           // lastCondition has type short
					remoteKey           = rs.getString("RemoteKey");              // remoteKey has type String
					isRFR               = rs.getBoolean("IsRFRRequest");          // isRFR has type boolean

					// create a PaymentechPendingOperation object for the database row
					result = new PaymentechPendingOperation(
					merchantNumber,
					accountNumber,
					orderNumber,
					transactionNumber,
					batchNumber,
					uniqueKey,
					timeLastRetried,
					numberOfRetries,
					lastCondition,
					remoteKey,
					isRFR);
				}
			}
			finally
			{
				database.endQuery();
			}
		}
		catch (SQLException e)
		{
			ErrorLog.logError("Paymentech", "0205", e, e.toString());
			throw new ETillCassetteException("SQL exception while reading PaymentechPending");
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.resurrect");

		return result;
	}

	/** For the given target object, locate and return the collection of pending
	  * operations for that object.
	  */
	public static Vector retrievePendingOperations(String merchantNum, String accountNum)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.retrievePendingOperations");

		// for this object's account, build a collection (vector) of pending operations
		Vector                      returnTable = new Vector();
		Enumeration                 pendingOps  = pendingOpCollection.elements();
		PaymentechPendingOperation  pendingOp;
		while (pendingOps.hasMoreElements())
		{
			pendingOp = (PaymentechPendingOperation)pendingOps.nextElement();
			// Equality is called on the given merchant and account numbers, so a cached entry with
			// a null account number does not match.
			if ((merchantNum.equals(pendingOp.getMerchantNumber()))   &&
			(accountNum.equals(pendingOp.getAccountNumber())))
				returnTable.addElement(pendingOp);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.retrievePendingOperations");

		return returnTable;
	}

	/** Create a PaymentechPendingWorkItem for processing a previously 
	  * unanswered request, using the reattempt interval on the input parameter.
	  */
	public static void createPendingWorkItem(PaymentechPendingOperation pendingOp, int reattemptInterval)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.createPendingWorkItem");

		// create a work item for processing the pending request, and add it to the in-memory queue
		if (pendingOp == null)
			throw new ETillCassetteException("Missing operation object!");

		try
		{
			PaymentechPendingWorkItem workItem = new PaymentechPendingWorkItem(pendingOp);
			// Interval is in seconds. The multiplication is done in int before widening, so
			// intervals above 2147483 seconds go past int range.
			long nextTime = System.currentTimeMillis() + (reattemptInterval * 1000);
			TimeableTransaction timeableTrx = new TimeableTransaction(workItem, nextTime);
			Supervisor.addItemToTimerQueue(timeableTrx);

			// add to the global collection
			workItems.put(pendingOp.uniqueKey, timeableTrx);
		}
		catch (ETillAbortOperation e)
		{
			throw new ETillCassetteException(
			new StringBuffer("PaymentechPendingWorkItem.createPendingWorkItem: caught ETillAbortOperation prc=").
			append((new Integer(e.getPrimaryRC())).toString()).append(", src=").
			append((new Integer(e.getSecondaryRC())).toString()).toString());
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.createPendingWorkItem");
	}

	/** Create a PaymentechRFRWorkItem for processing a previously 
	  * unanswered request, using the reattempt interval on the input parameter.
	  */
	public static void createRFRWorkItem(PaymentechPendingOperation pendingOp, PaymentechBatch batch, int reattemptInterval)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.createRFRWorkItem");

		// create a work item for processing the pending request, and add it to the in-memory queue
		if (pendingOp == null)
			throw new ETillCassetteException("Missing operation object!");

		try
		{
			PaymentechRFRWorkItem workItem = new PaymentechRFRWorkItem(pendingOp, batch);
			long nextTime;
			// Test mode counts the delay in seconds, otherwise in minutes. The minute product is
			// done in int, so delays above 35791 minutes go past int range.
			if (PaymentechCassette.inTestMode())
				nextTime = System.currentTimeMillis() + (reattemptInterval * 1000);
			else
				nextTime = System.currentTimeMillis() + (reattemptInterval * 60000);
			TimeableTransaction timeableTrx = new TimeableTransaction(workItem, nextTime);
			Supervisor.addItemToTimerQueue(timeableTrx);
   
			// add to the global collection
			workItems.put(pendingOp.uniqueKey, timeableTrx);
		}
		catch (ETillAbortOperation e)
		{
			throw new ETillCassetteException(
			new StringBuffer("PaymentechPendingWorkItem.createRFRWorkItem: caught ETillAbortOperation prc=").
			append((new Integer(e.getPrimaryRC())).toString()).append(", src=").
			append((new Integer(e.getSecondaryRC())).toString()).toString());
                }

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.createRFRWorkItem");
	}

	/** Remove this object's work item from the timer queue, if it exists.
	  */
	public void removePendingWorkItem()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.removePendingWorkItem");

		// Ignore it if there is no work item for this object.
		TimeableTransaction timeableTrx = null;
		// Items queued through createPendingWorkItem, createRFRWorkItem or retrieveRecords are
		// tracked here; others are ignored.
		if (workItems.containsKey(this.getUniqueKey()))
		{
			timeableTrx = (TimeableTransaction)workItems.get(this.getUniqueKey());
			Supervisor.removeItemFromTimerQueue(timeableTrx);

			// remove from the global collection
			workItems.remove(this.getUniqueKey());
		}
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.removePendingWorkItem");
	}

	/** Adds the pending operation to the timer queue if retries remain.
	  * This method reads MaxAttempts and AttemptInterval from the
	  * cassette properties, and calls the createPendingWorkItem method if
	  * necessary to create the work item.
	  */
	public boolean addOperationToTimerQueue()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.addOperationToTimerQueue()");

		// get operation parms from cassette properties to determine processing details
		boolean retry = false;
		int maxAttempts      = PaymentechCassetteAdmin.obtainObject().maxAttempts();
		int attemptInterval  = PaymentechCassetteAdmin.obtainObject().attemptInterval();

		// A retry is queued while the retry count is below MaxAttempts. With MaxAttempts 3, counts
		// 0, 1 and 2 queue a retry and count 3 deletes the operation. MaxAttempts 0 or less never
		// retries.
		if ((maxAttempts > 0)                   &&
		(getNumberOfRetries() < maxAttempts))
		{
			createPendingWorkItem(this, attemptInterval);
			retry = true;
		}
		else
		{
			// no retries left; delete the pending operation at commit
			Supervisor.getThreadCommitPoint().addToDeleteList(this);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPayment.addOperationToTimerQueue()");
      
		return retry;
	}

	/** Adds an RFR request to the timer queue if retries remain.
	  * This method reads RFRAttempts and RFRDelayTime from the
	  * cassette properties, and calls the createRFRWorkItem method
	  * if necessary to create the work item.
	  */
      public boolean addRFRRequestToTimerQueue(PaymentechBatch batch)
      {
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech", "PaymentechPendingOperation.addRFRRequestToTimerQueue()");

		// get operation parms from cassette properties to determine processing details
		boolean retry = false;
                int rfrAttempts       = PaymentechCassetteAdmin.obtainObject().rfrAttempts();
                int rfrDelayTime      = PaymentechCassetteAdmin.obtainObject().rfrDelayTime();

		// RFR allows one attempt fewer than the property value. With RFRAttempts 3, counts 0 and 1
		// queue a work item and count 2 deletes. RFRAttempts 1 never queues.
		if ((rfrAttempts > 0)                   &&
		(getNumberOfRetries() < (rfrAttempts - 1)))
		{
			createRFRWorkItem(this, batch, rfrDelayTime);
			retry = true;
		}
		else
		{
			// no retries left; delete the pending operation at commit
			Supervisor.getThreadCommitPoint().addToDeleteList(this);
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech", "PaymentechPendingOperation.addRFRRequestToTimerQueue()");
      
		return retry;
	}
}

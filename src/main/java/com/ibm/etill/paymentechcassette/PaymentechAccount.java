/*
 * Represents one merchant's processor account inside the framework. Each account is kept in a
 * static table keyed by merchant number; the constructors fill that table and deleteAccount
 * empties it. Accounts come from database rows at startup through resurrectAccounts, or from admin
 * create requests. They are saved by createRecord, updateRecord and deleteRecord, which the thread
 * commit point runs after objects are queued on its create, update or delete lists. The account
 * also picks or creates the open batch for an order, and builds authorization, settlement and RFR
 * requests from the payment system's credentials. Those requests go over the static network link,
 * which initializeAccounts must set before any of them is sent.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.AccountAdmin;
import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIRequest;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillCassetteException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.Credit;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.Order;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.Payment;
import com.ibm.etill.framework.payapi.Transaction;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.paymentechcassette.link.PaymentechLLP;
import com.ibm.etill.paymentechcassette.link.PaymentechNetworkingException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthResponse;
import com.ibm.etill.paymentechcassette.protocol.PaymentechAuthTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchTransaction;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechMerchantAccount;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Archivable lets the commit point persist this object through createRecord, updateRecord and
 * deleteRecord. The MSG_, SRC_ and ONLINE_SETTLEMENT constants used below are not declared in this
 * class and reach it through the implemented interfaces.
 */
public final class PaymentechAccount implements 
	PaymentechConstants,
	PaymentechReturnCodes,
	Archivable
{
	private static String	Copyright() { return " Licensed Materials - Property of Example Co (c) Copyright Example Co 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Co."; }

	/**
	 * Shared by every instance and keyed by an AdminObjectKey built from the merchant number
	 * alone. A second account for the same merchant would therefore replace the first entry, which
	 * is why validateCreateRequest refuses that case before an object is built.
	 */
	private static Hashtable 	accountCollection = new Hashtable();
	/**
	 * Network link used by every account. It stays null until initializeAccounts stores it, and
	 * sendAuthRequest, settleBatch and sendRFRRequest use it without checking.
	 */
	private static PaymentechLLP	paymentechNet = null;

	private String				merchantNumber = null;
	private String				accountNumber = null;
	/**
	 * Framework-side wrapper set by initializeAccount. It supplies this account's batches through
	 * batchesForAccount and receives the pending flag in modifyAccount.
	 */
	public AccountAdmin		frameworkAccount;
	/**
	 * Optional daily close time held as an HHMM string and checked by validateBatchCloseTime. It
	 * is null when the create request carried none.
	 */
	private String				batchCloseTime = null;

	/**
	 * Held as a Boolean object because ETillArchive reads it in that form and addBoolean binds it;
	 * getBatchInClosingState unwraps it.
	 */
	private Boolean				batchInClosingState = new Boolean(false);

	/**
	 * Static, so selectBatch calls on different account objects are serialized as well, not only
	 * calls on the same instance.
	 */
	private static Object selectBatchLock = new Object();

//====================================================================
//--------------------------------------------------------------------

	protected PaymentechAccount(ResultSet rs) throws SQLException, ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.PaymentechAccount(ResultSet)");

		// Columns are read by name, so their order in the table does not matter. The merchant and
		// account numbers must be set before initializeAccount runs, because it builds both the
		// wrapper and the table key from them.
		merchantNumber = 		ETillArchive.readString(rs, "MerchantNumber");
		accountNumber = 		ETillArchive.readString(rs, "AccountNumber");
		batchCloseTime =		ETillArchive.readString(rs, "BatchCloseTime");
		batchInClosingState = 	ETillArchive.readBoolean(rs, "BatchClosing");

		// Registration in accountCollection happens inside the constructor, which is why
		// resurrectAccounts can discard the object it creates.
		initializeAccount();

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.PaymentechAccount(ResultSet)");
	}

//--------------------------------------------------------------------

	public PaymentechAccount(AdminRequest request, APIResponse response) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.PaymentechAccount(AdminRequest,APIResponse)");

		//
		// Extract the vital information.
		//
		ParameterTable parameters = request.getProtocolData();
		// The merchant and account numbers come from the request's framework values, while the
		// close time comes from the protocol data under the $-prefixed key; a request without it
		// leaves batchCloseTime null.
		merchantNumber = (String)request.getValue("MERCHANTNUMBER");
		accountNumber = (String)request.getValue("ACCOUNTNUMBER");
		batchCloseTime = (String)parameters.get("$BATCHCLOSETIME");
		// A newly created account never starts in the closing state.
		batchInClosingState = new Boolean(false);
		
		initializeAccount();
		
		//
		// Add this object to the create list so that it is saved in the database
		// at the end of the current transaction.
		//
		Supervisor.getThreadCommitPoint().addToCreateList(this);

		// Primary and secondary codes of zero report success to the admin caller.
		response.setReturnCodes((short)0, (short)0);
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.PaymentechAccount(AdminRequest,APIResponse)");
	}

//--------------------------------------------------------------------

	private void initializeAccount() throws ETillAbortOperation
	{
		// Shared by both constructors: it wraps the account for the framework, then registers it
		// by merchant number, replacing any earlier entry that has the same key.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.initializeAccount()");

		//
		// Wrap this object for the eTillBase to refer to.
		//
		frameworkAccount = Admin.getAccountAdminObject("Paymentech", merchantNumber, accountNumber);

		//
		// Save this object in a collection so that it can be retrieved by merchant number
		//
		accountCollection.put(new AdminObjectKey(merchantNumber), this);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.initializeAccount()");
	}

//--------------------------------------------------------------------

	public static void resurrectAccounts() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.resurrectAccounts()");

		// Selects every row of the owner-qualified table, <owner>.PaymentechAccount, with no
		// filter by merchant.
		String sqlRetrieve =  new StringBuffer("SELECT * FROM ").append(
			ETillArchive.geteTillDatabaseOwner()).append(".").append(
			"PaymentechAccount").toString();
		if (Trace.isAnyoneTracing())
			Trace.traceDatabaseRead("Paymentech", sqlRetrieve);
		
		try
		{
			// The finally block calls endQuery whether the loop finishes or a row fails part way,
			// so the query is always ended before the SQLException is handled below.
			ETillArchive database = new ETillArchive();
			try
			{
				// Each row becomes an account through the ResultSet constructor, which registers
				// itself. Rows are processed in result order, so if two rows share a merchant
				// number the later one stays in the table.
				ResultSet rs = database.beginQuery(sqlRetrieve);
				while (rs.next()) new PaymentechAccount(rs);
			}
			finally { database.endQuery(); }
		}
		catch(SQLException e)
		{ 
			// A SQL failure is logged with the exception text and turned into an abort with
			// primary code 14, so callers only ever see ETillAbortOperation.
			ErrorLog.logError("Paymentech", MSG_ACCOUNT_RETRIEVAL_FAILURE, e, e.toString());
			throw new ETillAbortOperation((short)14, SRC_ACCOUNT_SELECT_SQL_FAILURE); 
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.resurrectAccounts()");
	}

//====================================================================
// This method always reports the accounts as valid; no checks are made.
//--------------------------------------------------------------------

	public static boolean verifyAccounts()
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.verifyAccounts()");

		boolean validAccounts = true;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.verifyAccounts()");

		return validAccounts;
	}

//====================================================================
//--------------------------------------------------------------------

	public static void initializeAccounts(PaymentechLLP paymentechNetSystem)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.initializeAccounts()");

		// Only stores the link. It must run before any authorization, settlement or RFR call,
		// since those calls use paymentechNet directly.
		paymentechNet = paymentechNetSystem;

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.initializeAccounts()");
	}

//====================================================================
//--------------------------------------------------------------------

	public static PaymentechAccount retrieveAccount(String merchantNum)
	{
		// Returns null when no account is registered for the merchant. The key wraps only the
		// merchant number, so the account number plays no part in the lookup.
		return (PaymentechAccount)accountCollection.get(new AdminObjectKey(merchantNum));
	}

//====================================================================
//--------------------------------------------------------------------

	public static void validateCreateRequest(AdminRequest request, APIResponse response) 
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.validateCreateRequest()");

		ParameterTable parameters = request.getProtocolData();
		// The close time is checked before the duplicate test, so a bad time is reported even for
		// a merchant that already has an account.
		validateBatchCloseTime((String)parameters.get("$BATCHCLOSETIME"));

		//
		// Prohibit multiple accounts.
		// This Cassette only allows one account per merchant.
		//

		ParameterTable frameworkKeywords = request.getFrameworkKeywords();
		// Here the merchant number is read from the framework keywords, whereas the constructor
		// reads it through request.getValue.
		String merchantNum = (String)frameworkKeywords.get("MERCHANTNUMBER");
		// One account per merchant: an existing entry makes the create fail with primary 8 and
		// secondary 203, and nothing is constructed or queued.
		if (retrieveAccount(merchantNum) != null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("Paymentech",
					"Unable to create account...account" +
					" already exists for this merchant");

			ErrorLog.logError("Paymentech", MSG_ACCOUNT_MULTIPLE_ACCOUNTS, null, merchantNum);
			throw new ETillAbortOperation((short)8, (short)203);
		}

		response.setReturnCodes((short)0, (short)0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.validateCreateRequest()");
	}

//--------------------------------------------------------------------

	private static void validateBatchCloseTime(String batchCloseTimeValue) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.validateBatchCloseTime()");

		//
		// Verify that the Batch Closing Time is valid if one is specified...
		//
		if (batchCloseTimeValue != null)
		{
			// The first two characters are taken as hours and the next two as minutes, and
			// anything after the fourth is ignored. For 2330 the values are 23 and 30, which pass.
			// For 2460 the minutes are out of range, and the method aborts with primary 7.
			String hh = batchCloseTimeValue.substring(0, 2);
			String mm = batchCloseTimeValue.substring(2, 4);
			try
			{
				int hours = Integer.parseInt(hh);
				int minutes = Integer.parseInt(mm);
				if ( hours<0 || hours>23 || minutes<0 || minutes>59 )
					throw new ETillAbortOperation((short)7, (short)1099);
			}
			catch (NumberFormatException e) 
			{ 
				// Non-digit text such as 1a30 fails parsing and is reported with primary 6 rather
				// than 7; both cases use secondary 1099.
				throw new ETillAbortOperation((short)6, (short)1099); 
			}

		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.validateBatchCloseTime()");
	}

//====================================================================
//--------------------------------------------------------------------

	public static void validateModifyRequest(AdminRequest request, APIResponse response)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.validateModifyRequest()");

		ParameterTable parameters = request.getProtocolData();
		// A modify validates only the close time; the merchant and account numbers are not checked
		// here.
		validateBatchCloseTime((String)parameters.get("$BATCHCLOSETIME"));

		response.setReturnCodes((short)0, (short)0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.validateModifyRequest()");
	}

//====================================================================
//--------------------------------------------------------------------

	private static String sqlInsert = new StringBuffer(
		" INSERT INTO ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("PaymentechAccount").append(" (").append(
		"MerchantNumber").append(", ").append(
		"AccountNumber").append(", ").append(
		"BatchCloseTime").append(", ").append(
		"BatchClosing").append(") VALUES (?, ?, ?, ?)").toString();

	/**
	 * Run by the commit point for objects on the create list. The four values are bound in the
	 * column order written into sqlInsert, so changing one without the other would put values in
	 * the wrong columns.
	 */
	public void createRecord(Connection connection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.createRecord()");

		try
		{
			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("Paymentech", 
					new StringBuffer("\n").append(sqlInsert).append("\n").append(toString()).toString());

			PreparedStatement statement = connection.prepareStatement(sqlInsert);

			statement.clearParameters();
			// index runs from 1 to 4, matching the placeholder order of the INSERT.
			int index = 1;
			ETillArchive.addString(merchantNumber, statement, index++);
			ETillArchive.addString(accountNumber, statement, index++);
			ETillArchive.addString(batchCloseTime, statement, index++);
			ETillArchive.addBoolean(batchInClosingState, statement, index++);

			statement.executeUpdate();

			statement.close();
		}
		catch(SQLException e)
		{ 
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("Paymentech",
					"PaymentechAccount SQLException caught when creating record\n"
					+"\tPRC = 14"
					+"\n\tSRC = 21001");
			// The merchant and account numbers are logged with the error, then the failure is
			// raised as an abort with primary 14.
			ErrorLog.logError("Paymentech", MSG_ACCOUNT_CREATE_SQL_FAILURE, e, merchantNumber, accountNumber);
			throw new ETillAbortOperation((short)14, SRC_ACCOUNT_CREATE_SQL_FAILURE); 
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.createRecord()");
	}

//--------------------------------------------------------------------

	private static String sqlUpdate = new StringBuffer(
		" UPDATE ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append("PaymentechAccount").append(" SET ").append(	
		"BatchCloseTime").append("= ?,").append(
		"BatchClosing").append("= ? ").append(" WHERE ").append(
		"MerchantNumber").append("= ? AND ").append(
		"AccountNumber").append("= ?").toString();

	/**
	 * Writes back only the close time and the closing flag. The merchant and account numbers are
	 * the WHERE keys, and they are bound last to match the placeholder order in sqlUpdate.
	 */
	public void updateRecord(Connection connection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.updateRecord()");

		try
		{
			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("Paymentech", 
					new StringBuffer("\n").append(sqlUpdate).append("\n").append(toString()).toString());

			PreparedStatement statement = connection.prepareStatement(sqlUpdate);

			statement.clearParameters();
			int index = 1;
			ETillArchive.addString(batchCloseTime, statement, index++);
			ETillArchive.addBoolean(batchInClosingState, statement, index++);
			ETillArchive.addString(merchantNumber, statement, index++);
			ETillArchive.addString(accountNumber, statement, index++);
						
			statement.executeUpdate();

			statement.close();
		}
		catch(SQLException e)
		{ 
			// The trace text repeats the primary and secondary codes that the abort below carries,
			// so traces and returned codes can be matched.
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("Paymentech",
					"PaymentechAccount SQLException caught when updating record."
					+"\n\tPRC = 14"
					+"\n\tSRC = 21002");
			ErrorLog.logError("Paymentech", MSG_ACCOUNT_UPDATE_SQL_FAILURE, e, merchantNumber, accountNumber);
			throw new ETillAbortOperation((short)14, SRC_ACCOUNT_UPDATE_SQL_FAILURE); 
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.updateRecord()");
	}

//--------------------------------------------------------------------

	private static String sqlDelete = new StringBuffer(
		" DELETE FROM ").append(ETillArchive.geteTillDatabaseOwner()).append(".").append(
		"PaymentechAccount").append(" WHERE ").append(
		"MerchantNumber").append("= ? AND ").append(
		"AccountNumber").append("= ?").toString();

	/**
	 * Deletes the row that matches both the merchant and the account number. The commit point runs
	 * it for an account queued by deleteAccount.
	 */
	public void deleteRecord(Connection connection) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.deleteRecord()");

		try
		{
			if (Trace.isAnyoneTracing())
				Trace.traceDatabaseWrite("Paymentech",
					new StringBuffer("\n").append(sqlDelete).append("\n").append(toString()).toString());

			PreparedStatement statement = connection.prepareStatement(sqlDelete);

			statement.clearParameters();
			// Two placeholders only, bound by fixed position: merchant first, then account.
			ETillArchive.addString(merchantNumber, statement, 1);
			ETillArchive.addString(accountNumber, statement, 2);

			statement.executeUpdate();

			statement.close();
		}
		catch(SQLException e)
		{ 
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("Paymentech",
					"PaymentechAccount SQLException caught when deleting record."
					+"\n\tPRC = 14"
					+"\n\tSRC = 21003");
			ErrorLog.logError("Paymentech", MSG_ACCOUNT_DELETE_SQL_FAILURE, e, merchantNumber, accountNumber);
			throw new ETillAbortOperation((short)14, SRC_ACCOUNT_DELETE_SQL_FAILURE); 
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.deleteRecord()");
	}

//====================================================================
//--------------------------------------------------------------------

	public void modifyAccount(AdminRequest request, APIResponse response)
		throws ETillAbortOperation
	{
		// Only the close time can change. The request's protocol table decides whether anything is
		// done at all.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.modifyAccount()");

		//
		// Get a table containing all of the parameters the user is trying to modify.
		//
		ParameterTable parameters = request.getProtocolData();
		// An empty protocol table means nothing was asked to change, so the account is not queued
		// for update.
		Enumeration keys = parameters.keys();
		if (keys.hasMoreElements())
		{
			//
			// The batchCloseTime is the only attribute that can be set.
			//
			String batchCloseTime = (String)parameters.get("$BATCHCLOSETIME", null);
			// The local name shadows the field. The field changes only when a new non-null value
			// differs, for example 1800 replacing 2200, and only then is the framework account
			// marked pending. A non-empty table with the same time still queues an update.
			if (batchCloseTime != null && !batchCloseTime.equals(this.batchCloseTime))
			{
				this.batchCloseTime = batchCloseTime;
				//
				// Mark the framework account as pending.
				//
				frameworkAccount.setPending(true);
			}
			//
			// Add this object to the update list so that it is saved in the database
			// at the end of the current transaction.
			//
			Supervisor.getThreadCommitPoint().addToUpdateList(this);
		}

		response.setReturnCodes((short)0, (short)0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.modifyAccount()");
	}

//====================================================================
//--------------------------------------------------------------------

	public void deleteAccount(AdminRequest request, APIResponse response)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.deleteAccount()");

		//
		// Clean-up the associated prebatches.
		//
		removePendingOperations(true);
	
		
		// Removed from the static table immediately, while the database row goes only when the
		// commit point processes the delete list. After this, retrieveAccount returns null for the
		// merchant, so a new create can pass validation.
		accountCollection.remove(new AdminObjectKey(merchantNumber));
		
		//
		// Add this object to the delete list so that it is removed from the database
		// at the end of the current transaction.
		//
		Supervisor.getThreadCommitPoint().addToDeleteList(this);

		response.setReturnCodes((short)0, (short)0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.deleteAccount()");
	}

//--------------------------------------------------------------------

	public void startAccount(AdminRequest request, APIResponse response)
		throws ETillAbortOperation
	{
		// Pending operations are restored before the batches are examined. Only batches in
		// ONLINE_SETTLEMENT mode get service threads for timed closing.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.startAccount()");

		//
		// Retrieve and restore the PendingOperaitons for this account.
		//
		PaymentechPendingOperation.retrieveRecordsForAccount(merchantNumber, accountNumber);

		//
		// Restore all batches and start timers for autoclose if requested.
		//
		Hashtable batches = frameworkAccount.batchesForAccount();	
		Enumeration batchList = batches.elements();
		while(batchList.hasMoreElements())
		{
			// Every framework batch of this account is cast to PaymentechBatch; a batch carrying
			// another cassette type would throw ClassCastException here.
			Batch frameworkBatch = (Batch)batchList.nextElement();
			PaymentechBatch cassetteBatch = (PaymentechBatch)frameworkBatch.getCassetteBatch();

			if (cassetteBatch.settlementMode().intValue() == ONLINE_SETTLEMENT)
				//
				// Set up the service threads so that the batch
				// can be closed at the appropriate time.
				//
				cassetteBatch.initializeServiceThreadsIfNecessary();
		}

		response.setReturnCodes((short)0, (short)0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.startAccount()");
	}

//--------------------------------------------------------------------

	public void stopAccount(AdminRequest request, APIResponse response)
		throws ETillAbortOperation
	{
		// Passing false keeps the pending operations in the database, so a later startAccount can
		// reload them through retrieveRecordsForAccount.
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.stopAccount()");

		//
		// Remove the PendingOperations for this account from memory,
		// but not from the database.
		//
		removePendingOperations(false);

		//
		// Stop the time of day work items of all batches...
		//
		Hashtable batches = frameworkAccount.batchesForAccount();	
		// Unlike startAccount, this loop removes the time-of-day work item from every batch,
		// whatever its settlement mode.
		Enumeration batchList = batches.elements();
		while(batchList.hasMoreElements())
		{
			Batch frameworkBatch = (Batch)batchList.nextElement();
			PaymentechBatch cassetteBatch = (PaymentechBatch)frameworkBatch.getCassetteBatch();
			cassetteBatch.removeTimeOfDayWorkItem();
		}

		response.setReturnCodes((short)0, (short)0);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.stopAccount()");
	}

//--------------------------------------------------------------------

	private void removePendingOperations(boolean permanent)
	{
		//
		// Clean-up the associated prebatches.
		//
		Vector pendingOps = PaymentechPendingOperation.retrievePendingOperations(merchantNumber, accountNumber);
		// With permanent true, as from deleteAccount, each operation is also queued for deletion
		// from the database. With false, as from stopAccount, only its in-memory work item is
		// dropped.
		for(int i=0; i<pendingOps.size(); i++)
		{
			PaymentechPendingOperation pendingOp = (PaymentechPendingOperation)pendingOps.elementAt(i);
			if (permanent)
				//
				// remove from the database.
				//
				Supervisor.getThreadCommitPoint().addToDeleteList(pendingOp);

			//
			// remove from memory.
			//
			pendingOp.removePendingWorkItem();
		}
	}

//====================================================================
// This method is called to ensure that any retrieval/creation of batches
// is only done once.
//---synchronized ONLY ONE THREAD can be in here at a time--

	public synchronized Batch selectBatch(Order frameworkOrder) 
		throws ETillAbortOperation
	{

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.selectBatch()");


		// Stays null only if the lookup finds nothing and batch creation throws; otherwise it is
		// either an existing open batch or a newly created one.
		Batch frameworkBatch = null;

		// The method locks this account and the block locks the static object as well. Only one
		// thread across all accounts can search for or create a batch at a time, so two orders
		// with the same mode cannot each create a new batch.
		synchronized(selectBatchLock) 
		{
			PaymentechOrder cassetteOrder = (PaymentechOrder)frameworkOrder.getCassetteOrder();
			// The order's settlement mode decides which open batch may take it, as described above
			// findBatchForSettlementMode.
			Integer settlementMode = cassetteOrder.getSettlementMode();
			
			//
			//  Look for a batch that is currently open. 
			// 	Look at the currentState value and closeRequested 1 (which means
			//	somebody has requested an early close)
			//
	
			frameworkBatch = findBatchForSettlementMode(settlementMode);
	
			//
			//  If we did not find one...
			//
			if (frameworkBatch == null) 
			{
				//
				//  Create a new batch and scheduled event, if necessary
				//
				
				frameworkBatch = Supervisor.createBatch(merchantNumber, accountNumber, "Paymentech");
	
				// open state
				frameworkBatch.setCurrentState(1);
				
				//
				//  Set the settlementMode in the new batch and start a new timer for the batch
				//  if the settlement mode is date/time.
				//
				PaymentechBatch cassetteBatch = (PaymentechBatch)frameworkBatch.getCassetteBatch();
				cassetteBatch.setSettlementMode(settlementMode);
				// Online-settlement batches get their close timers started here, as startAccount
				// does for batches restored at startup.
				if (settlementMode.intValue() == ONLINE_SETTLEMENT)
					cassetteBatch.initializeServiceThreadsIfNecessary();
	
				//
				// Add the batch to the create list and commit it right away.
				//
				Supervisor.getThreadCommitPoint().addToCreateList(frameworkBatch);
				// The commit runs while the lock is still held, so the new batch is saved before
				// another thread can start its own search.
				Supervisor.getThreadCommitPoint().commit();
			}
		}
	
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.selectBatch()");
	
		return frameworkBatch;
	}

//---------------------------------------------------------------------
// This method checks the collection of batches for an open batch for this
// settlementMode.  The settlementMode of each payment is APPLIED to the
// batch when the payment is added to the batch.  Therefore the settlement
// mode must be checked before an open batch is selected.  If not selected
// the batch will be stuck with the settlement mode of the payment in
// the first authorized order processed.
//--------------------------------------------------------------------

	private Batch findBatchForSettlementMode(Integer settlementMode)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.findBatchForSettlementMode()");


		// Reads the batches the framework holds for this account through the wrapper set in
		// initializeAccount.
		Hashtable batchCollection = frameworkAccount.batchesForAccount();
		Enumeration e = batchCollection.elements();
		// A batch qualifies when its state is 1, no early close is requested, and its mode equals
		// the order's. The loop does not stop on a match: with two qualifying batches the one
		// enumerated last is returned, and with none the result is null. settlementMode must be
		// non-null because equals is called on it.
		Batch frameworkBatch = null;
		while(e.hasMoreElements())
		{
			Batch tmpBatch = (Batch)e.nextElement();
			if (Trace.isAnyoneTracing())
				Trace.traceDebug("Paymentech", new StringBuffer("checking batchNumber ").append(
						tmpBatch.getBatchNumber()).toString());
			// open batches without a requested close
			if (tmpBatch.getCurrentState() == 1
				&& ((PaymentechBatch)tmpBatch.getCassetteBatch()).closeRequested() != PaymentechBatch.BATCH_CLOSE_REQUESTED)
			{
				PaymentechBatch cassetteBatch = (PaymentechBatch)tmpBatch.getCassetteBatch();
				Integer batchSettlementMode = cassetteBatch.settlementMode();
				if (settlementMode.equals(batchSettlementMode))
				{
					frameworkBatch = tmpBatch;
				}
			}
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.findBatchForSettlementMode()");

		return frameworkBatch;
	}
//====================================================================
//--------------------------------------------------------------------

	public Batch retrieveBatch(Transaction frameworkTransaction) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.retrieveBatch()");

		//
		// A transaction without a batch number is an error.
		//
		String batchNumber = frameworkTransaction.getBatchNumber();
		// A missing batch number is logged with the merchant, account, order and transaction
		// numbers. It is then raised as a cassette exception whose message is built from the same
		// inserts.
		if (batchNumber == null)
		{
			if (Trace.isAnyoneTracing())
				Trace.traceErrorOccurred("Paymentech",
				"PaymentechAccount Attempting to retreive a batch for a transaction with a null batch number.");
				
			Vector inserts = new Vector();
			inserts.addElement(merchantNumber);
			inserts.addElement(accountNumber);
			inserts.addElement(frameworkTransaction.getOrder().getOrderNumber());
			inserts.addElement(frameworkTransaction.getTransactionNumber());
			ErrorLog.log("Paymentech", MSG_ACCOUNT_NULL_BATCH_NUMBER, inserts);
			throw new ETillCassetteException(ErrorLog.lookupMessage("Paymentech", MSG_ACCOUNT_NULL_BATCH_NUMBER, inserts));
		}

		// Lookup is by merchant number and batch number only; the account number is not passed.
		Batch batch = Supervisor.retrieveBatch(merchantNumber, batchNumber);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.retrieveBatch()");

		return batch;
	}

//====================================================================
//--------------------------------------------------------------------

	public String getMerchantNumber()
	{
		return merchantNumber;
	}

	public String getAccountNumber()
	{
		return accountNumber;
	}

//--------------------------------------------------------------------

	public String getBatchCloseTime()
	{
		return batchCloseTime;
	}

//--------------------------------------------------------------------
//
//   see setBatchInClosingState below
//

	public boolean getBatchInClosingState()
	{
		// Reflects the value loaded from, or written to, the BatchClosing column.
		return batchInClosingState.booleanValue();
	}

//--------------------------------------------------------------------
//
//  Sets the closing state and schedules the account to be saved.
//

	public void setBatchInClosingState(boolean value)
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.setBatchInClosingState()");

		// A fresh Boolean is stored and an update is queued on every call, even when the value
		// does not change.
		batchInClosingState = new Boolean(value);
		//
		// Add this object to the update list so that it is saved in the database
		// at the end of the current transaction.
		//
		Supervisor.getThreadCommitPoint().addToUpdateList(this);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.setBatchInClosingState()");
	}

//--------------------------------------------------------------------

	public PaymentechLLP getPaymentechLLP()
	{
		// Returns the shared link set by initializeAccounts, which is the same for every account,
		// or null before that call.
		return paymentechNet;
	}

//--------------------------------------------------------------------

	public String toString()
	{
		// Used in the database-write traces, so it lists every persisted column.
		return new StringBuffer(
			"Merchant         = ").append(merchantNumber)
			.append("\n").append(
			"Account          = ").append(accountNumber)
			.append("\n").append(
			"BatchCloseTime   = ").append(batchCloseTime)
			.append("\n").append(
			"BatchInClosingState  = ").append(batchInClosingState)
			.append("\n").toString();
	}

//====================================================================
//--------------------------------------------------------------------

	private void connect() throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.connect()");
			
			// No-op for Paymentech.

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.connect()");
	}

	private void disconnect() throws ETillAbortOperation 
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.disconnect()");

		// No-op for Paymentech.
		
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.disconnect()");
	}

//	====================================================================
// This method:	sends an Authorization Request to the payment network
//	and records the response in the payment.
//--------------------------------------------------------------------
	private boolean sendAuthRequest(PaymentechAuthRequest authRequest, 
		PaymentechPayment payment) 
		throws PaymentechFormatException, PaymentechNetworkingException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.sendAuthRequest()");

		boolean result = true;

		// A format or networking exception thrown here passes through, and authorizePayment maps
		// it to a return code.
		PaymentechAuthResponse authResponse = paymentechNet.authorize(authRequest);
		
		//
		// Authorization approved!
		//
		if (authResponse.getResponseReasonCode().equals("100")) 
		{
			// Reason code 100 is the only approval. The auth code and the AVS, CVV2 and CAVV
			// results are stored only in that branch, while a decline records just the reason and
			// the date.
			payment.setAuthResponseReason(authResponse.getResponseReasonCode());
			payment.setAuthResponseDate(authResponse.getResponseDate());
			payment.setAuthCode(authResponse.getAuthorizationCode());
			payment.setAVSResultCode(authResponse.getAVSResponseCode());
			payment.setCVV2ResultCode(authResponse.getSecurityValueResponse());
			payment.setCAVVResultCode(authResponse.getCAVVResponseCode());
		} 
		else 
		{
			payment.setAuthResponseReason(authResponse.getResponseReasonCode());
			payment.setAuthResponseDate(authResponse.getResponseDate());
			result = false;
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.sendAuthRequest()");

		return result;
	}
	
//====================================================================

	public short authorizePayment(PaymentechPayment payment) throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.authorizePayment()");

		// Zero means approved. A decline gives 1041, a format error gives
		// SRC_PAYMENTECH_PACKET_FORMAT_ERROR, and a network failure gives the secondary code
		// carried by the exception. An ETillAbortOperation from buildAuthRequest is not caught.
		short result = 0;

		try 
		{
		
			//
			// Get the order related to the passed payment.
			//
			Payment frameworkPayment = payment.getFrameworkPayment();
			// The order supplies card, AVS and currency data, and the payment supplies the amount,
			// which is wrapped in a Long for the request.
			Order frameworkOrder = frameworkPayment.getOrder();
			PaymentechOrder cassetteOrder = (PaymentechOrder)frameworkOrder.getCassetteOrder();
			
			//
			// Format an Authorization Request to send to the Payment Network.
			//
			PaymentechAuthRequest authRequest = buildAuthRequest(frameworkOrder, cassetteOrder, payment,
				new Long(frameworkPayment.getAmount()));
			
			//
			// Send the authorization request to the Payment Network.
			//
			boolean success = sendAuthRequest(authRequest, payment);
			
			if (!success)
				result = 1041;

		} 
		catch (PaymentechFormatException formatException)
		{
			result = SRC_PAYMENTECH_PACKET_FORMAT_ERROR;
		} 
		catch (PaymentechNetworkingException networkException) 
		{
			result = networkException.getSecondaryReturnCode();
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.authorizePayment()");

		return result;
	}

//--------------------------------------------------------------------

	private PaymentechAuthRequest buildAuthRequest(Order frameworkOrder, PaymentechOrder cassetteOrder,
		PaymentechPayment cassettePayment, Long trxAmount)	throws PaymentechFormatException, ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.buildAuthRequest()");
		
		PaymentechAuthRequest authRequest = null;

		// Credentials come from the payment system registered for this merchant. A missing or
		// invalid one aborts with primary 2 and secondary 603 before any request object is built.
		PaymentechPaymentSystem paymentSystem = PaymentechPaymentSystem.obtainObject(merchantNumber);
		if (paymentSystem == null || (paymentSystem != null && !paymentSystem.objectValid()))
		{
				throw new ETillAbortOperation((short)2, (short)603);
		}
		
		//get the paymentech merchant account
		PaymentechMerchantAccount merchantAccount = new PaymentechMerchantAccount(
			paymentSystem.getPresenterID(), paymentSystem.getPresenterPassword(),
			paymentSystem.getSubmitterID(), paymentSystem.getSubmitterPassword());
		
		//determine the brand of the card used
		String panBrand = CreditCardUtil.getPaymentechBrandName(cassetteOrder.getPAN());
		
		// Card security presence is optional: null passes through as null, otherwise its decimal
		// text is used, so 1 becomes "1".
		Integer cardSecurity = cassetteOrder.getCardSecurityPresence();
		String cardSecurityPresence = null;
		if (cardSecurity != null)
			cardSecurityPresence = cardSecurity.toString();
		//create the transaction
		PaymentechAuthTransaction authTrx = new PaymentechAuthTransaction(
			cassettePayment.getMerchantOrderNumber(), cassetteOrder.getTransactionType().toString(),
			"A", cassetteOrder.getPAN(), cassetteOrder.getPaymentechExpiry(), 
			panBrand, cassetteOrder.getCardHolderName(), cassetteOrder.getAVSStreetAddress(),
			cassetteOrder.getAVSStreetAddress2(), cassetteOrder.getAVSCity(), 
			cassetteOrder.getAVSStateProvince(), cassetteOrder.getAVSPostalCode(), 
			cassetteOrder.getAVSCountryCode(), cassetteOrder.getAVSPhoneType(), 
			cassetteOrder.getAVSPhoneNumber(), cassetteOrder.getCardVerifyCode(),
			cardSecurityPresence, trxAmount, cassetteOrder.getCurrencyCode().toString(),
			cassetteOrder.getDivisionNumber(), cassetteOrder.getCAVV(), cassetteOrder.getXID());
		
		//create the request
		authRequest = new PaymentechAuthRequest(PaymentechCassette.doingLoopback(), 
			null, merchantAccount, authTrx);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.buildAuthRequest()");
		
		return(authRequest);
	}
//	====================================================================
// This method:	sends the batch to Paymentech for settlement and returns
//	0 or the return code of the failure.
//--------------------------------------------------------------------

	public short settleBatch(APIRequest request, PaymentechBatch cassetteBatch)
		throws ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.settleBatch()");

		// Returns 0 on success and maps format and network exceptions the same way
		// authorizePayment does. An ETillAbortOperation from buildBatchRequest is not caught and
		// reaches the caller.
		short result = 0;
		
		try
		{
			//
		//create the batch request
			//
			PaymentechBatchRequest batchRequest = buildBatchRequest(cassetteBatch);
			
			//
		//pass the batch request to the paymentech program
			//
			paymentechNet.settle(batchRequest);
		}
		catch(PaymentechFormatException formatException)
		{
			result = SRC_PAYMENTECH_PACKET_FORMAT_ERROR;
		}
		catch(PaymentechNetworkingException networkException)
		{
			result = networkException.getSecondaryReturnCode();
		}

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.settleBatch()");
				
		return result;
	}

//--------------------------------------------------------------------

	private PaymentechBatchRequest buildBatchRequest(PaymentechBatch cassetteBatch)
		throws PaymentechFormatException, ETillAbortOperation
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.buildBatchRequest()");
		
		PaymentechBatchRequest batchRequest = null;

		// Same credential check as buildAuthRequest, though here toString is called on the
		// presenter and submitter IDs.
		PaymentechPaymentSystem paymentSystem = PaymentechPaymentSystem.obtainObject(merchantNumber);
		if (paymentSystem == null || (paymentSystem != null && !paymentSystem.objectValid()))
		{
			throw new ETillAbortOperation((short)2, (short)603);
		}
		
		//get merchant account for the batch request
		PaymentechMerchantAccount merchantAccount = new PaymentechMerchantAccount(
			paymentSystem.getPresenterID().toString(), paymentSystem.getPresenterPassword(),
			paymentSystem.getSubmitterID().toString(), paymentSystem.getSubmitterPassword());
		
		//create the batch transactions
		int numTrxs = cassetteBatch.numberOfItems();
		// The array is sized by numberOfItems and filled through trxIndex, first with payments and
		// then with credits. With 3 payments and 2 credits, numberOfItems must be 5: payments go
		// to slots 0 to 2 and credits to slots 3 and 4.
		int trxIndex = 0;
		PaymentechBatchTransaction[] batchTrxs = new PaymentechBatchTransaction[numTrxs];

		//add payments to transaction list
		Vector payments = cassetteBatch.getBatchPayments();
		for (int i=0; i<payments.size(); i++)
		{
			PaymentechPayment cassettePayment = (PaymentechPayment)payments.elementAt(i);
			Payment frameworkPayment = cassettePayment.getFrameworkPayment();
			PaymentechOrder cassetteOrder = (PaymentechOrder)frameworkPayment.getOrder().getCassetteOrder();
			
			// Each payment is marked D and carries its deposit amount, not the authorized amount,
			// plus the stored authorization date, reason, code and AVS result.
			PaymentechBatchTransaction batchTrx = new PaymentechBatchTransaction(
				cassettePayment.getMerchantOrderNumber(), "D", cassetteOrder.getTransactionType().toString(),
				new Long(frameworkPayment.getDepositAmount()), cassettePayment.getAuthResponseDate(), cassetteOrder.getPAN(), 
				cassetteOrder.getPaymentechExpiry(), CreditCardUtil.getPaymentechBrandName(cassetteOrder.getPAN()), 
				cassettePayment.getAuthResponseReason().toString(), cassettePayment.getAuthCode(), 
				cassettePayment.getAVSResultCode(), cassetteOrder.getCurrencyCode().toString(), 
				cassetteOrder.getDivisionNumber(), cassetteOrder.getAVSPostalCode(),
				cassetteOrder.getAVSCountryCode(), cassetteOrder.getCAVV(), cassetteOrder.getXID());

			batchTrxs[trxIndex] = batchTrx;
			trxIndex++;
		}

		//add credits to transaction list
		Vector credits = cassetteBatch.getBatchCredits();
		for (int i=0; i<credits.size(); i++)
		{
			PaymentechCredit cassetteCredit = (PaymentechCredit)credits.elementAt(i);
			Credit frameworkCredit = cassetteCredit.getFrameworkCredit();
			PaymentechOrder cassetteOrder = (PaymentechOrder)frameworkCredit.getOrder().getCassetteOrder();
			
			// Each credit is marked R and carries the credit amount. The authorization date,
			// reason, code and AVS fields are passed as null.
			PaymentechBatchTransaction batchTrx = new PaymentechBatchTransaction(
				cassetteCredit.getMerchantOrderNumber(), "R", cassetteOrder.getTransactionType().toString(),
				new Long(frameworkCredit.getAmount()), null, cassetteOrder.getPAN(),
				cassetteOrder.getPaymentechExpiry(), CreditCardUtil.getPaymentechBrandName(cassetteOrder.getPAN()),
				null, null, null, cassetteOrder.getCurrencyCode().toString(),
				cassetteOrder.getDivisionNumber(), cassetteOrder.getAVSPostalCode(),
				cassetteOrder.getAVSCountryCode(), cassetteOrder.getCAVV(), cassetteOrder.getXID());

			batchTrxs[trxIndex] = batchTrx;
			trxIndex++;
		}

		
		//create the request
		batchRequest = new PaymentechBatchRequest(cassetteBatch.getCreationDate(),
				cassetteBatch.getBatchAmountTotal(), cassetteBatch.totalPaymentAmount(),
				cassetteBatch.totalCreditAmount(), merchantAccount, batchTrxs);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.buildBatchRequest()");
		
		return(batchRequest);
	}
	
//--------------------------------------------------------------------

	public PaymentechRFRRequest buildRFRRequest(String batchDate) throws ETillAbortOperation, PaymentechFormatException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.buildRFRRequest()");
		
		PaymentechRFRRequest rfrRequest = null;

		// Same credential check as the other builders, but this request receives the test-mode
		// flag rather than the loopback flag.
		PaymentechPaymentSystem paymentSystem = PaymentechPaymentSystem.obtainObject(merchantNumber);
		if (paymentSystem == null || (paymentSystem != null && !paymentSystem.objectValid()))
		{
			throw new ETillAbortOperation((short)2, (short)603);
		}
		
		//get merchant account for rfr request
		PaymentechMerchantAccount merchantAccount = new PaymentechMerchantAccount(
			paymentSystem.getPresenterID().toString(), paymentSystem.getPresenterPassword(),
			paymentSystem.getSubmitterID().toString(), paymentSystem.getSubmitterPassword());
		

		
		//create the request
		rfrRequest = new PaymentechRFRRequest(PaymentechCassette.inTestMode(),
			null, batchDate, merchantAccount);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.buildRFRRequest()");
		
		return(rfrRequest);
	}

//--------------------------------------------------------------------

	public PaymentechRFRResponse sendRFRRequest(PaymentechRFRRequest rfrRequest)
		throws PaymentechFormatException, PaymentechNetworkingException
	{
		if (Trace.isAnyoneTracing())
			Trace.traceFunctionEntry("Paymentech",
				"PaymentechAccount.sendRFRRequest()");
		
		PaymentechRFRResponse rfrResponse = null;
		// Format and network exceptions propagate to the caller, unlike settleBatch, which
		// converts them to return codes.
		rfrResponse = paymentechNet.issueRFR(rfrRequest);

		if (Trace.isAnyoneTracing())
			Trace.traceFunctionExit("Paymentech",
				"PaymentechAccount.sendRFRRequest()");
		
		return(rfrResponse);
	}
}

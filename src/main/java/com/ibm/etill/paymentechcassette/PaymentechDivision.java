package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.AdminObject;
import com.ibm.etill.framework.admin.PaySystemAdmin;
import com.ibm.etill.framework.archive.CommitPoint;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
import com.ibm.etill.framework.log.ETillInitException;
import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;
import com.ibm.etill.framework.payapi.PaymentAPIConstants;
import com.ibm.etill.framework.supervisor.AdminObjectKey;
import com.ibm.etill.framework.supervisor.Supervisor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Subclass of AdminObject used to represent the concept of a Paymentech merchant account division.  
// Objects are stored in PaymentechDivision table.  

public class PaymentechDivision extends AdminObject implements PaymentAPIConstants, PaymentechConstants, PaymentechReturnCodes
{
	private static String Copyright()
	{

		return " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	}

	// Stores PaymentechDivision objects indexed by AdminObjectKey
	private static Hashtable divisionCollection = new Hashtable();
	
	// Primary key for PaymentechDivision.
	// Merchant of the PaymentechDivision

	private String merchantNumber = null;
	
	// Division of the PaymentechDivision
	
	private String divisionNumber = null;
	
	// Currency of the PaymentechDivision
	
	private Integer currencyCode = null;

	/**
	 * Fills divisionCollection from the PaymentechDivision table. Lookups made before this find
	 * nothing.
	 */
	protected static void initializeClass()
	{
		retrieveAllRecords(); // Attempts to read all records from database and store them in the collection of PaymentechDivision objects
	}
	
	// Constructor for PaymentechDivision object, sets Divisionn Number, Merchant Number and Currency Code
	
	private PaymentechDivision(String inMerchantNum, String inDivNumber, Integer inCurrencyCode, Boolean inEnabled)
	{
		// inEnabled is null when the object is built from a database row.
		super( inEnabled );
		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionEntry( "Paymentech","PaymentechDivision.PaymentechDivision" );
				
		merchantNumber = inMerchantNum;
		currencyCode = inCurrencyCode;
		divisionNumber = inDivNumber;

		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionExit( "Paymentech","PaymentechDivision.PaymentechDivision" );
	}
	
	// Obtains a specific PaymentechDivision by Merchant Number and Division Number
	
	static PaymentechDivision obtainObject( String inMerchantNum, String inDivNum )
	{
		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionEntry( "Paymentech","PaymentechDivision.obtainObject" );
				
		PaymentechDivision pD=null;
		// An empty collection skips the lookup. In either case null means no division with this
		// merchant and division number.
		if( divisionCollection != null && divisionCollection.size()>0)
		{
			pD = (PaymentechDivision) divisionCollection.get(new AdminObjectKey(inMerchantNum,inDivNum));
			
		}
		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionExit( "Paymentech","PaymentechDivision.obtainObject" );
		
		return pD;
	}

	// Returns all Divisions associated with a particular Merchant
	
	static Enumeration getMerchantDivisions(String inMerchantNum)
	{
		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionEntry( "Paymentech","PaymentechDivision.getMerchantDivisions" );
				
		// A fresh Vector is built, so the returned enumeration is a snapshot of this merchant's
		// divisions and is empty if it has none.
		Vector pechDivs=new Vector();
	    Enumeration pechD=divisionCollection.elements();
	    while(pechD.hasMoreElements())
	    {
			PaymentechDivision pd= (PaymentechDivision) pechD.nextElement();
			if(pd.getMerchantNumber().equals(inMerchantNum))
			{
				pechDivs.addElement(pd);
			}
		}
		if(pechDivs==null)
		{
			pechDivs= new Vector();	
		}
		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionExit( "Paymentech","PaymentechDivision.getMerchantDivisions" );
		
		return pechDivs.elements();
	}
	
	//Process Create Division
	
	protected static PaymentechDivision createObject(AdminRequest inRequest, ParameterTable inProtocolKeywords, APIResponse inResponse) throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionEntry( "Paymentech","PaymentechDivision.createObject" );
				
		// The merchant number and enabled flag come from the request, while the division number
		// and currency come from the protocol keywords.
		String Merchant_Num = (String) inRequest.getValue( "MERCHANTNUMBER" );
		String Div_Num = (String)inProtocolKeywords.get("$DIVISIONNUMBER");
		Integer Curr_Code = (Integer) inProtocolKeywords.get("$CURRENCY");
		Boolean Enabled= (Boolean) inRequest.getValue("ENABLED");
		
		PaymentechDivision pD = new PaymentechDivision(Merchant_Num,Div_Num,Curr_Code, Enabled);
		
		// Add the new PaymentechDivision object to the list of objects being inserted into the database
		// and perform the commit.
		CommitPoint myCommitPoint = Supervisor.getThreadCommitPoint();
		myCommitPoint.addToCreateList(pD);		
		
		myCommitPoint.commit(); // When this returns the object has been inserted into the database

		// Add it to the collection of PaymentechDivision objects being tracked by the server.
		divisionCollection.put(new AdminObjectKey(Merchant_Num,Div_Num), pD);

		pD.processConfigurationChanges(); // apply the new configuration
		
		// Success (0, 0) is set only while the primary code is still -1, so any code set earlier
		// in the request is kept.
		if ( inResponse.getPrimaryRC() == -1 ) inResponse.setReturnCodes( (short) 0, (short) 0 );
		
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", "PaymentechDivision.createObject");
		return pD;		
	}
	
	//Process Change Division
	
	protected void modifyObject(AdminRequest inRequest, ParameterTable inProtocolKeywords, APIResponse inResponse) 
		throws ETillAbortOperation
	{
		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionEntry( "Paymentech","PaymentechDivision.modifyObject" );
				
		// Only the enabled flag changes. No method here alters merchant, division or currency, so
		// the collection key and the WHERE clause of sqlUpdate still find this record.
		setEnabled((Boolean)inRequest.getValue("ENABLED"));
		
		CommitPoint myCommitPoint = Supervisor.getThreadCommitPoint();
		myCommitPoint.addToUpdateList(this);
		
		myCommitPoint.commit(); // When this returns the object has been updated in the database
		
		processConfigurationChanges(); // apply the changed configuration
		
		if ( inResponse.getPrimaryRC() == -1 ) inResponse.setReturnCodes( (short) 0, (short) 0 );

		if( Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", "PaymentechDivision.modifyObject");
	}
	
	//Process Delete Division
	
	protected void deleteObject(AdminRequest inRequest, ParameterTable inProtocolKeywords, APIResponse inResponse) 
		throws ETillAbortOperation
	{	
		if ( Trace.isAnyoneTracing() )
		Trace.traceFunctionEntry( "Paymentech","PaymentechDivision.deleteObject" );
				
		// The configuration change is applied while the division is disabled but still in the
		// collection. Only after that is it removed and queued for deletion.
		setEnabled(new Boolean(false)); 	// disable before applying the configuration change
		processConfigurationChanges();
		deleteObject();
	 	// Nothing leaves the database until this commit runs the delete list filled by
	 	// deleteObject().
	 	Supervisor.getThreadCommitPoint().commit(); // This actually performs the deletion of the objects from the database
		
		if ( inResponse.getPrimaryRC() == -1 ) inResponse.setReturnCodes( (short) 0, (short) 0 ); 
		
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", "PaymentechDivision.deleteObject");
	}
	

	// Internal function to delete PaymentechDivision from internal tables
	protected void deleteObject()
	{	
	    if( Trace.isAnyoneTracing()) Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.deleteObject() without arguments.");
	    // The in-memory entry goes at once, but the database row stays until the thread's commit
	    // point commits.
	    divisionCollection.remove(new AdminObjectKey(merchantNumber,divisionNumber)); // Remove the PaymentechDivision from Collection
		
		Supervisor.getThreadCommitPoint().addToDeleteList(this);
	    
		if( Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechDivision.deleteObject() without arguments.");
	}	
	
	// Marks the division active and queues it for update
	
	public void startObject()
	{
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.startObject");
		
		Admin.getPaySystemAdminObject("PAYMENTTYPE", merchantNumber); // get my parent object
				
		setActive(true);		
		Supervisor.getThreadCommitPoint().addToUpdateList(this);
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", "PaymentechDivision.startObject");
	}

	// Marks the division inactive and queues it for update
	public void stopObject()
	{
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.stopObject");
		// An already stopped division returns here and queues no update.
		if (!getActive())
		{/* Already stopped */
			return;
		}
		setActive(false);		
		Supervisor.getThreadCommitPoint().addToUpdateList(this);
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", "PaymentechDivision.stopObject");
	}

	
	// Matches up a Currency Code to a Division Number for a particular Merchant
	
	public static String getDivisionByCurrency(String inMerchID, Integer inCurr)
	{
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.getDivisionByCurrency");
		String rtnVal=null;
		Enumeration e=divisionCollection.elements();
		while(e.hasMoreElements())
		{
			PaymentechDivision pd=(PaymentechDivision)e.nextElement();
			// validateCreateRequest allows only one division per merchant and currency, so at most
			// one entry matches. If none matches, null is returned.
			if(pd.merchantNumber.equals(inMerchID) && pd.currencyCode.equals(inCurr))
			{
				rtnVal=pd.divisionNumber;
			}
		}
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", "PaymentechDivision.getDivisionByCurrency");
	return rtnVal;
	}
	
	// Returns PaymentechDivision string value in typical format
	
	public String toString()
	{
		String separator = System.getProperty("line.separator");
		return "MerchantNumber = " + getMerchantNumber() + separator + 
			  "DivisionNumber = " + getDivisionNumber() + separator + 
			  "CurrencyCode =   " + getCurrencyCode() + separator;
	}
	
	// Route an admin action on a PaymentechDivision here...the PaymentechDivision class is responsible for doing as much validation
	// as it can at this point for object types that may not be unique.
	
	public static void validateCreateRequest(AdminRequest inRequest, ParameterTable inProtoData, APIResponse inResponse) throws ETillAbortOperation
	{
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.validateCreateRequest()");
			
		ParameterTable pT=inProtoData;
		// A freshly made Object can equal no stored value, so getting this same instance back
		// means the keyword is absent.
		Object dummy = new Object(); // Used as a default return value if the requested parameter is not found
		if(pT.get("$DIVISIONNUMBER", dummy)==dummy)
		{
			throw new ETillAbortOperation((short) 3, SRC_CASSETTE_DIVISIONNUMBER);
		}
		if(pT.get("$CURRENCY", dummy)==dummy)
		{
			throw new ETillAbortOperation((short) 3, (short) 1060);
		}
		// Codes (3, x) mark a missing keyword and (7, x) an invalid value, here any object name
		// other than DIVISION.
		String objectName=(String)inRequest.getValue("OBJECTNAME");// - value of OBJECTNAME ADMIN_API keyword
		if(objectName==null)
		{
			throw new ETillAbortOperation((short) 3, (short) 619);
		}
		if(!objectName.equals("DIVISION"))
		{
			throw new ETillAbortOperation((short) 7, (short) 619);
		}
		String merchantNumber= (String) inRequest.getValue("MERCHANTNUMBER");
		
		// A merchant unknown to the Paymentech pay system is rejected with (2, 603) before any
		// duplicate check.
		PaySystemAdmin payMer=Admin.getPaySystemAdminObject("Paymentech", merchantNumber);
		if(payMer==null)
		{
			throw new ETillAbortOperation((short) 2, (short) 603);			
		}
		
		ParameterTable aT= inRequest.getFrameworkKeywords();
		String keywordMerchantNumber = (String) aT.get("MERCHANTNUMBER");
		
		Integer curr= (Integer) pT.get("$CURRENCY");
		String div=(String)pT.get("$DIVISIONNUMBER");
		
		Enumeration pechD=divisionCollection.elements();
		while(pechD.hasMoreElements())
		{
			PaymentechDivision pd= (PaymentechDivision) pechD.nextElement();
			// Duplicates are checked only against divisions already held in the collection, using
			// the merchant number from the framework keywords.
			if(pd.getMerchantNumber().equals(keywordMerchantNumber)) // Only want to check the Divisions of this Merchant
			{
				// Currency is tested before division number, so a request that repeats both is
				// rejected as a duplicate currency (7, 1060).
				if(pd.getCurrencyCode().equals(curr)) // Only 1 division per merchant per currency
				{
					if( Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("Paymentech", "Unable to create division... duplicate currency");						
				    ErrorLog.logError("Paymentech", MSG_DIVISION_MULTIPLE_CURRENCIES, null, keywordMerchantNumber, curr.toString());
					throw new ETillAbortOperation((short) 7, (short) 1060);
				}
				if(pd.getDivisionNumber().equals(div))
				{
					if( Trace.isAnyoneTracing())
					Trace.traceErrorOccurred("Paymentech", "Unable to create division... duplicate division number");						 
				    ErrorLog.logError("Paymentech", MSG_DIVISION_MULTIPLE_DIVISIONNUMBERS, null, keywordMerchantNumber, div);
					throw new ETillAbortOperation((short) 7, SRC_CASSETTE_DIVISIONNUMBER);
				}
			}
		}

		// Reached only when no existing division of the merchant shares the currency or the
		// division number.
		inResponse.setReturnCodes((short) 0, (short) 0); // indicate success
		
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionExit("Paymentech", "PaymentechDivision.validateCreateRequest()");
	}

	// get methods
	
	protected String getMerchantNumber()
	{
		return merchantNumber;
	}
	
	protected String getDivisionNumber()
	{
		return divisionNumber;
	}
	
	protected Integer getCurrencyCode()
	{
		return currencyCode;
	}
				
	//--------------------------------------------------------------------------
	//	Database persistence methods
	
	// Insert PaymentechDivision record into the database
		
	private static String sqlCreate =
		"INSERT INTO " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechDivision" +
		" ( " + "MerchantNumber" + "," + "DivisionNumber" + "," + "CurrencyCode" + "," + "ENABLED,ACTIVE,VALID,PENDING,MESSAGESKEY" +
		" ) " +
		"VALUES (?,?,?," + "?,?,?,?,?" + ")";

	public void createRecord(Connection inConnection) throws ETillAbortOperation
	{
		if( Trace.isAnyoneTracing())
		Trace.traceFunctionEntry("Paymentech","PaymentechDivision.createRecord");
				
		// Any SQLException from preparing or executing the insert is reported as
		// ETillAbortOperation (14, 0).
		try
		{
			PreparedStatement  pstmt = inConnection.prepareStatement(sqlCreate);
			
			int index = 1;
			pstmt.clearParameters();
			ETillArchive.addString(merchantNumber, pstmt, index++);
			ETillArchive.addString(divisionNumber, pstmt, index++);
			ETillArchive.addInteger(currencyCode, pstmt, index++);
			// Binds ENABLED, ACTIVE, VALID, PENDING and MESSAGESKEY after the three key columns,
			// in the column order of sqlCreate, and returns the next free index.
			index = setCommonDatabaseFields(inConnection, pstmt, index);

			if( Trace.isAnyoneTracing())
			Trace.traceDatabaseWrite("Paymentech",sqlCreate);

			pstmt.executeUpdate();
			pstmt.close();
		} catch ( SQLException e ) { throw new ETillAbortOperation( (short) 14, (short) 0 ); }
	
		if( Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech","PaymentechDivision.createRecord");		
	}
	
	// Update PaymentechDivision record in the database - used on storage
	
	private static String sqlUpdate = "UPDATE " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechDivision" +
										" SET " + "ENABLED=?, ACTIVE=?, VALID=?, PENDING=?, MESSAGESKEY=? " + 
										" WHERE " +
										"MerchantNumber" + " = ? AND " +
										"DivisionNumber" + " = ? AND " +
										"CurrencyCode" + " = ?";

	public void updateRecord(Connection inConnection) throws ETillAbortOperation
	{
		if( Trace.isAnyoneTracing() )Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.updateRecord");
		
		try
		{
			PreparedStatement pstmt = inConnection.prepareStatement(sqlUpdate);
			int index = 1;
			pstmt.clearParameters();
			// The SET placeholders come before the WHERE placeholders in sqlUpdate, so the common
			// fields must be bound first. With five common fields they take indexes 1 to 5, and
			// merchant, division and currency take 6, 7 and 8.
			index = setCommonDatabaseFields( inConnection, pstmt, index );
			ETillArchive.addString(merchantNumber, pstmt, index++);
			ETillArchive.addString(divisionNumber, pstmt, index++);
			ETillArchive.addInteger(currencyCode, pstmt, index++);

			if( Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("Paymentech", sqlUpdate);
		
			pstmt.executeUpdate();
			pstmt.close();
		} catch ( SQLException e ) { throw new ETillAbortOperation( (short) 14, (short) 0 ); }
			
		if( Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechDivision.updateRecord");	
	}
	
	// Delete PaymentechDivision record from the database 
	
	private static String sqlDelete = "DELETE FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechDivision" +
	                                     " WHERE " +
										 "MerchantNumber" + " = ? AND " +
										 "DivisionNumber" + " = ? AND " +
										 "CurrencyCode" + " = ?";
									    
	public void deleteRecord( Connection inConnection ) throws ETillAbortOperation
	{
		if( Trace.isAnyoneTracing() )Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.deleteRecord");
		
		try
		{
			PreparedStatement pstmt = inConnection.prepareStatement(sqlDelete);
			int index = 1;
			pstmt.clearParameters();
			ETillArchive.addString(merchantNumber, pstmt, index++);
			ETillArchive.addString(divisionNumber, pstmt, index++);
			ETillArchive.addInteger(currencyCode, pstmt, index++);
					
			if( Trace.isAnyoneTracing()) Trace.traceDatabaseWrite("Paymentech", sqlDelete);

			pstmt.executeUpdate();
			pstmt.close();
		} catch ( SQLException e ) { throw new ETillAbortOperation((short) 14, (short) 0); }
	
		if( Trace.isAnyoneTracing()) Trace.traceFunctionExit("Paymentech", "PaymentechDivision.deleteRecord");		
	}

	// Fill all PaymentechDivision objects from the database records
	
	private static void retrieveAllRecords()
	{
		if( Trace.isAnyoneTracing() ) Trace.traceFunctionEntry("Paymentech", "PaymentechDivision.retrieveAllRecords");
		
		String sqlRetrieve = "SELECT * FROM " + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechDivision";
		// Any SQLException becomes an ETillInitException, which this method throws without a
		// throws clause.
		try
		{
			ETillArchive database = new ETillArchive();	// Obtain a database connection
			// endQuery runs in the finally block, so the connection is released even when reading
			// a row fails.
			try
			{
				ResultSet queryResults = database.beginQuery(sqlRetrieve);
				while ( queryResults.next() )
				{
					String recMerchantNumber = ETillArchive.readString(queryResults, "MerchantNumber");
					String recDivisionNumber = ETillArchive.readString(queryResults, "DivisionNumber");
					Integer recCurrencyCode = ETillArchive.readInteger(queryResults, "CurrencyCode");					
					
					// Enabled is passed as null because initializeCommon then reads the common
					// fields from the same row.
					PaymentechDivision pD = new PaymentechDivision(recMerchantNumber,recDivisionNumber,recCurrencyCode,null);
					pD.initializeCommon(queryResults);	
					
					// Rows with the same merchant and division numbers replace one another, since
					// currency is not part of the key.
					divisionCollection.put(new AdminObjectKey(recMerchantNumber,recDivisionNumber), pD);
					if (Trace.isAnyoneTracing()) Trace.traceSystemInfo("Paymentech", "PaymentechDivision information read from " +
										"PaymentechDivision" + System.getProperty("line.separator") + pD.toString());					
				}
			} finally { database.endQuery(); }  // Release database connection
		} catch (SQLException e) { throw new ETillInitException("SQL exception while reading " + "PaymentechDivision", 0); }

		if( Trace.isAnyoneTracing() ) Trace.traceFunctionExit("Paymentech", "PaymentechDivision.retrieveAllRecords");
		
	}

}

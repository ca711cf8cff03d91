package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.PaySystemAdmin;
import com.ibm.etill.framework.archive.Archivable;
import com.ibm.etill.framework.archive.ETillArchive;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.AdminRequest;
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
import java.util.Hashtable;

/** 
 * This class defines a payment system object in the Paymentech cassette.  The 
 * known payment systems are stored in the Paymentech cassette database and are 
 * read back into this object hierarchy at cassette initialization.
 * <p>
 * This class associates a Merchant ID with Paymentech Presenter and Submitter Ids 
 * and passwords.
 * @see         com.ibm.etill.framework.admin.Admin
 * @see         com.ibm.etill.framework.admin.CassetteAdmin
 */
public class PaymentechPaymentSystem 
           implements PaymentAPIConstants, PaymentechConstants, PaymentechReturnCodes, 
                      Archivable
  {

  private static String Copyright()
    {
    return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    }

  // The payment systems known for the cassette are stored in a Hashtable with the merchant id as the key.  
  private static Hashtable paymentSystemCollection = new Hashtable();
  
  // This payment system is associated with a payment system object known to the framework.
  PaySystemAdmin frameworkPaySystem = null;

  // object data elements
  private String merchantNumber = null;
  private String presenterID    = null;
  private String presenterPassword = null;
  private String submitterID = null;
  private String submitterPassword = null;


  /**
   * Called to initialize any class level objects in this class.
   */
  protected static void initializeClass ()
    {
    // Loads every PaymentechPaySys row into paymentSystemCollection. A SQL failure surfaces here
    // as ETillInitException.
    retrieveAllRecords ();
    return;
    }

  
  // constructor
  private PaymentechPaymentSystem (String merchantNum)
    {
    // The merchant number is the key in paymentSystemCollection and the WHERE value for
    // updateRecord and deleteRecord.
    merchantNumber = merchantNum;
 
    //find the corresponding payment system in the framework
    Hashtable frameworkPaySystems = PaySystemAdmin.getMerchantPaySystems (merchantNum);
    // If no framework pay system has the cassette name "Paymentech", frameworkPaySystem stays
    // null. If several do, the last one enumerated is kept, and Hashtable order is unspecified.
    Enumeration paySystems = frameworkPaySystems.elements();
    while (paySystems.hasMoreElements()) 
      {
      PaySystemAdmin frameworkPaySystem = (PaySystemAdmin) paySystems.nextElement();
      if (frameworkPaySystem.getCassetteName().equals("Paymentech")) 
        {
        this.frameworkPaySystem = frameworkPaySystem;
        }
      }

    return;
    }

  // check paymentSystemCollection to see a PaymentechPaymentSystem object exists for this
  protected static PaymentechPaymentSystem obtainObject(String merchantNum)
    {
    // Returns null when no payment system is registered for merchantNum.
    return (PaymentechPaymentSystem)paymentSystemCollection.get(merchantNum);
    }



  
  //public interface

  /**
   * Start the admin object and all of it's children. 
   * This restores persistent state of a shutdown.
   * 
   * @param   request   The administrator request.
   * @param   response  The administrator response.
   * @exception   throws ETillAbortOperation if the object 
   *                         cannot be started.
   */
  public void startObject (AdminRequest request, APIResponse response) 
      throws ETillAbortOperation 
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.startObject");
      }

    // start the divisions
    Enumeration divisions = PaymentechDivision.getMerchantDivisions ((String)request.getValue("MERCHANTNUMBER")); 
    // Divisions are looked up by the request's MERCHANTNUMBER, not by this object's merchantNumber
    // field.
    for (Enumeration enumeration = divisions; enumeration.hasMoreElements();) 
      {
      PaymentechDivision division = (PaymentechDivision) divisions.nextElement();
      division.startObject ();
      }
    
    // If a division throws, the loop stops here, the later divisions are not visited and no return
    // codes are set.
    response.setReturnCodes ((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.startObject");
      }

    return;
    } 

  /**
   * Stop the admin object and all of it's children.
   * This sets persistent state of an object for shutdown.
   *
   * @param   request   The administrator request.
   * @param   response  The administrator response.
   * @exception   throws ETillAbortOperation if the object 
   *                         cannot be stopped
   */
  public void stopObject (AdminRequest request, APIResponse response) 
      throws ETillAbortOperation 
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.stopObject");
      }

    // stop the divisions
    Enumeration divisions = PaymentechDivision.getMerchantDivisions ((String)request.getValue("MERCHANTNUMBER")); 
    // Same lookup and early-exit behaviour as startObject, applied to stopObject on each division.
    for (Enumeration enumeration = divisions; enumeration.hasMoreElements();) 
      {
      PaymentechDivision division = (PaymentechDivision) divisions.nextElement();
      division.stopObject ();
      }
    
    response.setReturnCodes ((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.stopObject");
      }
    return;
    }

  
  /**
   * An object is called to validate that it is ready to
   * service requests.
   * 
   * @return   boolean
   * @exception   Never throws an exception
   */
  public boolean objectValid() 
    { 
    // If all the values are defined then it is valid.
    boolean objectValid = true;

    // Only null makes the object invalid. Empty strings pass.
    if (presenterID == null || presenterPassword == null || submitterID == null || submitterPassword == null) 
      {
      objectValid = false;
      }
    return objectValid;
    }

  // private support
  
  protected static PaymentechPaymentSystem createObject  (AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
    throws ETillAbortOperation
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.createObject");
      }

    // put() below replaces any existing entry for the same merchant number in
    // paymentSystemCollection.
    String merchantNum = (String)request.getValue("MERCHANTNUMBER");
    PaymentechPaymentSystem  paymentSystemObject = new PaymentechPaymentSystem (merchantNum);
    
    //get the passed data

    //Presenter Id
    String presenterID = (String)protocolKeywords.get("$PRESENTERID");
    //Presenter Password 
    String presenterPassword = (String)protocolKeywords.get("$PRESENTERPASSWORD");
    //Submitter Id 
    String submitterID = (String)protocolKeywords.get("$SUBMITTERID");
    //Submitter Password 
    String submitterPassword = (String)protocolKeywords.get("$SUBMITTERPASSWORD");


    //set payment system object's data
    if(presenterID != null) paymentSystemObject.setPresenterID(presenterID);
    // A keyword missing from the request leaves its field null, so the new object fails
    // objectValid() until a modify supplies the value.
    if(presenterPassword != null) paymentSystemObject.setPresenterPassword(presenterPassword);
    if(submitterID != null)paymentSystemObject.setSubmitterID(submitterID);
    if(submitterPassword != null)paymentSystemObject.setSubmitterPassword(submitterPassword);

    // Add the new payment system to the table of payment systems supported by this cassette.
    paymentSystemCollection.put (merchantNum, paymentSystemObject);
    // Add this paySystem to the list of objects to create when the operation commits.
    Supervisor.getThreadCommitPoint().addToCreateList (paymentSystemObject);

    // At this point the in-memory table already holds the object, but the database row is written
    // only at commit.
    response.setReturnCodes ((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.createObject");
      }
    return paymentSystemObject;
    }



  /**
   * Only keywords present in the request overwrite fields. Absent ones keep their current values,
   * so a credential cannot be cleared back to null here.
   */
  protected void modifyObject (AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
    throws ETillAbortOperation 
    {

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.modifyObject");
      }
    //get the passed data

    //Presenter Id
    String presenterID = (String)protocolKeywords.get("$PRESENTERID");
    //Presenter Password 
    String presenterPassword = (String)protocolKeywords.get("$PRESENTERPASSWORD");
    //Submitter Id 
    String submitterID = (String)protocolKeywords.get("$SUBMITTERID");
    //Submitter Password 
    String submitterPassword = (String)protocolKeywords.get("$SUBMITTERPASSWORD");


    //update payment system object's data
    if(presenterID != null) setPresenterID(presenterID);
    if(presenterPassword != null) setPresenterPassword(presenterPassword);
    if(submitterID != null)setSubmitterID(submitterID);
    if(submitterPassword != null)setSubmitterPassword(submitterPassword);

    // update the record in the Paymentech database when the operation commits
    Supervisor.getThreadCommitPoint().addToUpdateList (this);

    response.setReturnCodes ((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.modifyObject");
      }
    return;
    }

  /**
   * Divisions are deleted first and the table entry is removed immediately. The row delete waits
   * for commit.
   */
  protected void deleteObject (AdminRequest request, ParameterTable protocolKeywords, APIResponse response)
    throws ETillAbortOperation 
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.deleteObject");
      }

    //merchantNumber of the payment system 
    String key =  (String)request.getValue("MERCHANTNUMBER");

    // before deleting the payment system, cause all it's children to be deleted.

    // delete any divisions
    Enumeration divisions = PaymentechDivision.getMerchantDivisions ((String)request.getValue("MERCHANTNUMBER")); 
    // Each division's deleteObject runs before this payment system leaves paymentSystemCollection.
    for (Enumeration enumeration = divisions; enumeration.hasMoreElements();) 
      {
      PaymentechDivision division = (PaymentechDivision) divisions.nextElement();
      division.deleteObject ();
      }

    // remove the payment system from the list
    paymentSystemCollection.remove(key);

    //Delete the persistent data representing the payment system
    // Add this paySystem to the list of objects to delete when the operation commits.
    Supervisor.getThreadCommitPoint().addToDeleteList (this);

    response.setReturnCodes ((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.deleteObject");
      }
    return;
    }


  // object data accessors

  //presenter ID      String
  // mutator
  private void setPresenterID (String  value)
    {           
    this.presenterID = value;
    return;
    }

  // accessor
  public String getMerchantNumber ()
    {
    return merchantNumber;
    }

  public String getPresenterID ()
    {
    return presenterID;
    }
  
  //presenter Password      String
  // mutator
  private void setPresenterPassword (String value)
    {
    this.presenterPassword = value;
    return;
    }

  // accessor
  public String getPresenterPassword () 
    {
    return presenterPassword;
    }

  //submitter ID      String
  // mutator
  private void setSubmitterID (String  value)
    {           
    this.submitterID = value;
    return;
    }

  // accessor
  public String getSubmitterID ()
    {
    return submitterID;
    }

  //submitter Password      String
  // mutator
  private void setSubmitterPassword (String value)
    {
    this.submitterPassword = value;
    return;
    }

  // accessor
  public String getSubmitterPassword () 
    {
    return submitterPassword;
    }


  // Database support

  //INSERT statement
  private static String sqlCreate = "INSERT INTO "
                + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechPaySys" + " ( "
                + "MerchantNumber" + "," + "PresenterID" + "," + "PresenterPassword" + "," + "SubmitterID" + "," + "SubmitterPassword" + ")"
                + "VALUES (?,?,?,?,?)"; 
 
  // create Paymentech payment system in DB
  public void createRecord (Connection conn) 
    throws ETillAbortOperation
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.createRecord");
      }

    try 
      {
      // The bind order below must match the column list in sqlCreate: MerchantNumber, PresenterID,
      // PresenterPassword, SubmitterID, SubmitterPassword.
      PreparedStatement pstmt = conn.prepareStatement(sqlCreate);
      // JDBC parameters are 1-based. After the five binds, index is 6.
      int index = 1;
      pstmt.clearParameters();

      // merchant number field
      ETillArchive.addString(merchantNumber, pstmt, index++);

      // presenter ID
      ETillArchive.addString(this.presenterID, pstmt, index++);
      
      // presenter password
      ETillArchive.addString(this.presenterPassword, pstmt, index++);
      
      // submitter ID
      ETillArchive.addString(this.submitterID, pstmt, index++);
      
      // submitter password
      ETillArchive.addString(this.submitterPassword, pstmt, index++);
      
      if (Trace.isAnyoneTracing())
        {
        // Tracing uses toString(), so the passwords appear only as "********".
        Trace.traceDatabaseWrite("Paymentech", sqlCreate + "\n" + toString());
        }

      // execute the SQL
      pstmt.executeUpdate();
      pstmt.close();
      }
    catch (SQLException e)
      {
      ErrorLog.logError("Paymentech", MSG_PAY_SYSTEM_CREATE_SQL_FAILURE, e, null, this.merchantNumber, e.toString());
      // could not write to database to create the record
      throw new ETillAbortOperation ((short) 14, (short) 0);
      } // end catch

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.createRecord");
      }

    return;
    }


  //UPDATE statement
  private static String sqlUpdate =  "UPDATE " 
                + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechPaySys" + " SET "
                + "PresenterID" + "=?, " + "PresenterPassword" + "=?, "
		+ "SubmitterID" + "=?, " + "SubmitterPassword" + "=? "
                + "WHERE " + "MerchantNumber" + " = ?";

  // update Paymentech payment system in DB
  public void updateRecord (Connection conn) 
    throws ETillAbortOperation
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.updateRecord");
      }

    try
      {
      PreparedStatement pstmt = conn.prepareStatement(sqlUpdate);
      // The four SET values are bound first (1 to 4) and the merchant number last (5), matching
      // the placeholder order in sqlUpdate.
      int index = 1;
      pstmt.clearParameters();

      // presenter id field
      ETillArchive.addString(this.presenterID, pstmt, index++);
      
      // presenter password
      ETillArchive.addString(this.presenterPassword, pstmt, index++);
      
      // submitter id field
      ETillArchive.addString(this.submitterID, pstmt, index++);
      
      // submitter password
      ETillArchive.addString(this.submitterPassword, pstmt, index++);

      //where clause
      ETillArchive.addString(this.merchantNumber, pstmt, index++);

      if (Trace.isAnyoneTracing())
        {
        Trace.traceDatabaseWrite("Paymentech",sqlUpdate + "\n" + toString());
        }

      // execute a SQL statement that performs the update
      pstmt.executeUpdate();
      pstmt.close();
      }
    catch (SQLException e)
      {
      ErrorLog.logError("Paymentech", MSG_PAY_SYSTEM_UPDATE_SQL_FAILURE, e, null, this.merchantNumber, e.toString());
      // could not write to database to update the record
      throw new ETillAbortOperation ((short) 14, (short) 0);
      } // end catch

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.updateRecord");
      }
    return;
    }


  //DeleteStatement
  private static String sqlDelete = "DELETE FROM " 
                + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechPaySys" + " WHERE " 
		+ "MerchantNumber"
                + " = ?";

  // delete Paymentech payment system from DB
  public void deleteRecord (Connection conn) 
    throws ETillAbortOperation
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.deleteRecord");
      }

    try
      {
      PreparedStatement pstmt = conn.prepareStatement(sqlDelete);
      // The single placeholder is the merchant number in the WHERE clause.
      int index = 1;
      pstmt.clearParameters();

      // merchant number field
      ETillArchive.addString(this.merchantNumber, pstmt, index++);
      
      if (Trace.isAnyoneTracing())
        {
        Trace.traceDatabaseWrite("Paymentech",sqlDelete + "\n" + toString());
        }

      // delete the PaySys
      pstmt.executeUpdate();
      pstmt.close();
      }
    catch (SQLException e)
      {
      ErrorLog.logError("Paymentech", MSG_PAY_SYSTEM_DELETE_SQL_FAILURE, e, null, this.merchantNumber, e.toString());
      // could not delete record
      throw new ETillAbortOperation ((short) 14, (short) 0);
      } // end catch

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.deleteRecord");
      }
    return;
    }


  //getAllStatement
  private static void retrieveAllRecords ()
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.retrieveAllRecords");
      }

    // Columns are read by name below, so the column order of the table does not matter here.
    String sqlRetrieve =  "SELECT * FROM " 
                + ETillArchive.geteTillDatabaseOwner() + "." + "PaymentechPaySys";
                
    try
      {
      // endQuery runs in the finally block whether the loop completes or a SQLException leaves it.
      ETillArchive database = new ETillArchive ();
      try
        {
        // Rows are put straight into the collection, not added to a commit list, so loading
        // schedules no database writes. A later row with the same MerchantNumber replaces an
        // earlier one.
        ResultSet rs = database.beginQuery (sqlRetrieve);
         
        // begin retrieve the Paymentech payment systems from the DB
        while (rs.next())
          {
          
          // create a new Paymentech payment system object 
          PaymentechPaymentSystem paymentSystem = new PaymentechPaymentSystem(ETillArchive.readString(rs, "MerchantNumber")); 
          
          // Presenter ID column
          paymentSystem.setPresenterID(ETillArchive.readString(rs,"PresenterID"));

          // Presenter Password Column
          paymentSystem.setPresenterPassword(ETillArchive.readString(rs,"PresenterPassword"));

          // Submitter ID column
          paymentSystem.setSubmitterID(ETillArchive.readString(rs,"SubmitterID"));

          // Submitter Password Column
          paymentSystem.setSubmitterPassword(ETillArchive.readString(rs,"SubmitterPassword"));

          // add the Paymentech payment system to the collection
          paymentSystemCollection.put(paymentSystem.getMerchantNumber(),paymentSystem);
          
          if (Trace.isAnyoneTracing())
            {
            Trace.traceDatabaseRead("Paymentech", paymentSystem.toString());
            }
          }
        } // end try

      finally
        {
        // end the query
        database.endQuery();
        }
      } // end try
    catch (SQLException e)
      {
      ErrorLog.logError("Paymentech", MSG_PAY_SYSTEM_SELECT_SQL_FAILURE, e, e.toString());
      // ETillInitException is thrown without being declared, so it is unchecked. It propagates to
      // the caller of initializeClass.
      throw new ETillInitException ("SQL exception while reading PaymentechPaySys", 0);
      } // end catch

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit("Paymentech", "PaymentechPaymentSystem.retrieveAllRecords");
      }
    return;
    }

  /**
   * Validates a Paymentech payment system create request fields.
   *
   * @param request   The api request object.
   * @param response  The API response object.
   * @exception   An ETillAbortOperation exception 
   */  
  public static void validateCreateRequest(AdminRequest request,
                                           APIResponse response)
    throws ETillAbortOperation
    {
    // The request must also be an APIRequest, or the cast below fails with ClassCastException.
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.validateCreateRequest()");
      }

    // Are the fields common to Create and Modify both valid?
    validateCommon(request, response);

    // retrieve protocol specific data from the request; nothing in it is checked
    request.getProtocolData();
    
    // Validation complete.
    response.setReturnCodes ((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit ("Paymentech", "PaymentechPaymentSystem.validateCreateRequest()");
      }
    return;
    }
    
  /**
   * Validates the fields of a Paymentech payment system Modify request.
   *
   * @param request The API request
   * @param response The API response
   * @exception   An ETillAbortOperation exception 
   */
  public static void validateModifyRequest(AdminRequest request,
                                           APIResponse response)
    throws ETillAbortOperation
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.validateModifyRequest()");
      }

    // Are the fields common to Create and Modify both valid?
    validateCommon(request, response);

    // Validation complete.
    response.setReturnCodes ((short) 0, (short) 0);

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit ("Paymentech", "PaymentechPaymentSystem.validateModifyRequest()");
      }
    return;
    }
        
  /**
   * Validates the fields common to Create and Modify requests.
   * Currently no field is checked.
   *
   * @param request   The AdminRequest object 
   * @param response   The APIResponse object 
   * @exception   An ETillAbortOperation exception if the request is not valid
   */
  private static void validateCommon(AdminRequest request,
                                     APIResponse response)
    throws ETillAbortOperation
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry("Paymentech", "PaymentechPaymentSystem.validateCommon()");
      }

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit ("Paymentech", "PaymentechPaymentSystem.validateCommon()");
      }
    return;
    }
    
  
  // Debug/logging support
  /**
   * Generates the data values of the PaymentechPaymentSystem as a string.
   * Passwords are masked.
   * @return   the information for a Paymentech payment system
  */  
  public String toString() 
    {
    // A null password prints as "null", and any other value prints as eight asterisks whatever its
    // length. Trace output elsewhere in this class relies on this masking.
    return   ("merchantNumber     =  " + this.merchantNumber + "\n" +
	      "presenterID        =  " + this.presenterID + "\n" +
	      "presenterPassword  =  " + (this.presenterPassword == null ? null : "********") + "\n" +
	      "submitterID        =  " + this.submitterID + "\n" +
	      "submitterPassword  =  " + (this.submitterPassword == null ? null : "********") + "\n");
    }
  }

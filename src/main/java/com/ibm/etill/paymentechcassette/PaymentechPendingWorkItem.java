package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.admin.Admin;
import com.ibm.etill.framework.admin.CassetteAdmin;
import com.ibm.etill.framework.cassette.APIResponse;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.ETillAbortOperation;

/*
 * Work item that resumes a pending Paymentech operation on the Paymentech cassette.
 */
public class PaymentechPendingWorkItem extends CassetteWorkItem {

  /**
   * Kept fixed so that serialized work items stay compatible across recompiles of this class. Only
   * uniqueKey is carried; the operation itself is reloaded by key.
   */
  static final long serialVersionUID = 8024438769435093448L;

  private static String Copyright()
    {
    return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    }

  // Identifier of the pending operation
  String uniqueKey = null;

  /*
   * Constructor takes the pending operation as a parameter
   */
  public PaymentechPendingWorkItem (PaymentechPendingOperation anOp) throws ETillAbortOperation
    {
    // thisCassette() is static because an instance method cannot be called inside the super(...)
    // arguments.
    super (anOp.getAPIRequest(), thisCassette());
    // Only the key is held, so doYourWork reloads the operation as it stands when the work runs.
    uniqueKey = anOp.getUniqueKey();
    if (Trace.isAnyoneTracing())
      {
      Trace.traceDebug ("Paymentech", "Created a PaymentechPendingWorkItem");
      }
    }

  // Use the paymentech cassette for this work item.
  public Cassette cassette ()
    {
    return thisCassette();
    }

  /*
   * doYourWork is responsible for doing the work.
   */
  public void doYourWork ()
    {
    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionEntry ("Paymentech", "PaymentechPendingWorkItem.doYourWork");
      }

    // get the pending operation back, and invoke the payment API.
    try {
      // An abort from resurrect or service is caught and dropped. The fresh APIResponse is never
      // read afterwards.
      PaymentechPendingOperation pendingOp = PaymentechPendingOperation.resurrect (uniqueKey);
      ((PaymentechCassette)thisCassette()).service (pendingOp.getAPIRequest(), new APIResponse(null), pendingOp);
      } catch (ETillAbortOperation e) {}

    if (Trace.isAnyoneTracing())
      {
      Trace.traceFunctionExit ("Paymentech", "PaymentechPendingWorkItem.doYourWork");
      }
    return;
    }

  /*
   * Retrieve the Paymentech cassette from its cassette administrator object.
   */
  private static Cassette thisCassette() 
    {
    // The cassette is looked up on every call through its admin object.
    CassetteAdmin cassetteAdmin = Admin.getCassetteAdminObject("Paymentech");
    return cassetteAdmin.getCassette();
    }
  }

/*
 * Extends PaymentechTransaction with authorization response values: reason code, authorization
 * code, AVS result code, CAVV and XID. The constructor passes order, card and amount data to the
 * parent and keeps the response values in private fields that only the final getters read.
 */
package com.ibm.etill.paymentechcassette.protocol;

public class PaymentechBatchTransaction extends PaymentechTransaction {
    private String rspRsnCode        = null;
    private String authCode          = null;
    private String avsCode           = null;
    private String CAVV              = null;
    private String XID               = null;

    /**
     * Creates a batch transaction carrying the authorization response values.
     */
    public PaymentechBatchTransaction(String merOrderNumber, String actionCode,
   		                            String transactionType, Long amount,
		                            String transactionDate, String personalAccountNumber,
		                            String expiryDate, String methodOfPayment,
		                            String responseReasonCode, String authorizationCode,
		                            String avsResponseCode, String currencyCode,
                                    String divisionNumber, String zipcode, String country,
                                    String cavv, String xid) {

    	// The parent's argument order differs from this constructor's, with transaction type
    	// before order number; seven parent slots receive empty strings.
    	super(transactionType, merOrderNumber, actionCode, personalAccountNumber, 
    		 expiryDate, methodOfPayment, amount, transactionDate, currencyCode, 
             divisionNumber, "", "", "", "", "", zipcode, 
             country, "", "");
             
	    // A null reason code becomes "0" and null authorization and AVS codes become empty
	    // strings, so those getters never return null; CAVV and XID are stored as given and can be
	    // null.
	    rspRsnCode = (responseReasonCode != null) ? responseReasonCode : "0";  
	    authCode   = (authorizationCode != null) ? authorizationCode : "";
	    avsCode    = (avsResponseCode != null) ? avsResponseCode : "";
        CAVV       = cavv;
        XID        = xid;
    }

    private static String Copyright() {
        return " Licensed Materials - Property of IBM (c) Copyright "
            + "IBM Corporation 1997, 2001.  All Rights Reserved.   "
            + "US Government Users Restricted Rights - Use, duplication or " 
            + " disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }

    public final String getAuthorizationCode() { return authCode; }

    public final String getAVSResultCode() { return avsCode; }

    public final String getCAVV() { return CAVV; }

    public final String getXID() { return XID; }

    public final String getResponseReasonCode() {
        return rspRsnCode;
    }
}

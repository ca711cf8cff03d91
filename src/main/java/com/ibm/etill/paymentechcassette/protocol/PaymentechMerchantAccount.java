/*
 * Holds the presenter ID and submitter ID, each with its password, as given to the constructor,
 * and returns them through final getters. The submission number is set to an empty string when the
 * account is built.
 */
package com.ibm.etill.paymentechcassette.protocol;

public class PaymentechMerchantAccount{
	private String pid 				= null;
	private String pidPassword 		= null;
	private String sid 				= null;
	private String sidPassword 		= null;
	private String submissionNum 	= null;
	private String divisionNum 		= null;
	private String currencyCode 	= null;

    public PaymentechMerchantAccount(String presenterID, String pidPwd, String submitterID, String sidPwd) {
		pid = presenterID;
		pidPassword = pidPwd;
		sid = submitterID;
		sidPassword = sidPwd;
		// The submission number starts as an empty string rather than null, so getSubmissionNumber
		// returns a non-null value.
		submissionNum = "";
	}

	private static String Copyright() {
		return " Licensed Materials - Property of Example Corporation (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

    public final String getPIDPassword() {
		return pidPassword;
	}

    public final String getPresentersID() {
		return pid;
	}

    public final String getSIDPassword() {
		return sidPassword;
	}

    public final String getSubmissionNumber() {
		return submissionNum;
	}

    public final String getSubmittersID() {
		return sid;
	}

}

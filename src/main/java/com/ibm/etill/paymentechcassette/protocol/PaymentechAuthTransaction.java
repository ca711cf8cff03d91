package com.ibm.etill.paymentechcassette.protocol;

/**
 * The Host Authorization Transaction Data.
 * 
 * Generic Record Structure:
 * <PRE>
 * PaymentechRecord
 *   PaymentechGroup
 * 	   PaymentechField
 * </PRE>
 */
public class PaymentechAuthTransaction
	extends PaymentechTransaction
{

	/** Card security value - present */
	public final static String CARD_SECURITY_VALUE_PRESENT 		= "1";

	/** Card security value - illegible */
	public final static String CARD_SECURITY_VALUE_ILLEGIBLE 	= "2";

	/** Card security value - absent */
	public final static String CARD_SECURITY_VALUE_ABSENT 		= "9";

	/**
	 * After construction none of these is null; a null argument becomes "" or, for a brand where
	 * the value does not apply, a single space.
	 */
	private String cardVal2 = null;
	private String cardSecurity = null;
	private String cavv = null;
	private String xid = null;


	/**
	 * Constructor for Paymentech Auth Transaction
	 * 
	 * @param merOrderNumber The Merchant Order Number
	 * @param trxType The Transaction Type
	 * @param brandName The MOP
	 * @param cvc The card verification value, used for AX, VI, MC and DI
	 * @param cardSec The card security indicator, used for VI and DI
	 * @param theCAVV The Cardholder Authentication Verification Value
	 * @param theXID The transaction ID (XID)
	 */
	public PaymentechAuthTransaction(	String merOrderNumber, String trxType,
										String actionCode, String personalAcctNum,  
										String expiration, String brandName,
										String name, String address1, String address2,
										String city, String state, String zipcode,
										String country, String telType, String telNumber,
										String cvc,
										String cardSec,
										Long authAmount,
										String currencyCode, 
										String divisionNumber,
										String theCAVV,
										String theXID
										)
	{
		// The superclass takes trxType before merOrderNumber, the reverse of this constructor's
		// parameter order.
		super(  
				trxType,
				merOrderNumber,
				actionCode, 
				personalAcctNum,  
				expiration,
				brandName,
				authAmount,
				"",
				currencyCode,
				divisionNumber,
				name, address1, address2, city, state, zipcode, country,
				telType, telNumber);

		// CV2 is kept only for AX, VI, MC and DI; other brands get a single space. The brand
		// comparison is case-sensitive, and a null brandName throws NullPointerException.
		cardVal2 = (cvc != null) ? cvc : "";
		if (!brandName.equals( "AX" ) && !brandName.equals( "VI" ) && 
            !brandName.equals( "MC" ) && !brandName.equals( "DI" ))
		{
			cardVal2 = " "; // NOT Applicable
		}

		// The card security indicator is kept only for VI and DI, so MC and AX send a space here
		// while still sending CV2.
		cardSecurity = (cardSec != null) ? cardSec : "";
		if (!brandName.equals( "VI" ) && !brandName.equals( "DI" ))
			{
				cardSecurity = " "; // NOT Applicable
			}
		// CAVV and XID are kept for every brand.
		cavv = (theCAVV != null) ? theCAVV : "";
		
		xid = (theXID != null) ? theXID : "";
	}

	/**
	 * Get the Copyright for this Class.
	 *
	 * @return String The Copyright
	 */
	private static String Copyright() 
	{
		return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}
	
	/**
	 * Get the Card Security for a Split Transaction from the Transaction
	 * 
	 * @return String The Card Security value
	 */
	public final String getCardSecurity()
	{
		return cardSecurity;
	}

	/**
	 * Get the Card Verification Value 2 for a Split Transaction from the Transaction
	 * 
	 * @return String The Card Verification Value 2
	 */
	public final String getCV2()
	{
		return cardVal2;
	}
	
	/**
	 * Get the Cardholder Authentication Verification Value
	 * 
	 * @return String The CAVV of the Card
	 */
	public final String getCAVV()
	{
		return cavv;
	}
	
	/**
	 * Get the Transaction ID (XID) for a Split Transaction from the Transaction
	 *
	 * @return String The XID of the Card
	 */
	public final String getXID()
	{
		return xid;
	}
}

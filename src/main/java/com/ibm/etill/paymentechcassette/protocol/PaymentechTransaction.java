/*
 * Holds one payment transaction as strings and fixes their form in the full constructor. Missing
 * optional values become empty strings, the amount gains two zeros for currency code "392", a
 * nine-character all-non-letter ZIP is hyphenated, and a flag records when only a postal code was
 * given. The constants give codes for transaction type, method of payment and action. The getters
 * are final and return the stored values unchanged.
 */
package com.ibm.etill.paymentechcassette.protocol;

/**
 * <p>The <code>PaymentechTransaction</code> class represents a Paymentech
 * Transaction of some sort and is usually implemented by a specific sub-type
 * of PaymentechTransaction.</p>
*/

public abstract class PaymentechTransaction {

    public static final String TRX_RETAIL_MERCHANT = "R";
    public static final String TRX_SINGLE_TRAN_MOTO = "1";
    public static final String TRX_RECURRING_TRAN = "2";
    public static final String TRX_INSTMNT_PAYMENT = "3";
    public static final String TRX_SECURE_ECOMMERCE = "5";

    public static final String TRX_NON_AUTHEN_SET_TRAN = "6";
    public static final String TRX_NON_SET_CHNL_ENCRYPT = "7";
    public static final String TRX_NONSECURE_ECOMMERCE = "8";

    /**
     * MOP_AMEX and MOP_OPTIMA share the value "AX", so a method of payment compared with either
     * one matches both.
     */
    public static final String MOP_AMEX = "AX";
    public static final String MOP_OPTIMA = "AX";

    public static final String MOP_BILL_ME_LATER = "BL";
    public static final String MOP_CARTE_BLANCHE = "CB";
    public static final String MOP_DINERS_CLUB = "DC";
    public static final String MOP_DISCOVER = "DI";
    public static final String MOP_ELECTRONIC_CHK = "EC";
    public static final String MOP_ENCRYPTION = "EN";
    public static final String MOP_JCB = "JC";
    public static final String MOP_MASTERCARD = "MC";
    public static final String MOP_SWITCH_SOLO = "SW";
    /**
     * MOP_VISA and MOP_DELTA share "VI" in the same way.
     */
    public static final String MOP_VISA = "VI";
    public static final String MOP_DELTA = "VI";

    public static final String ACT_AUTHORIZE = "A";
    public static final String ACT_COND_DEPOSIT = "B";
    public static final String ACT_DEPOSIT  = "D";
    public static final String ACT_VERIFY_ONLY = "G";
    public static final String ACT_REFUND = "R";
    public static final String ACT_VALIDATE_ONLY = "V";
    public static final String ACT_BALANCE_ENQ = "Q";

    /**
     * A ZIP of exactly this length with no letters is split 5+4 in the full constructor.
     */
    public static final int MAX_US_ZIP_LENGTH = 9;

    private String trxType = "";
    private String actCode = "";
    private String pan = "";
    private String expiryDate = "";
    private String mop = "";
    private String trxAmount = "";
    private String orderNumber = "";
    private String responseDate = "";
    /**
     * Unlike the empty-string defaults above, division and currency have no default, so they stay
     * null under the int constructor.
     */
    private String divisionNumber;
    private String currencyCode;
    private String addr1 = null;
    private String zip = null;
    private String addr2 = null;
    private String cardHolderName = null;
    private String telephone = null;
    private String countryCode = null;
    private String cityName = null;
    private String state = null;
    private String telephoneType = null;
    private boolean zipOnly = false;

    /**
     * Stores only the transaction type as a lowercase hex string, e.g. 26 gives "1a". Every other
     * field keeps its default, so the address fields and zip are null and zipOnly is false.
     */
    public PaymentechTransaction(int tranType) {
        this.trxType = Integer.toHexString(tranType);
    }

    public PaymentechTransaction(String tranType,
				 String merOrderNumber,
                                 String actionCode,
                                 String personalAccountNumber,
                                 String expDate,
                                 String methodOfPayment,
                                 Long tranAmount,
                                 String rspDate,
                                 String currency,
                                 String division,
				 String name,
				 String address1,
				 String address2,
				 String city,
				 String state,
				 String zipcode,
				 String country,
				 String telType,
				 String telNumber) {
        this.trxType = tranType;
	this.orderNumber = merOrderNumber;
        this.actCode = actionCode;
        this.pan = personalAccountNumber;
        // Expiry date, amount and response date fall back to "" on null. Type, order number,
        // action, PAN, method of payment, currency and division are stored as passed.
        this.expiryDate = expDate != null ? expDate : "";
        this.mop = methodOfPayment;
        // The Long is rendered in decimal, e.g. 1250 gives "1250".
        this.trxAmount = tranAmount != null ? tranAmount.toString() : "";
        this.responseDate = rspDate != null ? rspDate : "";
        this.currencyCode = currency;
	this.divisionNumber = division;

        // Currency must not be null here. For "392" an amount of "1250" becomes "125000", and a
        // null amount becomes "00".
        if (this.currencyCode.equalsIgnoreCase("392")) {
            this.trxAmount = this.trxAmount + "00";
        }
        this.cardHolderName = name != null ? name : "";
        this.addr1 = address1 != null ? address1 : "";
        this.addr2 = address2 != null ? address2 : "";
        this.cityName = city != null ? city : "";
        this.state = state != null ? state : "";
        this.countryCode = country != null ? country : "";

	// A 9-character ZIP without alpha characters is treated as a
	// US ZIP+4 and formatted as NNNNN-NNNN.
	boolean nonUSZIP = false;
	// Zipcode must not be null, unlike the other address parameters. Letters are tested with
	// isAlpha, so only ASCII letters count.
	for (int i = 0; i < zipcode.length(); i++) {
	    if (isAlpha(zipcode.charAt(i))) {
		nonUSZIP = true;
		break;
	    }
	}
	// "123456789" becomes "12345-6789". "K1A0B6" contains letters and is kept as is. "12345" is
	// the wrong length and is also kept.
	if (!nonUSZIP && zipcode.length() == MAX_US_ZIP_LENGTH) {
	    this.zip =
		zipcode.substring(0, 5) + "-" + zipcode.substring(5);
	}
	else {
	    this.zip = zipcode;
	}

        this.telephone = telNumber != null ? telNumber : "";
        this.telephoneType = telType != null ? telType : "";
        // A telephone type without a number is dropped, so the two are always both empty or the
        // number is present.
        if (this.telephone.equals("")) {
            this.telephoneType = "";
        }

	// zipOnly is set when name, both address lines, city, state and telephone are all blank after
	// trimming. Country and zip are not checked.
	if (this.cardHolderName.trim().equals("") &&
	    this.addr1.trim().equals("") &&
	    this.addr2.trim().equals("") &&
	    this.cityName.trim().equals("") &&
	    this.state.trim().equals("") &&
	    this.telephone.trim().equals("")) {
	    this.zipOnly = true;
	}
    }

    public final String getActionCode() { return this.actCode; }

    public final String getCurrencyCode() { return this.currencyCode; }

    public final String getDivisionNumber() { return this.divisionNumber; }

    public final String getExpiryDate() { return this.expiryDate; }

    public final String getMOP() { return this.mop; }

    public final String getOrderNumber() { return this.orderNumber; }

    public final String getPAN() { return this.pan; }

    public final String getResponseDate() { return this.responseDate; }

    public final String getTrxAmount() { return this.trxAmount; }

    public final String getTrxType() { return this.trxType; }

    public final String getAddr2() { return this.addr2; }

    public final String getCardHolderName() { return this.cardHolderName; }

    public final String getCity() { return this.cityName; }

    public final String getCountryCode() { return this.countryCode; }

    public final String getState() { return this.state; }

    public final String getStreetAddress() { return this.addr1; }

    public final String getStreetAddress2() { return this.addr2; }

    public final String getTelephone() { return this.telephone; }

    public final String getTelephoneType() { return this.telephoneType; }

    public final String getZipCode() { return this.zip; }

    public final boolean ZIPOnly() { return this.zipOnly; }

    /**
     * Only ASCII A-Z and a-z count, so accented letters, digits, spaces and hyphens return false.
     */
    public static boolean isAlpha(char c) {
	if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
	    return true;
	}
	else {
	    return false;
	}
    }
}

package com.ibm.etill.paymentechcassette.protocol;

/**
 * Base class for requests. Each subclass supplies the matching response parser through
 * createResponseObject.
 */
public abstract class PaymentechRequest extends PaymentechMessage {
   
  /**
   * Paymentech test record object to pass test info
   * to the request for testing purposes.
   */
  protected PaymentechTestRecord testRecord = null;

  /**
   * Buils all the AVS data for this transaction request
   * and adds it to the group.
   *
   * @param authTrx The authorization transaction object
   * containing AVS data for this transaction.
   * @param group The group to add the fields into.
   * @exception PaymentechFormatException when an error occurs
   * constructing the fields.
   */
  protected static void buildAVSData
    (PaymentechAuthTransaction authTrx, PaymentechGroup group)
    throws PaymentechFormatException {
   
    // Fields are appended in the order the fixed-position record expects. The two street address
    // lines share at most 20 characters between them.
    int maxLength = 20;
    String addr = authTrx.getStreetAddress();
    String addr2 = authTrx.getStreetAddress2();
    int length1 = (addr != null) ? addr.length() : 0;
    int length2 = (addr2 != null) ? addr2.length() : 0;
    
    // AVS types
    group.addField
      (PaymentechFormatConstants.FIELD_FORMAT_IND.copy("AB"));
    group.addField
      (PaymentechFormatConstants.FIELD_TELEPHONE_TYPE.copy(authTrx.getTelephoneType()));
    group.addField
      (PaymentechFormatConstants.FIELD_TELEPHONE_NUMBER.copy(authTrx.getTelephone()));
    
    // name
    group.addField
      (PaymentechFormatConstants.FIELD_NAME.copy(authTrx.getCardHolderName()));
    
    if (length1 < maxLength) {
      // address
      group.addField
        (PaymentechFormatConstants.FIELD_ADDR1.copy(addr));
        // Example: a 12-character addr leaves 8 characters, so a 10-character addr2 is cut to 8. A
        // null addr2 counts as length 0 and is passed as is.
        if(length2 < (maxLength - length1)) {
          // address2, if we have space
          group.addField
            (PaymentechFormatConstants.FIELD_ADDR2.copy(addr2));
        } else {
          addr2 = addr2.substring(0, maxLength - length1);
          group.addField
            (PaymentechFormatConstants.FIELD_ADDR2.copy(addr2));
        }
    } else {  
      // Once addr reaches 20 characters it is cut to 20 and addr2 is sent empty, so addr2 is
      // dropped even if it is short.
      addr = addr.substring(0,maxLength);
          group.addField
            (PaymentechFormatConstants.FIELD_ADDR1.copy(addr));
      addr2 = "";
      group.addField
        (PaymentechFormatConstants.FIELD_ADDR2.copy(addr2));
    }

    // country code
    group.addField
      (PaymentechFormatConstants.FIELD_COUNTRY_CODE.copy(authTrx.getCountryCode()));

    // city
    group.addField
      (PaymentechFormatConstants.FIELD_CITY.copy(authTrx.getCity()));
    
    // state code
    group.addField
      (PaymentechFormatConstants.FIELD_STATE.copy(authTrx.getState()));
    
    // zip code
    group.addField
      (PaymentechFormatConstants.FIELD_ZIP.copy(authTrx.getZipCode()));
  }

  /**
   * Buils all the AVS data for this transaction request
   * and adds it to the group.
   *
   * @param authTrx The authorization transaction object
   * containing AVS data for this transaction.
   * @param group The group to add the fields into.
   * @exception PaymentechFormatException when an error occurs
   * constructing the fields.
   */
  protected static void buildAVSDataV40
    (PaymentechAuthTransaction authTrx, PaymentechGroup group)
    throws PaymentechFormatException {
   
    // This version adds a leading filler, uses format "W", and has no telephone type or country
    // code. It uses the same 20-character address split.
    int maxLength = 20;
    String addr = authTrx.getStreetAddress();
    String addr2 = authTrx.getStreetAddress2();
    int length1 = (addr != null) ? addr.length() : 0;
    int length2 = (addr2 != null) ? addr2.length() : 0;
    
    // Filler (V40 only) 
    group.addField
      (PaymentechFormatConstants.FIELD_FILLER13_V40.copy(" "));  

    // AVS types
    group.addField
      (PaymentechFormatConstants.FIELD_FORMAT_IND_V40.copy("W"));
    group.addField
      (PaymentechFormatConstants.FIELD_TELEPHONE_NUMBER.copy(authTrx.getTelephone()));
    
    // name
    group.addField
      (PaymentechFormatConstants.FIELD_NAME.copy(authTrx.getCardHolderName()));
    
    if (length1 < maxLength) {
      // address
      group.addField
        (PaymentechFormatConstants.FIELD_ADDR1.copy(addr));
        if(length2 < (maxLength - length1)) {
          // address2, if we have space
          group.addField
            (PaymentechFormatConstants.FIELD_ADDR2_V40.copy(addr2));
        } else {
          // The address split matches buildAVSData, but addr2 uses the V40 field.
          addr2 = addr2.substring(0, maxLength - length1);
          group.addField
            (PaymentechFormatConstants.FIELD_ADDR2_V40.copy(addr2));
        }
    } else {  
      addr = addr.substring(0,maxLength);
          group.addField
            (PaymentechFormatConstants.FIELD_ADDR1.copy(addr));
      addr2 = "";
      group.addField
        (PaymentechFormatConstants.FIELD_ADDR2_V40.copy(addr2));
    }

    // city
    group.addField
      (PaymentechFormatConstants.FIELD_CITY.copy(authTrx.getCity()));

    // state code
    group.addField
      (PaymentechFormatConstants.FIELD_STATE.copy(authTrx.getState()));
    
    // zip code
    group.addField
      (PaymentechFormatConstants.FIELD_ZIP.copy(authTrx.getZipCode()));
  }
  

  /** 
   * Creates a Paymentech version of AVS data only for ZIP
   * lookups.  Paymentech requires that this data be formated
   * differently. 
   *
   * @param authTrx The authorization transaction object
   * containing the zip data for this transaction.
   * @param group The group to add the fields to.
   * @exception PaymentechFormatException when an error occurs
   * constructing the fields.
   */
  protected static void buildZIPOnlyAVSData
    (PaymentechAuthTransaction authTrx, PaymentechGroup group)
    throws PaymentechFormatException {
   
    // The ZIP-only form uses format "AZ" and sends the zip before the country code.
    group.addField
      (PaymentechFormatConstants.FIELD_FORMAT_IND.copy("AZ"));
    group.addField
      (PaymentechFormatConstants.FIELD_ZIP.copy(authTrx.getZipCode()));
    group.addField
      (PaymentechFormatConstants.FIELD_COUNTRY_CODE.copy(authTrx.getCountryCode()));
  }
 
  /**
   * Builds the card fields (PAN and expiry date) for the
   * AuthTransaction and adds them to the group.
   *
   * @param authTrx The authorization transaction object
   * containing the card data for this request.
   * @param group The group to add the fields to.
   * @exception PaymentechFormatException when an error occurs
   * constructing the fields.
   */
  protected static void buildCardDetails
    (PaymentechAuthTransaction authTrx, PaymentechGroup group)
    throws PaymentechFormatException {

    // PAN 
    group.addField
      (PaymentechFormatConstants.FIELD_PAN.copy(authTrx.getPAN()));

    // Expiry date 
    group.addField
      (PaymentechFormatConstants.FIELD_EXPIRY.copy(authTrx.getExpiryDate()));
  }

  private static String Copyright() {
     return " Licensed Materials - Property of Example Vendor " +
            "(c) Copyright Example Vendor 1997, 2001" +
            ".  All Rights Reserved.   US Government Users " +
            "Restricted Rights - Use, duplication or  " +
            "disclosure restricted by GSA ADP Schedule " +
            "Contract with Example Vendor.";
  }

  /**
   * Builds the response type that matches this request from the raw host bytes.
   */
  public abstract PaymentechResponse createResponseObject
    (byte[] hostData) throws PaymentechFormatException;


  /**
   * Returns the test record for the request. If there
   * is no test record null is returned.
   *
   * @return The test record.
   */
  public PaymentechTestRecord getTestRecord() {
    // Null unless a test record was set on this request.
    return testRecord;
  }
}

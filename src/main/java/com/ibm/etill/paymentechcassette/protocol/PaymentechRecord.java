package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.ErrorLog;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;

import java.util.Vector;

/**
 * This Object supports the Paymentech Group/Field Object Structure.
 */
public class PaymentechRecord {

   // Static data members

   // Field Separator 
   public static PaymentechField FIELD_SEPARATOR = null;
   // Carriage Return 
   public static PaymentechField RECORD_SEPARATOR = null;

   // Group Vector
   private final Vector groups = new Vector(100);

    static {
      // If a copy fails, the separator stays null and the error is logged under code 9006. The
      // class still loads.
      try {
  FIELD_SEPARATOR = PaymentechFormatConstants.FIELD_SEP.copy(String.valueOf(' '));
  RECORD_SEPARATOR = PaymentechFormatConstants.FIELD_RECORD_SEP.copy(String.valueOf('\r'));
 
      } catch (Throwable e) {
  System.out.println("Exception " + e.toString());
  if (Trace.isAnyoneTracing()) {
    Trace.traceErrorOccurred
      ("Paymentech",
       "PaymentechRecord unable to create static separators");
    }
    ErrorLog.logError("Paymentech", PaymentechConstants.MSG_RECORD_STATIC_INIT_FAILURE, e);
      }
    }

   /**
    * Add group into the group vector
    *
    * @param group PaymentechGroup object to add.
    * @see PaymentechGroup
    */
   public void addGroup(PaymentechGroup group)
   {
      if (Trace.isAnyoneTracing()) {
         String number = (group != null) ? 
           Integer.toString(group.getGroupNumber()) : "null";
         Trace.traceDebug("Paymentech", "PaymentechRecord.addGroup: " +
           "Number=" + number);
      }
      // Groups are kept in insertion order. getBytes, getLength and field numbering all follow
      // this order.
      groups.addElement(group);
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
    * Returns the entire contents of this Object in byte array format.
    * Scroll thru each group, and get the groups data in byte array 
    * format and add it to the appropriate place in the
    * data buffer.
    *
    * @return The byte array containing data field values.
    * @see PaymentechGroup
    */
   public byte[] getBytes()
   {
   
      byte[] buffer = null;
      // The buffer is sized from the sum of the group lengths. Each group's getBytes() must
      // therefore return at most its getLength() bytes, or arraycopy throws.
      int length = getLength();
      int bufferOffset = 0;

      // A record whose total length is zero returns null, not an empty array.
      if (length > 0)
      {
         buffer = new byte[length];
         int numOfGroups = groups.size();
         for (int i = 0; i < numOfGroups; i++)
         {
            PaymentechGroup group = (PaymentechGroup) groups.elementAt(i);
            byte[] groupData = group.getBytes();
            if(groupData != null) {
               int forALengthOf = groupData.length;
               System.arraycopy
                  (groupData, 0, buffer, bufferOffset, forALengthOf);
               bufferOffset = bufferOffset + forALengthOf;
            }
         }
      return buffer;
     }
     return buffer;
   }

   /**
    * Retrieve a specific group.
    *
    * @param index Ordinal position of the group.  The first group
    * in the record is numbered 0.  
    * @return The PaymentechGroup object that was requested or null
    * if no group was found.
    * @see PaymentechGroup
    */
   public PaymentechGroup getGroup(int index)
   {
      PaymentechGroup group = null;
      // An index past the end returns null. A negative index is passed on to Vector.elementAt,
      // which throws.
      if (index < groups.size()) {
        group = (PaymentechGroup) groups.elementAt(index);
      }
      return group;
   }

   /**
    * Gets the total length of all the Groups.
    */
   public int getLength()
   {
      int numOfGroups = groups.size();
      int length = 0;

      for (int i = 0; i < numOfGroups; i++)
      {
         length += ((PaymentechGroup) groups.elementAt(i)).getLength();
      }
      return length;
   }

   /**
    * Locate a field by its field number, counted from 1 across
    * all groups of the record.
    *
    * @param fieldNumber The number of the field to locate.
    * @return The PaymentechField object that was requested or null
    * if no field was found.
    * @see PaymentechField
    */
   public PaymentechField locateFieldByNumber(int fieldNumber)
   {
      PaymentechField field = null;
      int fieldNum = fieldNumber;
      int count = 0;
      int index = 0;
      boolean done = false; 
      int numOfGroups = numberOfGroups();
      if (numOfGroups <= 0) done = true;
      // Scroll through each group
      while (!done)
      {
         PaymentechGroup group = getGroup(index);
         int fldCount = group.numberOfFields();
         // Example: with groups of 3 and 4 fields, fieldNumber 5 skips group 0 (count becomes 3),
         // then reads getField(5 - 3 - 1 = 1), which is the second field of group 1.
         if ((count + fldCount) >= fieldNum)
         {
            // Set the indexField to the value we are expecting
            // this field to match is at group (index) and
            // field # (fieldNum-count).
            field = group.getField(fieldNum-count-1);
            done = true;
         }
         else
         {
            index++;  // We are going to check the next group
            count += fldCount;
         }

         // A field number beyond the total number of fields returns null.
         if (!done && index >= numOfGroups)
         {
            done = true;
         }
      }

      return field;
   }

   /**
    * Counts the groups in this record.
    *
    * @return The number of groups in the record.
    */
   public int numberOfGroups() {
      return groups.size();
   }


} // End of public class PaymentechRecord

package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

import java.util.Vector;

//###################################################################
/**
*<P>
* This class implements the functionality required for a Paymentech <i>Group</i> facility.
* A <i>Group</i> is a set of one or more fields used to form a specific Paymentech message. A 
* <i>Group</i> is part of a <i>Record</i>.
*<P>
* Paymentech message definitions can support one or more groups and each group can support one or 
* more fields.  A set of one or more <i>Group</i>s make up a Paymentech <i>Record</i>.
*<P>
* 
**********************************************************************************

*/
//###################################################################
public class PaymentechGroup
{
	/**
	 * Returns a fixed notice string and is not called by any code in this class.
	 */
	private static String Copyright() {
		return " Licensed Materials - Property of Example Corporation (c) Copyright Example Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	}

	private static final int INITIAL_GROUP_SIZE		= 100;

	private int groupNumber 							= 0;
	private final Vector fields						= new Vector(INITIAL_GROUP_SIZE);
	/**
	 * Running total of getLength() over every field held. addField and removeField keep it in
	 * step, and getBytes sizes its buffer from it.
	 */
	private int length								= 0;

    public PaymentechGroup(int groupNumber) {
		this.groupNumber = groupNumber;
	}

    public PaymentechGroup(int groupNumber, PaymentechField fields[]) {
		this(groupNumber);
		addFields(fields);
	}

    public final int getGroupNumber() {
		return groupNumber;
	}

    public void addFields(PaymentechField fields[]) {
		if (fields != null) {
			// add the fields
			int numOfFields = fields.length;
			for (int i = 0; i < numOfFields; i++) {
				addField(fields[i]);
			}
		}
	}

    public void addField(PaymentechField fieldToAdd) {
		fields.addElement(fieldToAdd);
		// Uses the field's declared length, so a group of fields 3, 1 and 4 long reports 8
		// whatever the values hold.
		length += fieldToAdd.getLength();
		if (Trace.isAnyoneTracing()) {
			traceField("PaymentechGroup.addField", fieldToAdd);
		}
	}

    public void addField(PaymentechField fieldToAdd, int index) {
		// An index past the end throws before length changes, so the total stays consistent on
		// failure.
		fields.insertElementAt(fieldToAdd, index);
		length += fieldToAdd.getLength();
		if (Trace.isAnyoneTracing()) {
			traceField("PaymentechGroup.addField(field, index)", fieldToAdd);
		}
	}

    public void removeField(int index) {
		// getField gives null for an index at or past the end, which makes removing such an index
		// a no-op.
		PaymentechField field = getField(index);
		if (field != null) {
			length -= field.getLength();
			fields.removeElementAt(index);
			if (Trace.isAnyoneTracing()) {
				traceField("PaymentechGroup.removeField", field);
			}
		}
	}

	private void traceField(String method, PaymentechField field) {
		// format the debug trace
		if (field != null) {
			String name = field.getName();
			String value = field.getValue();
			// Sensitive values are traced as one '*' per character, e.g. "1234" becomes "****", so
			// only the length shows.
			if (value != null && field.isSensitive()) {
				// need to mask the value
				int len = value.length();
				byte[] obscure = new byte[len];
				for (int i = 0; i < len; i++) {
					obscure[i] = (byte) '*';
				}
				value = new String(obscure);
			}
			Trace.traceDebug("Paymentech", new StringBuffer(String.valueOf(method)).append(":  Group=").append(
				Integer.toString(groupNumber)).append(" Name=").append(name).append(" Value=").append(
					value != null ? value : "null").toString());
		}
	}

    public PaymentechField getField(int index) {
		PaymentechField field = null;
		// Indexes at or past the end return null instead of throwing.
		if (index < fields.size()) {
			field = (PaymentechField) fields.elementAt(index);
		}
		return field;
	}

    public PaymentechField[] getFields() {
		// An empty group yields null, not a zero-length array.
		PaymentechField[] groupFields = null;
		int size = fields.size();
		if (size != 0) {
			groupFields = new PaymentechField[size];
			fields.copyInto(groupFields);
		}
		return groupFields;
	}

	/**
	* Gets the number of fields within this Group.
	*/
    public int numberOfFields() {
		return (fields == null ? 0 : fields.size());
	}

	/**
	* Gets the length of the Group.
	*/
    public final int getLength() {
		return length;
	}

	/**
	* Gets the payload for the Group as a buffer of bytes.
	*/
    public byte[] getBytes() {
		byte[] buffer = null;
		// Returns null when the summed length is 0. Fields are copied back to back in insertion
		// order, and a field returning null bytes adds nothing.
		if (length > 0) {
			buffer = new byte[length];
			int offset = 0;
			int numOfFields = fields.size();
			for (int i = 0; i < numOfFields; i++) {
				PaymentechField field = (PaymentechField) fields.elementAt(i);
				byte[] fieldData = field.getBytes();
				if (fieldData != null) {
					System.arraycopy(fieldData, 0, buffer, offset, fieldData.length);
					offset += fieldData.length;
				}
			}
		}
		return buffer;
	}
}

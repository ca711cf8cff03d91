/*
 * Schedules an automatic daily close for a Paymentech batch. The constructor reads the account's
 * close time through the batch-close request and puts a timed entry on the supervisor's timer
 * queue for the next time the clock reaches that time. When the timer fires, doYourWork looks up
 * the batch and account again. It closes the batch for autosettle only if the batch is still open
 * and a close time is set, then commits the thread's work.
 */
package com.ibm.etill.paymentechcassette;

import com.ibm.etill.framework.cassette.BatchCloseRequest;
import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.cassette.CassetteWorkItem;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;

import java.util.GregorianCalendar;

final public class TimeOfDayWorkItem extends CassetteWorkItem
{
private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

/**
 * Kept so that doYourWork can look up the batch again when the timer fires, because the batch may
 * have changed since it was scheduled.
 */
private BatchCloseRequest batchCloseRequest = null;
private TimeableTransaction timeableTrx = null;

	
public TimeOfDayWorkItem(BatchCloseRequest request, Cassette cassette)
	throws ETillAbortOperation
{
	super(request, cassette);
	if(Trace.isAnyoneTracing())
	{
		Trace.traceFunctionEntry("Paymentech"," TimeOfDayWorkItem.TimeOfDayWorkItem()");
	}
	batchCloseRequest = request;
	//extract close time from batchCloseRequest 
	Batch frameworkBatch = batchCloseRequest.getBatch();
	PaymentechBatch cassetteBatch =
		(PaymentechBatch) frameworkBatch.getCassetteBatch();
	PaymentechAccount cassetteAccount = cassetteBatch.getCassetteAccount();
	//put this workItem  in the timerQueue
	addToTimerQueue(cassetteAccount.getBatchCloseTime());
	
	if(Trace.isAnyoneTracing())
	{
		Trace.traceFunctionExit("Paymentech"," TimeOfDayWorkItem.TimeOfDayWorkItem()");
	}
}

private void addToTimerQueue(String batchCloseTime)
{
	if(Trace.isAnyoneTracing())
	{
		Trace.traceFunctionEntry("Paymentech"," TimeOfDayWorkItem.addToTimerQueue()");
	}
	int closeTimeHours = -1;
	int closeTimeMinutes = -1;
	try
	{
		// The close time is read as hours from the first two characters and minutes from the rest,
		// so "2330" gives 23 and 30.
		closeTimeHours = Integer.parseInt(batchCloseTime.substring(0, 2));
		closeTimeMinutes = Integer.parseInt(batchCloseTime.substring(2));
	}
	catch (Exception e)
	{
		if(Trace.isAnyoneTracing())
		{
			Trace.traceErrorOccurred("Paymentech",
				"Exception occurred while parsing an integer: " + e);
		}
	}
	
	GregorianCalendar dateTimeCalculator = new GregorianCalendar();

	long now = dateTimeCalculator.getTime().getTime();
	
	// Starts from the current date and time and replaces only the time-of-day fields, giving today
	// at the close time with seconds and milliseconds set to zero.
	dateTimeCalculator.set(GregorianCalendar.HOUR_OF_DAY, closeTimeHours);
	dateTimeCalculator.set(GregorianCalendar.MINUTE, closeTimeMinutes);
	dateTimeCalculator.set(GregorianCalendar.SECOND, 0);
	dateTimeCalculator.set(GregorianCalendar.MILLISECOND, 0);
	long batchCloseTimeMillis =	dateTimeCalculator.getTime().getTime();
		
	// If we have missed our closing time for today then schedule it for tomorrow.
	if(batchCloseTimeMillis < now)
	{
		dateTimeCalculator.add(GregorianCalendar.DAY_OF_MONTH, 1);
		batchCloseTimeMillis = dateTimeCalculator.getTime().getTime();
	}

	timeableTrx = new TimeableTransaction(this, batchCloseTimeMillis);
		
	Supervisor.addItemToTimerQueue(timeableTrx);
	
	if(Trace.isAnyoneTracing())
	{
		Trace.traceFunctionExit("Paymentech"," TimeOfDayWorkItem.addToTimerQueue()");
	}
	
}
	public void doYourWork()
	throws ETillAbortOperation
{
	if(Trace.isAnyoneTracing())
	{
		Trace.traceFunctionEntry("Paymentech"," TimeOfDayWorkItem.doYourWork()");
	}
	Batch frameworkBatch = batchCloseRequest.getBatch();
	PaymentechBatch cassetteBatch =
		(PaymentechBatch) frameworkBatch.getCassetteBatch();
	PaymentechAccount cassetteAccount = cassetteBatch.getCassetteAccount();
	
	// The batch may already have been closed to new transactions before the timer fired; in that
	// case nothing is done.
	if(!cassetteBatch.isBatchClosedToNewTransactions() && cassetteAccount.getBatchCloseTime()!=null)
	{
		scheduleAutoClose(cassetteBatch);
	}
	
	if(Trace.isAnyoneTracing())
	{
		Trace.traceFunctionExit("Paymentech"," TimeOfDayWorkItem.doYourWork()");
	}
	
}
private void scheduleAutoClose(PaymentechBatch cassetteBatch)
	throws ETillAbortOperation
{
	//closes the batch and schedules the batch for autosettle
	cassetteBatch.scheduleAutoClose();
	
	// Makes the close done by scheduleAutoClose permanent on this thread's commit point.
	Supervisor.getThreadCommitPoint().commit();
	
}
/**
 * Returns the timer entry that the constructor created and queued.
 */
public TimeableTransaction getTimeableTransaction(){
	return timeableTrx;
}
}

/*
 * Shows that an account's batch close time puts a TimeOfDayWorkItem on the supervisor's timer
 * queue only once a batch is open. Stopping the account removes the item and starting it adds the
 * item back. The test then runs the item directly and waits for the batch to close. The host
 * simulator is always stopped in finally, even when an assertion fails.
 */
package com.ibm.etill.paymentechcassette;

import static com.ibm.etill.paymentechcassette.CassetteHost.awaitRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;
import com.ibm.etill.paymentechcassette.simulator.PaymentechHostSimulator;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An account with a batch close time: its open batch gets a time-of-day work item on the timer
 * queue, which stopping the account takes off and starting it (as a restart does) puts back. The
 * item is run here straight from the timer queue; it closes the batch through the service queue.
 */
class TimeOfDayCloseTest {

   /**
    * Scans the timer queue for the first entry whose work item is a TimeOfDayWorkItem and returns
    * null if there is none. Every entry is cast to TimeableTransaction, so an entry of any other
    * type would throw.
    */
   private static TimeableTransaction timeOfDayEntry() {
      for (Object entry : Supervisor.getTimerQueue())
         if (((TimeableTransaction) entry).getWorkItem() instanceof TimeOfDayWorkItem)
            return (TimeableTransaction) entry;
      return null;
   }

   @Test
   void timeOfDayItemClosesTheOpenBatch() throws Exception {
      System.setProperty("eTill.paymentechTest", "1");
      System.setProperty("eTill.paymentechNoAuthCheck", "1");
      PaymentechHostSimulator simulator = CassetteHost.simulator(0);
      try {
         CassetteHost cassette = new CassetteHost("timeofday", simulator.getPort());
         cassette.runAll(CassetteHost.SETUP + "\nMODIFYACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1 $BATCHCLOSETIME=2359");
         // Setting a close time alone queues nothing, because no batch is open yet.
         assertNull(timeOfDayEntry());
         // The deposited payment opens a batch, and that batch gets the time-of-day entry.
         assertEquals(List.of("0/0"), cassette.runAll("ACCEPTPAYMENT MERCHANTNUMBER=1001 ORDERNUMBER=100 AMOUNT=1500"
               + " CURRENCY=840 APPROVEFLAG=1 DEPOSITFLAG=1 $PAN=4111111111111111 $EXPIRY=203012"
               + " $AVS.POSTALCODE=12345 $DIVISIONNUMBER=123456"));
         assertNotNull(timeOfDayEntry());

         cassette.runAll("STOPACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1");
         assertNull(timeOfDayEntry());
         cassette.runAll("STARTACCOUNT MERCHANTNUMBER=1001 ACCOUNTNUMBER=1");
         TimeableTransaction entry = timeOfDayEntry();
         assertNotNull(entry);

         // The entry is taken off the queue before it is run, so the timer cannot also fire it.
         Supervisor.removeItemFromTimerQueue(entry);
         Supervisor.runWorkItem(entry.getWorkItem());
         // The work item closes the batch through the service queue, not on this thread, so the
         // test polls for state 4 instead of reading once.
         awaitRows(List.of("4"), "SELECT STATE FROM ETBATCH WHERE BATCHNUMBER = '1'");
         assertEquals(List.of("3"), CassetteHost.rows("SELECT STATE FROM ETPAYMENT WHERE ORDERNUMBER = '100'"));
      } finally {
         simulator.stop();
      }
   }
}

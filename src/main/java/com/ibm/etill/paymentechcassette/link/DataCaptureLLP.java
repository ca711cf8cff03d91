package com.ibm.etill.paymentechcassette.link;

import com.ibm.etill.framework.io.ByteArray;
import com.ibm.etill.framework.io.TypicalClientSocket;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.paymentechcassette.PaymentechConstants;
import com.ibm.etill.paymentechcassette.PaymentechReturnCodes;
import com.ibm.etill.paymentechcassette.protocol.PaymentechBatchRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatConstants;
import com.ibm.etill.paymentechcassette.protocol.PaymentechFormatException;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRRequest;
import com.ibm.etill.paymentechcassette.protocol.PaymentechRFRResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;

/**
 * This class is responsible for sending settlement records and RFR 
 * requests to Paymentech.
 */
public class DataCaptureLLP implements PaymentechConstants,PaymentechLLPConstants,PaymentechReturnCodes {

    private PaymentechTCPParms 			tcpparms;
	private ReconnectablePaymentechClientSocket rSocket;
    private byte[] earlyResponse;
	private int virtualSocketNumber;
    
    private static String Copyright() { return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; }

    /**
     * Only stores the parameters. No socket exists until settle() or issueRFR() creates one, and
     * each of those calls replaces rSocket and virtualSocketNumber, so calls on one instance must
     * not overlap.
     */
    public DataCaptureLLP(PaymentechTCPParms tcpparms) {
        this.tcpparms            = tcpparms;
	}

    /**
    * Handles transmission of a settlement file to paymentech.
    *
    * @param   request  The settlement records to be sent
    * @exception PaymentechNetworkingException Thrown if there is a problem sending a settlement file
    */
	public void settle(PaymentechBatchRequest request) throws PaymentechNetworkingException
	{
		if(Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", "DataCaptureLLP.settle()");
		}
		
		// Create a reconnectable socket
		rSocket = new ReconnectablePaymentechClientSocket(
			tcpparms.getBatchHost());
		
		// Set parameters on socket
		rSocket.setTcpNoDelay(true);
        
        // On success the socket is closed inside sendSettlementRecords(). This catch closes it
        // only on failure, including a failed connect.
        try {
		
        	// Connect to batch host
        	connect();
        
			// Send settlement records
        	sendSettlementRecords(request);
		
        } catch (PaymentechNetworkingException e) {
			rSocket.close();
			throw e; 
		}
		
	}
	
	
	/**
	 * Forwards the RFR request to Paymentech's RFR service and returns the response.
	 *
	 * @param   request  The RFR request to be sent
	 * @return The response received from Paymentech
	 * @exception PaymentechNetworkingException Thrown if the connection fails, the request cannot be
	 * written, the response cannot be read, or the response has a format error
	 */
	public PaymentechRFRResponse issueRFR(PaymentechRFRRequest request)
		throws PaymentechNetworkingException
	{
		if(Trace.isAnyoneTracing()) {
			Trace.traceFunctionEntry("Paymentech", "DataCaptureLLP.issueRFR()");
		}
		
		// Create a reconnectable socket
		rSocket = new ReconnectablePaymentechClientSocket(
			tcpparms.getBatchHost());
		
		// Set parameters on socket
		rSocket.setTcpNoDelay(true);
		
        // The socket is closed once the response bytes are in hand, before parsing. This catch
        // closes it for any networking failure, including the format error turned into 30010
        // below.
        try {

			// Connect to batch host
			connect();
		
			// Get response
			byte[] responsePacket = sendRFR(request);
			
			rSocket.close();
		
			PaymentechRFRResponse rfrResponse = null;
            
			try {
				rfrResponse = new PaymentechRFRResponse(responsePacket);
                if(Trace.isAnyoneTracing()) {
					Trace.traceDebug("Paymentech", 
						"RFR Response packet = "+new String(responsePacket));
				}
			}
			catch(PaymentechFormatException e) {
				if(Trace.isAnyoneTracing()) {
					Trace.traceDebug("Paymentech", 
					  	"Unable to create response because of a format error in host data.");
				}
				// A response that fails to parse is reported as a networking error with code
				// 30010, so callers see one exception type for every failure.
				throw new PaymentechNetworkingException(SRC_PAYMENTECH_PACKET_FORMAT_ERROR);
			}

			if(Trace.isAnyoneTracing()) {
				Trace.traceFunctionExit("Paymentech", "DataCaptureLLP.issueRFR()");
			}

			return rfrResponse;
		
        } catch (PaymentechNetworkingException e) {
			rSocket.close();
			throw e; 
        }
	}


   /**
    * Performs the connection to Paymentech.
    *
    * @exception PaymentechNetworkingException Thrown if there is a problem connecting to or communicating with Paymentech
    */
   private void connect()
      throws PaymentechNetworkingException {

        if (Trace.isAnyoneTracing()) {
            Trace.traceDebug("Paymentech", "Connecting to host for settlement");
        }
        
        // ConnectException is a subclass of IOException, so its catch must stay first. Otherwise a
        // failed connect would be reported as 30003 instead of 30001.
        try {
            // Connect to the host
        	
            rSocket.reconnectIfKnownDown();
            // Later reads in readByte() address this virtual socket number, so it must be taken
            // after the reconnect.
            virtualSocketNumber = rSocket.getVirtualSocketNumber();
            
            if (Trace.isAnyoneTracing()) {
               Trace.traceDebug("Paymentech", "Connection successful.");
            }
        } catch (ConnectException e) {
            if (Trace.isAnyoneTracing()) {
               Trace.traceDebug("Paymentech", "Connection attempt failed.");
            }
            throw new PaymentechNetworkingException(SRC_CONNECT_FAILED_TO_PAYMENTECH_HOST);
        } catch (IOException e) {
            if (Trace.isAnyoneTracing()) {
               Trace.traceDebug("Paymentech", "Failed to read from socket");
            }
            throw new PaymentechNetworkingException(SRC_SOCKET_READ_FAILED);
        }
      }
   
   
   /**
    * Send the settlement file to Paymentech.
    *
    * @param   request  The settlement file to be sent
    * @exception PaymentechNetworkingException Thrown if there is a problem sending the settlement file
    */
   private void sendSettlementRecords(PaymentechBatchRequest request)
      throws PaymentechNetworkingException{
  
       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionEntry("Paymentech", "DataCaptureLLP.sendSettlementRecords");
       }
       
       try {
           if(Trace.isAnyoneTracing())
               Trace.traceDebug("Paymentech", "Sending Settlement file");
   
           byte[] packet = request.getBatchFile();
   
           // The whole batch file goes out in one write, and the socket is closed straight after.
           // No response is read for a settlement.
           rSocket.write(packet);
           rSocket.flush(); 
		   rSocket.close();
       } catch (IOException e) {
           if(Trace.isAnyoneTracing()) {
               Trace.traceDebug("Paymentech", "Error writing settlement records.");
           }
           throw new PaymentechNetworkingException(SRC_WRITE_FAILED_TO_PAYMENTECH_HOST);
       }
       
       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionExit("Paymentech", "DataCaptureLLP.sendSettlementRecords");
       }
   }
      
      
   /**
    * Writes the RFR request to Paymentech via a socket and returns the response.
    *
    * @param   request  The rfr request to be sent
    * @return  The rfr response from the host.
    * @exception PaymentechNetworkingException Thrown if there is a problem sending the RFR or reading its response
    */
   private byte[] sendRFR(PaymentechRFRRequest request)
      throws PaymentechNetworkingException{
      
       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionEntry("Paymentech", "DataCaptureLLP.sendRFR");
       }
   
       byte[] responsePacket = null;
         
       // Send the RFR message
       try {
           byte[] packet = request.getMessageRecord().getBytes();
           if(Trace.isAnyoneTracing()) {
               Trace.traceDebug("Paymentech", "Sending RFR request : "+ new String(packet));
           }
           rSocket.write(packet);
           rSocket.flush(); 
   
       } catch (IOException e) {
           if(Trace.isAnyoneTracing()) {
               Trace.traceDebug("Paymentech", "Error writing RFR.");
           }
           throw new PaymentechNetworkingException(SRC_WRITE_FAILED_TO_PAYMENTECH_HOST);
       }
       

       // Now check for response
       int retryCount = tcpparms.getReadRetries() - 1;
       boolean done = false;
       // readRetries counts total read attempts. With 3, retryCount starts at 2 and the third
       // IOException throws 30000. With 1 or less, only one read is made.
       while(!done) {
           try {
               // readRFRResponse() sets the SO_TIMEOUT and reads message and returns
               responsePacket = readRFRResponse();
               if(Trace.isAnyoneTracing()) {
                   Trace.traceDebug("Paymentech", "RFRResponse = "+new String(responsePacket));
               }
               done = true;
           } catch (IOException e) {
               if(retryCount <= 0) {
                   if(Trace.isAnyoneTracing()) {
                       Trace.traceDebug("Paymentech", "Socket read failed; immediate retries exhausted");
                   }            
                   throw new PaymentechNetworkingException(SRC_NO_RESPONSE_TO_REQUEST_RETRIES_EXHAUSTED);
               }
               else {
                   if(Trace.isAnyoneTracing()) {
                       Trace.traceDebug("Paymentech", "Error reading RFR. Number of retries left = "+String.valueOf(retryCount));
                   }
                   retryCount--;
               }
           } catch (PaymentechNetworkingException e) {
               // A networking exception from the read is not retried; it is passed straight up.
               if(Trace.isAnyoneTracing()) {
                   Trace.traceDebug("Paymentech", "Unrecoverable error while reading RFR response.");
               }
               throw e;
           }
       }
   
       if (Trace.isAnyoneTracing()) {
           Trace.traceFunctionExit("Paymentech", "DataCaptureLLP.sendRFR");
       }
   
       return responsePacket;
   }
   

   /**
    * Reads the RFR response from the socket until an EOF record is found
    * or no more data is available.
    */
   private byte[] readRFRResponse()
      throws IOException, PaymentechNetworkingException
   {
	   if ( Trace.isAnyoneTracing() ) {
		   Trace.traceFunctionEntry( "Paymentech", "DataCaptureLLP.readRFRResponse" );
	   }

	   // getReadTimeout() is in seconds and SO_TIMEOUT takes milliseconds, so 30 becomes 30000.
	   rSocket.setSoTimeout( tcpparms.getReadTimeout() * 1000);

       byte[] outputPacket = null;
       boolean done = false;
	   try {     
		   // Process bytes read.
		   int thebyte;
		   while( !done ) {
			   ByteArrayOutputStream baos = new ByteArrayOutputStream();
			   StringBuffer record = new StringBuffer( 97 );
			   
			   // Bytes are appended as decimal values, so the EOF record is "EOFEOFEOF" followed by a carriage return
			   String eofRecord = "697970697970697970";
			   eofRecord += String.valueOf( PaymentechFormatConstants.BYTE_CR );

			   while( outputPacket == null ) {
				   thebyte = readByte();
				   // No more data: return what was read so far.
				   if ( thebyte == TypicalClientSocket.NO_DATA )
				   {
					   if ( Trace.isAnyoneTracing() ) {
						   Trace.traceDebug( "Paymentech", "Read NODATA byte" );
					   }
					   // An empty read is turned into an IOException so that sendRFR() counts it
					   // as a failed attempt and may retry.
					   if ( baos.size() == 0 ) {
						   if ( Trace.isAnyoneTracing() ) {
							   Trace.traceDebug( "Paymentech", "No data read on socket" );
						   }
						   throw new java.io.IOException();
					   }
					   // Reaching the end of available data with bytes already buffered returns
					   // them as the response, even though no EOF record was seen.
					   outputPacket = baos.toByteArray();
				   }
				   else {
					   // Add the byte to the buffer
					   baos.write( thebyte );
					   // record is reset at every carriage return, so only a whole line equal to
					   // eofRecord ends the read. The returned packet includes that EOF line and
					   // its carriage return.
					   record.append( String.valueOf( thebyte ) ); 
					   // Check if the entire line has been read.
					   if ( thebyte == PaymentechFormatConstants.BYTE_CR ) {
						   // If an EOF record is found, break from the loop.
						   if ( record.toString().equalsIgnoreCase( eofRecord ) ) {
							   if ( Trace.isAnyoneTracing() ) {
								   Trace.traceDebug( "Paymentech", "Read EOFEOFEOF" );
							   }
							   outputPacket = baos.toByteArray();
						   }
						   else {
							   // The record was not the EOF, clear the StringBuffer.
							   record = new StringBuffer( 97 );
						   }
					   }
				   } 
			   }
               done = true;
		   }
	   }
	   catch( IOException e ) {
		   if ( Trace.isAnyoneTracing() ) {
			   Trace.traceDebug( "Paymentech", "Failed to read RFR response from socket" );
		   }
		   throw e;
	   }
   
	   if ( Trace.isAnyoneTracing() && outputPacket != null ) {
		   Trace.traceDebug( "Paymentech", "Host batch response bytes: " +
				   new ByteArray( outputPacket ).toString() );
	   }
       
	   if ( Trace.isAnyoneTracing() ) {
		   Trace.traceFunctionExit( "Paymentech", "DataCaptureLLP.readRFRResponse" );
	   }
   
	   return outputPacket;
   }
   
   /**
    * Reads a single byte from the current virtual socket.
    */
   private int readByte() throws IOException {
	   // The value is not narrowed to byte, so only the no-data signal -2 is -2 and a data byte
	   // 0xFE stays 254.
	   return rSocket.readByte(virtualSocketNumber);
   }


}

/*
 * Decodes printer output from the host by reading raw bytes from inStream and feeding them to tdf
 * until the data is complete or the read times out. Bytes that tdf cannot yet consume are carried
 * over to the start of readBuffer and sent again with the next read. When tdf reports a screen
 * update, the result is extracted into the caller's PrinterIndexedRecord. Read failures are turned
 * into connector exceptions.
 */
package zenvizo.connector.convert;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;

import zenvizo.connector.PrinterIndexedRecord;
import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.data.Formula;

public class PrinterCoder extends TerminalCoder
{
	public PrinterCoder ()
	{
	}

	public boolean encode (Object in, String format) throws ResourceException
	{ 
		return true;
	}
	
	/**
	 * Loops until tdf has taken every byte, or until a local type means no read is needed. A
	 * timeout is retried once with a read timeout of 0. Every path that returns normally returns
	 * false, and the outcome is reported through ispec and the record.
	 */
	public boolean decode (InteractionSpec is, Object container, String format) throws ResourceException
	{
		int proc = 0;
		int again = 0;
		boolean something = false;
		boolean triedAgain = false;
		
		SessInteractionSpec ispec = (SessInteractionSpec)is;
		String scon = ispec.getSynchroConstraint();
		Object constraint = null;
		if(scon != null && !scon.equals("tryRecognize")
			 && !scon.startsWith("doRecognize")) 
			constraint = new Formula(scon);
		else constraint = scon;
		if(_debug_) debugWriter.println("<convert-PRINTERCODER>decode</convert-PRINTERCODER>");
		PrinterIndexedRecord record = (PrinterIndexedRecord)container;
		tdf.reset();
		tdf.resetScreenUpdate();
		ispec.setConstraintResult(-1);
		while(true) {
			int rd = 0;	
			try {
				if(!tdf.lastTypeWasLocal()) {
					if(_debug_) debugWriter.println("<convert-PRINTERCODER> decode : Receive before read</convert-PRINTERCODER>");
					long t = System.currentTimeMillis();
					// Reads in after the carried-over bytes, so positions 0 to again-1 keep the
					// unconsumed tail of the previous read.
					rd = inStream.read(readBuffer, again, readBuffer.length - again);
					if(_debug_) debugWriter.println("<convert-PRINTERCODER> decode : Receive : J'ai lu "+rd+ " in "
						                            +(System.currentTimeMillis()-t)+"sec </convert-PRINTERCODER>");
					if(rd < 0) throw new EOFException();
					if(rd == 0) {
						// A zero-byte read before any data has arrived is handled as a timeout.
						// After data has arrived, it goes on to feed the carried-over bytes again.
						if(!something) throw new InterruptedIOException();
					}
					triedAgain = false;
					
					something = true;
					int total = rd + again;
					// feed returns how many trailing bytes it could not consume, and a negative
					// value drops them. For example, with 3 carried over and 10 read, total is 13;
					// if feed returns 4, then proc is 9 and bytes 9 to 12 move to the front.
					again = tdf.feed(readBuffer, 0, total);
					if(again < 0) {
						again = 0;
						continue;
					}
			            
					proc = total - again;
					if(_debug_) debugWriter.println("<convert-PRINTERCODER> decode : Receive : J'ai converti "+proc+" il reste "+again+
					                                 "</convert-PRINTERCODER>");
					if(again > 0) {
						System.arraycopy(readBuffer, proc, 
								 readBuffer, 0, again);
						continue;
					}
				}
				if(tdf.isScreenUpdate()) {
					record = (PrinterIndexedRecord)tdf.extract(record);
				}
				break;
			} catch(ArrayIndexOutOfBoundsException ex) {
				if(_debug_) {
					debugWriter.println("<convert-PRINTERCODER> decode : Receive : J'ai catch\u00e9 "+ex+":");
					ex.printStackTrace(debugWriter);
					debugWriter.println("</convert-PRINTERCODER>");
				}
				// The loop then runs again with the same again offset, so the carried-over bytes
				// stay at the front of the larger buffer.
				readBuffer = Arrays.copyOf(readBuffer, readBuffer.length*2);
 			} catch(InterruptedIOException th) {
				// On the first timeout the read timeout is set to 0 and the read is tried again. A
				// second timeout in a row either extracts a pending screen update or raises a
				// timeout warning.
				if(triedAgain) {
					if(_debug_) debugWriter.println("<convert-PRINTERCODER> decode : Receive InterruptedIOException ("+th.getMessage()+") - ScreenUpdate="+tdf.isScreenUpdate()+" - "+System.currentTimeMillis()+"</convert-PRINTERCODER>");
					
					if(tdf.isScreenUpdate()) {
						record = (PrinterIndexedRecord)tdf.extract(record);
						return false;
					}
					else {
						ispec.setConstraintResult(-1);
						throw new ResourceWarning("timeout");
					}
				}
				streamComm.setReadTo(0);
				triedAgain = true;
				continue;
			} catch(IOException th) {
				CommException ex = new CommException(th.toString());
				ex.setLinkedException(th);
				if(_debug_) debugWriter.println("<convert-PRINTERCODER> decode : Receive IOException ("+th.getMessage()+") - ScreenUpdate="+tdf.isScreenUpdate()+" - "+System.currentTimeMillis()+"</convert-PRINTERCODER>");
				throw ex;
			} catch(IllegalArgumentException th) {
				// bad format/data
				record = (PrinterIndexedRecord)tdf.extract(record);
				throw new ResourceWarning(th.getMessage());
			}
		}
		
		if(_debug_) debugWriter.println("<convert-PRINTERCODER> decode ends here - ScreenUpdate="+tdf.isScreenUpdate()+" </convert-PRINTERCODER>");
		// Application data is flagged only when a screen update was seen.
		if(tdf.isScreenUpdate()) ispec.setApplicationDataReceived(true);
		return false;
	}
	
}

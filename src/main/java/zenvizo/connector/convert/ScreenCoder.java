/*
 * Converts between terminal records and the host byte stream through tdf. encode formats a
 * TerminalIndexedRecord or KeysRecord, writes the encoded bytes to outStream, and, when several
 * keys must be sent, calls decode between them so each key acts on the host's reply to the one
 * before. decode reads and feeds bytes until the stream goes quiet, a synchro constraint is
 * matched, or the timeout runs out. It then records in the interaction spec whether application,
 * associated (print) or control data arrived. resetModifiedScreen ties the two together: a write
 * makes the next decode reset tdf before it reads.
 */
package zenvizo.connector.convert;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.KeysRecord;
import zenvizo.connector.Print;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalMetaData;
import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.cci.SynchroInteractionSpec;
import zenvizo.connector.data.Formula;
import zenvizo.util.LogRecord;

// transform raw data into screen and vice versa
// use TerminalDataFormat
public class ScreenCoder extends TerminalCoder
{
    /**
     * Running times in milliseconds, added to across calls and only shown in debug output.
     */
    long totalEncodeTime = 0;
    long totalDecodeTime = 0;
	long totalReadTime   = 0;
    long totalWriteTime  = 0;
    /**
     * Set after any write and after a local-key-only decode, so the next decode resets tdf once
     * and then clears the flag.
     */
    private boolean resetModifiedScreen = false;

	/**
	 * Returns the result of the last tdf.format call, or true when no format ran. A format
	 * returning false in the single-key path ends encode at once.
	 */
	public boolean encode (Object in, String format) throws ResourceException
	{
		long t = System.currentTimeMillis();
		boolean ret = true;
		if(_debug_) {
			debugWriter.println("<convert-screen-coder> encode "+(in==null?"null object":in.getClass().getName())+" (KeyboardInhibited="+tdf.isKeyboardInhibited()+") </convert-screen-coder>");
		}
		// While the keyboard is inhibited, a decode with no constraint and the default timeout is
		// run first. If it yields no control, associated or application data, the input is refused
		// with KeyboardInhibitedWarning.
		if(tdf.isKeyboardInhibited()) {
			SessInteractionSpec sis = new SynchroInteractionSpec();
			sis.reset();
			sis.setFunctionName(null);
			sis.setInteractionVerb(2);
			sis.setExecutionTimeout(defaultTimeout);
			sis.setSynchroConstraint(null);
			long to = System.currentTimeMillis();
			if(_debug_) debugWriter.println("<convert-screen-coder> encode/decode : try to read because KeyboardInhibited</convert-screen-coder>");
			decode(sis, DelegateCon.createTerminalIndexedRecord(), null);
			if(_debug_) debugWriter.println("<convert-screen-coder> encode/decode : to="+(System.currentTimeMillis() - to)+"</convert-screen-coder>");
			if(!sis.controlDataReceived() && !sis.associatedDataReceived() &&
			   !sis.applicationDataReceived()) {
				if(_debug_) debugWriter.println("<convert-screen-coder> encode/decode : throw KeyboardInhibitedWarning</convert-screen-coder>");
				throw new KeyboardInhibitedWarning("Keyboard Inhibited");
			}
		}
		
		tdf.preFormat(in);
		if (in instanceof TerminalIndexedRecord) {
      String tkey;
      ArrayList l;

      // A single send is used when the record has no metadata, no key to transmit, a tag that
      // parseTag rejects, or at most one parsed key. Otherwise each parsed entry is sent as its
      // own key.
      if(!((TerminalIndexedRecord)in).hasMetaData() ||
          (tkey = ((TerminalIndexedRecord)in).getMetaData().
           getKeyTransmit()) == null ||
          (l = tdf.parseTag(tkey)) == null ||
          l.size() <= 1) {
        try {	
	  			boolean saveScreenUpdate = tdf.isScreenUpdate();
          ret = tdf.format((TerminalIndexedRecord)in, format);
	  			if(!ret) {
						if(_debug_) debugWriter.println("<convert-screen-coder>encode ends here : format returns false</convert-screen-coder>");
						return false;
					}
          // A screen update flag that formatting switches on is cleared again unless it is forced,
          // so only data from the host counts as an update.
          if(!saveScreenUpdate &&
             tdf.isScreenUpdate() &&
             !tdf.isForcedScreenUpdate()) tdf.resetScreenUpdate();
          totalEncodeTime += System.currentTimeMillis() - t;
          t = System.currentTimeMillis();
          byte[] toHost = (byte[])tdf.encode();
          // A null encoding is an error, while an empty array just sends nothing. Only a non-empty
          // write arms resetModifiedScreen.
          if (toHost == null) {
            throw new ResourceWarning(LogRecord.
              getConnectorString("coder.no-send"));
          }
          if (toHost.length > 0) {
            outStream.write(toHost);
            resetModifiedScreen = true;
          }
        }
        catch(java.lang.IllegalArgumentException x) {
          ResourceWarning rw = new ResourceWarning(x.toString());
          rw.setLinkedException(x);
          throw rw;
        }
        catch (IOException iox) {
          CommException ex = new CommException(iox.toString());
          ex.setLinkedException(iox);
          throw ex;
        }
      }
      else { // we have to send multiple key
        java.lang.String[] s;
	// Each entry of l is a String array whose second element is the key to transmit.
	for(int i=0;i<l.size();i++) {
          boolean mustDecode;
          try {
	    s = (String[])l.get(i);
            TerminalIndexedRecord sir;
            // Only the first key carries the caller's field data, through a clone of the record.
            // Later keys use an empty record with fresh metadata.
            if(i == 0) sir = (TerminalIndexedRecord)
                             ((TerminalIndexedRecord)in).clone();
            else {
              sir =
                    DelegateCon.createTerminalIndexedRecord();
              DelegateCon.setMetaData(sir,
                new TerminalMetaData());
            }
            sir.getMetaData().setKeyTransmit(s[1]);
        	  boolean saveScreenUpdate = tdf.isScreenUpdate();
            tdf.format(sir, format);
            if(!saveScreenUpdate &&
	       tdf.isScreenUpdate()) tdf.resetScreenUpdate();
          totalEncodeTime += System.currentTimeMillis() - t;
          t = System.currentTimeMillis();
          byte[] toHost = (byte[])tdf.encode();
          if (toHost != null) {
            if(_debug_) {
              if(characterSet != null && characterSet.length() > 0) {
                try {
                  debugWriter.println("<convert-screen-coder> OUTPUT 2 (characterSet="+characterSet+") ["+new String(toHost, characterSet)+"] len:"+toHost.length+"</convert-screen-coder>");
                }
                catch(Exception e) {
                  debugWriter.println("<convert-screen-coder> OUTPUT 2 ["+new String(toHost)+"] len:"+toHost.length+"</convert-screen-coder>");
                }
              }
              else debugWriter.println("<convert-screen-coder> OUTPUT 2 ["+new String(toHost)+"] len:"+toHost.length+"</convert-screen-coder>");
            }
            if (toHost.length > 0) {
              outStream.write(toHost);
              resetModifiedScreen = true;
            }
            mustDecode = true;
          }
          else {
            mustDecode = false;
          }
        }
        catch(java.lang.IllegalArgumentException x) {
          // In this multi-key path, bad data is reported as KeyboardInhibitedWarning, while the
          // single-key path reports it as ResourceWarning.
          KeyboardInhibitedWarning rw = new KeyboardInhibitedWarning(x.toString());
          rw.setLinkedException(x);
          throw rw;
        }
        catch (IOException iox) {
          CommException ex = new CommException(iox.toString());
          ex.setLinkedException(iox);
          throw ex;
        }
        // Between keys, but not after the last, the host reply is read with a 10 second timeout
        // and then discarded. Any ResourceException is ignored so the next key is still sent.
        if(mustDecode && i < l.size()-1) {
          SynchroInteractionSpec inter = new SynchroInteractionSpec();
          try {
            inter.setSynchroConstraint(null);
            inter.setExecutionTimeout(10000);

            decode(inter, null, null);
          }
          catch(ResourceException x) {
            // nothing
          }
        }
      }
    }
  }
  else if (in instanceof KeysRecord) {
    ArrayList l;
    // Each parsed entry gives input data in its first element and a key in its second, and each is
    // formatted as a one-item KeysRecord.
    l = tdf.parseTag((String)((KeysRecord)in).get(0));
    totalEncodeTime += System.currentTimeMillis() - t;
	byte[] toHost = null;
    for(int i=0;i<l.size();i++) {
			t = System.currentTimeMillis();
      boolean mustDecode;
      try {
        boolean saveScreenUpdate;
        String[] s = (String[])l.get(i);
        KeysRecord kr = new KeysRecord();
        kr.add(s[0]);
        kr.setKeyTransmit(s[1]);
				if(_debug_) debugWriter.println("<convert-screen-coder>INPUT DATA='"+s[0]+"' KEY="+s[1]+") </convert-screen-coder>");
				saveScreenUpdate = tdf.isScreenUpdate();
				// ret is overwritten on every pass, so it holds the result of the last entry.
				ret = tdf.format(kr, format);
	    	if(!saveScreenUpdate && tdf.isScreenUpdate()) tdf.resetScreenUpdate();
    		totalEncodeTime += System.currentTimeMillis() - t;
        toHost = (byte[])tdf.encode();
				t = System.currentTimeMillis();
        // Here the bytes are written even when the array is empty, unlike the
        // TerminalIndexedRecord paths.
        if (toHost != null) {
	  if(_debug_) debugWriter.println("<convert-screen-coder> Writes</convert-screen-coder>");
	  long t2 = System.currentTimeMillis();
	  totalEncodeTime += System.currentTimeMillis() - t;
      outStream.write(toHost);
      resetModifiedScreen = true;
	  t = System.currentTimeMillis();
      
      totalWriteTime += System.currentTimeMillis() - t2;
          mustDecode = true;
        }
        else {
					if(_debug_) debugWriter.println("<convert-screen-coder>Nothing sent...</convert-screen-coder>");
          mustDecode = false;
        }
      }
      catch (java.lang.IllegalArgumentException x) {
        if(_debug_) x.printStackTrace(debugWriter);
        ResourceWarning rw = new ResourceWarning(x.toString());
        rw.setLinkedException(x);
        throw rw;
      }
      catch (IOException iox) {
	      if(_debug_) iox.printStackTrace(debugWriter);
        CommException ex = new CommException(iox.toString());
        ex.setLinkedException(iox);
        throw ex;
      }
      if(mustDecode && i < l.size()-1) {
        if(_debug_) debugWriter.println("<convert-screen-coder>encode will decode (timeout="+defaultTimeout+") : i="+i+"</convert-screen-coder>");
        SynchroInteractionSpec inter = new SynchroInteractionSpec();
	// The read timeout is set to defaultTimeout for the in-between decode. The old value is put
	// back both after success and after a ResourceException.
	int oldTo = streamComm.getReadTo();
        try {
          inter.setSynchroConstraint(null);
          inter.setExecutionTimeout(defaultTimeout);
          long t2 = System.currentTimeMillis();
          streamComm.setReadTo(defaultTimeout);
          decode(inter, null, null);
          totalReadTime += System.currentTimeMillis() - t2;
          streamComm.setReadTo(oldTo);
        }
        catch(ResourceException x) {
          // nothing
          streamComm.setReadTo(oldTo);
          if(_debug_) x.printStackTrace(debugWriter);
        }
      }
    }
  }
  if(_debug_) debugWriter.println("<convert-screen-coder>encode ends here (encodeTime="+totalEncodeTime+") </convert-screen-coder>");
  return ret;
}
  
	/**
	 * Returns true only when a screen update or a local key was handled, so the caller knows to
	 * extract. A timeout ends the read loop normally rather than raising an error.
	 */
	public boolean decode (InteractionSpec is, Object container, String format) throws ResourceException
	{
		int proc = 0;
		int again = 0;
		boolean something = false;
		boolean triedAgain = false;
    Object constraint = null;
    boolean doExtract = false;
    boolean didHasSomethingRead = false;

		SessInteractionSpec ispec = (SessInteractionSpec)is;
		String scon = ispec.getSynchroConstraint();
		// A null constraint, "tryRecognize" or a value starting with "doRecognize" is passed to
		// the recognizer as it stands. Any other string is parsed as a Formula.
		if(scon != null && !scon.equals("tryRecognize") &&
       !scon.startsWith("doRecognize")) 
			constraint = new Formula(scon);
		else
      constraint = scon;

		long startTime = System.currentTimeMillis();
        int timeout = ispec.getExecutionTimeout();
		if(_debug_) debugWriter.println("<convert-screen-coder> decode begins here: constraint="+(constraint==null?"null":constraint.toString())+" timeout="+
		                                 timeout+" </convert-screen-coder>");

    // doesn't read
    if(tdf.vs.localKeyOnly) {
      // A local key needs no host read. With no constraint, a "print" key is reported as
      // associated data holding a snapshot, and any other key as application data.
      if(constraint == null) {
        if(_debug_) debugWriter.println("<convert-screen-coder>Decode doesn't read (localKeyOnly="+tdf.vs.localKey+") KEY_PRINT=[print]</convert-screen-coder>");
        if ("print".equals(tdf.vs.localKey)) {
          ispec.setAssociatedData(new Print(tdf.vs.getSnapShot()));
          ispec.setAssociatedDataReceived(true);
        }
        else ispec.setApplicationDataReceived(true);
        doExtract = true;
      }
			else {
        int rc = 0;
        // verify constraint
        if(_debug_) debugWriter.println("<convert-screen-coder>Decode doesn't read (localKeyOnly) : Check constraint "+constraint.toString()+"</convert-screen-coder>");
        // A verify result of 0 or more counts as a match and is stored as the constraint result.
        // On -1 decode goes on to read the host, and because didHasSomethingRead is set it still
        // reports application data at the end.
        if((rc=recognizer.verify(constraint,tdf)) >= 0) {
          ispec.setConstraintResult(rc);
          ispec.setApplicationDataReceived(true);
          doExtract = true;
        }
      }
      tdf.vs.localKeyOnly = false;
      resetModifiedScreen = true;
      didHasSomethingRead = true;
    }

    // After a write or a local-key pass, tdf is reset before new host data is fed.
    if (resetModifiedScreen) {
      tdf.reset();
      resetModifiedScreen = false;
    }
    
    if (!tdf.isForcedScreenUpdate()) tdf.resetScreenUpdate();

    // Returns before any read when the local key has already been handled.
    if (doExtract) {
      if(_debug_) debugWriter.println("<convert-screen-coder>decode ends here</convert-screen-coder>");
      return true;
    }
    
		ispec.setConstraintResult(-1);
    // The execution timeout becomes the read timeout. The constraint branch later narrows it to
    // the time that is left.
    if(streamComm != null) streamComm.setReadTo(timeout);
    long timeBeforeRead = 0;
		while(true) {
			int rd = 0;	
			try {
				if(_debug_) debugWriter.println("<convert-screen-coder> decode: lastTypeWasLocal="+tdf.lastTypeWasLocal()+" timeout "+streamComm.getReadTo()+"</convert-screen-coder>");
				if(!tdf.lastTypeWasLocal()) {
					if(_debug_) debugWriter.println("<convert-screen-coder> decode : " + "Receive before read - triedAgain="+triedAgain+" </convert-screen-coder>");
					totalDecodeTime += System.currentTimeMillis() - startTime;
          timeBeforeRead = System.currentTimeMillis();
					rd = inStream.read(readBuffer, again, readBuffer.length - again);
					totalReadTime += System.currentTimeMillis() - timeBeforeRead;
					if(_debug_) debugWriter.println("<convert-screen-coder> decode : Receive after read : J'ai lu "+rd+ " in "+(System.currentTimeMillis()-timeBeforeRead)+" ms </convert-screen-coder>");
					if(rd == 0) {
						if(!something) {
							if(_debug_) debugWriter.println("<convert-screen-coder> decode : read 0 and something is false => timeout</convert-screen-coder>");
							throw new InterruptedIOException();
						}
					}
					else { 
						triedAgain = false;
					}
					
					something = true;
				          // Unlike PrinterCoder, a result of 0 here means every byte was consumed,
				          // and a positive result is the length of an incomplete trailing
				          // sequence.
				          proc = tdf.feed(readBuffer, 0, rd + again);
					if(proc < 0) {
						again = 0;
						continue;
					}
					// For example, with 2 bytes carried over and 10 read, a feed result of 3 gives
					// proc 9 and again 3, so bytes 9 to 11 move to position 0.
					if(proc == 0) {
			                       proc = rd + again;
			                       again = 0;
			                } else { // proc is what is left of an incomplete sequence
						int left = proc;
						proc = rd + again - left;
						again = left;
					}

					if(_debug_) debugWriter.println("<convert-screen-coder> decode : Receive : J'ai converti "+proc+" il reste "+again+
					                                 "</convert-screen-coder>");
					if(again > 0) {
						System.arraycopy(readBuffer, proc, 
								 readBuffer, 0, again);
						continue;
					}
					// Reading goes on while more bytes are already waiting or tdf reports that
					// input is needed, so the screen is checked only once the stream is quiet.
					if(inStream.available() > 0) {
						if(_debug_) {  
							debugWriter.println("<convert-screen-coder> decode : "+"available="+inStream.available()+"</convert-screen-coder>");
						}
						continue;
					}
					if(tdf.isInputNeeded()) {
						if(_debug_)
						debugWriter.println("<convert-screen-coder> decode : "+"isInputNeeded"+"</convert-screen-coder>");
						continue;
					}
				}
				else {
					// A local type needs no read, but it still counts as received data for the
					// result below.
					something = true;
				}

				tdf.printScreen();
			  if(constraint != null) {
					int rc = 0;
					if(_debug_) debugWriter.println("<convert-screen-coder> decode : Check constraint "+constraint.toString()+"</convert-screen-coder>");
					if((rc=recognizer.verify(constraint,tdf)) == -1) {
						// If nothing matched, the read timeout shrinks to the time remaining. For
						// example, a 5000 ms timeout with 3200 ms gone leaves 1800. At 0 or below,
						// the thrown InterruptedIOException ends the loop.
						int to = timeout - (int)(System.currentTimeMillis() - startTime);
						if(to <= 0)
							throw new InterruptedIOException();
						streamComm.setReadTo(to);
					}
					else {
            ispec.setConstraintResult(rc);
						break;
					}
		    }
				else {
					// With no constraint, one more read is made with a read timeout of 0 to pick
					// up trailing data. triedAgain is cleared whenever a read returns bytes, so
					// the loop stops after a follow-up pass that brings nothing new.
					if(!triedAgain) {
						triedAgain = true;
						streamComm.setReadTo(0);
					}
					else break;
				}
			} catch(ArrayIndexOutOfBoundsException ex) {
				// buffer too small: double it and read again
				if(_debug_) {
					debugWriter.println("<convert-screen-coder> decode : Receive : J'ai catch\u00e9 "+ex+":");
					ex.printStackTrace(debugWriter);
					debugWriter.println("</convert-screen-coder>");
				}
				readBuffer = Arrays.copyOf(readBuffer, readBuffer.length*2);
			} catch(InterruptedIOException th) {
        if(_debug_) debugWriter.println("<convert-screen-coder> decode : Receive InterruptedIOException ("+th.getMessage()+") - ScreenUpdate="+tdf.isScreenUpdate()+" - time="
                                     +(System.currentTimeMillis()-timeBeforeRead)+"</convert-screen-coder>");
				// A timeout is not an error here, and what was received so far is classified
				// below.
				break;
			} catch(IOException th) {
				CommException ex = new CommException(th.toString());
				ex.setLinkedException(th);
				if(_debug_) debugWriter.println("<convert-screen-coder> decode : Receive IOException ("+th.getMessage()+") - ScreenUpdate="+tdf.isScreenUpdate()+" - time="
				                                 +(System.currentTimeMillis()-timeBeforeRead)+"</convert-screen-coder>");
				throw ex;
			} catch(IllegalArgumentException th) {
				// bad format/data
        if(_debug_) th.printStackTrace(debugWriter);
        else th.printStackTrace();
				// Whatever was decoded is still extracted into the container before the warning is
				// raised.
				container = tdf.extract((IndexedRecord) container);
				throw new ResourceWarning(th.getMessage());
			}
		}

		//s'il n'y a a pas eu de decode (constraint == null ou tout simplement pas de bytes a lire),
		// je considere arbitrairement que c'est du control data
		if(something) {
			// Received data counts as application data when the screen changed, and as associated
			// data when print output is pending. Only when it is neither is it reported as control
			// data.
			boolean control = true;
			if(tdf.isScreenUpdate()) {
				ispec.setApplicationDataReceived(true);
        doExtract = true;
				control = false;
			}
			if(tdf.hasPrintSomething()) {
				ispec.setAssociatedData(new Print(tdf.getPrinting(false)));
        ispec.setAssociatedDataReceived(true);
				// Printers without multi-print support have their printer warning cleared once the
				// output is handed over.
				if(!tdf.supportMultiPrint()) tdf.resetPrinterWarning();
				control = false;
			}
			if(control) ispec.setControlDataReceived(true);
	  
		}
    else {
      // With nothing read, only a multi-print printer's pending output is reported.
      if(tdf.supportMultiPrint() && tdf.hasPrintSomething()) {
				ispec.setAssociatedData(new Print(tdf.getPrinting(false)));
				ispec.setAssociatedDataReceived(true);
      }
    }
    if(didHasSomethingRead) {
      ispec.setApplicationDataReceived(true);
    }
		if(_debug_)
			debugWriter.println("<convert-screen-coder> decode ends here - ScreenUpdate="+tdf.isScreenUpdate()+" decodeTime="+totalDecodeTime+" readTime="+totalReadTime+" </convert-screen-coder>");
		// doExtract is true on this path only when the received data updated the screen.
		return doExtract;
	}
}

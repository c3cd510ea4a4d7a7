/*
 * Emulates a VT-style terminal screen driven by ANSI escape sequences, and builds the byte stream
 * sent back to the host. Text passed to putChars is mapped to characters, written to the
 * VirtualScreen and remembered as runs in lastFields. The many small handler methods apply single
 * control functions (cursor moves, erasing, tabs, attributes, modes, status replies) to the same
 * screen. The parameterised handlers read their decimal parameter text from buffer at offlen[0]
 * for offlen[1] bytes. For output, format first fills vs.unformatedData from a record; encode then
 * turns that text into bytes, replacing bracketed key names found in keys with their byte
 * sequences. The int pair coord is scratch state shared by cup and csr.
 */
package zenvizo.connector.convert;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.resource.ResourceException;

import zenvizo.connector.KeysRecord;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalMetaData;
import zenvizo.util.StringParser;

/**
 * The fields keys, mapper, outputStream, debugWriter, _debug_ and _external_dbg_ are not declared
 * here and come from AbstractProcess or its supertypes; every handler takes the target screen as
 * its first argument.
 */
class ProcessDEC extends AbstractProcess {

    /**
     * Two-slot scratch array overwritten at the start of each cup or csr call: row and column for
     * cup, top and bottom bounds for csr; its values are not meaningful between calls.
     */
    private int[] coord;

    public ProcessDEC() {
		 coord = new int[2];
    }

    public void initializeScreen(VirtualScreen vs) {
	 	// Every screen initialised by this processor gets supportMultiPrint switched on; no other
	 	// screen state is set here.
	 	vs.supportMultiPrint = true;
    }

    /**
     * Incoming bytes and the offset/length pair are left untouched before parsing.
     */
    public void preProcess(VirtualScreen vs, byte[] data, int[] offlen) {
    }

    /**
     * Always returns 0 and leaves the screen unchanged.
     */
    public int postProcess(VirtualScreen vs) {
	 	return 0;
    }

    /**
     * Builds vs.unformatedData from a TerminalIndexedRecord (field values plus optional metadata
     * that supplies key strings and positions) or from a KeysRecord. Any other non-null type
     * throws IllegalArgumentException, and a null obj fails at getClass with a
     * NullPointerException. Every normal return yields true.
     */
    boolean format(VirtualScreen vs, Object obj) {
      if (_external_dbg_) debugWriter.println("<convert-PROCESS> format("+(obj!=null ? obj.getClass().getName() : "null" )+") begins here</convert-PROCESS>");
      if (obj instanceof TerminalIndexedRecord) {
        TerminalIndexedRecord sir = (TerminalIndexedRecord)obj;
	 	boolean hasToEraseBefore = false;
	 	// A fresh buffer is created on each call, so any text left from a previous format that was
	 	// never encoded is discarded.
	 	vs.unformatedData = new StringBuffer();
        TerminalMetaData smd = (TerminalMetaData)(sir.hasMetaData() ? sir.getMetaData() : null);
	 	// Bit 0x80 of the metadata type asks for the fields to be erased before their new values
	 	// are typed.
	 	if (smd != null && (smd.getType() & 0x80) == 0x80)
	    	hasToEraseBefore = true;
		// One whole-screen erase key replaces per-field erasing, so the flag is cleared and the
		// field loops below emit no erase or back keys.
		if (hasToEraseBefore && smd != null && smd.getKeyEraseScreen() != null) {
	    	vs.unformatedData.append(smd.getKeyEraseScreen());
	    	hasToEraseBefore= false;
	 	}
	 	// Falls back to record order when there are no fields, no metadata, a field count that
	 	// differs from the metadata count, or a first position of -1; the positional branch runs
	 	// only when every one of these checks passes.
	 	if (sir.size() == 0 || smd == null ||
	    	smd.size() != sir.size() || smd.getPosition(0) == -1) {
		 	if (_external_dbg_) {
				debugWriter.print("<convert-PROCESS> format uses default: sir.size="+sir.size());
			   	if (smd == null)
					   debugWriter.println(" smd is null</convert-PROCESS>");
			  	else {
			 	 	debugWriter.print(" smd.size="+smd.size());
			     	if (smd.size()>0) 
				 		debugWriter.print(" smd.getPosition(0)="+smd.getPosition(0));
					debugWriter.println("</convert-PROCESS>");
				}
		 	}
			// In record order, every field is sent in index order, whether or not the metadata
			// marks it transmittable.
			int j = sir.size();
	    	String str;
		 	for (int i=0; i < j; i++) {
				// Per-field erasing prefers the erase-field key; otherwise the back key is
				// repeated once per character of the field length, so a length of 5 adds five back
				// keys.
				if (hasToEraseBefore && smd != null) {
		     		if (smd.getKeyEraseField() != null)
						vs.unformatedData.append(smd.getKeyEraseField());
		      		else if (smd.getKeyBack() != null) {
						int l = smd.getLength(i);
						for (int k=0; k < l; k++)
				  			vs.unformatedData.append(smd.getKeyBack());
					}
				}
				// A null value adds no text, but the separator below is still appended for it.
				if ((str=(String)sir.get(i)) != null) 
				try {
					// Decoding the converted bytes as ISO-8859-1 maps each byte to the char with
					// the same value, which encode later turns back into the same bytes; the catch
					// falls back to the platform charset.
					vs.unformatedData.append(new String(EscapeBytes.convert(str) , "ISO-8859-1"));
				} catch (UnsupportedEncodingException err) {
					vs.unformatedData.append(new String(EscapeBytes.convert(str)));
				}
            	// The next key separates fields and is not added after the last one, so three
            	// fields get two next keys.
            	if (i<j-1 && smd != null && smd.getKeyNext()!=null)
               		vs.unformatedData.append(smd.getKeyNext());
	    	}
	 	} else {
	    	if (_external_dbg_) debugWriter.println("<convert-PROCESS> format uses positions</convert-PROCESS>");
	    	// Positions are copied and sorted so fields go out in ascending screen position rather
	    	// than record order, e.g. positions 160, 0, 80 are sent as the fields at 0, 80, then
	    	// 160.
	    	int [] idx = new int[smd.size()];
        	for (int i=0; i < idx.length; i++)
            	idx[i] = smd.getPosition(i);
        	java.util.Arrays.sort(idx);
	    	String str = null;
        	int j = 0;
        	for (int i=0; i <idx.length; i++) {
            	// Linear search for the record index whose position equals the sorted value; with
            	// duplicate positions, each search stops at the first match.
            	for (j = 0 ; j < smd.size() && smd.getPosition(j) != idx[i]; j++);
					// Fields not marked transmittable are skipped entirely: no erase keys, no
					// value and no separator.
					if (smd.isTransmitable(j)) {
						if (hasToEraseBefore) {
                 			if (smd.getKeyEraseField() != null)
                     			vs.unformatedData.append(smd.getKeyEraseField());
                 			else if (smd.getKeyBack() != null) {
								int l = smd.getLength(j);
								for (int k=0; k < l; k++)
										vs.unformatedData.append(smd.getKeyBack());
							}
                		}
                		if ((str=(String)sir.get(j)) != null) 
						try {
							vs.unformatedData.append(new String(EscapeBytes.convert(str) , "ISO-8859-1"));
						} catch (UnsupportedEncodingException err) {
							vs.unformatedData.append(new String(EscapeBytes.convert(str)));
						}
						// No next key follows the last sorted field. No next key follows a field
						// whose type has bit 8 set and whose value is at least its length: with
						// length 4, "ABCD" gets none and "AB" gets one.
						if (i<idx.length-1 && smd.getKeyNext()!=null) {
						 	if (str == null
                              || (smd.getType(j) & 8) != 8
                              || str.length() < smd.getLength(j))

                         		vs.unformatedData.append(smd.getKeyNext());
            		    }
					}
        	}
		}
	 	// The transmit key is appended once, after all fields, whichever branch ran.
	 	if (smd != null && smd.getKeyTransmit() != null)
	    	vs.unformatedData.append(smd.getKeyTransmit());

	 	// A metadata cursor position other than -1 is copied onto the screen; otherwise the screen
	 	// keeps its current cursor.
	 	if (smd != null && smd.getCursorPosition() != -1)
	    		vs.cursorPosition = smd.getCursorPosition();
    	} else if (obj instanceof KeysRecord) {
	 		// Only element 0 of the KeysRecord is used as the text to send.
	 		KeysRecord kr = (KeysRecord) obj;
	 		if (_external_dbg_) debugWriter.println("<convert-PROCESS> format uses KeysRecord</convert-PROCESS>");
	 		vs.unformatedData = new StringBuffer();
	 		String str;
	 		// With a null first element the buffer stays empty, but the transmit key below is
	 		// still appended.
	 		if ((str=(String)kr.get(0)) != null) {
        		// Debug output lists the text twice: once as characters and once as numeric char
        		// codes, which makes control characters visible.
        		if (_external_dbg_) {
					debugWriter.println("<convert-PROCESS>String is :");
                	for (int i=0; i < str.length(); i++)
                    	debugWriter.print(str.charAt(i)+" ");
                	debugWriter.println();
                	char bufa[] = str.toCharArray();
                	for (int i=0; i < bufa.length; i++)
                    	debugWriter.print((int)bufa[i]+" ");
                	debugWriter.println("</convert-PROCESS>");
				}
				try {
					vs.unformatedData.append(new String(EscapeBytes.convert(str) , "ISO-8859-1"));
				} catch (UnsupportedEncodingException err) {
					vs.unformatedData.append(new String(EscapeBytes.convert(str)));
				}
			}
	 		if (kr.getKeyTransmit() != null)
	    		vs.unformatedData.append(kr.getKeyTransmit());

    } else throw new IllegalArgumentException(obj.getClass().getName()+": not supported");
	// Logs the complete unformatted text that encode will consume.
	if (_external_dbg_) debugWriter.println("<convert-PROCESS> format ends here. ->\n["+vs.unformatedData.toString()+"]\n</convert-PROCESS>");
	return true;
    }

    /**Process translates address sequences and escape sequences**/
    int getEncodeStreamSize(VirtualScreen vs) throws ResourceException  {
	  // Computes the exact byte count that encode produces for vs.unformatedData. For each
	  // bracketed span whose full text, brackets included, is a key in keys, it adds the literal
	  // text since the previous replaced span plus the key's byte length; unmatched brackets count
	  // as plain text. For "ab[k]c" with keys mapping "[k]" to 3 bytes: len = 3-1-0+3 = 5 at the
	  // ']', then the tail "c" adds 1, giving 6.
	  int len = 0;
	  if (_external_dbg_) debugWriter.println("<convert-PROCESS> getEncodeStreamSize begins here</convert-PROCESS>");
      try {
        byte[] seq = null;
		byte[] kseq = null;
        String data = vs.unformatedData.toString();
		int idx = 0;
		// Without any '[' no key can match, and since encode writes ISO-8859-1 (one byte per
		// char), the size is just the char count.
		if (data.indexOf('[')<0)
		    return data.length();
        boolean inBrace = false;
        int openIndex = 0, closeIndex=0;
        int j = data.length();
        for (int i=0; i < j; i++) {
            // A new '[' restarts the span, so in "[[k]" only "[k]" is looked up and the first '['
            // stays literal text.
            if (data.charAt(i)=='[') {
                openIndex=i+1;
                inBrace=true;
            } else if (data.charAt(i)==']' && inBrace) {
                inBrace = false;
                String key = data.substring(openIndex-1,i+1);
                // A span that is not a key leaves closeIndex unchanged, so its text is counted
                // later as part of the literal run.
                if ((kseq=(byte[])keys.get(key))!=null) {
                	len += ( openIndex-1 - closeIndex + kseq.length );
                	closeIndex=i+1;
                }
            }
        }
        // Adds the literal tail after the last replaced span, or the whole text if nothing was
        // replaced.
        if (closeIndex < data.length())
            len += ( data.length() - closeIndex );
		if (_external_dbg_) debugWriter.println("<convert-PROCESS> getEncodeStreamSize ends here. (len="+len+")</convert-PROCESS>");
		return len;
      } catch (Exception e) {
          System.err.println("StackTrace in process.getEncodeStreamSize():");
          if (debugWriter != null) e.printStackTrace(debugWriter);
          throw new ResourceException(e.getMessage());
      }
    }


    /**
     * Sizes the buffer with the same scan that the two-argument encode performs, so the copies
     * fill it exactly; the two scans must stay identical in their matching rules.
     */
    byte[] encode(VirtualScreen vs) throws ResourceException {
	  byte[] buffer =  new byte[getEncodeStreamSize(vs)];
	  return encode(vs, buffer);
    }

    /**
     * Fills the caller's buffer with the literal text and key bytes in order. The buffer must be
     * at least getEncodeStreamSize bytes long; otherwise a copy throws, and the error surfaces as
     * ResourceException.
     */
    byte[] encode(VirtualScreen vs, byte[] buffer) throws ResourceException {
      if (_external_dbg_) {
	  	debugWriter.print("<convert-PROCESS> encode begins here. unformatedData=");
	  	if (vs.unformatedData==null)
	    	debugWriter.print("NULL");
	  	else debugWriter.print("["+vs.unformatedData.toString()+"] ");
	  	if (buffer==null) debugWriter.print("buffer is null");
	  	else debugWriter.print("buffer size="+buffer.length);
	  	debugWriter.println("</convert-PROCESS>");
      }
      try {
        byte[] seq = null;
		byte[] kseq = null;
        char[] seqa = null, kseqa = null;
        String data = vs.unformatedData.toString();
        int idx = 0;
        // This early return leaves vs.unformatedData set, unlike the general path below, which
        // clears it.
        if (data.indexOf('[')<0) {
		    seq = data.getBytes("ISO-8859-1");
            System.arraycopy(seq, 0, buffer, 0, seq.length);
	    	return buffer;
        }
        boolean inBrace = false;
        int openIndex = 0, closeIndex=0;
		int j = data.length();
		for (int i=0; i < j; i++) {
            if (data.charAt(i)=='[') {
           	    openIndex=i+1;
           	    inBrace=true;
       		} else if (data.charAt(i)==']' && inBrace) {
           	    inBrace = false;
           	    String key = data.substring(openIndex-1,i+1);
           	    // The span is matched exactly as in getEncodeStreamSize: the full bracketed text
           	    // is the lookup key.
           	    if ((kseq=(byte[])keys.get(key))!=null) {
           	         // The literal text between the end of the previous replaced span and this '['
           	         // is copied first, then the key bytes, so the output order matches the text
           	         // order.
           	         String s = data.substring(closeIndex,openIndex-1);
           	         seq = s.getBytes("ISO-8859-1");
             	     System.arraycopy(seq, 0, buffer, idx, seq.length);
                	 idx += seq.length;
            	     System.arraycopy(kseq, 0, buffer, idx, kseq.length);
                	 idx += kseq.length;
           	         closeIndex=i+1;
           	    }
        	}
        }
        // Copies the literal tail after the last replaced span.
        if (closeIndex < data.length()) {
            String s = data.substring(closeIndex,data.length());
            seq = s.getBytes("ISO-8859-1");
            System.arraycopy(seq, 0, buffer, idx, seq.length);
        }
	    // Cleared after a successful keyed encode, so the same text is not sent again without a
	    // new format call.
	    vs.unformatedData = null;
		if (_external_dbg_) debugWriter.println("<convert-PROCESS> encode ends here. (length="+(buffer==null?0:buffer.length)+")</convert-PROCESS>");
		return buffer;
      } catch (Exception e) {
	  	if (_external_dbg_) {
			debugWriter.println("<convert-PROCESS>Process Encode:");
			e.printStackTrace(debugWriter);
			debugWriter.println("</convert-PROCESS>");
 	  	}
	throw new ResourceException(e.getMessage());
      }
    }

    /**
     * Writes length bytes starting at data[begin] to the screen one char at a time. Each byte is
     * mapped through mapper when present, otherwise taken as its unsigned value. The whole run is
     * recorded with its starting position in vs.lastFields.
     */
    public void putChars(VirtualScreen vs, byte[] data, int begin, int length) {
		if (_debug_) {
	 		debugWriter.print("<convert-PROCESS> putChars (" + vs.getLine() +"," + vs.getCol() + ") :" );
	 		debugWriter.print("[");
	 		for (int i=0 ; i < length ; i ++)
	 			if ((data[begin+i]&0xFF) >= 0x20) {
                    if (mapper != null) try {
                        char x = mapper.fromExternal(data[begin+i]);
                        debugWriter.print(x);
                    } catch (UnsupportedEncodingException err) {
                        debugWriter.println(err.getMessage());
						debugWriter.print((char)data[begin+i]);
                    } else debugWriter.print((char)data[begin+i]);
                } else debugWriter.print(" (" + (data[begin+i]&0xFF) + ") ");
                debugWriter.println("]</convert-PROCESS>");
		}
		// remember the text written at the current position
		StringBuffer sb = new StringBuffer();
      	// The start position is captured before any putChar moves the cursor, so the record points
      	// to where the run begins.
      	Object[] o = new Object[2];
      	o[0] = new Integer(vs.curPos);
		for (int i=0; i < length; i++) {
			// Zero bytes are neither written nor recorded, so they do not advance the cursor
			// through putChar.
			if (data[begin+i] != 0) {
			 	char c;	
				if (mapper != null)
                    try {
                        c = mapper.fromExternal(data[begin+i]);
                    } catch (UnsupportedEncodingException err) {
			 			// If the mapper cannot convert a byte, its unsigned value is used as the
			 			// character instead.
			 			c = (char)(data[begin+i]&0xFF);
			}
				else c = (char)(data[begin+i]&0xFF);
				vs.putChar(c);
				sb.append(c);
			}
		}
    // Only runs that wrote at least one character are recorded; removing the oldest entry first
    // keeps this method from growing the list past maxLastFields.
    if (sb.length() > 0) {
      o[1] = sb.toString();
      if (vs.lastFields.size() >= vs.maxLastFields) vs.lastFields.remove(0);
      vs.lastFields.add(o);
    }
	}

	public void dummy(VirtualScreen vs) {
		// No screen change; this only logs when debugging.
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> dummy</convert-PROCESS>");
	}

    public void dumb(VirtualScreen vs) {
		// No screen change; this only logs when debugging.
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> dumb</convert-PROCESS>");
    }

    public void newl(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> newl : new line(" + vs.newLineMode + ")</convert-PROCESS>");
      // The line feed moves down with the false flag. The column is reset to 0 only when
      // newLineMode is on; otherwise the cursor keeps its column.
      vs.cursorDown(false);
      if (vs.newLineMode)
	  	vs.moveCursor(vs.getLine(), 0);
    }

    // carriage_return
    public void cr(VirtualScreen vs) {
		// Returns to column 0 on the current line without changing lines.
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> cr : carriage return</convert-PROCESS>");
		vs.moveCursor(vs.getLine(), 0);
    }



    // horizontal_tab
    public void ht(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> ht : horizontal tabulation</convert-PROCESS>");
    	// The tab movement uses the tab stops stored in vs.tabs, which hts, tbc1 and tbc maintain.
    	vs.putTab();
    }

	// tab_set
    public void hts(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> hts : set a tab in all lines current column</convert-PROCESS>");
    	// vs.tabs is indexed by column only, so a stop set here applies to every line.
    	vs.tabs[vs.getCol()] = true;
    }

    // clear_tab
    public void tbc1(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> tbc1 : clear tab stop at current column</convert-PROCESS>");
    	// Clears only the stop at the current column; other columns keep their stops.
    	vs.tabs[vs.getCol()] = false;
    }

    // clear_all_tabs
    public void tbc(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> tbc : clear tab stops</convert-PROCESS>");
      // Clears columns 0 through nbCols-1.
      for (int i=0 ; i<vs.nbCols; i++)
	  	vs.tabs[i] = false;
    }

	// clear_screen
    public void clear(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> clear : clear screen</convert-PROCESS>");
		// Each erase handler (clear, ed, edt, el, el1, el2) makes the same eraseScreen call with a
		// different pair of codes; the pair alone selects the region.
		vs.eraseScreen(0, 1);
    }

    // clr_eos
    public void ed(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> ed : clear to end of display</convert-PROCESS>");
    	vs.eraseScreen(6, 1);
    }

	// erase_screen_before_cursor
    public void edt(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> edt : clear display from top to cursor</convert-PROCESS>");
    	vs.eraseScreen(0, 6);
    }

	// clr_eol
    public void el(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> el : clear to end of line</convert-PROCESS>");
    	vs.eraseScreen(6, 3);
    }

	// erase_line_before_cursor
    public void el1(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> el1 : clear to begin of line</convert-PROCESS>");
		vs.eraseScreen(2, 6);
    }

	// erase_line_and_keep
    public void el2(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> el2 : clear entire line containing cursor</convert-PROCESS>");
      vs.eraseScreen(2, 3);
    }

	// erase_x_chars
    public void ech(VirtualScreen vs, byte[] buffer, int[] offlen) {
		// Erases x characters by writing ERASE_CHAR x times with putChar, so the cursor advances x
		// positions. An empty or non-numeric parameter is logged and erases nothing; 0 or a
		// negative count also writes nothing.
		if (_debug_)
  	    	debugWriter.print("<convert-PROCESS> ech : erase ");
		int x = 0;
      try {
	  	x = Integer.parseInt(new String(buffer, offlen[0], offlen[1]));
      } catch (NumberFormatException err) {
	  	debugWriter.println(err.toString());
	  return;
      }
      if (_debug_)
  	    	debugWriter.println(x + " char</convert-PROCESS>");
	  for (int i=0; i<x; i++)
	  	vs.putChar(vs.ERASE_CHAR);
    }

    // cursor_home
    public void home(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> home : cursor home</convert-PROCESS>");
    	vs.moveCursor(0,0);
    }

    // cursor_down
    public void cud1(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> cud1 : cursor down 1 line</convert-PROCESS>");
    	// Single-line moves pass the flag as false for down but true for up, left and right; the
    	// counted forms cud, cuu, cub and cuf always pass true.
    	vs.cursorDown(false);
    }

	// cursor_up
    public void cuu1(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> cuu1 : cursor up 1 line</convert-PROCESS>");
    	vs.cursorUp(true);
    }

    // cursor_left
    public void cub1(VirtualScreen vs) {
		if (_debug_)
  	   		 debugWriter.println("<convert-PROCESS> cub1 : cursor left 1 position</convert-PROCESS>");
    	vs.cursorLeft(true);
    }


    // cursor_right
    public void cuf1(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> cuf1 : cursor right 1 position</convert-PROCESS>");
    	vs.cursorRight(true);
    }

    // parm_down_cursor
    public void cud(VirtualScreen vs, byte[] buffer, int[] offlen) {
		// Moves down x times. Unlike dch, dl, ich and il, an empty parameter is not defaulted to
		// 1: parsing fails and the cursor does not move. The same holds for cuu, cub and cuf.
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> cud : cursor down ");
		int x = 0;
      try {
	  	x = Integer.parseInt(new String(buffer, offlen[0], offlen[1]));
      } catch (NumberFormatException err) {
	  	debugWriter.println(err.toString());
	  	return;
      }
      if (_debug_)
  	    	debugWriter.println(x + " position</convert-PROCESS>");
	  for (int i=0; i<x; i++)
	  	vs.cursorDown(true);
    }

    // parm_up_cursor
    public void cuu(VirtualScreen vs, byte[] buffer, int[] offlen) {
		// Same parsing as cud; each step calls cursorUp(true).
		if (_debug_)
  	    	debugWriter.print("<convert-PROCESS> cuu : cursor up ");
		int x = 0;
      try {
	  	x = Integer.parseInt(new String(buffer, offlen[0], offlen[1]));
      } catch (NumberFormatException err) {
		if (debugWriter != null) debugWriter.println(err.toString());
			return;
      }
      if (_debug_)
  	    	debugWriter.println(x + " position</convert-PROCESS>");
	  for (int i=0; i<x; i++)
	  	vs.cursorUp(true);
    }

    // parm_left_cursor
    public void cub(VirtualScreen vs, byte[] buffer, int[] offlen) {
		// Same parsing as cud; each step calls cursorLeft(true).
		if (_debug_)
  	    	debugWriter.print("<convert-PROCESS> cub : cursor backward ");
		int x = 0;
      try {
	  	x = Integer.parseInt(new String(buffer, offlen[0], offlen[1]));
      } catch (NumberFormatException err) {
		if (debugWriter != null) debugWriter.println(err.toString());
			return;
      }
      if (_debug_)
  	    	debugWriter.println(x + " position</convert-PROCESS>");
	  for (int i=0; i<x; i++)
	    vs.cursorLeft(true);
    }

    // parm_right_cursor  Skip x positions
    public void cuf(VirtualScreen vs, byte[] buffer, int[] offlen) {
		// Same parsing as cud; each step calls cursorRight(true).
		if (_debug_)
  	    	debugWriter.print("<convert-PROCESS> cuf : cursor forward ");
		int x = 0;
      try {
	  	x = Integer.parseInt(new String(buffer, offlen[0], offlen[1]));
      } catch (NumberFormatException err) {
		if (debugWriter != null) 
			debugWriter.println(err.toString());
	  		return;
      }
        if (_debug_)
  	    	debugWriter.println(x + " position</convert-PROCESS>");
	  for (int i=0; i<x; i++)
	    vs.cursorRight(true);
     }

    // save_cursor
    public void sc(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> sc : save cursor position</convert-PROCESS>");
    	// saveCursor and restoreCursor (used by rc) work as a pair on the screen's own saved
    	// position.
    	vs.saveCursor();
    }

    // restore_cursor
    public void rc(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rc : restore cursor to last sc</convert-PROCESS>");
    	vs.restoreCursor();
    }

    // cursor_address
    public void cup(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_) {
			debugWriter.print("<convert-PROCESS> cup [");
			for (int i=offlen[0]; i < offlen[0]+offlen[1] && i < buffer.length; i++)
				if (buffer[i] >= 0x20)
			   		debugWriter.print((char)buffer[i]);
				else debugWriter.print(" (" + buffer[i] + ") ");
			debugWriter.print("]");
		}
      StringParser tok = new StringParser(new String(buffer, offlen[0], offlen[1]), ";");
      int index = 0;
      String str = null;
	  coord[0] = 1;
      coord[1] = 1;
      for (index=0 ; index < 2 && tok.hasMoreTokens() ; index++)
	  	try {
                coord[index] = Integer.parseInt(tok.nextToken());
        } catch (NumberFormatException err) {
                debugWriter.println(err.toString());
                return;
        }
	  coord[0]--;
	  coord[1]--;
	  vs.moveCursor(coord[0], coord[1]);
      if (_debug_) {
	  	debugWriter.println(" cursor set to L=" + coord[0] + " C=" +coord[1]+"</convert-PROCESS>");
        }
      }

    // scroll_forward
    public void ind(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> ind : index</convert-PROCESS>");
    	vs.cursorDown(false);
    }

    // scroll_reverse
    public void ri(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> ri : reverse index</convert-PROCESS>");
    	vs.cursorUp(false);
    }

    // newline
    public void nel(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> nel : next line</convert-PROCESS>");
	  	vs.cursorDown(false);
	  	vs.moveCursor(vs.getLine(), 0);
    }

    // change_scroll_region
    public void csr(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_) {
	  	   debugWriter.print("<convert-PROCESS> csr : change scroll region [");
           	for (int i=offlen[0]; i < offlen[0]+offlen[1] && i < buffer.length; i++)
               if (buffer[i] >= 0x20)
           	    	debugWriter.print((char)buffer[i]);
            	else debugWriter.print(" (" + buffer[i] + ") ");
            debugWriter.println("]</convert-PROCESS>");
        }
      // Delimiters are returned as tokens, so each ';' advances index and an empty slot keeps its
      // default of 0. "5;20" gives 5 and 20, ";20" gives 0 and 20, and the loop stops at a second
      // ';'. Unlike cup, the values are passed to setScrollRegion without subtracting 1.
      StringTokenizer tok = new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", true);
      int index = 0;
      String str = null;
      coord[0] = 0;
      coord[1] = 0;
      while (tok.hasMoreTokens() && index < 2) {
	  	str = tok.nextToken();
	  	if (str.equals(";")) {
	    	index ++;
	    	continue;
	  	}
		try {
            coord[index] = Integer.parseInt(str);
	  	} catch (NumberFormatException err) {
	    	if (debugWriter != null) 
			debugWriter.println(err.toString());
	    	return;
		}
      }
      vs.setScrollRegion(coord[0], coord[1]);
    }

    //enter_scroll_mode
    public void smsc(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> smsc : set mode scroll</convert-PROCESS>");
      // screenMode is 1 after smsc and 0 after rmsc; nothing else is changed here.
      vs.screenMode = 1;
    }

	//exit_scroll_mode
    public void rmsc(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rmsc : set mode page</convert-PROCESS>");
      vs.screenMode = 0;
    }

    // enable_alt_char_set
    public void enacs(VirtualScreen vs) {
		// Accepted without any screen change.
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> enacs : enable alternate char set</convert-PROCESS>");
    }


    // start_alt_charset_mode
    public void smacs(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> smacs : start alternate char set</convert-PROCESS>");
    	// inAcs switches characters to the alternate set until rmacs clears it.
    	vs.inAcs = true;
    }

    // end_alt_charset_mode
    public void rmacs(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rmacs : end alternate char set</convert-PROCESS>");
    	vs.inAcs = false;
    }

    // enter_bold_mode
    public void bold(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> bold : turn on bold</convert-PROCESS>");
      // Attribute bits 64, 4, 1 and 2 are the same values that sgr uses for parameters 1, 4, 5 and
      // 7.
      vs.attrOn((byte) 64);
    }

    // enter_underline_mode
    public void smul(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> smul : start underline mode</convert-PROCESS>");
      vs.attrOn((byte) 4);
    }

    // enter_blink_mode
    public void blink(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> blink : turn on blink</convert-PROCESS>");
      vs.attrOn((byte) 1);
    }

    // enter_reverse_mode
    public void rev(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rev : turn on reverse video</convert-PROCESS>");
    	vs.attrOn((byte) 2);
    }

    // exit_attribute_mode
    public void sgr0(VirtualScreen vs){
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> sgr0 : turn off all attributes</convert-PROCESS>");
    	// Replaces all attributes with 0, unlike attrOn, which adds one bit.
    	vs.attrSet((byte) 0);
    }

    // set_attributes
    public void sgr(VirtualScreen vs, byte[] buffer, int[] offlen) {
       if (_debug_) {
  	    	debugWriter.print("<convert-PROCESS> sgr : set graphic video attributes : [");
           	for (int i=offlen[0]; i < offlen[0]+offlen[1] && i < buffer.length; i++)
           	    if (buffer[i] >= 0x20)
           	       debugWriter.print((char)buffer[i]);
           	               else debugWriter.print(" (" + buffer[i] + ") ");
   	    	debugWriter.print("]");
       }

        // Applies each ';'-separated parameter in order, so "1;4" sets bold then underline. A
        // non-numeric token stops processing, but earlier parameters stay applied; numbers not
        // listed in the switch are ignored.
        int val = 0;
        int index = 0;
        boolean beginWithQuote = false;
	boolean hasValue = false;
        String str = null;
        StringTokenizer tok = new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", true);
        while (tok.hasMoreTokens()) {
            str = tok.nextToken();
            if (str.equals(";")) {
		// Only a leading empty parameter sets beginWithQuote. With ";1" the attributes are reset
		// and then bold is set; in "1;;4" the middle empty slot resets nothing.
		if (!hasValue && index==0)
		    beginWithQuote=true;;
                index ++;
                continue;
            }
            try {
		if (beginWithQuote) {
		    vs.attrSet((byte) 0);
		    beginWithQuote=false;
		}
		hasValue = true;
                // Codes 22, 24, 25 and 27 clear the same bits that 1, 4, 5 and 7 set.
                val = Integer.parseInt(str);
                switch (val) {
                     case 0:
					vs.attrSet((byte) 0);
                         	break;

                     case 1:
					vs.attrOn((byte) 64);
                         	break;

                     case 4:
					vs.attrOn((byte) 4);
                         	break;

					case 5:
					vs.attrOn((byte) 1);
                         	break;

					case 7:
					vs.attrOn((byte) 2);
                         	break;


                     case 22:
					vs.attrOff((byte) 64);
                         	break;

                     case 24:
					vs.attrOff((byte) 4);
                         	break;

                     case 25:
					vs.attrOff((byte) 1);
                         	break;

                     case 27:
					vs.attrOff((byte) 2);
                         	break;

                    //foreground colors
                    case 30:
                                // Foreground codes 30–39 are translated to the screen's own colour
                                // byte values, not passed through unchanged.
                                vs.setFgColor((byte) 0);
                        break;
                    case 31:
                                vs.setFgColor((byte) 2);
                        break;
                    case 32:
                                vs.setFgColor((byte) 4);
                        break;
                    case 33:
                                vs.setFgColor((byte) 6);
                        break;
                    case 34:
                                vs.setFgColor((byte) 1);
                        break;
                    case 35:
                                vs.setFgColor((byte) 3);
                        break;
                    case 36:
                                vs.setFgColor((byte) 13);
                        break;
                    case 37:
                                vs.setFgColor((byte) 15);
                        break;
                    // 38 is given the same value as 37, and 39 the same as 30; no extended colour
                    // parameters are read after 38.
                    case 38:
                                vs.setFgColor((byte) 15);
                        break;
					case 39:
                                vs.setFgColor((byte) 0);
                        break;


                    //background colors
                    case 40:
                                // Background codes 40–49 follow the same translation table as the
                                // foreground codes 30–39.
                                vs.setBgColor((byte) 0);
                        break;
                    case 41:
                                vs.setBgColor((byte) 2);
                        break;
                    case 42:
                                vs.setBgColor((byte) 4);
                        break;
                    case 43:
                                vs.setBgColor((byte) 6);
                        break;
                    case 44:
                                vs.setBgColor((byte) 1);
                        break;
                    case 45:
                                vs.setBgColor((byte) 3);
                        break;
                    case 46:
                                vs.setBgColor((byte) 13);
                        break;
                    case 47:
                                vs.setBgColor((byte) 15);
                        break;
                    case 48:
                                vs.setBgColor((byte) 15);
                        break;
					case 49:
                                vs.setBgColor((byte) 0);
                        break;

                }
            } catch (NumberFormatException err) {
                if (debugWriter != null)
                    debugWriter.println(err.toString()+"</convert-PROCESS>");
                return;
            }
        }

        if (_debug_)
            if (debugWriter != null)
                debugWriter.println("</convert-PROCESS>");

	// A parameter string of only separators, such as ";", resets all attributes; an empty string
	// changes nothing.
	if (index > 0 && !hasValue)
	    vs.attrSet((byte) 0);
    }

    // enter_insert_mode
    public void smir(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> smir : turn on insert mode</convert-PROCESS>");
      // insertMode is set here and by smsm 4; rmir and rmsm 4 clear it.
      vs.insertMode = true;
    }

    // exit_insert_mode
    public void rmir(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rmir : turn off insert mode</convert-PROCESS>");
      vs.insertMode = false;
    }

    // new line mode on
    public void smnl(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> smnl : turn on new line mode</convert-PROCESS>");
      // newLineMode is read by newl to decide whether a line feed also returns to column 0.
      vs.newLineMode= true;
    }

    // new line mode off
    public void rmnl(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rmnl : turn off new line mode</convert-PROCESS>");
      vs.newLineMode = false;
    }

    // lock keyboard input
    public void skam(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> skam : input inhibit on</convert-PROCESS>");
                // inputInhibited is set here and by smsm 2; rkam and rmsm 2 clear it.
                vs.inputInhibited = true;
    }

    // unlock keyboard input
    public void rkam(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rkam : input inhibit off</convert-PROCESS>");
      vs.inputInhibited = false;
    }

    public void smkx(VirtualScreen vs) {
		// Accepted without any screen change; only debug output.
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> smkx : </convert-PROCESS>");
    }

    public void rmkx(VirtualScreen vs) {
		// Accepted without any screen change; only debug output.
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rmkx : </convert-PROCESS>");
    }

    // column_address_132
    public void c132(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> c132 : mode 132 columns</convert-PROCESS>");
      // Re-initialises the screen with the same line count and 132 columns; c80 does the same with
      // 80 columns.
      vs.initScreen(vs.nbLines, 132);
    }

    // column_address_80
    public void c80(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> c80 : mode 80 columns</convert-PROCESS>");
      vs.initScreen(vs.nbLines, 80);
    }

    //enter_am_mode
    public void smam(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> smam : turn on automatic margins</convert-PROCESS>");
      // Turning automatic margins on also resets endLineIndicator; rmam leaves endLineIndicator as
      // it is.
      vs.autoMargin = true;
	  vs.endLineIndicator = false;
    }

    //exit_am_mode
    public void rmam(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> rmam : turn off automatic margins</convert-PROCESS>");
      vs.autoMargin = false;
    }

    // to_status_line
    public void tsl(VirtualScreen vs) {
		if (_debug_)
	  	    debugWriter.println("<convert-PROCESS> tsl : to status line</convert-PROCESS>");

        // Status-line output is entered only when the screen has a status line; otherwise the
        // request is ignored.
        if (vs.hasStatusLine) {
                vs.inStatusLine = true;
        }
    }

    // from_status_line
    public void fsl(VirtualScreen vs) {
                if (_debug_)
                  debugWriter.println("<convert-PROCESS> fsl : from status line</convert-PROCESS>");

        // Cleared unconditionally, even if tsl never entered the status line.
        vs.inStatusLine = false;
    }

    // delete_char
    public void dch1(VirtualScreen vs) {
		if (_debug_)
  	     	debugWriter.println("<convert-PROCESS> dch1 : delete 1 char (" + vs.getLine() + "-" + vs.getCol() + ") </convert-PROCESS>");
	  // Deletes the character at the cursor position; dch repeats the same call.
	  vs.deleteChar();
    }

    // parm_dch : delete x char
    public void dch(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_)
  	    	debugWriter.print("<convert-PROCESS> dch : delete ");
		// An empty parameter means 1. A non-empty, non-numeric parameter is logged and deletes
		// nothing, so "" deletes one character and "3" deletes three. dl, ich and il parse the
		// same way.
		int x = 1;
      String str = new String(buffer, offlen[0], offlen[1]);
      try {
	  x = Integer.parseInt(str);
      } catch (NumberFormatException err) {
	  if (str.length() != 0) {
              debugWriter.println(err.toString());
	      return;
          }
          x=1;
      }
      if (_debug_)
  	    	debugWriter.println(x + " characters (" + vs.getLine() + "-" + vs.getCol() + ") </convert-PROCESS>");
	  for (int i=0; i<x; i++)
	  	vs.deleteChar();
    }

    // delete_line
    public void dl1(VirtualScreen vs) {
		if (_debug_)
  	    	debugWriter.println("<convert-PROCESS> dl : delete 1 line (" + vs.getLine() + "-" + vs.getCol() + ") </convert-PROCESS>");
	  // Deletes the cursor's line; dl repeats the same call.
	  vs.deleteLine();
    }

    // parm_delete_line
    public void dl(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_)
  	    	debugWriter.print("<convert-PROCESS> dl : delete ");
		// Same default-to-1 parsing as dch; each step calls deleteLine.
		int x = 1;
      String str = new String(buffer, offlen[0], offlen[1]);
      try {
	  x = Integer.parseInt(str);
      } catch (NumberFormatException err) {
	  if (str.length() != 0) {
              debugWriter.println(err.toString());
	      return;
          }
          x=1;
      }
      if (_debug_)
  	    	debugWriter.println(x + " lines (" + vs.getLine() + "-" + vs.getCol() + ") </convert-PROCESS>");
      for (int i=0; i<x; i++)
	  vs.deleteLine();
    }

    // insert_character
    public void ich1(VirtualScreen vs) {
		if (_debug_)
  	     	debugWriter.println("<convert-PROCESS> ich1 : insert 1 char (" + vs.getLine() + "-" + vs.getCol() + ") </convert-PROCESS>");

	// Inserts one ERASE_CHAR at the cursor position.
	vs.insertChar(vs.ERASE_CHAR);
    }

    // parm_ich : insert blank characters
    public void ich(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_)
  	     	debugWriter.print("<convert-PROCESS> ich : insert ");
		// Same default-to-1 parsing as dch; each step inserts ERASE_CHAR.
		int x = 1;
      String str = new String(buffer, offlen[0], offlen[1]);
      try {
	  x = Integer.parseInt(str);
      } catch (NumberFormatException err) {
	  if (str.length() != 0) {
              debugWriter.println(err.toString());
	      return;
          }
          x=1;
      }
      if (_debug_)
  	    	debugWriter.println(x + " blank characters (" + vs.getLine() + "-" + vs.getCol() + ") </convert-PROCESS>");
        for (int i=0; i<x; i++)
  	vs.insertChar(vs.ERASE_CHAR);
    }
    
    // insert line
    public void il1(VirtualScreen vs) {
		if (_debug_)
  	     	debugWriter.print("<convert-PROCESS> il1 : insert 1 line (" + vs.getLine() + "-" + vs.getCol() + ") </convert-PROCESS>");

	// Inserts one line at the cursor; il repeats the same call.
	vs.insertLine();
    }

    // parm_insert_line
    public void il(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_)
  	    	debugWriter.print("<convert-PROCESS> il : insert ");
		// Same default-to-1 parsing as dch; each step calls insertLine.
		int x = 1;
      String str = new String(buffer, offlen[0], offlen[1]);
      try {
	  x = Integer.parseInt(str);
      } catch (NumberFormatException err) {
	  if (str.length() != 0) {
              debugWriter.println(err.toString());
	      return;
          }
          x=1;
      }
      if (_debug_)
  	    	debugWriter.println(x + " blank lines (" + vs.getLine() + "-" + vs.getCol() + ") </convert-PROCESS>");
      for (int i=0; i<x; i++)
	  	vs.insertLine();
    }


    /**
     * Of the private modes set here, only 3 (132 columns, via c132) and 7 (auto wrap, via smam)
     * change the screen. The other listed values are accepted with no effect, unknown values are
     * logged in debug mode, and a non-numeric token stops the remaining parameters.
     */
    public void smcpm(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_) {
			debugWriter.print("<convert-PROCESS> smcpm : set ANSI-Compatible Private Modes [");
			for (int i=offlen[0]; i < offlen[0]+offlen[1] && i < buffer.length; i++)
	    	    if (buffer[i] >= 0x20)
	    	   		debugWriter.print((char)buffer[i]);
	    		else debugWriter.print(" (" + buffer[i] + ") ");
			debugWriter.println("]</convert-PROCESS>");
		}
      	int val = 0;
      	int index = 0;
      	String str = null;
      	StringTokenizer tok = new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", true);
      	while (tok.hasMoreTokens()) {
	  		str = tok.nextToken();
	  		if (str.equals(";")) {
	    		index ++;
	    		continue;
	  		} try {
	  			val = Integer.parseInt(str);
		   	switch (val) {
		    	case 1:
                    // ANSI compatible mode
		   		break;
				case 2:
				  // enable keyboard
				  break;
                case 3:
                    // 132 column mode
		       		c132(vs);
                    break;
		    	case 4:
                    // smooth mode
		       		break;
		    	case 5:
                    // reverse video
		       		break;
		    	case 6: 
		       		break;
		    	case 7:
                    // enable auto wrap
		       		smam(vs);
                    break;
		    	case 8:
		        // enable auto repeat keys
		        break;
				case 18:
					// print terminator is a form feed (page ejection) character (as after print-page) 
					break;
				case 19:
					// print extent = full screen 
					break;
				case 25:
					// Make cursor visible (enable text cursor enable). 
					break;
				case 42:
					// set national replacement character sets 
					break;
				case 66:
					break;
                default:
                         if (_debug_)
                             debugWriter.println("unknown value "+val);
                        break;
		   	}
      	    } catch (NumberFormatException err) {
				debugWriter.println(err.toString());
		       	return;
	   		}
			    
      }
    }

    /**
     * The reset counterpart of smcpm: only 3 (back to 80 columns, via c80) and 7 (auto wrap off,
     * via rmam) change the screen. The other listed values are accepted with no effect.
     */
    public void rmcpm(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_) { 
	  		debugWriter.print("<convert-PROCESS> rmcpm : reset ANSI-Compatible Private Modes [");
			for (int i=offlen[0]; i < offlen[0]+offlen[1] && i < buffer.length; i++)
	    		if (buffer[i] >= 0x20)
	    	   		debugWriter.print((char)buffer[i]);
				else debugWriter.print(" (" + buffer[i] + ") ");
      		debugWriter.println("]</convert-PROCESS>");
		}
      int val = 0;
      int index =0;
      String str = null;
      StringTokenizer tok = new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", true);
      while (tok.hasMoreTokens()) {
	  str = tok.nextToken();
	  if (str.equals(";")) {
	    index ++;
	    continue;
	  }
	  try {
	    val = Integer.parseInt(str);
	    switch (val) {
	    case 1:
              // ANSI compatible mode
	      break;
		case 2:
			// disable keyboard
			break;
	    case 3:
                // 80 columns mode
	        c80(vs);
                break;
	    case 4:
              // jump_ mode
	      break;
	    case 5:
              // reverse video
	      break;
	    case 6: 
			break;
	    case 7:
              // disable auto wrap
	      rmam(vs);
              break;
	    case 8:
		        // disable auto repeat keys
		        break;
			case 18:
				// print terminator has no form feed character 
				break;
			case 19:
				// print extent is not full screen. 
				break;
			case 25:
				// Make cursor invisible 
				break;
			case 42:
				// reset national replacement character sets 
				break;
			case 66:
				// number keyboard mode
				break;

		default:
                  if (_debug_)
                      debugWriter.println("<convert-PROCESS> rmcpm Error: unknown value "+val+"</convert-PROCESS>");
                  break;
	   }
      	  } catch (NumberFormatException err) {
	  		debugWriter.println(err.toString());
	  		return;
	  	}
      }
    }

    /**
     * Sets the standard modes by delegating: 2 to skam, 4 to smir and 20 to smnl. Other values are
     * only logged in debug mode, and a non-numeric token stops the remaining parameters.
     */
    public void smsm(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_) {
			debugWriter.print("<convert-PROCESS> smsm : set ANSI-Specified Modes : [");
			for (int i=offlen[0]; i < offlen[0]+offlen[1] && i < buffer.length; i++)
	    	    if (buffer[i] >= 0x20)
	    	   		debugWriter.print((char)buffer[i]);
			    else debugWriter.print(" (" + buffer[i] + ") ");
			debugWriter.println("]</convert-PROCESS>");
		}
      	int val = 0;
      	int index = 0;
      	String str = null;
      	StringTokenizer tok = new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", true);
      	while (tok.hasMoreTokens()) {
	  		str = tok.nextToken();
	  		if (str.equals(";")) {
	    		index ++;
	    		continue;
	  		} try {
	  			val = Integer.parseInt(str);
		   	switch (val) {
		    	case 2:
		        	//keyboard locked
		        	skam(vs);
		        break;
				case 4:
                    // insert mode
                    smir(vs);
                    break;
				case 20:
                    // turn on new_line mode
                    smnl(vs);
                    break;
				default:
					if (_debug_)
	    					debugWriter.println("<convert-PROCESS> smsm() : unsupported value "+val+"</convert-PROCESS>");
	    				break;
	   		}
      	    } catch (NumberFormatException err) {
				debugWriter.println("<convert-PROCESS> smsm() : "+err.toString()+"</convert-PROCESS>");
		       	return;
	   		}
				    
      }
    }

      /**
       * Resets the same three modes as smsm by delegating: 2 to rkam, 4 to rmir and 20 to rmnl.
       */
      public void rmsm(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_) {
			debugWriter.print("<convert-PROCESS> rmsm : reset ANSI-Specified Modes [");
			for (int i=offlen[0]; i < offlen[0]+offlen[1] && i < buffer.length; i++)
	    	     	if (buffer[i] >= 0x20)
	    	   			debugWriter.print((char)buffer[i]);
				    else debugWriter.print(" (" + buffer[i] + ") ");
			debugWriter.println("]</convert-PROCESS>");
		}
      	int val = 0;
      	int index = 0;
      	String str = null;
      	StringTokenizer tok = new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", true);
      	while (tok.hasMoreTokens()) {
	  		str = tok.nextToken();
	  		if (str.equals(";")) {
	    		index ++;
	    		continue;
	  		} try {
	  		val = Integer.parseInt(str);
		 	switch (val) {
		 		case 2:
                    // enable keyboard
                    rkam(vs);
                    break;
				case 4:
                    // replace mode
                    rmir(vs);
                    break;
				case 20:
                    // turn off new_line mode
                    rmnl(vs);
                    break;
				default:
                    if (_debug_)
                        debugWriter.println("<convert-PROCESS> rmsm() : unsupported value "+val+"</convert-PROCESS>");
                break;
		 	}
      	} catch (NumberFormatException err) {
			debugWriter.println("<convert-PROCESS> rmsm() : "+err.toString()+"</convert-PROCESS>");
		return;
			}
		}
	}


    /**
     * Replies straight to the host through outputStream rather than through format and encode. A
     * "kdsr" entry in keys overrides the default ESC [ 0 n status reply. Write errors are
     * swallowed and only traced in debug mode.
     */
    public void dsr(VirtualScreen vs) {
		if (_debug_)
 		  	debugWriter.println("<convert-PROCESS> dsr : device status report</convert-PROCESS>");
    	
		byte[] buff = null;
    	if ((buff=(byte[])keys.get("kdsr"))==null)
    	    buff = "\033[0n".getBytes();
    	try {
			outputStream.write(buff,0,buff.length);
    	} catch (java.io.IOException e) { if (_debug_) e.printStackTrace(debugWriter); }
    }

	
	/**
	 * Replies to a printer-status request; a "krsp" entry in keys replaces the built-in default.
	 * Write errors are swallowed as in dsr.
	 */
	public void rsp(VirtualScreen vs) {
		if (_debug_)
 		  	debugWriter.println("<convert-PROCESS> rsp : request status of printer</convert-PROCESS>");
    	byte[] buff = null;
    	if ((buff=(byte[])keys.get("krsp"))==null)
    	    buff = "\\E[?13n".getBytes();
    	try {
			outputStream.write(buff,0, buff.length);
		} catch (java.io.IOException e) { if (_debug_) e.printStackTrace(debugWriter); }
	}
	
    public void rcp(VirtualScreen vs) {
		if (_debug_)
  		    	debugWriter.println("<convert-PROCESS> rcp : report cursor position</convert-PROCESS>");

		byte[] buff = null;
    	if ((buff=(byte[])keys.get("krcp"))==null)
    		buff = ("\033["+(vs.getLine()+1)+";"+(vs.getCol()+1)+"R").getBytes();
    	try {
			outputStream.write(buff,0,buff.length);
    	} catch (java.io.IOException e) { if (_debug_) e.printStackTrace(debugWriter); }
    }

    /**
     * Sends the terminal identification reply, taken from "kway" in keys when present, otherwise
     * the fixed default below.
     */
    public void way(VirtualScreen vs) {
		if (_debug_)
 			debugWriter.println("<convert-PROCESS> way : what are you</convert-PROCESS>");

		byte[] buff = null;
    	if ((buff=(byte[])keys.get("kway"))==null)
    	    buff = "\033[?64;1;2;6;7;8;9;13;15;21;29c".getBytes();
    	try {
			outputStream.write(buff,0,buff.length);
    	} catch (java.io.IOException e) { if (_debug_) e.printStackTrace(debugWriter); }
    }

    // printer controller mode off
    public void mc4(VirtualScreen vs) {
		if (_debug_)
	 		debugWriter.print("<convert-PROCESS> mc4 : turn off printer</convert-PROCESS>");
		// hasPrintSomething is set only when printer mode was actually on, so an mc4 with no
		// preceding mc5 marks nothing.
		if (vs.inPrinterScreen)
			vs.hasPrintSomething = true;
    	vs.inPrinterScreen = false;
    }

    // printer controller mode on
    public void mc5(VirtualScreen vs) {
		if (_debug_)
      		debugWriter.print("<convert-PROCESS> mc5 : turn on printer</convert-PROCESS>");
		// Printer mode also sets doNotTranslate. ESC [ 4 i, the printer-off sequence that mc4
		// handles, becomes the end marker only when no end sequence was set before.
		vs.inPrinterScreen = true;
		vs.doNotTranslate = true;
    	if (vs.endPrintSeq == null)
    		vs.endPrintSeq = "\033[4i".getBytes();
    }

    /**
     * Always false for this processor.
     */
    boolean isInputNeeded() {
	return false;
    }

    /**
     * Mapping 0 blanks every alternate-set character, 1 looks up an ASCII substitute, and any
     * other value returns the character unchanged.
     */
    char getAcsChar(char c, int mapping) {
	  if (mapping == 0) return ' ';
	  if (mapping == 1) return getAsciiMap(c);
	  return c;
    }

    /**
     * Linear search over the parallel arrays vt100AcsChar and asciiAcsChar; the first match wins
     * and unknown characters become a space. asciiAcsChar must be at least as long as
     * vt100AcsChar.
     */
    char getAsciiMap(char c) {
       for (int i=0; i < vt100AcsChar.length; i++)
           if (c== vt100AcsChar[i]) return asciiAcsChar[i];
       return ' ';
    }
}

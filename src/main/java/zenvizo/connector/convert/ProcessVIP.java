/*
 * Translates an incoming terminal byte stream into VirtualScreen state, and turns the filled
 * screen back into an outgoing message. Incoming data enters through preProcess, which strips the
 * per-message header and sets the offset pair offlen (start index, remaining length). Handler
 * methods such as adr, daq, gs, sgr and rs then update the screen; the ones that take parameters
 * read from offlen and advance it. eom restarts header parsing on leftover bytes, and postProcess
 * finalises fields. Outgoing data goes through setKeys, then format, which fills fields and picks
 * the key, then encode, which sizes and writes the reply. reste links preProcess to eom,
 * sendScreen links format to encode, and flagMn with lastMnPos links mn to the next field opener.
 */
package zenvizo.connector.convert;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;

import zenvizo.connector.KeysRecord;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalMetaData;

/**
 * Instance fields carry state from one call to the next, so each screen conversation relies on the
 * values left by the previous handler call.
 */
class ProcessVIP extends AbstractProcess {

	byte[] outBuf = null;
	/**
	 * Total length of the current message, captured by preProcess only when it starts at offset 0;
	 * eom derives the remaining length as reste minus the current offset.
	 */
	int reste = 0;
	/**
	 * Holds the one-character send flag of the function key chosen by format. The value "0" makes
	 * encode stop after the header and key bytes, with no screen data. It must be non-null
	 * whenever functionKey is set, because encode and getEncodeStreamSize call equals on it.
	 */
	String sendScreen; // information additionnelle sur la serialisation

	/**
	 * Maps each key name to its send flag; setKeys fills it together with keys, so both maps share
	 * the same key set.
	 */
	HashMap keysSendScreen = null;
	/**
	 * Maps bracketed key names to public no-argument VirtualScreen method names. format invokes
	 * the method by reflection when a transmitted key is neither "[enter]" nor present in keys.
	 */
	private static HashMap localKey;
	static {
		localKey = new HashMap();
		 localKey.put("[tab]", "moveNextUnprotectedField");
		localKey.put("[backtab]", "movePreviousUnprotectedField");
		localKey.put("[home]", "moveFirstUnprotectedField");
		 localKey.put("[up]", "cursorUp");
		 localKey.put("[down]", "cursorDown");
		 localKey.put("[left]", "cursorLeft");
		 localKey.put("[right]", "cursorRight");
		 localKey.put("[bof]", "moveBeginOfField");
		 localKey.put("[eof]", "moveEndOfField");
		localKey.put("[erasefld]", "eraseUnprotectedField");
		localKey.put("[eraseeof]", "eraseEndOfField");
		localKey.put("[reset]", "reset");
		localKey.put("[clear]", "clearScreen");
		
	};
	boolean skipFwp = false;
	/**
	 * Set by mn and cleared by fm. When daq, gs or fs open a field while it is set, they first
	 * mark the position in lastMnPos as not transmittable and then clear both fields.
	 */
	boolean flagMn = false;
	/**
	 * Cursor position (curPos) recorded when mn switched the screen to mode 0.
	 */
	int lastMnPos = 0;


	/** overchange method setKeys of AbstractProcess */
	public void setKeys(HashMap k) {
		if (k == null)
		return;		
		// split function and action
		keys = new HashMap();
		keysSendScreen = new HashMap();
		Iterator it = k.keySet().iterator();
		while (it.hasNext()) {
		String l = (String) it.next();
		String o = new String(((byte[]) k.get(l)));		
		if (o.length() > 2) {
				keysSendScreen.put(l, o.substring(0, 1));
		keys.put(l, EscapeBytes.convert(o.substring(1)));
		}
		}		
	}

	/**
	 * Puts the screen into mode 0 with the first field added automatically and multi-print
	 * support. col81 gets one slot per line plus one, zero-filled, so nbLines must already be set
	 * before this runs.
	 */
	void initializeScreen(VirtualScreen vs) {
		vs.vipMode = true;
		vs.screenMode = 0;
		vs.addFirstField = true;
		vs.computeFieldLength = false;
		vs.supportMultiPrint= true;
		vs.has81Cols = true;
		vs.col81 = new char[vs.nbLines+1];
		Arrays.fill(vs.col81, (char) 0);
	}
	
	/** dont use eventualy inputData, init pointers for output */
	void preProcess(VirtualScreen vs, byte[] buffer, int[] offlen) {
		if (_debug_)
			debugWriter.print("<convert-PROCESS> preProcess (" + offlen[0] + "," + offlen[1]+")");
		// Clearing this flag makes postProcess or fm recompute field lengths for the new message.
		vs.computeFieldLength = false;
		// Only a call at offset 0 sets reste, so calls made from eom or from the recursion keep
		// the original total.
		if (offlen[0] == 0)
			reste = offlen[1];
		// Masking with 0xFF gives 0..255, so the comparisons against 0x60, 0x62 and 0x68 work for
		// bytes Java sees as negative.
		int header = buffer[offlen[0]] & 0xFF;
		if (_debug_)
			debugWriter.print(" header=" + Integer.toString(header,16));
		switch (header) {
			case 0x60 : // write on standard screen
				offlen[0] += 5;
				offlen[1] -= 5;
				// Leaving printer mode is needed here because 0x68 sets inPrinterScreen, and ff
				// and gs behave differently while it is true.
				if (vs.inPrinterScreen)
					vs.inPrinterScreen = false;
				vs.inStatusLine = false;
				if (_debug_)
					debugWriter.println(" standard screen</convert-PROCESS>");
				break;
			case 0x62 : // write on status line
				offlen[0] += 3;
				offlen[1] -= 3;
				if (vs.inPrinterScreen)
					vs.inPrinterScreen = false;
				vs.inStatusLine = true;
				if (_debug_)
					debugWriter.println(" status Line</convert-PROCESS>");
				break;
			case 0x68 : // header for printer on emul
				offlen[0] += 5;
				offlen[1] -= 5;
				vs.inStatusLine = false;
				vs.inPrinterScreen = true;
				if (_debug_)
					debugWriter.println(" printer</convert-PROCESS>");
				break;
			default : // by default end of string
				int i = 0;
				while (i < offlen[1] && buffer[offlen[0] + i] != 3)
					i++;
				if (i < offlen[1] && buffer[offlen[0] + i] == 3)
					i++;
				offlen[0] += i;
				offlen[1] -= i;
				if (_debug_)
					debugWriter.println(" skips " + i + " bytes</convert-PROCESS>");
				// Recursion happens only when at least one byte was consumed and bytes remain, so
				// it always ends. When no byte 3 is found, i equals offlen[1] and the remaining
				// length drops to 0.
				if (i != 0 && offlen[1] > 0)
					preProcess(vs, buffer, offlen);
		}
	}
	
	/** method called when eom is detected, process remains chars */
	int postProcess(VirtualScreen vs) {
		if (_debug_)
				debugWriter.println("<convert-PROCESS> postProcess</convert-PROCESS>");
		if (!vs.computeFieldLength)
			vs.setFieldLength();
		vs.moveToField();
		vs.finalizeVideoAttribute();
		return 0;
	}

	/** get the object to format. In here we need
	 *  TerminalIndexedRecord : sequence of string. Each string will correspond to a field.
	 *  KeysRecord : a string to write and the key to transmit.
	 */
	boolean format(VirtualScreen vs, Object obj) {
		// Stays -1 unless the metadata supplies a cursor position, which then overrides the cursor
		// reached by filling.
		int cursorPosition = -1;
		String tkey = null;
		boolean gotWarnings = false;

		if (_external_dbg_)
			debugWriter.println("<convert-PROCESS> format(" + ((obj != null) ? obj.getClass().getName() : "null") + ") begins here</convert-PROCESS>");
		// Reset on every call, so a function key chosen by an earlier format never reaches the
		// next encode unless it is chosen again.
		vs.functionKey = null;
		if (obj instanceof TerminalIndexedRecord) {

			TerminalIndexedRecord sir = (TerminalIndexedRecord) obj;
			int numField = 0;

			// verify if obj contains MetaData and positions (filling with metadata)
			TerminalMetaData smd = (TerminalMetaData) ((sir.hasMetaData()) ? sir.getMetaData() : null);
			// Key choice has three cases. "[enter]" sends the default key with the screen. A name
			// found in keys sets functionKey and its send flag. Any other name is local only: it
			// is mapped through localKey, gives null when unknown, and nothing is transmitted.
			if (smd != null && smd.getKeyTransmit() != null) {
				tkey = smd.getKeyTransmit();
				if (_debug_)
					debugWriter.println("\ttkey="+tkey);
				if (tkey.equals("[enter]")) {
					vs.functionKey = null;
					vs.localKeyOnly = false;
					vs.localKey = null;
				} else if ((vs.functionKey = (byte [])keys.get(tkey)) != null) {
					 sendScreen = (String) keysSendScreen.get(tkey);
					vs.localKey = null;
					vs.localKeyOnly = false;
				} else {
					// With localKeyOnly true, getEncodeStreamSize returns 0 and encode(vs) returns
					// null, so only the local action runs.
					vs.localKeyOnly = true;
					vs.localKey = (String) localKey.get(tkey);
				}
			} else {
				// Without a key in the metadata, the record only updates fields; transmitKey is 0
				// and nothing is sent.
				vs.transmitKey = 0;
				vs.localKey = null;
				vs.localKeyOnly = true;
			}

			if (smd != null && smd.getCursorPosition() != -1)
				cursorPosition = smd.getCursorPosition();
			// Positions are used only when the record is non-empty, the metadata has exactly one
			// position per value, and the first position is not -1. Otherwise values are placed in
			// order.
			if (sir.size() != 0
					&& smd != null
					&& smd.size() == sir.size()
					&& smd.getPosition(0) != -1) {

				if (_external_dbg_)
					debugWriter.println("<convert-PROCESS> formats uses positions getFieldsNumber=" + vs.getFieldsNumber() + "</convert-PROCESS>");
				// process using positions
				int i = 0;
				int j = 0;
				try {
					// With fields defined, each value goes to the field at its screen position. It
					// is skipped when getFieldByPos returns a negative number, the value is null,
					// or the field is not transmittable or is protected.
					if (vs.getFieldsNumber() > 0) {
						for (i=0, j=sir.size(); i<j; i++) {
							try {
								if ((numField = vs.getFieldByPos(smd.getPosition(i)))>=0)
									if ((tkey = (String) sir.get(i)) != null && vs.isTransmitable(numField) && ! vs.isProtected(numField)) {
										vs.fillField(numField, tkey);
									}
							} catch (ResourceWarning we) {
								gotWarnings = true;
								if (_debug_)
									debugWriter.println("<convert-PROCESS> FORMAT ERROR (field " + (i+1) + ") : " + we.getMessage() + "</convert-PROCESS>");
								mc.addWarning(new ResourceWarning("field " + (i+1) + " " + we.getMessage()));
							} catch (Exception ee) {
								if (_debug_) {
									debugWriter.println("<convert-PROCESS> FORMAT ERROR (field " + (i+1) + " - #=" + numField + ")");
									ee.printStackTrace(debugWriter);
									debugWriter.println("</convert-PROCESS>");
								}
							}
						}
					
					} else {
						// fill screen
						for (i=0, j=sir.size(); i < j; i++) {
							if ((tkey = (String) sir.get(i)) != null) {
								String content = new String(tkey);
								content = vs.trimRight(content);
								vs.fillField(content);
							}
						}
					}
				} catch (Exception e) {
					if (_debug_) {
						debugWriter.println("<convert-PROCESS> FORMAT ERROR: i=" + i + " j=" + j + " numField=" + numField);
						e.printStackTrace(debugWriter);
						debugWriter.println("</convert-PROCESS>");
					}
				}
			} else {
				// process without position
				if (_external_dbg_)
					debugWriter.println("<convert-PROCESS> formats uses default (size=" + sir.size() + ") getFieldsNumber=" + vs.getFieldsNumber() + "</convert-PROCESS>");
				// Values go into successive unprotected fields, starting from the first one. A
				// null value still uses up a field, and filling stops once getNextUnprotectedField
				// returns -1. For example, three values and two unprotected fields leave the third
				// value unused.
				if (vs.getFieldsNumber() > 0) {
					// fill next unprotected fields
					int i = 0;
					int j = sir.size();
					int f = vs.getFirstUnprotectedField();
					while (i < j) {
						if (f == -1) {
							if (_external_dbg_)
								debugWriter.println("<convert-PROCESS>no more unprotected field</convert-PROCESS>");
							break;
						}
						if ((tkey = (String) sir.get(i)) != null) {
							try {
								vs.fillField(f, tkey);
							} catch (Exception e) {
								if (_external_dbg_)
									debugWriter.println("\t" + e.getMessage());
							}
						}
						i++;
						f = vs.getNextUnprotectedField(f);
					}
				} else {
					// fill screen
					for (int i=0, j=sir.size(); i < j; i++) {						
						if ((tkey = (String) sir.get(i)) != null) {
							try {
								vs.fillField(tkey);
							} catch (ResourceWarning wee) {
								gotWarnings = true;
								if (_debug_)
									debugWriter.println("<convert-PROCESS> FORMAT ERROR " + wee.getMessage() + "</convert-PROCESS>");
								mc.addWarning(wee);
							}
						}
					}
				}
			}
		}  else {
			// Element 0 is written at the cursor before the key is chosen. Because both steps
			// share one try block, a ResourceWarning from fillField skips key selection, leaving
			// functionKey null from the reset above.
			if (obj instanceof KeysRecord) {
				KeysRecord kr = (KeysRecord) obj;
				if (_external_dbg_)
					debugWriter.println("<convert-PROCESS> formats using KeysRecord" + kr.toString() + "</convert-PROCESS>");
				try {  
					if ((tkey = (String) kr.get(0)) != null) {
						vs.fillField(tkey);
					}
					if (kr.getKeyTransmit() != null) {
						tkey = kr.getKeyTransmit();
						if (tkey.equals("[enter]")) {
							vs.functionKey = null;
							vs.localKeyOnly = false;
							vs.localKey = null;
						} else if ((vs.functionKey = (byte [])keys.get(tkey)) != null) {
							sendScreen = (String) keysSendScreen.get(tkey);
							vs.localKey = null;
							vs.localKeyOnly = false;
						} else {
							// Unlike the metadata path, an unknown key here also clears
							// transmitKey.
							vs.transmitKey = 0;
							vs.localKeyOnly = true;
							vs.localKey = (String) localKey.get(tkey);
							}
					}
				} catch (ResourceWarning wee) {
					gotWarnings = true;
					if (_debug_)
						debugWriter.println("<convert-PROCESS> FORMAT ERROR " + wee.getMessage() + "</convert-PROCESS>");
					mc.addWarning(wee);
				}
			} else
				throw new IllegalArgumentException(obj.getClass().getName() + ": not supported");
		}

		// process some action after all fill
		if (vs.localKey != null && vs.localKey.length() != 0) {
			if (_debug_)
				debugWriter.println("<convert-PROCESS>action " + vs.localKey + " for key " + tkey + "</convert-PROCESS>");
			try {
				Method method = vs.getClass().getMethod(vs.localKey, (Class[]) null);
				method.invoke(vs, (Object[]) null);
			} catch (NoSuchMethodException e) {
				if (_debug_)
					debugWriter.println("<convert-PROCESS>" + e.toString() + " "+ e.getMessage() + "</convert-PROCESS>");
			} catch (IllegalAccessException e) {
				if (_debug_)
					debugWriter.println("<convert-PROCESS>" + e.toString() + " "+ e.getMessage() + "</convert-PROCESS>");
			} catch (InvocationTargetException e) {
				if (_debug_)
					debugWriter.println("<convert-PROCESS>" + e.toString() + " "+ e.getMessage() + "</convert-PROCESS>");
			}
		}

		// update cursor position
		vs.cursorPosition = vs.curPos;
		if (cursorPosition != -1)
			vs.cursorPosition = cursorPosition;

		if (_external_dbg_)
			debugWriter.println("<convert-PROCESS> format() ends here</convert-PROCESS>");
		if (gotWarnings)
			return false;
		else
			return true;
	}

	/**
	 * Computes the exact byte count encode(vs, buffer) writes, so the two methods must change
	 * together. It returns 0 for local-only keys. The three control strings are sent alone at
	 * their own length. Otherwise it counts 2 header bytes plus either the function key (stopping
	 * there when the send flag is "0") or 3 default bytes, then the data. Example in mode 2 with a
	 * 3-byte key, flag "1" and transmittable fields "AB" and "C": 2 + 3 + 2 + 1 tab + 1 = 9.
	 */
	int getEncodeStreamSize(VirtualScreen vs) {
		byte [] seq = null;
		int len = 2; // taille initiale

		if (vs.localKeyOnly)
			return 0;

		if (vs.unformatedData != null
				&& (vs.unformatedData.equals("$*$LO")
					|| vs.unformatedData.equals("$*$DIS")
					|| vs.unformatedData.equals("$*$BRK"))) {
			return vs.unformatedData.length();
		}

		if (vs.functionKey != null) {
			len += vs.functionKey.length;
			if (sendScreen.equals("0"))	{
				// no send screen
				return len;
			}
		} else {
			len += 3; // default key bytes + start of data
		}

		// Mode 2 counts each transmittable field's content length, plus one tab before every field
		// after the first.
		if (vs.screenMode == 2) {
			String str;
			boolean first = true;
			int k = vs.getFieldsNumber();
			for (int i = 0; i < k; i++)
				if (vs.isTransmitable(i)) {
					if (!first)
						len++; // for the tabulation
					if ((str = vs.getFieldContent(i, false)) != null)
						len += str.length();
					first = false;
				}
		} else {
			String str;
			// Outside mode 2, the byte length of unformatedData in the platform charset is
			// counted.
			if (vs.unformatedData != null && (str = vs.unformatedData.toString()) != null) {
				len += str.getBytes().length;
			}
		}
		return len;
	}

	/**
	 * Returns null when there is nothing to send (size 0); otherwise it allocates a buffer of
	 * exactly the computed size and fills it.
	 */
	byte[] encode(VirtualScreen vs) throws ResourceException {
		int size = getEncodeStreamSize(vs);
		if (_external_dbg_)	
			debugWriter.println("<convert-PROCESS> encode begins here : size=" + size + " mode=" + debugModeString[vs.screenMode] + "</convert-PROCESS>");
		if (size == 0)
			return null;
			
		byte[] buffer = new byte[size];
		return encode(vs, buffer);
	}
		
	/** the main serialisation work is here */
	byte[] encode(VirtualScreen vs, byte[] buffer) throws ResourceException {
		int idx = 0;

		if (vs.unformatedData != null
				&& (vs.unformatedData.equals("$*$LO")
					|| vs.unformatedData.equals("$*$DIS")
					|| vs.unformatedData.equals("$*$BRK"))) {
			// Control strings are copied with no header, matching the size returned for them.
			byte [] seq = vs.unformatedData.toString().getBytes();
			System.arraycopy(seq, 0, buffer, idx, seq.length);
			vs.unformatedData = null;
			return buffer;
		}

		//---  header
		buffer[idx++] = 0x60; // on standard screen
		buffer[idx++] = 0x00;
		if (vs.functionKey != null)  {
			if (_debug_)
				debugWriter.println("<convert-PROCESS>encode : functionKey=" + new String(vs.functionKey) + "</convert-PROCESS>");
			System.arraycopy(vs.functionKey, 0, buffer, idx, vs.functionKey.length);
			idx += vs.functionKey.length;
			// With send flag "0", the message ends after the key bytes; the size calculation stops
			// at the same point.
			if (sendScreen.equals("0")) {
				// no send screen
				if (_external_dbg_)
					debugWriter.println("<convert-PROCESS> encode ends here (no sendScreen)</convert-PROCESS>");				
				return buffer;
			}
		} else {
			buffer[idx++] = ' ';
			buffer[idx++] = ' ';
			buffer[idx++] = 0x02; // start data
		}

		if (vs.screenMode == 2) {
			String str;
			boolean first = true;
			int k = vs.getFieldsNumber();
			for (int i = 0; i < k; i++)
				if (vs.isTransmitable(i)) {
					if (!first)
						buffer[idx++] = '\t';
					if ((str = vs.getFieldContent(i, false)) != null) {
						// Copies str.length() bytes, which is the same count getEncodeStreamSize
						// used for this field.
						System.arraycopy(str.getBytes(), 0, buffer, idx, str.length());
						idx += str.length();
					}
					first = false;
				}
		} else {
			// otherwise, write the unformatted data
			if (vs.unformatedData != null) {
				// Written with no separator; the size was taken from the same getBytes call on the
				// same text.
				byte [] x = vs.unformatedData.toString().getBytes();
				System.arraycopy(x, 0, buffer, idx, x.length);
				vs.unformatedData = null;
			}
		}	
		if (_external_dbg_)
			debugWriter.println("<convert-PROCESS> encode ends here</convert-PROCESS>");
		return buffer;
	}

	/**
	 * Always false for this stream type.
	 */
	boolean isInputNeeded() {
		return false;
	}

        public void dummy(VirtualScreen vs) {
                if (_debug_)
                       debugWriter.println("<convert-PROCESS>dummy</convert-PROCESS>");
        }

	//---  end of message
        public void eom(VirtualScreen vs, byte[] buffer, int[] offlen) {
                offlen[1] = reste - offlen[0];
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>EOM SIZE="+buffer.length+" offlen[0]="+offlen[0]+" offlen[1]="+offlen[1]+"</convert-PROCESS>");
                if (offlen[1] > 0)
                        preProcess(vs, buffer, offlen);
        }

	//---   positionnement curseur ( 2 params )
        public void adr(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_)
                       debugWriter.print("<convert-PROCESS>adr " + printHexa(buffer, offlen, true) + " ");
                int l = buffer[offlen[0]] - 0x20;
                int c = buffer[offlen[0]+1] - 0x20;
                vs.moveCursor(l, c);
                offlen[0] += 2;
                if (_debug_)
                       debugWriter.println("Line=" + l + " Column=" + c + "</convert-PROCESS>");
        }

	//---   blink
        public void blink(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>blink (putChar '^')</convert-PROCESS>");
                vs.attrOn(1);
                vs.isBlink = true;
                vs.forcePrintValue = true;
                vs.putChar('^');
                vs.forcePrintValue = false;
        }

	 /**
	  * Same pattern as blink, with attribute 32 and a visible '~'. isBlank stays set until
	  * putChars writes a real space.
	  */
	 public void blank(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>blank (putChar('~')</convert-PROCESS>");
                vs.attrOn(32);
                vs.isBlank = true;
                vs.forcePrintValue = true;
                vs.putChar('~');
                vs.forcePrintValue = false;
        }

	 /**
	  * At the bottom-right cell, backspaces alternate. One with firstBS false only sets the flag
	  * without moving; the next one moves left and clears it. Anywhere else every backspace moves
	  * left and clears the flag.
	  */
	 public void bs(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>bs</convert-PROCESS>");
                if (vs.getCol()==vs.nbCols-1 && vs.getLine()==vs.nbLines-1) {
                        if (vs.firstBS) {
                                vs.cursorLeft(true);
                                vs.firstBS = false;
                        } else {
                                vs.firstBS = true; 
                        }
                } else {
                        vs.cursorLeft(true);
                        vs.firstBS = false;
                }
        }

	 public void curson(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>curson</convert-PROCESS>");
                vs.cursorVisible = true;
        }

	 public void cursoff(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>cursoff</convert-PROCESS>");
                vs.cursorVisible = false;
        }

	 /**
	  * Returns to the left soft margin of the current line, not to column 0.
	  */
	 public void cr(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>cr</convert-PROCESS>");
                vs.moveCursor(vs.getLine(), vs.leftSoftMargin);
        }

	 /**
	  * Builds a fixed reply string framed by ESC P and ESC backslash, hands it to setReplyQuery
	  * with its length, and raises hasToReply so a reply is sent.
	  */
	 public void da(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>da</convert-PROCESS>");
                StringBuffer sb = new StringBuffer();
                sb.append("\033P");
                sb.append("<");
                sb.append("q");
                sb.append("7107");
                sb.append(";;;;;;;");
                sb.append("24:1:3:80:126:80");
                sb.append("\033\\");
                vs.setReplyQuery(sb.toString().getBytes(), sb.length());
                vs.hasToReply = true;
        }

	 /**
	  * Parses semicolon-separated parameters from the offlen range and opens a field at the
	  * cursor. It starts from type 0x100, access 1 and justification 4, and applies parameters in
	  * order, so order matters. For example, "1;0" gives 0x1100 with access 3, while "0;1" gives
	  * 0x3000, then 0x3008 once the 0x2000 rule adds 0x08. A token that starts outside '0'..'?'
	  * aborts with no field added; unlisted tokens inside that range are ignored.
	  */
	 public void daq(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>daq " + printHexa(buffer, offlen, false) + "</convert-PROCESS>");

                if (flagMn) {
                        vs.changeToNotTransmitable(lastMnPos);
                        flagMn = false;
                        lastMnPos = 0;
                }
                StringTokenizer tok =
                   new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", false);
                int type = 0x100;
                int access = 1;
                int just = 4;
                // StringTokenizer never returns empty tokens, so charAt(0) always has a character
                // to read.
                while (tok.hasMoreTokens()) {
                        String str = tok.nextToken();
                        if (str.equals("0")) {
                                type &= (~0x2000);
                                type |= 0x100;
                                access |= 2;
                                type |= 0x1000;
                        }
                        else if (str.equals("1")) {
                                type |= 0x2000;
                                type &= (~0x100);
                        }
                        else if (str.equals("3")) {
                                type |= 0x02;
                                type |= 0x04;
                        }
                        else if (str.equals("5"))
                                just = 2;
                        else if (str.equals(">")) {
                                type |= 0x02;
                                type |= 0x04;
                        }
                        else if (str.equals("="))
                                type |= 0x10;
                        else if (str.equals("<"))
                                type |= 0x200;
                        else if (str.equals("=1"))
                                type |= 0x400;
                        else if (str.equals("<3")) 
                                 type |= 0x800;
                        else if (str.equals("8")) {
                        	type |= 0x2000;
                        	type |= 0x100;
                        }
                        else if (str.equals(">1"))
                                type |= 0x04;
                        else if (str.charAt(0) >= '0' && str.charAt(0) <= '?')
                                ;
                        else
                                // erreur
                                return;
                }
                // manage close field
                vs.inFS = false;
                vs.attrOn(0x400);
                // Fields that still have bit 0x100 after parsing also get attribute -32768 before
                // the field video is taken from getAttr.
                if ((type & 0x100) == 0x100)
                        vs.attrOn(-32768);
                if ((type & 0x2000) == 0x2000)
                        type |= 0x08;
                vs.addField(type);
                vs.setFieldAccess(access);
                vs.setFieldJustify(just);
                vs.setFieldVideo(vs.getAttr());
                vs.computeFieldLength = false;
        }

	 public void dsr(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_)
                       debugWriter.println("<convert-PROCESS>dsr " + printHexa(buffer, offlen, true) + "</convert-PROCESS>");
                if (offlen[1] == 1 && buffer[offlen[0]] == '6') {
                        if (vs.gotEscO) {
                                vs.sendDsr = true;
                        } else {
                                byte[] dsr = new byte[3];
                                dsr[0] = 0x13;
                                dsr[1] = (byte)(vs.getLine() + 0x20);
                                dsr[2] = (byte)(vs.getCol() + 0x20);
                                vs.setReplyQuery(dsr, 3);
                                vs.hasToReply = true;
                        }
                } else if (offlen[1] == 2 && buffer[offlen[0]] == '6' && buffer[offlen[0] + 1] == '1') {
                        vs.sendDsr = true;
                }
        }


	 /**
	  * ea0, ea1 and ea2 act only in mode 2, passing different argument pairs to eraseCurrentField;
	  * in mode 0 they do nothing.
	  */
	 public void ea0(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>ea0</convert-PROCESS>");
                if (vs.screenMode == 2) {
                        vs.eraseCurrentField(6, 5);
                }
        }

	 public void ea1(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>ea1</convert-PROCESS>");
                if (vs.screenMode == 2) {
                        vs.eraseCurrentField(4, 6);
                }
        }

	 public void ea2(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>ea2</convert-PROCESS>");
                if (vs.screenMode == 2) {
                        vs.eraseCurrentField(4, 5);
                }
        }

	 /**
	  * ed0, ed1 and ed2 call eraseScreen in mode 0 and eraseAllFields in any other mode, with the
	  * same argument pair.
	  */
	 public void ed0(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>ed0</convert-PROCESS>");
                if (vs.screenMode == 0) {
                        vs.eraseScreen(6, 1);
                } else {        
                        vs.eraseAllFields(6, 1);
                }
        }

	 public void ed1(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>ed1</convert-PROCESS>");
                if (vs.screenMode == 0) {
                        vs.eraseScreen(0, 6);
                } else {
                        vs.eraseAllFields(0, 6);
                }
        }

	 public void ed2(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>ed2</convert-PROCESS>");
                if (vs.screenMode == 0) {
                        vs.eraseScreen(0, 1);
                } else {
                        vs.eraseAllFields(0, 1);
                }
        }

	 /**
	  * el0, el1 and el2 act only in mode 0; in field mode they have no effect.
	  */
	 public void el0(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>el0</convert-PROCESS>");
                if (vs.screenMode == 0) {
                        vs.eraseScreen(6, 3);
                }
        }

	 public void el1(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>el1</convert-PROCESS>");
                if (vs.screenMode == 0) {
                        vs.eraseScreen(2, 6);
                }
        }

	 public void el2(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>el2</convert-PROCESS>");
                if (vs.screenMode == 0)
                        vs.eraseScreen(2, 3);
        }

	 /**
	  * In printer mode, it advances one line and flags a form feed and pending output. In mode 0,
	  * it clears fields and screen and homes the cursor to the left soft margin. In mode 2, it
	  * erases unprotected fields and moves to the first one.
	  */
	 public void ff(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>ff (mode=" + debugModeString[vs.screenMode] + " - inPrinterScreen=" + vs.inPrinterScreen + ")</convert-PROCESS>");

                if (vs.inPrinterScreen) {
                        vs.cursorDown(false);
                        vs.printerFormFeed = true;
                        vs.hasPrintSomething = true;
                } else if (vs.screenMode == 0) {
					if (vs.inStatusLine) {
                        vs.eraseScreen(0, 1);
					} else {
						// erase the status line, then the screen from the left soft margin
						vs.inStatusLine = true;
						vs.eraseScreen(0, 1);
						vs.inStatusLine = false;
						for (int i=0; i < vs.nbLines; i++) {
							for (int j=vs.leftSoftMargin; j < vs.nbCols; j++) {
								int idx = i * vs.nbCols + j;
								vs.screenData[idx] = vs.ERASE_CHAR;
								vs.screenAttributes[idx] = 0;
								vs.screenColor[idx] = 0;
								vs.screenModified[idx] = 7;
							}
						}
					}
                    // Fields are removed and the blink and blank flags cleared in both mode 0
                    // cases, including when only the status line was erased.
                    vs.deleteAllFields();
                    vs.computeFieldLength = false;
                    vs.moveCursor(0, vs.leftSoftMargin);
                    vs.cursorPosition = vs.curPos;
                    vs.isBlink = false;
                    vs.isBlank = false;
                } else if (vs.screenMode == 2) {
                        vs.eraseUnprotectedField();
                        vs.moveFirstUnprotectedField();
                }
        }

	 /**
	  * Switches to mode 2, cancels a pending mn so no field is marked not transmittable, and
	  * computes field lengths if they are stale.
	  */
	 public void fm(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>fm</convert-PROCESS>");
                vs.screenMode = 2;
                flagMn = false;
                if (!vs.computeFieldLength)
                        vs.setFieldLength();
        }

	 /**
	  * Moves one cell right and, when that lands left of the soft margin, puts the cursor at the
	  * margin; l is kept only to report a line change in debug output.
	  */
	 public void fwp(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>FWP col=" + vs.getCol() + " line=" + vs.getLine() + " rightSoftMargin=" + vs.rightSoftMargin + " skipFwp=" + skipFwp + " col81=" + ((int)vs.col81[vs.getLine()]) + " </convert-PROCESS>");
                int l = vs.getLine();
                if (_debug_) {
                        debugWriter.print("<convert-PROCESS>fwp from " + vs.getLine() + "," + vs.getCol());
                }
                vs.cursorRight(false);
                if (vs.getCol() < vs.leftSoftMargin) {
                        vs.moveCursor(vs.getLine(), vs.leftSoftMargin);
                }

                if (_debug_) {
                        String s = "";
                        if (vs.getLine() != l)
                                s = "(LINE DOWN) ";
                        debugWriter.println(" " + s + "to " + vs.getLine() + "," + vs.getCol() + "</convert-PROCESS>");
                }
        }

	 /**
	  * Opens a field from one parameter byte; it is ignored in mode 2 and on the printer screen.
	  * Bit 0 clear adds 0x800; bit 1 clear adds 0x100 with access 3; bit 2 clear adds 0x01, set
	  * adds 0x06; bit 3 set adds 0x1000; bit 4 clear gives justification 2, set gives 4. Example
	  * 0x1D: type 0x1106, access 3, justification 4.
	  */
	 public void gs(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_)
                       debugWriter.println("<convert-PROCESS>gs " + printHexa(buffer, offlen, true) + "</convert-PROCESS>");
                if (vs.screenMode == 2 || vs.inPrinterScreen)
                        return;
                if (flagMn) {
                        vs.changeToNotTransmitable(lastMnPos);
                        flagMn = false;
                        lastMnPos = 0;
                }
                vs.inFS = false;
                vs.attrOn(-31744);
                int type = 0 ;
                int param = buffer[offlen[0]] & 0xFF;
                int access = 1;
                if ((param & 0x01) == 0)
                        type |= 0x800;
                if ((param & 0x02) == 0) {
                        type |= 0x100;
                        access |= 2;
                }
                if ((param & 0x04) == 0)
                        type |= 0x01;
                else {
                        type |= 0x02;
                        type |= 0x04;
                }
                if ((param & 0x08) == 0x08)
                        type |= 0x1000;
                vs.addField(type);
                if ((param & 0x10) == 0)
                        vs.setFieldJustify(2);
                else
                        vs.setFieldJustify(4);
                vs.setFieldAccess(access);
                vs.inGS = true;
                // The parameter byte is consumed, so the next handler starts after it.
                offlen[0]++;
                vs.computeFieldLength = false;
        }


	 /**
	  * Opens a field of type 0x2008 with access 1, except in mode 2. A second fs while one is open
	  * returns early, so a run of fs opens only one field until daq or gs clears inFS.
	  */
	 public void fs(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>fs</convert-PROCESS>");
                if (vs.screenMode == 2)
                        return;
                if (flagMn) {
                        vs.changeToNotTransmitable(lastMnPos);
                        flagMn = false;
                        lastMnPos = 0;
                }
                if (vs.inFS)
                        return;
                vs.attrOn(0x400);
                vs.addField(0x2008);
                vs.setFieldAccess(1);
                vs.inFS = true;
                vs.computeFieldLength = false;
        }

	 public void home(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>home</convert-PROCESS>");
                if (vs.screenMode == 0)
                        vs.moveCursor(0, vs.leftSoftMargin);
                else
                        vs.moveFirstUnprotectedField();
        }

	 /**
	  * Moves down one line; once the printer line count reaches its maximum, hasPrintSomething
	  * signals that a page is ready.
	  */
	 public void lf(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>lf</convert-PROCESS>");
                vs.cursorDown(false);
                if (vs.currentPrinterLine >= vs.maxPrinterLine) {
                        vs.hasPrintSomething = true;
                }
        }

	 /**
	  * Switches to mode 0 and remembers the cursor, so the next daq, gs or fs marks that position
	  * not transmittable; fm cancels this.
	  */
	 public void mn(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>mn</convert-PROCESS>");
                vs.screenMode = 0;
                flagMn = true;
                lastMnPos = vs.curPos;
        }

	 /**
	  * mw, prt0 and prt only log in debug mode and change no screen state.
	  */
	 public void mw(VirtualScreen vs) {
                if (_debug_)
                    debugWriter.println("<convert-PROCESS>mw</convert-PROCESS>");
        }

	 public void prt0(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>prt0 print formated</convert-PROCESS>");
        }

	 public void prt(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>prt print transparent</convert-PROCESS>");
        }

	 /**
	  * Full reset. It erases the status line and then the main screen (inStatusLine chooses which
	  * area eraseScreen clears), returns to mode 0 with margin 0 and the cursor at 0,0, removes
	  * fields, and clears the pending status flags. rm and sm both end by calling it.
	  */
	 public void ris(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>ris</convert-PROCESS>");
                vs.inStatusLine = true;
                vs.eraseScreen(0, 1);
                vs.inStatusLine = false;
                vs.eraseScreen(0, 1);
                vs.screenMode = 0;
                vs.leftSoftMargin = 0;
                vs.moveCursor(0, 0);
                vs.sendDsr = false;
                vs.deleteAllFields();
                vs.isBlink = false;
                vs.isBlank = false;
                vs.move80 = false;
                vs.firstBS = false;
                vs.inputInhibited = false;
        }

	 public void rlf(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>rlf</convert-PROCESS>");
                vs.cursorUp(true);
        }

	 /**
	  * Tokens "?=", "?<" and "?0" switch vipMode, c101Mode and colorMode on, then ris resets the
	  * screen; sm switches vipMode and colorMode back off.
	  */
	 public void rm(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>rm " + printHexa(buffer, offlen, false) + "</convert-PROCESS>");
                StringTokenizer tok =
                        new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", false);
                while (tok.hasMoreTokens()) {
                        String str = tok.nextToken();
                        if (str.equals("?="))
                                vs.vipMode = true;
                        else if (str.equals("?<"))
                                vs.c101Mode = true;
                        else if (str.equals("?0"))
                                vs.colorMode = true;
                }
                ris(vs);
        }
	 /**
	  * In mode 2 the parameter byte is written as an ordinary character. Otherwise the byte minus
	  * 0x60 is a count: 0x65 gives 5 and calls repeatFields(5, true), while results outside 2..23,
	  * such as 1 from 0x61, are ignored. One byte is consumed either way.
	  */
	 public void rs(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_)
                       debugWriter.println("<convert-PROCESS>rs (mode=" + debugModeString[vs.screenMode] + ") " +	 printHexa(buffer, offlen, true) + "</convert-PROCESS>");
                if (vs.screenMode == 2)
                        // on converti en putChar
                        putChars(vs, buffer, offlen[0], 1);
                else {
                        int n = buffer[offlen[0]] - 0x60;
                        if (n > 1 && n < 24)
                                vs.repeatFields(n, true);
                }
                offlen[0]++;
        }
	 /**
	  * scp0 and scp1 set and clear inStatusLine, which eraseScreen, ff and ris use to choose
	  * between the status line and the main screen.
	  */
	 public void scp0(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>scp0</convert-PROCESS>");
                vs.inStatusLine = true;
        }

	 public void scp1(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>scp1</convert-PROCESS>");
                vs.inStatusLine = false;
        }

	 /**
	  * setx and sstx record the current position as etx or stx, but only in mode 0.
	  */
	 public void setx(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>setx</convert-PROCESS>");
                if (vs.screenMode == 0)
                        vs.etx = vs.curPos;
        }
	
	 /**
	  * Parses attribute parameters. In vipMode only each token's first character counts, so "22"
	  * acts like "2". A space is then written with isRealSpace false before the attribute is
	  * applied, so the change takes a cell. Example: "0;4;7" gives attrOn(0x2006). An invalid
	  * token returns early, with no space and no change.
	  */
	 public void sgr(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_) {
                       debugWriter.print("<convert-PROCESS>sgr " + printHexa(buffer, offlen, false));
					   if (vs.vipMode)
						debugWriter.print(" putChar ' ' at " + vs.curPos + " (L:" + vs.getLine() + " C:" + vs.getCol()+")");
					   debugWriter.println("</convert-PROCESS>");
				}
                StringTokenizer tok =
                        new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", false);

                int attr = 0;
                if (vs.vipMode) {
                        while (tok.hasMoreTokens()) {
                                String str = tok.nextToken();
                                switch (str.charAt(0)) {
                                case '2' :
                                        attr |= 0x08;
                                        break;
                                case '4' :
                                        attr |= 0x04;
                                        break;
                                case '7' :
                                        attr |= 0x02;
                                        break;
                                case '0' :
                                        attr = 0;
                                        break;
                                case '<' :
                                        attr |= 0x800;
                                        break;
                                case '5' :
                                        attr |= 0x01;
                                        break;
                                case '8' :
                                        attr |= 0x20;
                                        break;
                                        default:
                                                if (str.charAt(0) >= '0' && str.charAt(0) <= '?')
                                                     ;
                                                else
                                                    return;
                                }
                        }
                        vs.isRealSpace = false;
                        vs.putChar(' ');
                        vs.isRealSpace = true;
                        vs.attrOn(0x2000|attr);
                } else {
                        // Outside vipMode tokens are matched exactly. "22" to "28" and "=" flip
                        // their bit with XOR, so "4;24" gives 0 and attrOn(0x2000); the result is
                        // also stored in curAttr.
                        while (tok.hasMoreTokens()) {
                                String str = tok.nextToken();
                                if (str.equals("2"))
                                        attr |= 0x08;
                                else if (str.equals("4"))
                                        attr |= 0x04;
                                else if (str.equals("7"))
                                        attr |= 0x02;
                                else if (str.equals("0"))
                                        attr = 0;
                                else if (str.equals("<"))
                                        attr |= 0x800;
								else if (str.equals(">"))
									attr |= 0x1000;
                                else if (str.equals("5"))
                                        attr |= 0x01;
                                else if (str.equals("8"))
                                        attr |= 0x20;
                                // auto inversion
                                else if (str.equals("22"))
                                        attr ^= 0x08;
                                else if (str.equals("24"))
                                        attr ^= 0x04;
                                else if (str.equals("25"))
                                        attr ^= 0x01;
                                else if (str.equals("27"))
                                        attr ^= 0x02;
                                else if (str.equals("28"))
                                        attr ^= 0x20;
                                else if (str.equals("="))
                                        attr ^= 0x800;
                                else if (str.charAt(0) >= '0' && str.charAt(0) <= '?')
                                        ;
                                else
                                        return;
                        }
                        vs.attrOn(0x2000|attr);
                        vs.curAttr = (short) attr;
                }
        }

	 /**
	  * Leaves the alternate character set. When processAcs is 2, it clears bit 0x200 on the
	  * current cell's attribute (the status line array when inStatusLine is true) and sets 0x2000
	  * to flag the change; so is the reverse.
	  */
	 public void si(VirtualScreen vs) {
                if (_debug_)
                       debugWriter.println("<convert-PROCESS>si</convert-PROCESS>");
                vs.inAcs = false;
                if (vs.processAcs == 2) {
                        if (!vs.inStatusLine) {
                                vs.screenAttributes[vs.curPos] &= ~0x200;
                                // pour indiquer le changement
                                vs.screenAttributes[vs.curPos] |= 0x2000;
                        } else {
                                vs.slAttributes[vs.curSlPos] &= ~0x200;
                                // pour indiquer le changement
                                vs.slAttributes[vs.curSlPos] |= 0x2000;
                        }
                }
        }

	 /**
	  * "?1" and "?2" both enable colour with 4 colours and "?3" with 7; "?0" disables colour, "?="
	  * leaves vipMode, "?<" enables the extended set. The screen is then reset by ris.
	  */
	 public void sm(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_)
                       debugWriter.println("<convert-PROCESS>sm " + printHexa(buffer, offlen, false) + "</convert-PROCESS>");
                StringTokenizer tok =
                        new StringTokenizer(new String(buffer, offlen[0], offlen[1]), ";", false);
                while (tok.hasMoreTokens()) {
                        String str = tok.nextToken();
                        if (str.equals("?0")) 
                                vs.colorMode = false;
                        else if (str.equals("?1"))
								   {
                                vs.colorMode = true;
                                vs.nbColors = 4;
                                   } 
                        else if (str.equals("?2"))
									{
                                vs.colorMode = true;
                                vs.nbColors = 4;
									}
                        else if (str.equals("?3"))
									{
                                vs.colorMode = true;
                                vs.nbColors = 7;
									}
                        else if (str.equals("?="))
                                vs.vipMode = false;
                        else if (str.equals("?<"))
                                vs.extendedCharSet = true;
                }
                ris(vs);
        }

	 public void so(VirtualScreen vs) {
                if (_debug_)
                       debugWriter.println("<convert-PROCESS>so</convert-PROCESS>");
                vs.inAcs = true;
                if (vs.processAcs == 2) {
                        if (!vs.inStatusLine) {
                                vs.screenAttributes[vs.curPos] |= 0x200;
                                // pour indiquer le changement
                                vs.screenAttributes[vs.curPos] |= 0x2000;
                        } else {
                                vs.slAttributes[vs.curSlPos] |= 0x200;
                                // pour indiquer le changement
                                vs.slAttributes[vs.curSlPos] |= 0x2000;
                        }
                }
        }
	 /**
	  * Only logs in debug mode.
	  */
	 public void ss2(VirtualScreen vs) {
                    if (_debug_)
                        debugWriter.println("<convert-PROCESS>ss2</convert-PROCESS>");
        }

	 public void sstx(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>sstx</convert-PROCESS>");
                if (vs.screenMode == 0) {
                        vs.stx = vs.curPos;
                }
        }

	 /**
	  * Mode 0 advances to the next tab stop; any other mode moves to the next unprotected field.
	  */
	 public void tab(VirtualScreen vs) {
                if (_debug_)
                       debugWriter.println("<convert-PROCESS>tab</convert-PROCESS>");
                if (vs.screenMode == 0)
                        vs.putTab();
                else
                        vs.moveNextUnprotectedField();
        }

	 /**
	  * Clears every tab stop, indices 0 to nbCols-1; does nothing in mode 2.
	  */
	 public void tabc(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>tabc</convert-PROCESS>");
                if (vs.screenMode == 2) {
                        return;
                } else {
                        for (int i = 0; i < vs.nbCols; i++)
                        vs.tabs[i] = false;
                }
        }

	 /**
	  * Sets a tab stop at the current column, and lowers the left soft margin to that column; a
	  * margin of 0 is always replaced. Example: margin 0 and a stop at column 5 give margin 5; a
	  * later stop at 3 gives 3; a stop at 10 keeps 3.
	  */
	 public void tabs(VirtualScreen vs) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>tabs</convert-PROCESS>");
                if (vs.screenMode == 2)
                        return;
                else {
                        vs.tabs[vs.getCol()] = true;
                        if (vs.leftSoftMargin == 0 || vs.leftSoftMargin > vs.getCol())
                                vs.leftSoftMargin = vs.getCol();
                }
        }

	/**
	 * After this, a dsr "6" only sets sendDsr instead of building an immediate position reply.
	 */
	public void trans(VirtualScreen vs) {
		if (_debug_)
			debugWriter.println("<convert-PROCESS>trans</convert-PROCESS>");
		vs.gotEscO = true;
	}
	
	 /**
	  * Only logs its parameters; offlen is left unchanged.
	  */
	 public void us(VirtualScreen vs, byte[] buffer, int[] offlen) {
                if (_debug_)
                        debugWriter.println("<convert-PROCESS>us " + printHexa(buffer, offlen, false) + "</convert-PROCESS>");
        }

	/** put a string in current position of screen,
	  allow to change data in derivated class */
	void putChars(VirtualScreen vs, String str) {
		byte [] buffer = str.getBytes();
		putChars(vs, buffer, 0, buffer.length);
	}
		/** put some data in current position of screen,
		  allow to change data in derivated class */
	void putChars(VirtualScreen vs, byte[] buffer, int begin, int length) {
		if (_debug_) {
			debugWriter.println("<convert-PROCESS>putChars(" + vs.getLine() + "," + vs.getCol() + ") :");
			debugWriter.print("[");
			for (int i=0; i < length; i++) {
				if (buffer[begin+i] >= 0x20)
					debugWriter.print((char) buffer[begin+i]);
				else
					debugWriter.print(" (" + buffer[begin+i] + ") ");
			}
			debugWriter.println("]</convert-PROCESS>");
		}

		for (int i=0; i < length; i++) {
			vs.putChar((char) (buffer[begin+i] & 0xFF));
			if (vs.isBlank && (char)buffer[begin+i]==' ')
				vs.isBlank = false;
		}
	}
	
	/* only for debug */
	String printHexa(byte[] buffer, int[] offlen, boolean hexa) {
		StringBuffer sb = new StringBuffer("[");
		for (int i=0; i<offlen[1]; i++) {		
			if (hexa || (buffer[i+offlen[0]] < ' ' || buffer[i+offlen[0]] == '<' || buffer[i+offlen[0]] == '>')) {
				String s = Integer.toString(buffer[i+offlen[0]],16);
				sb.append("0x");
				if (s.length() == 1)
					sb.append("0");
				sb.append(s);
				sb.append(" ");
			} else {
				sb.append(new String(buffer, i+offlen[0],1));
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Mapping 0 blanks the character, 1 uses the ASCII table, 2 the vt100 table, and any other
	 * value returns c unchanged.
	 */
	char getAcsChar(char c, int mapping) {
		if (mapping == 0)
			return ' ';
		else if (mapping == 1)
			return getAsciiMap(c);
		else if (mapping == 2)
			return getVt100Map(c);
		return c;
	}
	/**
	 * Searches dkuAcsChar and returns the character at the same index in vt100AcsChar, so the two
	 * arrays must line up index for index; c is returned unchanged when absent.
	 */
	char getVt100Map(char c) {
		for (int i = 0; i<dkuAcsChar.length; i++) {
			if (c == dkuAcsChar[i]) 
				return vt100AcsChar[i];
		}
		return c;
	}

	/**
	 * Same lookup against asciiAcsChar, but a character that is not found becomes a space instead
	 * of being kept.
	 */
	char getAsciiMap(char c) {
		for (int i = 0; i<dkuAcsChar.length; i++) {
			if (c == dkuAcsChar[i]) 
				return asciiAcsChar[i];
		}
		return ' ';
	}
}

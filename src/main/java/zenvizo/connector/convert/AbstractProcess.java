/*
 * Defines the shared state and contract for the objects that convert between a byte stream and a
 * VirtualScreen. Callers inject the collaborators through the setters (TDF, managed connection,
 * key map, CharacterSet, writers and reply stream), and subclasses implement screen setup, pre-
 * and post-processing of incoming buffers, formatting of data onto the screen and encoding the
 * screen back to bytes. Logging is delegated to the injected TDF, and debug output goes to
 * debugWriter when the debug bit is set.
 */
package zenvizo.connector.convert;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.resource.ResourceException;

import zenvizo.connector.AbstractManagedConnection;
import zenvizo.connector.DebugLevel;
import zenvizo.connector.cci.TerminalDefine;
import zenvizo.util.LogRecord;

/**
 * Abstract definition of process type. Any convert behavior must extends this class.
 * 
 *
 */
abstract class AbstractProcess implements InternalTerminalDefine, TerminalDefine, DebugLevel {
	boolean _debug_ = false;
	boolean _external_dbg_ = false;
	PrintWriter debugWriter;
	PrintWriter logWriter;
	OutputStream outputStream;
	TDF tdf = null;
	CharacterSet mapper = null;
	HashMap keys = null;
	LogRecord logRecord;
	boolean emptyFrame = false;
	
	AbstractManagedConnection mc;

	/**
	 * Only two bits of the level matter: 0x20 turns on this class's own debug output and 0x10 sets
	 * the external flag, so a level of 0x30 sets both and 0x08 sets neither.
	 */
	void setDebugLevel(int level) {
		_debug_ = (level & 0x20) == 0x20;
		_external_dbg_ = (level & 0x10) == 0x10;
	}

	void setDebugWriter(PrintWriter output) {
		debugWriter = output;
	}

	void setLogWriter(PrintWriter output) {
		logWriter = output;
	}

	void setAutoReplyStream(OutputStream out) {
		outputStream = out;
	}

	/**
	 * Inject terminal definition object.
	 */
	void setTDF(TDF t) {
		tdf = t;
	}

	/**
	 * Inject managed connection object.
	 */
	void setManagedConnection(AbstractManagedConnection amc) {
		mc = amc;
	}

	/**
	 * Inject key mapping.
	 */
	void setKeys(HashMap k) {
		// A null map is ignored, so an earlier key mapping stays in place instead of being
		// cleared.
		if (k != null) {
			keys = k;
		}
	}

	/**
	 * Inject character mapper.
	 */
	void setCharacterSet(CharacterSet cs) {
		// As with setKeys, a null mapper leaves any previously injected CharacterSet unchanged.
		if (cs != null) {
			mapper = cs;
		}
	}

	abstract void initializeScreen(VirtualScreen vs);

	abstract void preProcess(VirtualScreen vs, byte[] buffer, int[] idx)
			throws ResourceException;

	abstract int postProcess(VirtualScreen vs) throws ResourceException;

	/**
	 * Apply data to virtual screen.
	 */
	abstract boolean format(VirtualScreen vs, Object data);

	abstract int getEncodeStreamSize(VirtualScreen vs) throws ResourceException;

	abstract byte[] encode(VirtualScreen vs) throws ResourceException;

	abstract byte[] encode(VirtualScreen vs, byte[] extIdx)
			throws ResourceException;

	/**
	 * Command interface to putchars() capability.
	 */
	abstract void putChars(VirtualScreen vs, byte[] b, int k, int length);

	/**
	 * Is input needed after transaction?
	 */
	abstract boolean isInputNeeded();

	abstract char getAcsChar(char c, int mode);

	/**
	 * Logging with underlying TDF component.
	 */
	public void log(String code, String value, String label, String mess,
			Exception x) {
		// setTDF must have been called with a non-null TDF first; tdf starts as null.
		tdf.log(code, value, label, mess, x);
	}

	void setEmptyFrame(boolean b) {
		emptyFrame = b;
	}

	boolean isEmptyFrame() {
		return emptyFrame;
	}

	public void putString(VirtualScreen vs, byte[] buffer, int[] idx, String str) {
		// With debug on, debugWriter must already be set through setDebugWriter.
		if (_debug_)
			debugWriter.print("<convert-PROCESS> putString [" + str
					+ "]</convert-PROCESS>");
		// Each character of str goes to the screen in order through vs.putChar; the buffer and idx
		// arguments are not read here.
		for (int i = 0; i < str.length(); i++) {
			vs.putChar(str.charAt(i));
		}
	}
}

/*
 * Keeps an XML execution trace for one process session: it creates or reopens a file under the
 * logs directory, writes activation markers and block-exit records to it, and renders message
 * payloads for trace entries. When the file already exists, createTrace replays it through
 * getExecRecord until it finds a record left open, so the resumed session can continue that record
 * through createExecRecord(Class, int). While replaying, enter-block and pending async records are
 * kept in the sequence-ordered containers map, and completeBlocks later writes exit records for
 * blocks that were never closed. The engine must be set before a replay, because the header check
 * reads its class.
 */
package zenvizo.process.bpel.trace;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import zenvizo.convert.CharEntity;
import zenvizo.convert.Converter;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.StreamMessageBase;
import zenvizo.process.BlobContainer;
import zenvizo.process.Dispatcher;
import zenvizo.process.GenUtility;
import zenvizo.process.NormalizedMessage;
import zenvizo.process.ProcessEngine;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.HexaBytes;

public class TraceSession {

    /**
     * File-name suffixes that make dataToXml write a TextMessage's FileName property instead of
     * its text.
     */
    static final String [] binaryExt = {
        ".pdf", 
        ".doc", 
        ".rtf", 
        ".xls", 
        ".odt",
    	".jpg",
    	".gif",
    	".png",
    	".mp3",
    	".mpg",
    	".wav",
    	".wmv",
    };

    /**
     * Record recovered from replay that was still open; it is handed out once by
     * createExecRecord(Class, int) or completed by completeBlocks.
     */
    Exec lastExec;
    
    static String nl = System.getProperty("line.separator");

	Converter toJava;

	Converter toXml;
	
	/**
	 * Used only to test whether text would change under entity conversion; a change in length
	 * means the text is wrapped in CDATA.
	 */
	static CharEntity charEntity = new CharEntity("ISO-8859-1");
	
    Dispatcher dispatch;

	ProcessEngine engine;

	PrintWriter out;

	long creationTime;

	/**
	 * Integer sequence keys in a TreeMap, so iteration in completeBlocks runs in ascending
	 * sequence order.
	 */
	Map containers = new TreeMap();

	File traceFile;

	boolean tracePerSession;

	/**
	 * Set from a replayed passivated marker and cleared by an activated marker or by any record
	 * that follows, so it survives only when the marker is the last entry in the file.
	 */
	long passivatedTime;

	/**
	 * Stays false until an ExecStart is replayed; records met before that make getExecRecord
	 * return a new ExecEnd.
	 */
	boolean headerProcessed = false;

	/**
	 * Simple class names whose records are converted even when closed; other closed records are
	 * skipped during replay.
	 */
	static final String [] parseClasses = {
		"ExecEnd",
		"ExecReceive",
		"ExecWait",
		"ExecStart",
		"ExecEnterScope",
		"ExecExitScope",
		"ExecEnterSequence",
		"ExecExitScope",
		"ExecExitSequence",
		"ExecEnterPick",
		"ExecExitPick",
		"ExecEnterIf",
		"ExecExitIf",
    	"ExecEnterWhile",
		"ExecExitWhile",
		"ExecLoop",
		"ExecEnterRepeatUntil",
		"ExecExitRepeatUntil",
		"ExecEnterForEach",
		"ExecExitForEach",
		"ExecEnterHandler",
		"ExecExitHandler",
	   	"ExecEnterSwitch",
		"ExecExitSwitch",
		"ExecEnterFlow",
		"ExecExitFlow",  		        
	};

	/**
	 * Used as a set: each key maps to itself, and only the presence of a key is checked.
	 */
	static HashMap needParse = new HashMap();

	static {
		for (int i = 0; i < parseClasses.length; i++) {
			needParse.put(parseClasses[i], parseClasses[i]);
		}
	}

	public TraceSession(Dispatcher dis) throws Exception {
		this(dis, null);
	} // TraceSession ()

	/**
	 * With no dispatcher or a trace level of 0, the constructor returns before the converter and
	 * the creation time are set; getExecRecord creates the converter itself when it is missing.
	 */
	public TraceSession(Dispatcher dis, PrintWriter pw) throws Exception {
	    dispatch = dis;
		if (dispatch == null) {
			return;
		}
		if (dispatch.getTrace() == 0) {
			return;
		}
		tracePerSession = dispatch.getTracePerSession();
		if (pw == null && dispatch.getSessionId() != null && engine != null) {
			pw = createTrace();
		}
		out = pw;
		toJava = new XMLJava();
		creationTime = System.currentTimeMillis();
	} // TraceSession ()
	
	/**
	 * A record stored under the same sequence replaces the earlier one.
	 */
	void addContainer(int seq, Exec cont) {
		containers.put(new Integer(seq), cont);
	} // addContainer ()

	/**
	 * Removes as well as returns, so a second call for the same sequence yields null.
	 */
	Exec getContainer(int seq) {
		return (Exec)containers.remove(new Integer(seq));
	} // getContainer ()

	public void setProcessEngine(ProcessEngine pe) {
		engine = pe;
	} // setProcessEngine ()

	public ProcessEngine getProcessEngine() {
		return engine;
	} // getProcessEngine ()

	Dispatcher getDispatcher() {
	    return dispatch;
	} // getDispatcher ()

	public PrintWriter getTraceWriter() {
		return out;
	} // getTraceWriter ()

	/**
	 * dataToXml sets toXml to null after its own use, so this lazily builds a default JavaXML
	 * again.
	 */
	public Converter getXmlConverter() {
		if (toXml == null) {
			toXml = new JavaXML();
		}
		return toXml;
	} // getXmlConverter ()

	public Converter getJavaConverter() {
		return toJava;
	} // getJavaConverter ()

	/**
	 * Returns -1 when there is no engine or no process context.
	 */
	public int getContextSequence() {
		if (engine != null && engine.getProcessContext() != null) {
			return engine.getProcessContext().getSequence();
		}
		return -1;
	} // getContextSequence ()

	public long getCreationTime() {
		return creationTime;
	} // getCreationTime ()

	public int getTrace() {
		return dispatch.getTrace();
	} // getTrace ()

	/**
	 * Reads and clears the value: a second call returns 0 until another passivated marker is
	 * replayed.
	 */
	public long getPassivatedTime() {
		long pt = passivatedTime;
		passivatedTime = 0;
		return pt;
	} // getPassivatedTime ()

	/**
	 * The instance is built before the trace level is checked, and null is returned when tracing
	 * is off. The trace file is opened lazily on the first record. Any exception, such as a
	 * missing no-arg constructor or a failure to open the file, is printed and turns into null.
	 */
	public Exec createExecRecord(Class exc) {
		try {
			Exec exec = (Exec)exc.newInstance();
			if (dispatch.getTrace() == 0) {
				return null;
			}
			if (out == null) {
				out = createTrace();
			}
			exec.initialize(this);
			return exec;
		}
		catch (Exception x) {
			x.printStackTrace();
			return null;
		}
	} // createExecRecord ()

	public Exec createExecRecord(Class exc, int seq) {
		// Reuses the open record left by replay when its context sequence matches, so a resumed
		// step continues that record; clearing lastExec limits this reuse to one call.
		if (lastExec != null && lastExec.getContextSequence() == seq) {
			lastExec.initialize(this);
			Exec exec = lastExec;
			lastExec = null;
			return exec;
		}
		return createExecRecord(exc);
	} // createExecRecord ()
	
	/**
	 * Reads one element from the trace. For example, "<exec-enter-scope name=...>" gives the
	 * closing tag "</exec-enter-scope>" and the class zenvizo.process.bpel.trace.ExecEnterScope.
	 * Lines are gathered until a line starts with the closing tag; if the input ends first, the
	 * record counts as open and the closing tag is appended so that conversion still succeeds.
	 * EOFException is thrown when only root lines or passivation markers were read.
	 */
	public Exec getExecRecord(LineNumberReader in) throws Exception {
		if (toJava == null) {
			toJava = new XMLJava();
		}
		String line = null;
		String tag = null;
		String name = null;
		StringBuilder sb = new StringBuilder();
		boolean eof = true;
		boolean something = false;
		int rootTags = 0;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (tag == null) {
				// Only the first two declaration, stylesheet or root lines are skipped, such as
				// the XML declaration followed by the exec-process start tag.
				if (rootTags < 2 && (line.startsWith("<?xml ") || line.startsWith("<exec-process") || line.startsWith("<?xml-stylesheet "))) {
					rootTags++;
					continue;
				}
				something = true;
				if (line.startsWith("<passivated>")) {
					// "<passivated>" is 12 characters long; the text up to the next "</" is the
					// formatted time.
					line = line.substring(12);
					int ps = line.indexOf("</");
					line = line.substring(0, ps);
					passivatedTime = GenUtility.parseTime(line);
					something = false; // do not consider if eof on first
					continue;
				}
				if (line.startsWith("<activated>")) {
					passivatedTime = 0;
					something = false; // do not consider if eof on first 
					continue;
				}
				// The tag name ends at the first space, or just before the final '>' when there
				// are no attributes, so "<exec-end>" gives "exec-end".
				int end = line.indexOf(" ");
				if (end == -1) {
					name = line.substring(1, line.length() - 1);
				}
				else {
					name = line.substring(1, end);
				}
				tag = "</" + name + '>';
				// construct CamelCase class name
				StringBuilder csb = new StringBuilder("zenvizo.process.bpel.trace.");
				StringTokenizer st = new StringTokenizer(name, "-");
				while(st.hasMoreTokens()) {
					String tok = st.nextToken();
					// Each hyphen-separated part gets a capital first letter, so
					// "exec-enter-scope" becomes "ExecEnterScope".
					csb.append(Character.toUpperCase(tok.charAt(0)));
					csb.append(tok.substring(1));
				}
				name = csb.toString();
			}
			sb.append(line);
			// The closing tag must begin a line, so a record ends only on a line that starts with
			// it.
			if (line.startsWith(tag)) {
				eof = false;
				break;
			}
		}
		// Reaching here with nothing read makes the EOFException that ends createTrace's replay
		// loop.
		if (!something) {
			throw new EOFException();
		}
		if (eof) {
			sb.append(tag);
		}
		passivatedTime = 0;
		if (name == null) {
			return null;
		}
		Exec exec = null;
		int sep = name.lastIndexOf(".");
		if (sep == -1) {
			return null;
		}
		String cn = name.substring(sep + 1);
		// Closed records outside parseClasses are returned as null, and open records are always
		// converted because they may be resumed.
		if (needParse.get(cn) != null || eof) {
			try {
				exec = createExecRecord(Class.forName(name));
			}
			catch (Exception x) {
				return null;
			}
			try {
				toJava.convert(sb.toString(), exec);
			}
			catch (Exception x) {
				System.err.println("Convert2Java error on \n[" + sb.toString() + "]");
				throw x;
			}
			// Any record read before the header gives a new ExecEnd in place of the parsed one.
			if (!headerProcessed && !(exec instanceof ExecStart)) {
				return new ExecEnd(); // force standalone
			}
			if (exec instanceof ExecStart) {
				headerProcessed = true;
				ExecStart exs = (ExecStart)exec;
				// check if same session 
				String sid = exs.getSessionId();
				// The header's session id must match the dispatcher's; otherwise a new ExecEnd is
				// returned.
				if (!dispatch.getSessionId().equals(sid)) {
					return new ExecEnd(); // force standalone
				}
				// check version 
				String suid = exs.getSerialUid();
				// The engine class's serialVersionUID, as hex, must equal the one stored in the
				// header.
				ObjectStreamClass osc = ObjectStreamClass.lookup(engine.getClass());
				long sv = osc.getSerialVersionUID();
				if (!HexaBytes.toHexa(sv).equals(suid)) {
					return new ExecEnd(); // force standalone
				}
				// The session's creation time is restored from the header's timestamp.
				creationTime = exec.getTimestamp();
			}
			else if (exec instanceof ExecEnterBlock) {
				// Kept by sequence so a later exit, loop counter or completeBlocks can find it.
				addContainer(exec.getSequence(), exec);
			}
			else if (exec instanceof ExecExitBlock) {
				// The exit marks its enter record complete; the enter record stays in the map.
				ExecEnterBlock eb = (ExecEnterBlock)containers.get(new Integer(exec.getSequence()));
				if (eb != null) {
					eb.setBlockComplete(true);
				}
			}
			else if (exec instanceof ExecLoop) {
				ExecEnterBlock eb = (ExecEnterBlock)containers.get(new Integer(exec.getSequence()));
				if (eb != null) {
				    eb.setCounter(((ExecLoop)exec).getCounter());
				}
				// Loop records only update the counter of their block and are never handed to the
				// caller.
				return null;
			}
			else if (eof && exec instanceof ExecAsync) {
				// a wait or a receive without completion
				addContainer(exec.getSequence(), exec);
			}
			// A record is closed only when its closing tag was found in the file.
			if (eof) {
				exec.setClosed(false);
			}
			else {
				exec.setClosed(true);
			}
		}
		return exec;
	} // getExecRecord ()

    @SuppressWarnings("unused")
	static String toCdata(String data) {
		if (data.startsWith("<![CDATA[")) {
			return data;
		}
        String cd = (String)charEntity.convert(data);
        boolean cdata = false;
        if (cd.length() != data.length()) {
        	// must be cdata wrapped
        	StringBuilder sb = new StringBuilder("<![CDATA[");
        	sb.append(data);
        	sb.append("]]>");
        	data = sb.toString();
        }
        return data;
    } // toCdata ()
    
    public String dataToXml(Object data, String title, String indent) {
		return dataToXml(data, title, null, indent);
    } // dataToXml ()
    
	public String dataToXml(Object data, String title, Map extra, String indent) {
	    // Returns null unless bit 2 of the trace level is set, so level 3 renders and level 1 does
	    // not. A title of "no-tag" drops both the wrapper element and jb-content, while a null
	    // title drops only the wrapper.
	    if (dispatch != null && (dispatch.getTrace() & 2) != 2) {
	    	return null;
	    }
		StringBuilder sb = new StringBuilder(indent);
		String dataName = "data";
		if (title != null && !"no-tag".equals(title)) {
		    dataName = title;
		    sb.append('<').append(title).append('>').append(nl);
		}
        DomRecord props = null;
        // A NormalizedMessage is unwrapped. Its name or variable and its uri are written here, and
        // its properties are written after the content. Matching keys are removed from the
        // caller's extra map so they are not written twice.
        if (data instanceof NormalizedMessage) {
        	NormalizedMessage nm = (NormalizedMessage)data;
        	dataName = nm.getName();
            props = nm.getProperties();
            if (extra != null) {
                extra.remove("name");
                extra.remove("message");
                extra.remove("variable");
                if (nm.getUri() != null) {
                    extra.remove("uri");
                }
            }
        	if (nm.getType() == 0) {
        	   	sb.append(indent).append(" <name>");
                sb.append(toCdata(nm.getName()));
        	    sb.append("</name>").append(nl);
        	}
        	else {
        	    sb.append(indent).append(" <variable>").append(nm.getName());
    	        sb.append("</variable>").append(nl);
        	}
        	if (nm.getUri() != null) {
        	    sb.append(indent).append(" <uri>").append(nm.getUri());
                sb.append("</uri>").append(nl);
        	}
        	data = nm.getContent();
        }
		// If the FileName property ends with a binary suffix, for example "report.pdf", that name
		// is written instead of the text.
		if (data instanceof TextMessage) {
			try {
			    String fn = null;
			    String altData = null;
			    try {
			    	fn = ((TextMessage)data).getStringProperty("FileName");
			    	if (fn != null) {
				    	for (int i = 0; i < binaryExt.length; i++) {
								if (fn.endsWith(binaryExt[i])) {
									altData = fn;
									break;
								}
				    	}
				    }
			    }
			    catch (JMSException x) {}
			    if (altData == null) {
			    	data = ((TextMessage)data).getText();
			    }
			    else {
			    	data = altData;
			    }
            }
			catch (JMSException x) {}
		}
		else if (data instanceof ObjectMessage) {
			try {
				data = ((ObjectMessage)data).getObject();
			}
			catch (JMSException x) {}
		}
		else if (data instanceof StreamMessageBase) {
			try {
				data = ((StreamMessageBase)data).getStringProperty("FileName");
			}
			catch (JMSException x) {}
			data = null; // do not dump bytes decoded
		}
		// With no content, the extra entries are still written, followed by an empty jb-content.
		if (data == null) {
			if (title != null && !"no-tag".equals(title)) {
				sb.append(' ');
			}
			if (extra != null) {
			    Iterator it = extra.keySet().iterator();
			    while (it.hasNext()) {
			        String tag = (String)it.next();
			        String val = (String)extra.get(tag);
			        val = toCdata(val);
				    sb.append(indent);
    		        if (title != null && !"no-tag".equals(title)) {
    			        sb.append(' ');
    		        }
			        sb.append('<').append(tag).append('>').append(val);
			        sb.append("</").append(tag).append('>').append(nl);
			    }
		        sb.append(indent);
		        if (title != null && !"no-tag".equals(title)) {
			        sb.append(' ');
		        }
			}
            sb.append("<jb-content></jb-content>").append(nl);
		}
		else {
			if (extra != null) {
			    Iterator it = extra.keySet().iterator();
			    while (it.hasNext()) {
			        String tag = (String)it.next();
			        String val = (String)extra.get(tag);
			        val = toCdata(val);
					sb.append(indent);
    		        if (title != null && !"no-tag".equals(title)) {
    			        sb.append(' ');
    		        }
			        sb.append('<').append(tag).append('>').append(val);
			        sb.append("</").append(tag).append('>').append(nl);
			    }
			}
    		sb.append(indent);
	        if (title != null && !"no-tag".equals(title)) {
		        sb.append(' ');
            }
	        if (!"no-tag".equals(title)) {
			    sb.append("<jb-content>");
	        }
			// Rendering options are put into the record's metadata for the call. Each put returns
			// the old value, which is restored afterwards, or the key is removed if it was absent,
			// so the record's own settings come back unchanged.
			if (data instanceof DomRecord) {
				DomRecordImpl dr = (DomRecordImpl)data;
				DomMetaData md = dr.getMetaData();
				String idt = (String)md.put("indent", "true");
				// The record is indented one space past the indent, or two when a wrapper element
				// is present.
				String ii = indent + " ";
    	        if (title != null && !"no-tag".equals(title)) {
				    ii = indent + "  ";
    	        }
				md.put("initial-indent", ii);
				String noxml = (String)md.put("noxml", "false");
				String xmlns = (String)md.put("xmlns", "false");
				String head = (String)md.put("header", "false");
				String idAttr = (String)md.put("identity-attr", "true");
				sb.append(dr.toXml()).append(nl);
				if (idt == null) {
				    md.remove("indent");
				}
				else {
				    md.put("indent", idt);
				}
				if (noxml == null) {
				    md.remove("noxml");
				}
				else {
				    md.put("noxml", noxml);
				}
				if (xmlns == null) {
				    md.remove("xmlns");
				}
				else {
				    md.put("xmlns", xmlns);
				}
				if (head == null) {
				    md.remove("header");
				}
				else {
				    md.put("header", head);
				}
				if (idAttr == null) {
				    md.remove("identity-attr");
				}
				else {
				    md.put("identity-attr", idAttr);
				}
				md.remove("initial-indent");
			}
			else if (data instanceof BlobContainer) {
			    BlobContainer bc = (BlobContainer)data;
			    if (bc.getType() != null) {
			        sb.append(indent).append("  <type>");
			        sb.append(bc.getType()).append("</type>").append(nl);
			    }
			    if (bc.getFile() != null) {
			        sb.append(indent).append("  <file>");
			        sb.append(bc.getFile()).append("</file>").append(nl);
			    }
			    if (bc.getRemoteFile() != null) {
			        sb.append(indent).append("  <remote-file>");
			        sb.append(bc.getRemoteFile());
			        sb.append("</remote-file>").append(nl);
			    }
			    if (bc.getComment() != null) {
			        sb.append(indent).append("  <comment>");
			        sb.append(bc.getComment()).append("</comment>").append(nl);
			    }
			    if (bc.getSize() > 0) {
			        sb.append(indent).append("  <size>");
			        sb.append(bc.getSize()).append("</size>").append(nl);
			    }
			} // BlobContainer
			else if (data instanceof String || data instanceof byte [] ) {
				// A byte array is decoded with the platform default charset. The raw text is
				// written, not the converted text, and it is wrapped in CDATA when conversion
				// would change it.
				if (data instanceof byte[]) {
					data = new String((byte[])data);
				}
		        String converted = (String)charEntity.convert(data);
		        boolean cdata = false;
		        if (converted.length() != ((String)data).length()) {
		        	cdata = true;
		        }
				converted = (String)data;
				if (cdata) {
					sb.append("<![CDATA[");
				}
				sb.append(converted);
				if (cdata) {
					sb.append("]]>");
				}
				sb.append(nl);
			} // String or byte []
			else if (data instanceof Object[]) {
			    Object[] array = (Object[])data;
			    // An empty array gives one empty args element and a null element gives "<args/>".
			    // DomRecords are rendered recursively without tags, and other values go through a
			    // JavaXML whose root is args.
			    if (array.length == 0) {
				    sb.append(indent).append("  ");
		            sb.append("<args></args>").append(nl);
			    }
			    else {
			    	int l = 0;
				    boolean record = false;
				    for (; l < array.length; l++) {
				    	if (array[l] == null) {
						    sb.append(indent).append("  ");
				            sb.append("<args/>").append(nl);
				    	}
				    	else if (array[l] instanceof DomRecord) {
		                    sb.append(dataToXml(array[l], "no-tag", null, indent + "   ")).append(nl);
				    	} 
				    	else { // builtin
				            toXml = new JavaXML("args");
		                    toXml.setFormat("initial-indent=" + (indent.length() + 2));
		                    toXml.setFormat("xml-header=false");
				    		sb.append(toXml.convert(array[l])).append(nl);
				    	}
				    }
			    }
		        // Without this reset, getXmlConverter would hand out a converter set up with the
		        // args root and this indent.
		        toXml = null; // counter recursion
			}
			else { // all other objects
	            toXml = new JavaXML();
	            toXml.setFormat("initial-indent=" + (indent.length() + 2));
	            toXml.setFormat("xml-header=false");
	            sb.append(toXml.convert(data)).append(nl);
		        toXml = null; // counter recursion
			}
			sb.append(indent);
	        if (title != null && !"no-tag".equals(title)) {
		        sb.append(' ');
            }
	        if (!"no-tag".equals(title)) {
			    sb.append("</jb-content>");
	        }
	        // The newline is left out whenever properties exist, even empty ones.
	        if (props == null) {
	        	sb.append(nl);
	        }
		}
		// Properties use the same save-and-restore of metadata, but without identity-attr.
		if (props != null && !props.isEmpty()) {
			DomRecordImpl dr = (DomRecordImpl)props;
			DomMetaData md = dr.getMetaData();
			String idt = (String)md.put("indent", "true");
			String ii = indent + " ";
	        if (title != null && !"no-tag".equals(title)) {
			    ii = indent + " ";
	        }
			md.put("initial-indent", ii);
			String noxml = (String)md.put("noxml", "false");
			String xmlns = (String)md.put("xmlns", "false");
			String head = (String)md.put("header", "false");
			sb.append(dr.toXml()).append(nl);
			if (idt == null) {
			    md.remove("indent");
			}
			else {
			    md.put("indent", idt);
			}
			if (noxml == null) {
			    md.remove("noxml");
			}
			else {
			    md.put("noxml", noxml);
			}
			if (xmlns == null) {
			    md.remove("xmlns");
			}
			else {
			    md.put("xmlns", xmlns);
			}
			if (head == null) {
			    md.remove("header");
			}
			else {
			    md.put("header", head);
			}
			md.remove("initial-indent");
			
		}
		if (title != null && !"no-tag".equals(title)) {
		    sb.append(indent).append("</").append(title).append('>').append(nl);
		}
		return sb.toString();
    } // dataToXml ()

	public static String errorToString(Throwable executionError) {
		return GenUtility.errorToString(executionError);
	} // errorToString ()

	/**
	 * Builds the path <zenvizo.base>/logs/<process>[-<session>].xml; for process "order", session
	 * "42" and per-session tracing this gives logs/order-42.xml. An existing file is replayed and
	 * then appended to, with an activated marker first. A file that cannot be resumed, or no file
	 * at all, is rewritten with the declaration and the root start tag. Returns null when there is
	 * no session id.
	 */
	private PrintWriter createTrace() throws Exception {
		if (dispatch.getSessionId() != null) {
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append("/logs/");
			sb.append(dispatch.getProcessName());
			if (tracePerSession) {
			    sb.append('-').append(dispatch.getSessionId());
			}
			sb.append(".xml");
			String fn = sb.toString().replace('/', File.separatorChar);
			traceFile = new File(fn);
			if (traceFile.exists()) {
				LineNumberReader in = new LineNumberReader(new BufferedReader(new FileReader(traceFile)));
				// The append writer is opened before the replay so recordActivate can write to it
				// afterwards; it flushes on each println.
				out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(fn, true)), true);
				try {
					// read until an unclosed record, or end of file (EOFException)
					int i = 0;
					while (true) {
						// Clearing first means that the EOFException ending the loop leaves
						// lastExec null, which leads to resuming the file.
						lastExec = null;
						lastExec = getExecRecord(in);
						if (lastExec != null && !lastExec.getClosed()) {
							break;
						}
						i++;
					}
				}
				catch (Exception eofx) {
					eofx.printStackTrace();
				}
				in.close();
				// Only a replay that stops on an ExecEnd rewrites the file from scratch.
				if (lastExec == null || !(lastExec instanceof ExecEnd)) {
					recordActivate();
					return out;
				}
			}
			lastExec = null;
			out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(fn)), true);
			out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\" ?>");
			// must be root tag
			out.println("<exec-process name=\"" + dispatch.getProcessName() + "\">");
			return out;
		}
		return null;
	}  // createTrace ()

    /**
     * traceFile is set only by createTrace, so the file is deleted only when that method built its
     * path.
     */
    public void discardTrace() {
		close();
		if (traceFile != null) {
			traceFile.delete();
		}
	}
	
	public void close() {
		// Exceptions are swallowed, including the one thrown when no writer was ever opened.
		try {out.close();} catch (Exception x) {}
	} // close ()

        

	public void recordPassivate() {
		// getExecRecord reads this marker back into passivatedTime.
		out.println(" <passivated>" + GenUtility.formatTime(System.currentTimeMillis()) + "</passivated>");
		out.flush();
	} // recordPassivate ()
	
	public void recordActivate() {
		// When replayed, this marker clears passivatedTime.
		out.println(" <activated>" + GenUtility.formatTime(System.currentTimeMillis()) + "</activated>");
		out.flush();
	} // recordActivate ()

	/**
	 * Completes the open async record left by replay with the given status. It then writes exit
	 * records, highest sequence first, for every incomplete enter block whose sequence lies
	 * strictly between sequence and maxSeq.
	 */
	void completeBlocks(String status, int sequence, int maxSeq) throws Exception {
		// first check if the current wait or receive
		// it would have already been added in containers
		if (lastExec != null && !lastExec.getClosed() && lastExec instanceof ExecAsync) {
			((ExecAsync)lastExec).complete(status, out);
			if (lastExec instanceof ExecEnterBlock) {
				((ExecEnterBlock)lastExec).setBlockComplete(true);
			}
		}
		// make a list of enterBlock not complete from this to root
		Iterator it = containers.keySet().iterator();
		List blocs = new ArrayList();
		while (it.hasNext()) {
			Integer seq = (Integer)it.next();
			if (seq.intValue() > sequence && seq.intValue() < maxSeq) {
				Exec exec = (Exec)containers.get(seq);
				if (exec instanceof ExecEnterBlock) {
					ExecEnterBlock enter = (ExecEnterBlock)exec;
					if (!enter.isBlockComplete()) {
						// Inserting at index 0 reverses the ascending TreeMap order, so inner
						// blocks close before outer ones.
						blocs.add(0, enter);
					}
				}
			}
		}
		int sz = blocs.size();
		// One timestamp is used for every exit, and each duration is that time minus the block's
		// enter timestamp.
		long timestamp = System.currentTimeMillis();
		for (int i = 0; i < sz; i++) {
				Exec exec = (Exec)blocs.get(i);
				if (exec instanceof ExecEnterBlock) {
					ExecEnterBlock enter = (ExecEnterBlock)exec;
					enter.setBlockComplete(true);
					// output the exit record here
					String cn = exec.getClass().getName();
					// The tag is built from the class name after "Enter": ExecEnterForEach gives
					// "exec-exit-For-each". The first letter keeps its case, and getExecRecord's
					// capitalizing still maps the tag back to ExecExitForEach.
					int pos = cn.indexOf("Enter");
					StringBuilder sb = new StringBuilder("exec-exit-");
					cn = cn.substring(pos + 5);
					int xl = cn.length();
			        for (int j = 0; j < xl; j++) {
			        	char c = cn.charAt(j);
			        	if (j > 0 && Character.isUpperCase(c)) {
			        		sb.append('-').append(Character.toLowerCase(c));
			        	}
			        	else {
			        		sb.append(c);
			        	}
			        }
					cn = sb.toString();
					out.println("<" + cn + " name=\"" + exec.getName() + "\">");
					exec.commonToXml("", out);
					out.println(" <status>" + status + "</status>");
					long duration = timestamp - exec.getTimestamp();
					out.println(" <duration>" + duration + "</duration>");
					out.println("</" + cn + ">");
				} // handle Enter nothing else
		}
		// The flush makes the exit records reach the file even when the writer does not flush on
		// println.
		out.flush();
	} // completeBlocks ()

} // class TraceSession

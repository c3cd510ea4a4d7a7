/*
 * Frames and exchanges messages over a stream: each message is a Java properties header followed
 * by an optional body of raw bytes whose size the header's length tag gives. On output, format
 * turns a record into bytes, either through a formatter class named by the record's metadata or by
 * joining its String and byte[] elements, and encode adds the request, control, timeout and length
 * tags, then writes. On input, decode reads the header, then the body, applies any control tags
 * and an optional recognition constraint, and leaves the bytes in the shared message field.
 * extract, verify, getRawData and printData all work on that field, so they see the data of the
 * last decode that received a body.
 */
package zenvizo.connector.convert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.CommException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.ConnectionInfo;
import zenvizo.connector.DebugLevel;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMappedRecord;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.XMLMappedRecord;
import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.data.Formula;
import zenvizo.connector.data.Recognizer;
import zenvizo.connector.io.ExternalClient;
import zenvizo.connector.io.ExternalException;
import zenvizo.connector.io.ExternalOutputStream;
import zenvizo.connector.io.StreamComm;
import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.Extractor;
import zenvizo.convert.Formatter;
import zenvizo.util.BinaryTrace;

/* 
 * This class is an implementation of StreamCoder interface. It is dedicated to message
 * exchanges based on the following protocol :

 * Message (packet) format is :
 *
 *	(header+)
 *	[data]
 *
 * where the header is a properties block :
 *
 * header = {
 *	request=<send|control>
 *	control=<command>
 *	length=<number of bytes>
 *	timeout=<write timeout>
 * }
 *
 * Note : header tags must be in ASCII.
*/
public class SnaMessageCoder implements StreamCoder, DebugLevel {
    /**
     * Checks decoded data against a synchronization constraint in decode and in verify; the log,
     * debug writer and debug level given to this coder are passed on to it.
     */
    public Recognizer recognizer = new Recognizer();

    /**
     * Only these exact, case-sensitive strings are accepted as the format argument of encode; any
     * other non-null format makes encode throw IllegalArgumentException before anything is
     * written.
     */
    static final String[] okSndControls = { "confirm-request", "confirmed", "confirm-error",
                                            "app-error", "get-state",
                                            "CTLACPT", "CTLREJ", "CTLUBIND", "CTLRQR",
                                            "CTLRTR", "CTLCAN","CTLQEC", "CTLQ",
                                            "CTLRELQ", "CTLCHASE", "CTLRSHUT",
                                            "CTLSHUTC", "CTLBID", "CTLSIG", "CTLTERMS"
                                          };
    String name;
    StreamComm streamComm;
    InputStream inStream;
    OutputStream outStream;
    CharacterSetMap mapper;
    byte[] header;
    byte[] readBuffer;
    /**
     * Body of the last decode that received data, after character set conversion; it stays
     * unchanged when a decode receives no body.
     */
    byte[] message;
    int msgLength;
    PrintWriter logWriter;
    PrintWriter debugWriter;
    int debugLevel = 0;
    boolean _debug_ = false;
    int defaultTimeout = 0;
    ConnectionInfo conInfo;

    /**
     *	Create the message coder.
     */
    public SnaMessageCoder(ConnectionInfo ci){
        // The header buffer has a fixed size, so a header longer than 4096 bytes cannot fit in one
        // read; the read buffer starts at the same size but grows in decode to fit longer bodies.
        this.header = new byte[4096];
        this.readBuffer = new byte[4096];
    
        conInfo = ci;
    }

    /**
     *	Sets Name
     */
    public void setName(String name)
            throws ResourceAllocationException
    {
        this.name = name;
    }

    /**
     *	Get Name
     */
    public String getName(){ return(name); }

    /**
     *	Sets StreamComm
     */
    public void setStreamComm(StreamComm sc){
        streamComm = sc;
    }

    /**
     *	Sets inputStream
     */
    public void setInputStream(InputStream in){
        inStream = in;
    }

    /**
     *	Sets outputStream
     */
    public void setOutputStream(OutputStream out){
        outStream = out;
    }

    public void setCharacterSet(String cs)
            throws ResourceAllocationException
    {
        // A null name leaves any mapper already set in place; otherwise the name must be a class
        // with a public no-argument constructor implementing CharacterSetMap, and any reflection
        // or cast failure is wrapped in a ResourceAllocationException.
        if(cs != null){
            try {
                mapper = (CharacterSetMap) (Class.forName(cs).newInstance());
            } catch(Exception e) {
                ResourceAllocationException rae =
                	new ResourceAllocationException("CharacterSet " + cs + " error");
                rae.setLinkedException(e);
                throw rae;
            }
        }
    }

    /**
     *	Format a buffer.
     */
    public byte[] format(Object in, String format)
            throws ResourceException
    {
        String fclass = null;
        String key = null;
        String type =  null;
        byte[] toHost = null;
        Object res = null;

        // Mapped records are unwrapped to their indexed form first, so the checks below see only
        // indexed records.
        if(in instanceof MessageMappedRecord)
            in = ((MessageMappedRecord) in).getIndexedRecord();
        else
        if(in instanceof XMLMappedRecord)
            in = ((XMLMappedRecord) in).getIndexedRecord();

        // A formatter class is used only when a MessageIndexedRecord's metadata names one, or for
        // any XMLIndexedRecord with metadata, which always uses the XML formatter; every other
        // input falls through to plain joining of elements.
        if(in instanceof MessageIndexedRecord && ((MessageIndexedRecord)in).getMetaData() != null
                && ((MessageIndexedRecord)in).getMetaData().getFormatter() != null){

            fclass = ((MessageIndexedRecord)in).getMetaData().getFormatter();
            key = ((MessageIndexedRecord)in).getMetaData().getKey();
            type = "MessageIndexedRecord";
        }
        else if(in instanceof XMLIndexedRecord && ((XMLIndexedRecord)in).getMetaData() != null){
            fclass = "zenvizo.convert.XMLFormatter";
            key = ((XMLIndexedRecord)in).getMetaData().getKey();
            type = "XMLIndexedRecord";
        }
        if(fclass != null){
            if(_debug_)
                debugWriter.println("<convert-message-coder> format " + type + " '" + ((IndexedRecord) in).getRecordName() + "'"
                        + " using its formatter " + fclass
                        + " </convert-message-coder>");
                        
            if(_debug_){
                debugWriter.println("<cmc>");
                debugWriter.println(in.toString());
                debugWriter.println("</cmc>");
            }
            try {
                // The formatter is created by reflection on each call; reflection failures become
                // an unchecked MissingResourceException carrying the class name and the record
                // key.
                Formatter formatter = (Formatter) Class.forName(fclass).newInstance();
                res = formatter.format((IndexedRecord) in, null, null);
                // A byte[] result is sent as is; any other result is turned into text and encoded
                // with the mapper's charset, falling back to the platform default when that
                // charset is unknown or no mapper is set.
                if(res instanceof byte[])
                    toHost = (byte[]) res;
                else if(mapper != null)
                    try {
                        toHost = res.toString().getBytes(mapper.getCharsetName());
                    } catch(UnsupportedEncodingException e){
                        toHost = res.toString().getBytes();
                    }
                else
                    toHost = res.toString().getBytes();
            } catch(ClassNotFoundException e){
                throw new MissingResourceException(e.toString(), fclass, key);
            } catch(IllegalAccessException e){
                throw new MissingResourceException(e.toString(), fclass, key);
            } catch(InstantiationException e){
                throw new MissingResourceException(e.toString(), fclass, key);
            }
            if(_debug_){
                debugWriter.println("<convert-message-coder> format XMLIndexedRecord using XMLFormatter (" + res.getClass().getName() + ")");
                debugWriter.println(res.toString());
                debugWriter.println("</convert-message-coder>");
            }
        }
        else {
            if(_debug_)
                debugWriter.println("<convert-message-coder> format "
                        + ((in == null) ? "null object" : in.getClass().getName())
                        + "</convert-message-coder>");

            // Joins the record's String and byte[] elements in index order; other element types
            // are skipped. For example, "AB" followed by bytes {1,2} gives a four-byte array. A
            // null input or an empty record returns null.
            for(int i = 0; (in != null) && (i < ((IndexedRecord) in).size()); i ++){
                Object o = ((IndexedRecord) in).get(i);

                if(o instanceof String){
                    if(toHost == null)
                        toHost = ((String) o).getBytes();
                    else {
                        byte[] s = ((String) o).getBytes();
                        byte[] tmp = new byte[toHost.length + s.length];
                        System.arraycopy(toHost, 0, tmp, 0, toHost.length);
                        System.arraycopy(s, 0, tmp, toHost.length, s.length);
                        toHost = tmp;
                    }
                }
                else
                if(o instanceof byte[]){
                    if(toHost == null)
                        toHost = (byte[]) o;
                    else {
                        byte[] s = (byte[]) o;
                        byte[] tmp = new byte[toHost.length + s.length];
                        System.arraycopy(toHost, 0, tmp, 0, toHost.length);
                        System.arraycopy(s, 0, tmp, toHost.length, s.length);
                        toHost = tmp;
                    }
                }
            }
        }
        return(toHost);
    }

    /**
     *	Encode and send the buffer.
     */
    public boolean encode(Object in, String format)
            throws ResourceException
    {
        // format names a control command, not a formatter; the format method ignores it.
        byte[] toHost = format(in, format);

        // With no body and no control command there is nothing to send, so encode returns false
        // without writing; with a control command but no body it goes on to send a control-only
        // message.
        if(toHost == null || toHost.length <= 0){
            if(format == null)
                return(false);
        }
        else {
            if(_debug_)
                debugWriter.println("<convert-message-coder> OUTPUT [" + new String(toHost) + "] len:"	+ toHost.length + "</convert-message-coder>");

            // The mapper converts the whole body to the external character set after formatting,
            // so the length tag below counts the converted bytes.
            if(mapper != null){
                try {
                    toHost = (byte[]) mapper.toExternal(toHost);
                } catch(UnsupportedEncodingException uee){
                    CommException ex = new CommException(uee.toString());
                    ex.setLinkedException(uee);
                    throw ex;
                }
            }
        }

        Properties prop = new Properties();
        prop.put("request", "send");
        if(format != null){
            boolean ok = false;
            // Linear scan of the allowed controls, e.g. "CTLSIG" matches and "ctlsig" does not.
            for(int i = 0; i < okSndControls.length; i ++){
                if(format.equals(okSndControls[i])){
                    ok = true;
                    break;
                }
            }
            if(!ok)
                throw new IllegalArgumentException(format);
            // The request tag is "send" by default and becomes "control" only when a control is
            // given with an empty body; for example format "confirmed" with no data gives
            // request=control, control=confirmed and no length tag.
            if(toHost == null || toHost.length == 0)
                prop.put("request", "control");
            prop.put("control", format);
        }
        // The write timeout comes from the output stream's client, so the output stream must be an
        // ExternalOutputStream or this cast throws ClassCastException.
        int wto = ((ExternalClient) ((ExternalOutputStream) outStream).getClient()).getWriteTo();
        prop.put("timeout", Integer.toString(wto));
        if(toHost != null && toHost.length > 0)
            prop.put("length", Integer.toString(toHost.length));
        try {
            // Properties.store writes the tags as key=value lines; the body follows right after
            // with no separator, and the reader uses the length tag to find its end.
            prop.store(outStream, null);
            if(toHost != null)
                outStream.write(toHost);
            else
                outStream.write(null, 0, 0);
        } catch(ExternalException iox) {
            // Only a "fatal-error" failure becomes a CommException; any other ExternalException is
            // reported as a ResourceWarning with its message and reason.
            if("fatal-error".equals(iox.getMessage())){
                String reason = iox.getReason();
                CommException ex = null;
                if(reason != null)
                    ex = new CommException(iox.toString(), reason);
                else
                    ex = new CommException(iox.toString());
                ex.setLinkedException(iox);
                throw ex;
            }
            else
                throw new ResourceWarning(iox.getMessage(), iox.getReason());
        } catch(IOException iox) {
            CommException ex = new CommException(iox.toString());
            ex.setLinkedException(iox);
            throw ex;
        }

        if(_debug_)
            debugWriter.println("<convert-message-coder>encode ends here</convert-message-coder>");

        return(true);
    }

    /**
     *	Read and decode the buffer.
     */
    public boolean decode(InteractionSpec is, Object container, String format)
            throws ResourceException
    {
        Object constraint = null;
        boolean doExtract = false;
        boolean noMatch = false;
        SessInteractionSpec ispec = (SessInteractionSpec) is;
        String scon = ispec.getSynchroConstraint();
        // "tryRecognize" and any value starting with "doRecognize" are passed to the recognizer as
        // plain strings; any other non-null value is parsed into a Formula. A null constraint
        // skips recognition.
        if(scon != null && !scon.equals("tryRecognize") && !scon.startsWith("doRecognize"))
            constraint = new Formula(scon);
        else
            constraint = scon;

        System.currentTimeMillis();
        int timeout = ispec.getExecutionTimeout();
        if(_debug_)
            debugWriter.println("<convert-message-coder> decode begins here: constraint="
                    + ((constraint == null) ? "null" : constraint.toString()) + " timeout="+ timeout
                    + " </convert-message-coder>");
        // -1 marks "no constraint result" until a successful verify below stores a real one.
        ispec.setConstraintResult(-1);

        long timeBeforeRead = 0;
        Properties prop;
        int hd;
        int rd = 0;

        try {
            if(_debug_)
                debugWriter.println("<convert-external-message-coder> decode : before read</convert-external-message-coder>");
            timeBeforeRead = System.currentTimeMillis();
            // The header is taken from whatever bytes this single read returns, up to 4096.
            hd = inStream.read(header, 0, header.length);
            if(_debug_)
                debugWriter.println("<convert-message-coder> header : after read : read " + hd
                   + " bytes in "+ (System.currentTimeMillis() - timeBeforeRead) + " ms. </convert-external-message-coder>");                      

            prop = new Properties();

            ByteArrayInputStream bis = new ByteArrayInputStream(header, 0, hd);
            prop.load(bis);

            int length = 0;
            String slen = prop.getProperty("length");
            // A missing length tag means no body; a length that is not a number throws
            // NumberFormatException, which is an IllegalArgumentException and so lands in the
            // handler below.
            if(slen != null)
                length = Integer.parseInt(slen);
            if(length > 0){
                // The buffer grows to the announced size and keeps that size for later calls; for
                // example length=6000 replaces the 4096-byte buffer with a 6000-byte one. rd holds
                // the count this one read returns, which may be less than length.
                if(length > this.readBuffer.length)
                    this.readBuffer = new byte[length];
                rd = inStream.read(this.readBuffer, 0, length);
            }

            // Runs after the body is read, so a confirm-error control throws its ResourceWarning
            // only once the whole message has been consumed from the stream.
            processHeader(is, prop);

            if(constraint != null){
                int rc = 0;
                if(_debug_)
                    debugWriter.println("<convert-message-coder> decode : Check constraint "
                            + constraint.toString() + "</convert-message-coder>");
                // The constraint is checked on a converted copy of the raw body, so the read
                // buffer stays untouched for the extraction step below.
                byte[] tmp = new byte [rd];
                System.arraycopy(this.readBuffer, 0, tmp, 0, rd);
                if(mapper != null)
                    try {
                        tmp = (byte[]) mapper.fromExternal(tmp);
                    } catch(UnsupportedEncodingException uee){
                    }

                // A -1 from the recognizer defers a "No match" warning until the message has been
                // stored; any other value is saved in the interaction spec.
                if((rc = recognizer.verify(constraint, tmp)) == -1)
                    noMatch = true;
                else
                    ispec.setConstraintResult(rc);
            }
        } catch(InterruptedIOException th) {
            // A read timeout is not an error here: rd keeps its last value, so a timeout during
            // the header read returns false with no new data.
            if(_debug_)
                debugWriter.println("<convert-message-coder> decode : Receive InterruptedIOException ("+ th.getMessage()
                        + ") - time=" + (System.currentTimeMillis() - timeBeforeRead) + "</convert-message-coder>");
        } catch(ExternalException th) {
            String reason = th.getReason();
            CommException ex = null;
            if(reason != null)
                ex = new CommException(th.getMessage(), reason);
            else
                ex = new CommException(th.getMessage());
            if(_debug_)
                debugWriter.println("<convert-message-coder> decode : Receive IOException ("+ th.toString()
                        + ") - time=" + (System.currentTimeMillis() - timeBeforeRead) + "</convert-message-coder>");
            ex.setLinkedException(th);
            throw ex;
        } catch(IOException th) {
            CommException ex = new CommException(th.toString());
            ex.setLinkedException(th);
            if(_debug_)
                debugWriter.println("<convert-message-coder> decode : Receive IOException ("+ th.getMessage()
                        + ") - time=" + (System.currentTimeMillis() - timeBeforeRead) + "</convert-message-coder>");
            throw ex;
        } catch(IllegalArgumentException th) {
            if(_debug_)
                th.printStackTrace(debugWriter);
            else
                th.printStackTrace();
            container = extract((IndexedRecord) container);
            throw new ResourceWarning(th.getMessage());
        }

        // Only a non-empty body counts as application data; a control-only message returns false.
        if(rd > 0){
            ispec.setApplicationDataReceived(true);
            doExtract = true;
        }

        if(_debug_)
            debugWriter.println("<convert-message-coder> decode ends here - doExtract=" + doExtract
                    + " msgLength=" + rd + " </convert-message-coder>");

        if(doExtract){
            // A fresh array of exactly rd bytes is made, so the message never shares the read
            // buffer, which later reads reuse.
            message = new byte[rd];
            System.arraycopy(this.readBuffer, 0, message, 0, rd);

            if(mapper != null){
                try {
                    message = (byte[]) mapper.fromExternal(message);
                } catch(UnsupportedEncodingException uee){
                    CommException ex = new CommException(uee.toString());
                    ex.setLinkedException(uee);
                    throw ex;
                }
            }
        }

        // The unmatched data is still placed in the container, so a caller catching the warning
        // can inspect what arrived.
        if(noMatch){
            container = extract((IndexedRecord) container);
            throw new ResourceWarning("No match");
        }

        return(doExtract);
    }

    /**
     *  Return the raw data received.
     */
    public byte[] getRawData(){
        return(message);
    }

    /**
     *	Extract the message into the record.
     */
    public IndexedRecord extract(IndexedRecord rec){
        String eClass = null;
        String key = null;
        String type =  null;

        // Uses the same selection as format: a named extractor for a MessageIndexedRecord, the XML
        // extractor for any XMLIndexedRecord with metadata, and otherwise the raw message stored
        // in the record.
        if(rec instanceof MessageIndexedRecord && ((MessageIndexedRecord)rec).getMetaData() != null
                && ((MessageIndexedRecord)rec).getMetaData().getExtractor() != null){
            eClass = ((MessageIndexedRecord)rec).getMetaData().getExtractor();
            key = ((MessageIndexedRecord)rec).getMetaData().getKey();
            type = "MessageIndexedRecord";
        }
        else if(rec instanceof XMLIndexedRecord && ((XMLIndexedRecord)rec).getMetaData() != null){
            eClass = "zenvizo.convert.XMLExtractor";
            key = ((XMLIndexedRecord)rec).getMetaData().getKey();
            type = "XMLIndexedRecord";
        }
        if(eClass != null){
            if(_debug_)
                debugWriter.println("<convert-message-coder> extract in " + type + " '"
                        + rec.getRecordName() + "' using its extractor "
                        + eClass+ " message [" + new String(message) + "] </convert-message-coder>");
            try {
                Extractor extractor = (Extractor) Class.forName(eClass).newInstance();
                Properties p = new Properties();
                // The extractor gets the string "null" as its validator property.
                p.put("validator", "null");

                // The extractor's boolean result is recorded in the MessageIndexedRecord metadata
                // as its recognize-fields flag.
                boolean b = extractor.extract(message, rec, p);
                if(rec instanceof MessageIndexedRecord && ((MessageIndexedRecord)rec).getMetaData() != null)
                    ((MessageIndexedRecord)rec).getMetaData().setRecognizeFields(b);
            } catch(ClassNotFoundException e){
                throw new MissingResourceException(e.toString(), eClass, key);
            } catch(IllegalAccessException e){
                throw new MissingResourceException(e.toString(), eClass, key);
            } catch(InstantiationException e){
                throw new MissingResourceException(e.toString(), eClass, key);
            } catch(ParseException e){
                throw new MissingResourceException(e.toString(), eClass, key);
            }
        }
        else {
            if(_debug_){
                debugWriter.println("<convert-message-coder> extract in "
                        + ((rec == null) ? "null" : rec.getClass().getName())
                        + " </convert-message-coder>");
                debugWriter.println("<convert-message-coder> extract msg ["
                        + new String(message) + "] </convert-message-coder>");
            }
            // The raw message bytes go into slot 0, added to an empty record or replacing its
            // first element.
            if(rec.size() == 0)
                rec.add(message);
            else
                rec.set(0, message);
        }
        if(_debug_)
            debugWriter.println("<convert-message-coder> extract done. </convert-message-coder>");
        return(rec);
    }

    /**
     *	Verify.
     */
    public int verify(String formula){
        // Uses the formula text on the last decoded message; unlike decode, the result is not
        // stored in any interaction spec.
        return(this.recognizer.verify(formula, message));
    }

    /**
     *	Prints the data.
     */
    public void printData(int level){
        // Prints only when debug tracing is on; the level argument is not used.
        if(_debug_)
            debugWriter.println("<convert-message-coder> message length=" + message.length + "=["
                    + BinaryTrace.trace(message, 0, message.length, false) + "] </convert-message-coder>");
    }

    /**
     *	Prints the message streams.
     */
    public void printData(StringBuffer sb){
        // Appends a binary trace only when a message with data exists, so it is a no-op before the
        // first decode.
        if(message != null && message.length > 0){
            String tr = BinaryTrace.trace(message, 0, message.length, false);
            sb.append(tr);
        }
    }

    public boolean hasChanged(){
        // Always reports a change, so callers cannot skip re-reading the data.
        return(true);
    }

    /**
     *	Get parsed data.
     */
    public void getData(IndexedRecord rec){
        if(_debug_ && debugWriter != null)
            debugWriter.println("<convert-socket-coder>getData() begins here</convert-socket-coder>");
        // Fills the given record in place from the last decoded message; the record returned by
        // extract is the same object.
        extract(rec);
        if(_debug_ && debugWriter != null)
            debugWriter.println("<convert-socket-coder>getData() ends here</convert-socket-coder>");
    }

    /**
     *	Get MetaData
     */
    public Object getMetaData(){ return(null); }

    /**
     *	Sets MetaData
     */
    public void setMetaData(Object md){
    }

    /**
     *	Sets the LogWriter.
     */
    public void setLogWriter(PrintWriter pw){
        recognizer.setLogWriter(pw);
        logWriter = pw;
    }

    /**
     *	Sets the DebugWriter.
     */
    public void setDebugWriter(PrintWriter pw){
        recognizer.setDebugWriter(pw);
        debugWriter = pw;
    }

    /**
     *	Sets the Debug Level.
     */
    public void setDebugLevel(int l){
        debugLevel = l;
        // Tracing depends only on bit 0x10: level 17 (0x11) turns it on, level 15 (0x0F) does not;
        // the full level still goes to the recognizer.
        _debug_ = (debugLevel & 0x10) == 16;
        recognizer.setDebugLevel(l);
    }

    /**
     *	Sets the Default Timeout
     */
    public void setDefaultTimeout(int t){ defaultTimeout = t; }

    /**
     * Get the define TimeOut
     */
    public int getDefaultTimeout(){ return(defaultTimeout); }

    /**
     * Process the header to get controls
     */
    private void processHeader(InteractionSpec is, Properties header)
            throws IOException,ResourceException
    {
        String val = header.getProperty("control");
        // confirm-error is reported as a warning; confirmed is an acknowledgement with nothing to
        // store; any other control value is kept as associated data and flagged as received
        // control data.
        if("confirm-error".equals(val))
            throw new ResourceWarning(val);
        else
        if(val != null && !"confirmed".equals(val)){
            ((SessInteractionSpec)is).setAssociatedData(val);
            ((SessInteractionSpec)is).setControlDataReceived(true);
        }

        val = header.getProperty("length");
        // Repeats the length test from decode so that a header announcing a body marks application
        // data even when no body bytes were read.
        if(val != null && Integer.parseInt(val) > 0)
            ((SessInteractionSpec)is).setApplicationDataReceived(true);
    }
}

/*
 * Builds one log entry (level, module, code, message, extra name/value fields and optional errors)
 * and renders it either as an XML-like text block through toString or as a map through getFields.
 * Message ids are turned into text by looking them up in user bundles first, then the server
 * bundle, then the connector bundle, and otherwise the id itself is used. Static state is shared
 * by every record: the bundles loaded at class initialisation, the configured and zenvizoAttr
 * flags, and a sequence counter that each rendering bumps under synchroLock. A caller fills the
 * record first, because fill resets it, and then adds fields or errors before rendering;
 * newInstance asks a Manager class, looked up by reflection, for the record and falls back to a
 * plain LogRecord.
 */
package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class SimpleLogRecord {
    
    /**
     * Parallel lists where index i of labels names index i of fields; addField appends to both and
     * reset clears both, so their sizes stay equal.
     */
    LinkedList labels = new LinkedList();
    LinkedList fields = new LinkedList();
    
    /**
     * Stamped by toString when it renders, not when the record is filled.
     */
    long time;
    String message;
    String code;
    String module;
    String level;
    
    ByteArrayOutputStream bytearrayoutputstream;
    PrintStream printstream;
    
    // Throwable
    Throwable error;
    /**
     * When set, this replaces the cause of error as the linked error in both renderings.
     */
    Throwable targetError;
    
    Object associatedData;
    Object associatedDataMessageContext;
    boolean recoverable;
    
    /**
     * SimpleDateFormat is not thread-safe, so formatTime locks on this shared instance before each
     * use.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat ("yyyy:MM:dd HH:mm:ss:SSS");
    /**
     * Guarded by synchronizing on the list itself, both when adding and when looking up messages.
     */
    static public List userBundles = new ArrayList();
    static public ResourceBundle serverBundle;
    static public ResourceBundle connectorBundle;
    /**
     * Starts as a plain object; configure and newInstance replace it with the Manager instance
     * they obtain, and incrementSequence locks on whatever it holds at the time.
     */
    static Object synchroLock = new Object();
    
    /**
     * Shared by all records; each call to getFields or toString takes the current value and
     * increments it, so the first number handed out is 0.
     */
    static volatile long sequence = 0;
    /**
     * Once true, fill no longer calls configure.
     */
    static volatile boolean configured = false;
    static boolean zenvizoAttr = false;
    static String lineSep = "\n";
    
    /**
     * Used between stack-trace frames, whereas lineSep separates the rendered elements.
     */
    static String nl = System.getProperty("line.separator");
    
    static {
        // A missing bundle is ignored and leaves the field null; getMessageText and the get*String
        // helpers fall back when it is null.
        try {
            serverBundle = ResourceBundle.getBundle("zenvizo.server.LogResources", Locale.getDefault());
        }
        catch (Exception x) {
        }
        try {
            connectorBundle = ResourceBundle.getBundle("zenvizo.connector.LogResources", Locale.getDefault());
        }
        catch (Exception x) {
        }
        
        String standalone = null;
        try {
            standalone = System.getProperty("zenvizo.connector.standalone");
        }
        catch (Exception sex) {
            sex.printStackTrace();
        }
        
        // outside the server (standalone or no Manager class) there is nothing to configure
        if (standalone != null) {
            zenvizoAttr = true;
            configured = true;
        }
        else {
            try {
                // Used only as a probe: if the class cannot be loaded, the record counts as
                // outside the server.
                Class.forName("zenvizo.server.Manager");
            }
            catch (Exception x) {
                zenvizoAttr = true;
                configured = true;
            }
        }
        
        try {
            // If reading the property throws, the default "\n" is kept.
            lineSep = System.getProperty("line.separator");
        }
        catch (Exception x) {
        }
    }
    
    
    /**
     * Fills the LogRecord.
     *
     * @param  messId   message identifier
     * @return          success flag
     */
    public boolean fill(String messId) {
        // Delegates with level "info".
        return fill("info",messId);
    }
    
    /**
     * Fills the LogRecord.
     *
     * @param  messId   message identifier
     * @return          success flag
     */
    public boolean fill(String lev, String messId)  {
        
        // Configures lazily on the first fill if the static block did not already mark the class
        // configured.
        if (!configured) configure(null);
        
        // Clears the labels, fields, errors, message and associated data of an earlier use; code
        // and module are overwritten just below.
        reset();
        
        try {
            // new String(null) throws NullPointerException, so a null level falls back to "info".
            level = new String(lev);
        }
        catch (NullPointerException x) {
            level = "info";
        }
        // The first two dot-separated tokens become module and code: for "srv.1001.x", module is
        // "srv" and code is "1001". With "srv" alone the second nextToken throws, so module and
        // code become empty, the message stays null and false is returned.
        StringTokenizer st = new StringTokenizer(messId, ".");
        try {
            module = st.nextToken();
            code = st.nextToken();
        }
        catch (Exception x) {
            module = ""; code = ""; return false;
        }
        
        // The whole id is kept as the message; toString resolves it to text through the bundles
        // later.
        message = messId;
        return true;
    }
    
    /**
     * Fills the LogRecord.
     *
     * @param  lev      level
     * @param  md       module
     * @param  cd       code
     * @param  msg      message
     * @return          success flag
     */
    public boolean fill(String lev, String md, String cd,String msg)  {
        
        if (!configured) configure(null);
        
        reset();
        
        try {
            level = new String(lev);
        }
        catch (NullPointerException x) {
            level = "info";
        }
        // Stored as given with no checks; toString renders nothing if code, level or module is
        // null or empty.
        module = md;
        code = cd;
        message = msg;
        return true;
    }
    
    /**
     * The label "message" is special: a non-empty value replaces the message and an empty or null
     * value is ignored. Any other label is appended even if it repeats, and getFields merges the
     * repeats. Always returns true.
     */
    public boolean addField(String name,String value) {
        if ("message".equals(name)) {
            if (value != null && value.length() != 0) {
                this.message = value;
            }
            return true;
        } else {
            labels.add(name);
            fields.add(value);
        }
        return true;
        
    }
    
    public void setError(Throwable x) {
        this.error = x;
    }
    
    public void setTargetError(Throwable x) {
        this.targetError = x;
    }
    
    public void setAssociatedData(Object x) {
        this.associatedData = x;
    }
    
    public Object getAssociatedData() {
        return associatedData;
    }
    
    public void setAssociatedDataMessageContext(Object x) {
        this.associatedDataMessageContext = x;
    }
    
    public Object getAssociatedDataMessageContext() {
        return associatedDataMessageContext;
    }
    
    public void setRecoverable(boolean b) {
        this.recoverable = b;
    }
    
    public boolean getRecoverable() {
        return recoverable;
    }
    
    /**
     * Leaves code, module, recoverable and associatedDataMessageContext untouched.
     */
    public void reset() {
        labels.clear();
        fields.clear();
        error = null;
        targetError = null;
        level = "info";
        message = null;
        associatedData = null;
        
    }
    
    /**
     * getBundle throws MissingResourceException when the bundle cannot be found, and then nothing
     * is added.
     */
    public static void setUserBundle(String name) throws MissingResourceException {
        synchronized (userBundles) {
            userBundles.add(ResourceBundle.getBundle(name,Locale.getDefault()));
        }
    }
    
    public String getCode() {
        return code;
    }
    
    public String getLevel() {
        return level;
    }
    
    public String getModule() {
        return module;
    }
    
    /**
     * Starts from the fixed keys time, message (the raw id, not the resolved text), thread and
     * sequence, then adds each label. Calling this consumes a sequence number just as toString
     * does.
     */
    public Map getFields() {
        HashMap map = new HashMap();
        HashMap multi = null;
        
        map.put("time", new Date());
        map.put("message", message);
        map.put("thread",Thread.currentThread().toString());
        map.put("sequence",Long.toString(incrementSequence()));
        
        int size = labels.size();
        for (int i=0; i<size; i++) {
            String lbl = (String)labels.get(i);
            Object val = null;
            
            // Repeated labels are collected in a list. For labels host,host,host with values
            // a,b,c: first map.host=a; on the second, a new list [a,b] is kept in multi and put in
            // the map; on the third, the list becomes [a,b,c]. A label whose earlier value was
            // null counts as absent and is overwritten instead.
            if (map.get(lbl) != null) {  // attenzione: molteplicita'
                if (multi == null) multi = new HashMap();
                List list = (List)multi.get(lbl);
                if (list == null) {
                    list = new ArrayList();
                    list.add(map.get(lbl));
                }
                multi.put(lbl,list);
                list.add(fields.get(i));
                val = list;
            }
            else {
                val = fields.get(i);
            }
            map.put(lbl,val);
        }
        
        if (error != null) {
            Throwable linked = null;
            if (targetError != null) {
                linked = targetError;
            }
            else {
                // The linked error is targetError if one was set, otherwise the cause of error.
                linked = getLinkedException(error);
            }
            map.put("error", errorToString(error));
            if (linked != null) {
                map.put("linked-error",errorToString(linked));
            }
            
        }
        // Each merged list is swapped for a String array in the returned map.
        if (multi != null) {
            Iterator it = multi.keySet().iterator();
            while(it.hasNext()) {
                Object key = it.next();
                map.put(key,((List)multi.get(key)).toArray(new String[]{}));
            }
        }
        return map;
    }
    
    // The string representation of the LogRecord
    public String toString() {
        
        // An unfilled record, or one after a failed one-arg fill, renders as the empty string.
        if (code == null || code.length() == 0) return "";
        if (level == null || level.length() == 0) return "";
        if (module == null || module.length() == 0) return "";
        
        // Each call takes a fresh time and sequence number, so rendering the same record twice
        // gives different output.
        time = System.currentTimeMillis();
        // Output has the shape <1001 level="info" module="srv" type="zenvizo"> followed by
        // tab-indented message, time, thread, sequence and optional error elements, then </1001>;
        // the code itself is used as the element name.
        StringBuffer sb = new StringBuffer("<");
        
        sb
        .append(code)
        .append(" level=\"")
        .append(level)
        .append("\" module=\"")
        .append(module)
        .append("\"");
        
        // zenvizoAttr is static, so this depends on the environment found at class load and on
        // forceZenvizo.
        if (zenvizoAttr) sb.append(" type=\"zenvizo\"");
        
        
        sb
        .append(">")
        .append(lineSep)
        ;
        
        // The message is looked up as a bundle key before it is escaped, so an id with no entry is
        // printed as the id itself.
        if (message != null) {
            // mettere una virgola non va bene perche' un messaggio puo' contenere virgole
            // mettere un delimitatore non va bene perche' un messaggio puo' contenerlo
            // mettere un andcapo non va bene perche' un messaggio puo' contenerlo
            sb
            .append("\t<message>")
            .append(xmlize(getMessageText(message)))
            .append("</message>")
            .append(lineSep)
            ;
        }
        
        // Formatted as year:month:day hour:minute:second:millisecond, all separated by colons.
        sb
        .append("\t<time>")
        .append( formatTime(time) )
        .append("</time>")
        .append(lineSep)
        ;
        
        sb
        .append("\t<thread>")
        .append(Thread.currentThread())
        .append("</thread>")
        .append(lineSep)
        ;
        
        sb
        .append("\t<sequence>")
        .append(Long.toString(incrementSequence()))
        .append("</sequence>")
        .append(lineSep)
        ;
        
        if (error != null) {
            Throwable linked = null;
            if(targetError != null) {
                linked = targetError;
            }
            else {
                linked = getLinkedException(error);
            }
            
            sb
            .append("\t<error>")
            .append(lineSep)
            .append("\t")
            .append(xmlize(errorToString(error)))
            .append("\t</error>")
            .append(lineSep)
            ;
            
            if (linked != null) {
                sb
                .append("\t<linked-error>")
                .append(lineSep)
                .append("\t")
                .append(xmlize(errorToString(linked)))
                .append("\t</linked-error>")
                .append(lineSep)
                ;
            }
            
        }
        
        sb
        .append("</")
        .append(code)
        .append(">")
        .append(lineSep)
        ;
        
        return sb.toString();
    }
    
    // return the text message for the entry/key found in the bundle
    public static String getMessageText(String messId) {
        
        // Only a null id gives null; every other path returns either bundle text or the id.
        if (messId==null) return null;
        String msg = null;
        
        // Every user bundle is searched and each hit overwrites msg, so the last-added bundle that
        // has the key wins.
        synchronized (userBundles) {
            if (userBundles.size() > 0) {
                int sz = userBundles.size();
                for (int i=0; i<sz; i++) {
                    try {
                        msg = ((ResourceBundle)userBundles.get(i)).getString(messId);
                    }
                    catch (MissingResourceException smx) {
                    }
                }
            }
        } // end synchronized user
        
        if (msg != null) return msg;
        
        // Order of lookup: server bundle; if the key is missing there, the connector bundle; if
        // that also fails, the id. If serverBundle is null, the NullPointerException hands the
        // lookup to getConnectorString.
        try {
            msg = serverBundle.getString(messId);
        }
        catch (MissingResourceException smx) {
            try {
                msg = connectorBundle.getString(messId);
            }
            catch (Exception cmx) {
                msg = messId;
            }
        }
        catch (NullPointerException x) {
            msg = getConnectorString(messId);
        }
        return msg;
    }
    
    String errorToString(Throwable err) {
        if (err == null) return null;
        // The throwable returned by StringUtility.SimpleThrowable is rendered instead of the one
        // passed in, as its toString followed by one "\tat frame" entry per stack element.
        err = StringUtility.SimpleThrowable(err);
        StackTraceElement[] ste = err.getStackTrace();
        StringBuffer sb = new StringBuffer(err.toString());
        for (int i=0; i<ste.length; i++) {
            sb.append("\tat ").append(ste[i].toString()).append(nl);
        }
        return sb.toString();
    }
    
    /**
     * Returns the cause, which may be null; callers then omit the linked-error entry.
     */
    Throwable getLinkedException(Throwable th) {
        //might be refined to address all specific vendor linked exceptions-errors (see J2EE spec for more).
        return th.getCause();
    }
    
    /**
     * Marks the class configured before trying anything, so a failed lookup is not retried by
     * later fills. With a null logger it reflectively calls Manager.getInstance, keeps the result
     * as synchroLock, then calls getLogger on it; every exception is swallowed.
     */
    public static synchronized void configure(Object logger) {
        
        configured = true;
        Class loggerClass = null;
        Method mt = null;
        boolean zenvizoUse = false;
        
        try {
            if (logger == null) {
                Class mgrClass = Class.forName("zenvizo.server.Manager");
                mt = mgrClass.getMethod("getInstance",(Class[])null);
                synchroLock = mt.invoke(null ,(Object[])null);
                mt = mgrClass.getMethod("getLogger",(Class[])null);
                logger = mt.invoke(synchroLock ,(Object[])null);
            }
            else {
                zenvizoUse = true;
            }
            
            loggerClass = logger.getClass();
            
        }
        catch (Exception x) {
        }
    }
    
    /**
     * Returns the key itself if the connector bundle is null or the key is missing.
     */
    public static String getConnectorString(String which) {
        String msg = null;
        try {
            msg = connectorBundle.getString(which);
            if (msg == null) return which;
        }
        catch (Exception x) {
            return which;
        }
        return msg;
    }
    
    /**
     * Returns the key itself if the server bundle is null or the key is missing.
     */
    public static String getServerString(String which) {
        String msg = null;
        try {
            msg = serverBundle.getString(which);
            if (msg == null) return which;
        }
        catch (Exception x) {
            return which;
        }
        return msg;
    }
    
    // XML escaping of special characters, used by xmlize()
    static final char[] toEncode = new char[] { '"', '&', '\'', '<', '>' };
    static final String[] encoded = new String[] {
        "&quot;", "&amp;", "&#39;", "&lt;", "&gt;" };
    
    /**
     * Replaces each special character by its entity, character by character: a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;.
     */
    String xmlize(String sin) {
        StringBuffer sb = new StringBuffer();
        int l = sin.length();
        for (int i=0; i<l; i++) {
            char c = sin.charAt(i);
            
            boolean add = true;
            for (int j=0; j<toEncode.length; j++) {
                if (c == toEncode[j]) {
                    sb.append(encoded[j]);
                    add = false;
                    break;
                }
            }
            if (add) sb.append(c);
        }
        return sb.toString();
    }
    
    
    /**
     * Force not to output the "type" attribute.
     */
    public void forceZenvizo() {
        // The flag is static, so calling this on any one record removes the type attribute from
        // every record rendered afterwards.
        zenvizoAttr = false;
    }
    
    
    /**
     * The standalone property wins; otherwise the record comes from the Manager's getLogRecord.
     * Any failure in loading the class, finding or invoking a method, or casting the result gives
     * a plain new LogRecord.
     */
    public static LogRecord newInstance() {
        
        String standalone = null;
        
        try {
            standalone = System.getProperty("zenvizo.connector.standalone");
        }
        catch(Exception sex) {
            // we don't voice at this time
        }
        
        if (standalone != null) {
            return new LogRecord();
        }
        
        try {
            
            Class mgrClass = Class.forName("zenvizo.server.Manager");
            Method mt = mgrClass.getMethod("getInstance",(Class[])null);
            // Side effect: the Manager instance becomes the lock used by every later sequence
            // increment.
            synchroLock = mt.invoke(null ,(Object[])null);
            
            mt = mgrClass.getMethod("getLogRecord",(Class[])null);
            return (LogRecord) mt.invoke(synchroLock ,(Object[])null);
        }
        catch (Exception x) {
            return new LogRecord();
        }
    }
    
    
    /**
     * Shared by all threads through the static formatter, so formatting is serialised.
     */
    private static String formatTime(long t) {
        synchronized (formatter) {
            return formatter.format(new Date(t));
        }
    }
    
    private long incrementSequence() {
        synchronized(synchroLock) {
            // Post-increment: the value returned is the one before the increment.
            return sequence++;
        }
    }
    
}

/*
 * Serves one client socket per thread: it reads a first header of key=value lines and either
 * handles a control request (shut-down, listing sessions, aborting another session) or, for
 * "open", starts a native executable chosen from protocol, provider and operating system. After an
 * open, messages are relayed in strict turns: one message from the client goes to the process,
 * then one reply from the process goes back to the client. Each message is a Properties header
 * ended by an empty line, optionally followed by a body whose byte count is the "length" key; the
 * client side carries raw bytes while the native side carries hex text lines. The shared body
 * buffer and bodyLength hand data from each read step to the next write step, and every outcome
 * reaches the manager as an ExternalSessionEvent.
 */
package zenvizo.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zenvizo.util.HexaBytes;

class ExternalThread extends Thread {
    /**
     * Caps the bytes readHeader consumes for one header, counting newlines and carriage returns,
     * and sets the starting size of the body buffer.
     */
    static final int    HEAD_MAX_LEN     = 1024;

    /**
     * Parallel to execs: the protocol at index i selects the executable base name at index i in
     * getCanal, so "x25" runs a program whose name starts with "jcax25"; a protocol not listed is
     * used as the base name itself.
     */
    static final String protos[] =
        new String[] {"ibm-lu6.2", "ibm-lu0", "x25"};
    static final String execs[] = new String[] {"jcalu62", "jcalu0", "jcax25"};

    /**
     * Tested once per relay turn; abort() clears it so the loop ends at its next test.
     */
    boolean             goOn             = true;
    Socket              sock;
    ExternalManager     manager;
    /**
     * jcaIn/jcaOut are the client socket streams; extIn/extOut read the native process's output
     * and write its input.
     */
    InputStream         jcaIn;
    OutputStream        jcaOut;
    InputStream         extIn;
    OutputStream        extOut;
    PrintWriter         pwriter;
    /**
     * Set by getCanal and reset to null once the process has been waited for.
     */
    Process             canal;
    byte header[] = new byte[HEAD_MAX_LEN];
    /**
     * Grown by readBody or readCanalBody when a length exceeds its size; only its first bodyLength
     * bytes are valid.
     */
    byte body[] = new byte[HEAD_MAX_LEN];
    int  bodyLength = 0;
    /**
     * Request kind or protocol name, printed in the "sessions" listing.
     */
    String type;
    /**
     * Creation time in milliseconds, used by getAge.
     */
    long startTime;

    ExternalThread(Socket sock, ExternalManager mgr) {
        this.startTime = System.currentTimeMillis();
        this.sock = sock;
        manager = mgr;
    }

    Socket getSocket() {
        return sock;
    }

    public void run() {
        String val;
        Properties propHead;
        ExternalSessionEvent evt;
        boolean closeRequested = false;
        boolean first = true;

        if( manager.traceLevel>0 ) {System.err.println("manager starting  ["+getName()+"]");}
        propHead = null;
        try {
            // If the first header cannot be read, the client gets a fatal-error header, the
            // manager an event, and the thread ends.
            jcaIn = new BufferedInputStream(sock.getInputStream());
            jcaOut = new BufferedOutputStream(sock.getOutputStream());
            propHead = readHeader(jcaIn);
        } catch (IOException x) {
            fatalErrorJca(jcaOut, x.toString());
            return;
        }
        val = propHead.getProperty("request");
        // The event carries "shut-down" and nothing is written back to the client.
        if ("shut-down".equals(val)) { // shut down server
            type = "shut-down";
            evt = new ExternalSessionEvent(this, val);
            manager.fire(evt);
            return;
        }
        // Writes one tab-separated line per session: thread name, type, remote address and age in
        // milliseconds.
        if ("sessions".equals(val)) { // display actual jca sessions
            type = "sessions";
            PrintStream ps = new PrintStream(jcaOut);
            List lst = manager.getSessions();
            Iterator it = lst.iterator();
            while( it.hasNext() ) {
                ExternalThread ext = (ExternalThread)it.next();
                String t = ext.getType();
                ps.println(ext.getName()+"\t"+t+"\t"+ext.getAddress()+"\t"+ext.getAge());
            }
            ps.flush();
            evt = new ExternalSessionEvent(this, "close");
            manager.fire(evt);
            return;
        }
        // Aborts the session whose thread name equals "id"; with no id or no match nothing is
        // aborted, and this control session closes either way.
        if( "abort".equals(val) ) { // kill a jca session
        	type = "abort";
        	String id = propHead.getProperty("id");
        	if( id!=null ) {
        		List lst = manager.getSessions();
        		Iterator it = lst.iterator();
        		while( it.hasNext() ) {
        			ExternalThread ext = (ExternalThread)it.next();
        			if( id.equals(ext.getName()) ) {
        				evt = new ExternalSessionEvent(ext, "abort");
        	            manager.fire(evt);
        	            break;
        	        }
                }
            }
            evt = new ExternalSessionEvent(this, "close");
            manager.fire(evt);
            return;
        }
        // The executable folder comes from the header's "path", else from the manager; any launch
        // failure is reported to the client as fatal-error.
        if ("open".equals(val)) {
            try { // create protocol natif exec file
                String cPath = propHead.getProperty("path");
                if( cPath==null ) {cPath=manager.getPath();}
                String workDir = propHead.getProperty("workingDir");
                canal = getCanal(propHead.getProperty("protocol"),propHead.getProperty("provider"),cPath,workDir);
                extIn = new BufferedInputStream(canal.getInputStream());
                extOut = new BufferedOutputStream(canal.getOutputStream());
            } catch (Exception x) {
            	x.printStackTrace();
                fatalErrorJca(jcaOut, x.toString());
                return;
            }
            type = propHead.getProperty("protocol");
        } else {
            // A missing or unknown request only fires an event; the client receives no answer.
            evt = new ExternalSessionEvent(this, "Illegal request");
            manager.fire(evt);
            return;
        }
        try {
            while (goOn) {
                if( manager.traceLevel>0 ) System.err.print("from-jca          ["+getName()+"] ");
                // On the first turn the "open" header itself is forwarded with bodyLength still 0,
                // so the native process also receives the open request; later turns read a new
                // header and its raw body from the client.
                if (!first)
                    try {
                        propHead = readHeader(jcaIn);
                        bodyLength = readBody(jcaIn, propHead);
                    } catch (IOException x) {
                    	x.printStackTrace();
                        fatalErrorExt(extOut, x.toString());
                        return;
                    }
                first = false;
                val = propHead.getProperty("request");
                // An abort from the client kills the process and waits for it; nothing is sent
                // back to the client.
                if( "abort".equals(val) ) {
                    canal.destroy();
                    canal.waitFor();
                    if( manager.traceLevel>0 ) System.err.println("natif died        ["+getName()+"]");
                    evt = new ExternalSessionEvent(this, "abort");
                    manager.fire(evt);
                    return;
                }
                // A close is still forwarded; the flag decides how the turn ends after the native
                // reply.
                if ("close".equals(val)) {
                    closeRequested = true;
                }
                try { // send header-body to natif
                	if( manager.traceLevel>0 ) System.err.println("to-natif-header   ["+getName()+"] "+propHead+" body:"+bodyLength);
                    // Properties.store begins with a date comment line, which readHeader skips as
                    // a '#' line; the extra newline makes the empty line that ends the header.
                    propHead.store(extOut, null);
                    extOut.write(0x0a);
                    if (bodyLength>0) {
                    	if( manager.traceLevel>1 ) System.err.println("to-natif-data     ["+getName()+"] ["+(new String(body,0,bodyLength))+"]");
                        writeCanalBody(extOut, body, bodyLength);
                    }
                    extOut.flush();
                } catch (IOException x) {
                	x.printStackTrace();
                    fatalErrorJca(jcaOut, x.toString());
                    return;
                }
                try { // get header-body from natif
                    // If this read fails after a close was forwarded, it counts as a normal end:
                    // the process is awaited and the event carries "close".
                    propHead = readHeader(extIn);
                    bodyLength = readCanalBody(extIn,propHead);
                	if( manager.traceLevel>0 ) System.err.println("from-natif-header ["+getName()+"] "+propHead+" body:"+bodyLength);
                	if( bodyLength>0 && manager.traceLevel>1 ) System.err.println("from-natif-data   ["+getName()+"] ["+(new String(body,0,bodyLength))+"]");
                } catch (IOException x) {
                    if( closeRequested ) {
                        canal.waitFor();
                        if( manager.traceLevel>0 ) System.err.println("natif died        ["+getName()+"]");
                        canal = null;
                        evt = new ExternalSessionEvent(this, val);
                        manager.fire(evt);
                        return;
                    } else {
                    	x.printStackTrace();
                        fatalErrorJca(jcaOut, x.toString());
                        return;
                    }
                }
                try { // send header-body to the client
	                if( manager.traceLevel>0 ) System.err.println("to-jca-header     ["+getName()+"] "+propHead+" body:"+bodyLength);
                    // The reply's body goes to the client as raw bytes, already decoded from hex
                    // by readCanalBody.
                    propHead.store(jcaOut, null);
                    jcaOut.write(0x0a);
                	if( bodyLength>0 ) {
                		jcaOut.write(body,0,bodyLength);
                	}
                    jcaOut.flush();
                    val = propHead.getProperty("request");
                    // The session ends after forwarding when close was requested or the process
                    // replied fatal-error; the event carries the reply's request value.
                    if (closeRequested || "fatal-error".equals(val) ) {
                        canal.waitFor();
                        if( manager.traceLevel>0 ) System.err.println("natif died        ["+getName()+"]");
                        canal = null;
                        evt = new ExternalSessionEvent(this, val);
                        manager.fire(evt);
                        return;
                    }
                } catch (IOException x) {
                	x.printStackTrace();
                    fatalErrorExt(extOut, x.toString());
                    return;
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
            x.printStackTrace();
        }
        // Reached when abort() cleared goOn or an unexpected exception left the loop, such as a
        // non-numeric length or an interrupted wait; the process is told to close and awaited.
        fatalErrorExt(extOut, "shut-down");
    }

    /**
     * Reads byte by byte, dropping carriage returns; each newline ends a line and two newlines in
     * a row end the header. Lines starting with '#' are skipped; otherwise the key is the text
     * before the first '=', trimmed, and the value is the rest, kept raw with no escape handling.
     * A line with no '=' or nothing after it stores nothing, e.g. "length=12" gives key "length",
     * value "12". End of stream before the empty line throws EOFException; after HEAD_MAX_LEN
     * bytes the keys parsed so far are returned.
     */
    Properties readHeader(InputStream in) throws IOException {
        Properties prop = new Properties();
        int val, i;
        boolean lastEol = false;
        byte line[] = new byte[HEAD_MAX_LEN];
        int lineOff = 0;
        int idx;
        int equal;

        for (i = 0; i < HEAD_MAX_LEN; i++) {
            val = in.read();
            if (val == -1) {
                throw new EOFException("corrupted header");
            } else if (val == 0x0a) {
                if (lastEol)
                    break;
                equal = 0;
                idx = 0;
                if( line[0]!='#' ) {
                	for( idx=0; line[idx]!='='&&idx<lineOff; idx++ ) {}
                	String key = new String(line,0,idx);
                    key = key.trim();
                    if( lineOff-idx-1>0 ) {
                        String value = new String(line,idx+1,lineOff-idx-1);
                        prop.put(key,value);
                    }
                }
                lineOff = 0;
                lastEol = true;
            } else if (val != 0x0d) {
                lastEol = false;
                line[lineOff++] = (byte)val;
            }
        }
        return prop;
    }

    /**
     * A missing or zero "length" returns 0 without reading; otherwise exactly that many bytes fill
     * the start of body, and a short stream throws EOFException. Integer.parseInt throws
     * NumberFormatException, not IOException, on a non-numeric length.
     */
    int readBody(InputStream in, Properties propHead) throws IOException {
        int len = 0;
        String val;

        val = propHead.getProperty("length");
        if (val != null) {
            len = Integer.parseInt(val);
        } else {
            return 0;
        }
        if (len == 0)
            return 0;
        if (len > body.length)
            body = new byte[len];
        for (int i = 0; i < len; i++) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException("incomplete body");
            } else {
                body[i] = (byte)b;
            }
        }
        return len;
    }

    /**
     * Reads hex text lines of up to 512 characters, skipping carriage returns, and has
     * HexaBytes.fromHexa decode each line into body at offset i; its return value advances i until
     * at least len bytes are counted. End of stream throws EOFException.
     */
    int readCanalBody(InputStream in, Properties propHead) throws IOException {
        int j,len = 0;
        String val;

        val = propHead.getProperty("length");
        if (val != null) {
            len = Integer.parseInt(val);
        } else {
            return 0;
        }

        if (len == 0)
            return 0;
        if (len > body.length)
            body = new byte[len];

        byte line[] = new byte[512];
        for (int i = 0; i < len; i+=HexaBytes.fromHexa(new String(line,0,j),body,i)) {
            for (j = 0; j < 512; j++) {
            	int ch = in.read();
                if (ch == -1) {
                    throw new EOFException("corrupted header");
                } else if (ch == 0x0a) {
                    break;
                } else if (ch == 0x0d) {
                	j--; // skip carriage returns
                } else {
                    line[j] = (byte)ch;
                }
            }
        }
        return len;
    }

    /**
     * Splits the body into 64-byte slices, each written as one hex line by HexaBytes.toHexa(from,
     * to); for len 150 that gives lines for bytes 0-63 and 64-127, then a last line for 128-149.
     */
    void writeCanalBody(OutputStream out, byte[] body, int len)
        throws IOException {
        int slices = len / 64;
        int rest = len % 64;
        int i, offset;
        String line;
        offset = 0;
        for (i = 0; i < slices; i++, offset+=64) {
        	line = HexaBytes.toHexa(body,offset,64+offset);
            out.write(line.getBytes());
            out.write(0x0a);
        }
        if (rest > 0) {
        	line = HexaBytes.toHexa(body,offset,rest+offset);
            out.write(line.getBytes());
            out.write(0x0a);
        }
        out.flush();
    }

    /**
     * Write errors are ignored so the manager is still notified with the reason.
     */
    void fatalErrorJca(OutputStream out, String reason) {
        Properties propHead;
        ExternalSessionEvent evt;

        propHead = new Properties();
        propHead.put("request", "fatal-error");
        propHead.put("reason", reason);
        try {
            writeHead(out, propHead);
            out.flush();
        } catch (Exception x) {}
        evt = new ExternalSessionEvent(this, reason);
        manager.fire(evt);
    }

    /**
     * Asks the native process to close, then blocks until it exits; if interrupted while waiting,
     * canal is left set and the event still fires.
     */
    void fatalErrorExt(OutputStream out, String reason) {
        Properties propHead;
        ExternalSessionEvent evt;

        propHead = new Properties();
        propHead.put("request", "close");
        try {
            writeHead(out, propHead);
            out.flush();
        } catch (Exception x) {}
        try {
            canal.waitFor(); // wait for the native process to end
            if( manager.traceLevel>0 ) System.err.println("natif died        ["+getName()+"]");
            canal = null;
        } catch (InterruptedException x) {}

        evt = new ExternalSessionEvent(this, reason);
        manager.fire(evt);
    }

    /**
     * Uses the same framing as the relay: stored properties, then an empty line.
     */
    void writeHead(OutputStream out, Properties prop) throws IOException {
        prop.store(out, null);
        out.write(0x0a);
        out.flush();
    }

    /**
     * Builds the program path as folder, base name, optional ".provider" and an operating-system
     * suffix, and also stores the started process in canal.
     */
    Process getCanal(String name, String provider, String cPath, String wd)
        throws IOException {
    	if( manager.traceLevel>0 ) System.err.println("search natif      ["+getName()+"] "+name+" provider:"+provider);
        StringBuffer exec = new StringBuffer();
        if (cPath != null) {
            exec.append(cPath).append(File.separatorChar);
        }
        
        String cname = name;
        for( int i=0;i<protos.length; i++ ) {
        	if( protos[i].equals(name) ) {
        		cname = execs[i];
        		break;
        	}
        }
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        String osVersion = System.getProperty("os.version");

        exec.append(cname);

        if( provider!=null && provider.trim().length()>0 ) {
        	exec.append('.').append(provider);
        }
        
        // For example, folder "/opt/bin", protocol "ibm-lu0", provider "abc" on Linux with arch
        // "x86" yields "/opt/bin/jcalu0.abc.linux.x86"; on Windows without provider it ends in
        // "jcalu0.exe". Other systems throw FileNotFoundException naming os.arch.
        if ("SunOS".equals(os)) {
            if ("sparc".equals(arch)) {
                exec.append(".sun.sparc");
            } else {
                exec.append(".sun.x86");
            }
        } else if (os.startsWith("Windows")) {
            exec.append(".exe");
        } else if ("AIX".equals(os)) {
            exec.append(".aix.power");
        } else if ("HP-UX".equals(os)) {
            exec.append(".hpux.parisc");
        } else if ("Linux".equals(os)) {
            if ("i386".equals(arch) || "x86".equals(arch)) {
                exec.append(".linux.x86");
            } else {
                exec.append(".linux.xxx");
            }
        } else {
            throw new FileNotFoundException(os+"."+arch);
        }
        if( manager.traceLevel>0 ) System.err.println("found natif       ["+getName()+"] "+exec+" work-dir "+wd);
        // only the native programs of the manager's own folder are run
        File folder = new File(manager.getPath()==null ? "." : manager.getPath()).getCanonicalFile();
        if( !folder.equals(new File(exec.toString()).getCanonicalFile().getParentFile()) ) {
            throw new FileNotFoundException(exec+" is not in "+folder);
        }
        // Without a working directory the process inherits this JVM's current directory.
        if( wd==null ) {
        	canal = Runtime.getRuntime().exec(exec.toString());
        } else {
        	canal = Runtime.getRuntime().exec(exec.toString(),null,new File(wd));
        }
        return canal;
    }

    /**
     * Closes the client input first and clears goOn so the relay in run stops, then closes the
     * remaining streams and the socket.
     */
    void abort() {
        try {
            jcaIn.close();
            jcaIn = null;
        } catch (Exception x) {
        }
        goOn = false;
        close();
    }

    /**
     * Closes each stream that is set and then the socket; the first exception skips the remaining
     * closes and is printed.
     */
    void close() {
        try {
            if (extIn != null)
                extIn.close();
            if (extOut != null)
                extOut.close();
            if (jcaIn != null)
                jcaIn.close();
            if (jcaOut != null)
                jcaOut.close();
            sock.close();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    String getType() {
    	return type;
    }
    
    /**
     * Remote IP address of the client, as text.
     */
    String getAddress() {
    	InetAddress addr = sock.getInetAddress();
    	return addr.getHostAddress();
    }
    
    /**
     * Milliseconds since construction; the int cast wraps after about 24.8 days.
     */
    int getAge() {
    	return (int)(System.currentTimeMillis()-startTime);
    }   
    
    public void finalize() throws Throwable {
            if( manager.traceLevel>0 )System.err.println("finalize           ["+getName()+"]");
    }
}

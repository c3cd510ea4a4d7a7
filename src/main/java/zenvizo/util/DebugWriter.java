package zenvizo.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A Writer to a debug file or to stderr
 *
 * Each write is flushed immediately. The debug level
 * is taken from the anchor of the URL.
 *
 */
public class DebugWriter extends Writer {
    /**
     * default is all
     */
    int level=511;
    /**
     * the writer 
     */
    Writer file;

    /**
     * an explicit stderr
     */
    boolean stderr;

    public DebugWriter(URLParser url, int instance) throws IOException {

	if (! url.getProtocol().equals("file")) {
	    throw new IOException(url.toString() + " not supported.");
	}

	try {
	    level = Integer.parseInt(url.getAnchor());
	} catch (Exception ignore) {
	}

	/** If we have it all turned off, we should not
	 *  generate the debug file at all...
	 */
	if (level <= 0) {
	    throw new IOException();
	}

	/**
	 * if you pass stderr it assumes it explicitly
	 */

	if ("stderr".equals(url.getFile())) {
	    file = new PrintWriter(System.err);
	    stderr = true;
	} else {
	    /**
	     * we add the zenvizo.base route if it is defined as property (and the
	     * path is relative). The property is read in a privileged block.
	     */
	    String zenvizoHome =
	    (String) AccessController.doPrivileged(
			new PrivilegedAction() {
			    public Object run() {
				return System.getProperty("zenvizo.base");
			    }
			}
			);

	    StringBuffer sb = new StringBuffer();
	    if (zenvizoHome != null) {
		String fn=url.getFile().replace('/', File.separatorChar);
		File dbg = new File(fn);
		if (!dbg.isAbsolute()) {
		    sb.append(zenvizoHome);
		    sb.append("/logs/");
		}
	    }

	    /** Use a $ at the end of the Path filename to indicate this
	     *  file should be appended. No $, no append,
	     * no scroll file
	     */
	    String s	= url.getFile();
	    if (s.endsWith("$")) {
		append = true;
		s=s.substring(0, s.length() - 1);
	    }
	    sb.append(s);

	    if (! "/dev/null".equals(url.getFile())) {
		if (instance >= 0) {
		    if (instance < 10) {
			sb.append("000");
		    } else if (instance < 100) {
			sb.append("00");
		    } else if (instance < 1000) {
			sb.append("0");
		    }
		}
		sb.append(Integer.toString(instance));
		sb.append("_dbg.xml");
	    }

	    fileName=sb.toString().replace('/', File.separatorChar);
	    try {
		file = (FileWriter) AccessController.doPrivileged(
			new PrivilegedExceptionAction() {
			public Object run() throws Exception {
			    return new
			    FileWriter(fileName, append);
			}
		    });
	    } catch (PrivilegedActionException pax) {
		throw (IOException) pax.getException();
	    }
	}
    }

    String fileName;
    boolean append = false;

    public void write(char[] cbuf, int off, int len) throws IOException {
	if (file != null) {
	    file.write(cbuf, off, len);
	    file.flush();
	}
    }

    public void flush() throws IOException {
	if (file != null) {
	    file.flush();
	}
    }

    public void close() throws IOException {
	if (file != null) {
	    // do not close, going back to sys.err...
	    if (!stderr) {
		file.close();
	    }
	}
    }

    public int getLevel() {
	return level;
    }
}

package zenvizo.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static debug and tracing methods
 *
 * This class provides a set of methods to write trace
 * information. This methods prepends the trace with a
 * timestamp and with the information of the Stack trace
 * to track down the location of th trace in the source code.
 *
 */
public class DebugTrace {
    /**
     * Turns on/off all tracing
     */
    static public boolean debugOn = true;
    /**
     * Turns on/off time traces only
     */
    static public boolean timeOn = true;

    /**
     * Default output
     */
    static PrintWriter out = new PrintWriter(System.err, true); // autoflush

    /**
     * Time stamper formatter
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");

    /** go back num lines in the stack trace past this method and its caller
     *  return a string like class_name.method_name(sourcefile.java:nnn),
     *  one tab-indented line per level
     */
    private static String currentMethodFileLine(int num) {
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    PrintStream out = new PrintStream(baos);
	    Throwable xx = new Throwable();
	    xx.printStackTrace(out);
	    BufferedReader reader = new BufferedReader(new StringReader(baos.toString()));
	    String line = null;
	    do {
		line = reader.readLine();
	    } while(-1 == line.indexOf("DebugTrace.currentMethodFileLine"));
	    line = reader.readLine();
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < num; i++) {
		line = reader.readLine();
		if (i > 0) sb.append('\t');
		sb.append(line.trim().substring(3)); 	// does::
					// at this.method(source.java:nn)
		if (i != (num - 1)) {
			sb.append(nl);		// more line
		}
	    }
	    return sb.toString();
	} catch(IOException ignore) {
	    ignore.printStackTrace();
	    return "unknown.Unknown.unknown(Unknown.java:666)";
	}
    }

    /**
     * trace the current callee method signature
     * @param full should trace the complete stack trace
     */
    public static synchronized void method(boolean full) {
	if (!debugOn) return;
	if (!full) {
	    method();
	} else {
	    out.print(Thread.currentThread().getName() + " ");
	    out.print(formatter.format(new Date()) + " ");
	    Throwable xx = new Throwable();
	    xx.printStackTrace(out);
	}
    }

    /**
     * trace the current callee method signature
     */
    public static synchronized void method() {
	method("", 1);
    }

    /**
     * trace the current callee method signature
     * @param num number of stack levels to trace
     */
    public static synchronized void method(int num) {

	if (!debugOn) return;

	out.print(Thread.currentThread().getName() + " ");
	out.print(formatter.format(new Date()) + " ");
	String s = currentMethodFileLine(num);
	int idx = s.indexOf('(');
	out.print(s.substring(0, idx));
	out.print("()");
	out.println(" at " + s.substring(idx));
	out.flush();
    }

    /**
     * trace the current callee method signature
     * @param s String parameter (seldom useful)
     */
    public static synchronized void method(String s) {
        method(s, 1);
    }

    /**
     * trace the current callee method signature
     * @param s String parameter (seldom useful)
     * @param num number of stack levels to trace
     */
    public static synchronized void method(String s, int num) {
	if (!debugOn) return;
	out.print(Thread.currentThread().getName() + " ");
	out.print(formatter.format(new Date()) + " ");
	String msg = getSource();
	int idx = msg.indexOf('(');
	out.print(msg.substring(0, idx));
	out.print('(' + s + ')');
	out.println(" at " + msg.substring(idx));
	out.flush();
    }

    private static String getSource() {
	String msg = null;
	// go through the StackTrace looking for
	// someone calling us...
	StackTraceElement[] stel = new Throwable().getStackTrace();
	for (int i = 0; i < stel.length; i++) {
	    msg = stel[i].toString();
	    if (msg.startsWith("zenvizo.util.DebugTrace")) {
		continue;
	    }
	    return msg;
	}
	return "unknown.Unknown.unknown(Unknown.java:888)";
    }

    private static String nl = System.getProperty("line.separator");

    /**
     * trace the message
     * @param msg the message
     */
    public static synchronized void trace(String msg) {
	if (!debugOn) return;
	out.print(Thread.currentThread().getName() + " ");
	out.print(formatter.format(new Date()) + " ");
	String s = currentMethodFileLine(1);
	int idx = s.indexOf('(');
	out.print(s.substring(0, idx));
	out.print("(), " + msg);
	out.println(", at " + s.substring(idx));
	out.flush();
    }

    /**
     * trace the message and the timestamp
     * only if timeOn is set
     * @param msg the message
     */
    public static synchronized void time(String msg) {

	if (!timeOn) return;

	out.print("TIME " + formatter.format(new Date()));
	out.print(" " + msg + "\t");
	out.println(Thread.currentThread().getName());
	out.flush();
    }

    /**
     * dump the stack trace. Stops at the first non-zenvizo method.
     * @param msg label put in the header of the stack trace string
     */
    public static String getZenvizoStack(String msg) {
	StackTraceElement[] stel;
	String className;

	StringBuffer sb = new StringBuffer("Stack for ");
	sb.append(msg).append(" ").append(Thread.currentThread());
	sb.append(" :").append(nl);

	stel = (new Exception()).getStackTrace();
	for (int i=0; i<stel.length; ++i) {
	    className = stel[i].getClassName();
	    if (!className.startsWith("zenvizo.")) {
		break;
	    }
	    sb.append("\tat : ").append(stel[i].toString()).append(nl);
	}
	return sb.toString();
    }
}

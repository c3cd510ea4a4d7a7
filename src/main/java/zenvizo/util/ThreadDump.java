package zenvizo.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dump all threads and their stack traces.
 * 
 */
public class ThreadDump {
	static short count;
	static SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

/**
 * Dump all thread states to a file dump-timeStamp.count.txt in the logs directory
 * under zenvizo.base, or in the local directory if zenvizo.base is not set
 */
public static void dump() {
AccessController.doPrivileged(
	new PrivilegedAction() {

  	public Object run() {
		try {
			ThreadMXBean thread = ManagementFactory.getThreadMXBean();
			ThreadInfo[] thInfo = thread.getThreadInfo(thread.getAllThreadIds(), 32);

			String base = System.getProperty("zenvizo.base");
			StringBuilder sb = null;
			if (base != null) {
				sb = new StringBuilder(base);
				sb.append(File.separatorChar).append("logs");
				sb.append(File.separatorChar).append("dump-");
			}
			else
    			sb = new StringBuilder("dump-");

			sb.append(format.format(new Date()));
			if (count == Short.MAX_VALUE)
				count = 0;
			sb.append('.');
			sb.append(count++);
			sb.append(".txt");

			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(sb.toString())));
			for (int i=0; i<thInfo.length; i++) {
    			if (thInfo[i] == null)
	    			continue;

    			out.println(thInfo[i].getThreadName() + " " + thInfo[i].getThreadId());

    			StackTraceElement[] ste = thInfo[i].getStackTrace();
    			if (ste == null) {
	    			out.println();
	    			continue;
    			}
    			for (int j=0; j<ste.length; j++)
	    			out.println("\t" + ste[j]);
    			out.println();
			}
			out.close();
		}
		catch (Throwable x) {x.printStackTrace(); }

		return null;
	}
	});
}

/**
 * Dump selected thread states to a file dump-timeStamp.count.txt in the logs directory
 * under zenvizo.base, or in the local directory if zenvizo.base is not set
 * @param filter is a prefix of thread names to skip like "zenvizo" for zenvizo, ora for
 *               Oracle, pool for driver pool...
 */
public static void dump(String filter) {
	if (filter != null)
		filter = filter.toLowerCase();
	try {
		ThreadMXBean thread = ManagementFactory.getThreadMXBean();
		ThreadInfo[] thInfo = thread.getThreadInfo(thread.getAllThreadIds(), 32);

		String base = System.getProperty("zenvizo.base");
		StringBuilder sb = null;
		if (base != null) {
			sb = new StringBuilder(base);
			sb.append(File.separatorChar).append("logs");
			sb.append(File.separatorChar).append("dump-");
		}
		else
			sb = new StringBuilder("dump-");

		sb.append(format.format(new Date()));
		if (count == Short.MAX_VALUE)
			count = 0;
		sb.append('.');
		sb.append(count++);
		sb.append(".txt");

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(sb.toString())));
		for (int i=0; i<thInfo.length; i++) {
			if (thInfo[i] == null)
				continue;
			if (filter != null) {
				String th = thInfo[i].getThreadName().toLowerCase();
				if (th.startsWith(filter))
					continue;
			}

			out.println(thInfo[i].getThreadName() + " " + thInfo[i].getThreadId());

			StackTraceElement[] ste = thInfo[i].getStackTrace();
			if (ste == null) {
				out.println();
				continue;
			}
			for (int j=0; j<ste.length; j++)
				out.println("\t" + ste[j]);
			out.println();
		}
		out.close();
	}
	catch (Throwable x) {x.printStackTrace(); }
}
}

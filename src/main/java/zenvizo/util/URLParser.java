/*
 * Splits a URL string into protocol, user, password, host, port, file, query, anchor and query
 * parameters, and rebuilds URL strings from those parts. The constructor checks the scheme against
 * the protocols table, then reads the authority for every scheme except file and java. Setters
 * replace single parts without re-parsing, and toString, getAccessPoint and getTarget build their
 * output from the current fields. A main method parses lines from standard input and prints each
 * part.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;

public class URLParser implements Serializable {
	String url;
	String proto;
	String host;
	String file;
	String query;
	String user;
	String password;
	/**
	 * -1 means no port was given; toString and getAccessPoint append the port only when it is
	 * greater than zero.
	 */
	int port=-1;
	String anchor;
	/**
	 * Stays null until at least one name=value pair is found, so callers must check for null.
	 */
	HashMap queryValues;
public URLParser(String s) throws MalformedURLException {
	int pos;
	url = s;
	pos = s.indexOf(':');
	if (pos <= 0)
		throw new MalformedURLException(url);
	String val = s.substring(0, pos);
	int j;
	for (j=0; j<protocols.length; j++) {
		if (protocols[j].equals(val)) {
			proto = protocols[j];
			break;
		}
	}	
	if (proto == null)
		throw new MalformedURLException("unknown protocol: " + val);

	val = s.substring(pos + 1);
	// file URLs skip host parsing entirely, and java URLs must not start with "//" and get no host
	// either; for both, everything after the colon goes to the path handling below.
	if (!proto.equals("file")) {
		if (proto.equals("java")) {
			if (val.startsWith("//"))
				throw new MalformedURLException(url);
		}
		else {
			// mailto has no leading "//"
			if (!proto.equals("mailto")) {
				if (!val.startsWith("//"))
					throw new MalformedURLException(url);
				val = val.substring(2);
			}
			if (val.length() == 0)
				throw new MalformedURLException(url);
			pos = val.indexOf('/');
			if (pos < 0) {
				host = val;
				val = null;
			}
			else {
				host = val.substring(0, pos);
				val = val.substring(pos + 1);
			}
			// Continuing the example, the user info is split off first (user "a", password "b"),
			// then host "h" and port 80.
			pos = host.indexOf('@');
			if (pos == 0)
				throw new MalformedURLException(url);
			if (pos > 0) {
				user = host.substring(0, pos);
				host = host.substring(pos+1);
				pos = user.indexOf(':');
				if (pos == 0)
					throw new MalformedURLException(url);
				if (pos > 0) {
					password = user.substring(pos+1);
					user = user.substring(0, pos);
				}
			}
			pos = host.indexOf(':');
			if (pos == 0)
				throw new MalformedURLException(url);
			if (pos > 0) {
				// A non-numeric port makes parseInt throw NumberFormatException, not
				// MalformedURLException.
				port = Integer.parseInt(host.substring(pos+1));
				host = host.substring(0, pos);
			}
			// With no path, file, query and anchor all stay null.
			if (val == null)
				return;
		}
	}
	pos = val.indexOf('?');
	if (pos >= 0) {
		file = val.substring(0,pos);
		query = val.substring(pos+1);
		val = query;
		// Pairs split on '&'; a pair with no '=' or with '=' first is skipped, and a repeated name
		// overwrites the earlier value. For "a=1&b=2" the loop stores a=1 and leaves "b=2" for the
		// step after it.
		while ((pos = val.indexOf('&')) > 0) {
			String str = val.substring(0,pos);
			val = val.substring(pos+1);
			if ((pos = str.indexOf('=')) <= 0)
				continue;
			if (queryValues == null)
				queryValues = new HashMap();
			queryValues.put(str.substring(0,pos), str.substring(pos+1));
		}
		if ((pos = val.indexOf('=')) > 0) {
			if (queryValues == null)
				queryValues = new HashMap();
			queryValues.put(val.substring(0,pos), val.substring(pos+1));
		}	
	}
	else {
		pos = val.indexOf('#');
		if (pos > 0) {
			file = val.substring(0,pos);
			anchor = val.substring(pos+1);
		}
		else
			file = val;
	}
}
public String toString() {
	// Writes "//" and a trailing '/' after the host for every scheme except file and java,
	// including mailto.
	StringBuffer sb = new StringBuffer(proto);
	sb.append(':');
	if (!"file".equals(proto) && !"java".equals(proto)) {
		sb.append("//");
		if (user != null) {
			sb.append(user);
			if (password != null)
				sb.append(':').append(password);
			sb.append('@');
		}
		sb.append(host);
		if (port > 0)
			sb.append(':').append(Integer.toString(port));
		sb.append('/');
	}
	if (file != null)
		sb.append(file);
	if (query != null)
		sb.append('?').append(query);
	if (anchor != null)
		sb.append('#').append(anchor);
	return sb.toString();
}
/**
 * The protocol is validated against the same table as the constructor; on failure proto is left
 * unchanged.
 */
public void setProtocol(String val) throws MalformedURLException {
	int j;
	String p = null;
	for (j=0; j<protocols.length; j++) {
		if (protocols[j].equals(val)) {
			p = protocols[j];
			break;
		}
	}
	if (p == null)
		throw new MalformedURLException("unknown protocol :"+val);
	proto = p;
}
public String getProtocol() {
	return proto;
}
public void setHost(String h) {
	host = h;
}
public String getHost() {
	return host;
}
/**
 * Only protocol, host and port, with no user info or path; unlike toString, java URLs get "//"
 * here too.
 */
public String getAccessPoint() {
	StringBuffer sb = new StringBuffer(proto);
	sb.append(':');
	if (!"file".equals(proto)) {
		sb.append("//");
		sb.append(host);
		if (port > 0)
			sb.append(':').append(Integer.toString(port));
		sb.append('/');
	}
	return sb.toString();
}
public void setPort(int p) {
	port = p;
}
public int getPort() {
	return port;
}
public void setFile(String f) {
	file = f;
}
public String getFile() {
	return file;
}
/**
 * Joins file and anchor with '#' and leaves out the query.
 */
public String getTarget() {
	if (anchor == null)
		return file;
	StringBuffer sb = new StringBuffer(file);
	sb.append('#');
	sb.append(anchor);
	return sb.toString();
}
public String getQuery() {
	return query;
}
public void setAnchor(String a) {
	anchor = a;
}
public String getAnchor() {
	return anchor;
}
public void setUser(String u) {
	user = u;
}
public String getUser() {
	return user;
}
public void setPassword(String p) {
	password = p;
}
public String getPassword() {
	return password;
}
public HashMap getQueryValues() {
	return queryValues;
}
/**
 * Returns null rather than an empty iterator when no pairs were parsed.
 */
public Iterator getParameterNames() {
	return queryValues == null ? null : queryValues.keySet().iterator();
}
public String getParameter(String name) {
	return (String)(queryValues == null ? null : queryValues.get(name));
}
public static void main(String argv[]) throws IOException {
	String line=null;
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	System.out.print("Url>");
	// Each line is parsed on its own until end of input; catching Throwable lets a bad line print
	// its stack trace and the prompt continue.
	while ((line = in.readLine()) != null) {
		try {
			URLParser au = new URLParser(line);
			System.err.println("URL:\t"+au.toString());
			System.err.println("Proto:\t"+au.getProtocol());
			System.err.println("Host:\t"+au.getHost());
			System.err.println("Port:\t"+au.getPort());
			System.err.println("User:\t"+au.getUser());
			System.err.println("Pass:\t"+au.getPassword());
			System.err.println("File:\t"+au.getFile());
			System.err.println("Query:\t"+au.getQuery());
			System.err.println("Anchor:\t"+au.getAnchor());
			if (au.getQueryValues() != null) {
				Iterator it = au.getQueryValues().keySet().iterator();
				while (it.hasNext()) {
					String s = (String)it.next();
					System.out.println("value:\t"+s+"="+au.getQueryValues().get(s));
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		System.out.print("Url>");
	}
}
/**
 * Matching uses equals, so schemes are case-sensitive and must appear here exactly.
 */
final static String[] protocols = {"rmi", "iiop", "tn3270", "tnvip", "telnet", "serial", "jdbc", "acp", "aap", "tcp", "https", "ftp", "http", "gopher", "mailto", "news", "nntp", "wais", "file", "prospero", "z39.50s", "z39.50r", "cid", "mid", "vemmi", "service", "imap", "nfs", "acap", "rtsp", "tip", "pop", "data", "pop3", "afs", "mailserver", "smb", "jbrmi", "jbiiop", "jbacp", "java"};
}

/*
 * Fetches a URL's content either into a file in a given directory or into a byte array. When the
 * URL carries user info, a URLAuthenticator with that user and password is installed as the
 * process-wide default Authenticator for the transfer and reset to null afterwards. That default
 * affects connections on every thread in the meantime. The overloads without a file name use the
 * last segment of the URL's file part.
 */
package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;

public class URLUtility {

public URLUtility() {

}

public static String SaveContent(String surl, String path) throws Exception {
	URL url =new URL(surl);
	return SaveContent(url, path);
}

public static String SaveContent(String surl, String path, String name) throws Exception {
	URL url =new URL(surl);
	return SaveContent(url, path, name);
}

public static String SaveContent(URL url, String path) throws Exception {
	String loc = url.getFile();
	int slash = loc.lastIndexOf("/");
	if (slash != -1)
		loc = loc.substring(slash+1);

	return SaveContent(url, path, loc);
}

public static String SaveContent(URL url, String path, String loc) throws Exception {
	Authenticator auth = null;
	if (url.getUserInfo() != null) {
		String user = url.getUserInfo();
		String pass = null;
		// User info is split at its first colon; without one the password is null.
		if (user.indexOf(':') != -1) {
      		pass = user.substring(user.indexOf(':') + 1);
      		user = user.substring(0,user.indexOf(':'));
		}
		auth = new URLAuthenticator(user, pass);
		Authenticator.setDefault(auth);
	}
	URLConnection connection = url.openConnection();
	InputStream input = connection.getInputStream();
	
	// Example: path a/b and name r.txt give a/b/r.txt with platform separators; an existing file
	// is overwritten, and this path is returned.
	String fileName = path.replace('/', File.separatorChar) + File.separator + loc;
	FileOutputStream out = new FileOutputStream(fileName);
	byte[] buff = new byte[8192];
	int sz = 0;
	
	try {
		while ((sz = input.read(buff)) > 0) {
			out.write(buff, 0, sz);
		}
	}	
	finally {
		try {
			out.close(); 
		}
		catch (Exception x) {}
		try {
			input.close();
		}
		catch (Exception x) {}
		// The default is cleared to null, not restored to any authenticator set earlier.
		if (auth != null)
			Authenticator.setDefault(null);
	}
	return fileName;
}

public static byte[] GetContent(String surl) throws Exception {
	URL url =new URL(surl);
	return GetContent(url);
}

public static byte[] GetContent(URL url) throws Exception {
	String loc = url.getFile();
	int slash = loc.lastIndexOf("/");
	if (slash != -1)
		loc = loc.substring(slash+1);

	Authenticator auth = null;
	if (url.getUserInfo() != null) {
		String user = url.getUserInfo();
		String pass = null;
		if (user.indexOf(':') != -1) {
      		pass = user.substring(user.indexOf(':') + 1);
      		user = user.substring(0,user.indexOf(':'));
		}
		auth = new URLAuthenticator(user, pass);
		Authenticator.setDefault(auth);
	}
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// If opening the connection fails, input is still null. The close below then throws
	// NullPointerException, which its catch swallows, so the original exception propagates.
	InputStream input = null;
	try {
		URLConnection connection = url.openConnection();
		input = connection.getInputStream();
		byte[] buff = new byte[8192];
		int sz = 0;
		
		while ((sz = input.read(buff)) > 0) {
			out.write(buff, 0, sz);
		}
	}
	finally {
		try {
			input.close();
		}
		catch (Exception x) {}
		if (auth != null)
			Authenticator.setDefault(null);
	}
	return out.toByteArray();
}

public static void main(String[] args) throws Exception {
	System.err.println(SaveContent(args[0], "."));
}
}

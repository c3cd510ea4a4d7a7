/*
 * Runs a session over HTTP. Each exchange opens a new URLConnection to the fixed URL and writes a
 * header naming the session: the service id, or else the padded "Open" request. It then sends data
 * through the service's session streams. Before a read, prepareConnection may reopen the
 * connection, checks the HTTP status and wraps the response body. The status code and reason text
 * parsed by isOk stay in code and message.
 */
package zenvizo.acp.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class HttpSession implements Serializable {
	URL url;
	/**
	 * Not serialized: after deserialization it is null, so isOk reports true and endConnection
	 * returns at once.
	 */
	transient URLConnection http = null;
	String sessionRequest;
	boolean zip = false;
	String message;
	int code = 200;
	
	HttpSession() {}
	
	/**
	 * Example: select "abc" gives "Open abc", 8 chars, padded with 8 spaces to 16; a select longer
	 * than 11 chars exceeds 16 and throws.
	 */
	HttpSession(String surl, String select) throws IOException {
		url = new URL(surl);
		StringBuffer sb = new StringBuffer("Open ");
		sb.append(select);
		int len = sb.length();
		if (len > 16) throw new MalformedURLException(select);
		// pad the request to 16 chars
		for (int i = 0, len2 = (16 - len); i < len2; ++i) {
			 sb.append(' ');
		}
		sessionRequest = sb.toString();
	}
	
	void openConnection(AplkService srv) throws IOException {
		http = url.openConnection();
		http.setUseCaches(false);
		http.setDoOutput(true);
		http.setDoInput(true);
		// Closes streams left from the previous exchange; inp is nulled so prepareConnection
		// fetches the new response.
		if (srv.sess.out != null) srv.sess.out.close();
		if (srv.sess.inp != null) {
			srv.sess.inp.close();
			srv.sess.inp = null;
		}
				
		// Bit 0x1000 of the service options picks the zip content type; nothing here resets zip
		// once set.
		if ((srv.options & 0x1000) == 0x1000) {
			zip = true;
			http.setRequestProperty("Content-type", "application/zip");
		} else {
			http.setRequestProperty("Content-type", "application/octet-stream");
		}

		srv.sess.out = new DataOutputStream(http.getOutputStream());
		String id = srv.getId();
		if (id != null) {
			// Ids up to 16 chars go out raw; longer ones get a space marker and a 16-bit length
			// first.
			if (id.length() > 16) { // long ID: marker byte then length
				srv.sess.out.writeByte(' ');
				srv.sess.out.writeShort((short)id.length());
			}
			srv.sess.out.writeBytes(id); // only chars < FF !
		} else srv.sess.out.writeBytes(sessionRequest);
	}

	void endConnection(AplkService srv) throws IOException {
		if (http == null) return;
		srv.sess.out.close();
		srv.sess.inp.close();
		srv.sess.out = null;
		srv.sess.inp = null;
		http = null;
	}
	
// verify connection is still in sync (or that first read is for current service)
	void prepareConnection(AplkService srv) throws IOException {
		// readBoolean consumes one byte; false means this exchange is over, so a new connection is
		// opened and its header flushed, leaving inp null for the next block.
		if ((srv.sess.inp != null) && !srv.sess.inp.readBoolean()) {
			openConnection(srv);
			srv.sess.out.flush();
		}
		if (srv.sess.inp == null) {
			if (!isOk()) throw new IOException(getMessage());		
			srv.sess.inp = new DataInputStream(http.getInputStream());
		}
	}
	
	boolean isOk() {
		if (http == null) return true;
		try {
			String hf = null;
			int i;
			// Example: status line "HTTP/1.1 404 Not Found" gives word "404", message "Not Found",
			// code 404, result false.
			for (i = 0; (hf = http.getHeaderField(i)) != null; ++i) {
				if (hf.startsWith("HTTP/")) {
					String word = null;
					int start = hf.indexOf(' ');
					start++;
					int end = hf.indexOf(' ', start);
					if (end < 0) word = hf.substring(start);
					else {
						word = hf.substring(start, end);
						message = hf.substring(end+1);
					}
					code = Integer.parseInt(word);
					return code == 200;
				}
			};
			// Headers without a status line count as failure; a parse error such as a non-numeric
			// code also yields false.
			if (i == 0) return true; // no header at all
			else return false;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Clears message first so an old reason text is not returned; result is null when the status
	 * is OK or has no reason text.
	 */
	String getMessage() {
		message = null;
		if (isOk()) return null;
		return message;
	}	
}

/*
 * Carries ACP traffic over HTTP: the constructor splits the configured address into a request URL
 * and a 16-character session request, openConnection starts a new request and writes that header,
 * prepareConnection checks the reply status and opens its input stream, and endConnection closes
 * both. The streams live in the owning AcpManagedConnection's out and inp fields, so each new
 * request replaces the streams that connection uses.
 */
package zenvizo.connector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import javax.resource.spi.CommException;

import zenvizo.util.URLParser;

class AcpHttpTunneling
implements Serializable
{
	AcpManagedConnection connection;
	URL url;
	transient URLConnection http = null;
	String sessionRequest;
	boolean zip = false;
	String message;
	int code = 200;
	
	AcpHttpTunneling(URLParser parsed, AcpManagedConnection mc)
	throws CommException
	{
		connection = mc;
		StringBuffer sb = new StringBuffer(parsed.getProtocol());
		sb.append("://");
		sb.append(parsed.getHost());
		int port = parsed.getPort();
		if (port > 0) sb.append(':').append(port);
		StringTokenizer st = new StringTokenizer(parsed.getFile(), "/");
		// The loop keeps the last token read: each token but the last becomes a path segment and
		// the last becomes the session name, so file "/app/svc" gives a URL ending in "/app" and
		// the name "svc".
		for (String tok=null;;)
		{
			if (st.hasMoreTokens()) tok = st.nextToken();
			if (st.hasMoreTokens())
			{
				sb.append('/');
				sb.append(tok);
			}
			else
			{
				if (tok == null) tok = "";
				// A final "AcpConverter" segment stays in the URL and leaves the session name
				// empty.
				if (tok.equals("AcpConverter"))
				{
					sb.append('/');
					sb.append(tok);
					tok = "";
				}
				String surl = sb.toString();
				try
				{
					url = new URL(surl);

					// session request: "Open <name>" padded to 16 characters
					sb = new StringBuffer("Open ");
					sb.append(tok);
					int len = sb.length();
					// Names over 11 characters push the length past 16 and are rejected as a
					// CommException; "svc" gives "Open svc" plus 8 spaces.
					if (len > 16) throw new MalformedURLException(tok);
					len = 16-len;
					for (int i=0; i<len; i++) sb.append(' ');
					sessionRequest = sb.toString();
				}
				catch (IOException iox)
				{
					CommException cox = new CommException("");
					cox.setLinkedException(iox);
					throw cox;
				}
				break;
			}
		}
	}
	
	void openConnection() throws CommException
	{
		try
		{
			http = url.openConnection();
			http.setUseCaches(false);
			http.setDoOutput(true);
			http.setDoInput(true);
			if (connection.out != null)
			{
				connection.out.close();
				connection.out = null;
			}
			if (connection.inp != null)
			{
				connection.inp.close();
				connection.inp = null;
			}
			if (connection.zip)
			{
				zip = true;
				http.setRequestProperty("Content-type", "application/zip");
			}
			else http.setRequestProperty("Content-type", "application/octet-stream");
			connection.out = new DataOutputStream(http.getOutputStream());
			if (connection.executionId != null)
			{
				// An execution id longer than 16 characters is preceded by a space byte and its
				// length as a short, so 20 characters give a space, 20, then the 20 bytes; shorter
				// ids are padded with spaces to 16.
				int lid = connection.executionId.length();
				if (lid > 16)
				{
					connection.out.writeByte(' ');
					connection.out.writeShort((short)lid);
				}
				connection.out.writeBytes(connection.executionId);
				for (int i=lid; i<16; i++) connection.out.writeByte(' ');
			}
			else connection.out.writeBytes(sessionRequest);
		}
		catch (IOException iox)
		{
			CommException cox = new CommException("");
			cox.setLinkedException(iox);
			throw cox;
		}
	}
	
	void endConnection() throws CommException
	{
		if (http == null) return;
		try
		{
			connection.out.close();
			connection.inp.close();
			connection.out = null;
			connection.inp = null;
			http = null;
		}
		catch (IOException iox)
		{
			CommException cox = new CommException("");
			cox.setLinkedException(iox);
			throw cox;
		}
	}
	
	void prepareConnection() throws CommException
	{
		try
		{
			// A false boolean read from the current reply starts a new request; because
			// openConnection clears inp, the block below then opens the new reply's stream.
			if (connection.inp != null && ! connection.inp.readBoolean())
			{
				openConnection();
				connection.out.flush();
			}
			if (connection.inp == null)
			{
				if (isOk()) connection.inp = new DataInputStream(http.getInputStream());
				else throw new IOException(getMessage());
			}
		}
		catch (IOException iox)
		{
			CommException cox = new CommException("");
			cox.setLinkedException(iox);
			throw cox;
		}
	}
	
	boolean isOk()
	{
		if (http == null) return true;
		try
		{
			String hf = null;
			int i;
			for (i=0; (hf=http.getHeaderField(i)) != null; i++)
			{
				if (hf.startsWith("HTTP/"))
				{
					String word = null;
					int start, end;
					// For "HTTP/1.1 404 Not Found" the code is 404 and message becomes "Not
					// Found"; only 200 counts as success.
					start=hf.indexOf(' '); start++;
					end=hf.indexOf(' ', start);
					if (end<0) word = hf.substring(start);
					else
					{
						word = hf.substring(start, end); end++;
						message = hf.substring(end);
					}
					code=Integer.parseInt(word);
					return code==200;
				}
			}
			if (i == 0) return true; //no header fields at all
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	String getMessage()
	{
		// Cleared first so a message from an earlier check cannot carry over; a status line with
		// no reason text yields null.
		message = null;
		if (isOk()) return null;
		return message;
	}
}

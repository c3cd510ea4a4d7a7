package zenvizo.acp.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import zenvizo.util.URLParser;

/**
 * A class representing a session with an APLink agent.
 */
final public class AplkSession extends AplkDef implements Serializable {
	/** Accepted client id values. */
	final static int []validClientId = {976307761, 976371520};

	protected int clientId = 976307761;
	
	public AplkSession() {};

	protected transient Socket sock;
	transient DataOutputStream out;
	transient DataInputStream inp;
	protected boolean used;
	protected boolean connected=false;
	protected short options;
	protected String name;
	protected String pass;
	protected String host;
	protected Locale  locale;
	/** @serial (find a way to skip !) */
	protected ResourceBundle ExText;
	HttpSession httpSession;
	/** The kind of APLink server. According to agent ID string when connecting.
	 */
	public String server;
	protected int port, to;

	/**
	 * Constructs an APLink session with an agent.
	 * @param url The address of the agent, example "acp://hostname:23897"
	 * @param aname User name for agents supporting authentication.
	 * @param apass User password.
	 * @exception java.io.IOException Problem with socket communication.
	 * @exception zenvizo.acp.client.AplkException APLink exception (for ex. bad user).
	 */
	public AplkSession(String url, String aname, String apass)
			throws IOException, AplkException {
		URLParser u = new URLParser(url);
		String proto = u.getProtocol();
		if ("http".equals(proto) || "https".equals(proto)) {
			if (aname == null) AplkError.throwErr("-401",(String)null,
					4, ExText);
			name = new String(aname);
			pass = new String(apass);
			StringBuffer sb = new StringBuffer(u.getAccessPoint());
			StringTokenizer st = new StringTokenizer(u.getFile(), "/");
			String tok = null;
			while (st.hasMoreTokens()) {
				tok = st.nextToken();
				if (st.hasMoreTokens()) {
					if (sb.charAt(sb.length() -1) != '/') sb.append('/');
					sb.append(tok);
				}
			}
			if (tok.equals("AcpConverter")) {
				sb.append('/').append(tok);
				tok = "";
			}
			setLocale(null);
			httpSession = new HttpSession(sb.toString(), tok);
		} else if ("acp".equals(proto)) {
			startSession(u.getHost(),u.getPort(),aname, apass, (Locale) null);
		} else throw new MalformedURLException(url);
	}

	/**
	 * Constructs an APLink session with an agent.
	 * @param ahost The address (DNS or IP) of the agent.
	 * @param aport The port on which the agent is listening.
	 * @param aname User name for agents supporting authentication.
	 * @param apass User password.
	 * @exception java.io.IOException Problem with socket communication.
	 * @exception zenvizo.acp.client.AplkException APLink exception (for ex. bad user).
	 */
	public AplkSession(String ahost, int aport,	String aname, String apass)
			throws IOException, AplkException {
		startSession(ahost, aport, aname, apass, (Locale) null);
	}

	/**
	 * Constructs an APLink session with an agent, with the specified 
	 * locale.
	 * @param ahost The address (DNS or IP) of the agent.
	 * @param aport The port on which the agent is listening.
	 * @param aname User name for agents supporting authentication.
	 * @param apass User password.
	 * @param aloc The locale for messages 
	 * @exception java.io.IOException Problem with socket communication.
	 * @exception zenvizo.acp.client.AplkException APLink exception (for ex. bad user).
	 * @see java.util.Locale java.util.Locale class for locale.
	 */
	public AplkSession(String ahost, int aport,	String aname, String apass, Locale aloc)
			throws IOException, AplkException {
		startSession(ahost, aport, aname, apass, aloc);
	}

	private void	startSession(String ahost, int aport,	String aname, String apass, Locale aloc)
			throws IOException, AplkException {

		int len;
		String val;
		byte []sign = new byte[6];
		setLocale(aloc); // must be first, exceptions might need it
		if ((aname == null)||(apass == null)) AplkError.throwErr("-401",(String)null,
				4, ExText);
		name = new String(aname);
		pass = new String(apass);
		used = false;
		host = new String(ahost);
		port = aport;

    sock = new Socket(ahost, aport);
		inp = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		sock.setSoTimeout(10000); // wait max 10 secondes for first service
		len = inp.read(sign);
		// verify the agent sign
		if (len == 6) {
		  val = new String(sign);
		  if (val.equals(new String("APL20\177"))) server="solvd2";
			else if (val.equals(new String("ADM20\177"))) server="api_adm";
			else if (val.equals(new String("CUS20\177"))) server="custom";
			else if (val.equals(new String("EAM20\177"))) server="eam_solvd";
			else if (val.equals(new String("JBP20\177"))) server="zenvizo";
			else if (val.equals(new String("ID\000\000\0\177"))) {
				inp.close(); out.close();
				AplkError.throwErr("-402",(String)null, 4, ExText);
			}
			connected=true;
			
		} else {
			inp.close(); out.close();
			AplkError.throwErr("-403",(String)null, 4, ExText);
		}
	}

	/** Set the default options for all services opened in a session.
	 * @see zenvizo.acp.client.AplkService#AplkService
	 */
	public synchronized void setOptions(int opt) {
		options = (short)opt;
	}

	protected synchronized void	setUsed(boolean how) throws AplkException {
		if ((how)&&(used)) AplkError.throwErr("-357",(String)null,
				3, ExText);
		used = how;
	}

	/**
	 * Set the locale for services opened with this session.
	 * <br> Example value : <code>new Locale("fr","FR")</code> for french.
	 * @param aloc locale for text exchange with server
	 */
	public synchronized void	setLocale(Locale aloc) {
		if (aloc != null)
			locale = (Locale) aloc.clone();
		else
			locale = Locale.US;
		ExText = ResourceBundle.getBundle(
				"zenvizo.acp.client.ExceptionBundle", locale);
	}

	/**
	 * Asks agent to close the session and frees the socket used.
	 */
	public void end() throws IOException {
		end(true);
	}

	protected synchronized void	end(boolean sendend) throws IOException {
		if (httpSession != null) {
			httpSession = null;
			connected = false;
			return;
		}
		int type = 835;
		byte []pad = {0,0};
		if (!connected) return;
		if (sendend) {
			out.writeInt(6);
			out.writeShort(1);
			out.writeShort(5);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(2);
			out.writeShort(type);
			out.write(pad,0,2);
			out.flush();
		}
		inp.close();
		out.close();
		connected=false;
	}

	/**
	 * Test if session is using http on non persistent (aka old ACP) protocol (no socket).
	 */

	public boolean isHttp() {
		return (httpSession != null);
	}

	/**
	 * Sets the client id; it must be one of the accepted values.
	 */
	public void setClientId(int id) {
		try {
			int i=0;
			while (id != validClientId[i]) {
				i++;
			}
			clientId = id;
		} catch (Throwable t) {
			throw new IllegalArgumentException();
		}
	}
	
	int getClientId() {
		return clientId;
	}

	protected void finalize() throws IOException, Throwable {
		end();
		super.finalize();
	}
	/**
	 * Apilink locales, only US and French.
	 */
	public final static Locale [] supportedLocales = {Locale.US, Locale.FRANCE};
}

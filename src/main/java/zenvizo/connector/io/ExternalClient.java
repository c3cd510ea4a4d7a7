package zenvizo.connector.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Properties;

import zenvizo.util.URLParser;

/**
 *
 * The class ExternalClient hides all the complexity of a connection to a
 * remote communication agent. This agent is responsible to manage output
 * and input communication buffers with a remote server called "External
 * Server". This remote server maintains its own connection with devices
 * or other servers.<p>
 * The ExternalClient connects to the remote agent to open a transport
 * channel as socket connection and to send the properties which define
 * additionaly the device or server connection. As soon as the remote
 * agent answers, the ExternalClient signs the end of the opening phase.
 * At that time, you can not use directly the socket but only the
 * client streams (methods getInputStream and getOutputStream) to hide the
 * different data packets.<p>
 *
 * Regarding the read method, you should know that in order to prevent
 * blocking situation, because of an unknown timeout, the reading
 * timeout is handled by the remote agent. The ExternalOuputStream uses the
 * writing timeout for the AcknowledgeOnWrite and the ExternalInputStream
 * applies the reading timeout to the read method.<p>
 * The communication between the input and output streams allows doing
 * preventive read in place of the AoW. You should keep in mind that you
 * have to read as soon as you send a message. In this case, the
 * read method is the only way to send the data request to the
 * remote agent.<p>
 * For example:<p><blockquote><pre>
 *   ExternalClient client = null; // must open before
 *   byte[] buff = new byte[10]; 
 *   out = client.getOutputStream();
 *   out.write(buff);
 *   ...
 *   byte[] buff = new byte[10];
 *   in = client.getInputStream();
 *   in.read(buff);
 * </pre></blockquote>
 *
 */
public class ExternalClient 
	implements StreamComm {
	
	String server;
	int port = 23111;
	
	Properties cnxProperties;
	
	int readTimeout = 60000;
	int writeTimeout = 10000;
	
	Socket socket;
	
	ExternalInputStream input;
	ExternalOutputStream output;
	
	PrintWriter dbgWriter = null;
	boolean _debug_ = false;
	
	int state = 0;
	static final int OPENING_STATE = 3;
	static final int CLOSED_STATE = 4;
	static final int BROKEN_STATE = 8;
	
	boolean hexaTrace = false;
	
	/**
	 * Create an instance of ExternalClient with default port 23111
	 */
	public ExternalClient() {
	}

	/**
	 * @see StreamComm#setURL(URLParser)
	 */
	public void setURL(URLParser parser) {
		server = parser.getHost();
		if (parser.getPort()>1024) {
			port = parser.getPort();
		}
	}

	/**
	 * @see StreamComm#setURL(String)
	 */
	public void setURL(String url) throws MalformedURLException {
		setURL(new URLParser(url));
	}

	/**
	 * sets separately the connection properties.
	 * 
	 * @param prop Properties list
	 */
	public void setProperties(Properties prop) {
		cnxProperties = prop;
	}
	
	Properties getProperties() {
		return cnxProperties;
	}

	/**
	 * @see StreamComm#setType(String)
	 */
	public void setType(String type) {
	}

	/**
	 * @see StreamComm#setDeviceName(String)
	 */
	public void setDeviceName(String name) {
	}
	
	/**
	 * @see StreamComm#getDeviceName()
	 */
	public String getDeviceName() {
		return null;
	}

	/**
	 * Try to open a connection to a remote agent that support the
	 * external communications.<p>
	 * The ExternalClient will open a socket to the remote agent and
	 * manage this socket as a server's socket connection. This means
	 * that you must carefully manage the open and the close operations.
	 *
	 * @see StreamComm#openConnection()
	 */
	public void openConnection() throws IOException {
		if (_debug_ && dbgWriter != null) {
			dbgWriter.println("<io-open>");
			dbgWriter.println("\t<server>"+server+"</server>");
			dbgWriter.println("\t<port>"+port+"</port>");
			
			Iterator it = cnxProperties.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				String val = cnxProperties.getProperty(key);
				dbgWriter.println("\t<"+key+">"+val+"</"+key+">");
			}
			dbgWriter.println("</io-open>");
			dbgWriter.flush();
		}
		
		socket = new Socket(server,port);
		output = new ExternalOutputStream(this,socket.getOutputStream());
		input = new ExternalInputStream(this,socket.getInputStream());
		
		if (_debug_ && dbgWriter != null) {
			input.setDebugWriter(dbgWriter);
			output.setDebugWriter(dbgWriter);
			
			input.setDebug(_debug_);
			output.setDebug(_debug_);
		}
		input.setReadTimeout(readTimeout);
		
		/**
		 * Send request for the opening of the Device or Server url
		 */
		StringBuffer sb = new StringBuffer("request=open\n");
		boolean hostSet = false;
		Iterator it = cnxProperties.keySet().iterator();
		while(it.hasNext()) {
			String key =(String)it.next();
			String val = cnxProperties.getProperty(key);
			if ("connectionURL".equals(key)) {
				hostSet = true;
				// the address of the remote device must be seen as rooted 
				key = "managerHost";
				val = getDotAddress(val);
			}
			val = val.trim();
			if (val.length()==0) {
				continue;
			}
			sb.append(key).append('=').append(val).append('\n');
		}
		/**
		 * Allows to connect the local host (Client) through the rooted loop back.
		 */
		sb.append("managerHost").append("=127.0.0.1").append('\n');
		try {
			output.write(sb.toString().getBytes());
			output.write(new byte[0],0,0);
			state = OPENING_STATE;
		} catch(IOException x) {
			x.printStackTrace();
			try {closeConnection();} catch (Exception cx) {}
			throw x;
		}
	}

	/**
	 * @see zenvizo.connector.io.StreamComm#closeConnection()
	 */
	public void closeConnection() throws IOException {
		if (_debug_ && dbgWriter != null) {
			dbgWriter.println("<io-close>"+server+":"+port+"</io-close>");
		}
		state = CLOSED_STATE;
		output.close(); output = null;
		input.close(); input = null;
		socket.close(); socket = null;
	}

	/**
	 * @see zenvizo.connector.io.StreamComm#getInputStream()
	 */
	public InputStream getInputStream() {
		return input;
	}

	/**
	 * @see zenvizo.connector.io.StreamComm#getOutputStream()
	 */
	public OutputStream getOutputStream() {
		return output;
	}

	/**
	 * @see zenvizo.connector.io.StreamComm#setReadTo(int)
	 */
	public void setReadTo(int timeout) {
		readTimeout = timeout;
		try {
			input.setReadTimeout(timeout);
		} catch(NullPointerException nex) {}
	}

	/**
	 * @see zenvizo.connector.io.StreamComm#getReadTo()
	 */
	public int getReadTo() {
		return readTimeout;
	}

	public void setWriteTo(int timeout) {
		writeTimeout = timeout;
	}
	
	public int getWriteTo() {
		return writeTimeout;
	}

	/**
	 * @see zenvizo.connector.io.StreamComm#setReadSpacing(int)
	 */
	public void setReadSpacing(int timeout) {
	}

	/**
	 * @see zenvizo.connector.io.StreamComm#getReadSpacing()
	 */
	public int getReadSpacing() {
		return 0;
	}

	/**
	 * Set the communication state
	 * 
	 * @param newState new stage
	 */
	public void setState(int newState) {
		state = newState;
	}
	
	/**
	 * Get the state of the communication
	 * 
	 * @return communication state
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * Get the socket attached to this communication.
	 * 
	 * @return the socket
	 */
	Socket getSocket() {
		return socket;
	}

	/**
	 * @see StreamComm#setDebugWriter(PrintWriter)
	 */
	public void setDebugWriter(PrintWriter ps) {
		if (ps != null)
			try {
				input.setDebugWriter(ps);
				output.setDebugWriter(ps);
			} catch (NullPointerException nx) {}
		dbgWriter = ps;
	}

	/**
	 * @see StreamComm#setDebug(boolean)
	 */
	public void setDebug(boolean debug) {
		try {
			input.setDebug(debug);
			output.setDebug(debug);
		} catch (NullPointerException nx) {}
		_debug_ = debug;
	}
	
	/**
	 * returns the data content of the acknowledge packet.
	 * 
	 * @return array of bytes
	 */
	public byte[] getAckData() {
		return output.getAckData();
	}
	
	/**
	 * returns the header of the acknowledge packet.
	 * 
	 * @return properties which define the header
	 */
	public Properties getAckHeader() {
		return output.getAckHeader();
	}
	
	/**
	 * tell that the connection has failed and doesn't work anymore
	 * 
	 * @return flag tells whether there is a fault in the connection
	 */
	public boolean isFaulted() {
		if (output == null)
			return true;
		return output.getFaulted();
	}
	
	/**
	 * returns always a dot address from a URL.
	 * 
	 * @param url internet adress
	 * @return the DOT address of the URL
	 */
	static public String getDotAddress(String url) {
		if (url != null) try {
			return getDotAddress(new URLParser(url));
		} catch(Exception x) {
			return "127.0.0.1";
		}
		return "127.0.0.1";
	}

	/**
	 * returns always a dot address from a parsed URL.
	 * 
	 * @param parsed parsed URL
	 * @return DOT address of a parsed URL
	 */
	static public String getDotAddress(URLParser parsed) {
		String host;
		if (parsed != null) {
			host = parsed.getHost();
		} else {
			return "127.0.0.1";
		}
		InetAddress addr;
		try {
			addr = InetAddress.getByName(host);
			if ("127.0.0.1".equals(addr.getHostAddress()))
				return "127.0.0.1";
			if (addr.equals(InetAddress.getLocalHost()))
				return "127.0.0.1";
			return addr.getHostAddress();
		} catch(Exception x) {
			return "127.0.0.1";
		}
	}
}

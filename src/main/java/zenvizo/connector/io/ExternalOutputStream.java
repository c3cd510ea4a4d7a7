package zenvizo.connector.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.util.Properties;

import zenvizo.util.BinaryTrace;

/**
 * Defines external output. To get an instance of this call ExternalClient.getOutputStream()
 * It will be possible to:
 * - open a connection with a device a device or a server through an external
 * -- agent
 * - write the data
 * - forward the data to the server so that it will be sent on the device connection
 * - read the data
 * - close the connection
 * The loop between this class and the ExternalInputStream is very low,
 * it means that you have to be very careful about your position between read and write.
 * If not you will get a catched eo exception. 
 * 
 */
public class ExternalOutputStream extends FilterOutputStream {
	
	static final int BUFF_SIZE = 1024;
	
	ExternalClient externalClient;
	
	BufferedOutputStream bufout;
	
	InputStream input;
	
	boolean header;
	boolean closed;
	
	boolean faulted=false;
	
	PrintWriter dbgWriter;
	boolean _debug_=false;
	
	byte[] buff = new byte[BUFF_SIZE];
	
	byte[] ackData;
	Properties ackHeader;
	
	/**
	 * Initialises a new instance of the IO external output stream. You should not need
	 * to use this method because you get a new instance with ExternalClient.getOutputStream().
	 * 
	 * @param client the client 
	 * @param out the OutputStream
	 */
	ExternalOutputStream(ExternalClient client, OutputStream out) {
		super(out);
		bufout = new BufferedOutputStream(out);
		externalClient = client;
	}
	
	/**
	 * Add debug variable and methods if we want to.
	 * 
	 * @param ps print writer
	 */
	void setDebugWriter(PrintWriter ps) {
		dbgWriter = ps;
	}
	
	/**
	 * Debug flag.
	 * 
	 * @param debug
	 */
	void setDebug(boolean debug) {
		_debug_ = debug;
	}

	/**
	 * Write request to transfer a row of one-byte. Exactly the same like .write(byte[] b, int off, int len),
	 * but for one [BYTE].
	 * 
	 * @param b stands for the one-byte that can be transferer
	 */	
	public void write(int b) throws IOException {
		buff[0] = (byte)b;
		write(buff, 0, 1);
	}
	
	/**
	 * Write request to transfer an array of bytes on the server side.
	 * 
	 * @param b Array of one byte
	 * @param off Offset in the byte array
	 * @param len Length of the byte array
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		ackData = null;
		if (b == null || b.length == 0 || len == 0) {
			if (_debug_ && dbgWriter != null) {
				dbgWriter.println("<io-write length=0 header="+header+"/>");
			}
			header = false;
			bufout.flush();
			readAck();
		} else {
			bufout.write(b, off, len);// bufout is not a simple FilterOuputStream but a BufferedOuputStream
			if (_debug_ && dbgWriter != null) {
				dbgWriter.println("<io-write length="+len+" header="+header+">");
				if (!header)
					dbgWriter.print(new String(b,off,len));
				else
					dbgWriter.print(BinaryTrace.trace(b,off,len,externalClient.hexaTrace));
				dbgWriter.println("</io-write>");
				dbgWriter.flush();
			}
			if (header) {
				// no more than one single packet is being sent
				header = false;
				bufout.flush();
				readAck();
			} else {
				// the header was written; the next write carries the data packet
				bufout.write('\n');
				header = true;
			}
		}
	}
		 
	/**
	 * Should write and close, two in one!
	 */
	public void close(byte[] b, int off, int len) throws IOException {
		if (closed) return;
		
		closed = true;
		
		if (faulted == false) {
			bufout.write(b, off, len);// bufout is not a simple FilterOuputStream but a BufferedOuputStream
			bufout.flush();
			try {
				readAck();
			} catch(ExternalException x) {
				if (!"closed".equals(x.getMessage())) {
					throw x;// the reason will not be on plural but either a closed or broken connection
				}
			} finally {
				super.close();
			}
		} else {
			super.close();
		}
	}

	/**
	 * Writes and closes output stream. Sends close sequence request to the connection manager.
	 * 
	 */
	public void close() throws IOException {
		if (closed) return;
		
		closed = true;
		
		if (_debug_ && dbgWriter != null) {
			dbgWriter.println("<io-close-request>");
			dbgWriter.print("request=close\n\n");
			dbgWriter.println("</io-close-request>");
		}

		/*
			The request is directly written instead of using write method.
			This prevents going into a loop.
		*/
		bufout.write("request=close\n\n".getBytes());
		bufout.flush();
		
		if (faulted == false) {
			try {
				readAck();
			} catch(ExternalException x) {
				if (!"closed".equals(x.getMessage())) {
					throw x;// the reason will not be on plural but either a closed or broken connection
				}
			} catch(IOException x) {
				x.printStackTrace();
				throw x;
			} catch(RuntimeException x) {
				x.printStackTrace();
				throw x;
			} finally {
				super.close();
			}
		} else {
			super.close();
		}
	}
	
	/**
	 * Reads the acknowledge packet from the remote agent using the write timeout,
	 * keeps its header and optional data, and updates the client state.
	 * 
	 * @exception IOException exception during reading
	 */
	void readAck() throws IOException {
		if (input == null) {
			input = externalClient.getInputStream();
		}
		
		int to = externalClient.getReadTo();
		int len=0;
		
		boolean realDebug = ((ExternalInputStream)input).getDebug();
		try {
			externalClient.setReadTo(externalClient.getWriteTo());
			externalClient.getSocket().setSoTimeout(externalClient.getWriteTo()*2);
			((ExternalInputStream)input).setDebug(false);
			len = ((ExternalInputStream)input).readHeader(buff, 0, buff.length);
			if (_debug_ && dbgWriter != null) {
				dbgWriter.println("<io-read-ack>");
				dbgWriter.print(new String(buff, 0, len));
				dbgWriter.println("</io-read-ack>");
			}
			
		} catch(SocketTimeoutException x) {
			x.printStackTrace();
			((ExternalInputStream)input).abort();
		} finally {
			externalClient.setReadTo(to);
			externalClient.getSocket().setSoTimeout(0);
			((ExternalInputStream)input).setDebug(realDebug);
		}
				
		ByteArrayInputStream ais = 
			new ByteArrayInputStream(buff, 0, len);
		ackHeader = new Properties();
		ackHeader.load(ais);

		String reqs = ackHeader.getProperty("request");
		if (reqs != null && !"ok".equals(reqs)&&!"control".equals(reqs)) {
			if ("fatal-error".equals(reqs) || "closed".equals(reqs)) {
				setFaulted(true);
			}
			String reason = ackHeader.getProperty("reason");
			if (reason != null) throw new ExternalException(reqs, reason);
			throw new ExternalException(reqs);
		}
		String length = ackHeader.getProperty("length");
		if (length != null) {
			len = Integer.parseInt(length);
			if (len < 0) {
				throw new ExternalException("length", length);
			}
			ackData = readAckData((ExternalInputStream)input, len);
		}
		
		String ctrl = ackHeader.getProperty("control");
		String comm = ackHeader.getProperty("comm");
		if (comm != null) {
			if ("send".equals(comm)) {
				externalClient.setState(ExternalClient.OPENING_STATE-1);
			} else if ("receive".equals(comm)) {
				externalClient.setState(ExternalClient.OPENING_STATE-2);
			} else if ("send_receive".equals(comm)) {
				externalClient.setState(ExternalClient.OPENING_STATE);
			} else if ("closed".equals(comm)) {
				externalClient.setState(ExternalClient.CLOSED_STATE);
			} else if ("broken".equals(comm)) {
				externalClient.setState(ExternalClient.BROKEN_STATE);
			}
		} else if ("confirm-request".equals(ctrl)) {
			externalClient.setState(ExternalClient.OPENING_STATE-1);
		} else {
			externalClient.setState(ExternalClient.OPENING_STATE-2);
		}
	}
	
	private byte[] readAckData(ExternalInputStream in, int len) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, BUFF_SIZE));
		byte[] chunk = new byte[BUFF_SIZE];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readBody(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
	
	byte[] getAckData() {
		return ackData;
	}
	
	OutputStream getOutput() {
		return bufout;
	}
	
	void setFaulted(boolean value) {
		faulted = value;
	}
	
	boolean getFaulted() {
		return faulted;
	}
	
	public StreamComm getClient() {
		return externalClient;
	}
	
	public Properties getAckHeader() {
		return ackHeader;
	}
}

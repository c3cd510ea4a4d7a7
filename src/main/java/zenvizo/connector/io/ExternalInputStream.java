package zenvizo.connector.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

import zenvizo.util.BinaryTrace;

/**
 * Define external input. To get an instance of this call ExternalClient.getInputStream()
 * It will be possible to:<p>
 * <ul>
 * 		<li>open a connection with a device or a server through an external</li>
 * 			<ul>
 * 				<li>agent</li>
 * 			</ul>
 * 			<ul>
 * 				<li>agent, it will return an instance of this class</li>
 * 			</ul>
 * 		<li>read the data</li>
 * 		<li>consume the data  </li>
 * 		<li>forward the data to the server so that it is consumed on the server side</li>
 * 		<li>close the connection</li>
 * </ul>
 * 
 */
public class ExternalInputStream extends FilterInputStream {
	
	ExternalClient externalClient;
	
	Socket socket;
	
	boolean header = false;
	
	int avail;
	
	PrintWriter dbgWriter;
	boolean _debug_=false;
	
	boolean lastEol;
	
	int defaultTo;
	
	long beginTime;
	int consumedTime;
	
	BufferedInputStream bufin;
	
	OutputStream output;
	
	/**
	 * Intialises a new instance of the external input stream. Power user or debug feature if you prefer.
	 * 
	 * @param client the client
	 * @param in the input stream 
	 * @throws IOException
	 */
	ExternalInputStream(ExternalClient client, InputStream in) throws IOException {
		super(in);
		bufin = new BufferedInputStream(in);
		avail = 0;
		externalClient = client;
		socket = externalClient.getSocket();
	}
	
	/**
	 * returns the number of bytes which can be consumed
	 * 
	 * @return number of bytes
	 */
	public int available() throws IOException {
		return avail;
	}
	
	void setDebugWriter(PrintWriter ps) {
		dbgWriter = ps;
	}
	
	void setDebug(boolean debug) {
		_debug_ = debug;
	}
	
	boolean getDebug() {
		return _debug_;
	}
	
	void setReadTimeout(int timeout) {
		defaultTo = timeout;
	}

	/**
	 * Single byte reads are not supported; use read(byte[] b, int off, int len).
	 * 
	 * @throws InterruptedIOException when we have reached a timeout on operation
	 * @throws IOException always, the operation is unsupported
	 */	
	public int read() throws InterruptedIOException, IOException {
		throw new ExternalException("operation=unsupported");
	}
	
	/**
	 * Reads everything user delivered from stream and throw it on the destination stream.
	 * The first time, the behaviour is special. It lets us either receive the header
	 * from the server or the data.
	 * 
	 * @param b Destination byte[]
	 * @param off Offset on the byte[] b
	 * @param len Maximum amount of data read by order
	 * @return the number of actually read bytes 
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int i = 0;
		
		if (header) {
			// after we read a header, it happens that we need to read in order to know if the answer was ok.
			// when the header has already started to be read, we therefore will use the current time out.
			;
		} else {
			consumedTime = 0;
		}
		
		if (_debug_ && dbgWriter != null) {
			dbgWriter.println("<io-read-called timeout="+(defaultTo-consumedTime)+" header="+header+" length="+len+"</io-read-called>");
			dbgWriter.flush();
		}
		
		beginTime = System.currentTimeMillis();
		
		if (!header) {
			writeRequest();
			socket.setSoTimeout(defaultTo*2);
			try {
				i = readHeader(b, off, len);
			} catch(SocketTimeoutException x) {
				abort();
			}
			header = true;
			return i;
		} else {
			header = false;
			try {
				i = readBody(b, off, len);
			} catch(EOFException x) {
				if (_debug_ && dbgWriter != null) {
					dbgWriter.println(
						"<io-read duration="+(int)(System.currentTimeMillis()-beginTime)
						+"reason=EOF>"
						+BinaryTrace.trace(b,off,len,externalClient.hexaTrace)
						+"</io-read>"
						);
					dbgWriter.flush();
				}
				throw x;
			}
		}
		if (_debug_ && dbgWriter != null) {
			dbgWriter.println(
				"<io-read length="+i+" duration="+(int)(System.currentTimeMillis()-beginTime)+">"
				+BinaryTrace.trace(b,off,i,externalClient.hexaTrace)
				+"</io-read>"
				);
			dbgWriter.flush();
		}
		return i;
	}
	
	/**
	 * Send read request to the server. It is called process asynchronous mode:
	 * Ask first, get after. This can be very long time after.
	 *
	 */
	void writeRequest() throws IOException {
		if (output == null) {
			output = ((ExternalOutputStream)externalClient.getOutputStream()).getOutput();
		}
		StringBuffer sb = new StringBuffer("request=receive\ntimeout=");
		sb.append(Integer.toString(defaultTo)).append("\n\n");
		if (_debug_ && dbgWriter != null) {
			dbgWriter.println("<io-receive-request>");
			dbgWriter.print(sb.toString());
			dbgWriter.println("</io-receive-request>");
			dbgWriter.flush();
		}
		output.write(sb.toString().getBytes());
		output.flush();
	}
	
	/**
	 * Send a abort ack to external server. Usualy done, when the other one need to be stoped! 
	 *
	 */
	void abort() throws IOException {
		if (output == null) {
			output = ((ExternalOutputStream)externalClient.getOutputStream()).getOutput();
		}
		if (_debug_ && dbgWriter != null) {
			dbgWriter.println("<io-abort>");
			dbgWriter.print("request=abort\n\n");
			dbgWriter.println("</io-abort>");
			dbgWriter.flush();
		}
		output.write("request=abort\n\n".getBytes());
		output.flush();
		throw new ExternalException("abort", "no answer");
	}
	
	/**
	 * Get input stream for response.
	 * 
	 * @return InputStream responce input stream
	 */
	InputStream getInput() {
		return bufin;
	}
		
	/**
	 * Read header element from the client
	 * 
	 * @param b Byte array where stream should put everything it reads
	 * @param off Offset where to begin in the byte array storage
	 * @param len Maximum data read buffer
	 * @return the amount of bytes read, exception on failure
	 */
	int readHeader(byte[] b, int off, int len)
		throws IOException {
		int i=0;
		int val;
		
		while(i<len) {
			val = bufin.read();
			if (val == -1) {
				consumedTime = (int)(System.currentTimeMillis()-beginTime);
				if (_debug_ && dbgWriter != null) {
					dbgWriter.println(
						"<io-read length="+i+" duration="+consumedTime+" reason=EOF>"
						+new String(b,off,i)
						+"</io-read>"
						);
					dbgWriter.flush();
				}
				externalClient.setState(ExternalClient.BROKEN_STATE);
				throw new EOFException(Integer.toString(i));
			} else if (val == 10) {
				if (lastEol) {
					// two consecutive line feeds (an empty line) mark the end of the header
					consumedTime = (int)(System.currentTimeMillis()-beginTime);
					if (_debug_ && dbgWriter != null) {
						dbgWriter.println(
							"<io-read length="+i+" duration="+consumedTime+">"
							+new String(b,off,i)
							+"</io-read>"
							);
						dbgWriter.flush();
					}
					processHeader(b, off, i);
					return i;
				}
				lastEol = true;
				b[off+i] = (byte)val;
				i++;					
			} else if (val == 13) {
				;
			} else {
				lastEol = false;
				b[off+i] = (byte)val;
				i++;
			}
		}
		consumedTime = (int)(System.currentTimeMillis()-beginTime);
		if (_debug_ && dbgWriter != null) {
			dbgWriter.println(
				"<io-read length="+i+" duration="+consumedTime+" reason=bufferTooSmall>"
				+new String(b,off,i)
				+"</io-read>"
				);
			dbgWriter.flush();
		}
		throw new IndexOutOfBoundsException(Integer.toString(i));
	}
		
	/**
	 * Read body of a bynary element. If EOF occurs before len bytes are read,
	 * an EOFException carrying the number of bytes read is thrown.
	 * 
	 * @param b Byte array where stream should put everything it reads
	 * @param off Offset where to begin in the byte array storage
	 * @param len maximum data read buffer
	 * @return amount of bytes read, exception on failure
	 */
	int readBody(byte[] b, int off, int len)
		throws IOException {
		int i;
		int val;
		
		socket.setSoTimeout(0);
		
		consumedTime = 0;
		
		for(i=0;i<len;i++) {
			val = bufin.read();
			if (val == -1) {
				externalClient.setState(ExternalClient.BROKEN_STATE);
				throw new EOFException(Integer.toString(i));
			} else {
				b[off+i] = (byte)val;
			}
		}
		return i;
	}
	
	/**
	 * Read and process impact on streams
	 * 
	 * @param b Byte array where stream should put everything it reads
	 * @param off Offset where to begin in the byte array storage
	 * @param len Maximum data length read
	 * @throws ExternalException unable to read data. 
	 * @throws IOException Unable to read data (some unknown reasons).
	 */
	void processHeader(byte[] b, int off, int len)
		throws IOException {
		ByteArrayInputStream bis =
			new ByteArrayInputStream(b, off, len);
		Properties prop = new Properties();
		prop.load(bis);
		String val = prop.getProperty("request");
		// define a new exception or state
		if ("fatal-error".equals(val)) {
			ExternalOutputStream z = (ExternalOutputStream)externalClient.getOutputStream();
			z.setFaulted(true);
			String reason = prop.getProperty("reason");
			if (reason != null)
				throw new ExternalException(val, reason);
			throw new ExternalException(val);
		}
		if ("timedout".equals(val)) {
			throw new InterruptedIOException("timedout");
		}
		val = prop.getProperty("comm");
		if (val != null) {
			if ("send".equals(val)) {
				externalClient.setState(ExternalClient.OPENING_STATE-1);
			} else if ("receive".equals(val)) {
				externalClient.setState(ExternalClient.OPENING_STATE-2);
			} else if ("send_receive".equals(val)) {
				externalClient.setState(ExternalClient.OPENING_STATE);
			} else if ("closed".equals(val)) {
				ExternalOutputStream z = (ExternalOutputStream)externalClient.getOutputStream();
				z.setFaulted(true);
			}
		} else {
			externalClient.setState(ExternalClient.OPENING_STATE);
		}
	}
}

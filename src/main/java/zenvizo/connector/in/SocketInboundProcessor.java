package zenvizo.connector.in;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Date;
import java.util.Iterator;

import javax.resource.spi.endpoint.MessageEndpoint;

import zenvizo.connector.cci.RequestReply;
import zenvizo.util.StringUtility;

/**
 * This class handles the input flow for a socket connection. One processor is created for each client connection
 * accepted by the listener. It reads from the channel until a message is ready, invokes the application via the
 * MessageEndpoint and sends the reply back to the client.
 */
public class SocketInboundProcessor extends AbstractInboundProcessor {
	static final int BUF_SIZE = 8192;
	SocketListener listener;
	SocketResourceAdapter resAdapt;
	SocketActivationSpec activSpec;
	SocketChannel channel;
	int readSpacing, defaultReadTo;
	int maxExchanges = 0;
	ReadyMessage[] readyMessage;
	byte lastRead[];
	Selector selector;
	boolean isRunning;
		
	SocketInboundProcessor(SocketListener s, SocketChannel ch, MessageEndpoint endpoint, SocketActivationSpec spec) throws Exception {
		super(s.getResourceAdapter(), spec, endpoint);
		listener = s;
		resAdapt = s.getResourceAdapter();
		if (ch == null) return;
		activSpec = spec;
		channel = ch;
		
		selector = SelectorProvider.provider().openSelector();
		channel.configureBlocking(false);
		channel.register(selector, SelectionKey.OP_READ);
		
		readyMessage = activSpec.getReadyMessage();
		readSpacing = activSpec.getReadSpacing();
		defaultReadTo = activSpec.getDefaultReadTo();
		maxExchanges = activSpec.getMaxExchanges();
		key = activSpec.getKey();
		domType = "record".equals(activSpec.getRecordType());
		setLogRecordName("connector-inbound.start-processing"); 
		addLogEntry("type", this.getClass().getName());
		addLogEntry("resource-adapter", resAdapt.toString());
		addLogEntry("local-endpoint", channel.socket().getLocalSocketAddress().toString());
		addLogEntry("remote-endpoint", channel.socket().getRemoteSocketAddress().toString());
		addLogEntry("id", Integer.toString(hashCode(), 16));
	}
		
	public void run() {  
		isRunning = true;
		ByteBuffer buffer = ByteBuffer.allocate(BUF_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream(BUF_SIZE);
		boolean mustRead = activSpec.getReceiveFirst().booleanValue();
		boolean skipFirstRead = !mustRead;
		if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" ReceiveFirst "+activSpec.getReceiveFirst().booleanValue());
		for (int loops = 0; isRunning() && (maxExchanges <= 0 || loops<maxExchanges); loops++) {
			boolean initialRead = true;
			MessageTopology msgOk = null;
			out.reset();
			byte[] outArray = null;
			try {
				// obtention de la license eventuelle sur le socket
				if (licenseString == null) {
					licenseString = resAdapt.getLicenseClient().request(10000);
				}
				int timeout = defaultReadTo;
				long begin = System.currentTimeMillis();
				
				do {
					/* 
					 * check resident data from the previous while 
					 */
					buffer.clear(); // Buffer.clear = reset
					if (lastRead != null) {
						mustRead = false;
						int copyLen = lastRead.length;
						if (lastRead.length > BUF_SIZE) copyLen = BUF_SIZE;
						out.write(lastRead, 0, copyLen);
						if (lastRead.length > BUF_SIZE) {
							byte[] newBa = new byte[lastRead.length-BUF_SIZE];
							System.arraycopy(lastRead, BUF_SIZE, newBa, 0, lastRead.length-BUF_SIZE);
							lastRead = newBa;
						}
						else lastRead = null;
					}
					
					if (mustRead) {
						/* 
						 * wait until the channel is readable or the timeout expires
						*/
						int selected = 0;
						
						if ((selected = selector.select(timeout)) > 0) { // 0 = no channel is ready
							initialRead = false;
							if (readSpacing > 0) timeout = readSpacing;
							else timeout -= (int)(begin-System.currentTimeMillis());
							Iterator selectedKeys = selector.selectedKeys().iterator();
							SelectionKey selected1 = (SelectionKey) selectedKeys.next();
							selectedKeys.remove();
							
							/*
							 * reading on the socket
							 */
							int len = channel.read(buffer);
							if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" read len "+len);
							
							/* 
							 * The Data Read in a NIO buffer are writing on a ByteArrayOutputStream (out)
							 */
							if (len > 0) {
								byte ba[] = buffer.array();
								int offset = buffer.arrayOffset();
								out.write(ba, offset, offset+len);  
							}
							else setRunning(new Boolean(false));
						}
						if (selected <= 0 || isRunning() == false) { 
						// do not read anything. Connection broken?
							if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" read rien du tout");
					    	if (initialRead || readSpacing <= 0) {
					    		throw new SocketTimeoutException(Integer.toString(timeout));
					    	}
					    	
					    	/* 
					    	 * some data was read: the partial content is delivered as the message
					    	 */
					    	msgOk = new MessageTopology(out.size());
						}
					}
					if (skipFirstRead) msgOk = new MessageTopology(0);
					skipFirstRead = false;
					
					outArray = null;
					if (out.size() > 0) outArray =  out.toByteArray();
					
					/* 
					 * Check whether all data from this client are read. Based on meta-information into the config model
					 */
					if (msgOk == null && outArray != null) {
						msgOk = verifyReady(outArray);
						if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" apres verify  "+msgOk);
					}
					
					mustRead = true;
				} while (msgOk == null && isRunning() && (System.currentTimeMillis()-begin < defaultReadTo));
				if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" apres boucle  msg "+msgOk);
				
				/* 
				 * The reading was completed 
				 */
				if (msgOk == null) if (isRunning()) throw new EOFException("Message is not complete"); else break;

				/* 
				 * Call the application with a MessageEndpoint 
				 */
				endpoint.beforeDelivery(onRequest);
				
				/* 
				 * Keep the bytes beyond the current message in a buffer for the next exchange
				 */
				if (outArray != null) {
					int used = msgOk.getUsed();
					if (used > 0 && used < outArray.length) {
						int size = outArray.length-used; // Nombre de Bytes restants
						lastRead = new byte[size];
						System.arraycopy(outArray, used, lastRead, 0, size);
					}
				}
				else lastRead = null;
				
				/*
				 * Call the processInput mehod for transforming
				 */
				Object request = processInput(outArray, msgOk.getOffset(), msgOk.getLength()); // transform the Socket Data into an Object
				
				// remove header/footer
				if (activSpec.getRemoveHeader() != null) {
					String header = StringUtility.unescapeXml(activSpec.getRemoveHeader());
					if (request instanceof String) {
						if (((String)request).startsWith(header)) request = ((String)request).substring(header.length());
					}
					else if (request instanceof byte[]) {
						byte buff[] = header.getBytes();
						int count = 0;
						for (int i=0; i<buff.length && i<((byte[])request).length; i++) {
							if (buff[i] != ((byte[])request)[i]) break;
							count++;
						}
						if (count == buff.length) {
							byte tmp[] = new byte[((byte[])request).length - count];
							System.arraycopy((byte[])request, count, tmp, 0, tmp.length);
							request = tmp;
						}
					}
				}

				if (activSpec.getRemoveFooter() != null) {
					String footer = StringUtility.unescapeXml(activSpec.getRemoveFooter());
					if (request instanceof String) {
						if (((String)request).endsWith(footer))
							request = ((String)request).substring(0, ((String)request).length() - footer.length());
					}
					else if (request instanceof byte[]) {
						byte buff[] = footer.getBytes();
						int count = 0;
						byte req[] = (byte[])request;
						for (int i=0; buff.length<req.length && i<buff.length;i++) {
							if (buff[i] != req[req.length-buff.length+i]) break;
							count++;
						}
						if (count == buff.length) {
							byte tmp[] = new byte[req.length - count];
							System.arraycopy(req, 0, tmp, 0, tmp.length);
							request = tmp;
						}
					}
				}
				
				if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" avant onRequest ["+request+"]");
				Object reply = ((RequestReply)endpoint).onRequest(request); // Generic call
				begin = System.currentTimeMillis();
				endpoint.afterDelivery();
				
				/* 
				 * The Request has been processed by the application component. And the reply is returned
				 */
				if (!isRunning() || reply == null) break;
				
				buffer.clear();
				
				/*
				 * Call the processOutput() method in AbstractInbound processor for transforming
				 */
				byte[] toSend = processOutput(reply); // Generic call
				if (toSend != null) {
					
					// Put header and footer on toSend
					String add = activSpec.getAddHeader();
					byte header[], tmp[];
					if (add != null) {
						header = StringUtility.unescapeXml(add).getBytes();
						tmp = new byte[toSend.length+header.length];
						System.arraycopy(header, 0, tmp, 0, header.length);
						System.arraycopy(toSend, 0, tmp, header.length, toSend.length);
						toSend = tmp;
					}
					add = activSpec.getAddFooter();
					byte footer[];
					if (add != null) {
						footer = StringUtility.unescapeXml(add).getBytes();
						tmp = new byte[toSend.length+footer.length];
						System.arraycopy(toSend, 0, tmp, 0, toSend.length);
						System.arraycopy(footer, 0, tmp, toSend.length, footer.length);
						toSend = tmp;
					}
					ByteBuffer sendBuffer = ByteBuffer.wrap(toSend);
					if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" write reply ["+new String(toSend)+"]");
					while (sendBuffer.hasRemaining()) channel.write(sendBuffer);
				}
				else if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" reply null");
			} catch (Exception x) {
				if (debug) System.err.println("SocketInbound proc : "+new Date()+" "+this+" error "+x);
				addLogEntry("error", x);
				break;
			}
		}
		listener.removeProcessor(this);
		setLogRecordName("connector-inbound.end-processing"); 
		release();
	}
    
    public void release() {
    	super.release();
    	setRunning(new Boolean(false));
    	this.selector.wakeup();
    	try {
    		channel.close(); 
    	}
    	catch (IOException x) {}
    	try {
    		this.selector.close(); 
    	}
    	catch (Exception x) {}
    }
    
    MessageTopology verifyReady(byte msg[]) throws Exception {
    	if (readyMessage == null) return(null);
    	for (int i=0; i<readyMessage.length; i++) {
    		if (readyMessage[i].getType() == 1) continue;
    		MessageTopology topology = readyMessage[i].verify(msg);
    		if (topology != null) return(topology);
    	}
    	return(null);
    }
    
    synchronized boolean isRunning() {
    	return(isRunning);
    }
    
    synchronized void setRunning(Boolean b) {
    	isRunning = b.booleanValue();
    }
}

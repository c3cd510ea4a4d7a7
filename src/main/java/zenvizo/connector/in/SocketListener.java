package zenvizo.connector.in;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;

import zenvizo.util.Loggable;

/**
 * This class handles the listening method for SocketConnector. It is a Work Event Implementation considered the Socket channel like the source of tasks.
 */
public class SocketListener extends Loggable implements Work {
	SocketResourceAdapter resAdapt;
	SocketActivationSpec activSpec;
    private ServerSocketChannel ssc = null;
    private Selector selector = null;
   	private boolean isRunning = false;
   	InetSocketAddress isa;
   	MessageEndpointFactory endpointFactory;
   	List processors = new ArrayList();  // running processors, released when the listener is stopped
   	boolean debug = false;
   	
    /**
     * Binds the server channel to the configured port and registers it on a selector.
     */
    public SocketListener(SocketResourceAdapter ra, MessageEndpointFactory epf, ActivationSpec c) throws Exception {
    	endpointFactory = epf;
    	resAdapt = ra;
    	this.debug = (ra.getDebug() != null);
    	activSpec = (SocketActivationSpec)c;
    	ssc = ServerSocketChannel.open();
    	ssc.configureBlocking(false);  // Non-blocking Channels
    	int port = 0;
    	try {
    		port = Integer.parseInt(activSpec.getPortNumber());
    	}
    	catch (Exception x) {
    		// an invalid port is rejected below
    	}
    	if (port <= 0) throw new ResourceAdapterInternalException("unspecified portNumber");
    	
    	String bindAddress = activSpec.getBindAddress();
    	if (bindAddress != null) {
    		InetAddress localHost = InetAddress.getByName(bindAddress); 
    		isa = new InetSocketAddress(localHost, port);
    	}
    	else isa = new InetSocketAddress(port);
    	ssc.socket().bind(isa);
    	if (debug) System.err.println("SocketInbound listener : bind "+new Date()+" "+isa);
 
    	selector = SelectorProvider.provider().openSelector();
    	ssc.register(selector, SelectionKey.OP_ACCEPT); // Registration Channel on the Selector for the events about socket
    	setLogRecordName("connector-inbound.listener-started");
    	addLogEntry("type", this.getClass().getName());
    	addLogEntry("local-endpoint", isa.toString());
    	addLogEntry("id", Integer.toString(this.hashCode(), 16));
    	addLogEntry("resource-adapter", resAdapt.toString());
    	if (activSpec.getMessageEndpointName() != null) addLogEntry("message-endpoint", activSpec.getMessageEndpointName());
    }

    /**
     * Waits for client connections. Each accepted channel gets a SocketInboundProcessor
     * which is scheduled on the WorkManager.
     */
    public void run() {
    	
    	if (resAdapt.waitDataManager() == false) {
    		release();
    		return;
    	}
     	if (debug) System.err.println("SocketInbound listener : work "+new Date()+" "+isa);
     	boolean iAmActivated = true;
	    try {
	    	if (activSpec.getActivationListener() != null) {
	    		String prop = activSpec.getActivationListenerProperty();
	    		activSpec.getActivationListener().activated(prop);
	    	}
	    } catch (Throwable x) {
	    	iAmActivated = false;
	    	addLogEntry("error", x);
	    }
	    
	    if (!iAmActivated) {
	    	setLogRecordName("connector-inbound.listener-stopped");
	    	release();
	    	return;
	    }
        
    	setRunning(true);
        SocketChannel channel = null;
        try {
	        while (isRunning()) {
	        	if (debug) System.err.println("SocketInbound listener : select "+new Date()+" "+isa+" selector "+selector);
	            // blocks until at least one new client has made the connection 
	        	if (selector.select() > 0) {
	        		Iterator selectedKeys = selector.selectedKeys().iterator();
	        		SelectionKey selected = (SelectionKey) selectedKeys.next();
	        		selectedKeys.remove();
	        		
	        		/*
	        		 *  A ready event occurred. Get the ServerSocketChannel from the key
	        		 */
	        		ServerSocketChannel ready = (ServerSocketChannel) selected.channel();
	        		/*
	        		 * accept the client connection
	        		 */
		            channel = ready.accept();
		            if (debug) System.err.println("SocketInbound listener : accepted "+new Date()+" "+isa+" channel "+channel);
		            
		            /*
		             * Create the MessageEndPoint and a Worker for going to treat this connection
		             */
		            MessageEndpoint msgEndpoint = null;
		            SocketInboundProcessor processor = null;
		            try {
			            msgEndpoint = endpointFactory.createEndpoint(null);
			            processor = new SocketInboundProcessor(this, channel, msgEndpoint, activSpec);
			            if (debug) System.err.println("SocketInbound listener : pro started "+new Date()+" "+isa+" proc "+processor);
		            } 
		            catch (Throwable error) {
		            	if (channel != null) try { channel.close(); } catch (Throwable x) {};
		            	addLogEntry("error", error);
		            	setLogRecordName("connector-inbound.endpoint-error");
		            	resAdapt.log(this);
		            	continue;
		            }
		            channel = null; // the processor now owns the channel and closes it on release
		            /*
		             * Put the SocketInboundProcessor into the storage for listing the different clients connected
		             */
		            addProcessor(processor);
		            if (debug) System.err.println("SocketInbound listener : shall schedule "+new Date()+" "+isa+" proc "+processor+" isRunning "+isRunning());
		            // schedule the socket connection  in the WorkManager	
		            resAdapt.getWorkManager().scheduleWork(processor, 10000L, new ExecutionContext(), resAdapt);          			
		            if (debug) System.err.println("SocketInbound listener : scheduled "+new Date()+" "+isa+" proc "+processor+" isRunning "+isRunning());
	        	}
	        }
        } catch (Exception x) {
        	if (debug) System.err.println("SocketInbound listener : error "+new Date()+" "+isa+" "+x);
        	addLogEntry("error", x);
        	if (channel != null) try { channel.close(); } catch (Throwable t) {};
        	release();
        }
        setLogRecordName("connector-inbound.listener-stopped");
    }
      
    /**
     * Stops the listener, releases the processors and closes the server channel.
     */
    public void release() {
       	setRunning(false);
    	this.selector.wakeup();
        stopProcessors();
        try {
        	ssc.close(); 
        }
        catch (Exception x) {}
        try {
        	selector.close(); 
        }
        catch (Exception x) {}
    }
    
    SocketResourceAdapter getResourceAdapter() {
    	return(resAdapt);
    }
    
    synchronized boolean isRunning() {
    	return(isRunning);
    }
    
    synchronized void setRunning(boolean b) {
    	isRunning = b;
    }
    
    void addProcessor(SocketInboundProcessor p) {
    	synchronized(processors) {
    		processors.add(p);
    	}
    }
    
    boolean removeProcessor(SocketInboundProcessor p) {
    	synchronized(processors) {
    		return(processors.remove(p));
    	}
    }
    
    void stopProcessors() {
    	synchronized(processors) {
    		for (Iterator it=processors.iterator(); it.hasNext(); ) {
    			((SocketInboundProcessor)it.next()).release();
    			it.remove();
    		}
    	}
    }
    public String toString() {
    	String cn = this.getClass().getName();
    	int dot = cn.lastIndexOf(".");
    	cn = cn.substring(dot+1);
    	StringBuffer sb = new StringBuffer(cn);
    	sb.append('-').append(isa.toString()).append('-');
    	if (resAdapt.getJndiName() != null) sb.append(resAdapt.getJndiName());
    	else sb.append(hashCode());
    	return(sb.toString());
    }

}

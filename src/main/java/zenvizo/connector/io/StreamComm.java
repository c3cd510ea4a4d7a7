package zenvizo.connector.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;

import zenvizo.util.URLParser;

/**
  * A Stream Comm interface to connect device byte-stream oriented to client.
  * At this time, only device over Telnet (TN..) or Socket can be handled.
  * Retrived from URL adresse, the protocol (tn..,socket,..) 
  * determines which implementation is instantiated.
  */
public interface StreamComm
{
   /** Waiting for incoming data. */
   public static final int RCV = 1;
   /** Waiting for outgoing data sending completed. */	
   public static final int SEND = 2;
   /** Service up and running. */	
   public static final int SND_RCV = SEND + RCV;
   /** Connection is closed to device. */	   
   public static final int CLOSED = 4;
   /** Connection is broken down with device. */	      
   public static final int BROKEN = 8;	
   
   /** 
    * Set URL with device info. 
    *
    * @exception MalformedURLException If supplied URL not compatible.
    */
   public void setURL( String url ) throws MalformedURLException;

   /**
      * Set URL with device info. 
      *
      * @param au	URLParser Object
      */
   public void setURL( URLParser au );
   
   /** Set device type. */
   public void setType( String t );
   
   /** Set device name. */
   public void setDeviceName( String m );
   
   /** Get input stream to the device. */
   public InputStream getInputStream( );
   
   /** Get output stream to the device. */
   public OutputStream getOutputStream( );
   
   /** Set read timeout to socket. */
   public void setReadTo( int timeout );   

   /** Get read timeout to socket. */
   public int getReadTo( );
   
   /** Set time spacing to read next socket. */
   public void setReadSpacing( int timeout );   

   /** Get time spacing to read next socket. */
   public int getReadSpacing( );
   
   /**
    * Connect to device.
    *
    * @exception IOException if device not available or connection broken.
    */
   public void openConnection( ) throws IOException;
   
   /** Disconnect device. */
   public void closeConnection( ) throws IOException;
   
   /** Set trace writer for debug. */
   public void setDebugWriter( PrintWriter pw );
   
   /** Set debug level trace. */
   public void setDebug( boolean d );
   	
}

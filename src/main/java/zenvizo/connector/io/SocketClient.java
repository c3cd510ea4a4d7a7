package zenvizo.connector.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;

import zenvizo.util.URLParser;

/** Plain socket client to a byte-stream device. */
public class SocketClient implements StreamComm
{   
   public static final int RCV = 1;
   public static final int SEND = 2;
   public static final int SND_RCV = SEND + RCV;
   public static final int CLOSED = 4;
   public static final int BROKEN = 8;	
	   
   String server;
   int port;
   String type;
   String proto;
   int readTimeout = 60000; // 1 minute
   int readSpacing = 100; 
   int waitConnection = 0;

   Socket socket;
   SocketInputStream input;
   SocketOutputStream output;   

   PrintWriter dbgWriter = null;
   boolean _debug_ = false;

   int state = 0;
   boolean hexaTrace = false;   

   /**
      * Set URL with device info. 
      *
      * @param au	URLParser Object
      */
   public void setURL( URLParser au )
   {
      proto = au.getProtocol();
      server = au.getHost();
      port = au.getPort();
      if (port < 0)
         port = 23;
   }
      
  /** 
   * Set URL with device info. 
   *
   * @exception MalformedURLException If supplied URL not compatible.
   */
   public void setURL( String url ) throws MalformedURLException
   {
      URLParser au = new URLParser( url );
      setURL( au );
   }  
            
   /** Set device type. */
   public void setType( String t )
   {
      int i = t.lastIndexOf( "." );
      if ( i == -1 )
         type = t;
      else
         type = t.substring( i + 1 );
   }
      
   /** Set device name. */   
   public void setDeviceName( String m )
   { /* ignored */ }
   
   /** Get device name used. */   
   public String getDeviceName( )
   { return null; }
   
   /** Set the bound to connection waiting. */
   public void setWaitConnection( int wc )
   {
      if ( wc > 0 )
         waitConnection = wc;
   }
   
   /** Connect to device. */
   public void openConnection( ) throws IOException
   {      
      if ( _debug_ && dbgWriter != null )
         dbgWriter.println( "<io-open>" + server+":"+port + " "+proto+" "+type + "</io-open>" );

      InetSocketAddress sockAddr = new InetSocketAddress( server, port );
      socket = new Socket( );
      
      /* Wait no more than specified time. */
      socket.connect( sockAddr, waitConnection );
      
      output = new SocketOutputStream( this, socket.getOutputStream() );
      input = new SocketInputStream( this, socket.getInputStream() );
              
      if ( _debug_ && dbgWriter != null )
      {
         input.setDebugWriter( dbgWriter );
         output.setDebugWriter( dbgWriter );
         input.setDebug( _debug_ );
         output.setDebug( _debug_ );
      }
      
      input.setReadTimeout( readTimeout );
      input.setReadSpacing( readSpacing );
      state = SND_RCV;
   }
   
   /** Close connection with device. */
   public void closeConnection( ) throws IOException
   {
      if ( _debug_ && dbgWriter != null )
         dbgWriter.println( "<io-close>" + server+":"+port + "</io-close>" );

      state = CLOSED;      
      input.close();
      input = null;
      output.close();
      output = null;
      socket.close();
      socket = null;
   }
 
   /** Get incoming data from device. */
   public InputStream getInputStream( )
   {
      return input;
   }
   
   /** Put outgoing data to device. */
   public OutputStream getOutputStream( )
   {
      return output;
   }
           
   /** Set time to wait at most for full incoming data. */
   public void setReadTo( int timeout )
   { 
      readTimeout = timeout;
      try
      {
         input.setReadTimeout( timeout );
      }
      catch ( NullPointerException nex ) {}
   }
   
   /** Get wait-time to read. */
   public int getReadTo( )
   { return readTimeout; }
   
   /** Set wait time to restart incoming data full read. */
   public void setReadSpacing( int timeout )
   { 
      readSpacing = timeout;
      try
      {
         input.setReadSpacing( timeout );
      }
      catch ( NullPointerException nex ) {}
   }
   
   /** Get wait-time to restart incoming data full read. */
   public int getReadSpacing( )
   {
      if ( readSpacing <= 0 )
         return 100; // very low limit;
      return readSpacing;
   }
      
   public void setState( int s )
   {
      state = s;
   }
    
   public int getState( )
   { 
      return state;
   }
   
   Socket getSocket( )
   { return socket; }   
   
   /** Set printwritter for debug trace. */
   public void setDebugWriter( PrintWriter ps )
   {
      if ( ps != null )
      {
         try
         {
            input.setDebugWriter( ps );
            output.setDebugWriter( ps );
         }
         catch ( NullPointerException nx ) {}         
      }
      dbgWriter = ps;
   }
   
   /** Set debug trace. */
   public void setDebug( boolean d )
   { 
      try
      {
         input.setDebug( d );
         output.setDebug( d );
      }
      catch ( NullPointerException nx ) {}
      _debug_ = d; 
   }
                   	
}

package zenvizo.connector.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;

import zenvizo.util.URLParser;

/** Client Telnet socket for IBM TN3274/3270 or equivalent. */
public class TnClient implements StreamComm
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
   String deviceName; 
   int readTimeout = 60000; // 1 minute
   int readSpacing = 100; 

   Socket socket;
   Negotiate nego;
   TnInputStream input;
   TnOutputStream output;   

   PrintWriter dbgWriter = null;
   boolean _debug_ = false;

   int state = 0;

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
   {
      try
      { deviceName = new String( m ); }
      catch ( NullPointerException x )
      { deviceName = null; }
   }
   
   /** Get device name used. */   
   public String getDeviceName( )
   {
      try
      {
         String dn = nego.getDeviceName();
         if ( dn != null )
            return dn;
      }
      catch ( NullPointerException x ) { }
      return deviceName;
   }
   
   /** Return the functions set by device and inbound by client. */
   public byte[] getFunctions()
   {
      try
      { return nego.getFunctions(); }
      catch ( NullPointerException x )
      { return null; }
   }
   
   /** 
    *  Tn protocol + Tn3270e option determine if function are usable. 
    */
   public boolean isTn3270e()
   {
      try
      { return nego.isTn3270e(); }
      catch ( NullPointerException x )
      { return false; }
   }
   
   /** Connect to device. */
   public void openConnection( ) throws IOException
   {      
      nego = new Negotiate( proto, type, deviceName );
      
      if ( _debug_ && dbgWriter != null )
         dbgWriter.println( "<io-open>" + server+":"+port + " "+proto+" "+type + "</io-open>" );

      socket = new Socket( server, port );      

      output = new TnOutputStream( this, socket.getOutputStream() );
      input = new TnInputStream( this, socket.getInputStream() );
              
      if ( _debug_ && dbgWriter != null )
      {
         nego.setDebugWriter( dbgWriter );
         input.setDebugWriter( dbgWriter );
         output.setDebugWriter( dbgWriter );
         nego.setDebug( _debug_ );
         input.setDebug( _debug_ );
         output.setDebug( _debug_ );
      }

      byte[] initial = nego.getInitial();
      if ( initial != null && initial.length > 0 )
         output.write( initial );
      
      input.setReadTimeout( readTimeout );
      input.setReadSpacing( readSpacing );
      state = SND_RCV;
   }
   
   /** Close connection with device */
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
   
   /** Put outgoing data to device */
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
   
   Negotiate getOptions( )
   { return nego; }   

   /** Set trace writer for debug */
   public void setDebugWriter( PrintWriter ps )
   {
      if ( ps != null )
      {
         try
         {
            nego.setDebugWriter( ps );
            input.setDebugWriter( ps );
            output.setDebugWriter( ps );
         }
         catch ( NullPointerException nx ) {}         
      }
      dbgWriter = ps;
   }
   
   /** Set debug level trace */
   public void setDebug( boolean d )
   { 
      try
      {
         nego.setDebug( d );
         input.setDebug( d );
         output.setDebug( d );
      }
      catch ( NullPointerException nx ) {}
      _debug_ = d; 
   }
                   	
}

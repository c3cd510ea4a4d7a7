package zenvizo.connector.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

import zenvizo.util.BinaryTrace;
import zenvizo.util.LogRecord;

/** Stream to manage reading from Socket. */
public class SocketInputStream extends FilterInputStream
{   
   SocketClient socketClient;
   Socket socket;
   int availIndex = 0;
   PrintWriter dbgWriter;
   boolean _debug_ = false;
   int defaultTo;
   int readSpacing;
   long beginTime;

   SocketInputStream( SocketClient sc, 
                      InputStream in ) throws IOException
   {
      super( in );
      socketClient = sc;
      socket = socketClient.getSocket();
   }

  /** 
   * Check how many bytes can me read.
   *
   * @exception IOException if data receiving or connection broken
   */
   public int available() throws IOException
   {
      return in.available();
   }
   
   void setDebugWriter( PrintWriter ps )
   { dbgWriter = ps; }
   
   void setDebug( boolean b )
   { _debug_ = b; }     

   void setReadTimeout( int to )
   { 
      if ( to == 0 )  
         defaultTo = readSpacing;   /* wait reading spacing but no desynchro */
      else
         defaultTo = to;
   }
   
   void setReadSpacing( int sp )
   { readSpacing = sp; }
   
  /** 
   * Read next character from input.
   *
   * @exception IOException if data receiving or connection broken
   */
   public int read() throws InterruptedIOException, IOException
   {      
      byte[] b = new byte[1];
      int len = read( b, 0, 1 );
      if ( len == -1 ) return len;
      if ( len == 0 ) throw new InterruptedIOException( "Read timed out" );
      return b[0] & 0xff;
   }
   
  /** 
   * Read many characters from input.
   *
   * @param b		Buffer where read data are to be copied.
   * @param off		Offset in the read buffer.
   * @param len		Max bytes length to be read. 
   *
   * @exception IOException if data receiving or connection broken.
   * @return		Bytes read if any.
   */
   public int read( byte[] b, int off, int len ) throws IOException
   {
      int rlen = 0;
      
      if ( _debug_ && dbgWriter != null )
      {
         dbgWriter.println( "<io-read-called timeout=" + defaultTo +
                            " read-spacing=" + readSpacing + "></io-read-called>" );
         dbgWriter.flush();
      }

	  beginTime = System.currentTimeMillis( );
      availIndex = off;
      socketClient.setState( socketClient.RCV );
      if ( _debug_ && dbgWriter != null && availIndex != off )
      {
         dbgWriter.println( "<io-in-last-data>length=" +
                            (availIndex - off) +
                            BinaryTrace.trace(b, off, availIndex - off, socketClient.hexaTrace) +
                            "</io-in-last-data>" );
      }

      /* Define timeout wait: default or specified. */
      int to = defaultTo;
      socket.setSoTimeout( to );
      
      try
      {	       
         if ( _debug_ && dbgWriter != null )
         {
            dbgWriter.println( "<io-read-start  timeout=" + to + "></io-read-start>" );
            dbgWriter.flush();
         }
         rlen = in.read( b, off, len );
         if ( rlen == -1)
         {
            socketClient.setState( socketClient.BROKEN );
            throw new IOException( LogRecord.getConnectorString( "connector.io-broken" ) );
         }

         if ( _debug_ && dbgWriter != null )
         {
            dbgWriter.println( "<io-read length=" + rlen +
                               " duration=" + (to - (int)(defaultTo - (System.currentTimeMillis()-beginTime))) +
                               ">" + BinaryTrace.trace(b, availIndex, rlen, socketClient.hexaTrace) +
                               "</io-read>" );
            dbgWriter.flush();
         }
         availIndex += rlen;
      }
      catch ( Exception ex )
      {
         // buffer not enought but retry with maxLen
         // timeout but read some bytes
         //normal timeout sur spacing readSpacing
         if ( _debug_ && dbgWriter != null )
         {
            dbgWriter.println( "<io-in-data reason=" + ex + " length=" + (availIndex - off) + ">" + 
                               BinaryTrace.trace(b, off, availIndex - off, socketClient.hexaTrace) +
                               "</io-in-data>" );
         }
         return setResult( b, off, availIndex - off, ex );
      }
      if ( _debug_ && dbgWriter != null )
      {
         dbgWriter.println( "<io-in-data reason=read-done length=" + (availIndex - off) + ">" +
                            BinaryTrace.trace(b, off, availIndex - off, socketClient.hexaTrace) +
                            "</io-in-data>" );
      }
      return setResult( b, off, availIndex - off, null );  /* get all packet thus return */            
   }
 
   void traceExit( String msg, int len )
   {
      dbgWriter.println( "<io-exit>"+msg +
                         " time=" + (System.currentTimeMillis() - beginTime) + 
                         " length=" + len +
                         " avail-index=" + availIndex +
                         " state=" + socketClient.getState() +
                         "</io-exit>" );
      dbgWriter.flush();                         
   }
    
   int setResult( byte[] b, int off, int len, Throwable ex ) throws IOException                  
   {      
      if ( ex == null )
      {
         socketClient.setState( socketClient.SND_RCV );
         if ( _debug_ && dbgWriter != null )
            traceExit( "read-done", len );
         return len;
      }
               
      if ( ex instanceof ArrayIndexOutOfBoundsException )
      {
         socketClient.setState( socketClient.RCV );
         if ( _debug_ && dbgWriter != null )
            traceExit( "not enough buffer", len );
         return len;
      } 
      
      if ( ex instanceof InterruptedIOException ||
           ( ( ex instanceof SocketException ) &&
             ex.getMessage().startsWith("Interrupted") ) 
      )
      {
         socketClient.setState( socketClient.SND_RCV ); // normal end of reading
         if ( _debug_ && dbgWriter != null )
            traceExit( "normal", (availIndex - off) );
         return availIndex - off;
      }
               
      /* Potential JVM internal errors were not got up to now.
       * No good way to manage so just fall in the void.
       */
      socketClient.setState( socketClient.BROKEN );
      if ( _debug_ && dbgWriter != null )
         traceExit( ex.toString(), 0 );
      throw (IOException) ex;
   }
   
}

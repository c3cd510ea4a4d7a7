package zenvizo.connector.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import zenvizo.util.BinaryTrace;

/** Stream to manage writing to Socket. */
public class SocketOutputStream extends FilterOutputStream
{   
   SocketClient socketClient;
   byte[] writeBuffer; 
   
   PrintWriter dbgWriter;
   boolean _debug_ = false;

   SocketOutputStream( SocketClient sc, OutputStream out )
   {
      super( out );
      writeBuffer = new byte[1024];
      socketClient = sc;
   }
   
   void setDebugWriter( PrintWriter ps )
   { dbgWriter = ps; }
   
   void setDebug( boolean b )
   { _debug_ = b; }     
   
  /** 
   * Write next character to output.
   *
   * @exception IOException 
   */
   public void write( int b ) throws IOException
   {
      out.write( b );
   }
        
  /** 
   * Write many characters to output.
   *
   * @param b		Buffer which data are to be copied.
   * @param off		Offset in buffer from which to be read.
   * @param len		Length to be written. 
   *
   * @exception IOException if data receiving or connection broken
   */
   public void write( byte[] b, int off, int len ) throws IOException
   {
      if ( b.length == 0 ) return;
            
      out.write( b, off, len );
      if ( _debug_ && dbgWriter != null )
      {
         dbgWriter.print( "<io-write length=" + len + ">" );
         dbgWriter.print( BinaryTrace.trace(b, off, len, socketClient.hexaTrace) );
         dbgWriter.println( "</io-write>" );
         dbgWriter.flush();
      }
   }
      
}

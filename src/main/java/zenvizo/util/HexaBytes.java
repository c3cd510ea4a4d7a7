/*
 * Converts between byte arrays and lowercase hex text, two digits per byte, and renders an MD5
 * digest as hex. The int and long overloads split the value into bytes and reuse the array
 * encoder. The two fromHexa methods decode in the other direction, either into a new array or into
 * a buffer the caller supplies.
 */
package zenvizo.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexaBytes{



  /**
   * The bytes come from the platform default charset, so the digest of non-ASCII text depends on
   * that charset; the method returns null if no MD5 provider exists.
   */
  public static String MD5Digest( String s ){
    try{
      MessageDigest md      = MessageDigest.getInstance( "MD5" );
      byte[]        buffer  = md.digest( s.getBytes(  ) );

      return HexaBytes.toHexa( buffer );
    }catch( NoSuchAlgorithmException e ){
      System.err.println( e.toString(  ) );

      return null;
    }
  }

  public static String toHexa( long val ){
    byte[] buffer = new byte[8];

    // Bytes are stored lowest first, so the int 0x0102 yields 02010000.
    for( int i = 0; i < 8; i++ ){
      buffer[i] = (byte) ( val >>> ( i * 8 ) );
    }

    return HexaBytes.toHexa( buffer, 0, buffer.length );
  }

  public static String toHexa( int val ){
    byte[] buffer = new byte[4];

    for( int i = 0; i < 4; i++ ){
      buffer[i] = (byte) ( val >>> ( i * 8 ) );
    }

    return HexaBytes.toHexa( buffer, 0, buffer.length );
  }

  public static String toHexa( byte[] buffer ){
    return HexaBytes.toHexa( buffer, 0, buffer.length );
  }

  public static String toHexa( byte[] buffer, int offset, int length ){
    final String hexits = "0123456789abcdef";
    final StringBuffer buf = new StringBuffer(  );

    for( int i = offset; ( i < length ) && ( i < buffer.length ); i++ ){
      // Each byte becomes its high nibble followed by its low nibble; the & 0x000F removes the
      // sign bits that the shift brings in, so (byte)0xAB gives ab.
      buf.append( hexits.charAt( ( buffer[i] >>> 4 ) & 0x000F ) );
      buf.append( hexits.charAt( buffer[i] & 0x000F ) );
    }

    return buf.toString(  );
  }

  public static byte[] fromHexa( String hexa ){
    // An odd-length string gets a leading 0, so "abc" decodes as the bytes 0a and bc.
    if( hexa.length(  ) % 2 == 1 ){
      hexa = "0" + hexa;
    }

    byte[] result = new byte[hexa.length(  ) / 2];
    int j = 0;

    for( int i = 0; i < hexa.length(  ); i += 2 ){
      result[j++ ] = (byte) Integer.parseInt( hexa.substring( i, i + 2 ), 16 );
    }

    return result;
  }

  /**
   * Returns the number of bytes written, and dest must have room for them starting at offset.
   */
  public static int fromHexa( String hexa, byte[] dest, int offset ){
    if( hexa.length(  ) % 2 == 1 ){
      hexa = "0" + hexa;
    }

    int j = offset;

    for( int i = 0; i < hexa.length(  ); i += 2 ){
      dest[j++ ] = (byte) Integer.parseInt( hexa.substring( i, i + 2 ), 16 );
    }

    return j - offset;
  }
}

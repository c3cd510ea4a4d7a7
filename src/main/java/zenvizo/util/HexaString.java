/*
 * Encodes each char of a string as hex text and decodes pairs of hex digits back into chars. main
 * reads -e or -d, plus an optional -v value that defaults to a built-in sample, and prints the
 * result.
 */
package zenvizo.util;

public class HexaString{

  public static String toHexa( String val ){
    if( val == null ){
      return null;
    }

    StringBuffer sb = new StringBuffer(  );

    for( int i = 0; i < val.length(  ); i++ ){
      // For example, a tab (9) becomes 09 and 'c' becomes 63.
      int x = val.charAt( i );

      // keep two hex digits per char so fromHexa can split in pairs
      if( x < 16 ){
        sb.append( "0" );
      }

      sb.append( Integer.toHexString( x ) );
    }

    return sb.toString(  );
  }

  public static String fromHexa( String hexa ){
    // An odd length gets a leading 0 so the text splits into pairs, and each pair becomes one char
    // from 0 to 255.
    if( hexa.length(  ) % 2 == 1 ){
      hexa = "0" + hexa;
    }

    StringBuffer sb = new StringBuffer(  );

    for( int i = 0; i < hexa.length(  ); i += 2 ){
      int x = Integer.parseInt( hexa.substring( i, i + 2 ), 16 );
      sb.append( (char) x );
    }

    return sb.toString(  );
  }

  public static void main( String args[] ){
    String cmd = null;
    String value = "coucou\ttintin";

    for( int i = 0; i < args.length; i++ ){
      if( "-e".equals( args[i] ) ){
        cmd = "encode";
      }else if( "-d".equals( args[i] ) ){
        cmd = "decode";
      }else if( "-v".equals( args[i] ) && ( i < ( args.length - 1 ) ) ){
        value = args[++i];
      }
    }

    if( "encode".equals( cmd ) ){
      System.out.println( toHexa( value ) );
    }else if( "decode".equals( cmd ) ){
      System.out.println( new String( fromHexa( value ) ) );
    }
  }
}

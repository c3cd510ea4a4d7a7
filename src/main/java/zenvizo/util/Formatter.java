/*
 * Formats a long or a String into a fixed-width field in a printf-like way. Each printf method
 * parses a small spec: an optional '%', an optional '-' for left alignment, a width, an optional
 * '.precision' and a final conversion character. The two format methods then apply the padding.
 * The class cannot be instantiated, and main formats its two command-line arguments.
 */
package zenvizo.util;

public class Formatter{

  private Formatter(  ){
  }

  /**
   * Digits of |l| are produced in the given radix, lowercase for hex. Precision left-pads them
   * with zeros. With pad '0' and a sign to print, zeros fill to width-1 to leave room for the
   * sign. For example -42, width 6, pad '0' gives "42", then "00042", then "-00042". Right padding
   * applies only when alignLeft and pad is a space.
   */
  public static String format( long l, int width, int precision, boolean alignLeft, boolean usePlus,
                               char pad, int radix ){

    String s     =  Long.toString( Math.abs( l ), radix );

    if( precision > s.length( ) ){
      int padLength = precision - s.length( );
      String zeroes = "";
      for( int i = 0; i < padLength; i++ ){
          zeroes += '0';
      }
      s = zeroes + s;
    }

    if ( pad == '0' && ( ( usePlus && l > 0 ) || l < 0 ) ){
      while ( s.length( ) < width - 1 ){
        s = '0' + s;
      }
    }

    if ( usePlus && l > 0 ){
      s = '+' + s;
    }else if ( l < 0 ){
      s = '-' + s;
    }

    if ( s.length( ) < width ){
      int padLength  = width - s.length( );
      String padding = "";

      for ( int i = 0  ; i < padLength  ; i++ ){
        padding += pad;
      }

      if ( alignLeft && ( pad == ' ') ){
        s = s + padding;
      } else {
        s = padding + s;
      }
    }

    return s;
  }


  /**
   * Longer strings are never truncated. Non-space padding always goes on the left.
   */
  public static String format( String str, int width, boolean alignLeft,
                               char pad ){

    String s     = str;

    if ( s.length( ) < width ){
      int padLength  = width - s.length( );
      String padding = "";

      for ( int i = 0  ; i < padLength  ; i++ ){
        padding += pad;
      }

      if ( alignLeft && ( pad == ' ') ){
        s = s + padding;
      } else {
        s = padding + s;
      }
    }

    return s;
  }


  /**
   * Example "%08x" with 255: the trailing x gives radix 16, and "08" sets zero padding and width
   * 8, giving "000000ff". Example "%6.3d" with 5 gives precision 3 and width 6, producing "
   * 005". The zero flag is read only when there is no period. Unparsable parts keep their
   * defaults, and width -1 means no padding. usePlus stays false here.
   */
  public static String printf( long l, String s ){

    int width        = -1;
    int precision    = 0;
    int radix        = 10;
    boolean alignLeft = false;
    boolean usePlus = false;
    char pad        = ' ';

    if ( s.charAt( 0 ) == '%' ){
      s = s.substring( 1 );
    }

    if ( s.charAt( 0 ) == '-' ){
      alignLeft = true;
      s = s.substring( 1 );
    }

    if( s.toUpperCase( ).endsWith( "X" ) ){
      radix = 16;
    } else if( s.toUpperCase( ).endsWith( "O" ) ){
      radix = 8;
    }

    int period = s.indexOf( "." );
    if( period != -1 ){
      try{
        String prec = s.substring( period+1,s.length( )-1 );
        precision = Integer.parseInt( prec );
      } catch( Exception e ){}
      try{
        String w = s.substring( 0,period );
        width = Integer.parseInt( w );
      } catch( Exception e ){}
    }else{
      try{
        String w = s.substring( 0,s.length( )-1 );
        if( w.startsWith( "0" ) ){
          pad = '0';
        }
        width = Integer.parseInt( w );
      } catch( Exception e ){}
    }

    return format( l, width, precision, alignLeft, usePlus, pad, radix );
  }


  /**
   * Text after a period has no effect. Only '-' and the width shape the output, and the padding is
   * always spaces.
   */
  public static String printf( String str, String s ){

    int width        = -1;
    boolean alignLeft = false;
    char pad        = ' ';

    if ( s.charAt( 0 ) == '%' ){
      s = s.substring( 1 );
    }

    if ( s.charAt( 0 ) == '-' ){
      alignLeft = true;
      s = s.substring( 1 );
    }

    int period = s.indexOf( "." );
    if( period != -1 ){
      try{
        s.substring( period+1,s.length( )-1 );
      } catch( Exception e ){}
      try{
        String w = s.substring( 0,period );
        width = Integer.parseInt( w );
      } catch( Exception e ){}
    }else{
      try{
        String w = s.substring( 0,s.length( )-1 );
        width = Integer.parseInt( w );
      } catch( Exception e ){}
    }

    return format( str, width, alignLeft, pad );
  }


  /**
   * If the first argument is not a long, or numeric formatting fails, the error message is printed
   * and the argument is formatted as a string instead. The angle brackets make padding visible.
   */
  public static void main( String args[] ){
    try{
      long l = Long.valueOf( args[0] ).longValue( );
      System.out.println( "<" + printf( l, args[1] ) + ">" );
    }catch( Exception err ){
      System.out.println( err.getMessage( ) );
      System.out.println( "<" + printf( args[0], args[1] ) + ">" );
    }
  }
}

package zenvizo.util;

import java.io.ByteArrayOutputStream;

/**
 * A version of the StringTokenizer class for byte[].<br>
 *
 */
public class ByteArrayParser {
  protected byte toParse[];
  protected byte escape[];
  protected byte quote[];
  protected int len;
  protected byte delimiter[];
  protected boolean hasMore = true;
  protected int idx=0;
  protected int lastParsedLength;
  protected boolean lnr;
  protected byte[] line;

  /**
   * For testing the ByteArrayParser utility.
   */
  public static void main(String args[]) throws Exception { 
    if ( args.length >= 2 ) { 
      ByteArrayParser bp = new ByteArrayParser(args[0].getBytes(),args[1]); 
      if ( args.length > 2 )
        bp.setEscape(args[2].getBytes());
      System.out.println("parsing byte[] with delimiter='"+new String(bp.delimiter)+"' and escape='"+(bp.escape == null ? "" : new String(bp.escape))+"'");
      int i = 1;
      while (bp.hasMoreTokens()) {
        System.out.println(i+" : <"+new String(bp.nextToken())+">"); 
        i++;
      }
    } else {
      System.err.println("usage: ByteArrayParser string_to_parse delimiter");
    }
  }

  /**
   * Creates a ByteArrayParser object : byte[] to parse, delimiter limit. If the delimiter is 
   * zero length the " " delimiter is assumed. The delimiter is converted with String.getBytes()
   * and may be longer than one byte. The delimiter "${nl}" parses the byte[] line by line.
   *
   * @param s the byte[] to parse
   * @param t the delimiter after parsing
   */
  public ByteArrayParser(byte[] s, String t) {
    this.toParse = s;
    this.len = toParse.length;
    if ( t.length() == 0 ) {
      this.delimiter = new byte[1];
      this.delimiter[0] = 0x20;
    } else
 
      if ( "${nl}".equals(t) ) {
        lnr = true;
        this.delimiter = t.getBytes();
        try { line = readLine(); } catch (Exception e) { line = null; };
      } else {
      this.delimiter = t.getBytes();
    }
  }

  /**
   * Creates a ByteArrayParser object : byte[] to parse, delimiter limit. The delimiter
   * "${nl}" parses the byte[] line by line.
   *
   * @param s the byte[] to parse
   * @param t the delimiter after parsing
   */
  public ByteArrayParser(byte[] s, byte[] t) {
    this.toParse = s;
    this.len = toParse.length;
    this.delimiter = t;
    try {
      String crnl = new String(this.delimiter);
      if ( "${nl}".equals(crnl) ) {
        lnr = true;
        try { line = readLine(); } catch (Exception e) { line = null; };
      }
    } catch (Exception e) {};
  }

  /**
   * Creates a ByteArrayParser object : byte[] to parse, single byte delimiter.
   *
   * @param s the byte[] to parse
   * @param t the delimiter after parsing
   */
  public ByteArrayParser(byte[] s, byte t) {
    this.toParse = s;
    this.len = toParse.length;
    this.delimiter = new byte[1];
    this.delimiter[0] = t;
  }

  /**
   * Creates a ByteArrayParser object : byte[] to parse, length to parse, delimiter limit. 
   * If the delimiter is  zero length the " " delimiter is assumed. The delimiter is converted
   * with String.getBytes(). The delimiter "${nl}" parses the byte[] line by line.
   *
   * @param s the byte[] to parse
   * @param l length to parse
   * @param t the delimiter after parsing
   */
  public ByteArrayParser(byte[] s, int l, String t) {
    this.toParse = s;
    this.len = l;
    if ( t.length() == 0 ) {
      this.delimiter = new byte[1];
      this.delimiter[0] = 0x20;
    } else
      if ( "${nl}".equals(t) ) {
        lnr = true;
        this.delimiter = t.getBytes();
        try { line = readLine(); } catch (Exception e) { line = null; };
      } else {
      this.delimiter = t.getBytes();
    }
  }

  /**
   * Define the escape character used to bypass the separator. If the escape is set
   * and the escape character is the PREVIOUS character the separator as a token 
   * seperator is overridden and delimiter is processed as any other.
   *
   * @param b the escape character
   */
  public void setEscape(byte[] b) {
    this.escape = b;
  }

  /**
   * Define the quote character used to bypass the separator. Quoted parsing
   * is not implemented.
   *
   * @param b the quote character
   */
  public void setQuote(byte[] b) {
    this.quote = b;
  }

  /**
   * Answers the question if we reached the end of the bytearray.
   *
   * @return true if we reached the end of the bytearray
   */
  public boolean hasMoreTokens() {
    if ( lnr )
      return line != null;
    else
      return hasMore;
  }

  /**
   * Returns the next token in the bytearray if there is one. Get it till the length
   * is exausted. If escape is set the escape caracter can escape a separator character
   * and the parsing will not be stopped at the escaped separator.
   *
   * @return the next token in the bytearray if there is one. Will return the whole bytearray
   *         if no delimiter is found.
   */
  public byte[] nextToken() {
    byte buf[];
    int i = 0;
    if ( lnr ) {
      byte rb[] = line;
      try { line = readLine(); } catch (Exception e) { line = null; };
      return rb;
    }
    if ( ( escape != null ) && ( delimiter.length == 1 ) )
      return nextTokenWithEscape();
    if ( ( quote != null ) && ( delimiter.length == 1 ) )
      return nextTokenWithQuote();
    if ( delimiter.length != 1 ) {
      int cp = idx;
      while (true) {
        for ( i = cp; i < len; i++ )
          if ( toParse[i] == delimiter[0] )
            break;
        if ( i == len ) {
          i = -1;
          break;
        } else {
          boolean found = true;
          int k = i;
          i++;
          for ( int j = 1; j < delimiter.length; j++ ) {
            if ( i >= len || toParse[i] != delimiter[j] ) {
              found = false;
              cp = k+1;
            }
            i++;
          }
          if ( found ) {
            i = k;
            break;
          }
        }
      }
    } else for ( i = idx; i < len; i++ ) if ( toParse[i] == delimiter[0] ) break;
    if ( i >= 0 && i < len ) {
      buf = new byte[i-idx];
      System.arraycopy(toParse, idx, buf, 0, buf.length);
      idx = i + delimiter.length;
      hasMore = true;
    } else {
      buf = new byte[len-idx];
      System.arraycopy(toParse, idx, buf, 0, buf.length);
      hasMore = false;
    }
    lastParsedLength = buf.length;
    return buf;
  }

  /**
   * Returns the next token in the bytearray if there is one. Get it till the length
   * is exausted. A delimiter preceded by an odd number of escape characters does not
   * end the token. A doubled escape character is reduced to a single one in the result.
   *
   * @return the next token with escape in the bytearray if there is one. Will return the whole bytearray
   *         if no delimiter is found.
   */
  private byte[] nextTokenWithEscape() {
    byte buf[];
    int i,j = idx;
    boolean stay;
    while (true) {
      for ( i = j; i < len; i++ )
        if ( toParse[i] == delimiter[0] ) 
          break;
      // check if the previous char is escaping
      if ( i < len && i > 0 && toParse[i-1] == escape[0] ) {
        int k = i-1;
        int ec = 0;
        // if escape character is escaping itself in between separators
        while ( k >= idx )
          if ( toParse[k] == escape[0] ) { k--; ec++; } else break;
        if ( ec%2 == 1 ) {
          j = i + 1;
          stay = true;
        } else {
          stay = false;
        }
      } else {
        stay = false;
      }
      if ( ! stay ) {
        if ( i >= 0 && i < len ) {
          buf = new byte[i-idx];
          System.arraycopy(toParse, idx, buf, 0, buf.length);
          idx = i + 1;
          hasMore = true;
        } else {
          buf = new byte[len-idx];
          System.arraycopy(toParse, idx, buf, 0, buf.length);
          hasMore = false;
        }
        lastParsedLength = buf.length;
        // collapse doubled escape characters of byte[] if any
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for ( i = 0; i < buf.length; i++ ) {
          if ( i < (buf.length-1) && buf[i] == escape[0] && buf[i+1] == escape[0] ) {
            baos.write(buf[i]);
            i++;
          } else {
            baos.write(buf[i]);
          }
        }
        return baos.toByteArray();
      }
    }
  }

  /**
   * Not implemented
   * 
   * @return null
   */
  private byte[] nextTokenWithQuote() {
    return null;
  }

  /**
   * Return the length of the last parsed byte[]. Returns 0 for the first activation of the
   * ByteArrayParser.
   *
   * @return the length of the last parsed byte[]
   */
  public int getLastParsedLength() {
    return lastParsedLength;
  }

  /**
   * Get the next line of the byte[], ended by CR, LF or CR LF.
   *
   * @return a byte[] containing the bytes of the line without its end, or null if the
   *         byte[] is exhausted.
   */
  public byte[] readLine() {
    int nl = -1;
    int cr = -1;
    if ( hasMore == false ) return null;
    for ( int i = idx; i < len; i++ )
      if ( toParse[i] == 0x0a ) {
        nl = i;
        break;
      }
    for ( int i = idx; i < len; i++ )
      if ( toParse[i] == 0x0d ) {
        cr = i;
        break;
      }
    if ( cr == -1 && nl == -1 ) {
      byte buf[] = new byte[len-idx];
      System.arraycopy(toParse, idx, buf, 0, buf.length);
      lastParsedLength = buf.length;
      hasMore = false;
      return buf;
    }
    int min;
    if ( cr == -1 )
      min = nl;
    else if ( nl == -1 )
      min = cr;
    else
      min = nl < cr ? nl : cr;
    byte buf[];
    if ( min >= 0 && min < len ) {
      buf = new byte[min-idx];
      System.arraycopy(toParse, idx, buf, 0, buf.length);
      idx = min + 1;
      hasMore = true;
      if ( min == cr && nl == (cr+1) ) idx++;
      if ( idx == len ) hasMore = false;
    } else {
      buf = new byte[len-idx];
      System.arraycopy(toParse, idx, buf, 0, buf.length);
      hasMore = false;
    }
    lastParsedLength = buf.length;
    return buf;
  }

} // end of class ByteArrayParser

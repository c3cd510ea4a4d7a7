package zenvizo.util;

/**
 * <p>This utility class is for tracing a byte[].
 * It can be invoked from the main() program.
 * 
 */
public class BinaryTrace {
  /**
   * End-Of-Line for this system.
   */
  private static String nl = System.getProperty("line.separator");

  /**
   * <p>Process a byte[] and trace it out in hexadecimal format by default.
   * @param buffer    the byte[] to be traced
   * @param offset    the index in the array of the first byte to be traced
   * @param length    the max number of byte to be traced
   * @return          a String representation of the traced buffer
   */
  public static String trace(byte[] buffer, int offset, int length) {
    return trace(buffer, offset, length, true);
  }    

  /**
   * <p>Process a byte[] and trace it out in text format if possible if the hexa parameter is false.
   * Non printable characters are printed in hexadecimal format. The hexa parameter can be set to
   * true to force hexadecimal mode.
   * @param buffer    the byte[] to be traced
   * @param offset    the index in the array of the first byte to be traced
   * @param length    the max number of byte to be traced
   * @param hexa      force hexadecimal mode of printing
   * @return          a String representation of the traced buffer
   */
  public static String trace(byte[] buffer, int offset, int length, boolean hexa) {
    StringBuffer buf = new StringBuffer( (length<15)? "" : nl );
    int j = 0;
    buf.append("buffer.length=" + buffer.length + " offset=" + offset + " length=" + length + " hexa=" + hexa).append(nl);

    if (hexa) {
      for (int i = offset; i < (offset+length); i++) {
        int x = buffer[i] & 0xFF;
        String s = Integer.toString(x, 16).toUpperCase();
        if (s.length() == 1) {
          s = "0" + s;
        }
        buf.append(" " + s + " ");
        if (++j >= 0x10) {
          j = 0;
          buf.append(nl);
        }
      }
    } else {
      boolean wasHexa = false;
      for (int i = offset; i < (offset+length); i++) {
        int x = buffer[i] & 0xFF;
        if (x == 0x1b) {              //ESC
          if ( wasHexa ) { // separate
            buf.append(" ");
            j++;
          }
          buf.append("\\E");
          j+=2;
          wasHexa = false;
        } else if (x == 0x20) {      // BLANK
	  if ( wasHexa ) {
            buf.append(" 0x20");
            j+=5;
          } else {
            buf.append(" ");
            j++;
          }
        } else if (x == 0x3c || x == 0x3e ) {      // <>
          if ( wasHexa ) { // separate
            buf.append(" ");
            j++;
          }
	  String s = Integer.toString(x, 16).toUpperCase();
          if (s.length() == 1) {
            s = "0" + s;
          }
          buf.append("0x" + s );
          j+=4;
          wasHexa = true;
        } else if (x > 0x20 && x < 0x7f) {
          if ( wasHexa ) { // separate
            buf.append(" ");
            j++;
          }
          buf.append((char)x);
          j++;
          wasHexa = false;
	} else {
          if ( wasHexa ) { // separate
            buf.append(" ");
            j++;
          }
	  String s = Integer.toString(x, 16).toUpperCase();
          if (s.length() == 1) {
            s = "0" + s;
          }
          buf.append("0x" + s );
          j+=4;
          wasHexa = true;
        }
        if (j >=75) {
          j = 0;
          wasHexa = false;
          buf.append(nl);
        }
      }
    }
    return buf.toString();
  }


  /**
   * Test routine.
   */
  public static void main(String[] args) {
    byte[] buff = args[0].getBytes();
    boolean hexa = new Boolean(args[1]).booleanValue(); 
    System.out.println("INPUT : [" + BinaryTrace.trace(buff, 0, buff.length, hexa) + "]");
  }
}

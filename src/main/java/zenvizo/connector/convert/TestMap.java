/*
 * Test character set that passes single bytes through unchanged, decodes byte ranges with the
 * platform default charset, and maps four input sequences to HTML character entities.
 */
package zenvizo.connector.convert;

import java.util.HashMap;

public class TestMap implements CharacterSet {
  
  public void toExternal(String in, byte[] buffer, int index) {}

  public byte toExternal(byte in) {
    return (byte)(in & 0xFF);
  }

  public char fromExternal(byte in) {
    return (char)(in & 0xFF);
  }

  public String fromExternal(byte[] buffer, int index, int len) {
    return new String(buffer, index, len);
  }

  public HashMap getInputSequenceMap() {
    HashMap h = new HashMap();
    h.put("\\E[YEC", "&eacute;");
    h.put("\\E[YEG", "&egrave;");
    h.put("\\E[YAC", "&aacute;");
    h.put("\\E[YAG", "&agrave;");
    return h;
  }

}

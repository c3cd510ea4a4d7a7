/*
 * Converts between EBCDIC bytes and characters with two 256-entry tables built once from the Java
 * charset of an IBM code page. The default is IBM037, and subclasses pass their own page to the
 * protected constructor. Decoding reads fromExternalTable by byte; encoding reads toExternalTable
 * by character.
 */
package zenvizo.connector.convert;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * EBCDIC (code page 037, US/Canada) to ISO-8859-1 character set of the 3270
 * terminals; the national variants name their IBM code page.
 */
public class EbcdicAscii implements CharacterSet
{
  char[] fromExternalTable = new char[256];
  byte[] toExternalTable = new byte[256];

  public EbcdicAscii()
  {
    this("IBM037");
  }

  protected EbcdicAscii(String codePage)
  {
    Charset cs = Charset.forName(codePage);
    byte[] all = new byte[256];
    for (int i = 0; i < 256; i++)
    {
      all[i] = (byte)i;
    }
    String chars = new String(all, cs);
    java.util.Arrays.fill(toExternalTable, (byte)0x40); // EBCDIC space for what the page lacks
    for (int i = 0; i < 256; i++)
    {
      char c = chars.charAt(i);
      fromExternalTable[i] = c;
      // A slot still at 0x40 counts as unset, so the first byte that decodes to a character wins.
      // For the space, every match overwrites the slot.
      if (c < 256 && (toExternalTable[c] == 0x40 || c == ' '))
      {
        toExternalTable[c] = (byte)i;
      }
    }
  }

  public void toExternal(String s, byte[] buffer, int k)
    throws UnsupportedEncodingException
  {
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      buffer[k + i] = c < 256 ? toExternalTable[c] : (byte)0x6f; // '?'
    }
  }

  public byte toExternal(byte b)
    throws UnsupportedEncodingException
  {
    return toExternalTable[b & 0xff];
  }

  public char fromExternal(byte b)
    throws UnsupportedEncodingException
  {
    // Masking turns the signed byte into an index from 0 to 255, so (byte)0xC1, which is -63,
    // reads slot 193.
    return fromExternalTable[b & 0xff];
  }

  public String fromExternal(byte[] buffer, int k, int len)
    throws UnsupportedEncodingException
  {
    char[] c = new char[len];
    for (int i = 0; i < len; i++)
    {
      c[i] = fromExternalTable[buffer[k + i] & 0xff];
    }
    return new String(c);
  }

  /**
   * @return null: EBCDIC terminals send no input sequences
   */
  public HashMap getInputSequenceMap()
  {
    return null;
  }
}

package zenvizo.convert;

import zenvizo.util.HexaBytes;

/**
 * Writes bytes as hexadecimal text (for SQL binary literals).
 */
public class BinaryHex
{
  public static String convert(byte[] b)
  {
    return HexaBytes.toHexa(b).toUpperCase();
  }
}

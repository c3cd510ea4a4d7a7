package zenvizo.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reversible encryption of the passwords kept in the configuration files.
 * The text is mixed with a stream of bytes drawn from the key and written in
 * hexadecimal, after a check byte; decrypt refuses a text that crypt did not
 * make with the same key.
 */
public class Cipher
{
  public static String crypt(String key, String text)
  {
    byte[] clear = bytes(text);
    byte[] out = new byte[clear.length + 1];
    out[0] = check(key, clear);
    System.arraycopy(clear, 0, out, 1, clear.length);
    mix(key, out);
    return HexaBytes.toHexa(out);
  }

  /**
   * @throws UnsupportedOperationException if the text was not made by crypt with this key
   */
  public static String decrypt(String key, String text)
  {
    if (text == null || text.length() < 2 || text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]*"))
    {
      throw new UnsupportedOperationException("not an encrypted text");
    }
    byte[] in = HexaBytes.fromHexa(text.toLowerCase());
    mix(key, in);
    byte[] clear = new byte[in.length - 1];
    System.arraycopy(in, 1, clear, 0, clear.length);
    if (in[0] != check(key, clear))
    {
      throw new UnsupportedOperationException("not encrypted with this key");
    }
    try
    {
      return new String(clear, "UTF-8");
    }
    catch (UnsupportedEncodingException x)
    {
      throw new InternalError(x.toString());
    }
  }

  static byte[] bytes(String s)
  {
    try
    {
      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException x)
    {
      throw new InternalError(x.toString());
    }
  }

  static MessageDigest md5()
  {
    try
    {
      return MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException x)
    {
      throw new InternalError(x.toString());
    }
  }

  static byte check(String key, byte[] clear)
  {
    MessageDigest md = md5();
    md.update(bytes(key));
    return md.digest(clear)[0];
  }

  /** xors the buffer with the key stream: MD5(key, counter) blocks */
  static void mix(String key, byte[] buff)
  {
    byte[] block = null;
    for (int i = 0; i < buff.length; i++)
    {
      if (i % 16 == 0)
      {
        MessageDigest md = md5();
        md.update(bytes(key));
        block = md.digest(bytes(Integer.toString(i / 16)));
      }
      buff[i] ^= block[i % 16];
    }
  }
}

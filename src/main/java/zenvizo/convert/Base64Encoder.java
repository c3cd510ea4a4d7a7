package zenvizo.convert;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Encodes bytes, or the ISO-8859-1 bytes of a string, in Base64.
 */
public class Base64Encoder
{
  byte[] input;

  public Base64Encoder(byte[] input)
  {
    this.input = input;
  }

  public Base64Encoder(String input)
  {
    try
    {
      this.input = input.getBytes("ISO-8859-1");
    }
    catch (UnsupportedEncodingException x)
    {
      throw new InternalError(x.toString());
    }
  }

  /**
   * @return the Base64 text of the input
   */
  public String processString()
  {
    return Base64.getEncoder().encodeToString(input);
  }
}

/*
 * Decodes and encodes RFC 2047 encoded words for mail headers through the Commons Codec QCodec and
 * BCodec classes. Both decode methods accept only text shaped like =?charset?encoding?data?= with
 * Q or B as the encoding, and they return the input unchanged for any other shape or on a decoding
 * error. decode lets the codec read the charset from the text, while decode2 builds the codec with
 * that charset and logs to stderr. encode picks B unless Q is asked for and also falls back to the
 * input on failure.
 */
package zenvizo.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.BCodec;
import org.apache.commons.codec.net.QCodec;

/**
 * A class to encode and decode headers and values
 *
 */
public class MimeCodec
{
  public static String decode(String text)
  {
    if ((text != null) && text.startsWith("=?") && text.endsWith("?="))
    {
      // The =? and ?= markers are stripped and the rest is parsed with ? as delimiter; without an
      // encoding token and a data token after the charset, the input is returned as is.
      String s = text.substring(2, text.length() - 2);
      StringParser sp = new StringParser(s, "?");
      // the charset token is skipped, the codec reads it from the text
      sp.nextToken();
      if (!sp.hasMoreTokens())
      {
        return text;
      }
      String encoding = sp.nextToken();

      if (!sp.hasMoreTokens())
      {
        return text;
      }
      // The codec gets the whole original text, not the stripped part, because it parses the
      // encoded word itself.
      if ("Q".equalsIgnoreCase(encoding))
      {
        QCodec codec = new QCodec();
        try
        {
          s = codec.decode(text);
          return s;
        }
        catch (DecoderException de)
        {
          return text;
        }
      }
      if ("B".equalsIgnoreCase(encoding))
      {
        BCodec codec = new BCodec();
        try
        {
          s = codec.decode(text);
          return s;
        }
        catch (DecoderException de)
        {
          return text;
        }
      }
    }
    // Reached for null, for text without the markers, and for encodings other than Q or B, case
    // ignored.
    return text;
  }
  /*
   * use the codec's default charset and B as default
   */
  public static String encode(String text)
  {
    return encode(text,null,null);
  }
  /*
   * use B and the given charset
   */
  public static String encode(String text,String charset)
  {
    return encode(text,charset,null);
  }

  /**
   * A type of Q selects QCodec and any other value, null included, selects BCodec; a null charset
   * uses the codec's default, and an EncoderException is printed before the unencoded text is
   * returned.
   */
  public static String encode(String text,String charset,String type)
  {
    try
    {
      if ("Q".equals(type))
      {
        QCodec codec = new QCodec();
        if (charset == null)
        {
          return codec.encode(text);
        }
        return codec.encode(text,charset);
      }
      BCodec codec = new BCodec();
      if (charset == null)
      {
        return codec.encode(text);
      }
      return codec.encode(text,charset);
    }
    catch (EncoderException e)
    {
      e.printStackTrace();
    }
    return text;
  }
  /*
   * decodes with a codec built on the charset of the encoded word
   */
  public static String decode2(String text)
  {
    if ((text != null) && text.startsWith("=?") && text.endsWith("?="))
    {
      String s = text.substring(2, text.length() - 2);
      StringParser sp = new StringParser(s, "?");
      String       charset = sp.nextToken();

      if (!sp.hasMoreTokens())
      {
        return text;
      }
      String encoding = sp.nextToken();

      if (!sp.hasMoreTokens())
      {
        return text;
      }
      if ("Q".equalsIgnoreCase(encoding))
      {
        System.err.println("using QCodec with charset [" + charset + "]");
        try
        {
          // Building the codec from the charset token throws IllegalArgumentException for a
          // charset name it rejects, and that is caught below like a decoding error.
          QCodec codec = new QCodec(charset);
          s = codec.decode(text);
          return s;
        }
        catch (IllegalArgumentException | DecoderException de)
        {
          de.printStackTrace();
          return text;
        }
      }
      if ("B".equalsIgnoreCase(encoding))
      {
        System.err.println("using BCodec with charset [" + charset + "]");
        try
        {
          BCodec codec = new BCodec(charset);
          s = codec.decode(text);
          return s;
        }
        catch (IllegalArgumentException | DecoderException de)
        {
          de.printStackTrace();
          return text;
        }
      }
    }
    return text;
  }
  public static final void main(String [] args)
    throws Exception
  {
    String s;

    // At least one argument is needed, and -d or -e also need a second; any other first argument
    // is encoded itself.
    if ("-d".equals(args[0]))
    {
      s = decode(args[1]);
      System.err.println("String = [" + s + "]");
    }
    else if ("-e".equals(args[0]))
    {
      s = encode(args[1]);
      System.err.println("String = [" + s + "]");
    }
    else
    {
      s = encode(args[0]);
      System.err.println("String = [" + s + "]");
    }
  }
}

/*
 * Splits a text into messages with a one-message lookahead. hasNext scans forward to the next
 * non-empty message and caches it. next hands that message out and clears the cache. setMessage
 * restarts at the beginning of the text.
 */
package zenvizo.server.system.data;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * A MessageIterator over a text whose messages end with one of the delimiters;
 * empty messages are skipped.
 */
public class MessageIteratorImpl implements MessageIterator, Serializable
{
  String text;
  String[] delim = new String[0];
  int pos;
  String nextMessage;

  public MessageIteratorImpl()
  {
  }

  public MessageIteratorImpl(Object msg)
  {
    setMessage(msg);
  }

  public void setDelim(String[] d)
  {
    delim = d;
    nextMessage = null;
  }

  public void setMessage(Object msg)
  {
    // Byte arrays are decoded with the platform charset; any other input goes through
    // String.valueOf, so null becomes the text "null".
    text = (msg instanceof byte[]) ? new String((byte[])msg) : String.valueOf(msg);
    pos = 0;
    nextMessage = null;
  }

  public boolean hasNext()
  {
    while (nextMessage == null && text != null && pos < text.length())
    {
      // With no delimiter found, the rest of the text is one message and len stays 0. For "a;;b"
      // with ";", the messages are "a", then "b"; the empty one is skipped.
      int end = text.length();
      int len = 0;
      for (int i = 0; i < delim.length; i++)
      {
        int e = text.indexOf(delim[i], pos);
        // The strict comparison keeps the earliest match, and on a tie the delimiter listed first.
        if (e >= 0 && e < end)
        {
          end = e;
          len = delim[i].length();
        }
      }
      String m = text.substring(pos, end);
      pos = end + len;
      // Drops one trailing carriage return, so splitting at "\n" also handles CRLF lines.
      if (m.endsWith("\r"))
        m = m.substring(0, m.length() - 1);
      if (m.length() > 0)
        nextMessage = m;
    }
    return nextMessage != null;
  }

  public Object next()
  {
    if (!hasNext())
      throw new NoSuchElementException();
    String m = nextMessage;
    nextMessage = null;
    return m;
  }
}

package zenvizo.server.system.data;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * A MessageWriter that writes each message (text or bytes) then its delimiter.
 */
public class DefaultMessageWriter implements MessageWriter, Serializable
{
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  byte[] delimiter = new byte[0];
  int count;

  public void setDelimiter(String d)
  {
    delimiter = d.getBytes();
  }

  public void write(Object msg)
  {
    byte[] b = (msg instanceof byte[]) ? (byte[])msg : String.valueOf(msg).getBytes();
    out.write(b, 0, b.length);
    out.write(delimiter, 0, delimiter.length);
    count++;
  }

  public byte[] toByteArray()
  {
    return out.toByteArray();
  }

  public String toString()
  {
    return out.toString();
  }

  /**
   * @return the number of messages written
   */
  public int size()
  {
    return count;
  }

  public void reset()
  {
    out.reset();
    count = 0;
  }
}

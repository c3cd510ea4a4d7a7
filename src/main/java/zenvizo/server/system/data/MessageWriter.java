package zenvizo.server.system.data;

/**
 * Builds an output of messages, each followed by a delimiter.
 */
public interface MessageWriter
{
  public void write(Object msg);

  public void setDelimiter(String d);

  public byte[] toByteArray();

  public int size();

  public void reset();
}

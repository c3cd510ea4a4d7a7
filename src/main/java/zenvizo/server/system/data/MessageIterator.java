package zenvizo.server.system.data;

/**
 * Splits an input (a file, a stream of messages) into its messages.
 */
public interface MessageIterator
{
  public void setMessage(Object input);

  public boolean hasNext();

  public Object next();
}

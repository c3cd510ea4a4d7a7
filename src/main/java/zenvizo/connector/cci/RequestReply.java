package zenvizo.connector.cci;

/**
 * The message endpoint of the inbound connectors: a request in, a reply out.
 */
public interface RequestReply
{
  public Object onRequest(Object request);
}

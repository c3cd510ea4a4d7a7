/*
 * Serializable bean naming one handler and its implementation class as strings; no class is loaded
 * here, and the accessors just store and return the two fields.
 */
package zenvizo.server.deploy;

/**
 * The <handler> element of the descriptors.
 */
public class Handler implements java.io.Serializable
{
  String handlerName;
  String handlerClass;

  public void setHandlerName(String handlerName) { this.handlerName = handlerName; }
  public String getHandlerName() { return handlerName; }
  public void setHandlerClass(String handlerClass) { this.handlerClass = handlerClass; }
  public String getHandlerClass() { return handlerClass; }
}

package zenvizo.connector.cci;

/**
 * Told when an inbound endpoint is activated.
 */
public interface ActivationListener
{
  public void activated(String name);
}

/*
 * Checks equals and hashCode of SocketManagedConnectionFactory. Factories with the same connection
 * URL are equal, while a different port or another factory class is not. A shared jndiName
 * property makes two factories equal even though their URLs differ.
 */
package zenvizo.connector;

import static org.junit.Assert.*;

import org.junit.Test;

public class FactoryMatchingTest
{
  static SocketManagedConnectionFactory factory(String url)
  {
    SocketManagedConnectionFactory mcf = new SocketManagedConnectionFactory();
    mcf.setConnectionURL(url);
    return mcf;
  }

  @Test
  public void factoriesMatchOnTheirConfiguration()
  {
    SocketManagedConnectionFactory a = factory("tcp://127.0.0.1:7000/");
    SocketManagedConnectionFactory b = factory("tcp://127.0.0.1:7000/");
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    assertNotEquals(a, factory("tcp://127.0.0.1:7001/"));
    // A factory of another class is not equal here, even though it is unconfigured.
    assertNotEquals(a, new NativeManagedConnectionFactory());

    SocketManagedConnectionFactory c = factory("tcp://127.0.0.1:7001/");
    a.putSpecificProperty("jndiName", "eis/socket");
    c.putSpecificProperty("jndiName", "eis/socket");
    assertEquals("the same JNDI name matches whatever the rest", a, c);
  }
}

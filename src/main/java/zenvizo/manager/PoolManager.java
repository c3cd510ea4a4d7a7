package zenvizo.manager;

import java.util.HashMap;
import java.util.Map;

import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * The connection pools of the connection manager, one per managed
 * connection factory, and the subject of the container (none outside a server).
 */
public class PoolManager
{
  Map pools = new HashMap();
  Subject subject;

  public Object get(ManagedConnectionFactory mcf)
  {
    return pools.get(mcf);
  }

  public void put(ManagedConnectionFactory mcf, Object pool)
  {
    pools.put(mcf, pool);
  }

  public Subject getSubject()
  {
    return subject;
  }
}

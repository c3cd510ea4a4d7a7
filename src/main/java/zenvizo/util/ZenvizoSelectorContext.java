package zenvizo.util;

import java.util.Hashtable;

import org.apache.naming.SelectorContext;

/**
 * The naming context of ZenvizoContextFactory: it hands each call on to the
 * context bound to the current thread or class loader (ContextBindings), as
 * the standalone context of zenvizo.sql binds it.
 */
public class ZenvizoSelectorContext extends SelectorContext
{
  public ZenvizoSelectorContext(Hashtable env, boolean initialContext)
  {
    super(env, initialContext);
  }
}

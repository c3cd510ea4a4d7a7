package zenvizo.server;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Binds objects in a naming context under a compound name ("comp/env/x"),
 * creating the sub-contexts that are missing.
 */
public class NameBind
{
  public static void addBinding(Context root, String name, Object obj)
    throws NamingException
  {
    Context ctx = root;
    String[] parts = name.split("/");
    for (int i = 0; i < parts.length - 1; i++)
    {
      try
      {
        ctx = (Context)ctx.lookup(parts[i]);
      }
      catch (NameNotFoundException x)
      {
        ctx = ctx.createSubcontext(parts[i]);
      }
    }
    ctx.rebind(parts[parts.length - 1], obj);
  }
}

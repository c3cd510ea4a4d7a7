package zenvizo.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The ZenvizoContextFactory is a naming context factory that could be used to expose ZenvizoHomes
 * to any server that can provides Initial naming context creation :
 * <pre>
 *  Properties props = new Properties();
 *     props.setProperty(Context.INITIAL_CONTEXT_FACTORY,"zenvizo.util.ZenvizoContextFactory");
 *     Context ctx = new InitialContext(props);
 * </pre>
 * then you can lookup homes :
 * <pre>
 *  // do a lookup with the module name
 *     ZenvizoHome jh = (ZenvizoHome)ctx.lookup("TestEntity.eb");
 * </pre>
 */
public class ZenvizoContextFactory implements InitialContextFactory
{
  /**
   * Creates a ZenvizoSelectorContext with debug mode
   * @param envt the environment
   * @throws NamingException on Context creation error
   * @return the Context instance
   */
  public Context getInitialContext(Hashtable envt)
                    throws NamingException
  {
    return new ZenvizoSelectorContext(envt,true);
  }

}

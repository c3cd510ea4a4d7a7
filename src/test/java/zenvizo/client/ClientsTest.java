package zenvizo.client;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;

import org.junit.Test;

import zenvizo.connector.ProcessObjectFactoryImpl;
import zenvizo.connector.cci.ProcessObjectFactory;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.sql.StandaloneContext;
import zenvizo.transaction.TransactionCoordinator;
import zenvizo.transaction.UserTransactionImpl;
import zenvizo.util.TestPorts;

/**
 * The clients of the server: the client context over the RMI registry of the
 * server's object factory, the selector context over the standalone one, and
 * the user transaction driven by the coordinator stand-in.
 */
public class ClientsTest
{
  @Test
  public void theClientContextFindsTheObjectsOfTheServerRegistry() throws Exception
  {
    int port = TestPorts.free();
    ProcessObjectFactoryImpl pof = new ProcessObjectFactoryImpl();
    pof.setPort(port);
    pof.setJndiName("ZenvizoObjectFactory");
    pof.start();
    pof.join();
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
    env.put(Context.PROVIDER_URL, "jbrmi://127.0.0.1:" + port);
    Context ctx = new InitialContext(env);
    ProcessObjectFactory factory = (ProcessObjectFactory)ctx.lookup("ZenvizoObjectFactory");
    assertNotNull(factory.createProcessObject());
    try
    {
      ctx.lookup("dataEngine/DataManager");
      fail("not bound");
    }
    catch (NameNotFoundException x)
    {
      assertEquals("dataEngine/DataManager", x.getMessage());
    }
    env.put(Context.PROVIDER_URL, "http://127.0.0.1:" + port);
    try
    {
      new InitialContext(env).lookup("ZenvizoObjectFactory");
      fail("not a naming protocol of the server");
    }
    catch (javax.naming.NamingException x)
    {
      assertEquals("Unsupported protocol http", x.getMessage());
    }
  }

  @Test
  public void theSelectorContextFindsTheStandaloneBindings() throws Exception
  {
    ConfigProperty url = new ConfigProperty();
    url.setConfigPropertyName("url");
    url.setConfigPropertyValue("jdbc:h2:mem:clients");
    JdbcSource source = new JdbcSource();
    source.setConfigProperty(new ConfigProperty[] {url});
    JdbcResource res = new JdbcResource();
    res.setDriver("org.h2.Driver");
    res.setJdbcSource(new JdbcSource[] {source});
    StandaloneContext.prepareEnv(res, (String)null, new Properties());
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.util.ZenvizoContextFactory");
    assertEquals(".", new InitialContext(env).lookup("java:comp/env/workdir"));
  }

  @Test
  public void aUserTransactionBeginsAndEndsAtTheCoordinator() throws Exception
  {
    UserTransactionImpl ut = new UserTransactionImpl(TransactionCoordinator.start(TestPorts.free(), "TransactionFactory"));
    ut.begin();
    assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
    long first = ut.getTid();
    try
    {
      ut.begin();
      fail("nested");
    }
    catch (NotSupportedException x)
    {
      assertEquals("nested transactions", x.getMessage());
    }
    ut.commit();
    assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
    ut.begin();
    assertNotEquals(first, ut.getTid());
    ut.rollback();
    try
    {
      ut.commit();
      fail("no transaction");
    }
    catch (IllegalStateException x)
    {
      assertEquals("Inactive", x.getMessage());
    }
    ut.begin();
    ut.setRollbackOnly();
    assertEquals(Status.STATUS_MARKED_ROLLBACK, ut.getStatus());
    try
    {
      ut.commit();
      fail("marked for rollback");
    }
    catch (RollbackException x)
    {
      assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
    }
    try
    {
      new UserTransactionImpl("ftp://127.0.0.1/TransactionFactory").begin();
      fail("not a protocol of the coordinator");
    }
    catch (NotSupportedException x)
    {
      assertEquals("ftp://127.0.0.1/TransactionFactory", x.getMessage());
    }
  }
}

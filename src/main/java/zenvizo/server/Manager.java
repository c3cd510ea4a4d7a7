package zenvizo.server;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.HashMap;

import javax.management.MBeanServer;

import tyrex.concurrency.LockSet;
import zenvizo.convert.XMLJava;
import zenvizo.process.NotificationChecker;
import zenvizo.process.bi.HibernateSessionProxy;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.util.FileContent;

/**
 * The manager of the server's services, as far as the record engine and the
 * process runtime use it: the named locks of the services, the class loader
 * of the classes kept in the database, the data engine, the server's names,
 * its resources and users. Outside the server (which is not rebuilt) the
 * manager stands for the server itself.
 */
public class Manager
{
  static Manager instance;

  HashMap locks = new HashMap();
  Resources resources = new Resources();
  NotificationChecker notificationChecker;

  public static synchronized Manager getInstance()
  {
    if (instance == null)
      instance = new Manager();
    return instance;
  }

  /**
   * @return the lock of that name, created on its first use
   */
  public synchronized LockSet getLock(String name)
  {
    LockSet lock = (LockSet)locks.get(name);
    if (lock == null)
    {
      lock = new LockSet();
      locks.put(name, lock);
    }
    return lock;
  }

  /**
   * @return the data engine of the server: none outside the server, whose
   * records are then served by a DataEngineStandalone
   */
  public Object getDataEngine()
  {
    return null;
  }

  /**
   * @return the manager of the class loader of the classes kept in the
   * database (the context class loader outside the server)
   */
  public Manager getDBClassLoaderManager()
  {
    return this;
  }

  public ClassLoader getClassLoader()
  {
    return Thread.currentThread().getContextClassLoader();
  }

  /**
   * @return the server: this manager outside the server
   */
  public Manager getZenvizoServer()
  {
    return this;
  }

  /**
   * @return the management domain of the server's objects
   */
  public String getDomainName()
  {
    return "zenvizo";
  }

  public String getName()
  {
    return getServerName();
  }

  public String getServerName()
  {
    return "zenvizo";
  }

  /**
   * @return the name of this machine
   */
  public String getNode()
    throws Exception
  {
    return InetAddress.getLocalHost().getHostName();
  }

  /**
   * @return the start of the URLs of the server's objects for that protocol
   */
  public String getUid(String protocol)
    throws Exception
  {
    return protocol + "://" + getNode() + "/";
  }

  /**
   * @return the registration of the server's managed objects: this manager
   */
  public Manager getMObjectRegistration()
  {
    return this;
  }

  public MBeanServer getMBeanServer()
  {
    return ManagementFactory.getPlatformMBeanServer();
  }

  /**
   * @return the resources of the server: none configured outside it
   */
  public Resources getResources()
  {
    return resources;
  }

  /**
   * @return the manager of the server's in-memory tables
   */
  public synchronized NotificationChecker getTempTableManager()
  {
    if (notificationChecker == null)
      notificationChecker = new NotificationChecker();
    return notificationChecker;
  }

  /**
   * @return the users and groups of conf/principals.xml, none when it cannot
   * be read
   */
  public Principals getZenvizoSecurityAccess()
  {
    try
    {
      StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
      sb.append(File.separatorChar).append("conf");
      sb.append(File.separatorChar).append("principals.xml");
      File file = new File(sb.toString());
      Principals principals = (Principals)new XMLJava().convert(FileContent.getContent(file), new Principals());
      principals.setPath(file.getAbsolutePath());
      return principals;
    }
    catch (Exception x)
    {
      return new Principals();
    }
  }

  /**
   * @return the Hibernate session of the application, which only the server
   * opens
   */
  public HibernateSessionProxy getHibernateSession(String application)
    throws Exception
  {
    throw new IllegalStateException("no Hibernate session for " + application + " outside the server");
  }
}

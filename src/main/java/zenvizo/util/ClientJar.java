/*
 * Builds a client JAR for the beans of a deployment descriptor. It copies the class files those
 * beans need into a temporary directory, packs that directory into a JAR, then deletes the
 * directory. createClientJar chooses the beans and hands their home and remote classes to
 * copyClasses; in web mode it also hands over the service endpoint and handler classes.
 * copyClasses follows type references recursively and shares a list of copied names, so each class
 * is written once. copyClass finds the class bytes in a directory or a JAR, and save writes them
 * to disk.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.PortComponent;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.WebserviceDescription;
import zenvizo.server.deploy.Webservices;

public class ClientJar
{
  /**
   * Name prefixes of classes that are never copied; needsCopy returns DONT for any class whose
   * name starts with one of them.
   */
  public static final String[] noCopy = {
    "java.",
    "javax.",
    "org.",
    "sun.",
  };
  /**
   * Classes written straight into a web client JAR when zenvizo-websvc-cli.jar is not present in
   * the output directory.
   */
  public static final String[] extraWebClasses = {
      "zenvizo.server.MessageContextHandler",
      "zenvizo.server.JaxrpcMessageContext",
      "zenvizo.server.SerSOAPMessage",
      "zenvizo.server.SerAttachmentPart",
  };
  /**
   * Return codes of needsCopy. DONT stops the walk at that class, GOON walks the class without
   * writing a file (used for arrays), and DOIT writes the class and then walks it.
   */
  public static final int DONT = -1;
  public static final int GOON = 0;
  public static final int DOIT = 1;

  /**
   * Same as the five-argument form, with debug output turned off.
   */
  public static void createClientJar(EjbJar jar, String name, String where, boolean web)
  throws Exception
  {
    boolean debug = false;
    ClientJar.createClientJar(jar, name, where, web, debug);
  }

  public static void createClientJar(EjbJar jar, String name, String where, boolean web, boolean debug)
  throws Exception
  {
    EnterpriseBeans entb = jar.getEnterpriseBeans();
    // In web mode only session beans of type Stateless are kept and entity beans are skipped;
    // otherwise every session bean and entity bean is included.
    ArrayList beans = new ArrayList();
    Session sess[] = entb.getSession();
    if (sess != null)
      for (int i = 0; i < sess.length; i++)
        if (!web || "Stateless".equals(sess[i].getSessionType()))
          beans.add(sess[i]);
    if (!web)
    {
      Entity[] entity = entb.getEntity();
      if (entity != null)
        for (int i = 0; i < entity.length; i++)
          beans.add(entity[i]);
    }
    // Names of classes already written, shared by every copyClasses call for this JAR so that
    // types used by several beans are copied once.
    ArrayList copied = new ArrayList();

    // The staging directory is tmpdir plus the JAR name without .jar; for example, name client.jar
    // gives tmpdir/client/. If name lacks the .jar suffix, the suffix is added for the output
    // file.
    String tmp = System.getProperty("java.io.tmpdir");
    StringBuffer sbt = new StringBuffer(tmp);
    if (!tmp.endsWith(File.separator))
      sbt.append(File.separator);
    if (name.endsWith(".jar"))
    {
      sbt.append(name.substring(0, name.length() - 4));
    } else
    {
      sbt.append(name);
      name += ".jar";
    }
    sbt.append(File.separator);
    // Slashes become the platform separator because copyClass builds its output paths by appending
    // to this string.
    String tmpCli = sbt.toString().replace('/', File.separatorChar);
    if (debug)
      System.err.println("ClientJar temp " + tmpCli);
    int sz = beans.size();
    for (int i = 0; i < sz; i++)
    {
      Bean bean = (Bean) beans.get(i);
      if (debug)
        System.err.println("ClientJar bean " + bean.getEjbName());
      // copy ServiceEndpoint if any from an accessible JAR file
      if (bean instanceof Session && web)
      {
        String srvEndp = ((Session) bean).getServiceEndpoint();
        if (debug)
          System.err.println("ClientJar endpoint " + srvEndp);
        if (srvEndp != null)
        {
          // Both the endpoint interface and the class named after it with WebService appended are
          // copied. Failures to load either one are not caught here and propagate out of
          // createClientJar.
          Class clSrvEndp = loadClass(srvEndp);
          copyClasses(clSrvEndp, tmpCli, copied);
          Class clEjbProxy = loadClass(srvEndp + "WebService");
          copyClasses(clEjbProxy, tmpCli, copied);
          // webservices.xml is loaded from the same class-path location as the endpoint. For each
          // port component handler, the handler class name with WebService appended is copied.
          String jpath = DeployDescriptor.getClassPath(clSrvEndp);
          try
          {
            Webservices ws = (Webservices) DeployDescriptor.load(null, jpath, "webservices.xml");
            WebserviceDescription[] wsd = ws.getWebserviceDescription();
            if (wsd != null)
              for (int wi = 0; wi < wsd.length; wi++)
              {
                PortComponent[] pc = wsd[wi].getPortComponent();
                if (pc != null)
                  for (int wj = 0; wj < pc.length; wj++)
                  {
                    Handler[] ha = pc[wj].getHandler();
                    if (ha != null)
                      for (int wk = 0; wk < ha.length; wk++)
                      {
                        String hc = ha[wk].getHandlerClass() + "WebService";
                        try
                        {
                          Class hp = loadClass(hc);
                          copyClasses(hp, tmpCli, copied);
                        } catch (Exception hpx)
                        {
                          // try implementation based on definition
                          int dot = srvEndp.lastIndexOf(".");
                          String hc2 = srvEndp.substring(0,dot);
                          dot = hc.lastIndexOf(".");
                          hc = hc2 + hc.substring(dot);
                          try
                          {
                            Class hp = loadClass(hc);
                            copyClasses(hp, tmpCli, copied);
                          } catch (Exception hpx2)
                          {
                            hpx2.printStackTrace();
                          }
                        }
                      }
                  }
              }
          }
          catch (Exception x)
          {
            // Any failure while reading the descriptor or copying its handlers is printed, and
            // processing continues with the home and remote classes and the remaining beans.
            x.printStackTrace();
          }
        }
      }
      String home = bean.getHome();
      if (debug)
        System.err.println("ClientJar home " + home);
      if (home != null)
      {
        Class clHome = loadClass(home);
        copyClasses(clHome, tmpCli, copied);
      }
      String remote = bean.getRemote();
      if (debug)
        System.err.println("ClientJar remote " + remote);
      if (remote != null)
      {
        Class clRemote = loadClass(remote);
        copyClasses(clRemote, tmpCli, copied);
      }
      if (web)
      {
        // The extra classes are written with copyClass directly, so they skip the copied list and
        // are written again for each bean.
        String jcli = where + File.separator + "zenvizo-websvc-cli.jar";
        if (!new File(jcli).exists())
          for (int j = 0; j < extraWebClasses.length; j++)
          {
            if (debug)
              System.err.println("ClientJar extra " + extraWebClasses[j]);
            Class extra = loadClass(extraWebClasses[j]);
            copyClass(extra, tmpCli);
          }
      }
    }
    String jarFile = where + File.separator + name;
    JarUtility.CreateJar(jarFile, tmpCli);
    if (debug)
      System.err.println("ClientJar jar " + jarFile + " from " + tmpCli + " exists " + new File(jarFile).exists());
    // The staging directory is removed only after the JAR has been created from it.
    FileUtility.RemoveDirectory(tmpCli);
  }

  /**
   * needsCopy first decides whether cl is recorded and written, skipped entirely, or (for arrays)
   * only descended into. cl is marked as copied before any recursion, which stops cycles such as a
   * class whose field has its own type. Interfaces have their stubs tried and then return, so
   * their method signatures are not walked. Arrays descend into their component type, and other
   * classes walk every superclass. Finally, the return and parameter types of declared methods and
   * the types of declared fields are walked.
   */
  static void copyClasses(Class cl, String dest, List copied)
  throws Exception
  {
    switch (needsCopy(cl, copied))
    {
      default:
      break;
      case DOIT:
        copied.add(cl.getName());
        copyClass(cl, dest);
      break;
      case DONT:
        return;
    }

    Class[] intf = cl.getInterfaces();
    if (intf != null)
      for (int i = 0; i < intf.length; i++)
        copyClasses(intf[i], dest, copied);
    // Stub classes with the suffixes _JRMP_Stub, _IIOP_Stub and AcpStub are copied when they can
    // be loaded; a stub that is missing or fails to copy is silently ignored.
    if (cl.isInterface())
    {
      String clName = cl.getName();
      try
      {
        Class stub = loadClass(clName + "_JRMP_Stub");
        copyClasses(stub, dest, copied);
      }
      catch (Exception x)
      {
      }
      try
      {
        Class stub = loadClass(clName + "_IIOP_Stub");
        copyClasses(stub, dest, copied);
      }
      catch (Exception x)
      {
      }
      try
      {
        Class stub = loadClass(clName + "AcpStub");
        copyClasses(stub, dest, copied);
      }
      catch (Exception x)
      {
      }
      return;
    } else if (cl.isArray())
    {
      copyClasses(cl.getComponentType(), dest, copied);
    } else
    {
      Class scl = cl;
      // Each ancestor is visited here and again by its subclass's own recursion; the copied list
      // makes the repeat visits return at once.
      while ((scl = scl.getSuperclass()) != null)
        copyClasses(scl, dest, copied);
    }

    Method[] mt = cl.getDeclaredMethods();
    if (mt != null)
      for (int i = 0; i < mt.length; i++)
      {
        Class ret = mt[i].getReturnType();
        copyClasses(ret, dest, copied);
        Class[] pars = mt[i].getParameterTypes();
        for (int j = 0; j < pars.length; j++)
          copyClasses(pars[j], dest, copied);
      }
    Field[] fld = cl.getDeclaredFields();
    if (fld != null)
      for (int i = 0; i < fld.length; i++)
        copyClasses(fld[i].getType(), dest, copied);
  }

  /**
   * Writes the .class file of cl under dir, with the package mapped to directories. The location
   * from DeployDescriptor.getClassPath picks the source: a file: prefix means a class directory
   * read through FileContent, and a jar:file: prefix means a JAR read through JarUtility. Any
   * other prefix writes nothing.
   */
  static void copyClass(Class cl, String dir)
  throws Exception
  {
    byte[] buff;
    String c = null;
    String d = null;
    String n = null;
    String r = null;
    String x;
    String className = cl.getName();

    x = DeployDescriptor.getClassPath(cl);
    if (x.startsWith("file:"))
    {
      // Example: location file:/app/classes/ with class p.q.C gives c = /app/classes/p/q/C. The
      // file C.class is read from /app/classes/p/q and saved under dir plus p/q.
      c = x.substring(5) + className.replace('.', File.separatorChar);
      d = c.substring(0, c.lastIndexOf(File.separator));
      n = c.substring(c.lastIndexOf(File.separator) + 1) + ".class";
      buff = FileContent.getResourceContent(d, n, null);

      r = dir + className.substring(0, className.lastIndexOf('.'))
          .replace('.', File.separatorChar);
      save(buff, n, r);
    } else if (x.startsWith("jar:file:"))
    {
      // The JAR path is the text after jar:file: with its last two characters dropped. The entry
      // name uses forward slashes, as JAR entries do.
      d = x.substring(9, x.length() - 2);
      n = className.replace('.', '/') + ".class";
      buff = JarUtility.getContent(d, n);

      r = dir + className.substring(0, className.lastIndexOf('.'))
          .replace('.', '/');
      c = n.substring(n.lastIndexOf('/') + 1);
      save(buff, c, r);
    }
  }

  /**
   * The order of checks matters. Primitives are dropped first. Arrays always return GOON so their
   * component gets checked. After that, names already copied and names matching the noCopy
   * prefixes are dropped.
   */
  static int needsCopy(Class cl, List copied)
  {
    if (cl.isPrimitive())
      return DONT;
    if (cl.isArray())
      return GOON;
    if (copied.contains(cl.getName()))
      return DONT;
    String name = cl.getName();
    for (int i = 0; i < noCopy.length; i++)
    {
      if (name.startsWith(noCopy[i]))
        return DONT;
    }
    return DOIT;
  }

  /**
   * Uses the thread's context class loader when one is set, and otherwise the loader that loaded
   * ClientJar.
   */
  static Class loadClass(final String name)
  throws ClassNotFoundException
  {
    ClassLoader cload = Thread.currentThread().getContextClassLoader();
    if (cload == null)
      cload = ClientJar.class.getClassLoader();
    return cload.loadClass(name);
  }

  /**
   * Creates directory d if needed and writes content either as a String's bytes in the default
   * charset or as a byte array. Null content leaves an empty file. Any other type throws, but only
   * after the file has already been created.
   */
  static void save(Object content, String name, String d)
  throws IOException
  {
    File dir = new File(d.replace('/', File.separatorChar));
    if (!dir.exists())
      dir.mkdirs();
    FileOutputStream fos = new FileOutputStream(new File(dir, name));
    if (content instanceof String)
      fos.write(((String) content).getBytes());
    else if (content instanceof byte[])
      fos.write((byte[]) content);
    else if (content != null)
      throw new IllegalArgumentException(content.getClass().getName() + ": unsupported");
    fos.flush();
    fos.close();
  }

  public static void createAxisJar(String dir, String name, String where)
  throws Exception
  {
    ArrayList copied = new ArrayList();

    String tmp = System.getProperty("java.io.tmpdir");
    StringBuffer sbt = new StringBuffer(tmp);
    if (!tmp.endsWith(File.separator))
      sbt.append(File.separator);
    if (name.endsWith(".jar"))
    {
      sbt.append(name.substring(0, name.length() - 4));
    } else
    {
      sbt.append(name);
      name += ".jar";
    }
  }
}

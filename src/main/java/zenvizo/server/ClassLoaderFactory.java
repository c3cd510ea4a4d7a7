package zenvizo.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import zenvizo.util.Utility;

/**
 * The class loaders of the product's jars: the server one over the class path
 * that Utility.buildClassPath gives, the client one over
 * ${zenvizo.home}/client/classes, client/lib and lib. Without zenvizo.home,
 * the server one is the class loader of the running program, and the client
 * one loads the class path of the running program again, apart from it.
 */
public class ClassLoaderFactory
{
  static ClassLoader serverClassLoader;
  static ClassLoader clientClassLoader;

  public static synchronized ClassLoader createServerClassLoader()
    throws MalformedURLException
  {
    if (serverClassLoader == null)
    {
      serverClassLoader = create(Utility.buildClassPath());
    }
    return serverClassLoader;
  }

  public static synchronized ClassLoader createClientClassLoader()
    throws MalformedURLException
  {
    if (clientClassLoader == null)
    {
      String home = System.getProperty("zenvizo.home");
      StringBuffer cp = new StringBuffer();
      if (home != null)
      {
        cp.append(home).append(File.separator).append("client").append(File.separator).append("classes");
        addJars(cp, new File(home + File.separator + "client" + File.separator + "lib"));
        addJars(cp, new File(home + File.separator + "lib"));
      }
      if (home == null)
        clientClassLoader = new URLClassLoader(urls(System.getProperty("java.class.path")), ClassLoader.getPlatformClassLoader());
      else
        clientClassLoader = create(cp.toString());
    }
    return clientClassLoader;
  }

  static void addJars(StringBuffer cp, File dir)
  {
    String[] names = dir.list();
    for (int i = 0; names != null && i < names.length; i++)
    {
      if (names[i].endsWith(".jar") || names[i].endsWith(".zip"))
      {
        cp.append(File.pathSeparatorChar).append(new File(dir, names[i]).getPath());
      }
    }
  }

  static ClassLoader create(String classPath)
    throws MalformedURLException
  {
    ClassLoader parent = ClassLoaderFactory.class.getClassLoader();
    if (classPath == null)
    {
      return parent;
    }
    return new URLClassLoader(urls(classPath), parent);
  }

  static URL[] urls(String classPath)
    throws MalformedURLException
  {
    ArrayList urls = new ArrayList();
    StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
    while (st.hasMoreTokens())
    {
      urls.add(new File(st.nextToken()).toURI().toURL());
    }
    return (URL[])urls.toArray(new URL[0]);
  }
}

package zenvizo.tools;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Session;

/**
 * Stand-in for the JRMP stub and skeleton generator of the product's EJB
 * container (the server's deploy tool, which is not rebuilt). It checks that
 * the home and remote interfaces of the session beans of the ejb-jar load
 * from the class path given, and writes no stub: the container that would
 * serve them is not here.
 */
public class Generator
{
  String protocol;
  String sourcePath;
  String classPath;
  String destinationPath;
  String packageName;
  EjbJar ejbJar;

  public Generator(String protocol)
  {
    this.protocol = protocol;
  }

  public void setSourcePath(String s) { sourcePath = s; }
  public void setClassPath(String s) { classPath = s; }
  public void setDestinationPath(String s) { destinationPath = s; }
  public void setPackageName(String s) { packageName = s; }
  public void setEjbJar(EjbJar e) { ejbJar = e; }

  /**
   * @throws ClassNotFoundException if a home or remote of the beans does not load
   */
  public void process() throws Exception
  {
    ArrayList urls = new ArrayList();
    StringTokenizer st = new StringTokenizer(classPath == null ? "" : classPath, File.pathSeparator);
    while (st.hasMoreTokens())
      urls.add(new File(st.nextToken()).toURI().toURL());
    ClassLoader loader = new URLClassLoader((URL[])urls.toArray(new URL[0]), getClass().getClassLoader());
    Session[] session = ejbJar.getEnterpriseBeans().getSession();
    for (int i = 0; session != null && i < session.length; i++)
    {
      loader.loadClass(session[i].getHome());
      loader.loadClass(session[i].getRemote());
    }
  }
}

package zenvizo.server.deploy;

import java.io.File;
import java.net.URL;

import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;
import zenvizo.util.JarUtility;

/**
 * Locates and reads the deployment descriptors (META-INF/*.xml) of the
 * modules found on the class path.
 */
public class DeployDescriptor
{
  /**
   * tells where the DTDs of the descriptors are looked up: the colon
   * delimited directories of the xml.dtd.directory property that
   * LocalEntityResolver reads; null keeps the default
   */
  public static void setXCatalog(String directories)
  {
    if (directories != null)
    {
      System.setProperty("xml.dtd.directory", directories);
    }
  }

  /**
   * @return the root of the class path entry that holds the class:
   * "file:/dir/" for a directory, "jar:file:/path/x.jar!/" for a jar
   */
  public static String getClassPath(Class cl)
  {
    String res = cl.getName().replace('.', '/') + ".class";
    ClassLoader loader = cl.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : cl.getClassLoader();
    URL url = loader.getResource(res);
    if (url == null)
    {
      return null;
    }
    String path;
    try
    {
      path = java.net.URLDecoder.decode(url.toString().replace("+", "%2B"), "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      path = url.toString();
    }
    return path.substring(0, path.length() - res.length());
  }

  /**
   * reads the descriptor META-INF/name of the class path entry that
   * getClassPath gave
   * @param target the bean to fill, null for the one its root element names
   */
  public static Object load(Object target, String classPath, String name)
    throws Exception
  {
    byte[] xml;
    if (classPath.startsWith("jar:file:"))
    {
      xml = JarUtility.getContent(classPath.substring(9, classPath.length() - 2), "META-INF/" + name);
    }
    else
    {
      String dir = classPath.startsWith("file:") ? classPath.substring(5) : classPath;
      xml = FileContent.getContent(new File(new File(dir, "META-INF"), name));
    }
    if (xml == null)
    {
      throw new java.io.FileNotFoundException(classPath + "META-INF/" + name);
    }
    XMLJava conv = new XMLJava();
    conv.setFormat("package.1=zenvizo.server.deploy");
    conv.setFormat("package.2=zenvizo.server.deploy.runtime");
    return conv.convert(xml, target);
  }
}

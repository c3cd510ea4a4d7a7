/*
 * Describes an installation's version: the release string read once from
 * zenvizo/server/version.properties on the class path, plus one JarVersionBean per jar in lib and
 * the sum of their versions. createZenvizoVersionBean scans the directory to fill the bean. diff
 * compares it jar by jar with another installation, given as a bean or as XML, and yields a
 * ZenvizoVersionDiff.
 */
package zenvizo.util;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import zenvizo.convert.XMLJava;

/**
 * Class where zenvizo installation version is stored
 *
 */
public class ZenvizoVersionBean implements Serializable,VersionBean
{
  static final String nl = System.getProperty("line.separator");
  /**
   * Root of the installation; when it is unset, lib is looked up relative to the working
   * directory.
   */
  static final String home = System.getProperty("zenvizo.home");
  static String jbVersion;

  /**
   * Any failure, such as a missing resource, is swallowed and leaves jbVersion null.
   */
  static
  {
    try
    {
      InputStream in = Thread.currentThread().getContextClassLoader().
                                              getResourceAsStream(
                                                "zenvizo/server/version.properties");

      Properties prop = new Properties();
      prop.load(in);
      jbVersion = prop.getProperty("version");
    }
    catch (Throwable t)
    {}
  }

  JarVersionBean[] jarVersion;

  /*
  * Zenvizo version sum
  */
  int version;

  /*
  * Zenvizo release version
  */
  String zenvizoVersion;

  public static ZenvizoVersionBean createZenvizoVersionBean()
  {
    ZenvizoVersionBean jvb = new ZenvizoVersionBean();
    // always set the zenvizo release
    jvb.setZenvizoVersion(jbVersion);
    StringBuilder sb = new StringBuilder();

    if (home != null)
    {
      sb.append(home).append(File.separatorChar);

    }
    sb.append("lib").append(File.separatorChar);
    String path = sb.toString();

    File fd = new File(path);

    // A missing lib directory, or a lib that is not a directory, makes the factory return null
    // instead of a bean.
    if (!fd.exists() || !fd.isDirectory())
    {
      return null;
    }
    String[] files = fd.list();
    File[] jars    = fd.listFiles();
    List   list    = new ArrayList();

    // The TreeSet sorts the names, so jars are read in alphabetical order.
    Set set = new TreeSet();

    for (int i = 0; i < files.length; i++)
    {
      set.add(files[i]);
    }
    Iterator it = set.iterator();
    int      ver = 0;

    while (it.hasNext())
    {
      String         fn   = (String) it.next();
      JarVersionBean jarVers;

      if (!fn.endsWith(".jar"))
      {
        continue;
      }
      Thread.yield();
      // Gets the bare file name; jars for which it returns null are left out of both the list and
      // the sum.
      jarVers = JarVersionBean.createJarVersionBean(fn);

      if (jarVers != null)
      {
        list.add(jarVers);
        // Summed version: for example, two jars with versions 3 and 5 give 8.
        ver += jarVers.getVersion();
      }
    }
    // can set the version
    jvb.setVersion(ver);
    // and the JarVersion beans
    jvb.setJarVersion((JarVersionBean[]) list.
                      toArray(new JarVersionBean[0]));

    return jvb;
  }

  public String getName()
  {
    return "zenvizo";
  }

  public void setVersion(int val)
  {
    version = val;
  }

  public int getVersion()
  {
    return version;
  }

  public void setZenvizoVersion(String val)
  {
    zenvizoVersion = val;
  }

  public String getZenvizoVersion()
  {
    return zenvizoVersion;
  }

  public void setJarVersion(JarVersionBean[] val)
  {
    jarVersion = val;
  }

  public JarVersionBean[] getJarVersion()
  {
    return jarVersion;
  }

  /**
   * Linear search for the first jar with exactly this name; null when none matches or the array
   * was never set.
   */
  public JarVersionBean getJarVersion(String jn)
  {
    if (jarVersion == null)
    {
      return null;
    }
    for (int i = 0; i < jarVersion.length; i++)
    {
      if (jarVersion[i].getName().equals(jn))
      {
        return jarVersion[i];
      }
    }
    return null;
  }

  public String getHome()
  {
    return home;
  }

  /**
   * compares this installation with one given as XML
   * @param wraptor the XML form of the other ZenvizoVersionBean
   * @return the differences, or null if none
   */
  public ZenvizoVersionDiff diff(String wraptor)
  {
    // Converts the XML to a bean with zenvizo.util as the package setting, then delegates to the
    // bean comparison.
    XMLJava            conv = new XMLJava();

    conv.setFormat("package.1=zenvizo.util");
    ZenvizoVersionBean wrap = (ZenvizoVersionBean)
                             conv.convert(wraptor);

    return diff(wrap);
  }

  /**
   * compares this installation with another one
   * @param wrap the wraptor
   * @return the differences, or null if none
   */
  public ZenvizoVersionDiff diff(ZenvizoVersionBean wrap)
  {
    // Different release strings are refused with IllegalArgumentException rather than compared.
    if (!zenvizoVersion.equals(wrap.getZenvizoVersion()))
    {
      throw new IllegalArgumentException("Not the same release, yours : " +
                                          zenvizoVersion + ", wraptors : " +
                                           wrap.getZenvizoVersion());
    }
    JarVersionBean[]  wjar = wrap.getJarVersion();
    List              difs = new ArrayList();

    // Only the other installation's jars are walked, so jars present only here produce no entry.
    for (int i = 0; i < wjar.length; i++)
    {
      JarVersionBean myJar = getJarVersion(wjar[i].getName());

      if (myJar == null)
      {
        // A jar missing here is reported as a JarDiff carrying only the name.
        JarDiff jd = new JarDiff();

        jd.setName(wjar[i].getName());
        difs.add(jd);
        continue;
      }
      JarDiff jd = myJar.diff(wjar[i]);

      if (jd != null)
      {
        jd.setName(wjar[i].getName());
        difs.add(jd);
      }
    }
    // Null, not an empty diff, signals identical jar sets.
    if (difs.size() == 0)
    {
      return null;
    }
    ZenvizoVersionDiff vd = new ZenvizoVersionDiff();

    vd.setJarDiff((JarDiff[]) difs.toArray(new JarDiff[0]));

    return vd;
  }


}

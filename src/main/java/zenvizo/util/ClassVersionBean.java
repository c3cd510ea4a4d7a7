/*
 * Pairs a class name with the version dates and reasons taken from its ClassVersion annotation,
 * and compares two such histories. The factories either load a class by name through the context
 * class loader or take a Class directly. A class without the annotation gets empty arrays, so its
 * version count is zero. diff treats its argument as the newer history and returns only the
 * entries past this bean's length, while toString prints every entry as a tab-separated line.
 */
package zenvizo.util;

import java.io.Serializable;

public class ClassVersionBean implements Serializable, VersionBean
{
  static final long serialVersionUID = -7175076747265277420L;
  static final String nl = System.getProperty("line.separator");
  String name;
  String[] date;
  String[] reason;

  /**
   * If loading fails for any reason, the error and the name are printed to standard error and the
   * method returns null.
   */
  public static ClassVersionBean createClassVersionBean(String cn)
  {
    try
    {
      Class cl = Thread.currentThread().getContextClassLoader()
          .loadClass(cn);
      return createClassVersionBean(cl);
    }
    catch (Throwable th)
    {
      System.err.println("==========================" + th + ":" + cn);
    }
    return null;
  }

  public static ClassVersionBean createClassVersionBean(Class cl)
  {
    ClassVersion version = (ClassVersion) cl.getAnnotation(ClassVersion.class);
    if (version == null)
    {
      ClassVersionBean vb = new ClassVersionBean();
      vb.setName(cl.getName());
      vb.setDate(new String[0]);
      vb.setReason(new String[0]);
      return vb;
    } else
    {
      ClassVersionBean vb = new ClassVersionBean();
      vb.setName(cl.getName());
      vb.setDate(version.date());
      vb.setReason(version.reason());
      return vb;
    }
  }

  /**
   * The version is the number of dated entries. The fallback of 1 applies only when setDate was
   * never called or was given null, because both factories set the array.
   */
  public int getVersion()
  {
    return date != null ? date.length : 1;
  }

  public void setName(String val)
  {
    name = val;
  }

  public String getName()
  {
    return name;
  }

  public void setDate(String[] val)
  {
    date = val;
  }

  public String[] getDate()
  {
    return date;
  }

  public void setReason(String[] val)
  {
    reason = val;
  }

  public String[] getReason()
  {
    return reason;
  }

  /**
   * Example: this bean has 2 dates and wrap has 5, so start is 2 and the result holds versions 3,
   * 4 and 5 with wrap's dates and reasons from indices 2 to 4. An empty wrap or equal lengths
   * return null, and any exception raised while building the result is printed and also returns
   * null.
   */
  public ClassDiff diff(ClassVersionBean wrap)
  {
    String[] wd = wrap.getDate();
    String[] wr = wrap.getReason();
    if (wd == null || wd.length == 0)
      return null;
    int start = 0;
    if (date != null && date.length == wd.length)
      return null;
    if (date != null)
      start = date.length;
    try
    {
      ClassDiff cd = new ClassDiff();
      cd.setName(name);
      cd.setVersion(new int[wd.length - start]);
      cd.setDate(new String[wd.length - start]);
      cd.setReason(new String[wd.length - start]);
      for (int i = start; i < wd.length; i++)
      {
        cd.getVersion()[i - start] = i + 1;
        cd.getDate()[i - start] = wd[i];
        cd.getReason()[i - start] = wr[i];
      }
      return cd;
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public String toString()
  {
    if (date == null)
    {
      return name + "\n" + "\t" + 0 + "\t" + "12/07/2007" + "\t" + "Initial";
    }
    StringBuilder sb = new StringBuilder(name);
    sb.append(nl);
    for (int i = 0; i < date.length; i++)
    {
      sb.append('\t').append(Integer.toString(i + 1)).append('\t');
      sb.append(date[i]).append('\t').append(reason[i]).append(nl);
    }
    return sb.toString();
  }
}

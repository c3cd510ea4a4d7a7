/*
 * Holds the jar differences between two installations as set by ZenvizoVersionBean.diff; getName
 * always returns zenvizo, and the array stays null until set.
 */
package zenvizo.util;

import java.io.Serializable;

/**
 * The diff set between two zenvizo installations
 *
 */
public class ZenvizoVersionDiff implements Serializable,VersionDiff
{
  JarDiff[] jarDiff;

  public ZenvizoVersionDiff()
  {

  }

  public String getName()
  { 
    return "zenvizo";
  }

  public void setJarDiff(JarDiff[] val)
  {
    jarDiff = val;
  }

  public JarDiff[] getJarDiff()
  {
    return jarDiff;
  }

}

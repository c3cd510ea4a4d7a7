/*
 * Serializable holder implementing VersionDiff, pairing a name field with the package differences
 * that JarVersionBean.diff gathers for one jar.
 */
package zenvizo.util;

import java.io.Serializable;

public class JarDiff implements Serializable, VersionDiff
{
   String name;
  
   PackageDiff[] packageDiff;
   
   public JarDiff()
   {
      
   }
   
   public void setName(String val)
   {
      name = val;
   }
   public String getName()
   {
      return name;
   }
   
   public void setPackageDiff(PackageDiff[] val)
   {
      packageDiff = val;
   }
   public PackageDiff[] getPackageDiff()
   {
      return packageDiff;
   }
}

/*
 * Serializable holder for a package name and the per-class differences found when two package
 * versions are compared, in the form PackageVersionBean.diff builds it.
 */
package zenvizo.util;

import java.io.Serializable;

public class PackageDiff implements Serializable,VersionDiff
{
    //name,classDiff
    String name;
    ClassDiff[] classDiff;

    public PackageDiff()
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

    public void setClassDiff(ClassDiff[] val)
    {
        classDiff = val;
    }

    public ClassDiff[] getClassDiff()
    {
        return classDiff;
    }
}

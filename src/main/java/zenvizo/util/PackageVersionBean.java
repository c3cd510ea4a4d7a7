/*
 * Describes a package by its name, one ClassVersionBean per class and a version number, and
 * compares two such descriptions. createPackageVersionBean builds a bean from a list of class
 * names. diff walks the other bean's classes, looks each one up by name in this bean, and collects
 * a ClassDiff for every class that is new or that ClassVersionBean.diff reports as changed. Both
 * methods return null instead of an empty result.
 */
package zenvizo.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PackageVersionBean implements Serializable,VersionBean
{
    static final String nl = System.getProperty("line.separator");
    //name, classVersion, version
    String name;
    ClassVersionBean[] classVersion;
    int version;

    public PackageVersionBean()
    {
    }

    public static PackageVersionBean createPackageVersionBean(String name, List classes)
    {
        if (classes == null || classes.isEmpty())
        {
            return null;
        }
        List list = new ArrayList();
        // The version is the sum of the lengths of each class's getDate() array, so two classes
        // with 3 and 2 entries give version 5. A class whose bean cannot be built adds nothing to
        // it.
        int ver = 0;
        Iterator it = classes.iterator();
        while (it.hasNext())
        {
            String cn = (String)it.next();
            // Yielding between classes lets other threads run while a long list is processed.
            Thread.yield();
            ClassVersionBean cvb = ClassVersionBean.createClassVersionBean(cn);
            if (cvb != null)
            {
                list.add(cvb);
                ver += cvb.getDate().length;
            }
        }

        PackageVersionBean pvb = new PackageVersionBean();
        // Names given with slashes, such as a/b/c, are stored in the dotted form a.b.c.
        pvb.setName(name.replace('/','.'));
        pvb.setVersion(ver);
        pvb.setClassVersion((ClassVersionBean[])list.toArray(new ClassVersionBean[0]));
        return pvb;
    }


    public void setName(String val)
    {
        name = val;
    }

    public String getName()
    {
        return name;
    }

    public void setClassVersion(ClassVersionBean[] val)
    {
        classVersion = val;
    }

    public ClassVersionBean[] getClassVersion()
    {
        return classVersion;
    }

    /**
     * Linear search by class name; cn must not be null, because equals is called on it.
     */
    public ClassVersionBean getClassVersion(String cn)
    {
        if (classVersion == null)
        {
            return null;
        }
        for (int i=0; i<classVersion.length; i++)
        {
            if (cn.equals(classVersion[i].getName()))
            {
                return classVersion[i];
            }
        }
        return null;
    }

    public void setVersion(int val)
    {
        version = val;
    }

    public int getVersion()
    {
        return version;
    }

    /**
     * Only classes present in wrap are examined, so a class found only in this bean produces no
     * ClassDiff.
     */
    public PackageDiff diff(PackageVersionBean wrap)
    {
        ClassVersionBean[] wcv = wrap.getClassVersion();
        if (wcv == null)
        {
            return null;
        }
        List difs = new ArrayList();
        for (int i=0; i<wcv.length; i++)
        {
            ClassVersionBean myCv = getClassVersion(wcv[i].getName());
            if (myCv == null)
            {
                // new one
                ClassDiff cd = new ClassDiff();
                cd.setName(wcv[i].getName());
                difs.add(cd);
            }
            else
            {
                ClassDiff cd = myCv.diff(wcv[i]);
                if (cd != null)
                {
                    difs.add(cd);
                }
            }
        }
        if (difs.size() == 0)
        {
            return null;
        }
        PackageDiff pd = new PackageDiff();
        pd.setClassDiff( (ClassDiff[])difs.toArray(new ClassDiff[0]));
        return pd;
    }

}

/*
 * Builds a serializable version snapshot of one jar under the home lib directory. Class files are
 * grouped by package, each group becomes a PackageVersionBean, and their version numbers are
 * summed into the jar version. The bean also records the file date and a product version read once
 * from version.properties on the classpath. diff compares another snapshot's packages with this
 * one's and returns a JarDiff only when something differs.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import zenvizo.process.GenUtility;

public class JarVersionBean implements Serializable, VersionBean 
{
	static final String nl = System.getProperty("line.separator");
	static final String home = System.getProperty("zenvizo.home");
	static String jbVersion;
	/**
	 * Any failure here, including a missing resource, is swallowed and leaves jbVersion null.
	 */
	static 
	{
		try
		{
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("zenvizo/server/version.properties");
			Properties prop = new Properties();
			prop.load(in);
			jbVersion = prop.getProperty("version");			
		}
		catch(Throwable t)
		{
		}
	}

	String name;
	String date;
	PackageVersionBean[] packageVersion;
        /**
         * Sum of the package versions, e.g. packages at 3 and 5 give 8.
         */
        int version;
        String zenvizoVersion;
        
        /**
         * Looks for home/lib/name, or the relative path lib/name when zenvizo.home is unset;
         * returns null if the file is missing or the package scan throws.
         */
        public static JarVersionBean createJarVersionBean(String name)
        {
    		JarVersionBean jvb = new JarVersionBean();
      		jvb.setName(name);
    		StringBuilder sb = new StringBuilder();
    		if(home!=null) sb.append(home).append(File.separatorChar);
    		sb.append("lib").append(File.separatorChar).append(name);
    		File fd = new File(sb.toString());
                if(!fd.exists())
                {
                    return null;
                }
    		jvb.setDate(fd.lastModified());
    		jvb.setZenvizoVersion(jbVersion);
    		List list  = new ArrayList();
		try
		{
			int ver = 0;
			// listPackages returns a TreeMap, so packages are visited in sorted slash-path order.
			Map packages = listPackages(fd);
    			Iterator it = packages.entrySet().iterator();
    			while(it.hasNext())
    			{
    				Map.Entry ent = (Map.Entry) it.next();
    				String pn = (String) ent.getKey();
    				// to not block perf
    				Thread.yield();
    				PackageVersionBean pvb= PackageVersionBean.createPackageVersionBean(pn,(List)ent.getValue());
    				// The bean is created from the slash form of the package name and then renamed
    				// to dotted form, e.g. "zenvizo/util" becomes "zenvizo.util", which is the
    				// form getPackageVersion(String) looks up.
    				pvb.setName(pn.replace('/','.'));
    				if(pvb!=null) 
    				{
    					list.add(pvb);
                                        ver += pvb.getVersion();
    				}
    			}
                        jvb.setVersion(ver);
    			jvb.setPackageVersion((PackageVersionBean[])list.toArray(new PackageVersionBean[0]));
    		}	
                catch(Exception x) 
                { 
                    x.printStackTrace(); 
                    return null; 
                }
    		return jvb;
        }
        
	public void setName(String val) { this.name = val; }
	public String getName() { return name; }

	/**
	 * The long overload stores the timestamp as text formatted by GenUtility.formatTime.
	 */
	public void setDate(long time) { this.date = GenUtility.formatTime(time);  }
        public void setDate(String val) { this.date = val; }
	public String getDate() { return date; }
        
        public void setVersion(int val) { this.version = val; }
	public int getVersion() { return version; }
        
        public void setZenvizoVersion(String val) { this.zenvizoVersion = val; }
        public String getZenvizoVersion() { return zenvizoVersion; }

	public void setPackageVersion(PackageVersionBean[] val) {  this.packageVersion = val;     }
	public PackageVersionBean[] getPackageVersion() { return packageVersion;  }
	/**
	 * Linear search by dotted package name; returns null when nothing matches or no packages were
	 * set.
	 */
	public PackageVersionBean getPackageVersion(String pn) 
	{ 
		if(packageVersion == null) return null;
		for(int i=0;i<packageVersion.length;i++) 
		if(pn.equals(packageVersion[i].getName())) return packageVersion[i];
		return null;
	}

	public static Map listPackages(String jarPath)
		throws IOException
	{
		File fd = new File(jarPath);
		return listPackages(fd);
	}
	
	/**
	 * Keys are slash package paths and values are lists of fully qualified class names, e.g.
	 * "zenvizo/util/JarDiff.class" adds "zenvizo.util.JarDiff" under "zenvizo/util"; names
	 * containing '$' and classes with no package are skipped.
	 */
	public static Map listPackages(File fd)
		throws IOException
	{
		Map packages = new TreeMap();
		FileInputStream in = new FileInputStream(fd);
		JarInputStream jin = new JarInputStream(in);
		JarEntry jentry = null;
		do
		{
			jentry = jin.getNextJarEntry();
			try
			{
				if(jentry.getName().endsWith(".class") && jentry.getName().indexOf("$") == -1)
				{
					int idx = jentry.getName().lastIndexOf("/");
					if(idx!=-1)
					{
						String pkg = jentry.getName().substring(0,idx);
						List classes = (List) packages.get(pkg);
						if(classes == null)
						{
							classes = new ArrayList();
							packages.put(pkg,classes);
						}
						// Cutting at the last '.' drops the ".class" suffix before slashes are
						// turned into dots.
						idx = jentry.getName().lastIndexOf(".");
						String cls = jentry.getName().substring(0,idx);
						classes.add(cls.replace('/','.'));
					}
				}
			}
			catch(NullPointerException ex)
			{
				// ignore : null entry at the end of the stream
			}
		}
		while(jentry != null);
		in.close();
		jin.close();
		return packages;
	}
        
        /**
         * Only the argument's packages are examined: one missing here is reported as a PackageDiff
         * with just its name, and one present in both is reported only when
         * PackageVersionBean.diff returns non-null; returns null when there is nothing to report
         * or the argument has no package array.
         */
        public JarDiff diff(JarVersionBean wrap)
        {
           PackageVersionBean[] wpv = wrap.getPackageVersion();
           if(wpv == null)
              return null;
           List  difs = new ArrayList();
           for(int i=0;i<wpv.length;i++)
           {
              PackageVersionBean myPv = getPackageVersion(wpv[i].getName());
              if(myPv == null)
              {
                 PackageDiff pd = new PackageDiff();
                 pd.setName(wpv[i].getName());
                 difs.add(pd);
                 continue;
              }
              
              PackageDiff pd = myPv.diff(wpv[i]);
                  if(pd!=null){ pd.setName(wpv[i].getName()); difs.add(pd); }
           }
           
           if(difs.size() == 0)
              return null;
           
           JarDiff jd = new JarDiff();
           jd.setPackageDiff((PackageDiff[])difs.toArray(new PackageDiff[0]));
           return jd;
        }
}

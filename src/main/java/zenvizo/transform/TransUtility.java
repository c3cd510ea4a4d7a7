/*
 * Finds the Java class reached by following a slash-separated JavaBeans property path from a start
 * class, and finds a map entry from the root part of a reference name. getArgClass joins the two:
 * it looks up the Argument by the text before the first colon, then walks the text after it as a
 * property path. Each recursive step uses Introspector property descriptors, and a collection
 * property can resolve to the element class named by JavaElementTypeMeta on its setter. A static
 * flag prints trace lines to standard error.
 */
package zenvizo.transform;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.JavaElementTypeMeta;
import zenvizo.util.StringUtility;

public class TransUtility
{
    /**
     * Shared by all callers in the JVM; when true, each resolution step is traced.
     */
    static boolean debug = false;
    public static void setDebug(boolean how)
    {
        debug = how;
    }
    public static String getTargetClassName(Class src, String name) throws Exception
    {
        Class cls = getTargetClass(src, name);
        return StringUtility.ClassToString(cls);
    }

    public static Class getTargetClass(Class src, String name) throws Exception
    {
        return getTargetClass(src,name,false);
    }
    public static String getTargetClassName(Class src, String name, boolean real) throws Exception
    {
        Class cls = getTargetClass(src, name, real);
        return StringUtility.ClassToString(cls);
    }

    /**
     * get target class for the property path given by name, starting at src
     * @param real if true, resolve collection properties to their annotated element class
     */
    public static Class getTargetClass(Class src, String name, boolean real) throws Exception
    {
        if(debug)
            System.err.println("GET-TARGET-CLASS src:<"+src+"> name:<"+name+"> real:"+real);
        // A path in the brace form, as in process:{1}, resolves to src unchanged.
        if(name.startsWith("{"))
            return src;
        // Only one trailing slash is removed; a path made of nothing but slashes yields no tokens
        // and returns src.
        if(name.endsWith("/"))
            name = name.substring(0, name.length()-1);
        StringTokenizer st = new StringTokenizer(name, "/");
        if (!st.hasMoreTokens())
        {
            if(debug)
                System.err.println("GET-TARGET-CLASS src:<"+src+">");
            return src;
        }
        Class ret = getTargetClass(src, st,real);
        if(debug)
            System.err.println("GET-TARGET-CLASS ret:<"+ret+">");
        return ret;
    }

    /**
     * Consumes one segment per call and returns null when no property matches it. For example,
     * with real false and the path order/items, where order is of type Order and Order.items is a
     * List, the first call recurses into Order and the second returns List.
     */
    public static Class getTargetClass(Class target, StringTokenizer st, boolean real) throws Exception
    {
    	
        String name = st.nextToken();
        

        // An array steps into its component type. A collection with no segments left is returned
        // as it is, even though the current segment has already been consumed.
        if (target.isArray())
            target = target.getComponentType();
        else if (Collection.class.isAssignableFrom(target))
        {
            if (!st.hasMoreTokens())
                return target;
        }
        // An index suffix is dropped, so items[3] matches the property items.
        int bracket = name.indexOf("[");
        if(bracket != -1)
            name = name.substring(0, bracket);
        BeanInfo bi = Introspector.getBeanInfo(target);
        PropertyDescriptor[] pd = bi.getPropertyDescriptors();
        if(debug)
            System.err.println("\t"+target+" "+pd.length+"  "+DeployDescriptor.getClassPath(target));
        for (int i = 0; i < pd.length; i++)
        {
            if(debug)
                System.err.println("\t\tSearch prop "+name+" "+pd[i].getName()+" class "+pd[i].getPropertyType());
            if (name.equals(pd[i].getName()))
            {
                // With real true, even the last segment resolves to its element class, loaded with
                // the declaring class's loader. A property with no setter or no annotation keeps
                // its declared collection type.
                if (real || st.hasMoreTokens())
                {
                    Class pdClass = pd[i].getPropertyType();
                    if ( Collection.class.isAssignableFrom(pdClass)){
                        // find the implementation class by annotation
                        Method met = pd[i].getWriteMethod();
                        if(met != null){
                           JavaElementTypeMeta jt = met.getAnnotation(JavaElementTypeMeta.class);
                           if(jt != null){
                               ClassLoader cl = target.getClassLoader();
                               Class elem = cl.loadClass(jt.value());
                               if (st.hasMoreTokens())
                                   return getTargetClass(elem, st, real);
                               return elem;
                           }
                        }
                    }
                }

                if (st.hasMoreTokens())
                    return getTargetClass(pd[i].getPropertyType(), st,real);
                else
                    return pd[i].getPropertyType();
            }
        }
        return null;
    }

    public static String getArgClassName(Map args, String name)
    {
        Class cls = getArgClass(args, name);
        return StringUtility.ClassToString(cls);
    }

    /**
     * Expects args to hold the root name. An Argument of type 2 returns its own class and ignores
     * any path. Otherwise the text after the colon is resolved with real true, e.g. in:addr/city
     * gives the class of city, and any exception gives null.
     */
    public static Class getArgClass(Map args, String name)
    {
        Argument a = getArg(args, name);
        if (a.getArgType() == 2)
            return a.getArgClass();

        Class cls = null;
        if (name.indexOf(":") == -1)
            cls = a.getArgClass();
        else
        {
            name = name.substring(name.indexOf(":") + 1);
            try
            {
                cls = getTargetClass(a.getArgClass(), name, true);
            }
            catch (Exception x)
            {
            }
        }
        return cls;
    }

    /**
     * Return argument represented by name, sub field is not considered, sub field name
     * could be 'instance:key' or 'process:{N}'
     */
    public static Argument getArg(Map args, String name)
    {
        // The key is the text before the first colon or, if there is no colon, before the first
        // brace, so both instance:key and instance{2} look up instance.
        Argument t = null;
        if (name.indexOf(":") == -1)
        {
            if (name.indexOf("{") == -1)
                t = (Argument) args.get(name);
            else
                t = (Argument) args.get(name.substring(0, name.indexOf("{")));
        }
        else
            t = (Argument) args.get(name.substring(0, name.indexOf(":")));
        return t;
    }

}

/*
 * Builds descriptive metadata for methods of mapplet classes found by reflection, one class per
 * category in keys, named category plus "Mapplet" in this package. getMapplet locates the category
 * and then the first declared method with the requested name. It fills a MappletDefinition from
 * the method's types, optional per-parameter fields on the class and a description from the
 * resource bundle. countMapplets and listMapplets reflect over the same classes. main calls
 * getOpts first, which fills the shared static test state, then lists or invokes methods.
 */
package zenvizo.transform.mapplets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.resource.ResourceException;

import zenvizo.transform.MappletDefinition;
import zenvizo.util.StringUtility;

/**
 * Simple utility class to retrieve MappletDefinition for system Mapplets
 */
public class SystemMappletManager {
  /**
   * A category is recognised only if listed here, and each entry must match a class name prefix:
   * "Unit" loads UnitMapplet.
   */
  static String[] keys = {"Convert", "Logical", "Map", "Math", "String", "Date", "Unit"};
  /**
   * Loaded once per manager with the default locale; descriptions are looked up under
   * category.method, e.g. "Unit.tempF2C".
   */
  ResourceBundle rsc = ResourceBundle.getBundle("zenvizo.transform.mapplets.SystemMapplets", Locale.getDefault());

  /**
   * @param key   The category key of the Mapplet
   * @param name  The method name for the Mapplet
   * @return  The MappletDefinition
   * @exception ResourceException if key/name does not exists
   */
  public MappletDefinition getMapplet(String key, String name) throws ResourceException {
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equals(key)) {
        try {
          Class cl = Class.forName( "zenvizo.transform.mapplets."+keys[i]+"Mapplet");
          // Overloads share a name and the first one matched wins; reflection does not specify the
          // order of getDeclaredMethods.
          for (int j = 0; j < cl.getDeclaredMethods().length; j++) {
            if (cl.getDeclaredMethods()[j].getName().equals(name)) {
              // Requires an accessible no-argument constructor; any failure here is reported as
              // "can't be instaciated". The instance is used only to read the naming fields.
              Object obj = cl.newInstance();
              Method method = cl.getDeclaredMethods()[j];
              MappletDefinition md = new MappletDefinition();
              try {
                // A missing bundle entry leaves the description unset instead of failing the
                // lookup.
                md.setDescription(rsc.getString(keys[i]+"."+name));
              } catch (Exception ie) {
                // nothing, this is not an issue
              }
              md.setCategory(1);
              md.setKey(key);
              md.setName(name);
              md.setPackageName("zenvizo.transform.mapplets");
              md.setClassName(key+"Mapplet");
              // Holds one display name per parameter, in declaration order.
              String t[] = new String[method.getParameterTypes().length];
 
              // signature
              StringBuffer sb = new StringBuffer("public static ");
              String s = method.getReturnType().getName();
              // Only java.lang types are shortened, e.g. java.lang.Double becomes Double; other
              // return types keep their full name.
              if ( s.startsWith("java.lang.") )
                s = s.substring(10);
              sb.append(s);
              sb.append(" ").append(method.getName()).append("(");
              for ( int ii = 0; ii < t.length; ii++) {
                if ( ii > 0 ) sb.append(", ");
                s = StringUtility.ClassToString(method.getParameterTypes()[ii]);
                sb.append(s);
                try {
                  // Parameter names come from fields named method + "_Param" + 1-based index, e.g.
                  // tempF2C_Param1; if the field is absent or unreadable, p1, p2 and so on are
                  // used.
                  Field fld = cl.getDeclaredField(cl.getDeclaredMethods()[j].getName()+"_Param"+(ii+1));
                  t[ii] = (String) fld.get(obj);
                } catch (Exception ee) {
                  t[ii] = "p"+(ii+1);
                }
                sb.append(" ").append(t[ii]);
              }
              // With no name fields, tempF2C yields "public static Double tempF2C(" + the text
              // StringUtility.ClassToString gives for Double + " p1)".
              sb.append(")");

              // inputNames 
              md.setInputNames(t);
              md.setSignature(sb.toString());

              // metaParam
              t = new String[method.getParameterTypes().length];
              // A fresh array is filled here so the meta values cannot overwrite the names array
              // already passed to setInputNames.
              for (int ii = 0; ii < t.length; ii++) {
                try {
                  // Meta values come from fields named method + "_metaParam" + index; a missing
                  // field leaves null in that slot.
                  Field fld = cl.getDeclaredField(cl.getDeclaredMethods()[j].getName()+"_metaParam"+(ii+1));
                  t[ii] = (String) fld.get(obj);
                } catch (Exception ee) {
                  t[ii] = null;
                }
              }
              md.setMetaParam(t);

              // is iterative ?
              try {
                // Only the existence of a field named "__" + method + "__" matters; its value is
                // never read. getDeclaredField throws rather than returning null, so absence
                // leaves the flag unset.
                Field fld = cl.getDeclaredField("__"+cl.getDeclaredMethods()[j].getName()+"__");
                if ( fld != null )
                  md.setIterative(true);
              } catch (Exception ee) {
                // nothing
              }

              // inputClasses
              t = new String[method.getParameterTypes().length];
              // Unlike the signature, input classes keep full names such as java.lang.Double.
              for (int ii = 0; ii < t.length; ii++)
                t[ii] = method.getParameterTypes()[ii].getName();
              md.setInputClasses(t);

              // outputClasses
              t = new String[1];
              t[0] = method.getReturnType().getName();
              md.setOutputClasses(t);
  
              return md;
            }
          }
        } catch (ClassNotFoundException e) {
          // Reached when the category is listed in keys but its class cannot be loaded.
          throw new ResourceException(key+"/"+name+": system Mapplet does not exists");
        } catch (Exception e) {
          throw new ResourceException(key+"/"+name+": system Mapplet can't be instaciated");
        }
        // Reached when the class loads but no declared method has the requested name.
        throw new ResourceException(key+"/"+name+": system Mapplet does not exists");
      }
    }
    // Also reached for a null key, since equals(null) is false for every entry.
    throw new ResourceException(key+": system Mapplet key does not exists");
  }

  /**
   * @return  The number of available Mapplets
   */
  public int countMapplets() {
    // Sums declared methods, so overloads and any non-public helpers count separately; a class
    // that fails to load adds 0.
    int x = 0;
    for (int i = 0; i < keys.length; i++) {
      try {
        Class c = Class.forName("zenvizo.transform.mapplets."+keys[i]+"Mapplet");
        x += c.getDeclaredMethods().length;
      } catch (Exception e) {
        // nothing
      }
    }
    return x;
  }

  /**
   * @return  The list of available Mapplet keys.
   */
  public Map listMappletKeys() {
    // TreeMap returns the keys sorted; the TRUE values make the map act as a set.
    TreeMap map = new TreeMap();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i],Boolean.TRUE);
    }
    return map;
  }

  /**
   * @return  The list of available Mapplet names for a specific key.
   * @param key   The category key of the Mapplet
   * @exception ResourceException if key does not exist
   */
  public Map listMapplets(String key) throws ResourceException {
    // An unknown key and a class that fails to load both yield an empty map. Overloaded names
    // collapse into one entry.
    TreeMap map = new TreeMap();
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equals(key)) {
        try {
          Class c = Class.forName("zenvizo.transform.mapplets."+keys[i]+"Mapplet");
          for (int j = 0; j < c.getDeclaredMethods().length; j++) {
            map.put(c.getDeclaredMethods()[j].getName(),Boolean.TRUE);
          }
        } catch (Exception e) {
          // nothing
        }
        break;
      }
    }
    return map;
  }


  static String testKey;
  static String testName;
  /**
   * Five slots, but getOpts fills only the first three; a method with more than five parameters
   * fails in main with an index error, which is printed.
   */
  static Object[] parameter = new Object[5];
  // ============                                  
  // MAIN
  // ============                                           
  /**
   * For testing a System module or all modules and validate the classes structure.
   */
  public static void main(String args[]) throws Exception {
    getOpts(args);
    for (int i = 0; i < keys.length; i++) {
      if ( testKey == null || testKey.equals(keys[i])) {
        System.out.println("KEY="+keys[i]);
        Class cl = Class.forName( "zenvizo.transform.mapplets."+keys[i]+"Mapplet");
        for (int j = 0; j < cl.getDeclaredMethods().length; j++) {
          if ( testName == null || testName.equals(cl.getDeclaredMethods()[j].getName())) {
            System.out.println("\tNAME="+cl.getDeclaredMethods()[j].getName());
            try {
              Method method = cl.getDeclaredMethods()[j];
              Object[] param = new Object[method.getParameterTypes().length];
              // With only one of -key and -name, or neither, matching methods are only listed and
              // nothing is invoked.
              if ( testKey != null && testName != null) {
                // run test
                Object mapplet = cl.newInstance();
                for ( int k = 0; k < method.getParameterTypes().length; k++)
                  param[k]  = parameter[k];
                // The argument objects must match the parameter types; e.g. -key Unit -name
                // tempF2C -d1 212 prints RES=100.0.
                Object ret = method.invoke(mapplet,param);
                System.out.println("\t\tRES="+ret);
              }
            } catch (Exception e) {
              // A failing method is printed and the loop continues. Class.forName above is outside
              // this try, so a missing class ends main.
              System.out.println("\t\t"+e.toString());
            }
          }
        }
      }
    }
  }

  static void getOpts(String args[]) {
    for ( int i = 0; i < args.length; i++) {
      // A flag consumes the next argument only if one exists, so a trailing flag is ignored. Later
      // flags overwrite the same slot: -d1 then -s1 both set parameter[0]. Bad numbers throw
      // NumberFormatException out of main.
      if ( "-key".equals(args[i]) && i<(args.length-1) )
        testKey = args[++i];
      else if ( "-name".equals(args[i]) && i<(args.length-1) )
        testName = args[++i];
      else if ( "-d1".equals(args[i]) && i<(args.length-1) )
        parameter[0] = new Double(args[++i]);
      else if ( "-d2".equals(args[i]) && i<(args.length-1) )
        parameter[1] = new Double(args[++i]);
      else if ( "-d3".equals(args[i]) && i<(args.length-1) )
        parameter[2] = new Double(args[++i]);
      else if ( "-l1".equals(args[i]) && i<(args.length-1) )
        parameter[0] = new Long(args[++i]);
      else if ( "-l2".equals(args[i]) && i<(args.length-1) )
        parameter[1] = new Long(args[++i]);
      else if ( "-l3".equals(args[i]) && i<(args.length-1) )
        parameter[2] = new Long(args[++i]);
      else if ( "-i1".equals(args[i]) && i<(args.length-1) )
        parameter[0] = new Integer(args[++i]);
      else if ( "-i2".equals(args[i]) && i<(args.length-1) )
        parameter[1] = new Integer(args[++i]);
      else if ( "-i3".equals(args[i]) && i<(args.length-1) )
        parameter[2] = new Integer(args[++i]);
      else if ( "-s1".equals(args[i]) && i<(args.length-1) )
        parameter[0] = new String(args[++i]);
      else if ( "-s2".equals(args[i]) && i<(args.length-1) )
        parameter[1] = new String(args[++i]);
      else if ( "-s3".equals(args[i]) && i<(args.length-1) )
        parameter[2] = new String(args[++i]);
    }
  }
}

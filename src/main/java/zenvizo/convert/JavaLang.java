/*
 * Converts a string into an instance of a java.lang value type chosen by class name, or by the
 * type of a setter method's first parameter. A static set of supported class names gates the
 * conversion. Names outside that set get the string back unchanged, and a string that fails to
 * parse yields null.
 */
package zenvizo.convert;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Utility object to figure out convertions for set methods.
**/

public class JavaLang
   {
   /**
    * Used only as a set: keys are the supported class names, values are empty strings, and only a
    * key's presence is tested.
    */
   static HashMap finalVals;
   static final String[] fvn = {
         "java.lang.String", "java.lang.Double",
         "java.lang.Float", "java.lang.Integer", "java.lang.Long",
         "java.lang.Boolean", "java.lang.Byte",    "java.lang.Character",
         "java.lang.Short",  "java.lang.Class" };
   static
      {
      finalVals = new HashMap();
      for (int i = 0; i < fvn.length; i++)
            finalVals.put(fvn[i], "");
      }
   
   public static boolean _debug_ = false;   
   
   public static Object javaLangVal (String val, Method write)
      {
      Class[] par = write.getParameterTypes();
      // The setter must take at least one parameter; only the first parameter's type, passed
      // through XMLJava.wrapper, selects the conversion.
      return javaLangVal (val, XMLJava.wrapper(par[0]).getName());
      }
   
   public static Object javaLangVal (String val, String className)
      {
      if (_debug_)
         System.err.println
               ("javaLangVal("+val+","+className+")");
      if (val == null)
         return null;
      if (finalVals.get(className) != null)
         try
            {
            if (className.equals("java.lang.String"))
               return val;
            else if (className.equals("java.lang.Double"))
               return new Double(val);
            else if (className.equals("java.lang.Float"))
               return new Float(val);
            else if (className.equals("java.lang.Integer"))
               return new Integer(val);
            else if (className.equals("java.lang.Long"))
               return new Long(val);
            else if (className.equals("java.lang.Boolean"))
               return new Boolean(val);
            else if (className.equals("java.lang.Byte"))
               return new Byte(val);
            else if (className.equals("java.lang.Character"))
               return new Character(val.charAt(0));
            else if (className.equals("java.lang.Short"))
               return new Short(val);
            else if (className.equals("java.lang.Class"))
               {
               // Accepts the form printed by Class.toString, so "class java.lang.String" becomes
               // "java.lang.String" before the class is loaded.
               if (val.startsWith("class "))
                  val = val.substring(6);
               return  Class.forName(val);
               }
            return val;
            } catch (Throwable t)
            {
              // Any parse error, an empty string for Character, or an unknown class name lands
              // here and returns null.
              return null;
            }
      return val;
      }
   }

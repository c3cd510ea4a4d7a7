/*
 * Copies values between a Properties table and a JavaBean's properties by introspection. load
 * finds the setter for each property name and converts the string value to the setter's parameter
 * type; save collects, as strings, the current values of properties that have both a getter and a
 * setter. The output of save can be fed back to load for properties of the types load converts.
 */
package zenvizo.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

public class Propertization
{

  public static void load(Object obj,Properties p) throws Exception
  {
    Class objClass = obj.getClass();
    BeanInfo bi = Introspector.getBeanInfo(objClass);
    PropertyDescriptor[] pd = bi.getPropertyDescriptors();
    Enumeration en = p.propertyNames();
    while (en.hasMoreElements())
    {
      String pname = (String)en.nextElement();
      String pvalue = p.getProperty(pname);
      Method wr = null;
      // A name with no matching bean property, or one without a setter, throws
      // NoSuchMethodException, so every key in the table must be settable.
      for (int j=0; j<pd.length; j++)
      {
        if (pd[j].getName().equals(pname))
        {
          wr = pd[j].getWriteMethod();
          break;
        }
      }
      if (wr == null)
      {
        throw new NoSuchMethodException(objClass.getName()+" write "+pname);
      }
      Object[] pa = new Object[1];
      Class[] param = wr.getParameterTypes();
      // Conversion goes by primitive type name or String: boolean is true only for "true" in any
      // case, char takes the first character so an empty value throws, and bad numbers throw
      // NumberFormatException before the message below. For any other type pa[0] stays null and
      // the setter receives null.
      if (param[0].getName().equals("boolean"))
      {
        Boolean b = new Boolean(pvalue);
        pa[0] = b;
      }
      else if (param[0].getName().equals("byte"))
      {
        Byte b = new Byte(pvalue);
        pa[0] = b;
      }
      else if (param[0].getName().equals("char"))
      {
        Character c = new Character(pvalue.charAt(0));
        pa[0] = c;
      }
      else if (param[0].getName().equals("int"))
      {
        Integer i = new Integer(pvalue);
        pa[0] = i;
      }
      else if (param[0].getName().equals("long"))
      {
        Long l = new Long(pvalue);
        pa[0] = l;
      }
      else if (param[0].getName().equals("short"))
      {
        Short s = new Short(pvalue);
        pa[0] = s;
      }
      else if (param[0].getName().equals("double"))
      {
        Double d = new Double(pvalue);
        pa[0] = d;
      }
      else if (param[0].getName().equals("float"))
      {
        Float f = new Float(pvalue);
        pa[0] = f;
      }
      else if (param[0].getName().equals("java.lang.String"))
      {
        pa[0] = pvalue;
      }
      try
      {
        wr.invoke(obj,pa);
      }
      catch (Exception e)
      {
        // Setter failures are printed with the property and value, then rethrown.
        System.err.println("Error in Propertization.load("+obj.getClass().getName()+" ("+pname+"=["+pvalue+"])");
        throw e;
      }
    }
  }

  public static Properties save(Object obj) throws Exception
  {
    Properties p = new Properties();
    Class objClass = obj.getClass();
    BeanInfo bi = Introspector.getBeanInfo(objClass);
    PropertyDescriptor[] pd = bi.getPropertyDescriptors();
    for (int i=0; i<pd.length; i++)
    {
      // A property without a getter gives null here, and the resulting exception is caught like
      // any getter failure; that property is then skipped.
      Method wr = pd[i].getReadMethod();
      try
      {
        Object o = wr.invoke(obj,(Object[])null);
        // Null values and properties without a setter, such as class, are left out.
        if (o != null && pd[i].getWriteMethod() != null)
        {
          p.put(pd[i].getName(),o.toString());
        }
      }
      catch (Exception e)
      {
        // insteresting but does not matter
      }
    }
    return p;
  }
}

/*
 * Holds one name, type and value, all as strings, and turns them into typed values. The static
 * lookups get, getValue and getUsefulValue find a property by name in an array and convert its
 * value through JavaLang.javaLangVal. configure walks an array and calls the matching public
 * setter on any object by reflection: findSetter picks the overload, and wrapper maps primitive
 * parameter types to their boxes so that conversion results can be checked.
 */
package zenvizo.server.deploy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zenvizo.convert.JavaLang;

/**
 * A config-property of the descriptors (ra.xml, zenvizo-ra.xml, jbsrv.xml...):
 * a name, a value and the Java type of the value.
 */
public class ConfigProperty implements Cloneable, java.io.Serializable
{
  String configPropertyName;
  String configPropertyType;
  String configPropertyValue;

  public void setConfigPropertyName(String name) { configPropertyName = name; }
  public String getConfigPropertyName() { return configPropertyName; }

  public void setConfigPropertyType(String type) { configPropertyType = type; }
  public String getConfigPropertyType() { return configPropertyType; }

  public void setConfigPropertyValue(String value) { configPropertyValue = value; }
  /**
   * Stores the int as decimal text, which getValue converts back only when a type is set.
   */
  public void setConfigPropertyValue(int value) { configPropertyValue = Integer.toString(value); }
  public String getConfigPropertyValue() { return configPropertyValue; }

  /**
   * @return the property of that name, or null
   */
  public static ConfigProperty get(String name, ConfigProperty[] cp)
  {
    // A null array or a null slot counts as no match, and the first element with an equal name
    // wins, so a later duplicate is never returned.
    for (int i = 0; cp != null && i < cp.length; i++)
    {
      if (cp[i] != null && name.equals(cp[i].getConfigPropertyName()))
      {
        return cp[i];
      }
    }
    return null;
  }

  /**
   * @return the value of the property of that name, converted to its
   * config-property-type (a String when it has none), or null
   */
  public static Object getValue(String name, ConfigProperty[] cp)
  {
    ConfigProperty p = get(name, cp);
    if (p == null)
    {
      return null;
    }
    String type = p.getConfigPropertyType();
    // With no type, or an empty one, the raw string is returned; otherwise the trimmed type name
    // picks the conversion.
    if (type == null || type.length() == 0)
    {
      return p.getConfigPropertyValue();
    }
    return JavaLang.javaLangVal(p.getConfigPropertyValue(), type.trim());
  }

  /**
   * @return the value as getValue, but null for an empty value
   */
  public static Object getUsefulValue(String name, ConfigProperty[] cp)
  {
    Object val = getValue(name, cp);
    // Only a String that is blank after trimming becomes null; converted values such as numbers
    // pass through.
    if (val instanceof String && ((String)val).trim().length() == 0)
    {
      return null;
    }
    return val;
  }

  public static ConfigProperty[] arrayClone(ConfigProperty[] cp)
  {
    if (cp == null)
    {
      return null;
    }
    ConfigProperty[] copy = new ConfigProperty[cp.length];
    for (int i = 0; i < cp.length; i++)
    {
      // Each element is copied with clone, a field-by-field copy; since the fields are immutable
      // Strings, a copy can be changed without touching its original.
      copy[i] = (cp[i] == null) ? null : (ConfigProperty)cp[i].clone();
    }
    return copy;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException x)
    {
      throw new InternalError(x.toString());
    }
  }

  public static void configure(Object bean, ConfigProperty[] cp)
    throws Exception
  {
    configure(bean, cp, true);
  }

  /**
   * sets each property on the bean through its setter, the value converted
   * to the type of the setter's parameter.
   * @param throwErrors when false, a property that the bean cannot take is skipped
   */
  public static void configure(Object bean, ConfigProperty[] cp, boolean throwErrors)
    throws Exception
  {
    for (int i = 0; cp != null && i < cp.length; i++)
    {
      String name = cp[i].getConfigPropertyName();
      try
      {
        if (name == null || name.length() == 0)
        {
          throw new IllegalArgumentException("config-property without name");
        }
        // Example: name "port" looks for setPort; the declared type only steers the choice among
        // overloads.
        Method setter = findSetter(bean.getClass(), name, cp[i].getConfigPropertyType());
        if (setter == null)
        {
          throw new NoSuchMethodException(bean.getClass().getName() + ".set" + upperFirst(name));
        }
        Class type = setter.getParameterTypes()[0];
        Object val = cp[i].getConfigPropertyValue();
        // String and Object setters take the raw text. Any other parameter type, such as int, is
        // converted from the trimmed text by its wrapper name java.lang.Integer, and the result
        // must be an instance of that wrapper.
        if (type != String.class && type != Object.class)
        {
          String cn = type.isPrimitive() ? wrapper(type).getName() : type.getName();
          val = JavaLang.javaLangVal(((String)val).trim(), cn);
          if (val == null || !wrapper(type).isInstance(val))
          {
            throw new IllegalArgumentException(name + "=" + cp[i].getConfigPropertyValue() + " is not a " + type.getName());
          }
        }
        setter.invoke(bean, new Object[] {val});
      }
      catch (InvocationTargetException x)
      {
        if (throwErrors)
        {
          // Unwraps the setter's own exception so callers see it directly; a cause that is an
          // Error leaves the wrapper in place.
          Throwable t = x.getTargetException();
          throw (t instanceof Exception) ? (Exception)t : x;
        }
      }
      catch (Exception x)
      {
        // With throwErrors false the failing property is skipped and the loop goes on to the next
        // one.
        if (throwErrors)
        {
          throw x;
        }
      }
    }
  }

  static Method findSetter(Class cl, String name, String type)
  {
    String mn = "set" + upperFirst(name);
    Method[] m = cl.getMethods();
    Method found = null;
    for (int i = 0; i < m.length; i++)
    {
      if (m[i].getName().equals(mn) && m[i].getParameterTypes().length == 1)
      {
        Class pt = m[i].getParameterTypes()[0];
        // A one-argument setter whose parameter type or its wrapper matches the declared type is
        // returned at once; otherwise the first candidate is kept unless a String overload
        // appears, which replaces it.
        if (type != null && (type.equals(pt.getName()) || type.equals(wrapper(pt).getName())))
        {
          return m[i];
        }
        if (found == null || pt == String.class)
        {
          found = m[i];
        }
      }
    }
    return found;
  }

  static String upperFirst(String s)
  {
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  static Class wrapper(Class c)
  {
    // Reference types come back unchanged; void, the only primitive the checks below do not match,
    // also reaches the end unchanged.
    if (!c.isPrimitive()) return c;
    if (c == int.class) return Integer.class;
    if (c == long.class) return Long.class;
    if (c == boolean.class) return Boolean.class;
    if (c == double.class) return Double.class;
    if (c == float.class) return Float.class;
    if (c == short.class) return Short.class;
    if (c == byte.class) return Byte.class;
    if (c == char.class) return Character.class;
    return c;
  }
}

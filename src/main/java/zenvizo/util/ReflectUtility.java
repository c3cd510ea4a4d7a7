package zenvizo.util;

/**
 * Reflection helpers.
 */
public class ReflectUtility
{
  /**
   * @return true for the primitive types and the classes of their values
   * (String, wrappers), which are set as they are, not built as beans
   */
  public static boolean isPrimitive(Class c)
  {
    return c.isPrimitive() || c == String.class || c == Boolean.class || c == Character.class
           || (Number.class.isAssignableFrom(c) && c.getName().startsWith("java.lang."));
  }
}

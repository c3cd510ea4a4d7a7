/*
 * Compares boxed numbers and other objects, and either passes a value on or drops it depending on
 * a Boolean flag. Numeric comparisons apply only when both arguments are the same wrapper class.
 * The class is chosen by a chain of instanceof tests in the order Integer, Byte, Short, Long,
 * Float, Double, and no widening between types is done.
 */
package zenvizo.transform.mapplets;


/**
 * Mapplet Logical
 */


public class LogicalMapplet
{


  /**
   * Mixed or non-numeric arguments match no branch and raise IllegalArgumentException. This covers
   * an Integer paired with a Long and any null, so callers must convert both values to one type
   * first.
   */
  public static Boolean lower(Object first, Object second)
  {
    if(first instanceof Integer && second instanceof Integer) return new Boolean(((Integer)first).intValue()<((Integer)second).intValue());
    else if(first instanceof Byte && second instanceof Byte) return new Boolean(((Byte)first).byteValue()<((Byte)second).byteValue());
    else if(first instanceof Short && second instanceof Short) return new Boolean(((Short)first).shortValue()<((Short)second).shortValue());
    else if(first instanceof Long && second instanceof Long) return new Boolean(((Long)first).longValue()<((Long)second).longValue());
    else if(first instanceof Float && second instanceof Float) return new Boolean(((Float)first).floatValue()<((Float)second).floatValue());
    else if(first instanceof Double && second instanceof Double) return new Boolean(((Double)first).doubleValue()<((Double)second).doubleValue());
    else throw new IllegalArgumentException();
  }


  /**
   * Uses the same dispatch as lower, with the same IllegalArgumentException on mismatched or null
   * arguments, and the comparison reversed.
   */
  public static Boolean greater(Object first, Object second)
  {
    if(first instanceof Integer && second instanceof Integer) return new Boolean(((Integer)first).intValue()>((Integer)second).intValue());
    else if(first instanceof Byte && second instanceof Byte) return new Boolean(((Byte)first).byteValue()>((Byte)second).byteValue());
    else if(first instanceof Short && second instanceof Short) return new Boolean(((Short)first).shortValue()>((Short)second).shortValue());
    else if(first instanceof Long && second instanceof Long) return new Boolean(((Long)first).longValue()>((Long)second).longValue());
    else if(first instanceof Float && second instanceof Float) return new Boolean(((Float)first).floatValue()>((Float)second).floatValue());
    else if(first instanceof Double && second instanceof Double) return new Boolean(((Double)first).doubleValue()>((Double)second).doubleValue());
    else throw new IllegalArgumentException();
  }


  /**
   * Mismatched types do not throw here but fall back to equals, which is false across wrapper
   * classes, so equal(Integer 1, Long 1) is false. Two nulls are equal and a single null is not.
   * Same-type Float or Double values use ==, so NaN never equals NaN while 0.0 equals -0.0.
   */
  public static Boolean equal(Object first, Object second)
  {
    if(first instanceof Integer && second instanceof Integer) return new Boolean(((Integer)first).intValue()==((Integer)second).intValue());
    else if(first instanceof Byte && second instanceof Byte) return new Boolean(((Byte)first).byteValue()==((Byte)second).byteValue());
    else if(first instanceof Short && second instanceof Short) return new Boolean(((Short)first).shortValue()==((Short)second).shortValue());
    else if(first instanceof Long && second instanceof Long) return new Boolean(((Long)first).longValue()==((Long)second).longValue());
    else if(first instanceof Float && second instanceof Float) return new Boolean(((Float)first).floatValue()==((Float)second).floatValue());
    else if(first instanceof Double && second instanceof Double) return new Boolean(((Double)first).doubleValue()==((Double)second).doubleValue());
    else return new Boolean(first==null ? second==null : first.equals(second));
  }


  /**
   * Exact negation of equal, including the null handling and the cross-type fallback, so
   * different(Integer 1, Long 1) is true.
   */
  public static Boolean different(Object first, Object second)
  {
    if(first instanceof Integer && second instanceof Integer) return new Boolean(((Integer)first).intValue()!=((Integer)second).intValue());
    else if(first instanceof Byte && second instanceof Byte) return new Boolean(((Byte)first).byteValue()!=((Byte)second).byteValue());
    else if(first instanceof Short && second instanceof Short) return new Boolean(((Short)first).shortValue()!=((Short)second).shortValue());
    else if(first instanceof Long && second instanceof Long) return new Boolean(((Long)first).longValue()!=((Long)second).longValue());
    else if(first instanceof Float && second instanceof Float) return new Boolean(((Float)first).floatValue()!=((Float)second).floatValue());
    else if(first instanceof Double && second instanceof Double) return new Boolean(((Double)first).doubleValue()!=((Double)second).doubleValue());
    else return new Boolean(!(first==null ? second==null : first.equals(second)));
  }


  public static String gate_Param1="value";
  public static String gate_Param2="flag";
  /**
   * Acts as a filter: a true flag returns value unchanged, while a false or null flag returns
   * null.
   */
  public static Object gate(Object value, Boolean flag)
  {
    if(flag==null) return null;
    return flag.booleanValue()?value:null;
  }


}

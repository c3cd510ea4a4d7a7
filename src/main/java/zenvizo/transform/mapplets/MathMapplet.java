/*
 * Offers arithmetic and trigonometric functions over boxed Double values as stateless static
 * methods. Instance methods also keep a running count, sum, maximum, minimum and mean in public
 * fields of the object. Those running results depend on the order of calls and persist as long as
 * one instance is reused; a new instance starts over.
 */
package zenvizo.transform.mapplets;

import java.util.ArrayList;

/**
 * Mapplet Math
 */
public class MathMapplet
{


  public static String inc_Param1="value";
  public int __inc__=0;
  /**
   * The argument is ignored and each call only counts, so three calls return 1, 2 and 3.
   */
  public Integer inc(Object value)
  {
    __inc__++;
    return new Integer(__inc__);
  }


  public static String sum_Param1="value";
  public double __sum__=0;
  /**
   * Adds value to the running total and returns the new total: 2.0 then 3.0 return 2.0 then 5.0. A
   * null value throws when unboxed.
   */
  public Double sum(Double value)
  {
    __sum__+=value.doubleValue();
    return new Double(__sum__);
  }


  public static String max_Param1="value";
  /**
   * Starting at negative infinity lets the first value always become the maximum; min mirrors this
   * with positive infinity.
   */
  public double __max__=Double.NEGATIVE_INFINITY;
  public Double max(Double value)
  {
    if(value>__max__) __max__=value.doubleValue();
    return new Double(__max__);
  }


  public static String min_Param1="value";
  public double __min__=Double.POSITIVE_INFINITY;
  public Double min(Double value)
  {
    if(value<__min__) __min__=value.doubleValue();
    return new Double(__min__);
  }


  public static String average_Param1="value";
  /**
   * Keeps every value seen and recomputes the mean over the whole list on each call, so 2.0 then
   * 4.0 return 2.0 then 3.0.
   */
  public ArrayList __average__=null;
  public Double average(Double value)
  {
    if(__average__==null) __average__=new ArrayList();
    __average__.add(value);
    double sum=0;
    for(int i=0;i<__average__.size();i++) sum+=((Double)__average__.get(i)).doubleValue();
    return new Double(sum/__average__.size());
  }


  public static String index_Param1="array";
  public static String index_Param2="index";
  /**
   * A non-array value is treated as a one-element array and returned only for index 0. An array of
   * primitives fails the Object[] cast, and an out-of-range or null index throws; all of these are
   * caught and give null.
   */
  public static Object index(Object array, Integer index)
  {
    try
    {
      if(array==null) return null;
      if(array.getClass().isArray()) return ((Object[])array)[index.intValue()];
      else if(index.intValue()==0) return array;
      else return null;
    }
    catch(Exception e)
    {
      return null;
    }
  }


  public static String mul_Param1="value";
  public static String mul_Param2="multiplier";
  public static Double mul(Double value, Double multiplier)
  {
    return new Double(value.doubleValue()*multiplier.doubleValue());
  }


  public static String div_Param1="divided";
  public static String div_Param2="divider";
  /**
   * Division by zero follows double rules, returning infinity or NaN instead of throwing.
   */
  public static Double div(Double divided, Double divider)
  {
    return new Double(divided.doubleValue()/divider.doubleValue());
  }

  
  public static String add_Param1="value1";
  public static String add_Param2="value2";
  public static Double add(Double value1, Double value2)
  {
    return new Double(value1.doubleValue()+value2.doubleValue());
  }

  
  public static String sub_Param1="value";
  public static String sub_Param2="substractor";
  public static Double sub(Double value, Double substractor)
  {
    return new Double(value.doubleValue()-substractor.doubleValue());
  }

  
  public static String round_Param1="value";
  /**
   * Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
   */
  public static Long round(Double value)
  {
    return new Long(Math.round(value.doubleValue()));
  }

  
  public static String intval_Param1="value";
  /**
   * The cast truncates toward zero, so -2.7 gives -2. Values beyond the int range clamp to
   * Integer.MIN_VALUE or MAX_VALUE, and NaN gives 0.
   */
  public static Integer intval(Double value)
  {
    return new Integer((int)value.doubleValue());
  }

  
  /**
   * The IEEE remainder rounds the quotient to the nearest integer instead of truncating it: for 5
   * and 3 the quotient 1.67 rounds to 2, giving 5 - 6 = -1.
   */
  public static Double remainder(Double dividend, Double divisor)
  {
    return new Double(Math.IEEEremainder(dividend.doubleValue(), divisor.doubleValue()));
  }
  
  
  public static Double abs(Double value)
  {
    return new Double(Math.abs(value.doubleValue()));
  }


  public static Double sqrt(Double value)
  {
    return new Double(Math.sqrt(value.doubleValue()));
  }


  /**
   * Natural logarithm; zero gives negative infinity and a negative value gives NaN.
   */
  public static Double log(Double value)
  {
    return new Double(Math.log(value.doubleValue()));
  }


  public static Double pow10(Double exponent)
  {
    return new Double(Math.pow(10,exponent.doubleValue()));
  }


  public static Double pow(Double base, Double exponent)
  {
    return new Double(Math.pow(base.doubleValue(),exponent.doubleValue()));
  }


  public static Double random()
  {
    return new Double(Math.random());
  }


  public static Double sin(Double value)
  {
    return new Double(Math.sin(value.doubleValue()));
  }


  public static Double cos(Double value)
  {
    return new Double(Math.cos(value.doubleValue()));
  }


  public static Double tan(Double value)
  {
    return new Double(Math.tan(value.doubleValue()));
  }


  public static Double asin(Double value)
  {
    return new Double(Math.asin(value.doubleValue()));
  }


  public static Double acos(Double value)
  {
    return new Double(Math.acos(value.doubleValue()));
  }


  public static Double atan(Double value)
  {
    return new Double(Math.atan(value.doubleValue()));
  }
  

  public static Double toDegrees(Double value)
  {
    return new Double(Math.toDegrees(value.doubleValue()));
  }


  public static Double toRadians(Double value)
  {
    return new Double(Math.toRadians(value.doubleValue()));
  }

}

/*
 * Static conversions on Double, each returning a new Double; a null argument throws
 * NullPointerException.
 */
package zenvizo.transform.mapplets;

/**
 * unit Mapplet.
 *
 */
public class UnitMapplet {

  public static Double tempF2C(Double a) {
    // For example, 212 gives (212-32)/1.8 = 100.0.
    return new Double((a.doubleValue()-32.0)/1.8);
  }

  public static Double tempC2F(Double a) {
    return new Double((a.doubleValue()*1.8)+32.0);
  }

  public static Double weigthK2P(Double a) {
    return new Double(a.doubleValue()/0.4536);
  }

  public static Double weigthP2K(Double a) {
    // For example, 10 gives 4.536.
    return new Double(a.doubleValue()*0.4536);
  }

}

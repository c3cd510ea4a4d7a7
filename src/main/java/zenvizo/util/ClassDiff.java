package zenvizo.util;

import java.io.Serializable;

/**
 * Class representation of the version of a class.
 */
public class ClassDiff implements Serializable,VersionDiff {
  static final long serialVersionUID = 3153563380735731345L;

  String name;

  int version[];
  String date[];
  String reason[];

  /**
   * Set the name of the class (w.r.t. package).
   * @param val   the name of the class
   */
  public void setName(String val) { name = val; }

  /**
   * Get the name of the class.
   * @return  the name of the class
   */
  @Override
  public String getName() { return name; }

  /**
   * Set the list of historical BuildNumber.
   * @param val   historical list of  BuildNumber
   */
  public void setVersion(int[] val) { version = val; }

  /**
   * Get the list of historical version for the class.
   * @return  the list of version of the class
   */
  public int[] getVersion() { return version; }

  /**
   * Set the list of Date, corresponding to the historic BuildNumber list.
   * @param val   historic list of Date
   */
  public void setDate(String[] val) { date = val; }

  /**
   * Get the list of Date, corresponding to the historic BuildNumber list.
   * @return  the historic list of Date
   */
  public String[] getDate() { return date; }

  /**
   * Set the list of Reason corresponding to the historic BuildNumber list.
   * @param val   historic list of Reason
   */
  public void setReason(String[] val) { reason = val; }

  /**
   * Get the historic list of Reason corresponding to the historic BuildNumber list.
   * @return  the historic list of Reason
   */
  public String[] getReason() { return reason; }


}

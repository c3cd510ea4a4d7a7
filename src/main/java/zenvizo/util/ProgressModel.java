/*
 * Each setter reads the old value, stores the new one and passes both to a PropertyChangeSupport,
 * which notifies listeners registered either for all properties or for that one name. Storing an
 * unchanged value sends no event, because PropertyChangeSupport skips equal old and new values.
 * getPercentage derives a display figure from value and maximum.
 */
package zenvizo.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 *  This class represents a "model" for a progress bar. It holds the indeterminate
 * flag, the maximum, the current value and the displayed string, and fires a
 * property change event whenever one of them is set.
 */

public class ProgressModel {

  /**
   * Holds every listener; registering with a name limits a listener to one of indeterminate,
   * maximum, value or string.
   */
  PropertyChangeSupport change = new PropertyChangeSupport(this); 

  private boolean indeterminate;
  private int maximum;
  private int value;
  private String string;

  public ProgressModel() {
  }

  public boolean isIndeterminate() {
      return indeterminate;
  }

  public void setIndeterminate(boolean indeterminate) {
    boolean old = isIndeterminate();
    this.indeterminate = indeterminate;
    firePropertyChange("indeterminate",old,isIndeterminate());
  }

  public int getMaximum() {
    return maximum;
  }

  public void setMaximum(int maximum) {
    int old = getMaximum();
    this.maximum = maximum;
    firePropertyChange("maximum",old,getMaximum());
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    int old = getValue();
    this.value = value;
    firePropertyChange("value",old,getValue());
  }

  public String getString() {
    return string;
  }

  public void setString(String string) {
    String old = getString();
    this.string = string;
    firePropertyChange("string",old,getString());
  }

  /**
   * Gives a truncated, non-negative integer percentage. For example, value 37 with maximum 150
   * gives 3700/150 = 24, and value -30 with maximum 100 gives 30. A zero maximum gives 0 instead
   * of dividing by zero.
   */
  public int getPercentage() {
    if (getMaximum() != 0) {
      return Math.abs(getValue()*100/getMaximum());
    } else {
      return 0;
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener x) {
    change.addPropertyChangeListener(x);
  }

  public void addPropertyChangeListener(String prop, PropertyChangeListener x) {
    change.addPropertyChangeListener(prop, x);
  }

  public void removePropertyChangeListener(PropertyChangeListener x) {
    change.removePropertyChangeListener(x);
  }

  public void removePropertyChangeListener(String prop, PropertyChangeListener x) {
    change.removePropertyChangeListener(prop, x);
  }

  /**
   * These overloads keep ints and booleans unboxed until PropertyChangeSupport wraps them.
   */
  protected void firePropertyChange(String key,Object old,Object value) {
    change.firePropertyChange(key,old,value);
  }

  protected void firePropertyChange(String key,boolean old,boolean value) {
    change.firePropertyChange(key,old,value);
  }

  protected void firePropertyChange(String key,int old,int value) {
    change.firePropertyChange(key,old,value);
  }

}

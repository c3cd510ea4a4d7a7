package zenvizo.server.system.bpm.backer;

import java.io.Serializable;
import java.util.Date;

import zenvizo.process.GenUtility;

/**
 * A field of the form of a human activity: its name and label, its place,
 * whether it is input and required, its type and its value (a text, the
 * texts of a list, or the date of a date field).
 */
public class WorkData implements Serializable
{
  /** the field types, in the order of their codes */
  static final String[] TYPES = {"text", "select-one-menu", "select-many-checkbox",
      "select-one-radio", "select-one-listbox", "select-many-listbox", "select-many-menu",
      "date", "date-type"};

  String name;
  String label;
  int index;
  boolean input;
  boolean required;
  int type;
  Object value;

  public void setName(String s) { name = s; }
  public void setLabel(String s) { label = s; }
  public String getLabel() { return label; }
  public void setIndex(int i) { index = i; }
  public void setInput(boolean b) { input = b; }
  public void setRequired(boolean b) { required = b; }
  public int getType() { return type; }
  public void setValue(String s) { value = s; }
  public void setValue(String[] s) { value = s; }
  public Object getValue() { return value; }

  /**
   * @param s the type of the field, a text field when it is none of TYPES
   */
  public void setTypeName(String s)
  {
    type = 0;
    for (int i = 0; i < TYPES.length; i++)
      if (TYPES[i].equals(s))
        type = i;
  }

  /**
   * sets the date of a date field from its text
   */
  public void setStringValue(String s)
  {
    value = s == null || s.length() == 0 ? null : new Date(GenUtility.parseTime(s));
  }

  /**
   * @return the text of the date of a date field
   */
  public String getStringValue()
  {
    return value == null ? null : GenUtility.formatTime(((Date)value).getTime());
  }
}

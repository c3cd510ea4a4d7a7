package zenvizo.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pojo to set EJB3 created log files
 *
 */
public class Loggable
{
  String    logRecordName; // the LogRecord name
  ArrayList keys = new ArrayList();
  ArrayList values = new ArrayList();

  /**
   * set a name, used by LogRecord
   * @param name the name given
   */
  public void setLogRecordName(String name)
  {
    logRecordName = name;
  }

  /**
   * get the logRecord name
   * @return the name
   */
  public String getLogRecordName()
  {
    return logRecordName;
  }

  /**
   * log some data
   * @param name
   * @param value
   */
  public void addLogEntry(String name, Object value)
  {
    keys.add(name);
    values.add(value);
  }

  public Object getLogEntry(String name)
  {
    int idx = keys.indexOf(name);
    if (idx != -1)
    {
      return values.get(idx);
    }
    return null;
  }

  /**
   * an iterator that allows iterating over each logged pair
   * @return an Iterator instance
   */
  public Iterator logEntryIterator()
  {
     return new LogIterator(this);
  }
  /**
   * lists the log content
   * @return list as String
   */

  public String list()
  {
    String nl = System.getProperty("line.separator");
    int    sz = keys.size();
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < sz; i++)
    {
      sb.append(String.valueOf(keys.get(i))).append('=');
      sb.append(String.valueOf(values.get(i))).append(nl);
    }
    return sb.toString();
  }


}

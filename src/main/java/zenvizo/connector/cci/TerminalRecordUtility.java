package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.TerminalIndexedRecord;

/**
 * Static helpers on terminal records, handed on to DelegateCon.
 */
public class TerminalRecordUtility
{
  public static String toString(IndexedRecord r, boolean showTransmit, String lineSep)
  {
    return DelegateCon.toString(r, showTransmit, lineSep);
  }

  public static String simpleDisplay(IndexedRecord r, boolean transmitted, String lineSep)
  {
    return DelegateCon.simpleDisplay(r, transmitted, lineSep);
  }

  public static String displayTransmitable(IndexedRecord r, String lineSep)
  {
    return DelegateCon.displayTransmitable(r, lineSep);
  }

  /**
   * @return the record sorted by the positions of its fields
   */
  public static TermIndexedRecord sort(TermIndexedRecord r)
  {
    return DelegateCon.sort((TerminalIndexedRecord)r);
  }

  /**
   * @return the screen of the record as text: each field's value at its
   * position, the lines of the screen separated by new lines
   */
  public static String getScreen(TermIndexedRecord r)
  {
    TermMetaData md = r.getMetaData();
    int cols = md.getColumns();
    char[] screen = new char[md.getLines() * cols];
    java.util.Arrays.fill(screen, ' ');
    for (int i = 0; i < md.size() && i < r.size(); i++)
    {
      Object val = r.get(i);
      if (val == null)
      {
        continue;
      }
      String s = val.toString();
      for (int j = 0, p = md.getPosition(i); j < s.length() && p + j < screen.length; j++)
      {
        screen[p + j] = s.charAt(j) < ' ' ? ' ' : s.charAt(j);
      }
    }
    StringBuffer sb = new StringBuffer();
    for (int l = 0; l < md.getLines(); l++)
    {
      sb.append(screen, l * cols, cols).append('\n');
    }
    return sb.toString();
  }
}

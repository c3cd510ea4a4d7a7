/*
 * Strips a JBS-TMID- marker plus its 20-character id from a name, together with the slash after it
 * or else the one before it. For example, a/JBS-TMID-<id>/b becomes a/b, and names without the
 * marker return unchanged.
 */
package zenvizo.util;

public class ModuleId
{
  static final String TID_HEADER = "JBS-TMID-";
  static final int TID_HEADER_LENGTH = TID_HEADER.length();
  static final int ID_LENGTH = 20;

  public static String deleteTargetModuleId(String name)
  {
    StringBuffer sb = new StringBuffer(name);
    int          tid = sb.indexOf(TID_HEADER);

    if (tid == -1)
    {
      return name;
    }
    int end = tid + TID_HEADER_LENGTH + ID_LENGTH;

    if (sb.indexOf("/", tid) != -1)
    {
      end++;
    }
    else if ((tid > 0) && (name.charAt(tid - 1) == '/'))
    {
      tid--;
    }
    sb.delete(tid, end);

    return sb.toString();
  }
}

package zenvizo.connector.cci;

/**
 * Static helpers on message records.
 */
public class MessageRecordUtility
{
  /**
   * sets the separators (by level) of the record's description
   */
  public static void setSeparator(MsgIndexedRecord mir, String[] separator)
  {
    mir.getMetaData().setSeparator(separator);
  }
}

/*
 * Describes a message record as a list of its fields, plus how its text is split and built:
 * separators by level, quote, repetitor, escape, the extractor, formatter and validator names,
 * key, position, length and padding.
 */
package zenvizo.connector.cci;

/**
 * The description of a message record: its fields and how it is extracted and formatted.
 */
public interface MsgMetaData extends java.util.List, Cloneable
{
  public String getName(int n);
  public MsgField addField();
  public String[] getSeparator();
  /**
   * MessageRecordUtility.setSeparator reaches this through a record's getMetaData, one string per
   * level.
   */
  public void setSeparator(String[] s);
  public String getQuote();
  public String getRepetitor();
  public String getEscape();
  public String getExtractor();
  public String getCharacterSetMap();
  public zenvizo.server.deploy.ConfigProperty[] getConfigProperty();
  public String getFormatter();
  public String getValidator();
  public String getKey();
  public int getPosition();
  public int getLength();
  public char getPadding();
  public boolean getRecognizeFields();
  public void setRecognizeFields(boolean b);
  public Object clone();
}

/*
 * Describes a property record as a list of fields, with the separator between name and value, the
 * line separator, a header, and the extractor and formatter names.
 */
package zenvizo.connector.cci;

/**
 * The description of a property record (name=value lines).
 */
public interface PropertyMetaData extends java.util.List, Cloneable
{
  public PropertyField addField();
  public String getSeparator();
  public String getLineSeparator();
  public String getHeader();
  public String getKey();
  public String getExtractor();
  public String getFormatter();
  public String getCharacterSetMap();
  public int getPosition();
  public int getLength();
  public boolean getRecognizeFields();
  public Object clone();
}

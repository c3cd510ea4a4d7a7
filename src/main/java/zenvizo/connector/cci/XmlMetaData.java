/*
 * Describes an XML record: its key, extractor, formatter, character set map, validator, DTD,
 * indent, and whether a header line is generated.
 */
package zenvizo.connector.cci;

/**
 * The description of an XML record.
 */
public interface XmlMetaData extends Cloneable
{
  public String getKey();
  public String getExtractor();
  public String getFormatter();
  public String getCharacterSetMap();
  public String getValidator();
  public void setValidator(String s);
  public String getDtd();
  public int getIndent();
  public boolean getXmlHeader();
  public boolean getGenerateAll();
  public Object clone();
}

package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.RecordProcessor;

/**
 * This is an implementation of a <code>RecordParser</code> and a <code>RecordAssembler</code>
 * for delimited fields. The MetaData is structured in groups, i.e.
 * the sub-elements can also be composed of records of fields.
 *
 */
public class GroupDelimiterProcessor extends ProcessorBase implements RecordProcessor
{
  static Properties meta = new Properties();
  static Properties attrs;

  static
  {
    meta.put("endOfRecord", "java.lang.String");

    attrs = new Properties();
  }

  public Properties getMetaDataProperties()
  {
    return (Properties) meta.clone();
  }

  public Properties getElementAttributes()
  {
    return (Properties) attrs.clone();
  }
}

/*
 * Declares which metadata properties and element attributes a tuple format accepts, each mapped to
 * the Java type name of its value. The tables are built once in static initializers.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.RecordProcessor;

 public class TupleProcessor extends ProcessorBase
                             implements RecordProcessor
{
   static Properties meta;
   static
   {
     meta = new Properties();
     meta.put("record-length", "java.lang.Integer");
     meta.put("line-separator", "java.lang.String");
     meta.put("padding", "java.lang.String");
     meta.put("trim", "java.lang.Boolean");
  }

   static Properties attrs;
   static
   {
     attrs = new Properties();
     attrs.put("javaType", "java.lang.String");
     attrs.put("position", "java.lang.Integer");
     attrs.put("length", "java.lang.Integer");
     attrs.put("padding", "java.lang.String");
     attrs.put("justify", "java.lang.String");
   }

  /**
   * A clone is returned, so callers that add or remove entries do not alter the shared table.
   */
  public Properties getMetaDataProperties()
  {
    return (Properties) meta.clone();
  }
  
  public Properties getElementAttributes()
  {
    return (Properties) attrs.clone();
  }

}

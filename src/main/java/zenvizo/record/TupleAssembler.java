package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;

import org.w3c.dom.Node;

/**
 * Assembles a record as a list of name/value lines, either delimited or fixed length.
 *
 * @see DomIndexedRecordImpl
 */
public class TupleAssembler extends PatternProcessor implements RecordAssembler
{

  @Override
  public Object assemble(DomRecord record, Properties prop, Object container)
          throws IllegalArgumentException
  {

    DomIndexedRecordImpl xir;
    DomMappedRecordImpl xmr;

    if (record instanceof DomMappedRecordImpl)
    {
      xir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) record).getIndexedRecord();
      xmr = (DomMappedRecordImpl) record;
    }
    else
    {
      xir = (DomIndexedRecordImpl) record;
      xmr = new DomMappedRecordImpl((Node) xir.getRaw());
    }

    StringBuffer sb = null;

    // if there is no container creates a new one
    if (container != null)
    {
      sb = (StringBuffer) container;
    }
    else
    {
      sb = new StringBuffer();
    }

    DomMetaDataImpl xmd = (DomMetaDataImpl) xir.getMetaData();

    boolean trace = "true".equals(prop.getProperty("assemble-trace"))
            || "true".equals(xmd.getProperty("assemble-trace"));
    if (trace)
    {
      System.err.println(xir.getRecordName() + "-start-assemble");
    }

    // get the line separator
    String lineSep = xmd.getProperty("line-separator");
    if (lineSep == null || "${nl}".equals(lineSep))
    {
      lineSep = System.getProperty("line.separator");
    }

    // get the delimiter (null if fixed length)
    String[] separator = (String[]) xmd.get("delimiter");
    String delim = null;

    if (separator != null && separator.length > 0)
    {
      delim = separator[0];

      if (delim.length() == 0)
      {
        delim = null;
      }
    }

    if (trace)
    {
      System.err.println("delim [" + delim + "] line-sep [" + lineSep + "]");
    }

    // get the position of the value and pad length
    int position = 0;
    int length = 0;
    String val = xmd.getProperty("position");
    if (val != null && val.trim().length() > 0)
    {
      position = Integer.parseInt(val);
    }

    val = xmd.getProperty("length");
    if (val != null && val.trim().length() > 0)
    {
      length = Integer.parseInt(val);
    }

    // header
    String header = (String) xmr.getFirstValue("record-header");
    header = xmd.getProperty("header");
    if (header != null)
    {
      sb.append(header).append(lineSep);
    }

    // padding
    String padding = xmd.getProperty("padding");
    if (padding == null)
    {
      padding = " ";
    }

    // get the "generate-all"
    boolean generateAll = true;
    if ("false".equals(xmd.getProperty("generate-all")))
    {
      generateAll = false;
    }

    if (trace && position > 0)
    {
      System.err.println("value-position [" + position + "] value-length [" + length + "]");
    }

    // assemble
    int size = xir.size();

    for (int i = 0; i < size; i++)
    {
      DomDataImpl data = (DomDataImpl) xir.get(i);
      String name = data.getName();

      // exclude record-header
      if ("record-header".equals(name))
      {
        continue;
      }

      String value = (String) data.getValue();

      // no value -> skip?
      if (generateAll // all fields are generated (empty) 
              || value != null // not null
              || ("true".equals(data.getAttribute("required")))) // required field
      {
        if (delim != null)
        {
          sb.append(name).append(delim);// add the name if delimited

          if (value != null)
          {
            sb.append(value); // append the value if not null
          }

          sb.append(lineSep); // append the line separator
        }
        else // fixed length
        {
          sb.append(pad(name, position, padding));
          sb.append(pad(value, length, padding));
          sb.append(lineSep);
        }
      }
    }

    String footer = (String) xmr.getFirstValue("record-footer");
    footer = xmd.getProperty("footer");
    if (footer != null)
    {
      sb.append(footer);
    }

    return sb.toString();
  } // end of assemble

  private String pad(String what, int len, String padding)
  {
    if (what == null)
    {
      what = "";
    }
    StringBuilder sb = new StringBuilder(what);
    int add = len - sb.length();
    for (int i = 0; i < add; i++)
    {
      sb.append(padding);
    }
    return sb.toString();
  }
}

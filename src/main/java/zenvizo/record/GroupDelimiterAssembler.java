/*
 * Turns a record tree back into delimited text. It walks the touched child nodes of an indexed
 * record, wraps each one in a fresh record and metadata view, and hands it to the assembler class
 * named in that child's metadata. Delimiters, repetitor, escape and the end-of-record marker flow
 * down from the parent metadata into each child. Every level appends to one StringBuffer that is
 * passed down as the container. A shared Properties object carries a "first-level" marker, which
 * the outermost call sets and removes, and "hl7"/"hprim" flags that turn on segment skipping and
 * default assemblers.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;

import org.w3c.dom.Node;

/**
 * A <code>GroupDelimiterAssembler</code> is used for structured data, in which
 * sub-elements may also be records, rather than simple fields.
 * Each sub-element is delimited, just like the fields are delimited.
 *
 */
public class GroupDelimiterAssembler extends GroupDelimiterProcessor implements RecordAssembler
{
  /**
   * Assemble the record. If this is the first-level record, the <code>Properties</code>
   * are null and have to be constructed, referencing the <code>MetaData</code> information
   * from the record.
   */
  public Object assemble(DomRecord record, Properties prop, Object container)
  throws IllegalArgumentException
  {
    boolean first = false;
    boolean trim = false;
    DomIndexedRecordImpl xir;
    // A mapped record is assembled through its indexed view, so children are always visited by
    // position.
    if (record instanceof DomMappedRecordImpl)
    {
      xir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) record).getIndexedRecord();
    }
    else
    {
      xir = (DomIndexedRecordImpl) record;
    }
    StringBuffer sb;
    // Nested calls pass the caller's buffer so all levels write into the same text; a null
    // container starts a new buffer.
    if (container != null)
    {
      sb = (StringBuffer) container;
    }
    else
    {
      sb = new StringBuffer();
    }
    DomMetaDataImpl xmd = (DomMetaDataImpl) xir.getMetaData();
    // In either of the first two branches this call becomes the first level and must remove the
    // marker at the end. Nested calls see the marker and reuse the trim value already copied into
    // the shared properties.
    if (prop == null)
    {
      prop = new Properties();
      prop.put("first-level","true");
      first = true;
      String s;
      if ((s = xmd.getProperty("trim")) != null)
      {
        prop.put("trim", s);
        trim = "true".equals(s);
      }
    }
    else if (prop.get("first-level") == null)
    {
      prop.put("first-level", "true");
      first = true;
      String s;
      if ((s = xmd.getProperty("trim")) != null)
      {
        prop.put("trim", s);
        trim = "true".equals(s);
      }
    }
    else
    {
      String s;
      if ((s = prop.getProperty("trim")) != null)
        trim = "true".equals(s);
    }
    int num = sb.length();
    int sz = xir.size();
    String previous = null;
    boolean hprim = prop.getProperty("hprim") != null;
    boolean hl7 = prop.getProperty("hl7") != null;
    String[] sep = (String[]) xmd.get("delimiter");
    String repetitor = xmd.getProperty("repetitor");
    String escape = xmd.getProperty("escape");
    String eor = xmd.getProperty("endOfRecord");
    // An unset marker or the "${nl}" placeholder becomes the platform line separator, except in
    // HL7/HPRIM mode, where segments end in CR LF.
    if (eor == null || "${nl}".equals(eor))
    {
	if (! hl7 && ! hprim)
          eor = System.getProperty("line.separator");
        else
          eor = "\r\n";
    }
    Node node;
  
    boolean trace = prop.get("assemble-trace") != null;
    if (trace)
      System.err.println("GroupDelimiter assemble "+xmd.getRecordKey()+"/"+record.getRecordName()+" eor ["+eor+"]");

    int nump = 0;
    int useful = 0;
    for (int i=0;i<sz;i++)
    {
      node = xir.getNode(i);
      boolean empty =  ! DomRecordImpl.isTouched(node);
      if (! empty)
      {
        DomIndexedRecordImpl component = new DomIndexedRecordImpl(node);
        DomMetaData submd = new DomMetaDataImpl(node);
        component.setMetaData(submd);
        if (hprim && "L".equals(component.getRecordName()))
          /** Skip last record. */ ;
        else
        {
          // The delimiter array is passed down only when it has more than one entry; a
          // single-entry array leaves the child's own delimiter setting in place.
          if (sep != null && sep.length > 1)
            submd.put("delimiter", sep);
          if (repetitor != null)
            submd.put("repetitor", repetitor);
          if (escape != null)
            submd.put("escape", escape);
          submd.put("endOfRecord", eor);
          String assembler = submd.getAssembler();
          String rky = submd.getRecordKey();
          // Index 0 holds the segment identifier, so emptiness is checked from index 1, and a
          // segment with only its name set produces no line.
          if ((hprim || hl7) && rky.endsWith("_SEG") && isEmpty(component, 1))
            /**
             * Empty HL7/HPRIM segments are skipped.
            */
             ;
          else
          {
	    // In HL7/HPRIM mode a child with no assembler name falls back to field-level delimiting
	    // for plain segments and to this group assembler for anything else.
	    if (assembler == null)
            {
              System.err.println("ERROR : no assembler for "+record.getRecordName()+"/"+component.getRecordName());
              System.err.println(component);
              if (hl7 || hprim)
              {
                if ("HL7_SEG".equals(rky) || "HPRIM_SEG".equals(rky))
                  assembler = "zenvizo.record.DelimiterAssembler";
                else
                  assembler = "zenvizo.record.GroupDelimiterAssembler";
              }
            }
            RecordAssembler ass = null;
            if (trace)
              System.err.println(xir.getRecordName()+" SUB "+submd.getRecordKey()+"/"+component.getRecordName()+" assembler "+assembler);
            // A reflective failure is rethrown as IllegalArgumentException, with the original
            // exception kept as the cause.
            try
            {
              ass = (RecordAssembler) Class.forName(assembler).newInstance();
            }
            catch (Exception x)
            {
              IllegalArgumentException iax = new IllegalArgumentException(x.toString());
              iax.initCause(x);
              throw iax;
            }
            // A segment whose first field is unset gets its record name there, so its output
            // starts with the segment identifier.
            if ("HL7_SEG".equals(rky) || "HPRIM_SEG".equals(rky))
              if (((DomData) component.get(0)).getValue() == null)
                component.set(0, component.getRecordName());

            ass.assemble(component, prop, sb);

            // Field-level children get the end-of-record marker appended here; group children and
            // type 4 children are left to end their own output.
            if (! (ass instanceof GroupDelimiterAssembler) && submd.getType() != 4)
              sb.append(eor);
          }
        }
      }
    }
    // Only the call that set the marker removes it, so the same properties can be used for another
    // top-level call.
    if (first)
      prop.remove("first-level");

    // The returned string is the whole buffer, including any text the caller had already put in
    // the container.
    return sb.toString();
  }

  /**
   * Return true if the record is empty, starting at start.
   * Empty means only <code>null</code> values and untouched <code>DomRecord</code>s.
   */
  boolean isEmpty(DomIndexedRecordImpl component, int start)
  {
    int sz = component.size();
    boolean ret = true;
    // Null elements, and elements that are neither data nor records, are ignored. Example: [id,
    // null value, untouched record] checked from start 1 returns true.
    for (int i=start;i<sz;i++)
    {
      DomElement de = (DomElement) component.get(i);
      if (de != null)
      if (de instanceof DomDataImpl)
      {
        if (((DomDataImpl) de).getValue() != null)
        {
          ret = false;
          break;
        }
      }
      else if (de instanceof DomRecordImpl)
      {
        if (((DomRecordImpl) de).isTouched())
        {
          ret = false;
          break;
        }
      }
    }
    return ret;
  }
}

/*
 * Prepares a health message, HPRIM or HL7, for GroupDelimiterAssembler: it inspects the first
 * segment, sets format flags and framing in the shared Properties and separators in the record
 * metadata, then delegates the body to the superclass. A first segment "H" marks HPRIM, which
 * fills in default separators when the separator field is empty and appends a terminating L record
 * after the body. A first segment "MSH" marks HL7. Trim defaults to true.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.StringUtility;

public class HealthDelimiterAssembler extends GroupDelimiterAssembler implements RecordAssembler
{
  public Object assemble(DomRecord record, Properties prop, Object container)
  throws IllegalArgumentException
  {
    boolean first = false;

    DomIndexedRecordImpl xir;
    if (record instanceof DomMappedRecordImpl)
    {
      xir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) record).getIndexedRecord();
    }
    else
    {
      xir = (DomIndexedRecordImpl) record;
    }
    StringBuffer sb;
    if (container != null)
    {
      sb = (StringBuffer) container;
    }
    else
    {
      sb = new StringBuffer();
    }
    DomMetaDataImpl xmd = (DomMetaDataImpl) xir.getMetaData();
    // Unlike the superclass, which reads the trace flag from the Properties, this class reads it
    // from the record metadata.
    boolean trace = xmd.get("assemble-trace") != null;
    if (trace)
      System.err.println("HealthDelimiter assemble "+xmd);

    String[] sep = null;
    if (prop == null)
    {
      prop = new Properties();
      prop.put("first-level","true");
      first = true;
      String s;
      if ((s = xmd.getProperty("trim")) != null)
        prop.put("trim", s);
    }
    else if (prop.get("first-level") == null)
    {
      prop.put("first-level", "true");
      first = true;
      String s;
      if ((s = xmd.getProperty("trim")) != null)
        prop.put("trim", s);
    }

    // Trim is on unless the caller or the metadata set it.
    if (prop.get("trim") == null)
      prop.put("trim", "true");

    boolean hprim = false;

    DomElement dec = (DomElement) xir.get(0);
    if (! (dec instanceof DomIndexedRecordImpl))
    {
      System.err.println("Not a record "+dec);
    }
    DomIndexedRecordImpl component = (DomIndexedRecordImpl) dec;
    // The header type is taken from either the first field's value or the segment's record name.
    if (! "H".equals(((DomData) component.get(0)).getValue()) && ! "H".equals(component.getRecordName()))
    {
      // HL7 message?
      if ("MSH".equals(((DomData) component.get(0)).getValue()) || "MSH".equals(component.getRecordName()))
        prop.put("hl7", "true");
    }
    else
    {
      // Process the HPRIM header:
      hprim = true;

      // A caller-supplied appendLength is kept, while appendField, appendDelimiter and endOfRecord
      // are always set, from metadata or CRLF.
      if (prop.get("appendLength") == null)
        prop.put("appendLength", "220");
      prop.put("appendField", "A");
      if (xmd.getProperty("appendDelimiter") == null)
        prop.put("appendDelimiter", "\r\n");
      else
        prop.put("appendDelimiter", xmd.getProperty("appendDelimiter"));

      if (xmd.getProperty("endOfRecord") == null)
        prop.put("endOfRecord", "\r\n");
      else
        prop.put("endOfRecord", xmd.getProperty("endOfRecord"));
      prop.put("hprim", "true");
      String s = (String) ((DomData) component.get(1)).getValue();

      // An empty separator field is rebuilt from the header's metadata in the order delimiter
      // level 1, repetitor, escape, delimiter level 2, so with no metadata it becomes "~^\&".
      if (s == null || s.length() == 0)
      {
        StringBuffer del = new StringBuffer();
        String[] delim = (String[]) component.getMetaData().get("delimiter");
        if (delim != null && delim.length > 1)
          del.append(delim[1]);
        else
          del.append('~');
        s = (String) component.getMetaData().get("repetitor");
        if (s != null)
          del.append(s);
        else
          del.append('^');
        s = (String) component.getMetaData().get("escape");
        if (s != null)
          del.append(s);
        else
          del.append('\\');
        if (delim != null && delim.length > 2)
          del.append(delim[2]);
        else
          del.append('&');
        ((DomData) component.get(1)).setValue(del.toString());
      }
    }

    String separators = (String) ((DomData) component.get(1)).getValue();
    if (separators != null)
    {
      // A four-character value lacks the field separator, so "|" is prepended; from "|^~\&",
      // delimiters become "|", "^" and "&", with repetitor "~" and escape "\", and the field keeps
      // the four characters after "|".
      if (separators.length() == 4)
        separators = "|"+separators;
      if (separators.length() == 5)
      {
        sep = new String[3];
        sep[0] = separators.substring(0, 1);
        sep[1] = separators.substring(1, 2);
        sep[2] = separators.substring(4);
        xmd.put("delimiter",sep);
        String repetitor = separators.substring(2,3);
        xmd.put("repetitor", repetitor);
        String escape = separators.substring(3,4);
        xmd.put("escape", escape);
        ((DomData) component.get(1)).setValue(separators.substring(1));
      }
    }

    // The end-of-record is escaped into the metadata, or left as "${nl}" for the superclass to
    // resolve.
    if (prop.get("endOfRecord") != null)
      xmd.put("endOfRecord",
        StringUtility.escape((String) prop.get("endOfRecord")));
    else
      xmd.put("endOfRecord", "${nl}");

    // Because "first-level" is already set, the superclass takes its nested branch, reads trim
    // from these Properties and appends into the same buffer.
    super.assemble(record, prop, sb);

    if (hprim)
    {
      // The L record is built from the field separator, numberOfP or 0, and totalRecords plus one,
      // so with "|", no numberOfP and totalRecords "5" it reads "L|1||0|6" followed by CRLF;
      // totalRecords must be set in the Properties by this point.
      char sepChar = (sep != null)?sep[0].charAt(0):'|';
      // Terminating L record; the leading values are constant.
      sb.append("L").append(sepChar).append('1').append(sepChar);
      sb.append(sepChar);
      String nump = prop.getProperty("numberOfP");
      if (nump == null)
        sb.append("0").append(sepChar);
      else
        sb.append(nump).append(sepChar);
      // Number of records, incremented by one.
      String useful = prop.getProperty("totalRecords");
      int seg = Integer.parseInt(useful);
      seg++;

      sb.append(Integer.toString(seg)).append("\r\n");
      // The per-message flags are removed so a later message assembled with the same Properties
      // does not inherit them.
      prop.remove("hprim");
      prop.remove("numberOfP");
      prop.remove("totalRecords");
      prop.remove("appendLength");
    }
    else
      prop.remove("hl7");

    if (first)
      prop.remove("first-level");

    return sb.toString();
  }
}

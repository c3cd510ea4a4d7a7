/*
 * Parses delimited text or bytes into a record tree whose children are themselves records. It
 * consumes the input from left to right, handing each remaining suffix to the parser class named
 * in the chosen child's metadata. Children are picked either by position or, when the metadata
 * asks for field recognition, by the data engine found in the shared properties. Each child parser
 * reports how much it consumed through a "length" attribute, which moves the cursor forward, and
 * the total is stored on the parent in the same way. The shared properties carry a "first-level"
 * marker owned by the outermost call and a "trim" flag that drops untouched children afterwards.
 */
package zenvizo.record;

import java.text.ParseException;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.MessageParser;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;

/**
 * This is an implementation of a <code>RecordParser</code> for
 * delimited fields. The MetaData is structured in groups, i.e.
 * the sub-elements can also be composed of records of fields.
 *
 */
@ClassVersion (date="23/12/2008",reason="If trim is enabled, the empty sub-records are dropped")
public class GroupDelimiterParser extends GroupDelimiterProcessor implements RecordParser
{
  /**
   * Parse a record from the data, using the properties for all
   * properties not in the MetaData (these have a lower priority).
   * @param data is a <code>String</code> or <code>byte[]</code>
   * @return true if the data was recognized (for a <code>Record</code> all
   * parsed <code>Field</code>s
   */
  public boolean parse(Object data, DomRecord record, Properties prop)
  throws MissingResourceException, ParseException
  {
    DomRecordImpl xrec = (DomRecordImpl) record;
    boolean firstLevel=false;
    // Only the outermost call clears the tree's values; nested calls find the marker and keep
    // them.
    if (prop == null)
    {
      prop = new Properties();
      prop.put("first-level","true");
      firstLevel=true;

      xrec.clearValues();
    }
    else if (prop.get("first-level") == null)
    {
      prop.put("first-level","true");
      xrec.clearValues();
      firstLevel = true;
    }

    DomIndexedRecordImpl xir=null;
    if (xrec instanceof DomIndexedRecordImpl)
      xir = (DomIndexedRecordImpl) xrec;
    else
      xir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) xrec).getIndexedRecord();

    DomMetaDataImpl mmd = (DomMetaDataImpl) xir.getMetaData();

    // Data of any other type gives a length of 0, so the loop never runs and nothing is
    // recognized.
    int num = 0;
    if (data instanceof String)
      num = ((String) data).length();
    else if (data instanceof byte[])
      num = ((byte[]) data).length;
    boolean trim = "true".equals(prop.get("trim"));

    boolean trace = prop.get("parse-trace") != null;
    if (trace)
    {
      String delim = null;
      if (mmd != null)
      {
        String[] d = (String[]) mmd.get("delimiter");
        if (d != null)
        {
          StringBuffer sb= new StringBuffer();
          for (int j=0;j<d.length;j++)
          {
            if (j > 0)
              sb.append(' ');
            sb.append(d[j]);
          }
          delim = sb.toString();
        }
      }
      System.err.println("GroupDelimiter parse " + mmd.getRecordKey()+"/"+record.getRecordName()+" delim ["+delim+"] recognize "+mmd.getProperty("recognizeFields")+" DE "+prop.get("data-engine"));
    }
    DataEngineImpl de = (DataEngineImpl) prop.get("data-engine");
    // Recognition needs a data engine. Without the "recognizeFields" setting, any engine passed in
    // is ignored and children are filled strictly in order.
    if (mmd.getProperty("recognizeFields") != null && de == null)
      throw new IllegalArgumentException("Can't identify, DataEngine missing!");
    if (mmd.getProperty("recognizeFields") == null)
      de = null;
    
    int idx = 0;
    // Any record type found?
    boolean result = false;
    String key = mmd.getProperty("key");
    String[] fldId = null;
    // Candidate identifiers take the form "recordKey/recordName". If any child is a plain field
    // rather than a record, the list is dropped and identification falls back to the metadata key.
    if (de != null)
    {
      int sz = xir.size();
      if (sz > 0)
      {
        fldId = new String[sz];
        for (int i=0;i<sz;i++)
        {
          DomElementImpl el = (DomElementImpl) xir.get(i);
          if (! (el instanceof DomRecordImpl))
          {
            fldId = null;
            break;
          }
          DomRecordImpl rec = (DomRecordImpl) el;
          StringBuffer sb = new StringBuffer();
          sb.append(rec.getMetaData().getRecordKey());
          sb.append('/').append(rec.getRecordName());
          fldId[i] = sb.toString();
          if (trace)
            System.err.println("Identify in "+fldId[i]);
        }
      }
    }

    int consumed, length;

    String eor = mmd.getProperty("endOfRecord");
    String[] delim = (String[]) mmd.get("delimiter");
    String escape = mmd.getProperty("escape");
    String repetitor = mmd.getProperty("repetitor");
    String quote = mmd.getProperty("quote");
    // Without an explicit end-of-record marker, the first delimiter serves as one; for example,
    // delimiters ["\r","|","^"] give "\r".
    if (eor == null && delim != null)
      eor = delim[0];
    consumed = 0;
    length = num;
    int i = 0;
    idx = 0;

    DomRecordImpl sub = null;
    DomMetaData submd = null;
    for (i=0;i<length;i+=consumed)
    {
      if (trace)
        System.err.println("Process from in "+xrec.getRecordName()+" "+i+" length "+length);
      // Each pass works on the unconsumed suffix, and a byte array is copied from offset i. On the
      // first pass a HealthDelimiterParser sets "healthHeader", which forces this record's
      // delimiters onto every child.
      Object toProcess = data;
      if (i> 0)
      {
        if (data instanceof String)
          toProcess = ((String) data).substring(i);
        else if (data instanceof byte[])
        {
          toProcess = new byte[length-i];
          System.arraycopy(data, i, toProcess, 0, ((byte[]) toProcess).length);
        }
      }
      else if (this instanceof HealthDelimiterParser)
        prop.put("healthHeader", "true");

      String recName = null;

      if (trace)
      {
        String print = null;
        if (toProcess instanceof String)
        {
          print = (String) toProcess;
          if (print.length() > 48)
            print = print.substring(0, 48);
        }
        int fldIdSz = (fldId == null)?-1:fldId.length;
        System.err.println("To-proc ["+print+"...] start "+i+" length "+length+" size "+fldIdSz);
      }

      if (de != null)
      {
        if (fldId != null)
        {
          // A match comes back as "key/name". The key part replaces the current key for later
          // passes and for the uniqueness check.
          recName = de.identify(toProcess, fldId);
          if (recName != null)
          {
            int slash = recName.indexOf("/");
            key = recName.substring(0, slash);
            recName = recName.substring(slash+1);
          }
          if (trace)
          {
            System.err.print("Identified in [");
            for (int fi=0;fi<fldId.length;fi++)
              System.err.print(fldId[fi]+" ");
            System.err.println("] Record "+recName);
          }
        }
        else
        {
          recName = de.identify(toProcess, key);
          if (trace)
            System.err.println("Identified in "+key+" Record "+recName);
        }

        // No match, or no empty child record left to fill, ends parsing and leaves the rest of the
        // input unconsumed.
        if (recName == null)
          break;

        sub = (DomRecordImpl) getEmptySubRecord(xir, recName, key, de);
        if (sub == null)
          break;
      }
      else
      {
        // In positional mode each child is used once, in order, and running out of children stops
        // the loop.
        if (idx >= xir.size())
          break;
        sub = (DomRecordImpl) xir.get(idx++);
      }
      submd = sub.getMetaData();

      // A child marked unique has its candidate set to null, so the engine cannot match it a
      // second time.
      if (fldId != null)
      {
        if ("true".equals(submd.get("unique")))
        {
          String path = key+'/'+recName;
            for (int j=0;j<fldId.length;j++)
            {
              if (path.equals(fldId[j]))
              {
              fldId[j] = null;
              break;
              }
            }
          }
      }

      // Settings flow down only where the child has none, except the delimiter, which the health
      // header forces onto every child.
      if (delim != null)
        if (submd.get("delimiter") == null || prop.get("healthHeader") != null)
          submd.put("delimiter", delim);
      if (escape != null)
        if (submd.getProperty("escape") == null)
	  submd.put("escape", escape);
      if (repetitor != null)
        if (submd.getProperty("repetitor") == null)
          submd.put("repetitor", repetitor);
      if (quote != null)
        if (submd.getProperty("quote") == null)
          submd.put("quote", quote);
      if (eor != null)
        if (submd.getProperty("endOfRecord") == null)
          submd.put("endOfRecord", eor);

      RecordParser extractor = null;
      try
      {
        extractor  = (RecordParser) Class.forName(submd.getParser()).newInstance();

        if (trace)
        {
          String del = null;
          if (delim != null)
          {
            StringBuffer sb= new StringBuffer();
            for (int ii=0;ii<delim.length;ii++)
            {
              if (ii > 0)
                sb.append(' ');
              sb.append(delim[ii]);
            }
            del = sb.toString();
          }
          System.err.println(xir.getRecordName()+" SUB "+submd.getRecordKey()+"/"+sub.getRecordName()+" delim ["+del+"] index "+xir.indexOf(sub)+" extractor "+extractor.getClass().getName());
        }

        boolean b = false;
        // TODO correct parsing of this segment. Handle Mixed Separators.
        if (submd.getType() != 1 && delim != null)
        {
          if (delim != null)
          {
            // Check, if the sub line separator differs from our own separator;
            // if so, split the text with our separator first!
            boolean split = true;
            String lineSep = null;
            String mySep = null;
            // For type 4 children, the child's line separator is compared with this record's first
            // delimiter after mapping "\n" and "\r\n" to "${nl}". If they match, the child parses
            // the whole remainder instead of one split piece.
            if (submd.getType() == 4)
            {
              lineSep = submd.getProperty("line-separator");
              if (lineSep == null)
                lineSep = "${nl}";
              if ("\n".equals(lineSep) || "\r\n".equals(lineSep))
                lineSep = "${nl}";
              mySep = delim[0];
              if ("\n".equals(mySep) || "\r\n".equals(mySep))
                mySep = "${nl}";
              if (mySep.equals(lineSep))
                split = false;
            }
            if (trace)
              System.err.println("Mixed sub type "+submd.getType()+" split "+split+" myLineSep ["+mySep+"] subLineSep ["+lineSep+"]");

            if (split)
            {
              // Bytes are turned into a String with the platform charset. Only the first piece
              // returned by the MessageParser is parsed, and the consumed length comes from the
              // MessageParser rather than from the child.
              MessageParser sp = new MessageParser((toProcess instanceof byte[]) ? new String((byte[]) toProcess) : (String) toProcess, delim[0]);
              sp.setEndOfRecord(eor);
              String top = (String) sp.next();
              b = extractor.parse(top, sub, prop);
              // set the length to the processed length of the MessageParser.
              sub.setAttribute("length", Integer.toString(sp.getLastParsedLength()));
            }
            else
            {
              b = extractor.parse(toProcess, sub, prop);
            }
          }
        }
        else
        {
          b = extractor.parse(toProcess, sub, prop);
        }
        if (b)
          result = true;
        // The outcome is stored on the child's metadata as "true" or "false".
        submd.putProperty("recognizeFields", Boolean.toString(b));
      }
      catch (ClassNotFoundException e)
      {
        // Reflection failures become MissingResourceException naming this record's parser and key,
        // not the child's.
        throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
      }
      catch (IllegalAccessException e)
      {
        throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
      }
      catch (InstantiationException e)
      {
        throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
      }
      String sl = sub.getAttribute("length");
      // If subrec has length 0 and recName is not null, something is wrong.
      consumed = Integer.parseInt(sl);
      // An identified child that consumed nothing would be identified again at the same offset, so
      // the loop stops. In positional mode the next child is tried instead.
      if (recName != null && consumed == 0)
        break;
    }

    if (xrec instanceof DomMappedRecordImpl)
      ((DomMappedRecordImpl) xrec).setRaw(xir.getRaw());

    // i is the total consumed; for example, children consuming 6 and 5 characters give "11".
    xrec.setAttribute("length", Integer.toString(i));
    if (trace)
      System.err.println("Consumed in "+xrec.getRecordName()+" "+i+" remains "+(length-i));
    if (firstLevel)
    {
      if (trace)
        ProcessorBase.trace(xir, "Parsed "+xir.getRecordName()+" ");
      prop.remove("first-level");
    }

    // Trimming runs at every level whose properties hold "trim", removing child records that
    // parsing never touched.
    if (trim)
    {
      Iterator it = xir.iterator();
      while (it.hasNext())
      {
        Object item = it.next();
        if (item != null)
        {
          if (item instanceof DomRecordImpl)
          {
            DomRecordImpl dri = (DomRecordImpl) item;
            if (! dri.isTouched())
              it.remove();
          }
        }
      }
    }


    // The result is true if at least one child parser returned true.
    return result;
  }
}

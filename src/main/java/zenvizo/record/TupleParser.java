/*
 * Splits text into lines and turns each line into a key/value pair stored in a DOM-backed record.
 * It uses the record's mapped view for lookups and its indexed view for metadata and field order.
 * Settings come from the indexed record's metadata: line separator, delimiter, split position,
 * header, footer and encoding. A parse-trace switch can come from either the properties or the
 * metadata. A line is split by the delimiter, else at a fixed position, else by matching its start
 * against field names that carry xmd-position attributes. Once the record already has fields,
 * parsing stops at the first unknown key, and the characters consumed are written to the record's
 * length attribute.
 */
package zenvizo.record;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.MessageParser;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The <B>TupleParser</B> class parses line separated key/value tuples
 * into a record.
 *
 */

public class TupleParser extends TupleProcessor implements RecordParser
{
 /**
  * Parses the <B>data</B> string and places the values in the
  *   <B>record</B> object.
  *
  * @param data object string to parse.
  * @param record record object.
  * @param prop properties set.
  * @return true if any data was stored in the record.
  * @exception MissingResourceException required class is missing.
  * @exception ParseException parse error.
  */
  
  public boolean parse(Object data, DomRecord record, Properties prop)
                                  throws MissingResourceException, ParseException
  {
    // Init
    
   DomRecordImpl xrec = (DomRecordImpl)record;
   DomMappedRecordImpl xmr = null;
   DomIndexedRecordImpl xir = null;
   // A mapped record gives its indexed view directly; any other record is taken as the indexed
   // view and wrapped in a new mapped view over the same raw node, so both views are set below.
   if (xrec instanceof DomMappedRecordImpl)
   {
     xmr = (DomMappedRecordImpl)xrec;
     xir = (DomIndexedRecordImpl)xmr.getIndexedRecord();
   }
   else
   {
      xmr = new DomMappedRecordImpl((Node)xrec.getRaw());
      xir = (DomIndexedRecordImpl)xrec;
   }
   DomMetaDataImpl md = (DomMetaDataImpl)xir.getMetaData();
   String encoding = md.getProperty("encoding");
   if (encoding != null)
   {
     try
     {
       CharacterSetMap coder = null;
       // The encoding property names a CharacterSetMap class; if it cannot be loaded or
       // instantiated, the whole parse fails with MissingResourceException.
       coder = (CharacterSetMap) Class.forName(encoding).newInstance();
       encoding = coder.getCharsetName();
     }
     catch(Exception e)
     {
       throw new MissingResourceException(e.toString(), encoding, md.getKey());
     }
   }

   boolean trace = "true".equals(prop.getProperty("parse-trace")) || "true".equals(md.getProperty("parse-trace"));
 if (trace)  System.err.println(xir.getRecordName() + "-start-parse len " +
                                ((String) data).length() + " [" + data + "]");
   
   String lineSep = md.getProperty("line-separator");
   // Literal newline separators are normalized to the ${nl} token handed to MessageParser.
   if (lineSep == null) lineSep = "${nl}";
      if ("\n".equals(lineSep) || "\r\n".equals(lineSep)) lineSep = "${nl}";
   String [] separator = (String []) md.get("delimiter");
   String delim = null;
   if (separator != null  && separator.length > 0)
   {
     delim = separator[0];
     // Only the first delimiter string counts; an empty one turns delimiter splitting off.
     if (delim.length() == 0) delim = null;
   }
if(trace) System.err.println("delim [" + delim + "] line-sep [" +  lineSep + "]");
   int size = xmr.size();
   int extractedLength = 0;
   int position = 0;
   int length = 0;
   String val = (String) md.get("position");
   if (val != null && val.trim().length() > 0) position = Integer.parseInt(val);
   val = (String) md.get("length");
   if (val != null && val.trim().length() > 0) length = Integer.parseInt(val);
   boolean header = (String) md.get("header") != null;
   boolean footer = (String) md.get("footer") != null;
if (trace)  System.err.println("value-position [" + position + "] value-length [" +
               length + "] header " + header + " footer " + footer);
   
   // When the record already has fields, a line whose key matches none of them ends this record
   // instead of adding a field.
   boolean recognize = (xir.size() > 0);
   MessageParser sp= new MessageParser((String) data, lineSep);
   boolean didSomething = false;
   
   for(int i = 0; sp.hasNext(); i++)
   {
     String key = null;
     String value = null;
     String so = (String) sp.next();
     int parsedLength = sp.getLastParsedLength();
if (trace)               System.err.println("  parse [" + so +
                            "] len " + parsedLength +
                             " consumed " + (extractedLength + parsedLength));
     if (so == null || so.trim().length() == 0) // blank line
     {
       extractedLength += sp.getLastParsedLength();
       // Blank lines still count toward the consumed length, and decrementing i keeps the header
       // test aimed at the first non-blank line.
       i--;
       continue;
     }
                            
     extractedLength += parsedLength;


     // Header

     if (i == 0 && header)
     {
       // The header line is kept whole as the record-header element and inserted at index 0, so it
       // precedes all fields.
       DomDataImpl dd = (DomDataImpl) xmr.get("record-header");
       if (dd == null)
       {
         Document doc = xmr.getDocument();
         dd = new DomDataImpl(doc.createElement("record-header"));
       }
       dd.setValue(so);
       xir.add(0, dd);
       didSomething = true;
       continue;
     }

         
     if (delim != null)
     {
       int idx = so.indexOf(delim);
       // A line without the delimiter becomes a key with a null value, so nothing is stored for it
       // below; with delimiter "=", "A=1" yields key A and value 1, while "A" yields key A only.
       if (idx == -1) key = so;
       else
       {
         key = so.substring(0, idx);
         value = so.substring(idx + delim.length());
       }
     }
     // Position/length
     else if (position > 0)
     {
       // Fixed split: with position 3, "ABC123" gives key ABC and value 123; a line no longer than
       // the position becomes a key with no value.
       if (so.length() > position)
       {
         key = so.substring(0, position);
         value = so.substring(position);
       }
       else key = so;
     }
     if (key == null) // check name matching
     {
       // Used when neither a delimiter nor a position applies: the first field whose name begins
       // the line and which has both xmd-position and xmd-length supplies the split point; a line
       // matching no such field raises IllegalArgumentException.
       for(int k = 0; k < size; k++)
       {
         DomElementImpl dd = (DomElementImpl) xir.get(k);
         String name = dd.getElementName();
         if (!so.startsWith(name)) continue;
         
         val = dd.getAttribute("xmd-position");
         if (val != null)
         {
           int pos = Integer.parseInt(val);
           val = dd.getAttribute("xmd-length");
           if (val != null)
           {
             int len = Integer.parseInt(val);
             key = so.substring(0,pos);
             value = so.substring(pos);
           }
         }
         if (value == null) {
            throw new IllegalArgumentException("Can't parse " + so);
         }
         break;
       }
       if (value == null) {
          throw new IllegalArgumentException("Can't parse " +
                                             so);
      }
     }
     key = key.trim();
     if (value!= null) value = value.trim();
     DomDataImpl dd = null;
     try
     {
       // Lookup failures are swallowed and treated as an unknown key.
       dd = (DomDataImpl) xmr.getFirst(key);
     }catch(Exception x) {}

     
     if (dd == null && recognize) // supplementary field
     {
// Footer 
       if (footer)
       {
         // With footer enabled, the first unknown line is stored whole as record-footer and ends
         // parsing.
         dd = (DomDataImpl) xmr.get("record-footer");
         if (dd == null)
         {
           dd = (DomDataImpl) xmr.addData("record-footer");
         }
         dd.setValue(so);
         didSomething = true;
         break;
       }
       // Without a footer, the unknown line is taken back out of the count, so the length
       // attribute covers only lines that belong to this record.
       extractedLength -= parsedLength;
if (trace)   System.err.println("Rewind to " + extractedLength);
       break;
     }

 if (trace)            System.err.println("\tadded " + key + "=[" + value + "]");
 
     // Empty values are dropped. A new key is added, an existing empty field is filled, and a
     // field that already has a value is cloned so the key repeats; two lines B=1 and B=2 leave
     // two B entries.
     if (value != null && value.length() > 0)
     {
       didSomething = true;
       if (dd == null) xmr.put(key, value);
       else if (dd.getValue() == null) dd.setValue(value);
       else
       {
         DomDataImpl copy = (DomDataImpl) dd.clone();
         copy.setValue(value);
         xmr.add(dd.getName(), copy);
       }
     }
   }
   // Set even when nothing was stored.
   xrec.setAttribute("length", Integer.toString(extractedLength));

 
 if (trace)  System.err.println(record.getRecordName() + "-end extracted " +
 extractedLength + " record-size " + xrec.size());
    if (didSomething)
    {
      xrec.touch();
      return true;
    }
    return false;
  }
}

/*
 * Parses one delimited record, given as a String or a byte array, into the values of an indexed
 * record that already holds a field structure, and recurses into nested records through each
 * sub-record's own configured parser. parse prepares the record and a shared Properties object and
 * dispatches on the data type. extractString splits text with a MessageParser, inserts copies of
 * elements for repeated values and can create unnamed fields when the structure is empty.
 * extractByte does the same over bytes with a ByteArrayParser, decoding or Base64-encoding each
 * value. Nested parsers receive the same Properties, so flags set by the outermost call reach
 * every level.
 */
package zenvizo.record;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.Base64Encoder;
import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.MessageParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ByteArrayParser;
import zenvizo.util.StringUtility;

public class DelimiterParser extends DelimiterProcessor
    implements RecordParser {

    /**
     * Set at the start of each parse from the parse-trace property; it is an instance field, so
     * one parser instance serves one parse at a time.
     */
    boolean trace;

    /**
     * Extract field from data
     *
     * @param data        the data as a Java String or byte[]
     * @param xr          the DOM cursor to place extracted data
     * @param p           parse properties holding control flags
     * @exception         MissingResourceException for bad configuration data
     * @exception         ParseException for bad data
     * @return            boolean indicator of successful parse
     */

    @Override
    public boolean parse(Object data, DomRecord xr, Properties p)
        throws MissingResourceException, ParseException 
    {
        // Mapped records are parsed through their underlying indexed record, with the raw content
        // copied back at the end, so any other DomRecord implementation fails this cast.
        DomRecordImpl xrec = (DomRecordImpl)xr;

        // clear data from record before processing

        if (p == null || (p.get("first-level") == null)) {
            // Values are cleared only on the outermost call; nested calls get a Properties that
            // already carries first-level, so structure filled by an enclosing parse is left
            // alone.
            xrec.clearValues();
        }

        // parse data

        boolean firstLevel = false;

        trace = false;

        // Marks this call as the outermost one; the flag is removed on normal return, so a parse
        // that throws leaves first-level in the caller's Properties.
        if (p == null) {
            p = new Properties();
            p.put("first-level", "true");
            firstLevel = true;
            xrec.clearValues();
        }
        else if (p.get("first-level") == null) {
            p.put("first-level", "true");
            xrec.clearValues();
            firstLevel = true;
        }

        trace = (p.get("parse-trace") != null);

        DomIndexedRecordImpl xir;

        if (xrec instanceof DomIndexedRecordImpl) 
            xir = (DomIndexedRecordImpl)xrec;
        else
            xir =
                (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();

        boolean result = false;

        // Any other data type returns false, after the record's values have already been cleared.
        if (data instanceof String) 
            result = extractString((String)data, xir, p);
        else if (data instanceof byte[]) 
            result = extractByte((byte [])data, xir, p);
        else
            return false;

        // The indexed record's raw content is pushed back into the mapped wrapper so both views
        // show the parsed result.
        if (xrec instanceof DomMappedRecordImpl) 
            ((DomMappedRecordImpl)xrec).setRaw(xir.getRaw());

        if (firstLevel) {
            p.remove("first-level");
        }

        return result;
    }

    /**
     * extractString -- extracts fields from the String data
     * <p>
     * @param data      data String to parse
     * @param mir       fields are written here
     * @param p         properties for parse hold other flags
     * @exception       MissingResourceException data descriptor errors
     */

    private boolean extractString(String data, 
                                  DomIndexedRecordImpl mir, 
                                  Properties p) 
        throws MissingResourceException, ParseException {

        DomMetaDataImpl mmd = ((DomMetaDataImpl)mir.getMetaData());

        String[]    separator = null;
        String      repetitor = null;
        String      escape    = null;
        String      quote     = null;
        boolean     extracted = false;
        
        separator = ((String[])mmd.get("delimiter"));

        // Trimming is on if either the record metadata or the caller's Properties says "true"; it
        // limits how surplus fields are handled after the main loop.
        boolean trim =
            "true".equals(mmd.getProperty("trim")) ||
            "true".equals(p.getProperty("trim")) ;

        // The trace header joins the configured separators with spaces and prints at most the
        // first 70 characters of the data, followed by "..." when it is cut.
        if (trace) {
            String delim = null;
            
            StringBuffer sb = new StringBuffer();
            for (int i= 0; i <separator.length;i++) {
                if (i > 0) sb.append(' ');
                sb.append(separator[i]);
            }
            delim = sb.toString();


            String print = data;
            boolean truncated = false;
            if (print.length() > 70) {
                print =   print.substring(0,70);
                truncated = true;
            }

            System.err.println("Start ExtractString "+mmd.getRecordKey()+
                               "/"+mir.getRecordName()+
                               " delim ["+delim+"]"+
                               " repetitor "+mmd.getProperty("repetitor")+
                               " escape "+mmd.getProperty("escape")+
                               " quote "+mmd.getProperty("quote")+
                               " healthHeader "+p.get("healthHeader")+
                               " trim "+trim+
                               " eor ["+StringUtility.escape(mmd.getProperty("endOfRecord"))+"]");
            System.err.print("\t["+print);
            if (truncated) 
                System.err.println("...]");
            else
                System.err.println("]");

        }
        
        // At least the first separator is needed because it drives the top-level split; deeper
        // separators are handed to nested records one level at a time.
        if (separator == null  || separator.length == 0) 
            throw new ParseException("Record has no defined delimiter",0);

        escape = mmd.getProperty("escape");
        quote  = mmd.getProperty("quote");
        repetitor = mmd.getProperty("repetitor");

        boolean healthHeader = false;

        // Records keyed HL7_SEG whose data starts with MSH (offset 3) and records keyed HPRIM_SEG
        // whose data starts with H (offset 1) carry their own delimiters. The character at off
        // becomes separator 0, off+1 separator 1, off+2 the repetitor, off+3 the escape and off+4
        // separator 2. The data therefore needs at least off+5 characters, or substring throws.
        // The values are written back into the shared metadata, together with a newline end of
        // record, so later parses with this metadata use them too.
        if (!healthHeader) {
            int off = 0;
            String rk = mmd.getRecordKey();
            if ("HL7_SEG".equals(rk) && data.startsWith("MSH")) {
                off = 3;
            }
            if ("HPRIM_SEG".equals(rk) && data.startsWith("H")) {
                off = 1;
            }
            if (off > 0) {
                healthHeader = true;
                separator = new String[3];
                separator[0] = data.substring(off,off+1);
                separator[1] = data.substring(off+1,off+2);
                repetitor = data.substring(off+2,off+3);
                separator[2] = data.substring(off+4,off+5);
                escape= data.substring(off+3,off+4);
                mmd.put("delimiter", separator);
                mmd.put("escape", escape);
                mmd.put("repetitor", repetitor);
                mmd.put("endOfRecord", "${nl}");
                if (trace) {
                    System.err.println("Set new delimiter sep0 "+separator[0]+
                                       " sep1 "+separator[1]+
                                       " rep "+repetitor+
                                       " sep2 "+separator[2]+
                                       " esc "+escape);
                }
            }
        }

        MessageParser sp = new MessageParser(data, separator[0]);

        // For header-driven records, escape, quote and repetitor are held back until the loop
        // reaches index 1. As a result, the chunks for indexes 0 and 1 are split without them.
        if (!healthHeader) {
            sp.setEscape(escape);
            sp.setQuote(quote);
            sp.setRepetitor(repetitor);
        }

        String eor = mmd.getProperty("endOfRecord");
        if (eor != null) {
            sp.setEndOfRecord(StringUtility.escape(eor));
        }

        int idx = 0;
        int size = mir.size();
        int i = 0;
        // With append, parsing continues into an existing record. The value "end" restarts at the
        // last touched element, and any other value starts at the one after it.
        if (p.get("append") != null) {
            if ("end".equals(p.get("append"))) 
                i = lastTouchedIndex(mir);
            else
                i = lastTouchedIndex(mir)+1;
        }  
        // Each chunk fills the element at index i; a chunk is either one String or a String[] of
        // repeats produced by the repetitor.
        while (i < size && sp.hasNext()) {

            Object so = sp.next();
            
            if (trace) {
                System.err.print("Next chunk is ");
                if (so == null) 
                    System.err.println("null");
                else if (so instanceof String) 
                    System.err.println("one string");
                else 
                    System.err.println(((String[])so).length+" strings");
            }
            // A null chunk ends the record: its parsed length still counts toward the offset, and
            // the loop stops.
            if (so == null) {
                idx += sp.getLastParsedLength();
                break;
            }

            String [] stab = null;
            if (so instanceof String) {
                stab = new String[1];
                stab[0] = (String)so;
            }
            else
                stab = (String[])so;

            // The quote set here is the metadata quote, since the header never supplies one.
            if (healthHeader && i == 1) {
                sp.setEscape(escape);
                sp.setQuote(quote);
                sp.setRepetitor(repetitor);
            }

            DomElementImpl component = (DomElementImpl)mir.get(i);

            int tsz = 0;
            while (tsz < stab.length) {

                // suppress null value

                if (stab.length == 1 && tsz == 0 && stab[tsz].length() == 0) {
                    if (trace) {
                        System.err.println("   "+mmd.getRecordKey()+
                                           "/"+mir.getRecordName()+
                                           "[" +i+"] "+
                                           component.getElementName() +
                                           " [null]");
                    }
                    break;
                }

                if (trace)
                    System.err.println("   Set "+tsz+
                                       "th component "+
                                       component.getElementName());

                // A nested record takes the first repeat in place. Each further repeat gets a
                // blank clone of its structure, inserted right after the current index. Both i and
                // size grow, so the new slot is the one filled and later chunks shift along by
                // one. For example, with 3 elements and a composite at index 1 holding two
                // repeats, a clone is inserted at 2, and the next chunk goes to index 3.
                if (component instanceof DomIndexedRecordImpl) {
                    DomIndexedRecordImpl sub = null;
                    if (tsz == 0) 
                    	sub = (DomIndexedRecordImpl)component;
                    else {
                        sub = (DomIndexedRecordImpl)
                            ((DomIndexedRecordImpl)component).cloneStructure();
                        sub.clearValues();

                        // insert cloned (blank) structure
                        if (i == size-1) {
                            size++;
                            i++;
                            mir.add(sub);
                        }
                        else {
                            size++;
                            i++;
                            mir.add(i,sub);
                        }
                        sub = (DomIndexedRecordImpl)mir.get(i);
                    }

                    RecordParser extractor = null;
                    DomMetaData submd = sub.getMetaData();

                    String delim = null;
                    // The nested record receives the separators without the first one. For
                    // example, {"|", "^", "&"} gives {"^", "&"}, and the parent's escape and
                    // repetitor are passed down. With a single separator, the sub-record keeps
                    // whatever delimiter its metadata already had.
                    if (separator.length > 1){
                        String[] nsep = new String[separator.length-1];
                        for (int ii = 0; ii < nsep.length; ii++) {
                            nsep[ii] = separator[ii+1];
                        }

                        if (trace) {
                            StringBuffer sb = new StringBuffer();
                            for (int ii = 0; ii < nsep.length; ii++) {
                                if (ii > 0) sb.append(' ');
                                sb.append(nsep[ii]);
                            }
                            delim = sb.toString();
                        }
                        submd.put("delimiter", nsep);
                        if (escape != null) 
                            submd.put("escape", escape);
                        if (repetitor != null) 
                            submd.put("repetitor", repetitor);
                    }
                    
                    if (trace) {
                        System.err.println("   "+mmd.getRecordKey()+
                                           "/"+mir.getRecordName()+
                                           "[" +i+"] SUB-DP "+
                                           submd.getRecordKey()+
                                           "/"+sub.getRecordName()+
                                           " delim ["+delim+"]"+
                                           " parser ["+submd.getParser()+
                                           "]");
                    }

                    if (eor != null) 
                        submd.put("endOfRecord", eor);

                    // The sub-parser class is named by the sub-record's metadata and created by
                    // reflection. Its boolean result is stored as recognizeFields. Loading
                    // failures become MissingResourceException, reported against this record's
                    // parser and key.
                    try {
                        extractor = ((RecordParser)
                                     Class.forName(submd.getParser()).
                                     newInstance());
                        boolean b = extractor.parse(stab[tsz], sub, p);
                        submd.putProperty("recognizeFields",
                                          Boolean.toString(b));
                    }
                    catch (ClassNotFoundException e) {
                        throw new MissingResourceException(e.toString(),
                                                           mmd.getParser(),
                                                           mmd.getKey());
                    }
                    catch (IllegalAccessException e) {
                        throw new MissingResourceException(e.toString(),
                                                           mmd.getParser(),
                                                           mmd.getKey());
                    }
                    catch (InstantiationException e) {
                        throw new MissingResourceException(e.toString(),
                                                           mmd.getParser(),
                                                           mmd.getKey());
                    }
                }
                else {
                    
                    // An empty simple value is stored as null rather than as an empty string.
                    if (stab[tsz].length()==0) stab[tsz] = null;

                    // assign new value

                    if (trace) {
                        System.err.println("   "+mmd.getRecordKey()+
                                           "/"+mir.getRecordName()+
                                           "[" +i+"] "+
                                           component.getElementName() +
                                           " [" +stab[tsz]+"]");
                    }
                    
                    // Only a non-empty first repeat is set on the element itself. Every further
                    // repeat, and an empty first repeat in a multi-value chunk, goes into a copy
                    // of the element inserted after the current index, with i and size advanced as
                    // for nested records.
                    if (tsz == 0 && stab[tsz] != null) {
                        // normal

                        mir.set(i, stab[tsz]);
                    }   
                    else {
                        DomDataImpl copy = 
                            (DomDataImpl)((DomDataImpl)component).clone();
                        
                        if (i == size-1) {
                            size++;
                            i++;
                            mir.add(copy);
                        }
                        else {
                            size++;
                            i++;
                            mir.add(i,copy);
                        }
                        copy = (DomDataImpl)mir.get(i);
                        copy.setValue(stab[tsz]);
                    }

                }

                // Position and length are recorded on the original element, not on inserted
                // copies, and the length is that of the whole chunk, not of the single repeat.
                extracted = true;
                component.setAttribute("position",Integer.toString(idx));
                component.setAttribute("length",
                                       Integer.toString(sp.
                                                        getLastParsedLength()));
                tsz++;
            }

            // idx accumulates the parsed lengths reported by MessageParser, giving each element's
            // start offset within the data.
            idx += sp.getLastParsedLength();
            i++;
        }

        if (trace) {
            System.err.println("Has more fields "+sp.hasMoreTokens()+
                               " process supplementary "+(size==0||trim));
        }

        boolean supplementaryFields = false;
        // Tokens left after the structure is used up are read only when the structure was empty or
        // trimming is on. With trimming and a non-empty structure, they are consumed and only
        // advance idx.
        if (size == 0 || trim) {

            //
            // Parse additional fields
            //

            i=1;
            while (sp.hasMoreTokens()) {
                
                Object s = sp.nextToken();
                idx += sp.getLastParsedLength();

                if (trace) {
                    System.err.println("   "+i+" sup "+" ["+s+"]");
                }

                if (s == null) 
                    break;

                // trimmed records with a defined structure ignore extra fields
                if (!trim || size <= 0) {

                    supplementaryFields = true;

                    // create new record entry in structure

                    if (size == 0) {

                        DomElement de = null;

                        if (s instanceof String) {
                            DomDataImpl di = 
                                (DomDataImpl)mir.addData("_fld_"+i);
                            di.setValue(s);
                            de = di;
                        }
                        else {
                            String[] sa = (String[])s;
                            DomIndexedRecordImpl ri =
                                (DomIndexedRecordImpl)mir.addRecord("_fld_"+i);

                            for (int j=0; j < sa.length; j++) {
                                DomDataImpl di = 
                                    (DomDataImpl)ri.addData("_sub_fld_"+j);
                                di.setValue(sa[j]);
                            }
                            de = ri;
                        }
                        de.setAttribute("position", Integer.toString(idx));
                        de.setAttribute("length",
                                        Integer.toString(sp.getLastParsedLength()-1));
                    }
                }
                i++;
            }
        }

        // The validator is told whether fields were created beyond the defined structure, which
        // can only happen when the structure was empty.
        ValidatorWrap.validateRecord(mir,p,supplementaryFields);

        // The record's length is the total of all parsed chunk lengths, including surplus tokens.
        mir.setAttribute("length",Integer.toString(idx));

        if (trace)
            System.err.println("End   ExtractString "+mir.getRecordName()+
                               " Parsed length "+idx);
                               

        // True only if the main loop assigned at least one value or nested record; created surplus
        // fields do not count.
        return extracted;
    }    

    /**
     * extractByte -- extracts fields from the Java byte[] data
     * <p>
     * @param data      data byte[] to parse
     * @param mir       fields are written here
     * @param p         properties for parse hold other flags
     * @exception       MissingResourceException data descriptor errors
     */

    private boolean extractByte(byte[] data, 
                                DomIndexedRecordImpl mir, 
                                Properties p) 
        throws MissingResourceException, ParseException {
        
        boolean extracted = false;
        
        DomMetaDataImpl mmd = (DomMetaDataImpl)mir.getMetaData();

        String[] separator = ((String[])mmd.get("delimiter"));

        // An empty separator array passes this check but fails at separator[0] with an index
        // exception.
        if (separator == null)
            throw new ParseException("Record has no separator defined", 0);

        ByteArrayParser sp = new ByteArrayParser(data, separator[0]);

        String esc = mmd.getProperty("escape");
        // Escape and quote bytes come from the platform default encoding of the metadata strings;
        // empty strings are treated as not set.
        if (esc != null && esc.length() > 0) 
            sp.setEscape(esc.getBytes());

        String quote = mmd.getProperty("quote");
        if (quote != null && quote.length() > 0) 
            sp.setQuote(quote.getBytes());

        mmd.getProperty("repetitor");


        // use Base64 on content
        
        String cont = mmd.getProperty("content");
        // Values are Base64-encoded whenever a content type is set and it is neither "string" nor
        // "java.lang.String"; with no content property, bytes are decoded as text.
        boolean binary =
            cont != null &&
            (!("string".equals(cont)) && !("java.lang.String".equals(cont)));

        int idx = 0;

        int size = mir.size();
        // Unlike the String path, this loop neither inserts repeats nor clones structure; each
        // token maps to exactly one existing element.
        for (int i=0; i<mir.size() && sp.hasMoreTokens(); i++) {

            byte [] buff = sp.nextToken();
            DomElementImpl component = (DomElementImpl)mir.get(i);  
            
            if (component instanceof DomIndexedRecordImpl) {
                DomIndexedRecordImpl sub = (DomIndexedRecordImpl)component;
                
                DomMetaData submd = sub.getMetaData();

                RecordParser extractor = null;
                // Only the delimiter list is narrowed for the sub-record; escape and repetitor are
                // not passed down on this path.
                if (separator.length > 1){
                    String[] nsep = new String[separator.length-1];
                    for (int ii = 0; ii < nsep.length; ii++) {
                        nsep[ii] = separator[ii+1];
                    }
                    submd.put("delimiter", nsep);
                }

                try {
                    extractor = (RecordParser)
                        Class.forName(submd.getParser()).newInstance();
                    boolean b = extractor.parse(buff, sub, p);
                    submd.putProperty("recognizeFields",
                                      Boolean.toString(b));
                }
                catch (ClassNotFoundException e) {
                    throw new MissingResourceException(e.toString(),
                                                       mmd.getParser(),
                                                       mmd.getKey());
                }
                catch (IllegalAccessException e) {
                    throw new MissingResourceException(e.toString(),
                                                       mmd.getParser(),
                                                       mmd.getKey());
                }
                catch (InstantiationException e) {
                    throw new MissingResourceException(e.toString(),
                                                       mmd.getParser(),
                                                       mmd.getKey());
                }
            }
            
            // assign new value

            else if (!binary) {

                // The encoding property names a CharacterSetMap class whose charset name decodes
                // the bytes. Any failure to load it or to decode becomes a
                // MissingResourceException naming that class.
                String enco = mmd.getProperty("encoding");
                String val= null;
                if (enco != null) {
                    
                    try {
                        CharacterSetMap coder =
                            ((CharacterSetMap) 
                             Class.forName(enco).newInstance());
                        
                        val = new String(buff, coder.getCharsetName());
                        
                    } catch (Exception e) {
                        throw
                            new MissingResourceException(e.toString(),
                                                         enco,
                                                         mmd.getKey()) ;
                    }
                } else
                    // use default platform encoding...
                    val = new String(buff);
                
                mir.set(i, val);
                
            } else {
                Base64Encoder b64 = new Base64Encoder(buff);
                mir.set(i, b64.processString());
            }

            extracted = true;
            // Byte parsing records xmd-position and xmd-length, not the position and length
            // attributes used for text.
            component.setAttribute("xmd-position",Integer.toString(idx));
            component.setAttribute("xmd-length",
                                   Integer.toString(sp.getLastParsedLength()));
            // The offset adds the separator length after every token. For example, a token
            // reported as 2 bytes long followed by a one-character separator moves the next
            // position to 3.
            idx += (sp.getLastParsedLength()+ separator[0].length());
        }

        //
        // Parse additional fields
        //

        boolean supplementaryFields = false;
        // Any leftover token marks the record as having surplus fields, even when the structure is
        // not empty. Fields named _fld_1, _fld_2 and so on are created, always Base64-encoded with
        // content "[B", only when the structure started empty. Otherwise the tokens are dropped
        // and idx does not move.
        for(int i=1;sp.hasMoreTokens();i++) {
            supplementaryFields = true;
            byte[] buff = sp.nextToken();

            // insert new record entry in structure

            if (size == 0) {
                DomDataImpl di = (DomDataImpl)mir.addData("_fld_"+i);
                Base64Encoder b64 = new Base64Encoder(buff);
                di.setValue(b64.processString());
                di.setAttribute("position", Integer.toString(idx));
                di.setAttribute("length",
                                Integer.toString(sp.getLastParsedLength()));
                di.setAttribute("content","[B");
                idx += (sp.getLastParsedLength()+ separator[0].length());
            }
        }

        ValidatorWrap.validateRecord(mir,p,supplementaryFields);

        mir.setAttribute("length",Integer.toString(idx));

        return extracted;
    }    

}

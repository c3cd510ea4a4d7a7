/*
 * Fills a record tree from a String or byte[] by walking its indexed elements in order and cutting
 * each element's slice out of the data. A two-slot cursor carries the running position and an end
 * bound from one element to the next. Text fields are stored with their padding trimmed; byte
 * slices are first decoded with the charset of an optional converter class. Each sub-record's
 * slice goes to the parser named in its meta data, or to this class. The consumed length is summed
 * and stored as the record's "length" attribute after validation.
 */
package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.StringUtility;

/**
 * Parses a string or byte representation of a record containing subrecords
 * anywhere in the structure, according to a pattern defined in meta data.
 *
 * @see		zenvizo.record.cci.RecordParser
 */
public class PatternParser extends PatternProcessor implements RecordParser
{
	@Override
	public boolean parse(Object data, DomRecord record, Properties prop)
		throws MissingResourceException, ParseException
	{
		// Returned; it becomes true after any sub-record, text field or byte field is stored.
		// Other value types skip it.
		boolean				extracted = false;
		boolean				first = false;
		DomRecordImpl		xrec = (DomRecordImpl)record;
		DomIndexedRecordImpl	xir = null;
		if (xrec instanceof DomIndexedRecordImpl)
			xir = (DomIndexedRecordImpl)xrec;
		else
			xir =  (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();

		DomMetaDataImpl	md = (DomMetaDataImpl)xir.getMetaData();
		// info[0] is the cursor and starts at "record-position" (or 0); info[1] is an end
		// position, or -1 when none is known.
		int[]				info = new int[2];
		String			val = md.getProperty("record-position");
		if (val != null)
			info[0] = Integer.parseInt(val);
		else
			info[0] = 0;
		val = md.getProperty("record-length");
		if (val != null)
			info[1] = Integer.parseInt(val);	// length of the record
		else
			info[1] = -1;

		// encoding names a CharacterSetMap class and is replaced by that class's charset name; a
		// load failure is reported against the meta data key.
		String encoding = md.getProperty("encoding");
		if (encoding != null) {
			try {
				CharacterSetMap coder = null;
				coder = (CharacterSetMap)Class.forName(encoding).newInstance();
				encoding = coder.getCharsetName();
			}
			catch(Exception e) {
				throw new MissingResourceException(e.toString(),encoding,md.getKey());
			}
		}

		// Tracing can be switched on from either the properties or the meta data, and it prints to
		// standard error.
		boolean trace = "true".equals(prop.getProperty("parse-trace")) ||
			"true".equals(md.getProperty("parse-trace"));
		if (trace) {
			System.err.println(record.getRecordName() + "-start [" + data + "]");
			System.err.println("properties " + prop);
			System.err.println("meta " + md);
		}

		int size = xir.size();
		int extractedLength = 0;
		// pall is a copy, so this record's "allows-truncate" affects only extraction at this
		// level; sub-parsers get the original prop.
		Properties pall = new Properties();
		pall.putAll(prop);
		if (md.getProperty("allows-truncate") != null)
			pall.put("allows-truncate",md.getProperty("allows-truncate"));

		for (int i = 0; i < size; i++) {
			DomElementImpl component = (DomElementImpl)xir.get(i);
			int pos = -1;
			int len = -1;
			if (component instanceof DomIndexedRecordImpl) {
				// A sub-record's position and length are derived from its meta data or children
				// and stored on it, so it carries the same attributes as a data field.
				pos = getFirstPosition((DomIndexedRecordImpl)component);
				len = getRecordLength((DomIndexedRecordImpl)component);
				component.setAttribute("xmd-position",Integer.toString(pos));
				component.setAttribute("xmd-length",Integer.toString(len));
			}
			else {
				pos = Integer.parseInt(component.getAttribute("xmd-position"));
				len = Integer.parseInt(component.getAttribute("xmd-length"));
			}
			// A positive first position shifts the cursor: record-position 5 and a first element
			// at 3 start reading at 8.
			if (i == 0 && pos > 0)		// account for relative calculations
				info[0] += pos;
			// For a field without length that is not the last, a positive position on the next
			// element becomes the end bound used by extract.
			if (len < 0 && i < size - 1) { // need to calculate.
				DomElementImpl next = (DomElementImpl)xir.get(i + 1);
				val = next.getAttribute("xmd-position");
				if (val != null) {
					int np = Integer.parseInt(val);
					if (np > 0)
						info[1] = np;
				}
			}
			else
				info[1] = -1;		// initialize as it will be used later

			Object s = null;
			try {
				s = extract(data,info,component,pall,pos,len);
				// Sub-record lengths are added only after they are parsed, from their "length"
				// attribute, so they are not counted twice.
				if (!(component instanceof DomIndexedRecordImpl)) {	// subrecords are counted once parsed
					if (s instanceof String)
						extractedLength += ((String)s).length();
					else if (s instanceof byte[])
						extractedLength += ((byte[])s).length;
				}
				if (trace)
					System.err.println("\textracted [" + s + "] " + extractedLength);
			}
			catch(Exception e) {
				String name = null;
				if (component instanceof DomIndexedRecordImpl)
					name = ((DomIndexedRecordImpl)component).getRecordName();
				else
					name = ((DomDataImpl)component).getName();
				// The error offset is the element's position, or the cursor when the element is
				// placed relative to the one before.
				int idx = pos < 0 ? info[0] : pos;
				ParseException pax = new ParseException("Parse error in entry " + (i+1) + " (" + name + ")",idx);
				pax.initCause(e);
				throw pax;
			}
			if (component instanceof DomIndexedRecordImpl) {		// recurse to do a subrecord
				DomIndexedRecordImpl	sub = (DomIndexedRecordImpl)component;
				DomMetaDataImpl 	submd = (DomMetaDataImpl)sub.getMetaData();
				String 			parser = submd.getParser();
				if (parser == null)
					parser = getClass().getName();	// default to self
				RecordParser 		extractor = null;
				try {
					// Only class loading, access and instantiation failures are mapped here;
					// exceptions from the sub-parser pass through.
					extractor = (RecordParser)Class.forName(parser).newInstance();
					if (trace)
						submd.putProperty("parse-trace","true");
					extractor.parse(s,sub,prop);
					String sl = sub.getAttribute("length");
					if (sl != null)
						extractedLength += Integer.parseInt(sl);
					if (trace)
						submd.remove("parse-trace");
				}
				catch(ClassNotFoundException e) {
					throw new MissingResourceException(e.toString(),parser,md.getKey());
				}
				catch(IllegalAccessException e) {
					throw new MissingResourceException(e.toString(),parser,md.getKey());
				}
				catch(InstantiationException e) {
					throw new MissingResourceException(e.toString(),parser,md.getKey());
				}
			} 		//already populated as a subrecord.
			else {
				// Padding is trimmed from the side away from the value: right-justified values
				// lose leading pad chars, others lose trailing ones.
				char pad = DomMetaDataImpl.toCharAttribute(component.getAttribute("xmd-padding"));
				String 	v = null;
				String justify = component.getAttribute("xmd-justify");
				if (s instanceof String) {
					if ("right".equals(justify))
						v = StringUtility.trimLeft((String)s,pad);
					else
						v = StringUtility.trimRight((String)s,pad);
				}
				else if (s instanceof byte[]) {
					if (encoding != null) {
						try {
							v = new String((byte[])s,encoding);
						}
						catch(UnsupportedEncodingException x) {
							// An unsupported charset falls back to the platform default decoding.
							v = new String((byte[])s);
						}
					}
					else
						v = new String((byte[])s);
					if ("right".equals(justify))
						v = StringUtility.trimLeft(v,pad);
					else
						v = StringUtility.trimRight(v,pad);
				}
				else {
					((DomDataImpl)component).setValue(s);
					if (trace)
						System.err.println("\t" + component.getElementName()+ " [" + v + "]");
					continue;
				}
				((DomDataImpl)component).setValue(v);
				if (trace)
					System.err.println("\t" + component.getElementName()+ " [" + v + "]");
			}
			extracted = true;
		} // end of looping through the childs
		if (trace)
			System.err.println( record.getRecordName() + "-end len "+ extractedLength);
		boolean supplementaryFields = false;
		if (first) {		// in case rentrant
			prop.remove("first-level");
		}

		ValidatorWrap.validateRecord(xir,prop,supplementaryFields);
		// The length counts chars or bytes of all consumed fields, including those of nested
		// sub-records.
		record.setAttribute("length",Integer.toString(extractedLength));
		return extracted;
	}

		// info is {current-position, end}
	private Object extract(Object data,int[] info,DomElementImpl rec,Properties p,int pos,int len) {
		String s = null;
		if (pos < 0) {
			if (data instanceof String) {
				try {
					// Cursor 4 and len 3 take chars 4 to 6 and leave the cursor at 7; without a
					// length the rest of the string is taken.
					if (len > 0) {
						s = ((String)data).substring(info[0],info[0] + len);
					}
					else {
						s = ((String)data).substring(info[0]);
						len = s.length();
					}
					info[0] += len;
					return s;
				}
				catch(StringIndexOutOfBoundsException sie) {
					// With "allows-truncate", a short string yields its remainder or "" and the
					// cursor is not moved.
					if (p != null && "true".equals(p.getProperty("allows-truncate"))) {
						if (((String)data).length() > info[0])
							s = ((String)data).substring(info[0]);
						else
							s = "";
						len = s.length();
						return s;
					}
					else {
						throw sie;
					}
				}
			}
			else if (data instanceof byte[]) {
				// Byte arrays have no truncate handling, so range errors from arraycopy propagate.
				if (len <= 0)
					len = ((byte[])data).length - info[0];
				byte[]	buf = new byte[len];
				System.arraycopy((byte[])data,info[0],buf,0,len);
				info[0] += len;
				return buf;
			}
			// otherwise it is an unknown type and we have to punt.
		}
		else {
			if (len <= 0) {
				if (data instanceof String) {
					try {
						// An end bound of 1 or less counts as none: the rest of the string is
						// returned and the cursor stays where it is.
						if (info[1] <= 1) {
							s = ((String)data).substring(info[0]);
						}
						else {
							s = ((String)data).substring(info[0],info[1]);
							info[0] += (info[1] - info[0]);
						}
						return s;
					}
					catch(StringIndexOutOfBoundsException sie) {
						if (p != null && "true".equals(p.getProperty("allows-truncate"))) {
							// With truncation allowed and no bound, the whole data object is
							// returned.
							if (info[1] == -1) {
								s = "";
								return data;
							}
							else if (((String)data).length() > info[0]) {
								s = ((String)data).substring(info[0]);
								info[0] += (info[1] - info[0]);
							}
							else
								s = "";
							return s;
						}
						else {
							throw sie;
						}
					}
				}
				else if (data instanceof byte[]) {
					if (info[1] == -1)
						len = ((byte[])data).length - info[0];
					else
						len = info[1] - info[0];
					byte[]	buf = new byte[len];
					System.arraycopy((byte[])data,info[0],buf,0,len);
					info[0] += len;
					return buf;
				}
			}
			else {	// fixed position and length
				// The cursor grows by len even though the slice is taken at pos.
				info[0] += len;
				if (data instanceof String) {
					try {
						String val = ((String)data).substring(pos,pos + len);
						return val;
					}
					catch(StringIndexOutOfBoundsException sie) {
						if (p != null && "true".equals(p.getProperty("allows-truncate"))) {
							if (((String)data).length() > pos)
								s = ((String)data).substring(pos);
							else
								s = "";
							return s;
						}
						else {
							throw sie;
						}
					}
				}
				else if (data instanceof byte[]) {
					byte[]	buf = new byte[len];
					System.arraycopy((byte[])data,pos,buf,0,len);
					return buf;
				}
				// otherwise it is an unknown type and we have to punt.
			}

			// assume nothing and punt
		}
		return data;
	} // end of extract

	/**
	 * Locate the first position for the record.
	 */
	public static int getFirstPosition(DomIndexedRecordImpl rec) {
		// Uses "record-position" when it is 0 or more; otherwise it takes the "position" attribute
		// of the first element, recursing into a leading sub-record, and returns -1 for an empty
		// record.
		DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
		String	val = md.getProperty("record-position");
		if (val != null) {
			int 	pos = Integer.parseInt(val);
			if (pos >= 0)
				return pos;
		}

		int		sz = rec.size();
		for (int i = 0; i < sz; i++) {
			DomElementImpl el = (DomElementImpl)rec.get(i);
			if (el instanceof DomIndexedRecordImpl)
				return getFirstPosition((DomIndexedRecordImpl)el);
			val = el.getAttribute("position");
			return Integer.parseInt(val);
		}
		return -1;
	}

	public static int getRecordLength(DomIndexedRecordImpl rec) {
		// Uses "record-length" when it is 0 or more; otherwise it sums the children's "length"
		// attributes, recursing into sub-records. Fields of 3 and 5 plus a sub-record of 10 give
		// 18, and any missing or negative length makes the result -1.
		DomMetaDataImpl md = (DomMetaDataImpl)rec.getMetaData();
		String	val = md.getProperty("record-length");
		if (val != null) {
			int 	len = Integer.parseInt(val);
			if (len >= 0)
				return len;
		}

		int		sz = rec.size();
		int		res = 0;
		for (int i = 0; i < sz; i++) {
			DomElementImpl el = (DomElementImpl)rec.get(i);
			if (el instanceof DomIndexedRecordImpl) {
				int len = getRecordLength((DomIndexedRecordImpl)el);
				if (len < 0)
					return -1;
				res += len;
			}
			else {
				val = el.getAttribute("length");
				if (val == null)
					return -1;
				int len = Integer.parseInt(val);
				if (len < 0)
					return -1;		// bad scene
				res += len;
			}
		}
		return res;
	}
} // end of class PatternParser

/*
 * Reads a fixed-width message, given as a String or byte array, into the fields of an indexed
 * record, or into the indexed record behind a mapped record. The public extract walks the field
 * metadata in order and hands each field to the private extract. That method cuts the slice and
 * moves a shared two-slot cursor array: slot 0 is the running offset and slot 1 is the next
 * field's start. Nested records get their raw slice and are parsed by the extractor class named in
 * their own metadata. Scalar slices are trimmed of padding and converted to the field's Java type,
 * and validateRecord runs last.
 */
package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.util.StringUtility;

public class FixedLengthExtractor extends AbstractExtractor {

	/**
	 * Returns true once at least one field has been stored by the nested or scalar path; a field
	 * whose slice is neither a String nor a byte array is stored but does not set the flag.
	 */
	public boolean extract(Object data, Record record, Properties prop)
		throws MissingResourceException, ParseException {

		boolean extracted = false;
		MsgIndexedRecord mir = null;
		if (record instanceof MsgMappedRecord) {
			mir = ((MsgMappedRecord)record).getIndexedRecord();
		} else {
			mir = (MsgIndexedRecord)record;
		}
		MsgMetaData mmd = mir.getMetaData();
		int info[] = new int[2];
		// The cursor starts at the record's own position, so a record at offset 40 reads its first
		// sequential field from 40; a negative position means the start of the data.
		info[0] = (mmd.getPosition()>=0) ? mmd.getPosition() : 0;
		info[1] = mmd.getLength();
		boolean trim = true;
		// Only the exact value false turns trimming off, and only for String slices; byte slices
		// are always trimmed below.
		if (prop!=null && "false".equals(prop.getProperty("trim"))) {
			trim = false;
		}

		for (int i=0; i<mir.size(); i++) {
			MsgField cur = (MsgField) mmd.get(i);
			String jt = cur.getJavaType();
			MsgIndexedRecord fld = null;
			Object component = mir.get(i);
			if (component instanceof MsgIndexedRecord) {
				fld = (MsgIndexedRecord)component;
			} else if (component instanceof MsgMappedRecord){
				fld =
					((MsgMappedRecord)component).getIndexedRecord();
			}
			if (fld!=null) {
				// A nested record with no declared position or length takes them from its own
				// fields, so its slice can be cut before its extractor runs.
				if (cur.getPosition()<0) {
					cur.setPosition(MessageUtility.getFirstPosition(fld));
				}
				if (cur.getLength()<0) {
					cur.setLength(MessageUtility.recordLength(fld));
				}
			}
			// A positive position on the first field adds to the starting cursor: record position
			// 10 and field position 4 give 14.
			if (i==0 && cur.getPosition()>0)
				info[0] += cur.getPosition();
			// Slot 1 is the end used when a positioned field has no length; -1 marks the last
			// field, which then runs to the end of the data.
			if (i<mir.size()-1) {
				info[1] = ((MsgField) mmd.get(i+1)).getPosition();
			} else {
				info[1] = -1;
			}

			Object s = null;
			try {
				s = extract(data, info, cur, prop);
			}
			catch(StringIndexOutOfBoundsException e) {
				// A String slice beyond the data becomes a ParseException naming the 1-based
				// entry, with the field's position, or the cursor if it has none, as the error
				// offset.
				e.printStackTrace();
				MsgField fd = (MsgField) mmd.get(i);
				int idx = (fd.getPosition()<0) ? info[0] : fd.getPosition();
				throw new ParseException("Parse error in entry " +
												 (i+1)+ " "+
												 "("+fd.getName()+")",idx);
			}
			catch(ArrayIndexOutOfBoundsException e) {
				// Byte-array slices fail in System.arraycopy instead and get the same
				// ParseException.
				MsgField fd = (MsgField) mmd.get(i);
				int idx = (fd.getPosition()<0) ? info[0] : fd.getPosition();
				throw new ParseException("Parse error in entry " +
												 (i+1)+ " "+
												 "("+fd.getName()+")",idx);
			}

			char pad = cur.getPadding();

			if (fld!=null) {
				((MessageRecordBuilder)fld).setRaw(s);
				// check for record extractor
				try {
					// The nested record's metadata names its extractor class, which is loaded by
					// reflection with a no-argument constructor; load or construction failures
					// become MissingResourceException carrying the parent record's extractor and
					// key.
					Extractor extractor = (Extractor)
						Class.forName(fld.getMetaData().getExtractor()).newInstance();
					boolean b = extractor.extract(s, fld, prop);
					// The nested extractor's result is kept as the nested metadata's
					// recognize-fields flag.
					fld.getMetaData().setRecognizeFields(b);
				} catch (ClassNotFoundException e) {
					throw new MissingResourceException(
						e.toString(),
						mir.getMetaData().getExtractor(),
						mir.getMetaData().getKey());

				} catch (IllegalAccessException e) {
					throw new MissingResourceException(
						e.toString(),
						mir.getMetaData().getExtractor(),
						mir.getMetaData().getKey());
				} catch (InstantiationException e) {
					throw new MissingResourceException(
						e.toString(),
						mir.getMetaData().getExtractor(),
						mir.getMetaData().getKey());
				}
			} else {
				String v = null;
				// Justify 0 means the padding sits on the right and is trimmed there; any other
				// value trims from the left.
				if ((s instanceof String)) {
					if (!trim)
						v = (String)s;
					else if (cur.getJustify()==0)
						v = StringUtility.trimRight((String)s, pad);
					else v = StringUtility.trimLeft((String)s, pad);
				} else if (s instanceof byte[]) {
					// Byte slices are decoded with the platform default charset.
					if (cur.getJustify()==0)
						v = StringUtility.trimRight(new String((byte[])s), pad);
					else v = StringUtility.trimLeft(new String((byte[])s), pad);
				} else {
					// Any other slice type is stored unchanged and skips the extracted flag below.
					mir.set(i, s);
					continue;
				}
				// new Boolean gives true only for the text true, in any letter case.
				if (jt.equals("java.lang.Boolean")) {
					mir.set(i, new Boolean(v));
				} else if (jt.equals("java.lang.Short")) {
					// A blank numeric field is stored as the type's MIN_VALUE, which both
					// formatters write back as an empty field; other non-numeric text throws
					// NumberFormatException.
					v = v.trim();
					if (v.length()==0) {
						mir.set(i, new Short(Short.MIN_VALUE));
					} else {
						mir.set(i, new Short(v));
					}
				} else if (jt.equals("java.lang.Integer")) {
					v = v.trim();
					if (v.length()==0) {
						mir.set(i, new Integer(Integer.MIN_VALUE));
					} else {
						mir.set(i, new Integer(v));
					}
				} else if (jt.equals("java.lang.Long")) {
					v = v.trim();
					if (v.length()==0) {
						mir.set(i, new Long(Long.MIN_VALUE));
					} else {
						mir.set(i, new Long(v));
					}
				} else if (jt.equals("java.lang.Float")) {
					v = v.trim();
					if (v.length()==0) {
						mir.set(i, new Float(Float.MIN_VALUE));
					} else {
						mir.set(i, new Float(v));
					}
				} else if (jt.equals("java.lang.Double")) {
					v = v.trim();
					if (v.length()==0) {
						mir.set(i, new Double(Double.MIN_VALUE));
					} else {
						mir.set(i, new Double(v));
					}
				} else if (jt.equals("java.lang.String")) {
					mir.set(i, v);
				} else if (jt.equals("B[]")) {
					if (s instanceof String) {
						// Trimmed text is turned into bytes with the default charset, while a byte
						// slice keeps its untrimmed bytes.
						mir.set(i, v.getBytes());
					} else if (s instanceof byte[]) {
						mir.set(i, s);
					}
				} else {
					// Unlisted Java types get the raw slice without trimming.
					mir.set(i, s);
				}
			}
			extracted = true;
		}
		boolean supplementaryFields = false;
		// Validation runs only after every slice is stored, with supplementary fields passed as
		// false.
		validateRecord(mir, prop, supplementaryFields);
		return extracted;
	}

	/**
	 * Cuts one field's slice in one of three modes and, except on truncation paths, advances
	 * info[0] so that sequential fields follow on; data of any other type is returned whole.
	 */
	private Object extract(Object data, int info[], MsgField fd, Properties prop) {
		// Sequential mode: cursor 12 and length 5 give substring(12,17) and a new cursor of 17.
		if (fd.getPosition()<0) {
			if (data instanceof String) {
				String s;
				try {
					s = ((String)data).substring(info[0],info[0]+fd.getLength());
					info[0]+=fd.getLength();
				} catch (StringIndexOutOfBoundsException sie) {
					// With allows-truncate set to true, a short field returns what remains, or
					// empty past the end, and the cursor is left where it was.
					if (prop!=null &&
						"true".equals(prop.getProperty("allows-truncate"))) {
						if (((String)data).length()>info[0]) {
							s = ((String)data).substring(info[0]);
							return s;
						} else return "";
					} else throw sie;
				}
				return s;
			} else if (data instanceof byte[]) {
				byte buf[] = new byte[fd.getLength()];
				System.arraycopy((byte[])data, info[0], buf, 0, fd.getLength());
				info[0]+=fd.getLength();
				return buf;
			}
		} else {
			// Positioned field without a length: the slice runs from the cursor to info[1], and
			// the cursor jumps there, e.g. from 10 to 18.
			if (fd.getLength()<0) {
				if (data instanceof String) {
					String s;
					try {
						if (info[1]==-1) return
											 ((String)data).substring(info[0]);
						s = ((String)data).substring(info[0],info[1]);
						info[0]+=(info[1]-info[0]);
					} catch (StringIndexOutOfBoundsException sie) {
						if  (prop!=null &&
							"true".equals(prop.getProperty("allows-truncate"))) {
							// When truncating, the last field yields empty; otherwise the
							// remainder is returned and the cursor still moves to info[1].
							if (info[1]==-1) return "";
							if (((String)data).length()>info[0]) {
								s = ((String)data).substring(info[0]);
								info[0]+=(info[1]-info[0]);
							} else s = "";
						} else throw sie;
					}
					return s;
				} else if (data instanceof byte[]) {
					int len;
					if (info[1]==-1) len = ((byte[])data).length-info[0];
					else len = info[1]-info[0];

					byte buf[] = new byte[len];
					System.arraycopy((byte[])data, info[0], buf, 0, len);
					info[0]+=len;
					return buf;
				}
			} else {
				// Fully positioned field: the slice is taken at its absolute position, independent
				// of the cursor, but the cursor still advances by the length.
				info[0]+=fd.getLength();

				if (data instanceof String) {
					try {
						return ((String)data).substring(fd.getPosition(),
														fd.getPosition()+
														fd.getLength());
					} catch (StringIndexOutOfBoundsException sie) {
						if (prop!=null &&
							"true".equals(prop.getProperty("allows-truncate"))) {
							if (((String)data).length()>fd.getPosition()) {
								return ((String)data).substring(fd.getPosition());
							} else return "";
						} else throw sie;
					}
				} else if (data instanceof byte[]) {
					byte buf[] = new byte[fd.getLength()];
					System.arraycopy((byte[])data,
									 fd.getPosition(), buf, 0, fd.getLength());
					return buf;
				}
			}
		}
		return data;
	}
}

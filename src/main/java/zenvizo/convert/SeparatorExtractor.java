/*
 * Parses delimited text or byte data into a message record using a list of separators: the first
 * splits this level and the rest pass down to nested records. Each token goes to the field with
 * the same index; a field holding a record is filled by loading its own extractor class by name
 * and recursing, while plain fields are converted to their declared Java type. Each field's
 * position and length in the input are written back into the metadata as parsing advances. Tokens
 * beyond the known fields become new fields only when the record started empty, and validateRecord
 * is then told whether such tokens appeared.
 */
package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMappedRecord;
import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;

/**
 * Extractor for Separator records.
 */
public class SeparatorExtractor extends AbstractExtractor {
	/**
	 * @see zenvizo.convert.Extractor#extract(java.lang.Object, javax.resource.cci.Record, java.util.Properties)
	 */
	public boolean extract(Object data, Record record, Properties prop) throws MissingResourceException, ParseException {
		MsgIndexedRecord mir;

		if (record instanceof MsgMappedRecord) {
			mir = ((MsgMappedRecord) record).getIndexedRecord();
		} else {
			mir = (MsgIndexedRecord) record;
		}
		if (data instanceof String) {
			return extractString((String) data, mir, prop);
		} else if (data instanceof byte[]) {
			return extractByte((byte[]) data, mir, prop);
		}
		return false;
	}

	private boolean extractString(String data, MsgIndexedRecord mir, Properties prop) throws MissingResourceException, ParseException {
		boolean extracted = false;
		MsgMetaData mmd = mir.getMetaData();
		String[] separator = mmd.getSeparator();

		if (separator == null || separator.length == 0) {
			throw new ParseException("Record has no separator defined", 0);
		}
		((MessageIndexedRecord)mir).setRaw(data);
		// Only the first separator splits this level; repetitor, escape and quote from the
		// metadata shape the tokens, and a token may arrive as String[], handled below as a
		// repeated field.
		MessageParser mp = new MessageParser(data, separator[0]);

		mp.setRepetitor(mmd.getRepetitor());
		mp.setEscape(mmd.getEscape());
		mp.setQuote(mmd.getQuote());

		int idx = 0;
		int size = mir.size();

		// Stops at the field count or the end of input, whichever comes first; fields left without
		// a token keep their earlier values.
		for (int i = 0; i < size && mp.hasNext(); i++) {
			Object obj = mp.next();
			String jt = ((MsgField) mmd.get(i)).getJavaType();
			Object component = mir.get(i);
			MsgIndexedRecord fld = null;

			if (component instanceof MsgIndexedRecord) {
				fld = (MsgIndexedRecord) component;
			} else if (component instanceof MsgMappedRecord) {
				fld = ((MsgMappedRecord) component).getIndexedRecord();
			}
			// A component that already holds a record marks a nested field, which is parsed
			// recursively rather than converted.
			if (fld != null) {
				if (obj instanceof String) {
					((MessageRecordBuilder) fld).setRaw(obj);

					// The nested level receives the separator list without its first entry.
					// Example: separators "|" and "^" split this level at "|" and the nested
					// record at "^"; with a single separator the nested metadata keeps its own.
					if (separator.length > 1) {
						String[] nsep = new String[separator.length - 1];

						for (int j = 0; j < nsep.length; j++) {
							nsep[j] = separator[j + 1];
						}
						fld.getMetaData().setSeparator(nsep);
					}
					try {
						// The nested extractor class is loaded and instantiated by its no-arg
						// constructor on every call, and its boolean result becomes the nested
						// recognizeFields flag. Reflection failures become
						// MissingResourceException carrying this record's extractor name and key.
						Extractor extractor = (Extractor) Class.forName(fld.getMetaData().getExtractor()).newInstance();
						boolean b = extractor.extract(obj, fld, prop);

						fld.getMetaData().setRecognizeFields(b);
					} catch (ClassNotFoundException e) {
						throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
					} catch (IllegalAccessException e) {
						throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
					} catch (InstantiationException e) {
						throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
					}
				} else if (obj instanceof String[]) {
					String[] tab = (String[]) obj;
					MsgIndexedRecord[] tbx = new MsgIndexedRecord[tab.length];

					// Each repetition gets its own clone of the nested record, with raw text,
					// separators and extraction applied separately.
					for (int k = 0; k < tab.length; k++) {
						tbx[k] = (MsgIndexedRecord) fld.clone();
						((MessageRecordBuilder) tbx[k]).setRaw(tab[k]);


						if (separator.length > 1) {
							String[] nsep = new String[separator.length - 1];

							for (int j = 0; j < nsep.length; j++) {
								nsep[j] = separator[j + 1];
							}
							tbx[k].getMetaData().setSeparator(nsep);
						}
						try {
							Extractor extractor = (Extractor) Class.forName(tbx[k].getMetaData().getExtractor()).newInstance();
							boolean b = extractor.extract(tab[k], tbx[k], prop);

							tbx[k].getMetaData().setRecognizeFields(b);
						} catch (ClassNotFoundException e) {
							throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
						} catch (IllegalAccessException e) {
							throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
						} catch (InstantiationException e) {
							throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
						}
					} //for
					// The slot is replaced by an array of the same kind as the component: indexed
					// clones are stored directly, while mapped ones are each wrapped through the
					// component's newInstance.
					if (component instanceof MsgIndexedRecord) {
						mir.set(i, tbx);
					} else if (component instanceof MsgMappedRecord) {
						MsgMappedRecord[] tbm = new MsgMappedRecord[tab.length];

						for (int m = 0; m < tab.length; m++) {
							tbm[m] = ((MessageMappedRecord) component).newInstance(tbx[m]);
						}
						mir.set(i, tbm);
					}
				}
			} else if (jt.equals("java.lang.Boolean")) {
				// Plain fields are converted by declared type name: a String[] is converted
				// element by element into an array of the wrapper type, and any other token object
				// is stored unchanged.
				if (obj instanceof String) {
					mir.set(i, new Boolean(((String) obj).trim()));
				} else if (obj instanceof String[]) {
					Boolean[] t = new Boolean[((String[]) obj).length];

					for (int j = 0; j < t.length; j++) {
						t[j] = new Boolean(((String[]) obj)[j].trim());
					}
					mir.set(i, t);
				} else {
					mir.set(i, obj);
				}
			} else if (jt.equals("java.lang.Short")) {
				if (obj instanceof String) {
					Object o;
					String s = ((String) obj).trim();

					// Blank text becomes Short.MIN_VALUE rather than null, and non-numeric text
					// lets NumberFormatException escape extract; Integer and Long below follow the
					// same rule.
					if (s.length() == 0) {
						o = new Short(Short.MIN_VALUE);
					} else {
						o = new Short(s);
					}
					mir.set(i, o);
				} else if (obj instanceof String[]) {
					Short[] t = new Short[((String[]) obj).length];

					for (int j = 0; j < t.length; j++) {
						String s = ((String[]) obj)[j].trim();

						if (s.length() == 0) {
							t[j] = new Short(Short.MIN_VALUE);
						} else {
							t[j] = new Short(s);
						}
					}
					mir.set(i, t);
				} else {
					mir.set(i, obj);
				}
			} else if (jt.equals("java.lang.Integer")) {
				if (obj instanceof String) {
					Object o;
					String s = ((String) obj).trim();

					if (s.length() == 0) {
						o = new Integer(Integer.MIN_VALUE);
					} else {
						o = new Integer(s);
					}
					mir.set(i, o);
				} else if (obj instanceof String[]) {
					Integer[] t = new Integer[((String[]) obj).length];

					for (int j = 0; j < t.length; j++) {
						String s = ((String[]) obj)[j].trim();

						if (s.length() == 0) {
							t[j] = new Integer(Integer.MIN_VALUE);
						} else {
							t[j] = new Integer(s);
						}
					}
					mir.set(i, t);
				} else {
					mir.set(i, obj);
				}
			} else if (jt.equals("java.lang.Long")) {
				if (obj instanceof String) {
					Object o;
					String s = ((String) obj).trim();

					if (s.length() == 0) {
						o = new Long(Long.MIN_VALUE);
					} else {
						o = new Long(s);
					}
					mir.set(i, o);
				} else if (obj instanceof String[]) {
					Long[] t = new Long[((String[]) obj).length];

					for (int j = 0; j < t.length; j++) {
						String s = ((String[]) obj)[j].trim();

						if (s.length() == 0) {
							t[j] = new Long(Long.MIN_VALUE);
						} else {
							t[j] = new Long(s);
						}
					}
					mir.set(i, t);
				} else {
					mir.set(i, obj);
				}
			} else if (jt.equals("java.lang.Float")) {
				if (obj instanceof String) {
					Object o;
					String s = ((String) obj).trim();

					// Blank text maps to Float.MIN_VALUE, which is the smallest positive float
					// rather than a negative bound; Double below does the same with
					// Double.MIN_VALUE.
					if (s.length() == 0) {
						o = new Float(Float.MIN_VALUE);
					} else {
						o = new Float(s);
					}
					mir.set(i, o);
				} else if (obj instanceof String[]) {
					Float[] t = new Float[((String[]) obj).length];

					for (int j = 0; j < t.length; j++) {
						String s = ((String[]) obj)[j].trim();

						if (s.length() == 0) {
							t[j] = new Float(Float.MIN_VALUE);
						} else {
							t[j] = new Float(s);
						}
					}
					mir.set(i, t);
				} else {
					mir.set(i, obj);
				}
			} else if (jt.equals("java.lang.Double")) {
				if (obj instanceof String) {
					Object o;
					String s = ((String) obj).trim();

					if (s.length() == 0) {
						o = new Double(Double.MIN_VALUE);
					} else {
						o = new Double(s);
					}
					mir.set(i, o);
				} else if (obj instanceof String[]) {
					Double[] t = new Double[((String[]) obj).length];

					for (int j = 0; j < t.length; j++) {
						String s = ((String[]) obj)[j].trim();

						if (s.length() == 0) {
							t[j] = new Double(Double.MIN_VALUE);
						} else {
							t[j] = new Double(s);
						}
					}
					mir.set(i, t);
				} else {
					mir.set(i, obj);
				}
			} else if (jt.equals("[B")) {
				// "[B" is the type name of byte[]; text is encoded with the platform default
				// charset.
				if (obj instanceof String) {
					mir.set(i, ((String) obj).getBytes());
				} else {
					mir.set(i, obj);
				}
			} else {
				mir.set(i, obj);
			}
			extracted = true;
			// The recorded length drops the trailing separator from the parsed length, except for
			// the last known field. Example: parsed lengths 3 then 4 with separator "|" give field
			// 0 position 0 length 2 and field 1 position 3 length 3, and idx ends at 7.
			int lpl = (i < size - 1)?mp.getLastParsedLength() - separator[0].length():mp.getLastParsedLength();

			((MsgField) mmd.get(i)).setPosition(idx);
			((MsgField) mmd.get(i)).setLength(lpl);
			idx += lpl + separator[0].length();
		}
		boolean supplementaryFields = false;
		int i = 1;

		// Extra tokens are always consumed so supplementaryFields reflects them, but they are
		// stored only when the record began with no fields, as _fld_1 onward typed String or
		// String[] by token shape.
		while (mp.hasNext()) {
			supplementaryFields = true;

			Object obj = mp.next();

			if (size == 0) { //we are reading for the first time and we have to store the value too
				mir.add(obj);
				MsgField fd = mmd.addField();

				fd.setName("_fld_" + i);
				if (obj.getClass().isArray()) {
					fd.setJavaType("java.lang.String[]");
				} else {
					fd.setJavaType("java.lang.String");
				}
				int lpl = mp.getLastParsedLength() - separator[0].length();

				fd.setPosition(idx);
				fd.setLength(lpl);
				idx += lpl + separator[0].length();
			}
			i++;
		}
		// The inherited validateRecord learns whether tokens remained past the known fields.
		validateRecord(mir, prop, supplementaryFields);
		return extracted;
	}

	/**
	 * Byte variant of the same walk: escape and quote are set only when non-empty and no repetitor
	 * is set. Nested fields recurse with the raw bytes; plain fields are decoded with the default
	 * charset and converted, Boolean without trimming, String kept as text and other types kept as
	 * byte[].
	 */
	private boolean extractByte(byte[] data, MsgIndexedRecord mir, Properties p) throws MissingResourceException, ParseException {
		boolean extracted = false;
		MsgMetaData mmd = mir.getMetaData();
		String[] separator = mmd.getSeparator();

		if (separator == null) {
			throw new ParseException("Record has no separator defined", 0);
		}
		BytesMessageParser bmp = new BytesMessageParser(data, separator[0]);

		if (mmd.getEscape() != null && mmd.getEscape().length() > 0) {
			bmp.setEscape(mmd.getEscape().getBytes());
		}
		if (mmd.getQuote() != null && mmd.getQuote().length() > 0) {
			bmp.setQuote(mmd.getQuote().getBytes());
		}
		int idx = 0;
		int size = mir.size();

		for (int i = 0; i < mir.size(); i++) {
			if (!bmp.hasNext()) {
				break;
			}
			Object obj = bmp.next();

			// A token that is not byte[] is skipped without storing anything or advancing idx.
			if (obj instanceof byte[]) {
				byte[] buff = (byte[]) obj;
				String jt = ((MsgField) mmd.get(i)).getJavaType();
				Object component = mir.get(i);
				MsgIndexedRecord fld = null;

				if (component instanceof MsgIndexedRecord) {
					fld = (MsgIndexedRecord) component;
				} else if (component instanceof MsgMappedRecord) {
					fld = ((MsgMappedRecord) component).getIndexedRecord();
				}
				if (fld != null) {
					if (separator.length > 1) {
						String[] nsep = new String[separator.length - 1];

						for (int j = 0; j < nsep.length; j++) {
							nsep[j] = separator[j + 1];
						}
						fld.getMetaData().setSeparator(nsep);
					}
					try {
						Extractor extractor = (Extractor) Class.forName(fld.getMetaData().getExtractor()).newInstance();
						boolean b = extractor.extract(buff, fld, p);

						fld.getMetaData().setRecognizeFields(b);
					} catch (ClassNotFoundException e) {
						throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
					} catch (IllegalAccessException e) {
						throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
					} catch (InstantiationException e) {
						throw new MissingResourceException(e.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
					}
				} else if (jt.equals("java.lang.Boolean")) {
					mir.set(i, new Boolean(new String(buff)));
				} else if (jt.equals("java.lang.Short")) {
					Object o;
					String s = new String(buff).trim();

					if (s.length() == 0) {
						o = new Short(Short.MIN_VALUE);
					} else {
						o = new Short(s);
					}
					mir.set(i, o);
				} else if (jt.equals("java.lang.Integer")) {
					Object o;
					String s = new String(buff).trim();

					if (s.length() == 0) {
						o = new Integer(Integer.MIN_VALUE);
					} else {
						o = new Integer(s);
					}
					mir.set(i, o);
				} else if (jt.equals("java.lang.Long")) {
					Object o;
					String s = new String(buff).trim();

					if (s.length() == 0) {
						o = new Long(Long.MIN_VALUE);
					} else {
						o = new Long(s);
					}
					mir.set(i, o);
				} else if (jt.equals("java.lang.Float")) {
					Object o;
					String s = new String(buff).trim();

					if (s.length() == 0) {
						o = new Float(Float.MIN_VALUE);
					} else {
						o = new Float(s);
					}
					mir.set(i, o);
				} else if (jt.equals("java.lang.Double")) {
					Object o;
					String s = new String(buff).trim();

					if (s.length() == 0) {
						o = new Double(Double.MIN_VALUE);
					} else {
						o = new Double(s);
					}
					mir.set(i, o);
				} else if (jt.equals("java.lang.String")) {
					mir.set(i, new String(buff));
				} else {
					mir.set(i, buff);
				}
				extracted = true;
				// Unlike the text path, the separator length is subtracted for every field, the
				// last one included.
				int lpl = bmp.getLastParsedLength() - separator[0].length();

				((MsgField) mmd.get(i)).setPosition(idx);
				((MsgField) mmd.get(i)).setLength(lpl);
				idx += lpl + separator[0].length();
			}
		}
		boolean supplementaryFields = false;
		int i = 1;

		while (bmp.hasNext()) {
			supplementaryFields = true;

			Object obj = bmp.next();

			if (obj instanceof byte[]) {
				byte[] buff = (byte[]) obj;

				// Extra tokens become byte[] fields named _fld_ plus their count past the known
				// fields, only when the record began empty.
				if (size == 0) { //we are reading for the first time and we have to store the value too
					mir.add(buff);
					MsgField fd = mmd.addField();

					fd.setName("_fld_" + i);
					fd.setJavaType("[B");
					fd.setPosition(idx);
					int lpl = bmp.getLastParsedLength() - separator[0].length();

					fd.setLength(lpl);
					idx += lpl + separator[0].length();
				}
			}
			i++;
		} //while
		validateRecord(mir, p, supplementaryFields);
		return extracted;
	}
}

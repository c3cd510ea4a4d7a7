/*
 * Parses text or byte data made of label/value lines into a property record, matching each line's
 * label to a field name in the record's metadata. extract reduces a mapped record to its indexed
 * form, then dispatches on the data's runtime type. The string path splits the data into lines by
 * the metadata's line separator, splits each line into label and value at the first field
 * separator or at a fixed position, and stores the value in the field of the same name. When the
 * record starts with no fields, a second pass over the same data creates one String field per
 * line.
 */
package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.PropertyField;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.PropertyMetaData;
import zenvizo.util.ByteArrayParser;
import zenvizo.util.StringParser;

/**
 * Extractor for Property records.
 */
public class PropertyExtractor extends AbstractExtractor {
	/**
	 * @see zenvizo.convert.Extractor#extract(java.lang.Object, javax.resource.cci.Record, java.util.Properties)
	 */
	public boolean extract(Object data, Record record, Properties prop) throws MissingResourceException, ParseException {
		PropertyIndexedRecord mir;

		// A mapped record is reduced to its indexed record so both paths work on one index-based
		// view; any other record type must already be a PropertyIndexedRecord or the cast throws
		// ClassCastException.
		if (record instanceof PropertyMappedRecord) {
			mir = ((PropertyMappedRecord) record).getIndexedRecord();
		} else {
			mir = (PropertyIndexedRecord) record;
		}
		// Only String and byte[] are handled; any other data, null included, returns false and
		// leaves the record untouched.
		if (data instanceof String) {
			return extractString((String) data, mir, prop);
		} else if (data instanceof byte[]) {
			return extractByte((byte[]) data, mir, prop);
		}
		return false;
	}

	/**
	 * Returns true once at least one line's label matched an existing field.
	 */
	private boolean extractString(String data, PropertyIndexedRecord mir, Properties p) throws MissingResourceException, ParseException {
		boolean extracted = false;
		PropertyMetaData mmd = mir.getMetaData();
		String separator = mmd.getSeparator();

		// An empty separator counts as none, so the position rule below applies instead.
		if (separator != null && separator.length() == 0) {
			separator = null;
		}
		int position = mmd.getPosition();
		@SuppressWarnings("unused")
		int length = mmd.getLength();

		// At least one split rule is needed; a position of 0 means no position is set.
		if (separator == null && position == 0) {
			throw new ParseException("Record has no separator or position defined", 0);
		}
		String lineSeparator = mmd.getLineSeparator();

		if (lineSeparator == null) {
			throw new ParseException("Record has no line separator defined", 0);
		}
		StringParser sp = new StringParser(data, lineSeparator);
		int idx = 0;
		String label = null;
		String value = null;
		// size is read before any field is added; it decides below whether this read builds the
		// field list.
		int size = mir.size();

		while (sp.hasMoreTokens()) {
			String s = sp.nextToken();

			label = null;
			if (separator != null) {
				idx = s.indexOf(separator);
				// idx > 0 requires a non-empty label, so a line that starts with the separator or
				// lacks it falls back to the whole-line label. Example: separator "=" and line "
				// port = 80 " give idx 6, label "port" and value "80".
				if (idx > 0) {
					label = s.substring(0, idx).trim();
					idx += separator.length();
					value = s.substring(idx).trim();
				}
			} else if (position > 0 && position < s.length()) {
				label = s.substring(0, position).trim();
				value = s.substring(position).trim();
			}
			// value is reset here because it would otherwise carry over from the previous line.
			if (label == null) {
				label = s.trim();
				value = null;
			}
			boolean found = false;

			// Labels match field names exactly and case-sensitively; the first match wins, a later
			// line with the same label overwrites that slot, and lines with no matching field are
			// dropped.
			for (int i = 0; i < mir.size(); i++) {
				if (label.equals(((PropertyField) mmd.get(i)).getName())) {
					@SuppressWarnings("unused")
					String jt = ((PropertyField) mmd.get(i)).getJavaType();

					mir.set(i, value);
					extracted = true;
					found = true;
					break;
				}
			}
		}
		// The data is parsed again from the start; each line appends its value and a String field
		// named by its label, or by _fld_ plus its 1-based line number when the trimmed label is
		// empty.
		if (size == 0) { //we are reading for the first time and we have to store the value too
			boolean supplementaryFields = false;
			sp = new StringParser(data, lineSeparator);
			int i = 1;

			while (sp.hasMoreTokens()) {
				supplementaryFields = true;

				String buff = sp.nextToken();

				label = null;
				if (separator != null) {
					idx = buff.indexOf(separator);
					if (idx > 0) {
						label = buff.substring(0, idx).trim();
						idx += separator.length();
						value = buff.substring(idx).trim();
					}
				} else if (position > 0 && position < buff.length()) {
					label = buff.substring(0, position).trim();
					value = buff.substring(position).trim();
				}
				if (label == null) {
					label = buff.trim();
					value = null;
				}

				mir.add(value);

				PropertyField fd = mmd.addField();

				if (label != null && label.length() > 0) {
					fd.setName(label);
				} else {
					fd.setName("_fld_" + i);
				}
				fd.setJavaType("java.lang.String");
				i++;
			}
		}

		return extracted;
	}

	/**
	 * Byte data requires both separators to be set, but only the line separator splits it. Tokens
	 * for existing fields are read and skipped; the remaining tokens become byte[] fields only
	 * when the record had no fields, and the method returns false on every path.
	 */
	private boolean extractByte(byte[] data, PropertyIndexedRecord mir, Properties p) throws MissingResourceException, ParseException {
		boolean extracted = false;
		PropertyMetaData mmd = mir.getMetaData();
		String separator = mmd.getSeparator();

		if (separator == null) {
			throw new ParseException("Record has no separator defined", 0);
		}
		String lineSeparator = mmd.getLineSeparator();

		if (lineSeparator == null) {
			throw new ParseException("Record has no line separator defined", 0);
		}
		ByteArrayParser sp = new ByteArrayParser(data, lineSeparator);
		@SuppressWarnings("unused")
		int idx = 0;
		int size = mir.size();

		for (int i = 0; i < mir.size(); i++) {
			if (!sp.hasMoreTokens()) {
				break;
			}
			@SuppressWarnings("unused")
			byte[] buff = sp.nextToken();

			@SuppressWarnings("unused")
			String jt = ((PropertyField) mmd.get(i)).getJavaType();
		}
		boolean supplementaryFields = false;
		int i = 1;

		while (sp.hasMoreTokens()) {
			supplementaryFields = true;

			byte[] buff = sp.nextToken();

			if (size == 0) { //we are reading for the first time and we have to store the value too
				mir.add(buff);
				PropertyField fd = mmd.addField();

				fd.setName("_fld_" + i);
				fd.setJavaType("[B");
			}
			i++;
		}
		return extracted;
	}
}

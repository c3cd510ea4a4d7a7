/*
 * Writes an indexed property record as text, one line per field in the form name, separator,
 * value, each ended by the line separator, with an optional header line first. The separator and
 * line separator come from the record's metadata unless the passed properties override them, and
 * both go through StringUtility.parseSystemProperty before use. Output is appended to a
 * caller-supplied StringBuffer when one is given, so several records can share one buffer, and the
 * returned string holds the whole buffer.
 */
package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.PropertyField;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.PropertyMetaData;
import zenvizo.util.StringUtility;

/**
 * Formatter for Property records.
 */
public class PropertyFormatter implements Formatter {
	/**
	 * @see zenvizo.convert.Formatter#format(javax.resource.cci.Record, java.util.Properties, java.lang.Object)
	 */
	public Object format(Record record, Properties prop, Object container) throws IllegalArgumentException {
		PropertyIndexedRecord mir;

		if (record instanceof PropertyMappedRecord) {
			mir = ((PropertyMappedRecord) record).getIndexedRecord();
		} else {
			mir = (PropertyIndexedRecord) record;
		}
		StringBuffer sb;

		// A non-null container must be a StringBuffer; its existing content stays in front of this
		// record's lines and is part of the returned string.
		if (container != null) {
			sb = (StringBuffer) container;
		} else {
			sb = new StringBuffer();
		}

		PropertyMetaData mmd = mir.getMetaData();
		String lineSeparator = mmd.getLineSeparator();

		// Properties keys lineSeparator and separator take precedence over the metadata values.
		if (prop != null && prop.getProperty("lineSeparator") != null) {
			lineSeparator = prop.getProperty("lineSeparator");
		}
		if (lineSeparator == null) {
			throw new IllegalArgumentException("Record has no line separator defined");
		}
		lineSeparator = StringUtility.parseSystemProperty(lineSeparator);

		String separator = mmd.getSeparator();

		if (prop != null && prop.getProperty("separator") != null) {
			separator = prop.getProperty("separator");
		}
		int position = mmd.getPosition();
		@SuppressWarnings("unused")
		int length = mmd.getLength();

		// This check runs on the separator before parseSystemProperty; a position other than 0
		// allows a null separator.
		if (separator == null && position == 0) {
			throw new IllegalArgumentException("Record has no separator or position defined");
		}
		separator = StringUtility.parseSystemProperty(separator);

		String header = mmd.getHeader();

		if (header != null) {
			sb.append(header).append(lineSeparator);
		}
		// A null value writes the name alone, without separator. Example: fields host="a" and
		// port=null with separator "=" and line separator "\n" give "host=a\nport\n"; with no
		// separator, name and value are joined directly.
		for (int i = 0; i < mir.size(); i++) {
			sb.append(((PropertyField) mmd.get(i)).getName());
			if (mir.get(i) != null) {
				if (separator != null) {
					sb.append(separator);
				}
				sb.append(mir.get(i));
			}
			sb.append(lineSeparator);
		}
		return sb.toString();
	}

	@SuppressWarnings("unused")
	private String pad(String what, int len, String padding) {
		StringBuffer sb = new StringBuffer(what);
		int add = len - sb.length();

		for (int i = 0; i < add; i++) {
			sb.append(padding);
		}
		return sb.toString();
	}
}

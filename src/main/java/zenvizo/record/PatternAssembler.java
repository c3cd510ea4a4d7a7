/*
 * Turns a record tree back into flat text by walking its indexed elements in order. Each data
 * value is appended to one shared StringBuffer, and each sub-record is handed to the assembler
 * class named in its meta data, which gets the same buffer and properties. Each field is cut or
 * padded to its "xmd-length". A "first-level" property marks the outermost call, so only that call
 * clears it, whether it finishes or fails. After the elements, this record's own output can be
 * padded out to "record-length".
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;

/**
 * A component that assembles a record according to a pattern defined
 * in a meta data file.
 *
 * @see		zenvizo.record.cci.RecordAssembler
 */
public class PatternAssembler extends PatternProcessor implements RecordAssembler {

	@Override
	public Object assemble(DomRecord record, Properties prop, Object container)
		throws IllegalArgumentException
	{
		// first is true only in the call that sets "first-level", so nested calls that share prop
		// leave the flag for the outer call to clear.
		boolean				first = false;
		DomIndexedRecordImpl 	xir = null;
		// A mapped record is assembled through its indexed view, so output order follows the
		// index.
		if (record instanceof DomMappedRecordImpl)
			xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
		else
			xir =  (DomIndexedRecordImpl)record;

		StringBuffer		sb = null;
		// A given container must be a StringBuffer; nested calls append into the caller's buffer,
		// so the whole record ends up in one string.
		if (container != null)
			sb = (StringBuffer)container;
		else
			sb = new StringBuffer();

		DomMetaDataImpl	xmd = (DomMetaDataImpl)xir.getMetaData();
		if (prop == null) {
			prop = new Properties();
			prop.put("first-level","true");
			first = true;
		}
		else if (prop.get("first-level") == null) {
			prop.put("first-level","true");
			first = true;
		}

		// oldLength lets the record padding below count only what this call appends: if the buffer
		// already holds 10 chars and this record adds 6, the width counted is 6.
		int oldLength = sb.length();
		int size = xir.size();
		for (int i = 0; i < size; i++) {
			DomElementImpl component = (DomElementImpl)xir.get(i);
			if (component instanceof DomIndexedRecordImpl) {
				DomIndexedRecordImpl sub = (DomIndexedRecordImpl)component;
				String assembler = sub.getMetaData().getAssembler();
				try {
					// The assembler is created by reflection from its class name for each
					// sub-record; any failure there ends in the catch below.
					RecordAssembler formatter = (RecordAssembler)Class.forName(assembler).newInstance();
					formatter.assemble(sub,prop,sb);
				}
				catch(Exception e) {
					// The flag is cleared before throwing, so a reused prop does not look as if an
					// outer call were still running.
					if (first)
						prop.remove("first-level");
					throw new IllegalArgumentException("Cannot assemble sub-record with assembler " + assembler, e);
				}
			}
			else {
				int length = Integer.parseInt(component.getAttribute("xmd-length"));
				// A negative length on a field that is not the last one is the gap to the next
				// field's position: position 10 and next position 16 give 6.
				if (length < 0 && i < size - 1) { // need to calculate.
					int pos = Integer.parseInt(component.getAttribute("xmd-position"));
					DomElementImpl next = (DomElementImpl)xir.get(i + 1);
					int nextPos = Integer.parseInt(next.getAttribute("xmd-position"));
					length = nextPos - pos;
				}
				Object ov = ((DomDataImpl)component).getValue();
				String val = "";
				// The minimum value of each numeric wrapper, and null, are written as empty
				// strings and are then padded like any short value.
				if (ov instanceof Short && ((Short)ov).shortValue() == Short.MIN_VALUE)
					val = "";
				else if (ov instanceof Integer && ((Integer)ov).intValue() == Integer.MIN_VALUE)
					val = "";
				else if (ov instanceof Long && ((Long)ov).longValue() == Long.MIN_VALUE)
					val = "";
				else if (ov instanceof Float && ((Float)ov).floatValue() == Float.MIN_VALUE)
					val = "";
				else if (ov instanceof Double && ((Double)ov).doubleValue() == Double.MIN_VALUE)
					val = "";
				else if (ov == null)
					val = "";
				else
					val = ov.toString();
				// With a zero or negative length the value is appended as is; this includes a last
				// field whose length stays negative.
				if (length > 0) { // set it to the specified length.
					if (val.length() > length)
						val = val.substring(0,length);
					else if (val.length() < length) { // put in any specified padding
						// Right justification puts the padding before the value, otherwise it goes
						// after: "42" with length 5, pad '0' and right gives "00042".
						boolean right = "right".equals(component.getAttribute("xmd-justify"));
						char padding = DomMetaDataImpl.toCharAttribute(component.getAttribute("xmd-padding"));
						StringBuffer padded = new StringBuffer();
						int needs = length - val.length();
						if (! right)
							padded.append(val);
						for (int j = 0; j < needs; j++)
							padded.append(padding);
						if (right)
							padded.append(val);
						val = padded.toString();
					}
				}
				sb.append(val);
			}
		}

		// A non-empty "padding" in prop overrides the padding character from the meta data.
		if (xmd.getProperty("padding") != null ||
			(prop != null && prop.getProperty("padding") != null))
		{
			char padding = DomMetaDataImpl.toCharAttribute(xmd.getProperty("padding"));
			if (prop != null && prop.getProperty("padding") != null &&
				prop.getProperty("padding").length() > 0)
				padding = prop.getProperty("padding").charAt(0);
			// A zero padding character turns the record fill off.
			if (padding != 0) {
				int length = Integer.parseInt(xmd.getProperty("record-length"));
				// With record-length 80 and 50 chars appended, 30 padding chars are added; longer
				// output is not cut.
				if (length > 0 && (sb.length() - oldLength) < length) {
					int add = length - (sb.length() - oldLength);
					for (int i = 0; i < add; i++) {
						sb.append(padding);
					}
				}
			}
		}

		if (first)		// first in
			prop.remove("first-level");

		// The returned string holds the whole buffer, including any text that was there before
		// this call.
		return sb.toString();
	}

}  // end of PatternAssembler

/*
 * Writes an indexed record, or the one behind a mapped record, as fixed-width text appended to a
 * shared StringBuffer. It recurses into nested records through the formatter class named in their
 * metadata. Scalars are cut or padded to their field length, and the record is then padded out to
 * its declared total length.
 */
package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;

public class FixedLengthFormatter implements Formatter {

	public FixedLengthFormatter(){}

	/**
	 * Appends to container when one is given, which must be a StringBuffer, and returns the whole
	 * buffer as text, including anything written before this call.
	 */
	public Object format(Record record, Properties prop, Object container)
		throws IllegalArgumentException {

		MsgIndexedRecord mir = null;
		if (record instanceof MsgMappedRecord) {
			mir = ((MsgMappedRecord)record).getIndexedRecord();
		} else {
			mir = (MsgIndexedRecord)record;
		}
		StringBuffer sb;
		if (container!=null)
			sb = (StringBuffer) container;
		else sb = new StringBuffer();

		MsgMetaData mmd = mir.getMetaData();
		// The start length makes the total-length padding count only what this record added.
		int oldLength = sb.length();
		for (int i=0; i<mir.size(); i++) {
			MsgField fd = (MsgField) mmd.get(i);
			fd.getJavaType();
			MsgIndexedRecord fld = null;
			Object component = mir.get(i);
			if (component instanceof MsgMappedRecord) {
				fld = ((MsgMappedRecord)component).getIndexedRecord();
			} else if (component instanceof MsgIndexedRecord){
				fld = (MsgIndexedRecord)component;
			}
			if (fld!=null) {
				try {
					// Any load or format failure is rethrown as IllegalArgumentException with the
					// original as its cause.
					Formatter formatter = (Formatter)
						Class.forName(fld.getMetaData().getFormatter()).newInstance();
					formatter.format(fld, prop, sb);
				} catch (Exception e) {
					IllegalArgumentException iae = new IllegalArgumentException(e.toString());
					iae.initCause(e);
					throw iae;
				}
			} else {
				int length = fd.getLength();
				if (length==0) continue; // on ne traite pas les champs de longueur 0 !
				if (length<0 && i<mir.size()-1) { // champ de taille indefinie et pas dernier champ !
					// Example: a field at 10 and the next at 18 give length 8; a last field with a
					// negative length is written as is, with no cut or padding.
					length = ((MsgField)mmd.get(i+1)).getPosition() - fd.getPosition();
				}

				// MIN_VALUE sentinels, which the extractor stores for a blank number, and null are
				// written as empty.
				String val = "";
				if ((component instanceof Short) &&
					((Short)component).shortValue()==Short.MIN_VALUE) val = "";
				else if ((component instanceof Integer) &&
						 ((Integer)component).intValue()==Integer.MIN_VALUE) val = "";
				else if ((component instanceof Long) &&
						 ((Long)component).longValue()==Long.MIN_VALUE) val = "";
				else if ((component instanceof Float) &&
						 ((Float)component).floatValue()==Float.MIN_VALUE) val = "";
				else if ((component instanceof Double) &&
						 ((Double)component).doubleValue()==Double.MIN_VALUE) val = "";
				else if (component==null) val = "";
				else val = component.toString();

				if (length>0) {
					if (val.length()>length) val = val.substring(0, length);
					else if (val.length()<length) {
						// Justify 0 appends padding on the right; otherwise it is prepended, so AB
						// at length 5 with padding 0 becomes 000AB.
						while (val.length()<length) {
							if (fd.getJustify()==0) {
								val+=fd.getPadding();
							} else {
								val=fd.getPadding()+val;
							}
						}
					}
				}
				sb.append(val);
			}
		}
		// A non-empty padding property overrides the metadata's padding character with its own
		// first character.
		char padding = mmd.getPadding();
		if (prop!=null && prop.getProperty("padding")!=null &&
			prop.getProperty("padding").length()>0) {
			padding = prop.getProperty("padding").charAt(0);
		}
		// Example: declared length 20 with 14 characters written by this record adds 6 padding
		// characters.
		if (mmd.getLength()>0 && (sb.length()-oldLength)<mmd.getLength()) {
			int add = mmd.getLength()-(sb.length()-oldLength);
			for (int i=0; i<add; i++) {
				sb.append(padding);
			}
		}
		return sb.toString();
	}
}

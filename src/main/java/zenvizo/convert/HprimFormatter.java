/*
 * Writes an indexed record, or the one behind a mapped record, as HPRIM-style text. Elements are
 * joined by the first separator, nested records are formatted with the remaining separators, and
 * array elements are joined by the repetitor. Each element is built in its own buffer, then split
 * into 255-character lines with A| continuations that HprimExtractor joins back. Trailing
 * separator characters are removed at the end.
 */
package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;

public class HprimFormatter implements Formatter {

	/**
	 * The longest segment written on one line before a continuation line begins.
	 */
	public static final int MAX = 255;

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

		// The first separator joins this record's elements; ${nl} is mapped to the system line
		// separator.
		String []separator = mmd.getSeparator();
		if (separator==null || separator.length<1)
			throw new IllegalArgumentException("Record has no separator defined");

		String msgSeparator = separator[0];
		if ("${nl}".equals(msgSeparator))
			msgSeparator = System.getProperty("line.separator");
		
		// The start length bounds the final cleanup, so text already in the container is never
		// removed.
		int length = sb.length();
		for (int i=0; i<mir.size(); i++) {

			if (i>0) sb.append(msgSeparator);
			StringBuffer seg = new StringBuffer();
			((MsgField) mmd.get(i)).getJavaType();
			MsgIndexedRecord fld = null;
			Object component = mir.get(i);

			if (component!=null && component.getClass().isArray()) {

				Object []tab = (Object []) component;
				// Only tab[0] decides whether the array holds records, so the array must have at
				// least one element.
				if (tab[0] instanceof Record) {
					
					for (int ii=0; ii<tab.length; ii++) {
						// Each record gets this level's separators shifted by one, so its elements
						// are joined by separator[1]; with a single separator the nested record
						// keeps its own.
						if (separator.length>1) {
							String []nsep = new String[separator.length-1];
							for (int jj=0; jj<nsep.length; jj++)
								nsep[jj] = separator[jj+1];
							if (tab[ii] instanceof MsgMappedRecord) {
								((MsgMappedRecord)tab[ii]).getIndexedRecord().
									getMetaData().setSeparator(nsep);
							} else if (tab[ii] instanceof MsgIndexedRecord) {
								((MsgIndexedRecord)tab[ii]).getMetaData().
									setSeparator(nsep);
							}
						}
						// The recursion writes into seg, so nested output also goes through this
						// element's line split.
						format((Record)tab[ii], prop, seg);
						if (ii<tab.length-1)
							seg.append(mmd.getRepetitor());
					}
				} else {
					for (int ii=0; ii<tab.length; ii++) {

						// MIN_VALUE sentinels from the extractor are left out, giving an empty
						// repetition; other values are wrapped in the metadata quote when one is
						// set.
						if (tab[ii] instanceof Short) {
							if (((Short)tab[ii]).shortValue()!=Short.MIN_VALUE) {
								seg.append(tab[ii]);
							}
						} else if (tab[ii] instanceof Integer) {
							if (((Integer)tab[ii]).intValue()!=Integer.MIN_VALUE) {
								seg.append(tab[ii]);
							}
						} else if (tab[ii] instanceof Long) {
							if (((Long)tab[ii]).longValue()!=Long.MIN_VALUE) {
								seg.append(tab[ii]);
							}
						} else if (tab[ii] instanceof Float) {
							if (((Float)tab[ii]).floatValue()!=Float.MIN_VALUE) {
								seg.append(tab[ii]);
							}
						} else if (tab[ii] instanceof Double) {
							if (((Double)tab[ii]).doubleValue()!=Double.MIN_VALUE) {
								seg.append(tab[ii]);
							}
						} else if (tab[ii]!=null) {
						
							if (mmd.getQuote()!=null) 
								seg.append(mmd.getQuote());
						
							String s = tab[ii].toString();
						
							seg.append(s);
						
							if (mmd.getQuote()!=null)
								seg.append(mmd.getQuote());
						}
						if (ii<tab.length-1)
							seg.append(mmd.getRepetitor());
					}
				}
			} else {
				if (component instanceof MsgMappedRecord){
					fld =
						((MsgMappedRecord)component).getIndexedRecord();
				} else if (component instanceof MsgIndexedRecord){
					fld = (MsgIndexedRecord)component;
				}
				if (fld!=null) {
				
					// A single nested record gets the same one-level separator shift as records
					// inside arrays.
					if (separator.length>1) {
						String []nsep = new String[separator.length-1];
						for (int ii=0; ii<nsep.length; ii++)
							nsep[ii] = separator[ii+1];
						fld.getMetaData().setSeparator(nsep);
					}
					try {
						// The nested formatter is loaded by name, and any failure becomes
						// IllegalArgumentException with its cause.
						Formatter formatter = (Formatter)
							Class.forName(fld.getMetaData().getFormatter()).newInstance();
						formatter.format(fld, prop, seg);
					} catch (Exception e) {
						IllegalArgumentException iae = new IllegalArgumentException(e.toString());
						iae.initCause(e);
						throw iae;
					}
				} else {

					// Scalars follow the same rules as array elements: sentinels are dropped and
					// other values are quoted when a quote is set.
					if (component instanceof Short) {
						if (((Short)component).shortValue()!=Short.MIN_VALUE) {
							seg.append(component);
						}
					} else if (component instanceof Integer) {
						if (((Integer)component).intValue()!=Integer.MIN_VALUE) {
							seg.append(component);
						}
					} else if (component instanceof Long) {
						if (((Long)component).longValue()!=Long.MIN_VALUE) {
							seg.append(component);
						}
					} else if (component instanceof Float) {
						if (((Float)component).floatValue()!=Float.MIN_VALUE) {
							seg.append(component);
						}
					} else if (component instanceof Double) {
						if (((Double)component).doubleValue()!=Double.MIN_VALUE) {
							seg.append(component);
						}
					} else if (component!=null) {
						
						if (mmd.getQuote()!=null) 
							seg.append(mmd.getQuote());
						
						String s = component.toString();
						
						seg.append(s);
						
						if (mmd.getQuote()!=null)
							seg.append(mmd.getQuote());
					}
				}
			}
			// segments longer than MAX are continued on "A|" lines
			String s = seg.toString();
			// Example: 600 characters become 255, separator, A| plus 255, separator, A| plus 90.
			while (s.length()>MAX) {
				String chunk = s.substring(0, MAX);
				s = s.substring(MAX);
				sb.append(chunk).append(msgSeparator);
				sb.append("A|");
			}
			sb.append(s);
		}

		// clean

		for (int i=sb.length()-1; i>=length; i--) {
			// Removes trailing characters equal to the separator's first character, stopping at
			// the first other character or at the start length.
			if (sb.charAt(i)==msgSeparator.charAt(0)) {
				sb.deleteCharAt(i);
			} else break;
		}
		return sb.toString();
	}
}

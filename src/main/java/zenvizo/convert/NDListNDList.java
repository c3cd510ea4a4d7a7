package zenvizo.convert;

import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Properties;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

/**
 * Converter for Java Named Data List type NDList.
 * <p>
 * The input is an NDList and the output is an NDList. There are two methods of associating data:
 * <u>positional</u> and <u>named</u>.
 * With <u>positional</u> association, the input values are fed one field at a time to the first, second, ... field.
 * With <u>named</u> association, the input values are fed to fields that match by name; a new field is
 * appended to the output if no field of that name is found.
 * Positional association is used unless an input name conflicts with the output names.
 * </p><p>
 * The mime-type and class of an output field, or the defaults in the output list's properties, determine
 * how the input value is converted.
 * </p>
 * The converter has several formats for the conversion:
 * <blockquote><dl>
 * <dt>strict</dt><dd>Input values without a matching output field are skipped instead of being added
 * as new output fields.</dd>
 * </dl></blockquote>
 */
public class NDListNDList extends AbstractConverter implements Converter {

	final static String[] inType = {"zenvizo.data.NDList"};
	final static String[] outType = {"zenvizo.data.NDList"};

	// these properties don't need to be updated
	final static String[] ignore = {"class","mime"};
	public NDListNDList() {
		setAccepted("in", "type",  inType );
		setAccepted("out", "type", outType );
	}

	/**
	 * Loads the value of each input field into the matching output field.
	 * @return the output <tt>oo</tt>, or null if nothing was updated
	 */

	public Object convert(Object io, Object oo) {

		boolean updated = false, strict = false;

		Converter toAcp =null, toStr = null;

		NDList in = (NDList)io;
		NDList out = (NDList)oo;
		int size = in.size(); int sizeout = out.size();
		try {
			strict = format.indexOf("strict") != -1;
		}
		catch (NullPointerException ex) {}
		
		// assume positional correspondence to start with
		boolean positional = true;
		for(int i=0; i < size && i < sizeout; i++) {
			NDEntry en = (NDEntry) in.get(i);
			try {
				String ni = en.getName();
				String no = ((NDEntry) out.get(i)).getName();
				if (ni != null) {
					if (no == null) {
						if ( out.contains(ni) ) {
							positional = false;
							break;
						}
					}
					else if (!ni.equals(no)) {
						positional = false;
						break;
					}
				}
			} catch (Throwable th) {th.printStackTrace();}
		}
		// default mime type and class from the output list's properties
		String mimeGen = out.getProperty("mime");
		String classGen = out.getProperty("class");
        for(int i=0; i < size; i++) {
			String iname = null; 
			NDEntry en = (NDEntry) in.get(i);
        	NDEntry oen = null;
			// first, get the name of the input field
			try {
				iname = en.getName();
			} catch (NullPointerException np) { }	

			// next fetch the output field, adding one if needed.
			if (positional) {
				if (i >= sizeout) { 
					if (strict) break;	
					oen = new NDEntry(iname, null); 
					out.add(oen); 
					sizeout++;
					updated=true;             
				}
				else {
					oen = (NDEntry)out.get(i);
				}
			}
			else {
				if (iname==null) {
					if (strict) continue;					
					oen = new NDEntry(); 
					out.add(oen);
					updated=true;
				}
				else try {
					ListIterator li = out.listIterator(0, iname);
					oen = (NDEntry) li.next();
				}
				catch (NullPointerException npx) {
					if (strict) continue;					
					oen = new NDEntry(); 
					out.add(oen);
				}
			}

			//Now try to convert source input to destination properties
			Properties iprop = null;
			Object source = null;
			// first, get all source properties that are relevant
			try {
				source = en.getValue();
				iprop = en.getProperties();
			} catch (NullPointerException np) { iprop = new Properties(); }

			// next fetch output value, if it exists.
			Object dest = null;
			try {
				dest = oen.getValue();
			} catch (NullPointerException np) { }
			
			// various steps necessary for conversion
			if (source ==null) dest = null;
			else {
				String cls = classGen, mim = mimeGen;
				try {
					// grab properties from output, if any
					mim = oen.getProperties().getProperty("mime");
					cls = oen.getProperties().getProperty("class");
					cls = dest.getClass().getName();
				}
				catch (NullPointerException nulldst) {}
				mim = (mim == null)? mimeGen : mim;
				cls = (cls == null)? classGen : cls;
	
				if (source == null) dest = null;
				else if (cls == null && mim == null) dest = source;
				else if (mim != null) {
					if (mim.startsWith("text/html") 
						|| mim.startsWith("text/xml")
						|| mim.startsWith("application/xml") ) {
						if (source instanceof String) {
							if (toStr == null) {						
								toStr = new CharEntity(); 
								toStr.setFormat(mim);
							}
							dest = toStr.convert(source, null);
						}
						else if (cls != null && cls.equals("java.lang.String")) {
							dest = source.toString();							
						}
						else dest = source;
					}
					else if (mim.startsWith("application/x-acp")) {
						if (toAcp == null) {
							toAcp = new StringAcp();
							toAcp.setFormat(format);
						} 
						dest = toAcp.convert(source, cls);											
					}
					else throw new IllegalArgumentException(mim);
				}
				else if (cls != null) {
					if (cls.equals(source.getClass().getName())) dest = source;
					else {
						// report if unable to convert this 
						if (!(source instanceof String)) {
							StringBuffer sb = new StringBuffer(source.getClass().getName());
							sb.append(' ').append(cls);
							throw new IllegalArgumentException(sb.toString());						
						}
						if (toAcp == null) {
							toAcp = new StringAcp();
							toAcp.setFormat(format);
						}
						dest = toAcp.convert(source, cls);					// acp from String						
					}
				}
				else {
					// character data is assumed to be ACP or text
					if (source instanceof String) {						
						if (toAcp == null) {
							toAcp = new StringAcp();
							toAcp.setFormat(format);
						}
						dest = toAcp.convert(source, cls);					// acp from String
					}
					else dest = source;
				} 
			}
			if (oen != null) {
				if (oen.getName() == null)
					oen.setName(iname);
				oen.setValue(dest);
				updateProperties( iprop, oen.getProperties(), ignore);
			}
			else out.set(i, new NDEntry(iname, dest, iprop));
			updated=true;
        }
		if (updated) {
			if (out.getProperties() == null && in.getProperties() != null)
				out.setProperties(new Properties());
			updateProperties( in.getProperties(), out.getProperties(), ignore);
			out.setName(in.getName()); 
			return out;
		}
		else return null;
	}
	
	// copies properties from in to out; keys in ignore are copied only if out
	// does not have them yet
	void updateProperties(Properties in, Properties out, String[] ignore) {
		if (in ==null) return ;
		Enumeration e = in.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			boolean skip = false;
			for(int i=0; i < ignore.length; i++) 
				if( ignore[i].equals(key)) {
					if (out.getProperty(key) !=null) skip=true;
					break;
				}
			if (!skip) out.setProperty(key,in.getProperty(key));
		}
	}
}

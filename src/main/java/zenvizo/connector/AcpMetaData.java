package zenvizo.connector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class represents meta-data of an ACP data,
 */
public class AcpMetaData 
	implements AcpProtocol, Serializable, Cloneable {
	
	/** Associated ACP data or session id */
	String sessionId;
	
	/** Name of this meta data */
	protected String name;
	
	/** Class that represents the structure of a data */
	protected String dataClass = AbstractAcpRecord.class.getName();

	/** trace level */
	int traceLevel = 0;
	
	/**Trace writer */
	PrintWriter traceWriter;
	
	/** List os detail enties */
	protected ArrayList description;
	
	/** Streams or values size in units */
	protected transient int units;
		
	/** Current unit position */
	protected transient int curUnit;
	
	/** Control word */
	protected transient int control = 8192;
			
	DescriptionReader descriptionReader;
	
	int level = 0;
	
	static final String zeroString = "0";
	
	
	/**
	 * Create empty meta data
	 */ 
	public AcpMetaData() {
		description = new ArrayList();
	}

	/**
	 * Create empty meta data
	 */ 
	AcpMetaData(int size) {
		description = new ArrayList(size);	
	}
		
	/**
	 * Create meta data populated by the entries taken from the class or object.
	 * @param base either a class, an array of classes or an object.
	 * A {@link List} is described entry by entry, an array by its component type.
	 * {@link Map} and {@link Set} objects are not supported.
	 * @see #fill(AcpMetaData, Object) 
	 * @see #iterator()
	 */
	public void fill(Object base) {
		fill(this, base);
	}
		
	/**
	 * Create meta data populated by the entries taken from the class or object.
	 * @param md meta data that represents a class
	 * @param base either a class, an array of classes or an object.
	 * A {@link List} is described entry by entry, an array by its component type.
	 * {@link Map} and {@link Set} objects are not supported.
	 * @see #fill(Object) 
	 * @see #iterator()
	 */	
	public void fill(AcpMetaData md, Object base) {
		clear();
		/* Class is passed */
		if (base instanceof Class[] || base instanceof Class)
		{
			if (dataClass == null)
				dataClass = AbstractAcpRecord.class.getName();
			describeClass(md, base);
		}
		else if (AbstractAcpRecord.isValue(base))
		{ /* single value */
			AcpDataDescription dd = new AcpDataDescription(); 
			dataClass = base.getClass().getName();
			dd.setType(dataClass);
			dd.name = zeroString;
			addDescription(dd);
		}
		else if ( ! describeObject(md, base) ) {
			/* single value */
			AcpDataDescription dd = new AcpDataDescription(); 
			dataClass = base.getClass().getName();
			dd.setType(dataClass);
			dd.name = zeroString;
			addDescription(dd);
		}						
	}
	
	/**
	 * Create meta data populate by the entries taken from the bean..
	 * @param obj Java bean.
	 * @exception IllegalArgumentException 
	 */
	void fillBean(Object obj) {
		describeBean(this, obj);
	}
	
	/**
	 * Get entries names  traversing data description.
	 * @return iterator of entries names.
	 * Names of embedded entries are joined to their parent names with '.'.
	 */
	public Iterator iterator() {
		LinkedList lst = new LinkedList();
		names(lst, this, "");
		return lst.iterator();
	}
	
	private void names(List lst, AcpMetaData md, String base) {
		int sz, i, baseSize=0;
		AcpDataDescription dd;
		StringBuffer sb;
		
		sz = md.size();
		
		sb = new StringBuffer(base);
		if( sb.length()>0 ) {
			sb.append('.');
			baseSize = sb.length();
		}
			
		for(i=0; i<sz; i++) {
			dd = md.get(i);
			sb.append(dd.getName());
			Object e = dd.getType();
			if ( e != null && e instanceof AcpMetaData )
				names(lst, (AcpMetaData)e, sb.toString());
			else
				lst.add(sb.toString());
			sb.setLength(baseSize);	
		}		
	}

	/**
	 * Returns total number of entries taking into account
	 * embedded meta data entries.
	 * returns int the number of entries.
	 */
	public int getTotalSize() {
		int sz, i, total=0;
		
		sz = size();
		
		for(i=0; i<sz; i++) {
			Object embed = getDataType(i);
			if ( embed instanceof AcpMetaData )
				total += ((AcpMetaData)embed).getTotalSize();
			else
				total++;	
		}		
		
		return total;
	}
	
	
	boolean describeClass(AcpMetaData md, Object clsObj) {
		Class base, cls[];
		AcpDataDescription dd;
		AcpMetaData embeded;
		boolean one=false;
		
		cls = null;
		
		if ( clsObj instanceof Class ) {
			cls = new Class[1];
			cls[0] = (Class)clsObj;
			one = true;
			md.dataClass = cls[0].getName();
		}
		else
			cls = (Class[])clsObj;
		
		for(int i=0; i<cls.length; i++) {
			/* Value ? */
			if ( AbstractAcpRecord.isValue(cls[i]) ) {
				if (one)
					return false;
				dd = new AcpDataDescription();
				dd.setType(cls[i].getName());
				dd.name = Integer.toString(i);
				md.addDescription(dd);
				continue;
			}
			/* Collection ?  */
			else if ( Collection.class.isAssignableFrom(cls[i]) || Map.class.isAssignableFrom(cls[i]) ) 
			{
				dd = new AcpDataDescription();
				if ( one ) {
					dd = new AcpDataDescription(); 
					dd.name = zeroString;
					dd.setType("java.lang.Object");
					md.addDescription(dd);
				}
				else {
					embeded = new AcpMetaData();
					dd.setType(embeded);
					dd.name = Integer.toString(i);
					md.addDescription(dd);
					embeded.dataClass = cls[i].getName();
				}
			}
			/* Array ? */
			else if (cls[i].isArray()) {
				base = cls[i].getComponentType();
				if ( AbstractAcpRecord.isValue(base) || base.getName().equals("java.lang.Object")) {
					if ( one )
						return false;
					dd = new AcpDataDescription();
					dd.name = Integer.toString(i);
					dd.setType(cls[i].getName());
					md.addDescription(dd);
					continue;
				}
				else if ( one ) {
					embeded = new AcpMetaData();
					dd = new AcpDataDescription();
					dd.name = Integer.toString(i);
					md.addDescription(dd);
					if (describeClass(embeded, base))
						dd.setType(embeded);
					else
						dd.setType(base.getName() );
				}
				else
				{
					embeded = new AcpMetaData();
					dd = new AcpDataDescription();
					dd.name = Integer.toString(i);
					md.addDescription(dd);
					if (describeClass(embeded, cls[i]) )
						dd.setType(embeded);
					else
						dd.setType(base.getName() );									
				}
			}
			else { /* Bean  - class */
				if ( one ) {
					if ( cls.length==1 && cls[i].getName().equals("java.lang.Object")) {
						return false;
					}
					if ( ! describeBean(md, cls[i]) ) {
						throw new IllegalArgumentException(cls[i].getName()); 
					}
				}
				else
				{
					embeded = new AcpMetaData();
					dd = new AcpDataDescription();
					dd.name = Integer.toString(i);
					describeClass(embeded, cls[i]);
					dd.setType(embeded);
					md.addDescription(dd);
				}	
			}		
		}
		return true;		
	}
		
	boolean describeObject(AcpMetaData md, Object obj) {
		List lst;
		int sz, i;
		Object o;
		AcpDataDescription dd;
		AcpMetaData embeded;
		
		md.dataClass = obj.getClass().getName();
		/* Collection ?  */
		if (obj instanceof List) {
			lst = (List)obj;
			sz = lst.size();
			for(i=0; i<sz; i++) {
				dd = new AcpDataDescription(); 
				o = lst.get(i);
				if ( o==null )
					throw new IllegalArgumentException("Object arrays not supported.");
				if ( AbstractAcpRecord.isValue(o) )
					dd.setType(o.getClass().getName());
				else {
					embeded = new AcpMetaData();
					if ( describeObject(embeded, o) )
						dd.setType(embeded);
					else
						dd.setType(o.getClass().getName());
				}	
					
				dd.name = Integer.toString(i);
				md.addDescription(dd);
			}
			return true;	
		}
		if (obj instanceof Map || obj instanceof Set)
			throw new IllegalArgumentException("Unsupported:" + obj.getClass().getName());
		/* Array ? */
		else if (obj.getClass().isArray()) {
			dd = new AcpDataDescription(); 
			Class base = obj.getClass().getComponentType();
			if( AbstractAcpRecord.isValue(base) )
				return false;
			else if ( base.equals(Object.class) ) {
				sz = Array.getLength(obj);
				for(i=0; i<sz; i++) {
					try {
						dd = new AcpDataDescription();
						dd.name = Integer.toString(i);
						Object item;
						item = Array.get(obj, i); 
						if ( AbstractAcpRecord.isValue(item) ) {
							/* value items are typed but not added */
							dd.setType(item);
							continue;
						}
						embeded = new AcpMetaData();
						dd.setType(embeded);
						describeObject(embeded, Array.get(obj, i));
					}
					catch (NullPointerException npx) {
						npx.printStackTrace();
						throw new IllegalArgumentException("Object arrays not supported.");		
					}
					md.addDescription(dd);
				}	
			}
			else
			{
				embeded = new AcpMetaData();
				dd.name = zeroString;
				if ( describeClass(embeded, base) )
					dd.setType(embeded);
				else
					dd.setType(base.getName() );	
				md.addDescription(dd);								
			}
			
			return true;
		}
		else { /* Bean */
			if ( ! describeBean(md, obj)) {
				throw new IllegalArgumentException(obj.getClass().getName());
			}
		}
		
		return true;
	}

	boolean describeBean(AcpMetaData md, Object obj) {
		ObjectProperty []pd;
		String prop;
		int i;
		boolean classType=false;

		try {
			Class objClass = null;
			if ( obj instanceof Class ) {
				objClass = (Class)obj;
				classType = true;
			}
			else
				objClass = obj.getClass();
					
			pd = ObjectInfo.getObjectInfo(objClass).getObjectProperties();
			for(i=0; i< pd.length; i++) {
				prop = pd[i].getName();
				Object o;
				try {
					AcpDataDescription dd = new AcpDataDescription();
					dd.readMethod  = pd[i].getReadMethod();
					dd.writeMethod  = pd[i].getWriteMethod();
					Class ret = pd[i].getType();
					o = null;
					if ( ! classType ) {
						o = dd.readMethod.invoke(obj, (Object[]) null); 
						if (o!=null)
							ret = o.getClass();
					}
					
					if (AbstractAcpRecord.isValue(ret))
						dd.setType(ret.getName());
					else if (o == null) { //type only
						AcpMetaData embeded = new AcpMetaData();
						if (describeClass(embeded, ret))
							dd.setType(embeded);
						else
							dd.setType(ret.getName());
					}
					else { //type and value
						AcpMetaData embeded = new AcpMetaData();
						if ( describeObject(embeded, o))
							dd.setType(embeded);
						else
							dd.setType(o.getClass().getName());
					}		
					dd.name = prop;
					md.addDescription(dd);
				} catch (IllegalAccessException eee) { /* Ignore */ }
			}
		}
		catch (AccessControlException ee) { throw ee; }
		catch (Exception ee) { 
			ee.printStackTrace();
			throw new IllegalArgumentException(ee.toString());
		}
		if (md.size()==0)
			return false;
			
		return true;
	}
		
	
	static String getJavaType(short t) {
		for(int i=0; JAVA_TYPES[i]!=null; i++) {
			if ( ACP_TYPES[i] == t )
				return JAVA_TYPES[i];
		} 
		return JAVA_TYPES[7];
	}
	
	/**
	 * Clone meta data.
	 * @return Object clon.
	 */
	public Object clone() {
		AcpMetaData md;
		
		md = new AcpMetaData();
		try { md.name = new String(name); } 
		catch (NullPointerException npx) { }
		try { md.dataClass = new String(dataClass); } 
		catch (NullPointerException npx) { }
	
		md.description = (ArrayList)description.clone();
		
		return md;
	}
	
	
	short getAcpDataType(int i) {
		AcpDataDescription dd;
		dd = (AcpDataDescription)description.get(i);

		try { return dd.acpType; }
		catch (NullPointerException npx) { return -1; }
	}
		
	/**
	 * Set name of this object
	 * @param n - name of this object
	 */
	public void setName(String n) {
		name = n;
	}
	
	/**
	 * Get name of this object
	 * @return n - name of this object
	 */
	public String getName() {
		return name;
	}
	/**
	 * Searches for the specified object and returns the index of the first occurrence.
	 * @param o the object to look for
	 * @return index of the first occurrence, -1 - not found
	 */
	public int indexOf(Object o) {
		try {
			String name = (String)o;
			String dn;
			int l = description.size();
			for(int i=0; i<l; i++) {
				dn = getDataName(i);
				if (dn!=null && name.equals(dn))
					return i;
			}
			return -1;
		}
		catch (ClassCastException e) {
			return -1;
		}
	}
	
	/**
	 * Set the name of the i-th entry to the specified value.
	 * @param i the name will be associated with the entry
	 * @param name name to be set
	 */
	public void setDataName(int i, String name) {
		AcpDataDescription dd = null;
		if(name!=null && name.indexOf(' ')!=-1)
			throw new IllegalArgumentException(name);		
		int sz = description.size();
		if ( i>=sz ) {
			dd = new AcpDataDescription();
			if ( name != null )
				dd.name = new String(name);
			for(int j=sz; j<i; j++)
				description.add(null);
			description.add(dd);
		}
		else {	
			dd = (AcpDataDescription)description.get(i);
			if (dd==null) {
				dd = new AcpDataDescription();
				description.set(i, dd);
			}
			if ( name != null )
				dd.name = new String(name);
			else dd.name = null;
		}	
	}

	/**
	 * Get the name of the i-th entry.
	 * @param i the name-entry number
	 * @return the name
	 */
	public String getDataName(int i) {
		AcpDataDescription dd;
		dd = (AcpDataDescription)description.get(i);
		try { return dd.name; }
		catch (NullPointerException npx) { return null; }
	}

	AcpDataDescription get(int i) {
		return (AcpDataDescription)description.get(i);
	}


	/**
	 * Set the type of the i-th entry to the specified value.
	 * @param i the type of entry will be associated with the entry
	 * @param type data type code, passed on as a {@link Character}.
	 * @see #setDataType(int, Object)
	 */
	public void setDataType(int i, short type) {
		setDataType(i, new Character((char)type));
	}
	
	/**
	 * Set the type of the i-th entry to the specified value.
	 * @param i the type of entry will be associated with the entry
	 * @param type data type, 
	 * 	type should be a java valid type name like "java.lang.Float". 
	 * 	Otherwise a class or object is described into a new {@link AcpMetaData}.
	 * @see #fill(Object)
	 */
	public void setDataType(int i, Object type) {
		AcpDataDescription dd = null;
		Object dataType = null;
		if ( type instanceof String ) {
			dataType = (String)type;
			if ( !AbstractAcpRecord.isValue((String)dataType))
				dataType = "java.lang.String";
		}
		else if ( type instanceof AcpMetaData )
			dataType = (AcpMetaData)type;
		else if ( AbstractAcpRecord.isValue(type) )
			dataType = type.getClass().getName();			
		else {
			dataType = new AcpMetaData();
			try { describeClass((AcpMetaData)dataType, type); }
			catch(ClassCastException xxx) {
				describeObject((AcpMetaData)dataType, type);
			}
		}
		int sz = description.size();
		if ( sz>i) {
			dd = (AcpDataDescription)description.get(i);
			if (dd==null) {
				dd = new AcpDataDescription();
				description.set(i, dd);
			}
			dd.setType(dataType);	
		}
		else {
			dd = new AcpDataDescription();
			dd.setType(dataType);	
			for(int j=sz; j<i; j++)
				description.add(null);
			description.add(dd);
		}		


	}

	/**
	 * Get the data type of the i-th entry
	 * @param i index of entry
	 * @return the type name
	 */
	public Object getDataType(int i) {
		AcpDataDescription dd = (AcpDataDescription)description.get(i);
		if ( dd!=null )
			return dd.type;
		return null; 
	}
	
	/**
	 * Set the attributes of the i-th entry.
	 * @param i index of entry
	 * @param attr is an properties object
	 * @see zenvizo.connector.AcpMetaData 
	 */
	public void setDataAttributes(int i, Properties attr ) {
		AcpDataDescription dd = null;
		int sz = description.size();
		if (sz>i ) {
			dd = (AcpDataDescription)description.get(i);
			if (dd==null) {
				dd = new AcpDataDescription();
				description.set(i, dd);
			}
			dd.attributes = attr;
		}
		else {
			dd = new AcpDataDescription();
			dd.attributes = attr;
			for(int j=sz; j<i; j++)
				description.add(null);
			description.add(dd);
		}
	}

	/**
	 * Get the attributes of the i-th entry.
	 * @param i index of entry
	 * @return properties that contain attributes
	 * @see zenvizo.connector.AcpMetaData
	 */
	public Properties getDataAttributes(int i) {		
		AcpDataDescription dd = (AcpDataDescription)description.get(i);
		if ( dd!=null )
			return dd.attributes;
		return null; 	
	}
	
	/**
	 * Set the size of the i-th entry.
	 * Maximum size of entry is required by C programs 
	 * during the data mapping.
	 * @param i index of entry
	 * @param size maximum size.
	 */
	public void setDataSize(int i, int size) {
		AcpDataDescription dd = null;
		int sz = description.size();
		if (sz>i ) {
			dd = (AcpDataDescription)description.get(i);
			if (dd==null) {
				dd = new AcpDataDescription();
				description.set(i, dd);
			}			
			dd.maxSize = size;
		}
		else {
			dd = new AcpDataDescription();
			dd.maxSize = size;
			for(int j=sz; j<i; j++)
				description.add(null);
			description.add(dd);
		}
		
	}

	/**
	 * Get the maximum size of the i-th entry.
	 * @param i index of entry
	 * @return maximum size
	 */
	public int getDataSize(int i) {	
		AcpDataDescription dd = (AcpDataDescription)description.get(i);
		if ( dd!=null )
			return dd.maxSize;	
		return -1;
	}
	
	/**
	 * Set the write method for the object described by this {@link AcpMetaData}.
	 * @param i index of data entry
	 * @param m write method associated with the entry
	 * @see #getWriteMethod(int)
	 */
	void setWriteMethod(int i, Method m) {
		AcpDataDescription dd = null;
		
		try {
			dd = (AcpDataDescription)description.get(i);
			dd.writeMethod = m;
		}
		catch (IndexOutOfBoundsException x) {
			dd = new AcpDataDescription();
			dd.writeMethod = m;	
			int sz = description.size();
			for(int j=sz; j<i; j++)
				description.add(null);
			description.add(dd);
		}	
	}

	Method getWriteMethod(int i) {
		AcpDataDescription dd = (AcpDataDescription)description.get(i);
		try { return dd.writeMethod; }
		catch (NullPointerException e) {
			return null;
		}
	}
	
	/**
	 * Set the index of the i-th entry, to the specified name and data type.
	 * @param indx the name will be associated with the entry
	 * @param name name to be set
	 * @param type data type
	 * @see #setDataName(int, String)
	 * @see #setDataType(int, Object)
	 */
	public void setAcpDataDescription(int indx, String name, Object type) {
		setDataName(indx, name);
		setDataType(indx, type);		
	}

	/**
	 * Set the index of the i-th entry, to the specified name and data type.
	 * @param indx the name will be associated with the entry
	 * @param name name to be set
	 * @param type data type
	 * @see #setDataName(int, String)
	 * @see #setDataType(int, Object)
	 */
	public void setAcpDataDescription(int indx, String name, Object type, int size, Properties attr) {
		setDataName(indx, name);
		setDataType(indx, type);
		setDataAttributes(indx, attr);
		setDataSize(indx, size);
	}

	/**
	 * Returns the number of entries in this meta data description.
	 * @return the number of entries in this meta data description.
	 */
	public int size() {
		return description.size();
	}
	
	int getUnits() {
		return units;
	}

	void read(InputStream in, int un, int ctrl) throws IOException {
		units = un;
		control = ctrl;
		
		sessionId = null;
		clear();
		
		descriptionReader = new DescriptionReader((DataInputStream)in);
		
		if( traceLevel>0 && traceWriter != null	) {
			descriptionReader.setTraceWriter(traceWriter);
			descriptionReader.setTraceLevel(traceLevel);
			traceWriter.println("\t<meta-data>");
			traceWriter.flush();
		}
		
		if ((control & 0x2000)== 8192) {
			readJavaContent(this);
		}
		else
		{	 
			readPlainContent(this);
		}
		
		if ( dataClass==null)
			dataClass = AbstractAcpRecord.class.getName(); 
		
		if( traceLevel>0 && traceWriter != null	) {
			traceWriter.println("\t</meta-data>");
			traceWriter.flush();
		}
		
	}
	
	void readPlainContent(AcpMetaData md) throws IOException 
	{
		while(curUnit<units) {
			int j, nit;
			AcpDataDescription dd = new AcpDataDescription();
			nit = descriptionReader.readAcpDataDescription(dd);
			curUnit += nit;
			for(j=0; JAVA_TYPES[j]!=null; j++) {
				if ( ACP_TYPES[j] == dd.acpType ) {
					dd.type = JAVA_TYPES[j];
					break;
				}
			}	
			if ( nit==3 )
				md.addDescription(dd);
			else
				sessionId =	descriptionReader.sessionId;	
		}
	}
	
	void readJavaContent(AcpMetaData md) throws IOException 
	{
		AcpMetaData embeded;
		AcpDataDescription desc;
		int dir;
				
		boolean initial = md==this; 
		while ( curUnit<units ) {
			desc = descriptionReader.read();
			curUnit += descriptionReader.getUnits();
			if ( descriptionReader.sessionId != null )
				sessionId = descriptionReader.sessionId;
			if( desc != null ) {
				if ( this == md && descriptionReader.isFirstLevel() ) {	
					if ( desc.type instanceof String ) {
						dataClass = (String)desc.type;
						md.addDescription(desc);
					}
					else {
						dataClass = ((AcpMetaData)desc.type).dataClass;
						description = ((AcpMetaData)desc.type).description;
					}	
				}
				else md.addDescription(desc);			
			}			
			dir = descriptionReader.getDirection();
			/* -1 leaves an embedded level, 1 enters one */
			if (dir == -1) {
				level--;
				if ( initial )
					continue;
				break;
			}
			else if ( dir == 1 ) {
				level++;
				embeded = (AcpMetaData)desc.type;
				readJavaContent(embeded);
			}
		}
	}



	
	void write(OutputStream out) throws IOException {		
		if ( ! dataClass.equals(AbstractAcpRecord.class.getName())) {
			StringBuffer sb;
			sb = new StringBuffer("(");
			sb.append(dataClass).append(")- ");
			units = writeContent((DataOutputStream)out, sb.toString());		
		}
		else
			units = writeContent((DataOutputStream)out, ""); 
	}

	/**
	 * Write meta data.
	 * @param out data output stream
	 * @param base base name used for embedded namespace
	 * @return units number of units written
	 * @throws IOException when write operation is rejected
	 */
	int writeContent(DataOutputStream out, String base) throws IOException {
		int i, sz, nit=0;
		AcpDataDescription dd;
		AcpMetaData embeded;
		StringBuffer sb;
		int l, maxSize, baseLen;
		short dataType;
		String name, attr;
		
		name=null;
		 
		maxSize=-1;		
		dataType = 'C';	
		attr = "0"; 	
		
		sb = new StringBuffer(base);
		baseLen = sb.length();
		sz = size();

		if( traceLevel>0 ) {
			traceWriter.println("\t<meta-data>\n");
			traceWriter.println("\t\t<items>"+sz+"</items>");
			traceWriter.flush();
		}
		
		for(i=0; i<sz; i++) {
			 dd = (AcpDataDescription)description.get(i);
			 if ( dd == null ) {
			 	throw new IllegalArgumentException("Ambiguous type in:" + dataClass + "(" + i + ")");
			 }
			if ( dd.type == null ) {
				throw new IllegalArgumentException("Ambiguous type in:" + dataClass + "(" + i + ")");
			}
			if ( dd.type instanceof String ) {	
				if ((control & 0x2000)== 8192 ) {
					sb.append('(').append((String)dd.type).append(')');
				}
				
				sb.append(dd.name);
				name = sb.toString();
				sb.setLength(baseLen);
				dataType = dd.acpType;
				maxSize = dd.maxSize;
									
				boolean odd=false;
				if( traceLevel>0 ) {
					traceWriter.println("\t\t<entry type="+(char)dataType+" max-size="+maxSize+" name="+name+">");
					traceWriter.flush();
				}
				if ( out==null )
					nit+=3;
				else {
					int delta = 1;
					odd = false; 
					l = name.length();
					
					if ((l%2)==0) { 
						odd=true; 
						dataType |= 0x200;
						delta = 2; 
					}
					out.writeShort(l+delta);
					out.writeShort(dataType);
					out.write(name.getBytes(), 0, l);
					out.write(PAD, 0, delta);

					
					delta = 1;
					odd = false; 
					dataType = (short)'I';	
					String ss = Integer.toString (maxSize);
					l = ss.length(); 
					if ((l%2)==0) { 
						odd=true; 
						dataType |= 0x200;
						delta = 2; 
					}
					out.writeShort(l+delta);
					out.writeShort(dataType);
					out.write(ss.getBytes(), 0, l);
					out.write(PAD, 0, delta);

					
					delta = 1;
					odd = false; 
					dataType = (short)'C';
					if ( attr==null )
						attr = "0";
					l = attr.length(); 
					if ((l%2)==0) { 
						odd=true; 
						dataType |= 0x200;
						delta = 2; 
					}
					out.writeShort(l+delta);
					out.writeShort(dataType);
					out.write(attr.getBytes(), 0, l);
					out.write(PAD, 0, delta);
					
					nit+=3;
				}
			}
			/* Embeded */
			else if ( dd.type instanceof AcpMetaData ) {
				embeded = (AcpMetaData)dd.type;
				if ((control & 0x2000)== 8192 ) {
					sb.append('(').append(embeded.dataClass).append(')');
				}
				sb.append(dd.name).append(' ');
				name = sb.toString();
				sb.setLength(baseLen);
				embeded.setTraceLevel(traceLevel);
				embeded.setTraceWriter(traceWriter);
				nit +=  embeded.writeContent(out, name); 
			}
			else {
				throw new IllegalArgumentException("Bad type class:"+dd.type.getClass().getName());
			}
		}

		if( traceLevel>0 ) {
			traceWriter.println("\t</meta-data>");
			traceWriter.flush();
		}
		
		return nit;
	}
	
	public String getDataClass() {
		return dataClass; 
	}
	
	public boolean equals(Object obj) {
		if( obj!=null && obj instanceof AcpMetaData ) {
			AcpMetaData md = (AcpMetaData)obj;
			if (md.size()!=size())
				return false;
			if ( md.dataClass == null ? dataClass != null : !md.dataClass.equals(dataClass) )
				return false;
			return md.description == null ? description == null :  md.description.equals(description); 		
		}
		return false;
	}
	
	public void clear() {
		dataClass = null;
		curUnit = 0;
		description.clear();
	}
	
	private void addDescription(AcpDataDescription dd) {
		if (dataClass!=null) {
		}
		description.add(dd);
	}
	
	void setTraceLevel(int l) {
		traceLevel = l;
	}
	
	void setTraceWriter(PrintWriter pw) {
		traceWriter = pw;
	}

	public String toString() {
		return super.toString();
	}

}

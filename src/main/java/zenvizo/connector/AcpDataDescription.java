/*
 * Describes one data field (name, type, attributes, reflective accessors) and derives a numeric
 * type code and maximum value size from a type name. setType looks the name up in
 * AbstractAcpRecord's shared table. clone and equals work on name, type and attributes.
 */
package zenvizo.connector;

import java.lang.reflect.Method;
import java.util.Properties;

class AcpDataDescription implements AcpProtocol, Cloneable
{
	/**
	 * Length of "-9223372036854775808", i.e. 20, the longest decimal text of any long.
	 */
	static final int maxLongSize = Long.toString(Long.MIN_VALUE).length();
	
	String name;
	Object type;
	short acpType;
	int maxSize=-1;
	Properties attributes;
	Method writeMethod;
	Method readMethod;
	
	public AcpDataDescription(){}
	
	public String getName(){return name;}
	public Object getType(){return type;}
	public Method getWriteMethod(){return writeMethod;}
	
	public void setType(Object t){
		type = t;
		try
		{
			// A non-String type or a name absent from the table throws here, so acpType falls back
			// to 63 and maxSize becomes 32767.
			String st =  (String)t;
			acpType = ((Short)AbstractAcpRecord.finalVals.get(st)).shortValue();
		}
		catch (Exception x) { acpType = 63; /* unknown type name */ }

		// maximum value size per ACP type
		switch (acpType){
		case 69:
		case 70:
			maxSize = 10;
			break;
		case 73:
			maxSize = maxLongSize;
			break;
		case 82:
			maxSize = 32;
			break;
		default:
			maxSize=32767;
		}
		}

	public Object clone() {
		AcpDataDescription d = new AcpDataDescription();

		try { d.name = new String(name); } catch (NullPointerException e) {}

		try
		{
			if (type instanceof AcpMetaData) {
				d.type = ((AcpMetaData)type).clone();
			}
			else
			{
				d.type = type;
			}
		}
		catch (NullPointerException e) {}

		try { d.attributes = (Properties)attributes.clone(); } catch (NullPointerException e) {}

		d.acpType = acpType;
		return d;
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null) return false;
		try
		{
			AcpDataDescription dd = (AcpDataDescription)obj;
			// Null-safe field comparison; acpType and maxSize are ignored.
			if ((dd.name==null?name!=null:!dd.name.equals(name))
				||(dd.type==null?type!=null:!dd.type.equals(type))
				||(dd.attributes==null?attributes!=null:!dd.attributes.equals(attributes))) return false;
			return true;
		}
		catch (ClassCastException e) {return false;}
	}
}

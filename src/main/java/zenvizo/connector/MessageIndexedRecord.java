package zenvizo.connector;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;

/**
* MessageIndexedRecord can represent a message as an ArrayList or a Record 
* (only if metaData is defined for the record) 
* A field is a simple-data-element (String), a complex-data-element 
* (MessageIndexedRecord) or a primitiveData
* A primitiveData is any data that can be represented as a String.
*
* Indexed and mapped records
*
* The structures of MessageIndexedRecord and MessageMappedRecord are defined
* by a metaData.
* With a mappedRecord, data are accessible by their names.
*/

//A message may contains complexData, which contain an array, which contain an 
//array, which contain complexData... no limit (except stack size).

public class MessageIndexedRecord extends ArrayList implements MsgIndexedRecord, 
MessageRecordBuilder, Cloneable, Serializable
{
static final long serialVersionUID = -5672346710527064232L ;

/**
* The name of the record, mapped to its metaData
*/
String recordName ;

/**
* Short description of the record
*/
String recordShortDescription ;

/**
* Raw data (byte[], XML String, ...)
*/
Object rawData ;

/**
* The metaData describes the structure of the record, contains the field
*  descriptions
*/
MessageMetaData metaData ;

/**
* Line separator
*/
String newLine = System.getProperty("line.separator") ;


/**
* Constructor
*/
protected MessageIndexedRecord()
{
	metaData = new MessageMetaData() ;
} 

/**
* Create a new MessageIndexedRecord
* @return MessageIndexedRecord new MessageIndexedRecord
*/
public MsgIndexedRecord newMsgIndexed()
{
	return new MessageIndexedRecord() ;
}

/**
* Create a new MessageMappedRecord
* @return MessageMappedRecord new MessageMappedRecord
*/
public MsgMappedRecord newMsgMapped()
{
	return new MessageMappedRecord() ;
}

/**
* Create a new XMlIndexedRecord
* @return XMLIndexedRecord new XMLIndexedRecord
*/
public XmlIndexedRecord newXmlIndexed()
{
	return new XMLIndexedRecord() ;
}

/**
* Create a new XMlMappedRecord
* @return XMLMappedRecord new XMLMappedRecord
*/
public XmlMappedRecord newXmlMapped()
{
	return new XMLMappedRecord() ;
}

/**
* Create a new PropertyIndexedRecord
* @return PropertyIndexedRecord new PropertyIndexedRecord
*/
public PropertyIndexedRecord newPropertyIndexed()
{
	return new PropertyIndexedRecordImpl() ;
}

/**
* Create a new PropertyMappedRecord
* @return PropertyMappedRecord new PropertyMappedRecordImpl
*/
public PropertyMappedRecord newPropertyMapped()
{
	return new PropertyMappedRecordImpl() ;
}


/**
* Set raw data
* @param r Raw data
*/
public void setRaw(Object r)
{
	rawData = r ;
}

/**
* Return raw data
* @return Raw data
*/
public Object getRaw()
{
	return rawData ;
}

/**
* Return raw data
* @return Raw data
*/
public Object getRawData()
{
	return rawData ;
}

/**
* Update the content of the record at the specified <i>field</i> position.
* @param index int  index position
* @param element Object new value to store in the MessageIndexedRecord 
* @return Object previous value of this element
* @exception IndexOutOfBoundsException - if the index is out of range (index <
* 0 || index >= size()).
*/
public Object set(int index, Object element)
{
	Object o = get(index) ;
	super.set(index, element) ;
	return o ;
}

/**
* Clone a MessageIndexedRecord
* @return Object MessageIndexedRecord
*/
public Object clone()
{
	MessageIndexedRecord ob = new MessageIndexedRecord() ;
	ob.setRecordName(getRecordName()) ;
	ob.setRecordShortDescription(getRecordShortDescription()) ;
	try
	{
	ob.setMetaData((MessageMetaData)getMetaData().clone()) ;
	}
	catch(NullPointerException ex) {}
	ob.addAll(this) ;
	return ob ;
}

/**
* Clone a MessageIndexedRecord with all sub-record
* @return MessageIndexedRecord cloned record
*/
MessageIndexedRecord realClone()
{
	MessageIndexedRecord ob = new MessageIndexedRecord() ;
	ob.setRecordName(getRecordName()) ;
	ob.setRecordShortDescription(getRecordShortDescription()) ;
	try
	{
	ob.setMetaData((MessageMetaData)getMetaData().clone()) ;
	}
	catch(NullPointerException ex) {}
	for(int i=0;i<size();i++)
	{
		Object o = get(i) ;
		if(o instanceof MessageIndexedRecord)
			ob.add(((MessageIndexedRecord)o).realClone()) ;
		else
			ob.add(o) ;
	}
	return ob ;
}

/** 
* Return the hash code for the underlying <i>indexed record</i>.
* @return the hash code for the indexed record
*/
public int hashCode()
{
	return super.hashCode() ;
}

/**
* Compare the specified object with this <i>indexed record</i>.
* @param obj the specified object
* @return true if the specified object is equal to the record, false if not.
*/
public boolean equals(Object obj)
{
	return super.equals(obj) ;
}

/**
* Get the name of this MessageIndexedRecord
* @return String record name
*/
public String getRecordName()
{
	return recordName ;
}

/**
* Set the name of this MessageIndexedRecord
* @param s String record name
*/
public void setRecordName(String s)
{
	try
	{
	recordName = new String(s) ;
	}catch(NullPointerException x){}
}

/**
* Set the short description for this MessageIndexedRecord
* @param s String short description
*/
public void setRecordShortDescription(String s)
{
	try
	{
	recordShortDescription = new String(s) ;
	}catch(NullPointerException x){}
}

/**
* Get the short description for this MessageIndexedRecord
* @return String short description
*/
public String getRecordShortDescription()
{
	return recordShortDescription ;
}

/**
* Remove all items from this MessageIndexedRecord
*/
public void clear()
{
	super.clear() ;
	try
	{
	metaData.clear() ;
	}
	catch(NullPointerException nex){}
}

/**
* Remove all values from this MessageIndexedRecord
*/
protected void clearValues()
{
	for(int i=0;i<size();i++)
	{
		if(get(i) instanceof MessageIndexedRecord)
			((MessageIndexedRecord)get(i)).clearValues() ;
		else
			set(i,null) ;
	}
}

/**
* Fill a MessageIndexedRecord with values from another MessageIndexedRecord
* @param MessageIndexedRecord o
*/
void fill(MessageIndexedRecord o)
{
	super.clear() ;
	addAll(o) ;
	setRecordName(o.getRecordName()) ;
	setRecordShortDescription(o.getRecordShortDescription()) ;
	try
	{
	setMetaData((MessageMetaData)o.getMetaData().clone()) ;
	}
	catch(NullPointerException ex) {}
}

/**
* Set metaData
* @param MessageMetaData md
*/
public void setMetaData(MessageMetaData md)
{
	metaData = md ;
}

/**
* Get metaData
* @return MessageMetaData
*/
public MsgMetaData getMetaData()
{
	return metaData ;
}

/**
* Does this MessageIndexedRecord have metadata ?
* @return boolean - true, if the record has metadata associated
*/
public boolean hasMetaData()
{
	if((metaData == null) || metaData.isEmpty())
		return false ;
	return true ;
}


/**
* Return a String representation of this MessageIndexedRecord
* @return String display
*/
public String toString()
{
	return toString("") ;
}

/**
* Return a String representation of this MessageIndexedRecord using DOM-like
*  XML format
* @param prompt String init position
* @return String display
*/
String toString(String prompt)
{
	StringBuffer sb = new StringBuffer(prompt) ;
	sb.append("<MessageIndexedRecord recordName=\"").append(recordName)
	  .append("\">").append(newLine) ;
	if(recordShortDescription != null)
		sb.append(prompt).append("  <recordShortDescription>")
		  .append(recordShortDescription).append("</recordShortDescription>")
		  .append(newLine) ;
	if(rawData != null)
	{
		sb.append(prompt).append("  <rawData>") ;
		if(rawData.getClass().isArray())
		{
			// Array access also covers primitive arrays such as byte[]
			int len = Array.getLength(rawData) ;
			for(int i=0;i<len;i++)
			sb.append("[").append(Array.get(rawData, i)).append("]") ;
		}
		else
			sb.append(rawData) ;
		sb.append("</rawData>").append(newLine) ;
	}
	if(metaData != null)
	{
		sb.append(prompt).append("  <recognizeFields>")
		  .append(metaData.recognizeFields).append("</recognizeFields>")
		  .append(newLine) ;
		if(metaData.key != null)
			sb.append(prompt).append("  <key>").append(metaData.key)
			  .append("</key>").append(newLine) ;
		// type 1: fixed length, type 2: separator used
		if(metaData.type == 1)
			sb.append(prompt).append("  <type>FIXED_LENGTH</type>")
			  .append(newLine) ;
		else if(metaData.type == 2)
			sb.append(prompt).append("  <type>SEPARATOR_USED</type>")
			  .append(newLine) ;
		else
			sb.append(prompt).append("  <type>unknown</type>").append(newLine) ;
		if(metaData.extractor != null)
			sb.append(prompt).append("  <extractor>")
			  .append(metaData.extractor).append("</extractor>")
			  .append(newLine) ;
		if(metaData.formatter != null)
			sb.append(prompt).append("  <formatter>")
			  .append(metaData.formatter).append("</formatter>")
			  .append(newLine) ;
		if(metaData.characterSetMap != null)
			sb.append(prompt).append("  <characterSetMap>")
			  .append(metaData.characterSetMap).append("</characterSetMap>")
			  .append(newLine) ;
		if(metaData.validator != null)
			sb.append(prompt).append("  <validator>").append(metaData.validator)
			  .append("</validator>").append(newLine) ;
		if((metaData.type == 2)&&
				(metaData.separator != null))
		{
			sb.append(prompt).append("  <separator> ") ;
			for(int i=0;i<metaData.separator.length;i++)
			{
				String sep = metaData.separator[i] ;
				if("&".equals(sep))
					sep = "&amp;" ;
				sb.append("'").append(sep).append("' ") ;
			}
			sb.append("</separator>").append(newLine) ;
		}
		if((metaData.type == 2)&&
				(metaData.repetitor != null))
			sb.append(prompt).append("  <repetitor>")
			  .append(metaData.repetitor).append("</repetitor>")
			  .append(newLine) ;
		if((metaData.type == 2)&&
				(metaData.escape != null))
			sb.append(prompt).append("  <escape>").append(metaData.escape)
			  .append("</escape>").append(newLine) ;
		if((metaData.type == 2)&&
				(metaData.quote != null))
			sb.append(prompt).append("  <quote>").append(metaData.quote)
			  .append("</quote>").append(newLine) ;
		if(metaData.type == 1)
		{
			if(metaData.position >= 0)
				sb.append(prompt).append("  <position>")
				  .append(metaData.position).append("</position>")
				  .append(newLine) ;
			if(metaData.length >= 0)
				sb.append(prompt).append("  <length>")
				  .append(metaData.length).append("</length>").append(newLine) ;
			sb.append(prompt).append("  <padding>").append(metaData.padding)
			  .append("</padding>").append(newLine) ;
		}
	}
	for(int i=0;i<size();i++)
	{
		if((metaData != null)&&(metaData.size() == size()))
		{
			sb.append(prompt).append("  <field-").append(i + 1)
			  .append(" name=\"")
			  .append(((FieldDescription)metaData.get(i)).getName())
			  .append("\" ") ;
			sb.append(((FieldDescription)metaData.get(i)).
					getDescription(metaData.type)) ;
			if(get(i) instanceof MessageIndexedRecord)
				sb.append(" >").append(newLine)
				  .append(((MessageIndexedRecord)get(i)).toString(prompt + 
				  "    ")).append(newLine).append(prompt).append("  </field-")
				  .append(i + 1).append(">").append(newLine) ;
			else if(get(i) instanceof MessageMappedRecord)
						sb.append(" >").append(newLine)
						  .append(((MessageIndexedRecord)(
						  (MessageMappedRecord)get(i)).getIndexedRecord()).toString(prompt + 
						  "    ")).append(newLine).append(prompt).append("  </field-")
						  .append(i + 1).append(">").append(newLine) ;
					else if(get(i) instanceof byte[])
						sb.append(" class=\"[B\">").append(get(i)!=null?new String(
								(byte[])get(i)):"null").append("</field-")
								.append(i + 1).append(">").append(newLine) ;
					else if(get(i) == null)
						sb.append(" />").append(newLine) ;
					else
						sb.append(" >").append(get(i)).append("</field-")
						  .append(i + 1).append(">").append(newLine) ;
		}
		else
		{
			if(get(i) instanceof MessageIndexedRecord)
				sb.append(prompt).append("  <Field-").append(i + 1).append(">")
				  .append(newLine)
				  .append(((MessageIndexedRecord)get(i)).toString(prompt + 
				  "    ")).append(newLine).append(prompt + "  ").append("</Field-")
				  .append(i + 1).append(">").append(newLine) ;
			else if(get(i) instanceof byte[])
				sb.append(prompt + "  ").append("<Field-").append(i + 1)
				  .append(" class=\"[B\">").append(get(i)!=null?new String(
				  (byte[])get(i)):"").append("</Field-")
				  .append(i + 1).append(">").append(newLine) ;
			else if(get(i) == null)
				sb.append(prompt + "  ").append("<Field-").append(i + 1)
				  .append(" />").append(newLine) ;
			else
				sb.append(prompt + "  ").append("<Field-").append(i + 1)
				  .append(">").append(get(i)!=null?get(i):"").append("</Field-")
				  .append(i + 1).append(">").append(newLine) ;
		}
	}
	sb.append(prompt).append("</MessageIndexedRecord>") ;
	return sb.toString() ;
}

/**
* Return a simple String representation of this MessageIndexedRecord
* @param prompt String init position
* @return String display
*/
String simpleDisplay(String prompt)
{
	String ret = prompt + "<MessageIndexedRecord recordName=\"" +
			recordName + "\">" + newLine ;
	for(int i=0;i<size();i++)
	{
		if((metaData != null)&&(metaData.size() == size()))
		{
			if((get(i) instanceof MessageIndexedRecord)&&
					((MessageIndexedRecord)get(i)).filledElement() > 0)
				ret += prompt + "  <field-" + (i + 1) + " name=\"" +
						metaData.getName(i) + "\">" + newLine +
						((MessageIndexedRecord)get(i)).
						simpleDisplay(prompt + "    ")  + newLine +
						prompt + "  </field-" + (i + 1) + ">" + newLine ;
			else if((get(i) instanceof String)&&
					(((String)get(i)).length() > 0))
				{
					ret += prompt + "  <field-" + (i + 1) + " name=\"" +
						((FieldDescription)metaData.get(i)).getName() + "\"" ;
					if(((FieldDescription)metaData.get(i)).getPosition() >= 0)
						ret += " pos=\"" +
								((FieldDescription)metaData.get(i)).
								getPosition() + "\"" ;
					if(((FieldDescription)metaData.get(i)).getLength() >= 0)
						ret += " len=\"" +
								((FieldDescription)metaData.get(i)).getLength() +
								"\"" ;
					ret += ">" + (get(i)!=null?get(i):"") + "</field-" + (i + 1) +
					">" + newLine ;
				}
				else
				{
					ret = ret + prompt + "  <field-" + (i + 1) + " name=\"" +
							((FieldDescription)metaData.get(i)).getName() + "\"" ;
					if(((FieldDescription)metaData.get(i)).getPosition() >= 0)
						ret += " pos=\"" +
								((FieldDescription)metaData.get(i)).
								getPosition() + "\"" ;
					if(((FieldDescription)metaData.get(i)).getLength() >= 0)
						ret += " len=\"" +
								((FieldDescription)metaData.get(i)).
								getLength() + "\"" ;
					ret += ">" + (get(i)!=null?get(i):"") + "</field-" + (i + 1) +
						">" + newLine ;
				}
		}
		else
		{
			if(get(i) instanceof MessageIndexedRecord)
				ret = ret + prompt + "  <field-" + (i + 1) + ">" + newLine +
						((MessageIndexedRecord)get(i)).
						simpleDisplay(prompt + "    ")  + newLine +
						prompt + "  </field-" + (i + 1) + ">" + newLine ;
			else
				ret += prompt + "  <field-" + (i + 1) + ">" +
							   (get(i)!=null?get(i):"") + "</field-" +
							   (i + 1) + ">" + newLine ;
		}
	}
	ret += prompt + "</MessageIndexedRecord>" ;
	return ret ;
}

/**
* Return the number of non-empty String fields of this MessageIndexedRecord,
* sub-records included
* @return int the number of fields
*/
int filledElement()
{
	int res = 0 ;
	for(int i=0;i<size();i++)
	{
		if(get(i) instanceof MessageIndexedRecord)
			res += ((MessageIndexedRecord)get(i)).filledElement() ;
		else if((get(i) instanceof String)&&
				(((String)get(i)).length() > 0))
			res++ ;
	}
	return res ;
}

/**
* Return the first defined position in this MessageIndexedRecord
* @return int the first defined position
*/
public int getFirstPosition()
{
	if(metaData.position >= 0)
		return metaData.position ;
	for(int i=0;i<size();i++)
	{
		int p ;
		if(get(i) instanceof MessageIndexedRecord)
			p = ((MessageIndexedRecord)get(i)).getFirstPosition() ;
		else
		{
			p = ((FieldDescription)metaData.get(i)).getPosition() ;
		}
		if(p >= 0)
			return p ;
	}
	return -1 ;
}

/**
* Return the record length
* @return int -1 if the data length is not defined in the metaData, else
* return the logical length declared
*/
public int recordLength()
{
	if(metaData.length > 0)
		return metaData.length ;
	int res = 0 ;
	for(int i=0;i<size();i++)
	{
		if(get(i) instanceof MessageIndexedRecord)
		{
			int l = ((MessageIndexedRecord)get(i)).recordLength() ;
			if(l < 0)
				return -1 ;
			res += l ;
		}
		else
		{
			if(((FieldDescription)metaData.get(i)).getLength() > 0)
				res += ((FieldDescription)metaData.get(i)).getLength() ;
			else
				return -1 ;
		}
	}
	return res ;
}
}

package zenvizo.connector;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;

/**
* A message described by a mappedRecord:
* <pre>
*
*  put("prenom",     "Joe") ;
*  put("info",       MessageMappedRecord) ;
*  put("nom",        info.get("nom")) ;
*  put("date",       info.get("date")) ;
*  put("adresse",    adresse) ;
*  put("Picture",    content of the picture) ;
*  
* </pre>
*/
public class MessageMappedRecord implements MsgMappedRecord,MessageRecordBuilder,
Cloneable,Serializable
{
protected MessageIndexedRecord mir ;
boolean standalone = true ;
static final long serialVersionUID = 6908529231436841205L ;


/**
* Constructor
*/
protected MessageMappedRecord()
{
	mir = new MessageIndexedRecord() ;
}

/**
* Get a new instance of MessageMappedRecord
* @return a new MessageMappedRecord
*/
public MsgMappedRecord newInstance()
{
	return new MessageMappedRecord() ;
}

/**
* Get a new instance of MessageMappedRecord from an indexed record
* @param MsgIndexedRecord idr 
* @return a new MessageMappedRecord
*/
public MsgMappedRecord newInstance(MsgIndexedRecord idr)
{
	MessageMappedRecord rec = new MessageMappedRecord() ;
	rec.mir = (MessageIndexedRecord)idr ;
	return rec ;
}

/**
* Constructor
* @param MessageIndexedRecord s new MessageMappedRecord
*/
protected MessageMappedRecord(MessageIndexedRecord s)
{
	if(s!=null && s.hasMetaData())
		standalone = false ;
	mir = s ;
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
* Create a new XmlIndexedRecord
* @return XMLIndexedRecord new XmlIndexedRecord
*/
public XmlIndexedRecord newXmlIndexed()
{
	return new XMLIndexedRecord() ;
}

/**
* Create a new XMLMappedRecord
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
	mir.rawData = r ;
}

/**
* Return raw data
* @return Raw data
*/
public Object getRaw()
{
	return mir.rawData ;
}

/**
* Return raw data
* @return Raw data
*/
public Object getRawData()
{
	return mir.rawData ;
}

/**
* getMetaData
* @return MsgMetaData
*/
public MsgMetaData getMetaData()
{
	return mir.getMetaData() ;
}


/**
* Does the underlying MessageIndexedRecord have metadata ?
* @return boolean - true, if the record has metadata associated
*/
public boolean hasMetaData()
{
	return mir.hasMetaData() ;
}


/**
* get the indexed record
* @return MsgIndexedRecord
*/
public MsgIndexedRecord getIndexedRecord()
{
	return mir ;
}

/**
* Remove all values from this MessageMappedRecord
*/
public void clear()
{
	mir.clear() ;
}


/**
* Remove all values from this MessageMappedRecord
*/
protected void clearValues()
{
	mir.clearValues() ;
}


/** 
* Check whether the specified string has a value mapped.
* @param key the name that has to be checked
* @return true if the key is found, false if not
*/
public boolean containsKey(Object key)
{
	if(mir.metaData == null)
		return false ;
	for(int i=0;i<mir.metaData.size();i++)
		if(mir.metaData.get(i) != null)
			if(mir.metaData.getName(i).equals(key))
				return true ;
	return false ;
}

/** 
* Check if there exists a mapping (key) for the specified value.
* @param Object Value
* @return true if the value is found
*/
public boolean containsValue(Object value)
{
	if(mir.metaData == null)
		return false ;
	for(int i=0;i<mir.metaData.size();i++)
		if(mir.metaData.get(i) != null)
			if(mir.get(i) != null && mir.get(i).equals(value))
				return true ;
	return false ;
}

/**
* Return the key-value aspects of the mapped record.
* @return a set containing the entries in the mapped record
*/
public Set entrySet()
{
	HashMap h = new HashMap() ;
	if(mir.metaData != null)
		for(int i=0;i<mir.metaData.size();i++)
			if(mir.metaData.get(i) != null)
				if(mir.get(i) instanceof MessageIndexedRecord)
					h.put(mir.metaData.getName(i),new MessageMappedRecord(
							(MessageIndexedRecord)mir.get(i))) ;
				else
					h.put(mir.metaData.getName(i),mir.get(i)) ;
	return h.entrySet() ;
}

/** 
* Compare the specified object with the underlying <i>indexed record</i>.
* @param o the specified object
* @return true if the specified object is equal to the indexed record, 
* false if not.
*/
public boolean equals(Object o)
{
	return mir.equals(o) ;
}

/**
* Return the value of the field whose name is given; sub-records are
* returned as mapped records.
* @param key the name or key used to retrieve the field
* @return the value of the field, 
* null if the field was not found
*/
public Object get(Object key)
{
	if(mir.metaData == null)
		return null ;
	for(int i=0;i<mir.metaData.size();i++)
		if(mir.metaData.getName(i) != null)
			if(mir.metaData.getName(i).equals(key))
				if(mir.get(i) instanceof MessageIndexedRecord)
					return new MessageMappedRecord(
							(MessageIndexedRecord)mir.get(i)) ;
				else if(mir.get(i) instanceof MsgIndexedRecord[])
					{
						MessageMappedRecord[] mmr = new
							MessageMappedRecord[(
							(MsgIndexedRecord[])mir.get(i)).length] ;
						for(int j=0;j<mmr.length;j++)
							mmr[j] = new MessageMappedRecord(
									(MessageIndexedRecord)(
									(MsgIndexedRecord[])mir.get(i))[j]) ;
						return mmr ;
					}
					else
						return mir.get(i) ;
	return null ;
}

/** 
* Return the hash code of this object.
* @return hash code of this object
*/
public int hashCode()
{
	return mir.hashCode() ;
}

/** 
* Check if the this record is empty.
* @return true if the record is empty
*/
public boolean isEmpty()
{
	return mir.isEmpty() ;
}

/**
* Return the keys of this mapped record.
* @return a set containing the keys of this mapped record
*/
public Set keySet()
{
	LinkedHashSet h = new LinkedHashSet() ;
	if(mir.metaData != null)
		for(int i=0;i<mir.metaData.size();i++)
			if(mir.metaData.get(i) != null)
				h.add(((FieldDescription)mir.metaData.get(i)).getName()) ;
	return h ;
}

/** 
* Add the specified <i>value</i> with the specified <i>key</i>
* in this mapped record, using metaData if exists.
* @param key the key of the field whose value is to be updated
* @param value new value to be associated with the specified key
* @return the value stored, or null if the key could not be stored
*/
public Object put(Object key, Object value)
{
	if(mir.metaData == null)
		return null ;
	for(int i=0;i<mir.metaData.size();i++)
		if(mir.metaData.get(i) != null)
			if(mir.metaData.getName(i).equals(key))
			{
				mir.set(i,value) ;
				return value ;
			}
	if(standalone)
	{
		FieldDescription fld = new FieldDescription((String)key,value.getClass().getName()) ;
		mir.metaData.add(fld) ;
		mir.add(value) ;
		return value ;
	}
	return null ;
}


/**
* Add a value with the specified <i>name</i> in this mapped record
* whithout metaData.
* @param key the name of the field to be added
* @param value value of the field to be added
* @return true if the field was added
*/
public boolean add(String key, Object value)
{
	mir.add(value) ;
	String type = value.getClass().getName() ;
	if((type.equals("zenvizo.connector.MessageMappedRecord")))
		type = "zenvizo.connector.MessageIndexedRecord" ;
	else
		type = "java.lang.String" ;
	mir.metaData.add(new FieldDescription(key, type)) ;
	return true ;
}

/** 
* Not supported.
* @param t mappings to be copied to this mapped record
* @exception UnsupportedOperationException always
*/
public void putAll(Map t)
{
	throw new UnsupportedOperationException() ;
}

/** 
* Not supported.
* @param key  key whose mapping is to be removed from the map
* @exception UnsupportedOperationException always
*/
public Object remove(Object key)
{
	throw new UnsupportedOperationException() ;
}

/**
* Return the number of values in the record.
* @return the number of values in the this mapped record
*/
public int size()
{
	return mir.size() ;
}

/** 
* Return a collection view of the values contained in this map.
* @return a collection view of the values contained in this map
*/
public Collection values()
{
	HashMap h = new HashMap() ;
	if(mir.metaData != null)
		for(int i=0;i<mir.metaData.size();i++)
			if(mir.metaData.get(i) != null)
				h.put(mir.metaData.get(i),mir.get(i)) ;
	return h.values() ;
}

/**
* Clone a MessageMappedRecord.
* @return a clone of this MessageMappedRecord
*/
public Object clone()
{
	return new MessageMappedRecord(mir.realClone()) ;
}

/**
* Get the name of this MessageMappedRecord
* @return String record name
*/
public String getRecordName()
{
	return mir.recordName ;
}

/**
* Set the name of this MessageMappedRecord
* @param s String record name
*/
public void setRecordName(String s)
{
	mir.recordName = new String(s) ;
}

/**
* Get the short description for this MessageMappedRecord
* @return String short description
*/
public String getRecordShortDescription()
{
	return mir.recordShortDescription ;
}

/**
* Set the short description for this MessageMappedRecord
* @param s String short description
*/
public void setRecordShortDescription(String s)
{
	mir.recordShortDescription = new String(s) ;
}

/**
* Return a String representation of this MessageMappedRecord
* @return String - output
*/
public String toString()
{
	return toString("") ;
}

/**
* Return a String representation of this MessageMappedRecord
* @param prompt String init position
* @return String - output
*/
String toString(String prompt)
{
	String ret = prompt + "<MessageMappedRecord>" + mir.newLine ;
	ret += mir.toString(prompt + "  ") + mir.newLine ;
	ret += "</MessageMappedRecord>" ;
	return ret ;
}

/**
* Return a simple String representation of this MessageMappedRecord
* @param prompt String init position
* @return String - output
*/
String simpleDisplay(String prompt)
{
	String ret = prompt + "<MessageMappedRecord>" + mir.newLine ;
	ret += mir.simpleDisplay(prompt + "  ") + mir.newLine ;
	ret += "</MessageMappedRecord>" ;
	return ret ;
}

}

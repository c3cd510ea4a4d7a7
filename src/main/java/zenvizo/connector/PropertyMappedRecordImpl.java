/*
 * Presents a PropertyIndexedRecordImpl as a name-keyed map. Each lookup scans the wrapped record's
 * metadata by position, matches the field name at index i, and reads or writes the value at that
 * same index in the wrapped record. Record name, short description and raw data are stored on the
 * wrapped record, so wrappers built over one indexed record share them. Nested indexed values come
 * back wrapped in a fresh mapped view, and the factory methods return new empty records of each
 * kind.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.PropertyMetaData;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;

public class PropertyMappedRecordImpl implements PropertyMappedRecord, MessageRecordBuilder,Cloneable, Serializable {
	static final long serialVersionUID = 2392261668729152826L;
	protected PropertyIndexedRecordImpl mir;
	/**
	 * Starts true and is set false when the wrapped record already has metadata; only while true
	 * may put append unknown keys to the schema.
	 */
	boolean standalone=true;

	protected PropertyMappedRecordImpl() {
		mir = new PropertyIndexedRecordImpl();
	}

	public PropertyMappedRecord newInstance(){
		return new PropertyMappedRecordImpl();
	}
	/**
	 * The returned map shares idr rather than copying it, so writes through it change idr; idr
	 * must be a PropertyIndexedRecordImpl or the cast throws. standalone stays true here, unlike
	 * in the protected constructor.
	 */
	public PropertyMappedRecord newInstance(PropertyIndexedRecord idr){
		PropertyMappedRecord rec = new PropertyMappedRecordImpl();
		((PropertyMappedRecordImpl)rec).mir = (PropertyIndexedRecordImpl)idr;// the same pointer
		return rec;
	}
	
	/**
	 * Whether s already carries metadata decides if put may extend the schema; s must be a
	 * PropertyIndexedRecordImpl or the cast throws ClassCastException.
	 */
	protected PropertyMappedRecordImpl(PropertyIndexedRecord s) {
		if (s != null && s.hasMetaData())standalone=false;
		mir = (PropertyIndexedRecordImpl)s;
	}

	public PropertyMetaData	getMetaData(){	return mir.getMetaData();}
	public boolean hasMetaData(){ return mir.hasMetaData();}

    public PropertyIndexedRecord getIndexedRecord(){	return mir;}
    public MsgIndexedRecord newMsgIndexed() { return new MessageIndexedRecord(); }
    public MsgMappedRecord newMsgMapped() { return new MessageMappedRecord(); }
    public XmlIndexedRecord newXmlIndexed(){ return new XMLIndexedRecord(); }
    public XmlMappedRecord newXmlMapped(){ return new XMLMappedRecord(); }
    public PropertyIndexedRecord newPropertyIndexed() {	return new PropertyIndexedRecordImpl(); }
    public PropertyMappedRecord newPropertyMapped() {	return new PropertyMappedRecordImpl(); }

    public void setRaw(Object r){ mir.rawData=r;}
    public Object getRaw(){return mir.rawData;}
    	// from Map
    public void clear() { mir.clear(); }
	protected void clearValues() { mir.clearValues(); }
	/**
	 * Linear scan by position that skips null metadata slots; with no metadata no key is ever
	 * found.
	 */
	public boolean containsKey(Object key) { 
		if (mir.metaData ==null)return false;
		for (int i = 0; i < mir.metaData.size(); i++)
			if (mir.metaData.get(i) != null && mir.metaData.getName(i).equals(key))	return true;
		return false;
	}
	public boolean containsValue(Object value) {
		if (mir.metaData ==null)return false;
		for (int i = 0; i < mir.metaData.size(); i++)
			if (mir.metaData.get(i) != null && mir.get(i) != null && mir.get(i).equals(value))	return true;
		return false;
	}


	/**
	 * Builds a new HashMap snapshot on every call, so changes to the returned set do not reach the
	 * record; if two fields share a name, the value at the later index wins.
	 */
	public Set entrySet() {
		HashMap h = new HashMap();
		if (mir.metaData !=null) for (int i = 0; i < mir.metaData.size(); i++)
			if (mir.metaData.get(i) != null) {
				if(mir.get(i)instanceof PropertyIndexedRecord) h.put(mir.metaData.getName(i), new PropertyMappedRecordImpl((PropertyIndexedRecord)mir.get(i)));
				else h.put(mir.metaData.getName(i), mir.get(i));
			}
		return h.entrySet();
	}
		
	public boolean equals(Object o) { return mir.equals(o);	}
	/**
	 * The key must be a String or the cast throws. The first matching index wins, so with
	 * duplicate names later fields are unreachable. Example: names [a, b] and values [1, 2] give
	 * get("b") = 2.
	 */
	public Object get(Object key) {
		if (mir.metaData ==null)return null;
		for (int i = 0; i < mir.metaData.size(); i++)
			if (mir.metaData.getName(i) != null && mir.metaData.getName(i).equals((String) key)){
				if(mir.get(i)instanceof PropertyIndexedRecord) return new PropertyMappedRecordImpl((PropertyIndexedRecordImpl)mir.get(i));
				else return mir.get(i);
				}
		return null;
	}

	public int hashCode() { return mir.hashCode(); }
	public boolean isEmpty() { return mir.isEmpty(); }
	public Set keySet() {
		HashMap h = new HashMap();
		if (mir.metaData !=null) for (int i = 0; i < mir.metaData.size(); i++)
			if (mir.metaData.get(i) != null)
				h.put(mir.metaData.getName(i), mir.get(i));
		return h.keySet();
	}

	/**
	 * An existing name is overwritten in place, and the new value is returned rather than the old
	 * one. An unknown name is appended as a field typed by the value's class only when standalone;
	 * otherwise nothing changes and null is returned. A null value for a new key throws from
	 * getClass.
	 */
	public Object put(Object key, Object value) {
		if (mir.metaData ==null)return null;
		for (int i = 0; i < mir.metaData.size(); i++)
			if (mir.metaData.get(i) != null && mir.metaData.getName(i).equals((String) key)) { mir.set(i, value); return value; }
		
		if(standalone){
			FieldDescription fld = new FieldDescription((String) key, value.getClass().getName());
			mir.metaData.add(fld);
			mir.add(value);
			return value;
		}
		return null;
	}
	
	/**
	 * Appends without checking for an existing name and without the standalone guard. The recorded
	 * type is the indexed-record type name for PropertyMappedRecord values and java.lang.String
	 * for every other value, whatever its real class.
	 */
	public boolean add(String key, Object value){
		mir.add( value);
		String type = value.getClass().getName();
		if(value instanceof PropertyMappedRecord)	type = "zenvizo.connector.PropertyIndexedRecord";
		else type="java.lang.String";
		mir.metaData.add(new FieldDescription(key, type));
		return true;
	}
	
	public void putAll(Map t) {		throw new UnsupportedOperationException();	}
	public Object remove(Object key) {		throw new UnsupportedOperationException();	}
	public int size() {		return mir.size();	}
	/**
	 * The snapshot is keyed by the metadata entry object rather than by its name.
	 */
	public Collection values() {
		HashMap h = new HashMap();
		if (mir.metaData !=null) for (int i = 0; i < mir.metaData.size(); i++)
			if (mir.metaData.get(i) != null)	h.put(mir.metaData.get(i), mir.get(i));
		return h.values();
	}
    
	/**
	 * Shares mir instead of copying it, so the clone and the original read and write the same
	 * data.
	 */
	public Object clone(){
		return new PropertyMappedRecordImpl(mir);
	}
		
    public String getRecordName(){return mir.recordName;}
    /**
     * new String(s) throws NullPointerException when s is null.
     */
    public void setRecordName(String s){mir.recordName=new String(s);}

    public String getRecordShortDescription(){return mir.recordShortDescription;}
    public void setRecordShortDescription(String s){mir.recordShortDescription=new String(s);}

	public String toString(){
		return toString("");
	}
	/**
	 * Wraps the indexed record's own rendering in a tag pair and indents nested content two more
	 * spaces per level.
	 */
	String toString(String prompt){
		String ret = prompt+"<PropertyMappedRecord>"+mir.newLine;
		ret+= mir.toString(prompt+"  ")+mir.newLine;
		ret+="</PropertyMappedRecord>";
		return ret;
	}

	String simpleDisplay(String prompt){
		String ret = prompt+"<PropertyMappedRecord>"+mir.newLine;
		ret+= mir.simpleDisplay(prompt+"  ")+mir.newLine;
		ret+="</PropertyMappedRecord>";
		return ret;
	}
}

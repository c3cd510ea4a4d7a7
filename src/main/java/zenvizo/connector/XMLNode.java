/*
 * Presents an NDEntry as an XML node: the name, key, value and touched state all read or write the
 * wrapped entry, and getValue wraps list values in an XMLIndexedRecord.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.Properties;

import zenvizo.connector.cci.XmlNode;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

/**
 * XMLNode is a XML Node, part of a XMLMappedRecord or XMLIndexedRecord.
 */
public class XMLNode extends XMLElement implements XmlNode, Serializable{
	static final long serialVersionUID = -4940696961167477419L;
	NDEntry entry;
	
	public XMLNode () {
		entry = new NDEntry();		
	}

	/**
	 * Keeps the given entry itself, so changes made through this node also show in e.
	 */
	public XMLNode (NDEntry e) {
		entry= e;
	}
	
	public XMLNode (XMLNode x) {
		// Takes x's value through getValue, so a list value arrives here wrapped in an
		// XMLIndexedRecord.
		entry = new NDEntry();
		entry.setName(x.getName());
		entry.setValue(x.getValue());
		entry.setProperties(x.getAttributes());
	}
	
	public XMLNode(String n, Object val) {
		entry = new NDEntry(n,val);
	}
	
	public XMLNode(String n, Object val, Properties p) {
		entry = new NDEntry(n,val,p);
	}

	public XMLNode(String n, Object val, String ps) {
		entry = new NDEntry(n,val,ps);
	}

	public NDEntry getNDEntry() {
		return entry;
	}
	
	public void setName(String n) {
		entry.setName(n);
	}
	
	public String getName() {
		return entry.getName();
	}
	
	public Object getKey() {
		return entry.getName();
	}
	
	public Object setValue(Object d) {
		return entry.setValue(d);
	}
	
	public Object getValue() {
		Object v = entry.getValue();
		// A new wrapper is built on each call.
		if (v instanceof NDList) return new XMLIndexedRecord((NDList)v);
		return v;
	}
	
	public boolean isTouched() {
		return entry.isTouched();
	}
	
	/**
	 * Clone this node and its entry.
	 */
	public Object clone() {		
		return new XMLNode((NDEntry)entry.clone());
	}
	
}

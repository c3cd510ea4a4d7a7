package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlMetaData;
import zenvizo.connector.cci.XmlNode;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

public class XMLMappedRecord extends XMLElement implements XmlMappedRecord,
		MessageRecordBuilder, Cloneable, Serializable {
	static final long serialVersionUID = -7887675566885510269L;
	XMLIndexedRecord xir;

	protected XMLMappedRecord() {
		xir = new XMLIndexedRecord();
	}

	public XmlMappedRecord newInstance() {
		return new XMLMappedRecord();
	}

	public XmlMappedRecord newInstance(XmlIndexedRecord ir) {
		XMLMappedRecord rec = new XMLMappedRecord();
		rec.xir = (XMLIndexedRecord) ir;
		return rec;
	}

	protected XMLMappedRecord(XMLIndexedRecord s) {
		xir = s;
	}

	public XmlIndexedRecord getIndexedRecord() {
		return xir;
	}

	public XmlMetaData getMetaData() {
		return xir.getMetaData();
	}

	public MsgIndexedRecord newMsgIndexed() {
		return new MessageIndexedRecord();
	}

	public MsgMappedRecord newMsgMapped() {
		return new MessageMappedRecord();
	}

	public XmlIndexedRecord newXmlIndexed() {
		return new XMLIndexedRecord();
	}

	public XmlMappedRecord newXmlMapped() {
		return new XMLMappedRecord();
	}

	public PropertyIndexedRecord newPropertyIndexed() {
		return new PropertyIndexedRecordImpl();
	}

	public PropertyMappedRecord newPropertyMapped() {
		return new PropertyMappedRecordImpl();
	}

	public void setRaw(Object r) {}

	public Object getRaw() {
		return null;
	}

	/**
	 * Clears the content of this <code>Record</code> instance.
	 */
	public void clear() {
		xir.clear();
	}

	/**
	 * Clears the value assigned to this <code>Record</code> instance.
	 */
	protected void clearValues() {
		xir.clearValues();
	}

	/**
	 * Returns true if and only if this map contains at least one entry whose
	 * key is equal to the specified key.
	 */
	public boolean containsKey(Object key) {
		NDList ndl = (NDList) xir.getRaw();
		int sz = ndl.size();
		for (int i = 0; i < sz; i++) {
			NDEntry entry = (NDEntry) ndl.get(i);
			if (key.equals(entry.getKey())) return true;
		}
		return false;
	}

	/**
	 * Returns true if and only if this record contains at least one entry whose
	 * value is equal to the specified value.
	 */
	public boolean containsValue(Object value) {
		return xir.contains(value);
	}

	/** 
	 * Returns a Set view of the mappings contained in this record.
	 */
	public Set entrySet() {
		HashMap h = new HashMap();
		NDList ndl = (NDList) xir.getRaw();
		int sz = ndl.size();
		for (int i = 0; i < sz; i++) {
			NDEntry entry = (NDEntry) ndl.get(i);
			h.put(entry.getKey(), entry.getValue());
		}
		return h.entrySet();
	}

	/**
	 * Compares the specified object with the record for equality.
	 */
	public boolean equals(Object o) {
		return xir.equals(o);
	}

	/**
	 * Returns the fields associated with the specified key in this record.
	 */
	public Object get(Object key) {
		XMLElement[] tab = null;
		int nb = numberOfKey(key.toString());
		if (nb == 0) return null;
		if (nb > 1) tab = new XMLElement[nb];
		NDList ndl = (NDList) xir.getRaw();
		int sz = ndl.size();
		int j = 0;
		for (int i = 0; i < sz; i++) {
			NDEntry entry = (NDEntry) ndl.get(i);
			if (key.equals(entry.getKey())) {
				if (entry.getValue() instanceof NDList) {
					if (nb == 1) {
						tab = new XMLElement[1];
						tab[0] = new XMLMappedRecord(
								new XMLIndexedRecord(
										(NDList) entry.getValue()));
						return tab;
					}
					tab[j++] = new XMLMappedRecord(new XMLIndexedRecord(
							(NDList) entry.getValue()));
				} else {
					if (nb <= 1) {
						tab = new XMLElement[1];
						tab[0] = new XMLNode(entry);
						return tab;
					}
					tab[j++] = new XMLNode(entry);
				}
			}
		}
		return tab;
	}

	/**
	 * Returns the fields associated with the specified key in this record.
	 */
	public Object getValue(Object key) {
		Object[] tab = null;
		int nb = numberOfKey(key.toString());
		if (nb == 0) return null;
		if (nb > 1) tab = new Object[nb];
		NDList ndl = (NDList) xir.getRaw();
		int sz = ndl.size();
		int j = 0;
		for (int i = 0; i < sz; i++) {
			NDEntry entry = (NDEntry) ndl.get(i);
			if (key.equals(entry.getKey())) {
				if (entry.getValue() instanceof NDList) {
					if (nb == 1) return new XMLMappedRecord(
							new XMLIndexedRecord((NDList) entry.getValue()));
					tab[j++] = new XMLMappedRecord(new XMLIndexedRecord(
							(NDList) entry.getValue()));
				} else {
					if (nb <= 1) return entry.getValue();
					tab[j++] = entry.getValue();
				}
			}
		}
		return tab;
	}

	/**
	 * Returns the hash code for this record.
	 */
	public int hashCode() {
		return xir.hashCode();
	}

	/**
	 * Returns true if this record contains no key-value mappings.
	 */
	public boolean isEmpty() {
		return xir.isEmpty();
	}

	/**
	 * Returns a set view of the keys contained in this record.
	 */
	public Set keySet() {
		HashMap h = new HashMap();
		NDList ndl = (NDList) xir.getRaw();
		int sz = ndl.size();
		for (int i = 0; i < sz; i++) {
			NDEntry entry = (NDEntry) ndl.get(i);
			h.put(entry.getKey(), entry.getValue());
		}
		return h.keySet();
	}

	/**
	 * Associates the specified fields with the specified key in this record.
	 * An array value stores one field per element.
	 * 
	 * @return the given value
	 */
	public Object put(Object key, Object value) {
		int nb = numberOfKey(key.toString());
		if (nb == 0) {
			NDList ndl = (NDList) xir.getRaw();
			if (value instanceof Object[]) {
				Object[] tab = (Object[]) value;
				for (int i = 0; i < tab.length; i++) {
					if (tab[i] instanceof XMLIndexedRecord)
						ndl.add(new NDEntry((String) key,
											((XMLIndexedRecord) tab[i]).getRaw(),
											((XMLIndexedRecord) tab[i]).getAttributes()));
					else if (tab[i] instanceof XMLMappedRecord)
						ndl.add(new NDEntry((String) key,
											((XMLIndexedRecord) (((XMLMappedRecord) tab[i]).getIndexedRecord())).getRaw(),
											((XMLMappedRecord) tab[i]).getIndexedRecord().getAttributes()));
					else if (tab[i] instanceof XMLNode)
						ndl.add(((XMLNode) tab[i]).getNDEntry());
					else ndl.add(new NDEntry((String) key,tab[i]));
				}
			} else {
				if (value instanceof XMLIndexedRecord)
					ndl.add(new NDEntry((String) key, ((XMLIndexedRecord) value).getRaw()));
				else if (value instanceof XMLMappedRecord)
					ndl.add(new NDEntry((String) key,
						((XMLIndexedRecord) (((XMLMappedRecord) value).getIndexedRecord())).getRaw()));
				else if (value instanceof XMLNode)
					ndl.add(((XMLNode) value).getNDEntry());
				else
					ndl.add(new NDEntry((String) key, value));
			}
		} else if (nb == 1) {
			NDList ndl = (NDList) xir.getRaw();
			int sz = ndl.size();
			if (value instanceof Object[]) {
				Object[] tab = (Object[]) value;
				int idx = 0;
				if (0 < tab.length) {
					for (idx = 0; idx < sz; idx++) {
						NDEntry entry = (NDEntry) ndl.get(idx);
						if (key.equals(entry.getKey())) {
							if (tab[0] instanceof XMLIndexedRecord) {
								entry.setValue(((XMLIndexedRecord) tab[0]).getRaw());
								break;
							}
							if (tab[0] instanceof XMLMappedRecord) {
								entry.setValue(((XMLIndexedRecord) (((XMLMappedRecord) tab[0]).getIndexedRecord())).getRaw());
								break;
							}
							if (tab[0] instanceof XMLNode) {
								ndl.set(idx, ((XMLNode) tab[0]).getNDEntry());
								break;
							}
							entry.setValue(tab[0]);
							break;
						}
					}
				}
				idx++;
				for (int i = 1; i < tab.length; i++, idx++) {
					if (tab[i] instanceof XMLIndexedRecord)
						ndl.add(idx, new NDEntry((String) key, ((XMLIndexedRecord) tab[i]).getRaw()));
					else if (tab[i] instanceof XMLMappedRecord)
						ndl.add(idx, new NDEntry((String) key,
											(((XMLIndexedRecord) ((XMLMappedRecord) tab[i]).getIndexedRecord())).getRaw()));
					else if (tab[i] instanceof XMLNode)
						ndl.add(((XMLNode) tab[i]).getNDEntry());
					else
						ndl.add(idx, new NDEntry((String) key, tab[i]));
				}

			} else {
				for (int i = 0; i < sz; i++) {
					NDEntry entry = (NDEntry) ndl.get(i);
					if (key.equals(entry.getKey())) {
						if (value instanceof XMLIndexedRecord)
							entry.setValue(((XMLIndexedRecord) value).getRaw());
						else if (value instanceof XMLMappedRecord)
							entry.setValue(((XMLIndexedRecord) (((XMLMappedRecord) value).getIndexedRecord())).getRaw());
						else if (value instanceof XMLNode)
							ndl.set(i, ((XMLNode) value).getNDEntry());
						else
							entry.setValue(value);
						break;
					}
				}
			}
		} else {
			NDList ndl = (NDList) xir.getRaw();
			int sz = ndl.size();
			if (!(value instanceof Object[])) {
				int idx = 0;
				for (idx = 0; idx < sz; idx++) {
					NDEntry entry = (NDEntry) ndl.get(idx);
					if (key.equals(entry.getKey())) {
						if (value instanceof XMLIndexedRecord)
							entry.setValue(((XMLIndexedRecord) value).getRaw());
						else if (value instanceof XMLMappedRecord)
							entry.setValue(((XMLIndexedRecord) (((XMLMappedRecord) value).getIndexedRecord())).getRaw());
						else if (value instanceof XMLNode)
							ndl.set(idx, ((XMLNode) value).getNDEntry());
						else
							entry.setValue(value);
						break;
					}
				}
				// remove the other entries with the same key
				for (idx = idx + 1; idx < sz; idx++) {
					NDEntry entry = (NDEntry) ndl.get(idx);
					if (key.equals(entry.getKey())) {
						xir.remove(idx);
						idx = idx - 1;
						sz = sz - 1;
					}
				}
			} else {
				Object[] tab = (Object[]) value;
				int lastIndex = 0;
				ArrayList newEnt = new ArrayList();
				for (int n = 0; n < tab.length; n++) {
					NDEntry entry = null;
					if (tab[n] instanceof XMLIndexedRecord)
						entry = new NDEntry((String) key, ((XMLIndexedRecord) tab[n]).getRaw());
					else if (tab[n] instanceof XMLMappedRecord)
						entry = new NDEntry((String) key,
									(((XMLIndexedRecord) ((XMLMappedRecord) tab[n]).getIndexedRecord())).getRaw());
					else if (tab[n] instanceof XMLNode)
						entry =  ((XMLNode) tab[n]).getNDEntry();
					else 
						entry =  new NDEntry((String) key, tab[n]);
					newEnt.add(entry);
					if (!ndl.contains(entry))
						ndl.add(entry);
				}
				// drop the old entries with this key that were not given again
				for (int idx = 0; idx < sz; idx++) {
					NDEntry entry = (NDEntry) ndl.get(idx);
					if (key.equals(entry.getKey()) && (!newEnt.contains(entry))) {
						ndl.remove(entry);
						idx = idx - 1;
						sz = sz - 1;
					}
				}
			}
		}

		return value;
		}
	/**
	 * Add a field with its name and its value in the MappedRecord, even if a
	 * field with this key already exists.
	 * 
	 * @return the XmlNode wrapping the new field
	 */
	
	public XmlNode add(String key, Object value) {
		NDList ndl = (NDList)xir.getRaw();		
		NDEntry ent = new NDEntry(key,value);		
		ndl.add(ent);
		return new XMLNode(ent);
	}

	/**
	 * Not supported.
	 */
	public void putAll(Map t) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	
	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the number of key-Fields.
	 */
	public int size() {
		return xir.size();
	}

	/**
	 * Returns a collection view of the values contained in this record.
	 */
	public Collection values() {
		NDList ndl = (NDList)xir.getRaw();
		int sz = ndl.size();
		ArrayList l = new ArrayList();
		for (int i = 0; i < sz; i++) {
			NDEntry entry = (NDEntry)ndl.get(i);
			l.add(entry.getValue());
		}
		return l;
	}

	/**
	 * Clone this Record.
	 */
	public Object clone() {
		return new XMLMappedRecord((XMLIndexedRecord) xir.clone());
	}

	/**
	 * Get the name of this Record.
	 */
	public String getRecordName() {
		return xir.getRecordName();
	}

	/**
	 * Set the name of this Record.
	 * 
	 * @param name
	 *            arbitrary name.
	 */
	public void setRecordName(String name) {
		xir.setRecordName(name);
	}

	/**
	 * Get the description of this Record.
	 */
	public String getRecordShortDescription() {
		return xir.getRecordShortDescription();
	}

	/**
	 * Set the description of this Record.
	 * 
	 * @param description
	 *            arbitrary description.
	 */
	public void setRecordShortDescription(String description) {
		xir.setRecordShortDescription(description);
	}

	/**
	 * Returns the XML representation of the XMLMappedRecord.
	 * 
	 * @return an XML String which represents this XMLMappedRecord
	 *  
	 */
	public String toString() {
		return toString("");
	}

	private int numberOfKey(String key) {
		int nb = 0;
		NDList ndl = (NDList) xir.getRaw();
		int sz = ndl.size();
		for (int i = 0; i < sz; i++) {
			NDEntry entry = (NDEntry) ndl.get(i);
			if (key.equals(entry.getKey())) nb++;
		}
		return nb;
	}
	
	String toString(String prompt) {
		String ret = prompt + "<XMLMappedRecord>" + xir.newLine;
		ret = ret + xir.toString(prompt + "  ", true) + xir.newLine;
		ret = ret + "</XMLMappedRecord>";
		return ret;
	}

	String simpleDisplay(String prompt) {
		String ret = prompt + "<XMLMappedRecord>" + xir.newLine;
		ret = ret + xir.simpleDisplay(prompt + "  ") + xir.newLine;
		ret = ret + "</XMLMappedRecord>";
		return ret;
	}

}

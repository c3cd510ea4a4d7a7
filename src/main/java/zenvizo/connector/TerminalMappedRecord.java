/*
 * Presents a TerminalIndexedRecord as a Map keyed by field name. Each key operation scans the
 * record's metadata for a field with that name and then reads or writes the value at that index.
 * Fields without a name are never visible through the map. When the record has no metadata,
 * lookups return null or false and the key, value and entry views are empty.
 */
package zenvizo.connector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.cci.MappedRecord;

import zenvizo.connector.cci.TermIndexedRecord;
import zenvizo.connector.cci.TermMappedRecord;
import zenvizo.connector.cci.TermMetaData;

/**
 * Implementacion de la interfaz <zenvizo.connector.cci.TermMappedRecord>.<br>
 * 
 */

public class TerminalMappedRecord implements TermMappedRecord, MappedRecord, Cloneable {
	
	TerminalIndexedRecord sir;
	
	TerminalMappedRecord (TerminalIndexedRecord s) {
		// Stores the object returned by s.clone() rather than s itself; clone() below relies on
		// this to produce its copy.
		sir = (TerminalIndexedRecord)s.clone();
	}
	
	TerminalMappedRecord (AbstractManagedConnection mc) {
		sir = new TerminalIndexedRecord (mc);
	}
	
	public TermMappedRecord newInstance() {
		return new TerminalMappedRecord (new TerminalIndexedRecord());
	}
	
	public TermMappedRecord newInstance(TermIndexedRecord idr) {
		// The cast throws ClassCastException for any TermIndexedRecord implementation other than
		// TerminalIndexedRecord.
		return new TerminalMappedRecord ((TerminalIndexedRecord)idr);
	}
	
	public TermMetaData getMetaData() {
		if (sir!=null) 
			return sir.getMetaData();
		else
			return null;
	}
	
	public TermIndexedRecord getIndexedRecord() {
		return sir;
	}
	
	public void clear() {
		sir.clear();
	}
	
	public void clearValues() {
		sir.clearValues();
	}
	
	public boolean containsKey(Object key) {
		if (sir.metaData==null) return false;
		for (int i=0 ; i<sir.metaData.size() ; i++) {
			// The key is cast to String, so a non-String key throws ClassCastException. When two
			// fields share a name, the lowest index wins.
			if (sir.metaData.getName(i)!=null && sir.metaData.getName(i).equals((String)key)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean containsValue(Object value) {
		if (sir.metaData==null) return false;
		for (int i=0 ; i<sir.metaData.size() ; i++) {
			// Only named fields are checked, and values are compared as Strings.
			if (sir.metaData.getName(i)!=null && ((String)sir.get(i)).equals((String)value)) return true;
		}
		return false;
	}
	
	public Set entrySet() {
		// Builds a fresh HashMap on each call, so the returned set is a snapshot. Changes to it
		// are not written back to the record. For duplicate names the later index overwrites the
		// earlier one here, unlike get, which returns the first.
		HashMap h = new HashMap ();
		if (sir.metaData!=null) {
			for (int i=0 ; i<sir.metaData.size() ; i++) {
				if (sir.metaData.getName(i)!=null) {
					h.put (sir.metaData.getName(i), sir.get(i));
				}
			}
		}
		return h.entrySet();
	}
	
	public boolean equals(Object o) {
		return sir.equals(o);
	}
	
	public Object get(Object key) {
		if (sir.metaData==null) return null;
		for (int i=0 ; i<sir.metaData.size() ; i++) {
			if (sir.metaData.getName(i)!=null && sir.metaData.getName(i).equals((String)key)) {
				// Returns a new String copy rather than the stored instance.
				return new String(((String)sir.get(i)));
			}
		}
		return null;
	}
	
	public int hashCode() {
		return sir.hashCode();
	}
	
	public boolean isEmpty() {
		return sir.isEmpty();
	}
	
	public Set keySet() {
		HashMap h = new HashMap ();
		if (sir.metaData!=null) {
			for (int i=0 ; i<sir.metaData.size() ; i++) {
				if (sir.metaData.getName(i)!=null) {
					h.put (sir.metaData.getName(i), sir.get(i));
				}
			}
		}
		return h.keySet();
	}
	
	public Object put(Object key, Object value) {
		// A key that matches no named field is silently ignored and null is returned. Fields can
		// only be updated, never added.
		if (sir.metaData==null) return null;
		for (int i=0 ; i<sir.metaData.size() ; i++) {
			if (sir.metaData.getName(i)!=null && sir.metaData.getName(i).equals((String)key)) {
				try {
					sir.set(i, value); 
					// Returns the value just stored, not the previous one as Map.put usually does.
					return value;
				} catch (IllegalArgumentException e) {
					// Prefixes the field name to the error. For example, a rejected value for
					// field "CODE" reports "CODE: " followed by the original message.
					throw new IllegalArgumentException (key+": "+e.getMessage());
				}
			}
		}
		return null;
	}
	
	public void putAll(Map t) {
		throw new UnsupportedOperationException();
	}
	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}
	public int size() {
		return sir.size();
	}
	public Collection values() {
		HashMap h = new HashMap ();
		if (sir.metaData!=null) {
			for (int i=0 ; i<sir.metaData.size() ; i++) {
				if (sir.metaData.getName(i)!=null) {
					h.put (sir.metaData.getName(i), sir.get(i));
				}
			}
		}
		return h.values();
	}
	
	
	public Object clone() {
		// The copy is made by the cloning constructor, which clones sir again.
		return new TerminalMappedRecord(this.sir);
	}
	
	public String getRecordName() {
		return sir.recordName;
	}
	
	public void setRecordName(String s) {
		sir.recordName = new String (s);
	}
	
	public String getRecordShortDescription() {
		return sir.recordShortDescription;
	}
	
	public void setRecordShortDescription(String s) {
		sir.recordShortDescription = new String (s);
	}
	
	void trim() {
		sir.trim();
	}
	
	public String toString() {
		return toString (true, "");
	}
	
	String toString(boolean verbose) {
		return toString (verbose, "");
	}
	
	/**
	 * Produces tag-style text. Without metadata, the indexed record's own text is wrapped in
	 * TerminalMappedRecord tags.
	 */
	String toString(boolean verbose, String prompt) {
		if (!sir.hasMetaData()) {
			String ret = prompt+"<TerminalMappedRecord>"+sir.newLine;
			ret += (prompt+sir.toString(verbose, prompt)+""+sir.newLine);
			ret += (prompt+"</TerminalMappedRecord>");
			return ret;
		} else {
			String ret = prompt+"<TerminalMappedRecord>"+sir.newLine;
			if (sir.getRecordName()!=null)
				ret += (prompt+"  <recordName>"+sir.getRecordName()+"</recordName>"+sir.newLine);
			ret += (prompt+"  <recordRuntimeValues>"+sir.getRecordRuntimeValues()+"</recordRuntimeValues>"+sir.newLine);
			if (sir.getMetaData().getKeyTransmit()!=null) ret += (prompt+"  <keyTransmit>"+sir.getMetaData().getKeyTransmit()+"</keyTransmit>"+sir.newLine);
			if (sir.getMetaData().getKeyNext()!=null) ret += (prompt+"  <keyNext>"+sir.getMetaData().getKeyNext()+"</keyNext>"+sir.newLine);
			ret += (prompt+"  <values>"+sir.newLine);
			for (int i=0 ; i<sir.size() ; i++) {
				String n;
				try {
					n = sir.getMetaData().getName(i);
				} catch (Exception e) {
					// A metadata lookup that fails still yields a line, using "null" as the name
					// and -1 for the length or position.
					n = "null";
				}
				int l;
				try {
					l = sir.getMetaData().getLength(i);
				} catch (Exception e) {
					l = -1;
				}
				int p;
				try {
					p = sir.getMetaData().getPosition(i);
				} catch (Exception e) {
					p = -1;
				}
				if (verbose) {
					ret += (prompt+"    <"+n+" position="+p+" length="+l+">"+((String)sir.get(i)+"</"+n+">" +sir.newLine));
				} else {
					// In non-verbose mode only transmitable fields are listed, without their
					// position or length.
					if (sir.getMetaData().isTransmitable(i))
						ret += (prompt+"    <"+n+">"+((String)sir.get(i)+"</"+n+">" +sir.newLine));
				}
			}
			ret += (prompt+"  </values>"+sir.newLine);
			ret += (prompt+"</TerminalMappedRecord>");
			return ret;
		}
	}
	
	void setAbstractManagedConnection(AbstractManagedConnection mc) {
		sir.setAbstractManagedConnection(mc);
	}
	
	void setMetaData(Object md) {
		sir.setMetaData(md);
	}

	public boolean hasMetaData() {
		if (sir!=null) 
			return sir.hasMetaData();
		else
			return false;
	}

	public String getRecordAttachment() {
		return sir.getRecordAttachment();
	}
	
	public String getRecordRealName() {
		return sir.getRecordRealName();
	}
	
}

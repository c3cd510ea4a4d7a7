package zenvizo.connector;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectMappedRecord;
import zenvizo.connector.cci.ObjectMetaData;

/**
 * ObjectMappedRecordImpl implements interface {@link ObjectMappedRecord ObjectMappedRecord}
 * on top of an {@link ObjectIndexedRecordImpl ObjectIndexedRecordImpl}: the record values are
 * mapped on keys through the metadata of the indexed record.
 * When a field is put without a matching metadata entry on a standalone record, an
 * ObjectDescription is created based on the field name and the field's class.
 */
public class ObjectMappedRecordImpl implements ObjectMappedRecord,Cloneable,Serializable  { 
    static final long serialVersionUID = 3152205630208507074L;

    /** The underlying indexed record holding the values and the metadata.
     */
    protected ObjectIndexedRecordImpl mir;

    /** True unless this record was built from an ObjectIndexedRecordImpl that has metadata.
     * A standalone record allows put to add fields dynamically.
     */
    boolean standalone = true;
    
   /** Default constructor that creates an empty ObjectIndexedRecordImpl.
    */
    protected  ObjectMappedRecordImpl() {
        mir = new ObjectIndexedRecordImpl();       
    }

	public ObjectMappedRecord newInstance() {
		return new ObjectMappedRecordImpl();
	}

	public ObjectMappedRecord newInstance(ObjectIndexedRecord r) {
		ObjectMappedRecordImpl rec = new ObjectMappedRecordImpl();
		rec.mir = (ObjectIndexedRecordImpl)r;
		return rec;
	}

    /** Constructor from a ObjectIndexedRecordImpl. 
     * If the ObjectIndexedRecordImpl object has metadata, the record is not standalone
     * and put does not add new fields.
     * 
     * @param r The ObjectIndexedRecordImpl to be used as mir
     */
    protected ObjectMappedRecordImpl(ObjectIndexedRecordImpl r) {
    	if (r!=null) {
	    	if (r.hasMetaData())
	    		standalone = false;
    	}
    	
    	mir = r; 
    }
    
    public ObjectMetaData getMetaData() {
        return mir.getMetaData();
    }

    public boolean hasMetaData() {
        return mir.hasMetaData();
    }    
    
    public ObjectIndexedRecord getIndexedRecord() {
        return mir;
    }

	public void clear() {
        mir.clear();
	}

    protected void clearValues() {
        mir.clearValues();
    }

	public boolean containsKey(java.lang.Object arg0) {
        if (mir.metaData==null)
            return false;
        for (int i=0;i<mir.metaData.size();i++) {
            if (mir.metaData.get(i)!=null) {
                if (mir.metaData.getName(i).equals(arg0))
                    return true;
            }
        }
        return false;
	}

	public boolean containsValue(java.lang.Object arg0) {
        if (mir.metaData==null)
            return false;
        for (int i=0;i<mir.metaData.size();i++) {
            if (mir.metaData.get(i)!=null) {
                if (mir.get(i)!=null && mir.get(i).equals(arg0))
                    return true;
            }
        }
        return false;
	}

	public java.util.Set entrySet() {
        HashMap map = new HashMap();
        if (mir.metaData!=null) {
            for (int i=0;i<mir.metaData.size();i++) {
                if (mir.metaData.get(i)!=null) {
                    if (mir.get(i) instanceof ObjectIndexedRecordImpl) {
                        map.put(mir.metaData.getName(i),new ObjectMappedRecordImpl((ObjectIndexedRecordImpl)mir.get(i)));
                    } else {
                        map.put(mir.metaData.getName(i),mir.get(i));
                    }
                }
            }
        }
		return map.entrySet();
	}

	public boolean equals(java.lang.Object arg0) {
        return mir.equals(arg0);
	}

	public java.lang.Object get(java.lang.Object arg0) {
		if (mir.metaData==null)
			return null;
		
		for (int i=0;i<mir.metaData.size();i++) {
			if (mir.metaData.getName(i)!=null) {
				if (mir.metaData.getName(i).equals((String)arg0)) {			
                    if (mir.get(i) instanceof ObjectIndexedRecordImpl) {
                        return new ObjectMappedRecordImpl((ObjectIndexedRecordImpl)mir.get(i));
                    } else {
                        return mir.get(i);
                    }
                }
			}
		}
		return null;
	}

	public int hashCode() {
        return mir.hashCode();
	}

	public boolean isEmpty() {
        return mir.isEmpty();
	}

	public java.util.Set keySet() {
        HashMap map = new HashMap();
        if (mir.metaData!=null) {
            for (int i=0;i<mir.metaData.size();i++) {
                if (mir.metaData.get(i)!=null) {
                    map.put(mir.metaData.getName(i),mir.get(i));
                }
            }
        }
		return map.keySet();
	}

	public java.lang.Object put(java.lang.Object arg0, java.lang.Object arg1) {
		if (mir.metaData==null)
			return null;
		
		for (int i=0;i<mir.metaData.size();i++) {
			if (mir.metaData.get(i)!=null) {
				if (mir.metaData.getName(i).equals((String)arg0)) {
					mir.set(i,arg1);
					return arg1;
				}
			}
		}
        
        if (standalone) {
            // no metadata
            ObjectDescription description = new ObjectDescription((String)arg0,arg1.getClass().getName());
            mir.metaData.add(description);
            mir.add(arg1);        
            return arg1;
        }
         
		return null;
	}

    /** Appends a value and a field description for it.
     * 
     * @param key Name of an attribute.
     * @param value Value of this attribute.
     * @return true, always.
     */
    public boolean add(String key,Object value) {
        mir.add(value);
        String type = value.getClass().getName();
        if (type.equals("zenvizo.connector.ObjectMappedRecordImpl")||type.equals("zenvizo.connector.ObjectIndexedRecordImpl"))
            type = "zenvizo.connector.cci.ObjectIndexedRecord";
        mir.metaData.add(new ObjectDescription(key,type));
        return true;
    }

	public void putAll(java.util.Map arg0) {		
        throw new UnsupportedOperationException();
	}

	public java.lang.Object remove(java.lang.Object arg0) {
        throw new UnsupportedOperationException();
	}
    
    /** Returns the size of the record.
     * 
     * @return The size of the mir object.
     */
	public int size() {
        return mir.size();
	}

	public java.util.Collection values() {
        HashMap map = new HashMap();
        if (mir.metaData!=null) {
            for (int i=0;i<mir.metaData.size();i++) {
                if (mir.metaData.get(i)!=null) {
                    map.put(mir.metaData.get(i),mir.get(i));
                }
            }
        }
		return map.values();
	}

    /** Returns a new mapped record sharing the same indexed record.
     *
     * @return The mapped record clone.
     */
    public Object clone() {
        return new ObjectMappedRecordImpl(mir);
    }

    public String getRecordName() {
        return mir.recordName;
   }

    public void setRecordName(String name) {
        mir.recordName = new String(name);
    }

    public String getRecordShortDescription() {
        return mir.recordShortDescription;
    }

    public void setRecordShortDescription(String description) {
        mir.recordShortDescription = new String(description);
    }

    /** Computes the String representation of this infrastructure object,
     * with the representation of its component fields.
     *
     * @return This infrastructure object string value.
     */
    public String toString() {
        return toString("");
    }

    String toString(String prompt) {
        String ret = prompt+"<ObjectMappedRecord>"+mir.nl;
        ret += mir.toString(prompt+"  ")+mir.nl;
        ret += "</ObjectMappedRecord>";
        return ret;
    }

    /** Computes a nondescriptive representation of this record.
     */
    String simpleDisplay(String prompt) {
        String ret = prompt+"<ObjectMappedRecord>"+mir.nl;
        ret += mir.simpleDisplay(prompt+"  ")+mir.nl;
        ret += "</ObjectMappedRecord>";
        return ret;
    }
}

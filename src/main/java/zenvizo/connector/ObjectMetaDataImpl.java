package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.connector.cci.ObjectField;
import zenvizo.connector.cci.ObjectMetaData;

/** Metadata of an object, held as a list of ObjectDescription fields.
 */
public class ObjectMetaDataImpl extends ArrayList implements ObjectMetaData,Serializable { 
    static final long serialVersionUID = -7913945306135639858L;
  
    String key;
    String recordKey;
    String className;

   public String getName(int index) {
        return ((ObjectDescription)get(index)).getName();
    }

    public ObjectField addField() {
        ObjectField fld = new ObjectDescription();
        add(fld);
        return fld;
    }

	public Object clone() {
		ObjectMetaDataImpl copy = new ObjectMetaDataImpl();
		
		for (int i=0;i<size();i++) {
			ObjectDescription part = (ObjectDescription)get(i);
			copy.add(part.clone());
		}	
		return copy;
	}

    /** Store the class name this metadata is designed for.
     * 
     * @param name Name of the class.
     */
    public void setClassName(String name) {
        this.className = name;
    }

    /** Return the class name this metadata is designed for.
     * 
     * @return Name of the class.
     */
    public String getClassName() {
        return className;
    }

    /** Set the key of this metadata.
     * 
     * @param key The metadata's key as a string value.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /** Returns the metadata key as a string value.
     * 
     * @return The metadata key.
     */
    public String getKey() {
        return key;
    }

    /** Set the record key of this metadata.
     * 
     * @param key The record key as a string value.
     */
    public void setRecordKey(String key) {
        this.recordKey = key;
    }

    /** Returns the record key of this metadata.
     * 
     * @return The record key as a string value.
     */
    public String getRecordKey() {
        return recordKey;
    }
}

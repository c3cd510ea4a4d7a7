/*
 * Holds the description of one object-valued field of a record: its name, Java type, whether it is
 * held by reference, its accessor method names, and the record name and key it points to. All
 * state is plain fields set through constructors or setters, and clone copies them into a new
 * instance.
 */
package zenvizo.connector;

import java.io.Serializable;

import zenvizo.connector.cci.ObjectField;

/**
 * Describe an Object field of a record.
 */
public class ObjectDescription implements ObjectField, Serializable {

    /**
     * Keeping this value fixed lets previously serialized instances still deserialize after the
     * class is recompiled.
     */
    static final long serialVersionUID = 1692952376105251461L;

    String name;
    String javaType;
    /**
     * Stays false unless a boolean constructor or setByReference sets it.
     */
    boolean byReference;
    String setterName;
    String getterName;
    String recordName;
    String recordKey;

    
    public ObjectDescription() {
    }

    public ObjectDescription(String n) {
        name = n;
    }

    public ObjectDescription(boolean r) {
        byReference = r;
    }

    public ObjectDescription(String n, boolean r) {
        name = n;
        byReference = r;
    }

    public ObjectDescription(String n, String t) {
        name = n;
        javaType = t;
    }

    public void setName(String s) {
        name = s;
    }

    public String getName() { 
        return name; 
    }

    public void setJavaType(String s) {
        javaType = s;
    }

    public String getJavaType() { 
        return javaType; 
    }

    public void setByReference(boolean b) {
        byReference = b;
    }

    public boolean getByReference() { 
        return byReference; 
    }

    /**
     * Returns the same field as getByReference.
     */
    public boolean isByReference() { 
        return byReference; 
    }

    public void setSetterName(String s) {
        setterName = s;
    }

    public String getSetterName() { 
        return setterName; 
    }

    public void setGetterName(String s) {
        getterName = s;
    }

    public String getGetterName() { 
        return getterName; 
    }

    /**
     * Copies all seven fields through the no-arg constructor rather than super.clone, so a
     * subclass instance clones to a plain ObjectDescription.
     */
    public Object clone() {
        ObjectDescription fd = new ObjectDescription();
        fd.name = name;
        fd.javaType = javaType;
        fd.byReference = byReference;
        fd.setterName = setterName;
        fd.getterName = getterName;
        fd.recordName = recordName;
        fd.recordKey = recordKey;
        return fd;
    }

    public void setRecordName(String s) { 
        recordName = s; 
    }

    public String getRecordName() { 
        return recordName; 
    }

    public void setRecordKey(String s) { 
        recordKey = s; 
    }

    public String getRecordKey() { 
        return recordKey; 
    }

}

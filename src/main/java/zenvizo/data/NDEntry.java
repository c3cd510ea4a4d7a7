package zenvizo.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * Name and data (an attribute containing also its name),
 * can represent Object or NDList as value.
 * <br> See {@link NDList NDList} for any details and
 * all pieces of the zenvizo data model
 * </p>
 */
public class NDEntry implements Map.Entry, Cloneable, Serializable {

    static final long serialVersionUID = 5212558635988322511L;

    /** node entry name */
    String   name;

    /** node entry data */
    Object   value;

    /** optional hash of properties */
    Properties  properties;

    /** dirty flag for the entry (cached translate) set at true on setValue */
    boolean touchIn=false; // aka touched on write
    /** dirty flag for the entry (cached translate) can be used to check if value already red */
    boolean touchOut=false; // aka touched on read

    /** construct a new empty NDEntry */
    public NDEntry() {
        properties=new Properties();
    }

    /**
     * construct a new NDEntry
     * @param n name of the entry
     * @param val object to put as value
     */
    public NDEntry(String n,Object val) {
        this();
        name=n;
        value=val;
    }

    /**
     * construct a new NDEntry
     * @param n name of the entry
     * @param obj object to put as value
     * @param p properties
     * if the properties is null, new properties is created and can be filled
     */
    public NDEntry(String n,Object obj,Properties p) {
        name=n;
        value=obj;

        properties=p;
        if (p==null)
            properties=new Properties();
    }

    /**
     * construct a new NDEntry
     * @param n name of the entry
     * @param obj object to put as value
     * @param ps string formated as properties
     */
    public NDEntry(String n,Object obj,String ps) {
        this();
        name=n;
        value=obj;
        properties=NDList.ParseProperties(ps);
    }

    /**
     * set the name of the entry
     * @param n name of the value (can be null)
     */
    public void setName(String n) {
        if (name!=null && !name.equals(n))
            touchIn=true;

        name=n;
    }

    /**
     * get the name of the entry
     */
    public String getName() {
        return name;
    }


    /** return the key atribute
     * @return Object key node
     */
    public Object getKey(){
        return name;
    }

    /**
     * change the value of the entry (<code>set</code> data)
     * @param d object to set as new value (can also be null)
     * @return previous value
     */
    public Object setValue(Object d) {
        Object old=value;
        value=d;
        touchIn=true;
        return old;
    }

    /**
     * get the value of the entry (<code>get</code> data):
     * @return Object data
     */
    public Object getValue(){
        return value;
    }

    /**
     *  set the properties of the value
     *   @param p properties to put/append
     */
    public void setProperties(Properties p){
        properties.putAll(p);
    }

    /**
     * get the properties of the entry
     * @return properties of the entry
     */
    public Properties getProperties() {
        return properties;
    }   // return the attributes of the value
    
    /**
     * set a simple properties string
     * @param name property name
     * @param val property value (String)
     */
    public void setProperty(String name,String val) {
        properties.setProperty(name,val);
    }
    
    /**
     * get the property string 
     * @param name of the property
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }
    
    public boolean isTouched(){
        return touchIn;
    }

    /**
     * NDEntry.equals(NDEntry e)
     * <br>   equal when name, properties and value are equal
     */
    public boolean equals(Object o) {
        if (o==null || !(o instanceof NDEntry))
            return false;

        NDEntry e=(NDEntry)o;

        if (name==null ? e.name!=null : !name.equals(e.name))
            return false;

        if (properties==null ? e.properties!=null : !properties.equals(e.properties))
            return false;

        if (value==null ? e.value!=null : !value.equals(e.value))
            return false;

        return true;
    }

    /**
     * clone the NDEntry content
     * <br> properties are copied and an ArrayList value is cloned too
     */
    public Object clone() {
        // get attribute p and store in new one
        NDEntry nent=new NDEntry(name,value,(Properties)properties.clone());

        if (value instanceof ArrayList) {
            Object nv=((ArrayList)value).clone();
            nent.setValue(nv);
        }

        return nent;
    }
    
    public String toString() {
        StringBuffer sb=new StringBuffer(getClass().getName());
        if (name!=null)
            sb.append("\n\tname:").append(name).append("\n\t");
        else
            sb.append("\n\tname:").append("null").append("\n\t");

        if (properties!=null)
            sb.append("properties:").append(properties).append("\n\t");
        else
            sb.append("properties:").append("{}").append("\n\t");

        if (value!=null)
            sb.append("value:").append(value.getClass().getName()).append("\t").append(value).append('\n');
        else
            sb.append("value:null").append("\t").append("?").append("\n");
        return sb.toString();
    }

}

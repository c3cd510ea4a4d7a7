/*
 * Describes one field of a property record: its name, Java type name, recognize flag, recognizer
 * key, and a record name and key. Setters store values as given, with no checks.
 */
package zenvizo.connector;

import java.io.Serializable;

import zenvizo.connector.cci.PropertyField;

public class PropertyDescription implements PropertyField, Serializable{

    static final long serialVersionUID =2266358838625364913L;
    
    String name;
    boolean recognize;
    String recognizerKey;
    String javaType;
    String recordName;
    String recordKey;
    
    public PropertyDescription() {
    }
    
    /**
     * Sets only name and Java type; recognize stays false and the other strings stay null.
     */
    public PropertyDescription(String n,String t) {
        name = n;
        javaType = t;
    }
    
    public void setName(String s) {
        name=s;
    }
    
    public String getName() {
        return name;
    }
    
    public void setRecognizerKey(String s) {
        recognizerKey=s;
    }
    
    public String getRecognizerKey() {
        return recognizerKey;
    }
    
    public void setJavaType(String s) {
        javaType=s;
    }
    
    public String getJavaType() {
        return javaType;
    }
    
    public void setRecordName (String s) {
        recordName=s;
    }
    
    public String getRecordName() {
        return recordName;
    }
    
    public void setRecordKey(String s) {
        recordKey=s;
    }
    
    public String getRecordKey() {
        return recordKey;
    }
    
    public void setRecognize(boolean b) {
       recognize=b;
    }
    
    public boolean getRecognize() {
        return recognize;
    }
    
    /**
     * Copies name, recognize flag, recognizer key and Java type into a new instance; recordName
     * and recordKey are left null in the copy.
     */
    public Object clone() {
        PropertyDescription fd= new PropertyDescription();
        fd.name=name;
        fd.recognize=recognize;
        fd.recognizerKey=recognizerKey;
        fd.javaType=javaType;
        return fd;
        
    }

}

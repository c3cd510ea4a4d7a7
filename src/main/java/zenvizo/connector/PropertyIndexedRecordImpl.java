/*
 * A record whose field values are the elements of an ArrayList, carrying alongside them a name, a
 * short description, a raw data object and a PropertyMetaDataImpl whose entries describe the
 * fields by position. Elements may themselves be such records, so a record forms a tree that
 * realClone, clearValues, filledElement and the two text renderers walk recursively. Field names
 * and types are printed only when the metadata holds exactly as many entries as the list;
 * otherwise fields are shown by position alone. Equality and hashing come from the list contents
 * only.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.connector.cci.PropertyMappedRecord;
import zenvizo.connector.cci.PropertyMetaData;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;

public class PropertyIndexedRecordImpl extends ArrayList implements PropertyIndexedRecord,
MessageRecordBuilder,Cloneable ,Serializable {
    
    static final long serialVersionUID =-1268339696795852827L;
    
    String recordName;
    String recordShortDescription; 
    /**
     * Opaque payload; it is only stored, returned, and printed by toString when not null.
     */
    Object rawData;
    
    PropertyMetaDataImpl metaData;
    
    /**
     * Platform line separator captured per instance and used by both renderers; it is not
     * transient, so it is serialized with the record.
     */
    String newLine = System.getProperty("line.separator");
    
    protected PropertyIndexedRecordImpl() {
        // Metadata starts as a fresh object instead of null, so toString prints the metadata
        // settings even for a new record.
        metaData=new PropertyMetaDataImpl();
    }
    /**
     * Factory methods for the builder interface; each returns a new instance of the named kind and
     * keeps no link to this record.
     */
    public PropertyIndexedRecord newPropertyIndexed() {
        return new  PropertyIndexedRecordImpl();
    }
    
    public PropertyMappedRecord newPropertyMapped() {
        return new PropertyMappedRecordImpl();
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
    public void setRaw(Object r) {
        rawData=r;
    }
    
    public Object getRaw() {
        return rawData;
    }
    
    /**
     * Reads the old value before replacing it and returns it; an out-of-range index throws from
     * get before anything changes.
     */
    public Object set(int index,Object element) {
        Object o=get(index);
        super.set(index,element);
        return o;
    }
    
    /**
     * One-level copy: name, description and a clone of the metadata are copied, while the
     * elements, nested records included, are shared with the original. With null metadata the call
     * on getMetaData() throws NullPointerException, which is caught and leaves the copy's fresh
     * metadata in place. rawData is not copied.
     */
    public Object clone() {
        PropertyIndexedRecord ob= new PropertyIndexedRecordImpl();
        ob.setRecordName(getRecordName());
        ob.setRecordShortDescription(getRecordShortDescription());
        try {
        ((PropertyIndexedRecordImpl)ob).setMetaData((PropertyMetaData)getMetaData().clone());
        }catch (NullPointerException ex) {}
        ob.addAll(this);
        return ob;
    }
    
    /**
     * Deep copy of the tree: nested PropertyIndexedRecordImpl elements are copied recursively,
     * while other elements such as Strings are shared. For a record ["a", ["b"]] the copy holds
     * the same "a" and a new inner record holding "b".
     */
    PropertyIndexedRecordImpl realClone() {
        PropertyIndexedRecordImpl ob=new PropertyIndexedRecordImpl();
        ob.setRecordName(getRecordName());
        ob.setRecordShortDescription(getRecordShortDescription());
        try {
            ob.setMetaData((PropertyMetaData)getMetaData().clone());
        }catch (NullPointerException ex) {}
        for (int i=0;i<size();i++) {
            Object o=get(i);
            if (o instanceof PropertyIndexedRecordImpl) ob.add(((PropertyIndexedRecordImpl)o).realClone());
            else ob.add(o);
        }
        return ob;
    }
    
    
    
    /**
     * Delegates to ArrayList, so two records with equal elements are equal and hash alike,
     * whatever their names or metadata.
     */
    public int hashCode() {
        return super.hashCode();
    }
    
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    
    public String getRecordName() {
        return recordName;
    }
    
    /**
     * new String(null) throws NullPointerException, which is caught, so passing null leaves the
     * previous name unchanged.
     */
    public void setRecordName(String s) {
        try {recordName=new String(s);}
        catch (NullPointerException x) {}
    }
    
    /**
     * Same rule as setRecordName: a null argument keeps the current description.
     */
    public void setRecordShortDescription(String s) {
        try {recordShortDescription=(new String(s));}
        catch (NullPointerException x) {}
    }
    
    public String getRecordShortDescription() {
        return recordShortDescription;
    }
    
    /**
     * Removes every element and also empties the metadata; null metadata is tolerated through the
     * caught NullPointerException.
     */
    public void clear() {
        super.clear();
        try {
            metaData.clear();
        }
        catch (NullPointerException nex) {}
    }
    
    /**
     * Keeps the size and shape of the record: nested records are cleared recursively and every
     * other slot is set to null. For ["a", ["b", 5]] the result is [null, [null, null]].
     */
    protected void clearValues() {
        for (int i=0;i<size();i++) {
            if (get(i) instanceof PropertyIndexedRecord) {
                ((PropertyIndexedRecordImpl)get(i)).clearValues();
            }else set(i,null);
        }
    }
    
    /**
     * super.clear() is used so the current metadata is not emptied first. Elements of o are added
     * as shared references, name and description keep their old values if o's are null, and if o
     * has no metadata the NullPointerException is caught and the current metadata stays.
     */
    void fill(PropertyIndexedRecord o) {
        super.clear();
        addAll(o);
        setRecordName(o.getRecordName());
        setRecordShortDescription(o.getRecordShortDescription());
        try {
            setMetaData((PropertyMetaData)o.getMetaData().clone());
        } catch(NullPointerException ex) {}
    }
    
    /**
     * The cast accepts only PropertyMetaDataImpl; any other PropertyMetaData implementation throws
     * ClassCastException.
     */
    public void setMetaData(PropertyMetaData md) {
        metaData=(PropertyMetaDataImpl)md;
    }
    public PropertyMetaData getMetaData() {
        return metaData;
    }
        
    public boolean hasMetaData() {
        if (metaData==null || metaData.isEmpty()) return false;
        return true;
    }
    
    public String toString() {
        return toString("");
    }
    /**
     * Renders XML-like text: a header, then description, raw data and metadata settings when
     * present, then one field-N element per entry numbered from 1. The prompt prefixes each line;
     * nested records are rendered with the same prompt, not a deeper one.
     */
    String toString(String prompt) {
        StringBuffer sb=new StringBuffer(prompt);
            sb.append("<PropertyIndexedRecord recordName=\"");
            sb.append(recordName);
            sb.append("\">").append(newLine);
            if (recordShortDescription != null) {
                sb.append(prompt).append("  <recordShortDescription>").append(recordShortDescription);
                sb.append("</recordShortDescription>").append(newLine);
            }
            if (rawData!=null) {
                sb.append(prompt).append("  <rawData>").append(rawData);
                sb.append("</rawData>").append(newLine);            
            }            
            if (metaData!=null) {
                    sb.append(prompt).append("  <recognizeFields>").append(metaData.recognizeFields);
                    sb.append("</recognizeFields>").append(newLine);
                if (metaData.extractor!=null) {
                    sb.append(prompt).append("  <extractor>").append(metaData.extractor);
                    sb.append("</extractor>").append(newLine);
                }
                if (metaData.formatter!=null) {
                    sb.append(prompt).append("  <formatter>").append(metaData.formatter);
                    sb.append("</formatter>").append(newLine);
                }
                if (metaData.characterSetMap!=null) {
                    sb.append(prompt).append("  <characterSetMap>").append(metaData.characterSetMap);
                    sb.append("</characterSetMap>").append(newLine);
                }
                if (metaData.validator!=null) {
                    sb.append(prompt).append("  <validator>").append(metaData.validator);
                    sb.append("</validator>").append(newLine);
                }                
                sb.append(prompt).append("  <separator>").append(metaData.separator);
                sb.append("</separator>").append(newLine);
                sb.append(prompt).append("  <line-separator>").append(metaData.lineSeparator);
                sb.append("</line-separator>").append(newLine);
            }
            for (int i=0; i<size(); i++) {
                // Name, type, recordKey and recordName attributes are printed only when the
                // metadata has one entry per element; a size mismatch falls back to the bare
                // field-N form below.
                if (metaData!=null && metaData.size()==size()){
                    sb.append(prompt).append("  <field-"); 
                    sb.append(i+1).append(" name=\"");
                    sb.append(((PropertyDescription)metaData.get(i)).getName());              
                    sb.append("\"");
                        String t=((PropertyDescription)metaData.get(i)).getJavaType();
                        // Type names are shortened for display: java.lang.String prints as String,
                        // the two record type names print as Record, and other names print in
                        // full.
                        if (t.startsWith("java.lang.")) {
                            t=t.substring("java.lang.".length());
                        }else if (t.equals("zenvizo.connector.PropertyIndexedRecord") || t.equals("zenvizo.connector.PropertyMappedRecord")) {
                            t="Record";
                        }
                        sb.append(" type=\"").append(t).append("\"");
                    if (((PropertyDescription)metaData.get(i)).getRecordKey()!=null) {
                        sb.append(" recordKey=\"").append(((PropertyDescription)metaData.get(i)).getRecordKey()).append("\"");
                    }
                    if (((PropertyDescription)metaData.get(i)).getRecordName()!=null) {
                        sb.append(" recordName=\"").append(((PropertyDescription)metaData.get(i)).getRecordName()).append("\"");
                    }
                    
                    if ((get(i) instanceof PropertyIndexedRecord)  ) {
                        sb.append(">").append(newLine).append(((PropertyIndexedRecordImpl)get(i)).toString(prompt));
                        sb.append("    ").append(newLine).append(prompt).append("  </field-");
                        sb.append(i+1).append(">").append(newLine);
                    }else if (get(i) instanceof byte[]) {
                        // Byte arrays are turned into text with the platform default charset and
                        // marked with class="[B".
                        sb.append(" class=\"[B\">").append((get(i)!=null)?new String((byte[])get(i)):"");
                        sb.append("</field-").append(i+1).append(">").append(newLine);                        
                    }else {
                        // A null value prints as an empty element body.
                        sb.append(">").append((get(i)!=null)?get(i):"");
                        sb.append("</field-").append(i+1).append(">").append(newLine);                 
                    }
                }else{
                    if (get(i) instanceof PropertyIndexedRecord  ) {
                        sb.append(prompt).append("  <field-").append(i+1);
                        sb.append(">").append(newLine).append( ((PropertyIndexedRecordImpl)get(i)).toString(prompt));
                        sb.append("    ").append(newLine).append(prompt).append("  </field-");
                        sb.append(i+1).append(">").append(newLine);  
                    }else if (get(i) instanceof byte[]) {
                        sb.append(prompt).append("  <field-");
                        sb.append(i+1).append(" class=\"[B\">").append((get(i)!=null)?new String((byte[])get(i)):"");
                        sb.append("</field-").append(i+1).append(">").append(newLine);                        
                    }else {
                        sb.append(prompt).append("  <field-");
                        sb.append(i+1).append(">").append((get(i)!=null)?get(i):"");                        
                        sb.append("</field-").append(i+1).append(">").append(newLine);                                         
                    }
                }
            }
            sb.append(prompt).append("</PropertyIndexedRecord>");
        return sb.toString();
    }
    
    
    /**
     * Shorter rendering that indents each nested level by four more spaces and omits the
     * description, raw data and metadata settings. With matching metadata, a nested record is
     * expanded in place only when its filledElement() is above zero.
     */
    String simpleDisplay(String prompt) {
        String ret=prompt+"<PropertyIndexedRecord recordName=\""+recordName+"\">"+newLine;
        for (int i=0;i<size();i++) {
            if (metaData!=null && metaData.size()==size()) {
                if (get(i) instanceof PropertyIndexedRecord && ((PropertyIndexedRecordImpl)get(i)).filledElement()>0){
                    ret+=prompt+"  <field-"+(i+1)+" name=\""+metaData.getName(i)+"\">"+newLine;
                    ret+=((PropertyIndexedRecordImpl)get(i)).simpleDisplay(prompt+"    ")+newLine+prompt+"  </field-"+(i+1)+">"+newLine;
                } else if (get(i) instanceof String && ((String)get(i)).length()>0){
                    ret+=prompt+"  <field-"+(i+1)+" name=\""+((PropertyDescription)metaData.get(i)).getName()+"\"";
                    ret+=">"+((get(i)!=null)?get(i):"")+"</field-"+(i+1)+">"+newLine; 
                }else{
                    ret+=prompt+"  <field-"+(i+1)+" name=\""+((PropertyDescription)metaData.get(i)).getName()+"\"";
                    ret+=">"+((get(i)!=null)?get(i):"")+"</field-"+(i+1)+">"+newLine;                   
                }
            }else{
                if (get(i) instanceof PropertyIndexedRecord){
                    ret+=prompt+"  <field-"+(i+1)+">"+newLine;
                    ret+=((PropertyIndexedRecordImpl)get(i)).simpleDisplay(prompt+"    ")+newLine+prompt+"  </field-"+(i+1)+">"+newLine;
                }else{
                    ret+=prompt+"  <field-"+(i+1)+">"+((get(i)!=null)?get(i):"")+"</field-"+(i+1)+">"+newLine;                   
                }
            }
        }
        ret+=prompt+"</PropertyIndexedRecord>";
        return ret;
    }
    
    /**
     * Counts non-empty String values through the whole tree; other types, nulls and empty strings
     * add nothing. For ["a", "", ["b", 5]] it returns 2.
     */
    int filledElement() {
        int res=0;
        for (int i=0;i<size();i++) {
            if (get(i) instanceof PropertyIndexedRecord) {
                res+=((PropertyIndexedRecordImpl)get(i)).filledElement();
            }else if (get(i) instanceof String && ((String)get(i)).length()>0) {
                res++;
            }
        }
        return res;
    }
}

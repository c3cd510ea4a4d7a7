/*
 * Stores a record's field values as a list, together with a record name, a short description and
 * metadata whose entries describe the fields by position when their count equals the list size; it
 * also builds new empty indexed and mapped records. Copies come in two depths: clone and fill
 * share the elements, while realClone recursively copies nested records. clear drops values and
 * metadata, whereas clearValues drops only the values. toString and simpleDisplay render the
 * record as indented XML-like text, and filledElement counts the non-empty strings that
 * simpleDisplay uses to decide whether to expand a nested record.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.connector.cci.ObjectField;
import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.ObjectMappedRecord;
import zenvizo.connector.cci.ObjectMetaData;
import zenvizo.connector.cci.ObjectRecordBuilder;

/**
 * List based ObjectIndexedRecord that also acts as an ObjectRecordBuilder.
 */
public class ObjectIndexedRecordImpl extends ArrayList implements ObjectIndexedRecord,
                                                                  ObjectRecordBuilder,
                                                                  Cloneable,
                                                                  Serializable {

    static final long serialVersionUID = 5839991581750922492L;

    String recordName;
    String recordShortDescription;
    ObjectMetaDataImpl metaData;

    /**
     * Line separator used by both text renderings.
     */
    String nl = System.getProperty("line.separator");

    /**
     * Every record starts with its own empty metadata, so getMetaData returns null only after
     * setMetaData(null).
     */
    protected ObjectIndexedRecordImpl() {
        super();
        metaData = new ObjectMetaDataImpl();
    }

    public ObjectIndexedRecord newObjectIndexed() {
        return new ObjectIndexedRecordImpl();
    }

    public ObjectMappedRecord newObjectMapped() {
        return new ObjectMappedRecordImpl();
    }

    /**
     * Replaces the element at index and returns the previous one.
     */
    public Object set(int index, Object element) {
        Object o = get(index);
        super.set(index, element);
        return o;
    }

    /**
     * ObjectIndexedRecord's clone <br>
     * Return clone of it self
     *
     * @return clone of ORB
     */
    public Object clone() {

        ObjectIndexedRecordImpl ob = new ObjectIndexedRecordImpl();
        ob.setRecordName(getRecordName());
        ob.setRecordShortDescription(getRecordShortDescription());
        // If metaData is null, the NullPointerException is swallowed and the copy keeps the empty
        // metadata its constructor made.
        try {
            ob.setMetaData((ObjectMetaDataImpl)getMetaData().clone());
        } catch (NullPointerException ex) {
        }

        /*
         * Shallow copy of the elements
         */
        ob.addAll(this);
        return ob;
    }
    /**
     * Each ObjectIndexedRecordImpl element is copied recursively, while any other element, such as
     * a String or byte array, is shared.
     */
    ObjectIndexedRecordImpl realClone() {

        ObjectIndexedRecordImpl ob = new ObjectIndexedRecordImpl();
        ob.setRecordName(getRecordName());
        ob.setRecordShortDescription(getRecordShortDescription());
        try {
            ob.setMetaData((ObjectMetaDataImpl)getMetaData().clone());
        } catch (NullPointerException ex) {
        }

        for (int i = 0; i < size(); i++) {
            Object o = get(i);
            if (o instanceof ObjectIndexedRecordImpl) {
                ob.add(((ObjectIndexedRecordImpl)o).realClone());
            } else
                ob.add(o);
        }
        return ob;
    }

    /**
     * hashCode and equals both delegate to ArrayList, so two records with the same elements are
     * equal whatever their name, description or metadata.
     */
    public int hashCode() {
        return super.hashCode();
    }

    public boolean equals(Object obj) {
        return super.equals(obj);
    }


    /**
     * Method getRecordName.
     * @return String
     */
    public String getRecordName() {
        return recordName;
    }

    /**
     * new String(s) throws on null and the catch ignores it, so a null argument leaves the current
     * name unchanged rather than clearing it.
     */
    public void setRecordName(String s) {
        try {
        recordName = new String(s);
        }
        catch (NullPointerException x) {}
    }

    /**
     * Same rule as setRecordName: a null argument keeps the previous description.
     */
    public void setRecordShortDescription(String s) {
        try {
        recordShortDescription = new String(s);
        }
        catch (NullPointerException x) {}
    }

    public String getRecordShortDescription() {
        return recordShortDescription;
    }

    /**
     * Unlike clearValues, this also empties the metadata, so the field layout is lost; a null
     * metadata is ignored.
     */
    public void clear() {
        super.clear();
        try {
            metaData.clear();
        } catch (NullPointerException nex) {
        }
    }

    /* Only clear the values of the field */
    protected void clearValues() {
        // Keeps the size and metadata: leaf values become null and nested records are cleared in
        // place, so ['a', nested['b']] becomes [null, nested[null]].
        for (int i = 0; i < size(); i++) {
            if (get(i) instanceof ObjectIndexedRecordImpl) {
                ((ObjectIndexedRecordImpl)get(i)).clearValues();
            } else
                set(i, null);
        }
    }

    /*
     * Fill data from other ORB
     */
    void fill(ObjectIndexedRecordImpl o) {
        // Uses ArrayList's clear so that this record's current metadata object is left untouched;
        // the elements of o are then shared, not copied.
        super.clear();
        addAll(o);
        // A null name or description in o keeps this record's values, and a null metadata in o
        // leaves the current one in place through the swallowed NullPointerException.
        setRecordName(o.getRecordName());
        setRecordShortDescription(o.getRecordShortDescription());
        try {
            setMetaData((ObjectMetaDataImpl)o.getMetaData().clone());
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Sets a new meta data.
     * @param md new meta data
     */
    public void setMetaData(ObjectMetaDataImpl md) {
        metaData = md;
    }

    /**
     * Obtain the meta information associated
     * with the current ObjectIndexedRecord instance.
     * @return
     *          ObjectMetaData associated with the instance
     */
    public ObjectMetaData getMetaData() {
        return metaData;
    }

    /**
     * Checks if the record has meta data
     */
    public boolean hasMetaData() {
        // A record whose metadata was cleared or never filled counts as having none.
        if (metaData == null || metaData.isEmpty())
            return false;

        return true;
    }

    public String toString() {
        return toString("");
    }

    /**
     * Per-field names and types are written only when the metadata has exactly one entry per
     * element; otherwise each element becomes a bare field-N tag, numbered from 1.
     */
    String toString(String prompt) {
        StringBuffer sb = new StringBuffer(prompt);
        sb.append("<ObjectIndexedRecord recordName=\"").append(recordName).append("\">").append(nl);
        if (recordShortDescription != null)
            sb.append(prompt).append("  <recordShortDescription>").append(recordShortDescription).append("</recordShortDescription>").append(nl);
        for (int i = 0; i < size(); i++) {
            if (metaData != null && metaData.size() == size()) {
                sb.append(prompt).append("  <field-").append(i+1).append(" name=\"").append(((ObjectField)metaData.get(i)).getName()).append("\"");
                String t = ((ObjectField)metaData.get(i)).getJavaType();
                // Without a declared type, the runtime class of the value is used, or an empty
                // string for a null value; 'java.lang.Integer' is shortened to 'Integer' by
                // dropping its 10-character prefix.
                if (t == null)
                    t = get(i) != null ? get(i).getClass().getName() : "";
                if (t.startsWith("java.lang.")) {
                    t = t.substring(10);
                } else if (t.equals("zenvizo.connector.cci.ObjectIndexedRecord") || t.equals("zenvizo.connector.ObjectMappedRecord")) {
                    t = "Record";
                }
                sb.append(" javaType=\"").append(t).append("\"");
                // byReference is written only when true, and the accessor names only when they are
                // set.
                if (((ObjectField)metaData.get(i)).isByReference())
                    sb.append(" byReference=\"").append(((ObjectField)metaData.get(i)).isByReference()).append("\"");
                if (((ObjectField)metaData.get(i)).getSetterName() != null)
                    sb.append(" setterName=\"").append(((ObjectField)metaData.get(i)).getSetterName()).append("\"");
                if (((ObjectField)metaData.get(i)).getGetterName() != null)
                    sb.append(" getterName=\"").append(((ObjectField)metaData.get(i)).getGetterName()).append("\"");
                // Nested records are rendered recursively, indented four more spaces in this
                // branch.
                if (get(i) instanceof ObjectIndexedRecord) {
                    sb.append(">").append(nl).append(((ObjectIndexedRecordImpl)get(i)).toString(prompt+"    ")).append("    ").append(nl).append(prompt).append("  </field-").append(i+1).append(">").append(nl);
                } else if (get(i) instanceof byte[]) {
                    // A byte array is printed as text decoded with the platform default charset
                    // and is marked with class="[B".
                    sb.append(" class=\"[B\">").append(get(i) != null ? new String((byte[])get(i)) : "").append("</field-").append(i+1).append(">").append(nl);
                } else {
                    sb.append(">").append(get(i) != null ? get(i) : "").append("</field-").append(i+1).append(">").append(nl);
                }
            } else {
                // In this branch nested records keep the same prompt, so they are not indented
                // further.
                if (get(i) instanceof ObjectIndexedRecord)
                    sb.append(prompt).append("  <field-").append(i+1).append(">").append(nl).append(((ObjectIndexedRecordImpl)get(i)).toString(prompt)).append("    ").append(nl).append(prompt).append("  </field-").append(i+1).append(">").append(nl);
                else if (get(i) instanceof byte[]) {
                    sb.append(prompt).append("  <field-").append(i+1).append(" class=\"[B\">").append(get(i) != null ? new String((byte[])get(i)) : "").append("</field-").append(i+1).append(">").append(nl);
                } else {
                    sb.append(prompt).append("  <field-").append(i+1).append(">").append(get(i) != null ? get(i) : "").append("</field-").append(i+1).append(">").append(nl);
                }
            }
        }
        sb.append(prompt).append("</ObjectIndexedRecord>");
        return sb.toString();
    }

    /**
     * A shorter form without types or accessor names. With matching metadata, a nested record is
     * expanded only if filledElement finds a non-empty String in it; otherwise it is appended
     * through its toString, which gives the full form.
     */
    String simpleDisplay(String prompt) {

        String ret = prompt+"<ObjectIndexedRecordImpl recordName=\""+recordName+"\">"+nl;
        for (int i = 0; i < size(); i++) {
            if (metaData != null && metaData.size() == size()) {
                if (get(i) instanceof ObjectIndexedRecordImpl && ((ObjectIndexedRecordImpl)get(i)).filledElement() > 0) {
                    ret += prompt+"  <field-"+(i+1)+" name=\""+metaData.getName(i)+"\">"+nl+((ObjectIndexedRecordImpl)get(i)).simpleDisplay(prompt+"    ")+nl+prompt+"  </field-"+(i+1)+">"+nl;
                } else if (get(i) instanceof String && ((String)get(i)).length() > 0) {
                    ret += prompt+"  <field-"+(i+1)+" name=\""+((ObjectField)metaData.get(i)).getName()+"\"";
                    ret += ">"+(get(i) != null ? get(i) : "")+"</field-"+(i+1)+">"+nl;
                } else {
                    ret += prompt+"  <field-"+(i+1)+" name=\""+((ObjectField)metaData.get(i)).getName()+"\"";
                    ret += ">"+(get(i) != null ? get(i) : "")+"</field-"+(i+1)+">"+nl;
                }
            } else {
                if (get(i) instanceof ObjectIndexedRecordImpl)
                    ret += prompt+"  <field-"+(i+1)+">"+nl+((ObjectIndexedRecordImpl)get(i)).simpleDisplay(prompt+"    ")+nl+prompt+"  </field-"+(i+1)+">"+nl;
                else {
                    ret += prompt+"  <field-"+(i+1)+">"+(get(i) != null ? get(i) : "")+"</field-"+(i+1)+">"+nl;
                }
            }
        }
        ret += prompt+"</ObjectIndexedRecordImpl>";
        return ret;
    }

    /**
     * Counts non-empty String values, recursing into nested records; nulls, empty strings and
     * other types add nothing, so ['a', '', 5, nested['b', null]] gives 2.
     */
    int filledElement() {
        int res = 0;
        for (int i = 0; i < size(); i++) {
            if (get(i) instanceof ObjectIndexedRecordImpl) {
                res += ((ObjectIndexedRecordImpl)get(i)).filledElement();
            } else if (get(i) instanceof String && ((String)get(i)).length() > 0)
                res++;
        }

        return res;
    }
}

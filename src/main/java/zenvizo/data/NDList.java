package zenvizo.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.ListIterator;
import java.util.Properties;

/**
 * <p>
 * Named List of NameDataEntry (NDEntry)
 * This is the basic container for all pieces of the zenvizo core.
 * with special field name (its can be null).<br>
 * A classic use of NDList is to point to an opaque object
 * </p>
 * NDList:= m NDEntry ; NDEntry:= {name; value};
 * <br>value:any object (can be a NDList)
 * <br>properties can be any name/value pairs and in each value for NDList &amp; NDEntry
 */
public class NDList extends ArrayList implements Cloneable,Serializable {

    static final long serialVersionUID = -5367784192114280419L;

    /** node name */
    String name;

    /** NDList global properties */
    Properties properties;

    /** dirty flag for the list (cached translate) set at true on changes of the list */
    boolean touchIn=false;

    /** change the name of the list
     * @param s String name
     */
    public void setName(String s) {
        name=s;
    }
    
    /**  get the name of the list
     * @return String name
     */
    public String getName() {
        return name;
    }

    /** set the properties of the list
     * @param hash of properties
     */
    public void setProperties(Properties p) {
        properties=p;
    }

    /** set the properties of the list from a string formated as properties
     * @param String properties
     */
    public void setProperties(String ps)  {
        properties=ParseProperties(ps);
    }

    /** get properties
     * @return Properties
     */
    public Properties getProperties() {
        return properties;
    }

    /** get property
     * <br>
     * gracely return null if properties==null
     * @param name of the property
     * @return String value or null
     */
    public String getProperty(String name) {
        try {
            return properties.getProperty(name);
        }
        catch(NullPointerException nex){
            return null;
        }
    }

    /** set one property
     * <br>
     * if the property-value is null, the property is removed (and old value return)
     * @param name of the property
     * @param String value or null
     * @return previous value of the set -or-null
     */
    public Object setProperty(String name,String val){
        if (properties==null)
            properties=new Properties();
        /* if NULL remove key */
        if (val==null)
            return properties.remove(name);
        else
            return properties.setProperty(name,val);
    }

    /** Parse a String representing properties and set a new Properties
     * @param p properties as string
     * @return Properties set to contains values, or null on error
     */
    public static Properties ParseProperties(String p) {
        try {
            String sp=p;
            ByteArrayInputStream is=new ByteArrayInputStream(sp.getBytes());
            Properties prop=new Properties();
            prop.load(is);
            return prop;
        }catch(Throwable t){
            return null;
        }
    }

    /** convert properties to ASCII string
     * @param Properties
     * @return String
     */
    static public String PropertiesToString(Properties p) {
        ByteArrayOutputStream os=new ByteArrayOutputStream(128){
            // skip the first line (the date comment written by store)
            public String toString(){
                int first=0;
                while (buf[first]!='\n') first++;
                first++;
                try{
                    return new String(buf,first,count-first);
                }catch(Throwable t){
                    return "";
                }
            }
        };
        try{
            p.store(os,null);
            return os.toString();
        }catch(Throwable t){
            return null;
        }
    }

    /** return true if the list as been explicitly touched
     * @return boolean is touched
     */
    public boolean isTouched(){
        return touchIn;
    }

    /** reset the flag touch
     * to reset the touch information a sub-components
     */
    public void resetTouched() {
        touchIn=false;
    }

    /**  Add the specified object to the receiver.
     * NDList is "narrow by construction", the object MUST be NDentry.
     * @param obj to add (must be NDEntry)
     * @return boolean true if added, false if not an NDEntry
     */
    public boolean add(Object o) {
        try {
            if (!super.add((NDEntry)o))
                return false;
            touchIn=true;
            return true;
        }catch (ClassCastException e){
            return false;
        }
    }

    /**  additionally list must be NDList
     */
    public boolean addAll(Collection c) {
        try {
            if (!super.addAll((NDList)c))
                return false;
            touchIn=true;
            return true;
        }catch (ClassCastException e){
            return false;
        }
    }

    /**
     * removes from this list all of the elements
     */
    public void clear() {
        touchIn=true;
        super.clear();
    }

    /**
     *  compares the specified object, have a NDList compliant.
     */
    public boolean equals(Object o) {
        try {
            return super.equals((NDList)o);
        }catch(ClassCastException t){
            return false;
        }
    }

    /**  removes the specified element if is present.
     * device for elements as NDentry
     */
    public boolean remove(Object o) {
        if (super.remove(o)){
            touchIn=true;
            return true;
        }
        return false;
    }

    /** return true if the NDList  contains one or more NDentry with
     * specified name.
     * @param name of entry
     * @return true if contains, false if not
     */
    public boolean contains(String name){
        NDEntry en;
        int size=size();
        for (int i=0; i < size; i++) {
            en=(NDEntry)get (i);
            try{
                if (en.getName().equals(name))
                    return true;

            }catch(NullPointerException npx){
            }
        }
        return false;
    }

    /** set the value of the first entry with the name found from an index
     * @param idx start index
     * @param name of the entry
     * @param data to put as value
     * @return boolean true if found, false if not
     */
    public boolean update(int idx,String name,Object data){
        try {
            ((NDEntry)get(indexOf(idx,name))).setValue(data);
            return true;
        }
        catch(Throwable t){
            return false;
        }
    }

    public boolean update(String name,Object data){
        try {
            ((NDEntry)get(indexOf(0,name))).setValue(data);
            return true;
        }
        catch(Throwable t){
            return false;
        }
    }

    /** remove  the node at the index
     * @param idx of the node to remove
     * @return previous Object at index or -null-
     */
    public Object remove(int idx){
        Object rem=super.remove(idx);
        if (rem!=null)
            touchIn=true;
        return rem;
    }

    /** insert a collection of nodes at index
     */
    public boolean addAll(int idx, Collection c){
        if (super.addAll(idx,(NDList)c)){
            touchIn=true;
            return true;
        }
        return true;
    }

    /** insert a single node at index
     */
    public void add(int idx, Object o){
        super.add(idx,(NDEntry)o);
        touchIn=true;
    }

    /** set the NDEntry at index
     */
    public Object set(int idx, Object o){
        if (!((NDEntry)get(idx)).getName().equals(((NDEntry)o).getName()))
            touchIn=true;
        return super.set(idx,(NDEntry)o);
    }

    /** convenience method: return String array of keys
     * @return Object[] of keys
     */
    public String[] keys(){
        String [] keys=new String[size()];
        for (int i=0; i < keys.length; i++)
            keys[i]=((NDEntry)get(i)).getName();

        return keys;
    }

    /** convenience method: return Object array of values
     * @return Object[] of values
     */
    public Object[] values(){
        Object [] vals=new Object[size()];
        for (int i=0; i < vals.length; i++)
            vals[i]=((NDEntry)get(i)).getValue();

        return vals;
    }

    /** get a read-only ListIterator on the nodes with specified name
     * @param idx not used
     * @param name of entry to found
     * @return ListIterator on found nodes or null if none
     */
    public ListIterator listIterator(int idx,String name){
        NDEntry en;
        ArrayList res=null;
        int size=size();
        for (int i=0; i < size; i++) {
            en=(NDEntry)get (i);
            try{
                    if (en.getName().equals(name)) {
                            if (res==null)
                                            res=new ArrayList();
                            res.add(en);
                    }
            }catch(NullPointerException npx){
            }
        }
        try{
            return new NDListIterator(res.listIterator());
        }catch(NullPointerException nex){
            return null;
        }
    }

    /** Idem List::indexOf
     * return the first index of name (r-o)
     * @param idx of the search
     * @param name
     * @return index or -1 if not found
     */
    public int indexOf(int idx,String name){
        try {
            while (!sameName((NDEntry)get(idx),name))
                idx++;

            return idx;
        }catch (IndexOutOfBoundsException e){
            return -1;
        }
    }

    /** return the node from a index
     * @param idx of searching
     * @param name of entry to found (must be the first of list to found
     * @return node or null
     */
    public NDEntry get(int idx,String name){
        try {
            NDEntry ent;
            while (true) {
                ent=(NDEntry)get(idx);
                if (sameName(ent,name))
                    return ent;

                idx++;
            }
        }catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    /** return the node Value from a index
     * @param idx of searching
     * @param name of entry to found (must be the first of list to found
     * @return Object node value or null
     */
    public Object getValue(int idx,String name){
        try {
            NDEntry ent;
            while (true) {
                ent=(NDEntry)get(idx);
                if (sameName(ent,name))
                    return ent.getValue();

                idx++;
            }
        }catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    /** return the Properties of first node find from a index
     * @param idx of searching
     * @param name of entry to found (must be the first of list to found)
     * @return node Properties or null
     */
    public Properties getProperties(int idx,String name){
        try {
            NDEntry ent;
            while (true) {
                ent=(NDEntry)get(idx);
                if (sameName(ent,name))
                    return ent.getProperties();

                idx++;
            }
        }catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    // true if the entry has a non-null name equal to name
    private static boolean sameName(NDEntry en,String name){
        return en.getName()!=null && en.getName().equals(name);
    }

    /** clone the NDList from name/properties/recursive
     */
    public Object clone(){
        NDList ndl=new NDList();
        ndl.setName(name);
        try {
            ndl.setProperties((Properties)properties.clone());
        }catch(NullPointerException nex){
        }

        int sz=size();
        for (int i=0; i < sz; i++)
            ndl.add(((NDEntry)get(i)).clone());

        return ndl;
    }

    public String toString() {
        StringBuffer sb=new StringBuffer(this.getClass().getName());
        sb.append("\nname: ").append(name);
        sb.append("\nprop: ").append(properties).append("\n");
        for (int i=0; i < size(); i++)
            sb.append(get(i)).append("\n");
        return sb.toString();
    }

    // read-only ListIterator over the selected entries
    private  class NDListIterator implements ListIterator {
        private ListIterator lit;
        NDListIterator(ListIterator i)
        {
                lit=i;
        }
        public boolean hasNext(){return lit.hasNext();}
        public Object next(){return lit.next();}
        public boolean hasPrevious(){return lit.hasPrevious();}
        public Object previous(){return lit.previous();}
        public int nextIndex(){return lit.nextIndex();}
        public int previousIndex(){return lit.previousIndex();}

        public void remove(){throw new UnsupportedOperationException();}
        public void set(Object o){throw new UnsupportedOperationException();}
        public void add(Object o){throw new UnsupportedOperationException();}
    }

    public static void main (String[] arg) {
        try {
            NDList li=new NDList();
            li.setProperties("mime=application/x-acp");
            li.add(new NDEntry("mult","<R&D1>"));
            li.add(new NDEntry("first","C\u00e9sane","class=java.lang.String"));
            li.add(new NDEntry("second",new Integer(11)));
            li.add(new NDEntry("third",new Double(3.15),"class=java.lang.Double"));
            li.add(new NDEntry("fourth",new Date()));
            li.add(new NDEntry(null,"<R&D>"));
            li.add(new NDEntry("mult","<R&D2>"));
            li.add(new NDEntry("noise","NOISE"));
            li.add(new NDEntry("mult","<R&D3>"));
            ListIterator lit1=li.listIterator();
            while(lit1.hasNext())
                System.out.println(lit1.next().toString());
            lit1=li.listIterator(0,"mult");
            System.out.println("get"+li.get(1));
            System.out.println("--------------------------------------");
            while(lit1.hasNext())
                System.out.println(lit1.next().toString());
            lit1.add("caca");
        }catch(Throwable th){
            th.printStackTrace();
        }
    }

}

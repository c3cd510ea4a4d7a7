package zenvizo.record.cci;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.resource.cci.MappedRecord;

public interface DomMappedRecord extends MappedRecord, Cloneable, DomRecord {

    // Clears way the values in the value list
    public void clear();

    // Answers whether or not a key exists
    public boolean containsKey(Object key);

    // Answers whether or not a value exists
    public boolean containsValue(Object value);

    // Collects Map entries to a set and returns it
    public Set entrySet();

    // Answers whether or not this map is equal to the given object
    public boolean equals(Object m);

    // Retrieves an object (List) from the value list
    // using key.
    public Object get(Object key);

    // Retrieves the first object from a list on the
    // given key argument
    public Object getFirst(Object key);

    public DomElement[] getXml(Object key);

    // Retrieves an object from the value list
    // using argument key version
    public Object getValue(Object key);

    // Retrieves the first object from a list on the
    // given key argument
    public Object getFirstValue(Object key);

    // Gets the hash code of this map key
    public int hashCode();

    // Answers whether or not this map is empty
    public boolean isEmpty();

    // Collects the keys of the value map to a set
    // and returns it
    public Set keySet();

    // Attaches a mapped value to the value map
    // under the key
    public Object put(Object key, Object value);

    // Attaches all mapped values to this value map
    // under the given map keys
    public void putAll(Map t);

    // Removes a mapped object from the value map
    // under the given key argument
    public Object remove(Object key);

    // Gets the size of this value map
    public int size();

    // Collects all values from the map into a list,
    // which is then returned to the caller
    public Collection values();

    // Clones this instance of MappedRecord
    public Object clone();

    // Generates a string dump of the data collection
    public String toString();
}

/*
 * Keeps key/value pairs in insertion order as two-element arrays in one list. Lookup by key scans
 * the list from the start, and getKey and getValue read an entry by its position. put never
 * replaces an existing entry, so a key can occur several times, and get returns the value of its
 * first occurrence.
 */
package zenvizo.util;

import java.util.ArrayList;

public class OrderedMap
{
    ArrayList entries = new ArrayList();

    public OrderedMap()
    {
    }

    public Object put(Object key, Object value)
    {
        Object[] pair = new Object[2];
        pair[0] = key;
        pair[1] = value;
        entries.add(pair);
        return value;
    }

    public Object get(Object key)
    {
        for (int i=0; i<entries.size(); i++)
        {
            Object[] pair = (Object[])entries.get(i);
            // The key must not be null, because equals is called on it.
            if (key.equals(pair[0]))
            {
                return pair[1];
            }
        }
        return null;
    }

    public Object getKey(int i)
    {
        if (i<0 || i>=entries.size())
        {
            return null;
        }
        Object[] pair = (Object[])entries.get(i);
        return pair[0];
    }
    public Object getValue(int i)
    {
        if (i<0 || i>=entries.size())
        {
            return null;
        }
        Object[] pair = (Object[])entries.get(i);
        return pair[1];
    }

    public int size()
    {
        return entries.size();
    }

    public void clear()
    {
        entries.clear();
    }
}

/*
 * Iterates a Loggable's parallel keys and values lists by position and returns each pair as a
 * read-only Map.Entry. The size is read once at construction, so lists that grow or shrink
 * afterwards are not tracked.
 */
package zenvizo.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class LogIterator implements Iterator
{
  Loggable content;
  int      sz;
  int      index;

  LogIterator(Loggable l)
  {
    content = l;
    sz      = content.keys.size();
  }

  public boolean hasNext()
  {
    return index < sz;
  }

  public Object next()
    throws NoSuchElementException
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    // Keys are cast to String. Past the end NoSuchElementException is thrown, and both setValue
    // and remove are unsupported.
    String key   = (String) content.keys.get(index);
    Object value = content.values.get(index);

    index++;

    class MapEntry implements Map.Entry
    {
      Object key, value;

      MapEntry(Object key, Object value)
      {
        this.key   = key;
        this.value = value;
      }

      public boolean equals(Object o)
      {
        return false;
      }

      public Object getKey()
      {
        return key;
      }

      public Object getValue()
      {
        return value;
      }

      public Object setValue(Object v)
      {
        throw new UnsupportedOperationException();
      }
    }
    return new MapEntry(key, value);
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}

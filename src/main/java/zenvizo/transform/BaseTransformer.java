/*
 * Supplies the shared machinery that concrete transformers build on. It turns incoming arguments
 * into argument arrays, creates destination records or beans, and reads and writes values on
 * DOM-style mapped records or JavaBeans addressed by slash-separated paths with optional
 * @attribute parts. Subclasses implement transform and call the underscore helpers. prepareArgs is
 * meant to be called in pairs, sources first and results second, because the second call stores
 * its array in output, which _newDestination_ later fills. Bean access goes through Introspector
 * property descriptors, and _convertDefault_ converts strings, number wrappers, dates and byte or
 * char arrays when a record value is written to a typed bean property.
 */
package zenvizo.transform;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpressionException;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.record.DataEngineImpl;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomElementImpl;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordValidator;
import zenvizo.util.FileContent;
import zenvizo.util.JavaElementTypeMeta;
import zenvizo.util.ReflectUtility;

/**
 * Instances keep state that changes on every call (output, prepCount and the named iterators), so
 * one instance carries that state from one call to the next.
 */
public abstract class BaseTransformer implements Transformer
{
  protected TransformerDefinition definition;
  /**
   * When set, _newDestination_ asks it for mapped records by name, and its DataEngineImpl class
   * loader is used to load bean@ and target classes; when null, the helpers fall back to
   * DelegateRec and to Class.forName or the thread context class loader.
   */
  protected DataEngine dataEngine;
  protected String[] sourceTypes;
  /**
   * Maps a name to a live Iterator; _initIterator_ fills it and _getNext_ consumes it, so an
   * iterator advances across calls until it is replaced.
   */
  Map iterators = new HashMap();
  /**
   * Returned as the same map by getIterInstances, so callers read and change this instance's
   * contents directly.
   */
  Map iterInstances = new HashMap();
  /**
   * Result array captured by the second prepareArgs call of a pair; _newDestination_ replaces its
   * slots with Collections of created destinations.
   */
  protected Object[] output;
  /**
   * Only ever 0 or 1: 0 means the next prepareArgs call is the source call of a pair, 1 means it
   * is the result call.
   */
  protected int prepCount;
  /**
   * When true, the helpers trace their targets, names and values to System.err.
   */
  protected boolean debug;

  public void configure(TransformerDefinition def)
  {
    definition = def;
  }

  public TransformerDefinition getConfiguration()
  {
    return definition;
  }

  public void setDataEngine(DataEngine de)
  {
    dataEngine = de;
  }

  public DataEngine getDataEngine()
  {
    return dataEngine;
  }

  /**
   * Implemented by each transformer: takes the source value(s)
   * in arg and fills or returns the result(s) based on res.
   */
  public abstract Object transform(Object arg, Object res);

  /**
   * Hands out the field itself, not a copy.
   */
  public Map getIterInstances()
  {
    return iterInstances;
  }

  /**
   * Turns arg into an Object[]. An exact Object[] is used as is, reshaped on the source call; any
   * other non-null value is wrapped in a one-slot array, and null gives null. The source call
   * (prepCount 0) reshapes nested arrays and sets prepCount to 1. The result call stores the array
   * in output and resets prepCount to 0, so the two calls must alternate.
   */
  protected Object[] prepareArgs(Object arg)
  {
    Object[] ret = null;
    // Only arrays whose component type is exactly Object qualify; a String[] argument is wrapped
    // as a single value instead of being spread.
    if((arg != null) && arg.getClass().isArray() && arg.getClass().getComponentType().equals(Object.class))
    {
      //nested arrays of DomElements become collections, other nested arrays are flattened out
      if(prepCount == 0)
      {
        // Nested entries are replaced inside the caller's array (oa[i] = col), so the array passed
        // in is changed even when no flattened copy is made.
        Object[] oa = (Object[])arg;
        //find out if we need to flatten out
        int len = 0;
        for(int i=0; i < oa.length; i++)
        {
          if(oa[i] != null)
          {
            // Reference arrays of any component type, String[] included, pass this test, so the
            // later isArray branch only sees primitive arrays.
            if(oa[i] instanceof Object[])
            {
              boolean collection = false;
              boolean args = false;
              for(int j=0; j < Array.getLength(oa[i]); j++)
              {
                if((Array.get(oa[i], j) != null))
                {
                  if(Array.get(oa[i], j) instanceof DomElement)
                    collection = true;
                  else
                    args = true;
                }
              }

              // A single non-DomElement entry forces spreading even if DomElements are also
              // present; an empty or all-null nested array counts as not a collection either.
              if(args)
                collection = false;

              if(!collection)
              {
                // An empty nested array still reserves one slot. For {"a", {1,2}, {}}, len is
                // 1+2+1 = 4, and the copy below yields {"a",1,2,null}, because the empty array
                // contributes nothing and the last slot stays null.
                if(Array.getLength(oa[i]) > 0)
                  len += Array.getLength(oa[i]);
                else
                  len ++;
              }
              else
              {
                // Nested arrays made only of DomElements (nulls allowed) become a List that fills
                // one slot, so the transformer sees them as one collection argument.
                List col = new ArrayList();
                for(int j=0;j<Array.getLength(oa[i]);j++)
                {
                  col.add(Array.get(oa[i], j));
                }
                oa[i] = col;
                len ++;
              }
            }
            else if(oa[i].getClass().isArray())
            {
              // Primitive arrays become Lists of boxed values (Array.get boxes each entry) and
              // take one slot.
              List col = new ArrayList();
              for(int k=0;k<Array.getLength(oa[i]);k++)
              {
                col.add(Array.get(oa[i], k));
              }
              oa[i] = col;
              len++;
            }
            else
              len ++;
          }
          else
            len ++;
        }

        // Spreading happens only when the count grows, so a nested array with one non-DomElement
        // entry stays nested: {"a", {1}} gives len 2 and is returned unchanged.
        if(len > oa.length)
        {
          //must flatten something
          Object[] tmp = new Object[len];
          int j = 0;
          for(int i=0;i < oa.length; i++)
          {
            // Lists built above are not Object[], so they are copied as single slots while the
            // other nested arrays are spread in order.
            if((oa[i] != null) && (oa[i] instanceof Object[]))
            {
              Object[] ap = (Object[])oa[i];
              for(int k=0;k<ap.length; k++)
                tmp[j++] = ap[k];
            }
            else
              tmp[j++] = oa[i];
          }
          arg = tmp;
        }
      }
      // Without spreading, ret is the caller's (possibly modified) array itself, not a copy.
      ret = (Object[])arg;
    }
    else
    {
      if(arg != null)
      {
        ret = new Object[1];
        ret[0] = arg;
      }
    }

    // The result call of the pair: its array becomes output for _newDestination_.
    if(prepCount == 1)
    {
      // A null result argument still leaves output as a one-slot array, so _newDestination_ can
      // use slot 0.
      if(ret == null)
        ret = new Object[1];
      output = ret;
      prepCount = 0;
    }
    else
      prepCount ++;

    return ret;
  }

  //// protected methods

  protected Object _insureCapacity_(Object target, String name, int idx, int pad) throws Throwable
  {
    // pad is raised to at least idx+1 so entry idx is sure to exist: idx 3 with pad 0 gives pad 4.
    if(pad <= idx)
      pad = idx+1;

    if(debug)
      System.err.println("_insureCapacity_ on "+target.getClass()+":"+target.hashCode()+" name "+name+" idx "+idx+" pad "+pad);

    if(target instanceof DomMappedRecord)
    {
      DomMappedRecord rec = (DomMappedRecord)target;
      // clone becomes true when children already exist; new entries are then copies of the first
      // child with values cleared, so they keep its structure.
      boolean clone = false;
      DomElement[] del = (DomElement[])rec.get(name);
      ArrayList lst = new ArrayList();
      int len = 0;
      if(del != null)
      {
        //convert to mapped records
        len = del.length;
        for(int i=0; i<len; i++)
        {
          // Data children are rebuilt as mapped records from their raw form, so every entry handed
          // back can hold sub-elements.
          if(del[i] instanceof DomData)
            del[i] = DelegateRec.createMappedRecord(DelegateRec.getRaw(del[i]));
          lst.add(del[i]);
        }
        clone = true;
      }
      for(int i=len; i<pad; i++)
      {
        if(clone)
        {
          // Copies the first existing child; addRecord is used only when there were no children at
          // all.
          DomRecord dr = (DomRecord)(((DomMappedRecord)del[0]).clone());//clone one of them
          dr.clearValues();
          // add on the implementation class returns the element as stored in rec, and that
          // instance is the one collected.
          dr = ((DomMappedRecord)(((DomMappedRecordImpl)rec).add(name, dr)));
          lst.add(dr);
        }
        else
        {
          lst.add(rec.addRecord(name));
        }
      }

      // The array holds the existing entries followed by the new ones, len or pad entries,
      // whichever is larger.
      del = (DomElement[])lst.toArray(new DomElementImpl[0]);

      if(debug)
        System.err.println("_insureCapacity_ returns "+del.getClass()+":"+del.hashCode());

      return del;
    }
    else
    {
      // For an array target only entry idx is inspected; the rest of the array is left alone.
      if(target.getClass().isArray())
        target = Array.get(target, idx);

      //target is object
      if(name.startsWith("/"))
        name = name.substring(1); //not a top level thing

      BeanInfo bi = Introspector.getBeanInfo(target.getClass());
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for(int i=0;i<pd.length;i++)
      {
        if(name.equals(pd[i].getName()))
        {
          Method met = pd[i].getReadMethod();
          // Without a getter the property is treated as absent; without a setter the current value
          // is returned as is, with no growing or creation.
          if(met == null)
            return null;

          Object o = met.invoke(target, (Object[])null);
          met = pd[i].getWriteMethod();
          if(met == null)
            return o;

          //determine component type
          Class propType = pd[i].getPropertyType();

          if(propType.isArray())
          {
            // offset is the current array length. With length 2 and pad 4, a new array of 4 gets
            // the two old entries plus two newly constructed ones.
            int offset = 0;
            if(o != null)
              offset = Array.getLength(o);
            if(offset >= pad)
            {
              if(debug)
                System.err.println("_insureCapacity_ array exists returns "+o);
              return o;
            }

            Class comp = pd[i].getPropertyType().getComponentType();
            Object newArray = Array.newInstance(comp, pad);
            int j=0;
            for(j=0;j<offset;j++)
              Array.set(newArray, j, Array.get(o, j));
            // Each added slot gets a fresh instance from the component type's no-arg constructor,
            // so that type must be instantiable.
            for(j=offset;j<pad;j++)
              Array.set(newArray, j, comp.newInstance());
            o = newArray;

            if(debug)
              System.err.println("_insureCapacity_ array new returns "+o);
          }
          else
          {
            // A null object property is created with its no-arg constructor and set below; for
            // types ReflectUtility counts as primitive, null is returned and nothing is created.
            if(o == null)
            {
              if(ReflectUtility.isPrimitive(pd[i].getPropertyType()))
                return null;

              o = pd[i].getPropertyType().newInstance();
            }
            else if(Collection.class.isAssignableFrom(propType))
            {
              Collection col = (Collection)o;
              // With at least pad elements, iterating pad times returns element number pad-1: pad
              // 2 returns the second element, matching idx 1.
              if(col.size() >= pad)
              {
                Iterator it = col.iterator();
                int j;
                for(j=0; j<pad;j++)
                  o = it.next();
                if(debug)
                  System.err.println("_insureCapacity_ collection exists returns "+o);
                return o;
              }
              else
              {
                //handle the case of lists of elements of interface type
                JavaElementTypeMeta jt = met.getAnnotation(JavaElementTypeMeta.class);
                if(jt != null)
                {
                  ClassLoader cl = target.getClass().getClassLoader();
                  propType = cl.loadClass(jt.value());
                  Object elem = propType.newInstance();
                  ((Collection)o).add(elem);
                  if(debug)
                    System.err.println("_insureCapacity_ collection new returns "+elem);
                  return elem;
                }
              }
            }
          }
          // Writing back through the setter attaches a newly built array or object to target; an
          // existing object is simply set again.
          Object[] args = new Object[1];
          args[0] = o;
          met.invoke(target, args);
          if(debug)
            System.err.println("_insureCapacity_ returns "+o);
          return o;
        }
      }//for fields
    }
    // Reached when no property matches name, or when target is a record and nothing else applies.
    return null;
  }

  /**
   * Creates or reuses the destination object for output slot idx and collects it in a Collection
   * kept in that slot, so requires a prior prepareArgs pair. If the slot holds a preset value, the
   * first call returns it and the slot becomes a list holding it; later calls build new objects
   * from name. With output[0] = X, the first call returns X and leaves [X]; the next call adds a
   * new Y, leaving [X, Y].
   */
  protected Object _newDestination_(String name, int idx)
  {
    Object ret = null;
    // A null slot also takes this branch; ret stays null and a fresh object is built below.
    if(!(output[idx] instanceof Collection))
    {
      ret = output[idx];
      output[idx] = null;
    }
    Collection col = (Collection)output[idx];
    if(col == null)
    {
      col = new ArrayList();
      output[idx] = col;
    }

    if(ret == null)
    {
      if(name.startsWith("record@"))
      {
        if(dataEngine != null)
        {
          name = name.substring(7);
          // The text after record@ must contain a slash; the parts before and after the first
          // slash become the two arguments to getMappedRecord.
          int slash = name.indexOf("/");
          ret = dataEngine.getMappedRecord(name.substring(0, slash), name.substring(slash+1));
        }
        else
          ret = DelegateRec.createMappedRecord();
      }
      else
        if(name.startsWith("bean@"))
        {
          try
          {
            if(dataEngine != null)
            {
              // bean@ names a class with a public no-arg constructor; it is loaded with the data
              // engine's class loader when there is one.
              ret = Class.forName(name.substring(5), true, ((DataEngineImpl)dataEngine).getClassLoader()).newInstance();
            }
            else
            {
              ret = Class.forName(name.substring(5)).newInstance();
            }
          }
          catch(Throwable th)
          {
            // Any loading or construction failure is printed and rethrown as
            // IllegalArgumentException with the original as its cause.
            th.printStackTrace();
            IllegalArgumentException iax = new IllegalArgumentException(th.toString());
            iax.initCause(th);
            throw iax;
          }
        }
        else
          throw new IllegalArgumentException(name+" "+idx);
    }
    col.add(ret);
    return ret;
  }

  /**
   * Runs record validators over o, a single value or an Object[]; o must be non-null. Only
   * DomMappedRecord entries are checked, and each one only when its metadata names a validator and
   * its validate entry is "true". A new validator instance is created per record via
   * Class.forName, and errors thrown by validate reach the caller.
   */
  public static void _validate_(Object o) throws Exception
  {
    Object[] res = null;
    if(!o.getClass().isArray())
    {
      res = new Object[1];
      res[0] = o;
    }
    else
      res = (Object[])o;
    for(int i=0;i<res.length;i++)
    {
      if(res[i] instanceof DomMappedRecord)
      {
        // Any mapped record reaching here must be DomMappedRecordImpl, since the indexed view
        // comes from that class.
        DomIndexedRecord dir = ((DomMappedRecordImpl)res[i]).getIndexedRecord();
        DomMetaData xmd = dir.getMetaData();
        if(xmd != null)
        {
          String recordValidator = xmd.getValidator();
          String recordKey = recordKey = xmd.getKey();
          if((recordValidator != null) && (recordValidator.length() != 0))
          {
            // NOTE Validate only if requested by the record itself
            if("true".equals(xmd.get("validate")))
            {
              RecordValidator validator = null ;
              try
              {
                validator = (RecordValidator) Class.forName(recordValidator).newInstance() ;
              }
              catch(ClassNotFoundException e)
              {
                // Class lookup and construction failures are reported as MissingResourceException
                // carrying the validator class name and the record key.
                throw new MissingResourceException(e.toString(), recordValidator, recordKey) ;
              }
              catch(IllegalAccessException e)
              {
                throw new MissingResourceException(e.toString(), recordValidator, recordKey) ;
              }
              catch(InstantiationException e)
              {
                throw new MissingResourceException(e.toString(), recordValidator, recordKey) ;
              }
              // You didn't get an exception, so go ahead and validate the record
              validator.validate(dir, null) ;
            }
          }
        }
      }
    }
  }

  protected void _setRecordValue_(Object o, String name, Object value)
  {
    if(value == null)
      return; //dont do anything with nulls

    if(o instanceof Collection)
    {//use the first element
      Iterator it = ((Collection)o).iterator();
      if(!it.hasNext())
        return;
      o = it.next();
    }

    //empty check here
    if(value instanceof String[])
    {
      String[] sa = (String[])value;
      boolean empty = true;
      for(int i=0; i<sa.length; i++)
      {
        if(sa[i] != null)
        {
          empty = false;
          break;
        }
      }
      if(empty)
        return;
    }

    //not a ds smart node, must be a bean
    if(!(o instanceof DomMappedRecordImpl))
    {
      // record=true makes the bean setter convert value to the property's declared type through
      // _convertDefault_.
      _setBeanValue_(o, name, value, null, true);
      return;
    }

    DomMappedRecordImpl rec = (DomMappedRecordImpl)o;
    // count is the number of record segments: "a/b/c" gives count 2, walks a then b, and leaves c
    // as the final name.
    StringTokenizer st = new StringTokenizer(name, "/");
    int count = st.countTokens()-1;
    if(count > 0) //have recs
    {
      DomMappedRecordImpl cur = rec;
      boolean empty = false;
      for(int i=0; i<count; i++)
      {
        String key = st.nextToken();
        //do this to avoid replication...
        //keep adding same one since always only one
        cur = null;
        // Once a segment was missing and a record was added, empty stays true, so every deeper
        // segment is created new without a lookup.
        if(!empty)
        {
          DomElement de = (DomElement)rec.getFirst(key);
          if((de != null) && (de instanceof DomMappedRecord))
          {
            cur = (DomMappedRecordImpl)rec.getFirst(key);
          }
          else
          {
            if(de != null)
            {
              // An existing data child at this segment is replaced by a mapped record built from
              // its raw form, and the walk continues in that record.
              cur = (DomMappedRecordImpl)DelegateRec.createMappedRecord(DelegateRec.getRaw(de));
            }
          }
        }
        if(empty || (cur == null))
        {
          cur = (DomMappedRecordImpl)rec.addRecord(key);//ok, add non-existent
          empty = true;
        }
        rec = cur;
      }
      name = st.nextToken();
    }

    // A String is stored with put when the element is absent; otherwise the first existing
    // element, which must be data, has its value replaced.
    if(value instanceof String)
    {
      //no brainer here
      int at = name.indexOf("@");

      if(at == -1)
      {
        DomElement[] de = (DomElement[])rec.get(name);
        if(de == null)
          rec.put(name, value);
        else
        {
          ((DomData)de[0]).setValue(value);//replace data
        }
      }
      else
      {
        DomElement el = null;

        // For "x@y" the attribute goes on the first x element, and a data element x is added if
        // none exists; at 0 ("@y") the current record itself is used.
        if(at > 0)
        {
          DomElement[] els = (DomElement[])rec.get(name.substring(0, at));
          if(els != null)
            el = els[0];
          if(el == null)
            el = rec.addData(name.substring(0, at));
        }
        else
          el = rec;

        el.setAttribute(name.substring(at+1), (String)value);
      }
    }
    else //String[]
    {
      //cases:
      //    -1- the value is an attribute of the record itself: name = "@xxx"
      //        - only the first value is used.
      //    -2- the value is an attribute of a child element: name = "xx/@yyy"
      //        - works as in -1-
      //    -3- the value is an attribute of elements: name = "xx@yyy"
      //        - the first value is set on the first element
      //    -4- run of the mill - if there is no element yet, add one per value,
      //        otherwise set the values of the existing elements, and add the
      //        remainder as new data elements in the same parent

      String[] svals = (String[])value;
      int at = name.indexOf("@");

      // Without @, values are written in order. Existing elements are overwritten pairwise and
      // extra values are added as new data elements: two existing and {"x","y","z"} gives two
      // overwrites and one addition. Existing elements beyond the values are left untouched.
      if(at == -1)
      {
        DomElement[] de = (DomElement[])rec.get(name);
        if(de == null)
        {
          rec.put(name, svals[0]);
          for(int i=1; i<svals.length;i++)
          {
            DomData data = rec.addData(name);
            data.setValue(svals[i]);
          }
        }
        else
        {
          int i=0;
          for(i=0; i<de.length && i < svals.length; i++)
          {
            ((DomData)de[i]).setValue(svals[i]);
          }
          for( ; i < svals.length; i++)
          {
            DomData data = rec.addData(name);
            data.setValue(svals[i]);
          }
        }
      }
      else
      {
        DomElement el = null;

        if(at > 0)
        {
          DomElement[] els = (DomElement[])rec.get(name.substring(0, at));
          if(els != null)
            el = els[0];
          if(el == null)
            el = rec.addData(name.substring(0, at));
        }
        else
          el = rec;

        el.setAttribute(name.substring(at+1), svals[0]);
      }
    }
  }

  /**
   * Indexed variant that writes a single String to the idx-th occurrence of the final element or
   * attribute. o must be a DomMappedRecordImpl, since Collections and beans are not handled here,
   * and value must be a String, since it is cast after the empty check.
   */
  protected void _setRecordValue_(Object o, String name, Object value, int idx)
  {
    if(value == null)
      return; //dont do anything with nulls

    //empty check here
    if(value instanceof String[])
    {
      String[] sa = (String[])value;
      boolean empty = true;
      for(int i=0; i<sa.length; i++)
      {
        if(sa[i] != null)
        {
          empty = false;
          break;
        }
      }
      if(empty)
        return;
    }

    DomMappedRecordImpl rec = (DomMappedRecordImpl)o;
    StringTokenizer st = new StringTokenizer(name, "/");
    // Same path walk as the non-indexed variant: record segments are found or created, and the
    // last segment is the name written.
    int count = st.countTokens()-1;
    if(count > 0) //have recs
    {
      DomMappedRecordImpl cur = rec;
      boolean empty = false;
      for(int i=0; i<count; i++)
      {
        String key = st.nextToken();
        //do this to avoid replication...
        //keep adding same one since always only one
        cur = null;
        if(!empty)
        {
          DomElement de = (DomElement)rec.getFirst(key);
          if((de != null) && (de instanceof DomMappedRecord))
          {
            cur = (DomMappedRecordImpl)rec.getFirst(key);
          }
          else
          {
            if(de != null)
            {
              cur = (DomMappedRecordImpl)DelegateRec.createMappedRecord(DelegateRec.getRaw(de));
            }
          }
        }
        if(empty || (cur == null))
        {
          cur = (DomMappedRecordImpl)rec.addRecord(key);//ok, add non-existent
          empty = true;
        }
        rec = cur;
      }
      name = st.nextToken();
    }

    String svalue = (String)value;
    //no brainer here
    int at = name.indexOf("@");

    if(at == -1)
    {
      DomElement[] de = (DomElement[])rec.get(name);
      // When no element exists, put stores the value whatever idx is.
      if(de == null)
        rec.put(name, svalue);
      else
      {
        DomElement dome = null;
        // An idx past the end appends exactly one data element, not idx+1-length of them: with two
        // elements and idx 5, a third element receives the value.
        if(de.length <= idx)
          dome = rec.addData(name);
        else
          dome = de[idx];
        ((DomData)dome).setValue(svalue);
      }
    }
    else
    {
      DomElement el = null;

      // The attribute is set on the idx-th element named before @; if there are fewer, one new
      // data element is added and carries it.
      DomElement[] els = (DomElement[])rec.get(name.substring(0, at));
      if((els != null) && (idx < els.length))
        el = els[idx];
      else
        el = rec.addData(name.substring(0, at));

      el.setAttribute(name.substring(at+1), svalue);
    }
  }

  /**
   * Stores a whole node val at path name, rather than a string value. On a record, idx -1 replaces
   * the element (null removes it), and otherwise the array slot idx is overwritten or extended by
   * one. On a bean, the matching setter receives val with no conversion. Bean failures, a missing
   * setter included, are printed, and the method then throws IllegalArgumentException, as it does
   * when no property matches.
   */
  protected void _setNode_(Object dst, String name, Object val, int idx)
  {
    if(dst instanceof DomMappedRecordImpl)
    {
      DomMappedRecordImpl rec = (DomMappedRecordImpl)dst;
      StringTokenizer st = new StringTokenizer(name, "/");
      int count = st.countTokens()-1;
      if(count > 0) //have recs
      {
        DomMappedRecordImpl cur = rec;
        boolean empty = false;
        for(int i=0; i<count; i++)
        {
          String key = st.nextToken();
          //do this to avoid replication...
          //keep adding same one since always only one
          cur = null;
          if(!empty)
          {
            DomElement de = (DomElement)rec.getFirst(key);
            if((de != null) && (de instanceof DomMappedRecord))
            {
              cur = (DomMappedRecordImpl)rec.getFirst(key);
            }
            else
            {
              if(de != null)
              {
                cur = (DomMappedRecordImpl)DelegateRec.createMappedRecord(DelegateRec.getRaw(de));
              }
            }
          }
          if(empty || (cur == null))
          {
            cur = (DomMappedRecordImpl)rec.addRecord(key);//ok, add non-existent
            empty = true;
          }
          rec = cur;
        }
        name = st.nextToken();
      }

      if(idx == -1)
      {
        if(val == null)
          rec.remove(name);
        else
          rec.put(name, val);
      }
      else
      {
        DomElement[] de = (DomElement[])rec.get(name);
        // With no element, or one element and idx 0, val replaces the whole entry through put.
        if((de == null)||(de.length == 1 && idx == 0))
          rec.put(name, val);
        else
        {
          // An idx at or past the end appends val as one extra element: length 2 and idx 5 give
          // length 3. val must be a DomElement here.
          if(idx >= de.length)
          {
            DomElement[] nde = new DomElement[de.length + 1];
            for(int i=0; i<de.length; i++)
              nde[i] = de[i];
            nde[de.length] = (DomElement)val;
            rec.put(name, nde);
          }
          else
          {
            // The modified array is put back so the record stores the new entry.
            de[idx] = (DomElement)val;
            rec.put(name, de);
          }
        }
      }
    }
    else
    {//bean
      try
      {
        BeanInfo bi = Introspector.getBeanInfo(dst.getClass());
        PropertyDescriptor[] pd = bi.getPropertyDescriptors();
        for(int i=0;i<pd.length;i++)
        {
          if(name.equals(pd[i].getName()))
          {
            Method met = pd[i].getWriteMethod();
            Object[] vals = new Object[1];
            vals[0] = val;
            met.invoke(dst, vals);
            return;
          }
        }
      }
      catch(Exception x)
      {
        x.printStackTrace();
      }
      throw new IllegalArgumentException(dst.getClass().getName()+" "+name);
    }
  }

  //gets the source values off a DomData or DomMappedRecord
  protected Object _getRecordValue_(Object o, String name)
  {
    if(o == null)
      return null;//does not exist

    //ok,assume is a DomData
    if(o instanceof DomData)
    {
      DomData dd = (DomData)o;
      if(name.startsWith("@"))
        return dd.getAttribute(name.substring(1));
      else
        return dd.getValue();
    }

    //we now assume rec is DomMappedRecord
    DomMappedRecord rec = (DomMappedRecord)o;
    int at = name.indexOf("@");
    // "@attr" reads an attribute of the record itself; a leading @ is checked before the element
    // forms.
    if(at == 0)
    {
      //an attribute at root
      return rec.getAttribute(name.substring(1));
    }
    if(at > 0)
    {
      //attribute of elements xx@yyy
      DomElement[] vals = (DomElement[])rec.get(name.substring(0, at));
      if(vals == null)
        return null;
      // One matching element gives its attribute as a String; several give a String[] in element
      // order.
      if(vals.length == 1)
        return vals[0].getAttribute(name.substring(at+1));
      else
      {
        //return an array of String
        String[] ret = new String[vals.length];
        String atname = name.substring(at+1);
        for(int i=0; i<vals.length; i++)
          ret[i] = vals[i].getAttribute(atname);
        return ret;
      }
    }
    else
    {
      // Element values are cast to String when there are several, so multi-valued elements must
      // hold strings; a single value is returned as whatever getValue produced.
      Object[] vals = (Object[])rec.getValue(name);
      if(vals == null)
        return null;
      if(vals.length == 1)
        return vals[0];
      else
      {
        //return an array of String
        String[] svals = new String[vals.length];
        for(int i=0; i<vals.length;i++)
          svals[i] = (String)vals[i];
        return svals;
      }
    }
  }

  /**
   * Reads a bean property through its getter; unknown names and invocation failures end in
   * IllegalArgumentException after any exception is printed.
   */
  protected Object _getBeanValue_(Object o, String name)
  {
    try
    {
      BeanInfo bi = Introspector.getBeanInfo(o.getClass());
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for(int i=0;i<pd.length;i++)
      {
        if(name.equals(pd[i].getName()))
        {
          Method met = pd[i].getReadMethod();
          Object ret = met.invoke(o, (Object[])null);
          // An empty array is returned as null so callers treat it like an absent value.
          if(ret != null && ret.getClass().isArray() && Array.getLength(ret) == 0)
            ret = null;//canonical non-val
          return ret;
        }
      }
    }
    catch(Exception x)
    {
      x.printStackTrace();
    }
    throw new IllegalArgumentException(o.getClass().getName()+" no such property "+name);
  }

  /**
   * Plain bean write: no target class, no conversion, so value must already fit the property type.
   */
  protected void _setBeanValue_(Object o, String name, Object value)
  {
    if(debug)
      System.err.println("_setBeanValue_ on "+o.getClass()+":"+o.hashCode()+" name "+name+" val "+value);
    _setBeanValue_(o, name, value, null, false);
  }

  /**
   * Same write, but creates the target class when o is null and returns the object written to.
   */
  protected Object _setBeanValue_(Object o, String name, Object value, String target)
  {
    return _setBeanValue_(o, name, value, target, false);
  }

  /**
   * Sets property name on o and returns the top-level object used, o itself or one created from
   * target. A Collection gives its first element, an array its slot 0, and a name with a slash is
   * split so the first segment is obtained or created through _insureCapacity_ before recursing.
   * With record true the value is converted to the property type first.
   */
  protected Object _setBeanValue_(Object o, String name, Object value, String target, boolean record)
  {
    if(debug)
    {
      if(o != null)
        System.err.println("Transformer._setBeanValue_ "+o.getClass()+" ["+name+"] val "+value+" record "+record);
      else
        System.err.println("Transformer._setBeanValue_ "+o+" ["+name+"] val "+value+" record "+record);
    }

    Object ret = o;

    if((o == null) && (target != null))
    {
      boolean array = false;
      // JVM array names are unwrapped: "[Lfoo.Bar;" gives "foo.Bar", and the result becomes a
      // one-slot array holding a new Bar.
      if(target.charAt(0) == '[')
      {
        target = target.substring(2, target.length() - 1);
        array = true;
      }
      else
        if(target.endsWith("[]"))
        {
          // "foo.Bar[]" likewise gives "foo.Bar" and a one-slot array.
          target = target.substring(0, target.length() - 2);
          array = true;
        }
      try
      {
        ClassLoader cl = null;
        if(dataEngine != null)
          cl = ((DataEngineImpl)dataEngine).getClassLoader();
        else
          cl = Thread.currentThread().getContextClassLoader();
        Class tc = cl.loadClass(target);
        if(array)
        {
          o = Array.newInstance(tc, 1);
          Array.set(o, 0, tc.newInstance());
        }
        else
          o = tc.newInstance();
        ret = o;
      }
      catch(Throwable th)
      {
        // Creation failures are only printed; execution continues with o unchanged.
        th.printStackTrace();
      }
    }

    if(o instanceof Collection)
    {//use the first element
      Iterator it = ((Collection)o).iterator();
      // An empty collection leaves nothing to set, so ret is returned without changes.
      if(!it.hasNext())
        return ret;//nothing to do really
      o = it.next();
    }

    //take care of pre chaining
    int slash = name.indexOf("/");
    // Only a slash after the first character chains. For "address/street", _insureCapacity_
    // returns address, creating it if null, and street is then set on it. When address is an
    // array, the recursion writes to its slot 0.
    if(slash > 0)
    {
      try
      {
        o = _insureCapacity_(o, name.substring(0, slash), 0, 0);
        if(debug)
          System.err.println("Transformer._setBeanValue_ "+name+" on "+o);
        _setBeanValue_(o, name.substring(slash+1), value, null, record);
        return ret;
      }
      catch(Throwable x)
      {
        // Any failure along the chain is rethrown as IllegalArgumentException naming the full
        // path, with the original as cause.
        IllegalArgumentException iax = new IllegalArgumentException(name);
        iax.initCause(x);
        throw iax;
      }
    }
    String curProp = null;
    Method met = null;
    try
    {
      if(o.getClass().isArray())
      {
        // An array receiver is reduced to its element 0, which is created from the component
        // type's no-arg constructor and stored if missing.
        Object compo = Array.get(o, 0);
        if(compo == null)
          compo =  o.getClass().getComponentType().newInstance();
        Array.set(o, 0, compo);
        o = compo;
      }
      BeanInfo bi = Introspector.getBeanInfo(o.getClass());
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for(int i=0;i<pd.length;i++)
      {
        curProp = pd[i].getName();
        if(name.equals(curProp))
        {
          met = pd[i].getWriteMethod();
          if(record)
          {
            if(debug)
              System.err.println("\tconvertDefault from "+value.getClass().getName()+" to "+pd[i].getPropertyType().getName());
            // The conversion gets no pattern, so strings become dates only with the default
            // day/month/year patterns and numbers become strings with toString.
            value = _convertDefault_(value, pd[i].getPropertyType(), null);
            if(debug && value != null)
              System.err.println("\tconvertDefault result "+value.getClass().getName());
          }

          Object[] vals = new Object[1];
          vals[0] = value;

          if(debug)
            System.err.println("\t\t["+pd[i].getName()+"] "+met+" val "+value+" "+value.getClass());

          met.invoke(o, vals);
          return ret;
        }//if found
      }//for props
    }
    catch(Exception x)
    {
      // Failures are logged with the property and setter involved; control then reaches the throw
      // below, as it does when no property matches.
      System.err.println(x+" for "+name+" Property "+curProp+" SetMethod "+met+" ValueClass "+value.getClass());
      x.printStackTrace();
    }
    throw new IllegalArgumentException(o.getClass().getName()+" "+name);
  }

  /**
   * Sets element idx of an array-typed property. A missing or too short array is copied into one
   * of length idx+1, so length 2 and idx 4 give length 5 with slots 2 and 3 at their default. The
   * array is then written back through the setter, even when it was not grown.
   */
  protected void _setBeanValue_(Object o, String name, Object value, int idx)
  {
    try
    {
      BeanInfo bi = Introspector.getBeanInfo(o.getClass());
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for(int i=0;i<pd.length;i++)
      {
        if(name.equals(pd[i].getName()))
        {
          Method met = pd[i].getReadMethod();
          Object ret = met.invoke(o, (Object[])null);
          if((ret == null) || (Array.getLength(ret) <= idx))
          {
            int len = 0;
            if(ret != null)
              len = Array.getLength(ret);
            Object newRet = Array.newInstance(pd[i].getPropertyType().getComponentType(), idx+1);
            if(ret != null)
              System.arraycopy(ret, 0, newRet, 0, len);
            ret = newRet;
          }
          Array.set(ret, idx, value);
          met = pd[i].getWriteMethod();
          Object[] vals = new Object[1];
          vals[0] = ret;
          met.invoke(o, vals);
          return;
        }
      }
    }
    catch(Exception x)
    {
      x.printStackTrace();
    }
    throw new IllegalArgumentException(o.getClass().getName()+" "+name);
  }

  /**
   * Single values count as one-element arrays and null as empty, matching the way prepareArgs
   * wraps arguments.
   */
  protected int _getArrayLength_(Object o)
  {
    if(o == null)
      return 0;
    if(!o.getClass().isArray())
      return 1;
    return Array.getLength(o);
  }

  /**
   * A non-array is its own element 0; an index out of range gives null rather than an exception.
   */
  protected Object _getArrayElement_(Object o, int idx)
  {
    if(o == null)
      return null;
    if(!o.getClass().isArray())
    {
      if(idx == 0)
        return o;
      else
        return null;
    }
    if(Array.getLength(o) > idx)
      return Array.get(o, idx);
    return null;
  }

  /**
   * Like _getArrayElement_, but a DomData entry is replaced by its value so callers get plain
   * data.
   */
  protected Object _getArrayValue_(Object o, int idx)
  {
    if(o == null)
      return null;
    if(!o.getClass().isArray())
    {
      if(idx == 0)
      {
        if(o instanceof DomData)
          return ((DomData)o).getValue();
        else
          return o;
      }
      else
        return null;
    }
    if(Array.getLength(o) > idx)
    {
      o = Array.get(o, idx);
      if((o != null) && (o instanceof DomData))
        return ((DomData)o).getValue();
      else
        return o;
    }
    return null;
  }

  /**
   * Reads attribute attr of the DomData at idx; non-DomData entries and out-of-range indexes give
   * null.
   */
  protected Object _getArrayAttribute(Object o, int idx, String attr)
  {
    if(o == null)
      return null;
    if(!o.getClass().isArray())
    {
      if(idx == 0)
      {
        if(o instanceof DomData)
          return ((DomData)o).getAttribute(attr);
        else
          return null;
      }
      else
        return null;
    }
    if(Array.getLength(o) > idx)
    {
      o = Array.get(o, idx);
      if((o != null) && (o instanceof DomData))
        return ((DomData)o).getAttribute(attr);
      else
        return null;
    }
    return null;
  }

  /**
   * Builds an array of count references to the same value, taking element 0 when in is an array:
   * in {"a","b"} with "3" gives {"a","a","a"}. A null in gives count nulls, and a non-numeric
   * count throws NumberFormatException.
   */
  protected Object _duplicateValue_(Object in, String scount)
  {
    int count = Integer.parseInt(scount);
    Object[] out = new Object[count];
    if(in != null)
    {
      if(in.getClass().isArray())
        in = Array.get(in, 0); //that's what we will replicate
      for(int i=0; i<count; i++)
        out[i] = in;
    }
    return out;
  }

  /**
   * Follows the remaining tokens through bean property types and returns the declared type of the
   * last property. Intermediate array properties are replaced by their component type, but a final
   * array property is returned as the array type. A property without a getter gives null, and an
   * unknown name throws.
   */
  Class getResultClass(Class target, StringTokenizer st) throws Throwable
  {
    String name = st.nextToken();
    BeanInfo bi = Introspector.getBeanInfo(target);
    PropertyDescriptor[] pd = bi.getPropertyDescriptors();
    for(int i=0;i<pd.length;i++)
    {
      if(name.equals(pd[i].getName()))
      {
        Method met = pd[i].getReadMethod();
        if(met == null)
          return null;

        if(!st.hasMoreTokens())
          return pd[i].getPropertyType();

        Class prop = pd[i].getPropertyType();
        if(prop.isArray())
          prop = prop.getComponentType();
        return getResultClass(prop, st); //continue getting to it...
      }
    }
    throw new IllegalArgumentException("Property not found "+name);
  }

  /**
   * Stores res as entry number consumed under pname. On a record, an existing entry there, which
   * must be DomData, is overwritten; otherwise res is added: with two entries, consumed 1
   * overwrites the second and consumed 2 adds a third. Beans go through setPropertyValue.
   */
  void setResult(Object target, String pname, Object res, int consumed) throws Throwable
  {
    if(target instanceof DomMappedRecord)
    {
      DomMappedRecordImpl rec = (DomMappedRecordImpl)target;
      DomElement[] has = (DomElement[])rec.get(pname);//exists?
      if((has != null) && (has.length > consumed))
      {
        DomData dd = (DomData)has[consumed];
        dd.setValue(res);
      }
      else
      {
        rec.add(pname, res);
      }
    }
    else
    {
      setPropertyValue(target, res, pname);
    }
  }

  /**
   * Walks path one segment at a time, setting val on the final property. For types ReflectUtility
   * counts as primitive (or arrays of them) the setter is called directly. Other properties are
   * read, created when null, and the rest of the path is applied to them. Setter and getter
   * exceptions are unwrapped so the destination's own exception reaches the caller.
   */
  void setPropertyValue(Object target, Object val, String path) throws Throwable
  {
    // A leading slash is dropped; otherwise the text before the first slash names the property at
    // this level.
    int slash = path.indexOf("/");
    String pname = path;
    if(slash > 0)
      pname = path.substring(0, slash);
    else
      if(slash == 0)
        pname = path.substring(1);
    int idx = -1;

    //weird: pop the iterator index
    if(target.getClass().isArray())
    {
      // For an array target, a "[n]" suffix on the segment picks element n (default 0) before the
      // property lookup: target Foo[] with "bar[1]/x" sets x on Foo[1].bar.
      idx = 0;
      int brack = pname.indexOf("[");
      if(brack != -1)
      {
        idx = Integer.parseInt(pname.substring(brack+1, pname.length() - 1));
        pname = pname.substring(0, brack);
      }
      target = Array.get(target, idx);
    }

    BeanInfo bi = Introspector.getBeanInfo(target.getClass());
    PropertyDescriptor[] pd = bi.getPropertyDescriptors();
    for(int i=0; i<pd.length; i++)
    {
      if(pd[i].getName().equals(pname))
      {
        Class pc = pd[i].getPropertyType();
        if(ReflectUtility.isPrimitive(pc) ||
          (pc.isArray() && ReflectUtility.isPrimitive(pc.getComponentType())))
        {
          //set and be done
          try
          {
            Method mt = pd[i].getWriteMethod();
            if(mt == null)
              throw new IllegalArgumentException("write method"+pname+":"+path);
            Object[] args = new Object[1];
            args[0] = val;
            mt.invoke(target, args);
          }
          catch(InvocationTargetException x)
          {
            //special so we can get destination errors
            throw x.getTargetException();
          }
          return;
        }
        else
        {
          //continue looking for setter class
          Object embeded = null;
          try
          {
            Method mt = pd[i].getReadMethod();
            if(mt == null)
              throw new IllegalArgumentException("read method"+pname+":"+path);
            embeded = mt.invoke(target, (Object[])null);
          }
          catch(InvocationTargetException x)
          {
            //special so we can get destination errors
            throw x.getTargetException();
          }
          // A null nested object is created with its no-arg constructor; it is attached only when
          // a setter exists, but the rest of the path is applied to it either way.
          if(embeded == null)
          {
            embeded = pc.newInstance();
            Method wm = pd[i].getWriteMethod();
            if(wm != null)
              wm.invoke(target, new Object[]{embeded});
          }
          setPropertyValue(embeded, val, path.substring(slash+1));
          return;
        }
      }
    }
    // No property of that name exists on the current object.
    throw new IllegalArgumentException("field "+pname+":"+path);
  }

  /**
   * Evaluates pname as an XPath expression against bean through XmlUtility and returns the first
   * match; no match or an invalid expression gives null.
   */
  public static Object getPropertyValue(Object bean, String pname)
  {
    try
    {
      Object[] res = XmlUtility.evaluateXPath(pname, bean);
      if(res == null)
        return null;
      return Array.get(res, 0);
    }
    catch(XPathExpressionException x)
    {
      return null;
    }
  }

  /**
   * Parses a signature such as "calc(java.lang.String, java.lang.Integer)": the first token is the
   * method name and the rest are parameter class names loaded with oc's class loader, so primitive
   * names like int cannot be given. With no parameters, the first public method with that name in
   * getMethods order is returned, which for overloaded names is not a fixed choice.
   */
  public static Method findMethod(Class oc, String name) throws Exception
  {
    ClassLoader classLoader = oc.getClassLoader();
    StringTokenizer st = new StringTokenizer(name, "() ,");
    String met = st.nextToken();
    ArrayList pars = new ArrayList();
    while(st.hasMoreTokens())
      pars.add((Class)classLoader.loadClass(st.nextToken()));
    if(pars.size() == 0)
    {
      //get the first method with the right name
      Method[] allm = oc.getMethods();
      for(int i=0;i<allm.length;i++)
        if(allm[i].getName().equals(met))
          return allm[i];
      throw new NoSuchMethodException(met);
    }
    return oc.getMethod(met, (Class[])pars.toArray(new Class[0]));
  }

  /**
   * Converts val to class cout; param is a date pattern, a DecimalFormat pattern or a charset
   * name, depending on the case. A null or Object target and a value already of a compatible type
   * are returned as they are, and null stays null. Arrays are unwrapped or converted entry by
   * entry, then the source type selects the branch. Combinations not handled end in
   * IllegalArgumentException naming cout.
   */
  public static Object _convertDefault_(Object val, Class cout, String param) throws Exception
  {
    if((cout == null) || (cout.equals(Object.class)))
      return val;//keeps it original

    if(val == null)
      return null;//just a null

    Class cin = val.getClass();
    // Covers subclasses too: an Integer asked for as Number is returned unchanged.
    if(cout.isAssignableFrom(cin))
      return val;//compatible

    //arrays: a single entry is converted as a scalar
    if(cin.isArray())
    {
      //degenerate case for scalars
      if(Array.getLength(val) == 1)
      {
        // A one-entry array is converted as its single entry: {"42"} to Integer gives 42.
        val = Array.get(val, 0);
        if(val == null)
          return null; //could happen anyway...
        return _convertDefault_(val, cout, param);
      }
      else
      {
        //convert each entry and return an array of cout
        cin = cin.getComponentType();//array
        // cout is used as the entry type, so {"1","2"} to Integer gives Integer[]{1,2}; with
        // int.class the result is an int[] filled by unboxing.
        if(cin.equals(cout))
          return val; //no need to remap array w/ per entry same type

        int len = Array.getLength(val);
        Object out = Array.newInstance(cout, len);
        for(int i=0; i<len;i++)
        {
          //pair wise over entries
          Array.set(out, i, _convertDefault_(Array.get(val, i), cout, param));
        }
        return out;
      }
    }

    if(cin.equals(cout))
      return val;//identity...

    //treat byte[] and char[] input as String
    if(cin.equals(byte[].class))
    {
      cin = String.class;
      val = new String((byte[])val);
    }
    else
    {
      if(cin.equals(char[].class))
      {
        cin = String.class;
        val = new String((char[])val);
      }
    }

    // Text parsing: numbers go through wrapper constructors, so bad text throws
    // NumberFormatException. Boolean is true only for "true" in any case, Character takes the
    // first char, and BigInteger and BigDecimal parse the text directly.
    if(cin.equals(String.class))
    {//do format here
      Object ret = null;

      if(cout.equals(Double.class) ||
         cout.equals(double.class))
      {
        ret = new Double((String)val);
      }
      else
        if(cout.equals(Float.class) ||
           cout.equals(float.class))
        {
          ret = new Float((String)val);
        }
        else
          if(cout.equals(Integer.class) ||
             cout.equals(int.class))
          {
            ret = new Integer((String)val);
          }
          else
            if(cout.equals(Long.class) ||
               cout.equals(long.class))
            {
              ret = new Long((String)val);
            }
            else
              if(cout.equals(Short.class) ||
                 cout.equals(short.class))
              {
                ret = new Short((String)val);
              }
              else
                if(cout.equals(Byte.class) ||
                   cout.equals(byte.class))
                {
                  ret = new Byte((String)val);
                }
                else
                  if(cout.equals(Boolean.class) ||
                     cout.equals(boolean.class))
                  {
                    ret = new Boolean((String)val);
                  }
                  else
                    if(cout.equals(Character.class) ||
                       cout.equals(char.class))
                    {
                      ret = new Character(((String)val).charAt(0));
                    }
                    else
                      if(cout.equals(java.util.Date.class) ||
                         cout.equals(java.sql.Date.class) ||
                         cout.equals(java.sql.Time.class) ||
                         cout.equals(java.sql.Timestamp.class))
                      {
                        String fdate = param;
                        if(fdate == null)
                        {
                          // Without a pattern, a colon after the first character selects the
                          // pattern with hours, minutes and seconds; otherwise only day/month/year
                          // is parsed.
                          if(((String)val).indexOf(":") > 0)
                            fdate = "dd/MM/yyyy HH:mm:ss";
                          else
                            fdate = "dd/MM/yyyy";
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat(fdate);
                        ParsePosition pos = new ParsePosition(0);
                        // Parsing with a ParsePosition returns null instead of throwing, and text
                        // after a successful match is ignored.
                        Date date = sdf.parse((String)val, pos);
                        if(date == null)
                          throw new IllegalArgumentException(fdate+" "+val);
                        // The java.sql types are built from the parsed instant in milliseconds.
                        if(cout.equals(java.util.Date.class))
                          ret = date;
                        else
                          if(cout.equals(java.sql.Date.class))
                            ret = new java.sql.Date(date.getTime());
                          else
                            if(cout.equals(java.sql.Time.class))
                              ret = new java.sql.Time(date.getTime());
                            else
                              ret = new java.sql.Timestamp(date.getTime());
                      }
                      else
                        if(cout.equals(byte[].class))
                        {
                          // param names the charset when given; otherwise the platform default
                          // charset is used.
                          if(param != null)
                            ret = ((String)val).getBytes(param);
                          else
                            ret = ((String)val).getBytes();
                        }
                        else
                          if(cout.equals(char[].class))
                          {
                            ret = ((String)val).toCharArray();
                          }
                          else
                            if(cout.equals(java.math.BigInteger.class))
                            {
                              ret = new java.math.BigInteger((String)val);
                            }
                            else
                              if(cout.equals(java.math.BigDecimal.class))
                              {
                                ret = new java.math.BigDecimal((String)val);
                              }

      // ret is still null only when no target branch matched.
      if(ret != null)
        return ret;
      throw new IllegalArgumentException(cout.getName());
    }
    else
      if(cin.equals(Double.class))
      {
        if(cout.equals(String.class))
        {
          if(param != null)
          {
            // param is a DecimalFormat pattern; without it the plain toString text is used.
            DecimalFormat df = new DecimalFormat(param);
            return df.format(((Double)val).doubleValue());
          }
          else
            return val.toString();
        }
        if(cout.equals(Float.class) ||
           cout.equals(float.class))
        {
          return new Float(((Double)val).floatValue());
        }
        if(cout.equals(Long.class) ||
           cout.equals(long.class))
        {
          return new Long(((Double)val).longValue());
        }
        if(cout.equals(Integer.class) ||
           cout.equals(int.class))
        {
          return new Integer(((Double)val).intValue());
        }
        if(cout.equals(Short.class) ||
           cout.equals(short.class))
        {
          return new Short(((Double)val).shortValue());
        }
        if(cout.equals(Byte.class) ||
           cout.equals(byte.class))
        {
          return new Byte(((Double)val).byteValue());
        }
        if(cout.equals(byte[].class))
        {
          // Bytes are the string form (formatted with param when given) encoded in the platform
          // default charset; the Float, Long, Integer, Short, Byte, Character and Date branches do
          // the same.
          val = _convertDefault_(val, String.class, param);//in string format, ok
          return ((String)val).getBytes();
        }
        if(cout.equals(java.math.BigInteger.class))
        {
          return new java.math.BigInteger(val.toString());
        }
        if(cout.equals(java.math.BigDecimal.class))
        {
          // BigDecimal is built from the decimal text, so a Double of 0.1 becomes exactly 0.1, not
          // its binary expansion.
          return new java.math.BigDecimal(val.toString());
        }
      }
      else
        if(cin.equals(Float.class))
        {
          if(cout.equals(String.class))
          {
            if(param != null)
            {
              DecimalFormat df = new DecimalFormat(param);
              return df.format(((Float)val).doubleValue());
            }
            else
              return val.toString();
          }
          if(cout.equals(Double.class) ||
             cout.equals(double.class))
          {
            return new Double(((Float)val).doubleValue());
          }
          if(cout.equals(Long.class) ||
             cout.equals(long.class))
          {
            return new Long(((Float)val).longValue());
          }
          if(cout.equals(Integer.class) ||
             cout.equals(int.class))
          {
            return new Integer(((Float)val).intValue());
          }
          if(cout.equals(Short.class) ||
             cout.equals(short.class))
          {
            return new Short(((Float)val).shortValue());
          }
          if(cout.equals(Byte.class) ||
             cout.equals(byte.class))
          {
            return new Byte(((Float)val).byteValue());
          }
          if(cout.equals(byte[].class))
          {
            val = _convertDefault_(val, String.class, param);
            return ((String)val).getBytes();
          }
          if(cout.equals(java.math.BigInteger.class))
          {
            return new java.math.BigInteger(val.toString());
          }
          if(cout.equals(java.math.BigDecimal.class))
          {
            return new java.math.BigDecimal(val.toString());
          }
        }
        else
          if(cin.equals(Long.class))
          {
            if(cout.equals(String.class))
            {
              if(param != null)
              {
                DecimalFormat df = new DecimalFormat(param);
                return df.format(((Long)val).longValue());
              }
              else
                return val.toString();
            }
            if(cout.equals(Double.class) ||
               cout.equals(double.class))
            {
              return new Double(((Long)val).doubleValue());
            }
            if(cout.equals(Float.class) ||
               cout.equals(float.class))
            {
              return new Float(((Long)val).floatValue());
            }
            if(cout.equals(Integer.class) ||
               cout.equals(int.class))
            {
              return new Integer(((Long)val).intValue());
            }
            if(cout.equals(Short.class) ||
               cout.equals(short.class))
            {
              return new Short(((Long)val).shortValue());
            }
            if(cout.equals(Byte.class) ||
               cout.equals(byte.class))
            {
              return new Byte(((Long)val).byteValue());
            }
            if(cout.equals(byte[].class))
            {
              val = _convertDefault_(val, String.class, param);
              return ((String)val).getBytes();
            }
            if(cout.equals(java.math.BigInteger.class))
            {
              return new java.math.BigInteger(val.toString());
            }
            if(cout.equals(java.math.BigDecimal.class))
            {
              return new java.math.BigDecimal(val.toString());
            }
          }
          else
            if(cin.equals(Integer.class))
            {
              if(cout.equals(String.class))
              {
                if(param != null)
                {
                  DecimalFormat df = new DecimalFormat(param);
                  // Integers, and the Short and Byte branches below, are formatted through the
                  // long overload of DecimalFormat.
                  return df.format(((Integer)val).longValue());
                }
                else
                  return val.toString();
              }
              if(cout.equals(Double.class) ||
                 cout.equals(double.class))
              {
                return new Double(((Integer)val).doubleValue());
              }
              if(cout.equals(Float.class) ||
                 cout.equals(float.class))
              {
                return new Float(((Integer)val).floatValue());
              }
              if(cout.equals(Long.class) ||
                 cout.equals(long.class))
              {
                return new Long(((Integer)val).longValue());
              }
              if(cout.equals(Short.class) ||
                 cout.equals(short.class))
              {
                return new Short(((Integer)val).shortValue());
              }
              if(cout.equals(Byte.class) ||
                 cout.equals(byte.class))
              {
                return new Byte(((Integer)val).byteValue());
              }
              if(cout.equals(byte[].class))
              {
                val = _convertDefault_(val, String.class, param);
                return ((String)val).getBytes();
              }
              if(cout.equals(java.math.BigInteger.class))
              {
                return new java.math.BigInteger(val.toString());
              }
              if(cout.equals(java.math.BigDecimal.class))
              {
                return new java.math.BigDecimal(val.toString());
              }
            }
            else
              if(cin.equals(Short.class))
              {
                if(cout.equals(String.class))
                {
                  if(param != null)
                  {
                    DecimalFormat df = new DecimalFormat(param);
                    return df.format(((Short)val).longValue());
                  }
                  else
                    return val.toString();
                }
                if(cout.equals(Double.class) ||
                   cout.equals(double.class))
                {
                  return new Double(((Short)val).doubleValue());
                }
                if(cout.equals(Float.class) ||
                   cout.equals(float.class))
                {
                  return new Float(((Short)val).floatValue());
                }
                if(cout.equals(Long.class) ||
                   cout.equals(long.class))
                {
                  return new Long(((Short)val).longValue());
                }
                if(cout.equals(Integer.class) ||
                   cout.equals(int.class))
                {
                  return new Integer(((Short)val).intValue());
                }
                if(cout.equals(Byte.class) ||
                   cout.equals(byte.class))
                {
                  return new Byte(((Short)val).byteValue());
                }
                if(cout.equals(byte[].class))
                {
                  val = _convertDefault_(val, String.class, param);
                  return ((String)val).getBytes();
                }
                if(cout.equals(java.math.BigInteger.class))
                {
                  return new java.math.BigInteger(val.toString());
                }
                if(cout.equals(java.math.BigDecimal.class))
                {
                  return new java.math.BigDecimal(val.toString());
                }
              }
              else
                if(cin.equals(Byte.class))
                {
                  if(cout.equals(String.class))
                  {
                    if(param != null)
                    {
                      DecimalFormat df = new DecimalFormat(param);
                      return df.format(((Byte)val).longValue());
                    }
                    else
                      return val.toString();
                  }
                  if(cout.equals(Double.class) ||
                     cout.equals(double.class))
                  {
                    return new Double(((Byte)val).doubleValue());
                  }
                  if(cout.equals(Float.class) ||
                     cout.equals(float.class))
                  {
                    return new Float(((Byte)val).floatValue());
                  }
                  if(cout.equals(Long.class) ||
                     cout.equals(long.class))
                  {
                    return new Long(((Byte)val).longValue());
                  }
                  if(cout.equals(Integer.class) ||
                     cout.equals(int.class))
                  {
                    return new Integer(((Byte)val).intValue());
                  }
                  if(cout.equals(Short.class) ||
                     cout.equals(short.class))
                  {
                    return new Short(((Byte)val).shortValue());
                  }
                  if(cout.equals(byte[].class))
                  {
                    val = _convertDefault_(val, String.class, param);
                    return ((String)val).getBytes();
                  }
                  if(cout.equals(java.math.BigInteger.class))
                  {
                    return new java.math.BigInteger(val.toString());
                  }
                  if(cout.equals(java.math.BigDecimal.class))
                  {
                    return new java.math.BigDecimal(val.toString());
                  }
                }
                else
                  if(cin.equals(Character.class))
                  {
                    if(cout.equals(String.class))
                    {
                      return val.toString();
                    }
                    if(cout.equals(byte[].class))
                    {
                      val = _convertDefault_(val, String.class, param);
                      return ((String)val).getBytes();
                    }
                  }
                  else
                    if(java.util.Date.class.isAssignableFrom(cin))
                    {
                      if(cout.equals(String.class))
                      {
                        String fdate = param;
                        if(fdate == null)
                          fdate = "dd/MM/yyyy HH:mm:ss";
                        SimpleDateFormat sdf = new SimpleDateFormat(fdate);
                        return sdf.format((java.util.Date)val);
                      }
                      else
                        if(cout.equals(byte[].class))
                        {
                          val = _convertDefault_(val, String.class, param); //just say it.
                          return ((String)val).getBytes();
                        }
                    }
                    else
                      if(cout.equals(String.class))
                      {
                        return val.toString();
                      }
                      else
                        if(cout.equals(java.math.BigInteger.class))
                        {
                          return new java.math.BigInteger(val.toString());
                        }
                        else
                          if(cout.equals(java.math.BigDecimal.class))
                          {
                            return new java.math.BigDecimal(val.toString());
                          }
    throw new IllegalArgumentException(cout.getName());
  }

  /**
   * A fresh iterator is stored only for Collections; any other value leaves an iterator already
   * stored under name in place.
   */
  protected void _initIterator_(String name, Object obj)
  {
    if(obj instanceof Collection)
      iterators.put(name, ((Collection)obj).iterator());
  }

  /**
   * Null means either no iterator, an exhausted one, or a null element, and callers cannot tell
   * these apart.
   */
  protected Object _getNext_(String name)
  {
    Iterator it = (Iterator)iterators.get(name);
    if((it != null) && it.hasNext())
      return it.next();
    return null;
  }

  /**
   * Command-line driver: args[0] is the transformer definition file. Without arguments it only
   * shows that a TreeSet keeps one copy of a duplicate, printing "hello" once.
   */
  public static void main(String[] args) throws Exception
  {
    if(args.length == 0)
    {
      //test TreeSet
      TreeSet set = new TreeSet();
      set.add("hello");
      set.add("hello");
      Iterator it = set.iterator();
      while(it.hasNext())
        System.err.println(it.next());
      return;
    }

    TransformerDefinition tdef = new TransformerDefinition();

    // The XML-to-Java converter is given two package entries and the lenient encoding setting
    // before it reads the definition.
    XMLJava inconv = new XMLJava();
    inconv.setFormat("package.1=zenvizo.transform");
    inconv.setFormat("package.2=zenvizo.server.deploy");
    inconv.setFormat("allow-java-encodings=true"); //make it lenient
    inconv.convert(FileContent.getContent(args[0]), tdef);
    // initialize runs before getTransformer so the definition can set up its transformer.
    tdef.initialize();

    Transformer trans = tdef.getTransformer();

    //now read source location, convert records, and input argument
    String[] src = tdef.getSource();
    String[] srcType = tdef.getSourceType();
    String[] dst = tdef.getDestination();
    String[] dstType = tdef.getDestinationType();
    Object[] in = new Object[src.length];
    Object[] out = new Object[dst.length];

    for(int i=0;i<src.length;i++)
    {
      if(src[i].startsWith("bean@"))
      {
        // bean@ followed by a file path: the file content is converted into a Java object.
        in[i] = inconv.convert(FileContent.getContent(src[i].substring(5)));
      }
      else
        if(src[i].startsWith("record@"))//file based
        {
          // A braces part lists one file or several separated by semicolons.
          // "record@x{a.xml;b.xml}" gives a list of two parsed records, and src[i] is cut back to
          // "record@x".
          int st = src[i].indexOf("{");
          if(st != -1)
          {
            String val = src[i].substring(st + 1, src[i].length() - 1);
            StringTokenizer stok = new StringTokenizer(val, ";");
            src[i] = src[i].substring(0, st);

            if(stok.countTokens() == 1)
            {
              String cont = new String(FileContent.getContent(val));
              DomMappedRecord rec = DelegateRec.createMappedRecord();
              rec.parse(cont);
              in[i] = rec;
            }
            else
            {
              ArrayList collection = new ArrayList();
              while(stok.hasMoreTokens())
              {
                val = stok.nextToken();
                String cont = new String(FileContent.getContent(val));
                DomMappedRecord rec = DelegateRec.createMappedRecord();
                rec.parse(cont);
                collection.add(rec);
              }
              in[i] = collection;
            }
          }
          //else some transformer or factory will deliver
        }
        else //see if start w/ primitive - for test
          if(src[i].startsWith("primitive@"))
          {
            //must have a class type, to know how to convert
            int st = src[i].indexOf("{");
            if(st != -1)
            {
              String val = src[i].substring(st + 1, src[i].length() - 1);
              // The braces text is converted to the class named in the source type after its
              // 10-character "primitive@" prefix.
              in[i] = _convertDefault_(val, Class.forName(srcType[i].substring(10)), null);
              src[i] = src[i].substring(0, st);
            }
          }
    }

    for(int i=0;i<dst.length;i++)
    {
      if(dst[i].startsWith("bean@"))
      {
        // A bean destination is an instance of the class named in the destination type after
        // "bean@", built with its no-arg constructor.
        out[i] = Class.forName(dstType[i].substring(5)).newInstance();
      }
      else
        if(dst[i].startsWith("record@"))
        {
          // A record destination may be pre-filled from the file in braces; otherwise it starts
          // empty.
          int st = dst[i].indexOf("{");
          if(st != -1)
          {
            String val = dst[i].substring(st + 1, dst[i].length() - 1);
            dst[i] = dst[i].substring(0, st);
            String cont = new String(FileContent.getContent(val));
            DomMappedRecord rec = DelegateRec.createMappedRecord();
            rec.parse(cont);
            out[i] = rec;
          }
          else
            out[i] = DelegateRec.createMappedRecord();
        }
      //else let factory do its thing
    }

    //transform....
    trans.transform(in, out);

    //display
    JavaXML outconv = new JavaXML();
    outconv.setFormat("class-comments=false");

    // Records and collections print through toString, other objects as XML through JavaXML, and
    // empty slots are reported by index.
    for(int i=0; i<out.length; i++)
    {
      if(out[i] != null)
      {
        if((out[i] instanceof DomRecord) ||
           (out[i] instanceof Collection))
          System.err.println(out[i]);
        else
          System.err.println(outconv.convert(out[i]));
      }
      else
        System.err.println(i+" null!");
    }
  }
}

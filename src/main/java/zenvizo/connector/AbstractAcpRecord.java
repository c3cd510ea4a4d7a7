/*
 * Holds a record's values as list elements, optionally described by AcpMetaData, and converts them
 * to and from a stream of items, each a two-byte size, a two-byte type and padded bytes. Reading
 * needs readHeader first, because the unit count, frame type and control flags it stores decide
 * how readContent walks the items. readContent then fills the list plainly, by meta data, or by
 * rebuilding objects through reflection. writeContent goes the other way: it turns values, arrays,
 * collections, maps, nested records and bean properties into items. When asked, it also writes
 * type 35 items whose text names the classes of nested structures. Reading shares scratch state on
 * the instance: dataWrap, the data buffer, curUnit, structInfo and rewind.
 */
package zenvizo.connector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import zenvizo.transaction.TxContext;
import zenvizo.util.LogRecord;

/**
 * The AbstractAcpRecord is able to store data.
 * It inherits ArrayList class.
 * The record may carry MetaData information describing its values.
 *
 * Two records are equal if their values are equal and their meta data
 * objects are equal.
 *
 **/
public class AbstractAcpRecord extends ArrayList implements AcpProtocol,
  Serializable, Cloneable {
  /**
   * Maps each fvn entry to the acpFvn entry at the same index. The isValue overloads look class
   * names up here, so a class listed in this map is written and read as a single item rather than
   * taken apart as a structure.
   */
  static HashMap finalVals = new HashMap();

  static {
    for (int i = 0; i < fvn.length; i++) {
      finalVals.put(fvn[i], acpFvn[i]);
    }
  }

  /**
   * Short description of this record
   */
  protected String recordShortDescription;
  /**
   * Name of this record
   */
  protected String recordName;
  /**
   * Frame type, next frame type, control flags and device of the message header
   */
  protected int type, next, control, device;
  /**
   * User context captured from the acp message
   */
  protected String userContext;
  /**
   * Session id captured from the acp message
   */
  protected String sessionId;

  /**
   * The column descriptions and the width of the columns
   */
  protected AcpMetaData metaData;

  /**
   * Writer that trace output goes to
   */
  protected PrintWriter traceWriter;

  /**
   * ACP trace level
   */
  protected int traceLevel;

  /**
   * Shared by all records for dd/MM/yyyy dates. Every format and parse on it is done while holding
   * its lock, since SimpleDateFormat keeps internal state between calls.
   */
  static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
  /**
   * Scratch holder for the one item being written or just read. writeObject clears it after each
   * item and readData overwrites it, so its contents are valid only until the next item.
   */
  protected DataWrap dataWrap;

  /**
   * Holder for type 35 header items; writeContent replaces it on each call.
   */
  protected DataWrap headWrap;
  /**
   * When set, the next readData call consumes nothing and returns 0, so the caller finds the same
   * header item still in dataWrap.
   */
  protected DataWrap rewind;
  /**
   * With binary set, type 67 items are handed out as raw byte arrays instead of strings. client
   * chooses the reading strategy in readContent and is set by the constructors.
   */
  protected boolean binary, client;
  boolean warnings = false;
  /**
   * units is the item count from the header, temporarily capped by readContent's max, and curUnit
   * is the number of items readData has consumed; every reading loop stops when they meet.
   */
  protected int units, curUnit;
  /**
   * Reusable read buffer; readData only ever replaces it with a larger one.
   */
  byte[] data;
  /**
   * Tokens of the most recent type 35 header item. Each pending '{' token starts one nested object
   * without reading a new item, and a '}' token ends the current one.
   */
  StringTokenizer structInfo;
  /**
   * Bytes consumed by readData during the last readContent call, reported in the trace.
   */
  int sizeRead;

  /**
   * Dummy constructor for inherited classes
   */
  protected AbstractAcpRecord() {
    super();
    dataWrap = new DataWrap();
    // Records whose runtime class is zenvizo.server.AcpClientRecord get client false and all other
    // classes get true; readContent reads by meta data when client is false.
    if (getClass().getName().equals("zenvizo.server.AcpClientRecord")) {
      client = false;
    } else {
      client = true;
    }
  }

  /**
   * Dummy constructor for inherited classes
   */
  protected AbstractAcpRecord(int size) {
    // Same setup as the no-argument constructor, with an initial list capacity of size.
    super(size);
    dataWrap = new DataWrap();
    if (getClass().getName().equals("zenvizo.server.AcpClientRecord")) {
      client = false;
    } else {
      client = true;
    }
  }

  /**
   * Sets whether this AbstractAcpRecord handles character data as byte arrays
   *
   * @param how boolean
   */
  public void setBinary(boolean how) {
    // Read by getAcpValue and readStructured, so it takes effect on the next readContent call.
    binary = how;
  }

  /**
   * set MetaData of this AbstractAcpRecord
   *
   * @param md The meta data
   */
  protected synchronized void setMetaData(AcpMetaData md) {
    metaData = md;
  }

  /**
   * Get MetaData of this AbstractAcpRecord
   *
   * @return The meta data
   */
  protected synchronized AcpMetaData getMetaData() {
    return metaData;
  }

  public void requestConfirmation() {
    // Replaces every control flag, including 0x2000, which writeContent needs in order to emit
    // header items; addControlName prints 2 as confirm-request.
    control = 2;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * Get the value to an column index
   *
   * @param i The column index
   * @return The value
   */
  public Object get(int i) {
    // Only String elements are converted, and only when meta data describes index i: type 73 gives
    // Integer, 82 gives Double, 69 gives a MM/dd/yyyy date and 70 a dd/MM/yyyy date. Anything else
    // is returned unchanged. writeContent, clone and toString all go through get, so they see
    // converted values; for example, "42" under type 73 is written as a type 73 number item.
    Object val = super.get(i);
    if (val == null) {
      return val;
    }
    int mdsize = 0;
    if (metaData != null) {
      mdsize = metaData.size();
    }
    if (val instanceof String) {
      String sv = (String) val;
      if (mdsize > i) {
        short acpType = metaData.getAcpDataType(i);
        switch (acpType) {
          case 73:
            // Text that is not a number throws NumberFormatException here.
            return new Integer(sv);
          case 82:
            return new Double(sv);
          case 70:
          case 69:
            SimpleDateFormat formatter = null;
            if (acpType == 69) {
              formatter = new SimpleDateFormat("MM/dd/yyyy");
            } else {
              formatter = new SimpleDateFormat("dd/MM/yyyy");
            }
            // Parsing with a ParsePosition returns null for text that does not parse instead of
            // throwing.
            ParsePosition pos = new ParsePosition(0);
            return formatter.parse( (String) val, pos);
        }
      }
    }
    return val;
  }

  /**
   * Clone this AcpRecord
   *
   * @return Object The cloned object contain no references to the original
   */
  public Object clone() {
    int sz = size();

    // The copy is a fresh instance of the runtime class, which must be creatable through
    // newInstance. Only type, control and device are copied; next, name, description, user context
    // and session id are not.
    AbstractAcpRecord rec = null;
    try {
      rec = (AbstractAcpRecord) getClass().newInstance();
    } catch (Exception x) {}
    rec.type = type;
    rec.control = control;
    rec.device = device;

    // Elements come through get, so converted values land in the copy. Nulls and value classes are
    // shared and nested records are cloned deeply. Other objects are cloned through a public clone
    // method when reflection finds one, and shared otherwise.
    for (int i = 0; i < sz; i++) {
      Object nobj = get(i);
      if (nobj == null) {
        rec.add(null);
      }
      else if (isValue(nobj)) {
        rec.add(nobj);
      }
      else if (nobj instanceof AbstractAcpRecord) {
        rec.add( ( (AbstractAcpRecord) nobj).clone());
      }
      else {
        try {
          java.lang.reflect.Method clone = nobj.getClass().getMethod("clone");
          rec.add(clone.invoke(nobj, (Object[]) null));
        }
        catch (Exception xx) {
          rec.add(nobj);
        }
      }
    }
    if (metaData != null) {
      rec.metaData = (AcpMetaData) metaData.clone();
    }
    return rec;
  }

  public String getRecordName() {
    return recordName;
  }

  public String getRecordShortDescription() {
    return recordShortDescription;
  }

  public int hashCode() {
    // Depends on the elements only. Records that are equal under equals have equal elements, so
    // they hash alike even though meta data is left out here.
    return super.hashCode();
  }

  /**
   * Compares this AcpRecord with another
   *
   * @param obj Object The object to be compared
   * @return boolean Returns true if the objects are equivalent
   */
  public boolean equals(final Object obj) {
    // Needs equal elements as ArrayList compares them, plus either both meta data null or equal
    // meta data; an object that is not an AbstractAcpRecord is never equal.
    if (obj instanceof AbstractAcpRecord) {
      AbstractAcpRecord r = (AbstractAcpRecord) obj;
      if (!super.equals(obj)) {
        return false;
      }
      return metaData == null ? r.getMetaData() == null :
        metaData.equals(r.getMetaData());
    }
    return false;
  }

  /**
   * Compares this AcpRecord with another
   *
   * @param obj Object The object to be compared
   * @return boolean Returns true if the objects are equivalent
   */
  public boolean isEquivalent(final Object obj) {
    // Applies exactly the same test as equals.
    if (obj instanceof AbstractAcpRecord) {
      AbstractAcpRecord r = (AbstractAcpRecord) obj;
      if (!super.equals(obj)) {
        return false;
      }
      return metaData == null ? r.getMetaData() == null :
        metaData.equals(r.getMetaData());
    }
    return false;
  }

  /**
   * set the record name of this AcpRecord
   *
   * @param s The name
   */
  public void setRecordName(String s) {
    // new String(null) throws NullPointerException, which is caught, so a null argument clears the
    // name.
    try {
      recordName = new String(s);
    }
    catch (Exception e) {
      recordName = null;
    }
  }

  /**
   * Set the discription of this AcpRecord, this is optional
   *
   * @param s The description
   */
  public void setRecordShortDescription(String s) {
    if (s != null) {
      recordShortDescription = new String(s);
    }
    else {
      recordShortDescription = null;
    }
  }

  /**
   * remove all elements of the ArrayList.
   * This also resets name, description, header fields and MetaData.
   */
  public void clear() {
    // Unlike clearValues, this also resets name, description, next, control and type, and empties
    // the meta data; device, user context and session id are kept.
    recordName = null;
    recordShortDescription = null;
    next = 0;
    control = 0;
    type = 0;
    super.clear();
    if (metaData != null) {
      metaData.clear();
    }
  }

  /**
   * remove all Values elements of the ArrayList.
   */
  public void clearValues() {
    // Keeps meta data and header fields; readContent relies on this so the meta data that guides
    // reading survives.
    super.clear();
  }

  /**
   * Removes a range of values together with their meta data descriptions
   *
   * @param start int
   * @param end int
   */
  protected void removeRange(int start, int end) {
    // Drops the matching meta data entries by walking the description list with one iterator; for
    // example, start 1 and end 3 visit entries 0, 1 and 2 and remove 1 and 2. With no meta data
    // the NullPointerException is ignored and only values are removed.
    super.removeRange(start, end);

    try {
      ListIterator li = metaData.description.listIterator();

      for (int i = 0; i < end; i++) {
        li.next();
        if (i >= start) {
          li.remove();
        }
      }
    }
    catch (NullPointerException nex) {}
  }

  /**
   * Write content for an AcpRecord
   *
   * @param out DataOutputStream
   * @param head StringBuffer
   * @throws IOException
   * @return int
   */
  protected synchronized int writeContent(DataOutputStream out,
      StringBuffer head) throws IOException {
    // Returns the number of items produced, header items included. With a null stream everything
    // is still walked, traced and counted, but nothing is written.
    int nit = 0, sz = size();
    boolean values = false;
    // Top-level structure headers are added only when head is given and control carries 0x2000;
    // writeObject still appends nested headers to any non-null head.
    boolean noHead = (head == null || (control & 0x2000) != 0x2000);
    headWrap = new DataWrap();

    for (int i = 0; i < sz; i++) {
      Object o = get(i);
      AcpMetaData amd = null;
      // Element i's meta data entry is passed on as embedded meta data only when it is itself an
      // AcpMetaData.
      if (metaData instanceof AcpMetaData) {
        AcpMetaData meta = metaData;
        if (meta.size() > i) {
          Object aa = meta.getDataType(i);
          if (aa instanceof AcpMetaData) {
            amd = (AcpMetaData) aa;
          }
        }
      }
      boolean value = (o == null ? true : isValue(o));

      // Each non-value element is wrapped as '{' plus its class name before its items and '}'
      // after them, so the text nests like the objects. For example, a bean of class a.B gives a
      // header item "{a.B" just before its first value, and later a final "}" item.
      if (!noHead && !value) {
        formatHead(head, o, amd, Integer.toString(i));
      }
      nit += writeObject(o, amd, out, head);
      if (!noHead && !value) {
        if (head.length() > 0) {
          head.append(" }");
        } else {
          head.append('}');
        }
      }
    }

    // Whatever header text is still pending, usually closing braces, goes out as one final type 35
    // item and is counted.
    if (head != null && head.length() > 0) {
      headWrap.sval = head.toString();
      headWrap.type = 35;
      head.setLength(0);
      nit++;
      if (traceLevel > 0) {
        traceWriter.println("\t<data-write type=#>" + headWrap.sval +
                            "</data-write>");
        traceWriter.flush();
      }
      if (out == null) {
        return nit;
      }

      // Payloads are padded to an even size. An odd length gets one pad byte; an even length gets
      // two pad bytes plus flag 0x200. The size field counts the padding, so 5 chars give size 6,
      // and 4 chars also give size 6 with 0x200 set.
      int l = headWrap.sval.length(), d = 1;

      if ( (l % 2) == 0) {
        headWrap.type |= 0x200;
        d = 2;
      }
      out.writeShort( (short) l + d);
      out.writeShort(headWrap.type);
      try {
        // Header text is written one byte per char in ISO-8859-1, so l matches the byte count.
        out.write(headWrap.sval.getBytes("ISO-8859-1"), 0, l);
      }
      catch (UnsupportedEncodingException x) {
        out.write(headWrap.sval.getBytes(), 0, l);
      }
      out.write(PAD, 0, d);
    }

    return nit;
  }

  /**
   * Writes one value, or recursively every value inside a structure, and returns the items
   * written. A plain value yields one item, plus one more when a pending header is flushed before
   * it.
   */
  private int writeObject(Object o, AcpMetaData md, DataOutputStream out,
                          StringBuffer head) throws IOException {
    int nit = 0;
    boolean writeHead;

    // An empty array is written as a null value.
    if (o != null && o.getClass().isArray() && Array.getLength(o) == 0) {
      o = null;
    }

    if (o != null) {
      // Simple values fill dataWrap and fall through to the single-item write at the end;
      // everything else returns from one of the structure branches.
      if (toAcpData(o, dataWrap)) {
        writeHead = false;
      }
      else { // not acp primitive
        int mdsize = -1;
        if (md != null) {
          mdsize = md.size();
        }

        Class objClass = o.getClass();
        AcpMetaData embeded = null;

        // Arrays, primitive ones included, are boxed element by element through reflection.
        if (objClass.isArray()) {
          Object[] array = new Object[Array.getLength(o)];
          for (int j = 0; j < array.length; j++) {
            array[j] = Array.get(o, j);
          }
          for (int i = 0; i < array.length; i++) {
            boolean value = (array[i] == null ? true : isValue(array[i]));

            if (head != null && !value) {
              embeded = null;
              // When md has one entry per element, element i uses entry i; otherwise every element
              // uses entry 0.
              if (md != null) {
                if (mdsize == array.length) {
                  if (md.getDataType(i) instanceof AcpMetaData) {
                    embeded = (AcpMetaData) md.getDataType(i);
                  }
                }
                else if (mdsize > 0) {
                  if (md.getDataType(0) instanceof AcpMetaData) {
                    embeded = (AcpMetaData) md.getDataType(0);
                  }
                }
              }
              formatHead(head, array[i], embeded, Integer.toString(i));
            }
            nit += writeObject(array[i], embeded, out, head);
            if (head != null && !value) {
              if (head.length() > 0) {
                head.append(" }");
              } else {
                head.append('}');
              }
            }
          }
          return nit;
        }
        else if (o instanceof AbstractAcpRecord) {
          // A nested record writes its own elements into the same stream and head, taking over
          // this record's trace settings.
          AbstractAcpRecord ar = (AbstractAcpRecord) o;
          ar.traceLevel = traceLevel;
          ar.traceWriter = traceWriter;
          nit += ar.writeContent(out, head);
          return nit;
        }
        else {
          // List and Set elements get no meta data. After the elements, fillBean is tried on the
          // collection itself. If it yields properties, a '--' header item and those properties
          // follow, and the reader handles that section separately.
          if (o instanceof List || o instanceof Set) {
            Iterator it = null;
            if (o instanceof List) {
              it = ( (List) o).iterator();
            }
            else {
              it = ( (Set) o).iterator();
            }
            while (it.hasNext()) {
              Object val = it.next();
              boolean value = (val == null ? true : isValue(val));

              if (head != null && !value) {
                formatHead(head, val, null, "");
              }
              nit += writeObject(val, null, out, head);
              if (head != null && !value) {
                if (head.length() > 0) {
                  head.append(" }");
                } else {
                  head.append('}');
                }
              }
            }
            embeded = new AcpMetaData();
            try {
              embeded.fillBean(o);
            }
            catch (Exception x) {}
            if (embeded.size() > 0) {
              nit += writeHeader("--", out);
              nit += writeBean(o, embeded, out, head);
            }
            return nit;
          }
          else if (o instanceof Map) {
            // Each entry is written as its key followed by its value, the order readObject relies
            // on to rebuild the map.
            Iterator it = ( (Map) o).entrySet().iterator();
            while (it.hasNext()) {
              Map.Entry e = (Map.Entry) it.next();
              Object key = e.getKey();

              boolean value = isValue(key);

              if (head != null && !value) {
                formatHead(head, key, null, "");
              }
              nit += writeObject(key, null, out, head);
              if (head != null && !value) {
                if (head.length() > 0) {
                  head.append(" }");
                } else {
                  head.append('}');
                }
              }

              Object val = e.getValue();
              value = (val == null ? true : isValue(val));

              if (head != null && !value) {
                formatHead(head, val, null, "");
              }
              nit += writeObject(val, null, out, head);
              if (head != null && !value) {
                if (head.length() > 0) {
                  head.append(" }");
                } else {
                  head.append('}');
                }
              }
            }
            return nit;
          }
          else {
            // Any other object is written property by property.
            nit += writeBean(o, md, out, head);
            return nit;
          }
        }
      }
    }
    else {
      // Null is sent as an empty type 67 item flagged 0x100; with length 0 it also gets 0x200 and
      // two pad bytes, so its size field is 2.
      dataWrap.sval = null;
      dataWrap.type = 67;
      dataWrap.type |= 0x100;
      writeHead = false;
    }

    nit = 1;

    // A structure header pending from formatHead is flushed just before the first value that
    // belongs to it, so the reader meets the class names before their values.
    if (head != null && head.length() > 0) {
      writeHeader(head.toString(), out);
      head.setLength(0);
      nit = 2;
    }

    int len = 0;

    if (dataWrap.sval != null) {
      len = dataWrap.sval.length();
    }
    // For byte arrays the raw byte length wins over the string length, and the raw bytes are what
    // get written.
    if (dataWrap.bval != null) {
      len = dataWrap.bval.length;
    }
    int delta = 1;

    if (traceLevel > 0) {
      traceWriter.println("\t<data-write type=" +
                          (char) (dataWrap.type & 255) + " size=" + len + ">" +
                          dataWrap.sval + "</data-write>");
      traceWriter.flush();
    }
    if (out == null) {
      return nit;
    }

    if ( (len % 2) == 0) {
      dataWrap.type |= 0x200;
      delta = 2;
    }
    out.writeShort( (short) len + delta);
    out.writeShort(dataWrap.type);
    try {
      if (dataWrap.bval != null) {
        out.write(dataWrap.bval, 0, len);
      } else if (dataWrap.sval != null) {
        out.write(dataWrap.sval.getBytes("ISO-8859-1"), 0, len);
      }
    }
    catch (UnsupportedEncodingException x) {
      out.write(dataWrap.sval.getBytes(), 0, len);
    }
    out.write(PAD, 0, delta);
    // dataWrap is reused, so it is cleared before the next item.
    dataWrap.clear();
    return nit;
  }

  /**
   * Without meta data, one is filled from the object. Each entry's name is cut after its last dot,
   * so 'order.customer.name' becomes 'name', and that property is read and written in entry order.
   * A class with no properties, or a name with no matching property, ends in
   * IllegalArgumentException.
   */
  private int writeBean(Object o, AcpMetaData md, DataOutputStream out,
                        StringBuffer head) throws IOException {
    int nit = 0;
    int mdsize = -1;

    if (md == null) {
      md = new AcpMetaData();
      md.fill(o);
    }
    mdsize = md.size();

    AcpMetaData embeded = null;
    Class objClass = o.getClass();
    try {
      String name = null;
      ObjectProperty[] pd = ObjectInfo.getObjectInfo(objClass).
        getObjectProperties();
      if (pd.length == 0) {
        throw new IllegalArgumentException(objClass.getName());
      }

      for (int i = 0; i < mdsize; i++) {
        name = md.getDataName(i);
        int idx = name.lastIndexOf('.');
        if (idx > 0) {
          name = name.substring(idx + 1);
        }
        Object val = getObject(o, name, pd);

        embeded = null;
        Object e = md.getDataType(i);
        if (e instanceof AcpMetaData) {
          embeded = (AcpMetaData) e;
        }

        boolean value = (val == null ? true : isValue(val));

        if (head != null && !value) {
          formatHead(head, val, embeded, name);
        }
        nit += writeObject(val, embeded, out, head);
        if (head != null && !value) {
          if (head.length() > 0) {
            head.append(" }");
          } else {
            head.append('}');
          }
        }
      }
      return nit;
    }
    catch (Exception ee) {
      // Every failure here, nested ones included, is printed and rethrown as
      // IllegalArgumentException.
      ee.printStackTrace();
      throw new IllegalArgumentException(ee.toString());
    }
  }

  /**
   * Writes head as one type 35 item, using the same padding rule as writeContent, and returns 1;
   * it returns 0 when head is empty. With a null stream it only traces and counts.
   */
  private int writeHeader(String head, DataOutputStream out) throws
      IOException {
    if (head != null && head.length() > 0) {
      headWrap.sval = head;
      headWrap.type = 35;
      int delta = 1;
      if (traceLevel > 0) {
        traceWriter.println("\t<data-write type=#>" + headWrap.sval +
                            "</data>");
        traceWriter.flush();
      }
      if (out == null) {
        return 1;
      }

      int l = headWrap.sval.length(), d = 1;
      if ( (l % 2) == 0) {
        headWrap.type |= 0x200;
        d = 2;
      }
      out.writeShort( (short) l + d);
      out.writeShort(headWrap.type);
      try {
        out.write(headWrap.sval.getBytes("ISO-8859-1"), 0, l);
      }
      catch (UnsupportedEncodingException x) {
        out.write(headWrap.sval.getBytes(), 0, l);
      }
      out.write(PAD, 0, d);
      return 1;
    }
    return 0;
  }

  /**
   * Fills dw for a value that travels as one item and returns true; it returns false for anything
   * that must be taken apart. Double and Float are tested before Number so they go out as type 82,
   * and other numbers as type 73. Strings, characters, booleans and byte arrays are type 67, and
   * dates are type 70 in dd/MM/yyyy.
   */
  private boolean toAcpData(Object o, DataWrap dw) {
    if (o instanceof String) {
      dw.sval = (String) o;
      dw.type = 67;
    }
    else if (o instanceof byte[]) {
      // For byte arrays the raw bytes are what writeObject writes; the string form is only printed
      // in the trace.
      dw.sval = new String( (byte[]) o);
      dw.bval = (byte[]) o;
      dw.type = 67;
    }
    else if (o instanceof Double) {
      dw.sval = ( (Double) o).toString();
      dw.type = 82;
    }
    else if (o instanceof Float) {
      dw.sval = ( (Float) o).toString();
      dw.type = 82;
    }
    else if (o instanceof Number) {
      dw.sval = ( (Number) o).toString();
      dw.type = 73;
    }
    else if (o instanceof Date) {
      synchronized (sdf) {
        dw.sval = sdf.format( (Date) o);
      }
      dw.type = 70;
    }
    else if (o instanceof Character) {
      dw.sval = ( (Character) o).toString();
      dw.type = 67;
    }
    else if (o instanceof Boolean) {
      dw.sval = ( (Boolean) o).toString();
      dw.type = 67;
    }
    else if (o instanceof byte[]) {
      dw.sval = new String( (byte[]) o);
      dw.bval = (byte[]) o;
      dw.type = 67;
    }
    else {
      return false;
    }
    return true;
  }

  /**
   * Calls the read method of the property called name. A missing property or a failing getter ends
   * in IllegalArgumentException, so every meta data name must match a readable property.
   */
  private Object getObject(Object o, String name, ObjectProperty[] pd) {
    try {
      for (int i = 0; i < pd.length; i++) {
        if (pd[i].getName().equals(name)) {
          Method met = pd[i].getReadMethod();
          return met.invoke(o, (Object[]) null);
        }
      }
    }
    catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }
    throw new IllegalArgumentException(name);
  }

  /**
   * Reading header
   * Read the header from Service Message
   *
   * @param inp DataInputStream Where to read from
   */
  protected synchronized void readHeader(DataInputStream inp) throws
      IOException {
    // Reads the 12-byte header: a four-byte message size, then two-byte unit count, type, control
    // and device. The type's high byte is the next frame type and its low byte the frame type, so
    // 0x0B01 gives next 11 and type 1.
    int msgSize = inp.readInt();
    units = (int) inp.readShort();
    type = 65535 & inp.readShort();

    next = (type & 0xff00) >> 8;
    type &= 0xff;
    control = 65535 & inp.readShort();
    device = 65535 & inp.readShort();

    if (traceLevel > 0) {
      traceWriter.println("\t<header>");
      traceWriter.println("\t\t<type>" + frameTypes[type] + "</type>");
      traceWriter.println("\t\t<next>" + frameTypes[next] + "</next>");
      traceWriter.println("\t\t<flags>" + control + "</flags>");
      traceWriter.println("\t\t<header-size>12</header-size>");
      traceWriter.println("\t\t<mess-size>" + msgSize + "</mess-size>");
      traceWriter.println("\t\t<items>" + units + "</items>");
      traceWriter.println("\t</header>");
      traceWriter.flush();
    }
  }

  /**
   * Reading content.
   * Read the part after header
   *
   * @param inp DataInputStream Where to read frame data from
   * @param max int The maximal number of records
   */
  protected synchronized void readContent(DataInputStream inp, int max) throws
      IOException {
    // readHeader must have run first, since units, type and control drive this method.
    sizeRead = 0;

    clearValues();

    int saveUnits = 0;
    curUnit = 0;
    structInfo = new StringTokenizer("");

    // With max above 0, at most max items are read and units is restored afterwards; for example,
    // units 50 and max 10 read ten items and leave units at 50.
    if (max > 0) {
      saveUnits = units;
      if (max < units) {
        units = max;
      }
    }

    // Meta data is created empty when missing, so the branches below can read its size.
    if (metaData == null) {
      metaData = new AcpMetaData();
    }

    // Only frame types 1, 11, 3 and 6 are structured; any other type is read as a flat list.
    boolean dataContent = (type == 1 || type == 11 ||
                           type == 3 || type == 6);

    if (dataContent) {
      if (!client) { // server or connector server side always reads by meta data
        // With flag 0x2000 the stream carries header items, so reading follows them together with
        // the meta data. Leftover items afterwards only update the user context.
        if ( (control & 0x2000) == 0x2000) {
          int consumed = readStructured(inp, this, metaData);
          verifyUnits(metaData, consumed);
          while (curUnit < units) {
            sizeRead += readData(inp, dataWrap);
            if (dataWrap.type == 88) {
              userContext = dataWrap.sval;
            }
          }
        }
        else if (metaData.size() > 0) {
          // When the first meta data entry is itself meta data, the whole body is one object of
          // that entry's class, added as the single element.
          Object emb = metaData.get(0).getType();
          if (emb instanceof AcpMetaData) {
            AcpMetaData embMd = (AcpMetaData) emb;
            structInfo = new StringTokenizer("");
            Object obj = readObject(inp, embMd, embMd.getDataClass());
            add(obj);
          }
          else {
            int consumed = readStructured(inp, this, metaData);
            verifyUnits(metaData, consumed);
          }
          while (curUnit < units) {
            sizeRead += readData(inp, dataWrap);
            if (dataWrap.type == 88) {
              userContext = dataWrap.sval;
            }
          }
        }
        else {
          readPlain(inp, this);
        }
      }
      else { // client
        String cl = metaData.getDataClass();
        // A client whose meta data names a non-array, non-value class reads the body as one object
        // of that class; otherwise the values are read structurally.
        if (metaData.size() > 0 && cl.indexOf("[") == -1 && !isValue(cl)) {
          structInfo = new StringTokenizer("");
          Object obj = readObject(inp, null, metaData.getDataClass());
          add(obj);
        }
        else { // client side meta data are NOT required
          int consumed = readStructured(inp, this, metaData);
          verifyUnits(metaData, consumed);
        }
        // Remaining items set the user context (type 88) or the session id (type 83); other
        // leftovers are kept only for frame type 6.
        while (curUnit < units) {
          sizeRead += readData(inp, dataWrap);
          if (dataWrap.type == 88) {
            userContext = dataWrap.sval;
          }
          else if (dataWrap.type == 83) {
            sessionId = dataWrap.sval;
          }
          else {
            if (type == 6) {
              add(getAcpValue(dataWrap));
            }
          }
        }
      }
    }
    else {
      readPlain(inp, this);
    }
    // Shrinks the list capacity to the values actually read.
    trimToSize();
    if (max > 0) {
      units = saveUnits;
    }
    if (traceLevel > 0) {
      traceWriter.println("\t<size-read>" + sizeRead + "</size-read>");
      traceWriter.flush();
    }
  }

  /**
   * Appends a name only for these exact values. A control word with several flags, such as 2
   * combined with 0x2000, matches no case and appends nothing.
   */
  protected void addControlName(StringBuffer recDesc, int control) {
    switch (control) {
      case 2:
        recDesc.append(" confirm-request");
        break;
      case 4:
        recDesc.append(" confirm-reply-ok");
        break;
      case 8:
        recDesc.append(" confirm-reply-error");
        break;
      case 16:
        recDesc.append(" commit-request");
        break;
      case 256:
        recDesc.append(" application-error");
        break;
      default:
        break;
    }
  }

  /**
   * Read an acp message into this AcpRecord, no meta data given
   *
   * @param inp DataInputStream where to read from
   */
  private void readPlain(DataInputStream inp, List container) throws
      IOException {
    // Each item becomes one element converted by getAcpValue, except type 88 and 83 items, which
    // set the user context and session id and are not added.
    while (curUnit < units) {
      sizeRead += readData(inp, dataWrap);
      if (dataWrap.type == 88) {
        userContext = dataWrap.sval;
        trimToSize();
      }
      else if (dataWrap.type == 83) {
        sessionId = dataWrap.sval;
      }
      else {
        add(getAcpValue(dataWrap));
      }
    }
  }

  /**
   * Read structured acp data into the container, guided by the given meta data
   *
   * @param inp DataInputStream where to read from
   */
  private int readStructured(DataInputStream inp, Object container,
                             AcpMetaData md) throws IOException {
    // Fills container one field per loop pass, using md entry index for the field name and
    // embedded meta data. Returns the number of passes plus any count from a nested '--' section.
    // Type 88 and 83 items step index back, so they take no field slot.
    int index = 0, mdsz = -1, consumed = 0;

    if (md != null) {
      if (md instanceof AcpMetaData) {
        mdsz = md.size();
      }
    }
    for (boolean more = true; curUnit < units && more; index++) {
      AcpMetaData embeded = null;
      String name = null, dataClass = null;
      Method wmet = null;

      if (index < mdsz) {
        Object e = md.getDataType(index);
        if (e instanceof AcpMetaData) {
          embeded = (AcpMetaData) e;
        }
        name = md.getDataName(index);
      }

      // Tokens left from an earlier header item start nested objects without consuming a new item;
      // a '}' token ends this level.
      if (structInfo.hasMoreTokens()) {
        String gotDataClass = null, gotDataName = null;
        String info = structInfo.nextToken();
        if (info.charAt(0) == '}') {
          break;
        }
        // A token is '{' followed by a class name, so the name starts at the second character.
        gotDataClass = info.substring(1);
        if (gotDataClass.trim().length() > 0) {
          dataClass = gotDataClass;
        }
        // When a class was named and the meta data entry is embedded meta data, the entry's class
        // overrides the one from the wire.
        if (dataClass != null && md != null) {
          if (md.size() > index) {
            name = md.getDataName(index);
            Object dataType = md.getDataType(index);
            if (dataType instanceof AcpMetaData) {
              dataClass = ( (AcpMetaData) dataType).dataClass;
            }
          }
        }

        // With no class at all, an instance of this record's own runtime class is built.
        if (dataClass == null) {
          dataClass = getClass().getName();
        }
        if (name == null) {
          name = gotDataName;
        }

        Object obj = readObject(inp, embeded, dataClass);

        putObject(container, name, obj, null);
        continue;
      }

      sizeRead += readData(inp, dataWrap);
      switch (dataWrap.type) {
        case 88:
          userContext = dataWrap.sval;
          index--;
          trimToSize();
          break;
        case 83:
          index--;
          sessionId = dataWrap.sval;
          break;
        case 35:
          // A '--' header marks properties written after a collection's elements; they are read
          // into the container itself, with meta data filled from it.
          if (dataWrap.sval.startsWith("--")) {
            // self-describing associative content: read it recursively
            AcpMetaData emb = new AcpMetaData();
            emb.fillBean(container); // meta data taken from the container itself
            consumed = readStructured(inp, container, emb);
          }
          else {
            String gotDataClass = null, gotDataName = null;
            structInfo = new StringTokenizer(dataWrap.sval);
            //got next data structured info
            String info = structInfo.nextToken();
            // Setting rewind makes the enclosing reader get this same header item from its next
            // readData call, so it sees the '}' too and closes its own level.
            if (info.charAt(0) == '}') { // end of the current structure
              more = false;
              rewind = dataWrap;
              break;
            }
            gotDataClass = info.substring(1);
            if (gotDataClass.trim().length() > 0) {
              dataClass = gotDataClass;
            }
            if (dataClass == null && md != null) {
              if (md.size() > index) {
                name = md.getDataName(index);
                Object dataType = md.getDataType(index);
                if (dataType instanceof AcpMetaData) {
                  dataClass = ( (AcpMetaData) dataType).dataClass;
                }
              }
            }

            if (dataClass == null) {
              dataClass = gotDataClass;
            }
            if (dataClass == null) {
              dataClass = getClass().getName();
            }
            if (name == null) {
              name = gotDataName;
            }

            Object obj = readObject(inp, embeded, dataClass);
            putObject(container, name, obj, null);
          }
          break;
        default:
          {
            // A plain value takes its Java type from the meta data entry when it has text. A null
            // value, or a value with no entry, falls back to the Java type of its wire type.
            if (md != null) {
              if (md.size() > index) {
                Object d = md.getDataType(index);
                if (dataWrap.sval != null) {
                  dataClass = (String) d;
                }
                else {
                  dataClass = null;
                }
                wmet = md.getWriteMethod(index);
              }
            }

            if (dataClass == null) {
              dataClass = AcpMetaData.getJavaType(dataWrap.type);
            }

            // In binary mode, type 67 values stored into a list keep their raw bytes.
            if (binary && dataWrap.type == 67 && container instanceof List) {
              setValue(container, wmet, dataWrap.bval, dataClass);
            }
            else {
              setValue(container, wmet, dataWrap.sval, dataClass);
            }
          }
      }
    }
    return index + consumed;
  }

  /**
   * Checks the field count from readStructured against the meta data. Frame type 6 expects one
   * extra pass, so 4 entries need 5. Otherwise a short read on the server side is padded with
   * nulls: 5 entries and 3 fields add two nulls. An excess, or any mismatch on a client, is
   * rejected. In every case all units must have been consumed.
   */
  private void verifyUnits(AcpMetaData md, int consumed) {
    int mdSize = md.size();
    if (type == 6) {
      if (mdSize > 0 && mdSize != consumed - 1) {
        throw new IllegalArgumentException(LogRecord.getConnectorString(
            "connector.bad-msg-content"));
      }
    }
    else if (mdSize > 0 && mdSize != consumed) {
      if (consumed >= mdSize || client) {
        throw new IllegalArgumentException(LogRecord.getConnectorString(
            "connector.bad-msg-content"));
      }
      else {
        int pad = mdSize - consumed;
        for (int i = 0; i < pad; i++) {
          add(null);
        }
      }
    }
    if (curUnit != units) {
      throw new IllegalArgumentException(LogRecord.getConnectorString(
          "connector.bad-msg-content"));
    }
  }

  /**
   * Builds one object of class javaClass from the following items and returns it. Without meta
   * data, up to all remaining items may belong to it. An array class collects into a list that is
   * converted at the end. A Map takes items as alternating keys and values, and any other class is
   * instantiated and filled through its write methods.
   */
  private Object readObject(DataInputStream inp, AcpMetaData md,
                            String javaClass) throws IOException {
    Object mapKey = null;

    int mdSize = 0, index = 0;
    if (md != null) {
      mdSize = md.size();
    }
    else {
      mdSize = units - curUnit;
    }

    boolean array = false, map = false;
    char primArray = 0;
    Object container = null;
    if (javaClass == null || javaClass.length() == 0) {
      ;
    }
    else if (javaClass.charAt(0) == '[') {
      container = new LinkedList();
      array = true;
      try {
        primArray = javaClass.charAt(1);
        if (primArray == 'L' || primArray == '[') {
          primArray = 0;
        }
      }
      catch (Exception x) {}
    }
    else {
      try {
        // The context class loader from TxContext is used when there is one; any failure to create
        // the instance becomes IllegalArgumentException.
        ClassLoader cl = TxContext.getContextClassLoader();
        if (cl != null) {
          container = cl.loadClass(javaClass).newInstance();
        }
        else {
          container = Class.forName(javaClass).newInstance();
        }
      }
      catch (Exception e) {
        throw new IllegalArgumentException(e.toString());
      }
      // Map instances need no meta data; other classes get meta data filled from the fresh
      // instance.
      if (container instanceof Map) {
        map = true;
      }
      else if (md == null) {
        md = new AcpMetaData();
        md.fill(container);
        mdSize = md.size();
      }
    }

    reading:
    while (curUnit < units) {
      String name = null, dataClass = null;
      Method wmet = null;
      Object embeded = null;

      // Entry index supplies the field name, the write method and the expected class or embedded
      // meta data.
      if (md != null && mdSize > index) {
        name = md.getDataName(index);
        wmet = md.getWriteMethod(index);
        embeded = md.getDataType(index);
        Object dt = md.getDataType(index);
        if (dt instanceof AcpMetaData) {
          dataClass = ( (AcpMetaData) dt).dataClass;
        }
        else {
          dataClass = (String) dt;
        }
      }

      if (structInfo.hasMoreTokens()) {
        String gotDataClass = null, gotDataName = null;
        String info = structInfo.nextToken();
        if (info.charAt(0) == '}') { // end of the current structure
          break;
        }
        gotDataClass = info.substring(1);
        if (gotDataClass.trim().length() > 0) {
          dataClass = gotDataClass;
        }
        if (dataClass == null) {
          dataClass = getClass().getName();
        }
        if (name == null) {
          name = gotDataName;
        }

        AcpMetaData searchEmbeded = null;
        if (embeded != null && embeded instanceof AcpMetaData) {
          searchEmbeded = (AcpMetaData) embeded;
        }
        Object obj = readObject(inp, searchEmbeded, dataClass);
        // Nested objects also alternate between key and value when filling a map.
        if (map) {
          if (mapKey == null) {
            mapKey = obj;
          }
          else {
            ( (Map) container).put(mapKey, obj);
            mapKey = null;
          }
        }
        else {
          putObject(container, name, obj, wmet);
        }
        index++;
        continue;
      }

      sizeRead += readData(inp, dataWrap);
      switch (dataWrap.type) {
        case 88:
          userContext = dataWrap.sval;
          break;
        case 83:
          sessionId = dataWrap.sval;
          break;
        case 35:
          // self-describing associative content: read it recursively
          if (dataWrap.sval.startsWith("--")) {
            AcpMetaData emb = new AcpMetaData();
            emb.fillBean(container); // meta data taken from the container itself
            readStructured(inp, container, emb);
          }
          else {
            String gotDataClass = null, gotDataName = null;
            // A new header item replaces the pending tokens, and the next loop pass consumes them
            // at the top.
            structInfo = new StringTokenizer(dataWrap.sval);
          }
          break;
        default: // plain value
          // With a known field count, reading stops at a plain value once index has reached
          // mdSize.
          if (mdSize > 0 && index == mdSize) {
            break reading; // all expected values read
          }
          index++;
          // For a map, items k1, v1, k2, v2 give two entries, and a key with no following value is
          // dropped.
          if (map) {
            if (mapKey == null) {
              mapKey = getAcpValue(dataWrap);
            }
            else {
              ( (Map) container).put(mapKey, getAcpValue(dataWrap));
              mapKey = null;
            }
          }
          else {
            if (dataClass == null) {
              dataClass = AcpMetaData.getJavaType(dataWrap.type);
            }
            // A byte[] target keeps raw bytes; getPrimArray returns such a lone byte[] element as
            // the array itself.
            if (dataWrap.bval != null && primArray == 'B') {
              setValue(container, wmet, dataWrap.bval, dataClass);
            }
            else {
              setValue(container, wmet, dataWrap.sval, dataClass);
            }
          }
      }
    }

    // Fewer fields than the meta data describes is rejected as bad message content.
    if (md != null && index < mdSize) {
      throw new IllegalArgumentException(LogRecord.getConnectorString(
          "connector.bad-msg-content"));
    }

    if (array) {
      if (primArray != 0) {
        container = getPrimArray( (List) container, primArray);
      }
      else {
        container = getTypedArray( (List) container, javaClass);
      }
    }

    return container;
  }

  /**
   * Stores a nested object. A List receives it through getAcpValue, which leaves anything but a
   * DataWrap unchanged. Other containers need a write method, looked up by property name when none
   * is given, and a missing name or setter is rejected.
   */
  private void putObject(Object container, String name, Object obj,
                         Method wmet) {
    if (wmet == null) {
      if (container instanceof List) {
        List lst = (List) container;
        lst.add(getAcpValue(obj));
        return;
      }

      if (name == null) {
        throw new IllegalArgumentException(LogRecord.getConnectorString(
            "connector.acp-set-error"));
      }
      wmet = getWriteMethod(name, container.getClass());

      if (wmet == null) {
        throw new IllegalArgumentException(LogRecord.getConnectorString(
            "connector.acp-set-error") + " " + name);
      }
    }

    Class[] par = wmet.getParameterTypes();
    Class argClass = par[0];
    boolean primArg = argClass.isPrimitive();

    // A parameter of type List, or one of its supertypes other than Object, receives obj as is.
    // Other object parameters go through setObject. A primitive parameter expects obj to be a
    // DataWrap whose wire type matches.
    if (!primArg) {
      if (argClass.isAssignableFrom(List.class) &&
          !argClass.getName().equals("java.lang.Object")) {
        Object[] pa = new Object[1];
        pa[0] = obj;
        try {
          wmet.invoke(container, pa);
        }
        catch (Exception iacx) {
          throw new IllegalArgumentException(iacx.toString());
        }
      }
      else {
        setObject(container, wmet, obj);
      }
    }
    else {
      checkType( (DataWrap) obj, argClass);
      setValue(container, wmet, ( (DataWrap) obj).sval, argClass.getName());
    }
  }

  /**
   * Rejects dw when the class of its wire type cannot hold cl. The mismatch, an unknown class or
   * any other failure surfaces as IllegalArgumentException carrying the message.
   */
  private void checkType(DataWrap dw, Class cl) {
    try {
      Class acp = Class.forName(AcpMetaData.getJavaType(dw.type));
      if (!acp.isAssignableFrom(cl)) {
        StringBuffer sb = new StringBuffer("Type mismatch for data ");
        sb.append(" expected ");
        sb.append(cl.getName());
        sb.append(" got ");
        sb.append(acp.getName());
        throw new IllegalArgumentException(sb.toString());
      }
    }
    catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Reads one item into dataWrap and returns the bytes consumed, the four header bytes included.
   * For example, 'abc' arrives with size 4 and no 0x200: three bytes are read, one pad byte is
   * skipped and 8 is returned.
   */
  private int readData(DataInputStream inp, DataWrap dataWrap) throws
      IOException {
    if (rewind != null) {
      rewind = null;
      return 0;
    }

    // curUnit counts items actually read; a rewind returns before this line and is not counted.
    curUnit++;
    int dataSize = 65535 & inp.readShort();
    int dataType = 65535 & inp.readShort();

    if (data == null) {
      int newlen = 1024;
      // The buffer rounds up to the next multiple of 128 above dataSize; for example, 1500 gives
      // (11 + 1) * 128 = 1536.
      if (dataSize > newlen) {
        newlen = ( (dataSize / 128) + 1) * 128;
      }
      data = new byte[newlen];
    }
    else if (dataSize > data.length) {
      int newlen = ( (dataSize / 128) + 1) * 128;
      data = new byte[newlen];
    }

    int skip = 1;
    if (dataSize > 0) {
      // The size includes one pad byte, or two when flag 0x200 is set.
      dataSize--;

      if ( (dataType & 0x200) == 0x200) {
        dataSize--;
        skip = 2;
      }

      dataWrap.type = (short) (dataType & 255);

      inp.readFully(data, 0, dataSize);

      inp.skipBytes(skip);

      if ( (dataType & 0x100) == 0x100) { // null value marker
        dataWrap.sval = null;
        dataWrap.bval = null;
      }
      else {
        try {
          // Only type 67 keeps a raw byte copy; the string uses ISO-8859-1, so each byte maps to
          // one char.
          if (dataWrap.type == 67) {
            dataWrap.bval = new byte[dataSize];
            System.arraycopy(data, 0, dataWrap.bval, 0, dataSize);
          }
          dataWrap.sval = new String(data, 0, dataSize, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException x) {
          dataWrap.sval = new String(data, 0, dataSize);
        }
      }
    }
    else {
      // A size of zero means no payload and no padding, so only the four header bytes were read.
      skip = 0;
      dataWrap.sval = null;
    }

    if (traceLevel > 0) {
      traceWriter.println("\t<data-read type=" + (char) dataWrap.type +
                          " size=" + dataSize + ">" + dataWrap.sval +
                          "</data-read>");
      traceWriter.flush();
    }

    return 4 + dataSize + skip;
  }

  /**
   * Turns a DataWrap into a Java value by wire type. Types 69 and 70 become dates (MM/dd/yyyy and
   * dd/MM/yyyy), 73 a Long and 82 a Double. Type 67 gives raw bytes in binary mode and text
   * otherwise, and other types give their text. Text that fails to convert yields null, and
   * objects other than DataWrap are returned unchanged.
   */
  private Object getAcpValue(Object obj) {
    if (obj == null) {
      return null;
    }

    if (obj instanceof DataWrap) {
      DataWrap dw = (DataWrap) obj;
      try {
        switch (dw.type) {
          case 70:
          case 69:
            SimpleDateFormat formatter = null;
            if (dw.type == 69) {
              formatter = new SimpleDateFormat("MM/dd/yyyy");
            }
            else {
              formatter = new SimpleDateFormat("dd/MM/yyyy");
            }
            ParsePosition pos = new ParsePosition(0);
            return formatter.parse(dw.sval, pos);
          case 73:
            return new Long(dw.sval);
          case 82:
            return new Double(dw.sval);
          case 67:
            if (binary) {
              return dw.bval;
            }
            else {
              return dw.sval;
            }
          default:
            return dw.sval;
        }
      }
      catch (Exception ex) {
        return null;
      }
    }
    else {
      return obj;
    }
  }

  /**
   * Return a String containing all record attributes and objects
   *
   * @return String each data in one line
   */
  public String toString() {
    // Lists each element's class name and text, going through get; a null element shows '-' for
    // its class and '[null]' for its value.
    StringBuffer sb = new StringBuffer("AbstractAcpRecord {\n");
    if (recordName != null) {
      sb.append("name :").append(recordName).append('\n');
    }
    if (recordShortDescription != null) {
      sb.append("descr:").append(recordShortDescription).append('\n');
    }
    for (int i = 0; i < size(); i++) {
      try {
        sb.append("\t").append(get(i).getClass().getName());
      }
      catch (Exception x) {
        sb.append('-');
      }
      try {
        sb.append(':').append(get(i).toString()).append("\n");
      }
      catch (Exception x) {
        sb.append("[null]\n");
      }
    }
    sb.append("}\n");
    return sb.toString();
  }

  /**
   * Without a write method, the raw array is added to a List or Set container and ignored for
   * anything else. With one, the setter receives the array, or null when val or arg is null.
   * Setter failures are printed, not thrown.
   */
  void setValue(Object obj, Method write, byte[] val, String arg) {
    if (write == null) {
      if (obj instanceof List) {
        ( (List) obj).add( (Object) val);
      }
      else if (obj instanceof Set) {
        ( (Set) obj).add( (Object) val);
      }
    }
    else {
      Object[] pa = new Object[1];
      if (val != null && arg != null) {
        pa[0] = val;
      }
      try {
        write.invoke(obj, pa);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Works like the byte version, but the text is first converted by javaLangVal to class arg; with
   * a write method and no arg, the raw text is passed.
   */
  void setValue(Object obj, Method write, String val, String arg) {
    if (write == null) {
      if (obj instanceof List) {
        ( (List) obj).add(javaLangVal(val, arg));
      }
      else if (obj instanceof Set) {
        ( (Set) obj).add(javaLangVal(val, arg));
      }
    }
    else {
      Object[] pa = new Object[1];
      if (val != null) {
        if (arg != null) {
          pa[0] = javaLangVal(val, arg);
        }
        else {
          pa[0] = val;
        }
      }
      try {
        write.invoke(obj, pa);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Without a write method, an empty string is dropped and other values are added to a List or Set
   * container. With one, an argument mismatch on an array parameter is retried once with val
   * wrapped in a one-element array of its own class; other failures are printed.
   */
  void setObject(Object obj, Method write, Object val) {
    if (write == null) {
      if (val instanceof String && ( (String) val).length() == 0) {
        val = null;
      }
      else if (obj instanceof List) {
        ( (List) obj).add(val);
      }
      else if (obj instanceof Set) {
        ( (Set) obj).add(val);
      }
    }
    else {
      Object[] pa = new Object[1];
      pa[0] = val;
      try {
        write.invoke(obj, pa);
      }
      catch (IllegalArgumentException t) {
        // The retry happens only when the exception message is exactly this text.
        if (t.getMessage().equals("Argument Type Mismatch")) {
          Class[] pars = write.getParameterTypes();
          if (pars[0].isArray()) {
            try {
              Object arr = Array.newInstance(val.getClass(), 1);
              Array.set(arr, 0, val);
              pa[0] = arr;
              write.invoke(obj, pa);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
      catch (Throwable t) {
        System.err.println(val.getClass().getName());
        t.printStackTrace();
      }
    }
  }

  /**
   * Converts collected text values to a primitive array for the JVM type code B, S, I, J, F, D, C
   * or Z; any other code gives null. Null elements keep the default 0, '\0' or false.
   */
  static Object getPrimArray(List vals, char type) {
    int sz = vals.size();

    switch (type) {
      case 'B':
        byte[] ya = null;
        // A single raw byte array collected in binary mode is returned as the array itself.
        if (sz == 1 && vals.get(0) instanceof byte[]) {
          ya = (byte[]) vals.get(0);
        }
        else {
          ya = new byte[sz];
          for (int j = 0; j < sz; j++) {
            try {
              ya[j] = Byte.parseByte( (String) vals.get(j));
            }
            catch (NullPointerException x) {}
          }
        }
        return ya;
      case 'S':
        short[] sa = new short[sz];
        for (int j = 0; j < sz; j++) {
          try {
            sa[j] = Short.parseShort( (String) vals.get(j));
          }
          catch (NullPointerException x) {}
        }
        return sa;
      case 'I':
        int[] ia = new int[sz];
        for (int j = 0; j < sz; j++) {
          try {
            ia[j] = Integer.parseInt( (String) vals.get(j));
          }
          catch (NullPointerException x) {}
        }
        return ia;
      case 'J':
        long[] la = new long[sz];
        for (int j = 0; j < sz; j++) {
          try {
            la[j] = Long.parseLong( (String) vals.get(j));
          }
          catch (NullPointerException x) {}
        }
        return la;
      case 'F':
        float[] fa = new float[sz];
        for (int j = 0; j < sz; j++) {
          try {
            fa[j] = Float.valueOf( (String) vals.get(j)).floatValue();
          }
          catch (NullPointerException x) {}
        }
        return fa;
      case 'D':
        double[] da = new double[sz];
        for (int j = 0; j < sz; j++) {
          try {
            da[j] = Double.valueOf( (String) vals.get(j)).doubleValue();
          }
          catch (NullPointerException x) {}
        }
        return da;
      case 'C':
        char[] ca = new char[sz];
        for (int j = 0; j < sz; j++) {
          try {
            ca[j] = ( (String) vals.get(j)).charAt(0);
          }
          catch (NullPointerException x) {}
        }
        return ca;
      case 'Z':
        boolean[] ba = new boolean[sz];
        for (int j = 0; j < sz; j++) {
          try {
            ba[j] = Boolean.valueOf( (String) vals.get(j)).booleanValue();
          }
          catch (NullPointerException x) {}
        }
        return ba;
      default:
        return null;
    }
  }

  /**
   * Builds an object array of the class named by jcl from the collected values; a null list, or a
   * list holding only one null, gives null.
   */
  static Object getTypedArray(List val, Object jcl) {
    if (val == null || (val.size() == 1 && val.get(0) == null)) {
      return null;
    }

    Class jclass = null;
    if (jcl != null) {
      String cn = null;
      if (jcl instanceof Class) {
        cn = ( (Class) jcl).getName();
      }
      else if (jcl instanceof String) {
        cn = (String) jcl;
      }
      int dimensions;
      // The number of leading '[' is the dimension count, and stripping them plus 'L' and ';'
      // leaves the element class; '[[Ljava.lang.String;' gives 2 and 'java.lang.String'.
      for (dimensions = 0; cn.charAt(dimensions) == '['; dimensions++) {
        ;
      }
      cn = cn.substring(dimensions + 1, cn.length() - 1);

      try {
        jclass = Class.forName(cn);
      }
      catch (ClassNotFoundException cnfx) {
        throw new IllegalArgumentException(cnfx.toString());
      }

      // With more than one dimension the component type is itself an array, obtained by creating
      // an array whose every dimension is 1; '[[Ljava.lang.String;' thus gets component type
      // String[].
      if (--dimensions > 0) {
        int[] dim = new int[dimensions];
        for (int i = 0; i < dimensions; i++) {
          dim[i] = 1;
        }
        Object component = Array.newInstance(jclass, dim);
        jclass = component.getClass();
      }
    }

    int size = val.size();

    String className = null;
    if (jclass != null) {
      className = jclass.getName();
    }
    else if (size > 0) {
      Object o = val.get(0);
      if (o != null) {
        className = o.getClass().getName();
      }
    }

    // Known value classes and Object are converted element by element. Text is parsed; an element
    // already of the target type is cast once parsing hits ClassCastException; null stays null.
    // Other classes are copied into a typed array as they are.
    if (finalVals.get(className) != null ||
        "java.lang.Object".equals(className)) {
      try {
        if (className.equals("java.lang.String")) {
          String[] o = new String[size];
          for (int i = 0; i < size; i++) {
            o[i] = (String) val.get(i);
          }
          return o;
        }
        else if (className.equals("java.lang.Double")) {
          Double[] o = new Double[size];
          for (int i = 0; i < size; i++) {
            try {
              o[i] = new Double( (String) val.get(i));
            }
            catch (ClassCastException ccx) {
              o[i] = (Double) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.lang.Float")) {
          Float[] o = new Float[size];
          for (int i = 0; i < size; i++) {
            try {
              o[i] = new Float( (String) val.get(i));
            }
            catch (ClassCastException ccx) {
              o[i] = (Float) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.lang.Integer")) {
          Integer[] o = new Integer[size];
          for (int i = 0; i < size; i++) {
            try {
              o[i] = new Integer( (String) val.get(i));
            }
            catch (ClassCastException ccx) {
              o[i] = (Integer) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.lang.Long")) {
          Long[] o = new Long[size];
          for (int i = 0; i < size; i++) {
            try {
              o[i] = new Long( (String) val.get(i));
            }
            catch (ClassCastException ccx) {
              o[i] = (Long) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.lang.Boolean")) {
          Boolean[] o = new Boolean[size];
          for (int i = 0; i < size; i++) {
            try {
              o[i] = new Boolean( (String) val.get(i));
            }
            catch (ClassCastException ccx) {
              o[i] = (Boolean) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.lang.Byte")) {
          Byte[] o = new Byte[size];
          for (int i = 0; i < size; i++) {
            try {
              o[i] = new Byte( (String) val.get(i));
            }
            catch (ClassCastException ccx) {
              o[i] = (Byte) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.lang.Character")) {
          Character[] o = new Character[size];
          for (int i = 0; i < size; i++) {
            try {
              o[i] = new Character( ( (String) val.get(i)).charAt(0));
            }
            catch (ClassCastException ccx) {
              o[i] = (Character) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.lang.Short")) {
          Short[] o = new Short[size];
          for (int i = 0; i < size; i++) {
            try {
              o[i] = new Short( (String) val.get(i));
            }
            catch (ClassCastException ccx) {
              o[i] = (Short) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.util.Date")) {
          Date[] o = new Date[size];
          for (int i = 0; i < size; i++) {
            try {
              ParsePosition pos = new ParsePosition(0);
              synchronized (sdf) {
                o[i] = sdf.parse( (String) val.get(i), pos);
              }
            }
            catch (ClassCastException ccx) {
              o[i] = (Date) val.get(i);
            }
            catch (NullPointerException npx) {
            }
          }
          return o;
        }
        else if (className.equals("java.lang.Object")) {
          Object[] o = new Object[size];
          for (int i = 0; i < size; i++) {
            o[i] = val.get(i);
          }
          return o;
        }
      }
      catch (Throwable t) {
        throw new IllegalArgumentException(t.toString());
      }
    }

    Object o = Array.newInstance(jclass, size);
    return val.toArray( (Object[]) o);
  }

  /**
   * Converts text to the wrapper named by className, also accepting the primitive names. String
   * and Object give the text itself, dates use dd/MM/yyyy, and an unknown class is rejected.
   * Malformed numbers throw NumberFormatException.
   */
  Object javaLangVal(String val, String className) {
    if (val == null) {
      return null;
    }
    if (className.equals("java.lang.String")) {
      return val;
    }
    else if (className.equals("java.lang.Double") ||
             className.equals("double")) {
      return new Double(val);
    }
    else if (className.equals("java.lang.Float") || className.equals("float")) {
      return new Float(val);
    }
    else if (className.equals("java.lang.Integer") || className.equals("int")) {
      return new Integer(val);
    }
    else if (className.equals("java.lang.Long") || className.equals("long")) {
      return new Long(val);
    }
    else if (className.equals("java.lang.Boolean") ||
             className.equals("boolean")) {
      return new Boolean(val);
    }
    else if (className.equals("java.lang.Byte") || className.equals("byte")) {
      return new Byte(val);
    }
    else if (className.equals("java.lang.Character") ||
             className.equals("char")) {
      // Only the first character is kept; empty text throws StringIndexOutOfBoundsException.
      return new Character(val.charAt(0));
    }
    else if (className.equals("java.lang.Short") || className.equals("short")) {
      return new Short(val);
    }
    else if (className.equals("java.util.Date")) {
      ParsePosition pos = new ParsePosition(0);
      synchronized (sdf) {
        return sdf.parse(val, pos);
      }
    }
    else if (className.equals("java.lang.Object")) {
      return val;
    }
    else {
      throw new IllegalArgumentException(LogRecord.getConnectorString(
          "connector.acp-bad-value") + " " + className);
    }

  }

  /**
   * Returns the setter for property name, or null when there is none or introspection fails.
   */
  private Method getWriteMethod(String name, Class cls) {
    try {
      ObjectProperty[] pd = ObjectInfo.getObjectInfo(cls).getObjectProperties();
      for (int i = 0; i < pd.length; i++) {
        if (pd[i].getName().equals(name)) {
          return pd[i].getWriteMethod();
        }
      }
      return null;
    }
    catch (Throwable t) {
      return null;
    }
  }

  /**
   * Tests a class name against the known value classes.
   */
  static boolean isValue(String s) {
    return (finalVals.get(s) != null);
  }

  /**
   * Check if given class is a simple one
   *
   * @param c The class
   * @return boolean Returns true if c is primitive or a known value class.
   */
  static boolean isValue(Class c) {
    return c.isPrimitive() || (finalVals.get(c.getName()) != null);
  }

  /**
   * Check if given object is a simple one
   *
   * @param o The object
   * @return boolean Returns true if the class of o is a known value class.
   */
  static boolean isValue(Object o) {
    // o must not be null, since its class is read directly.
    return finalVals.get(o.getClass().getName()) != null;
  }

  /**
   * Opens a structure in head with '{' and the runtime class name of o, preceded by a space unless
   * head is empty; the caller appends the matching '}' after the structure's items.
   */
  private void formatHead(StringBuffer head, Object o, AcpMetaData amd,
                          String name) {
    if (head.length() == 0) {
      head.append('{');
    } else {
      head.append(" {");
    }
    String cname = o.getClass().getName();
    head.append(cname);
  }


}

/*
 * Holds the headers and properties of a JMS message and a body kept in a file, and opens that file
 * for the subclasses. At most one body stream is open at a time: prepareRead and prepareWrite each
 * close whatever is open before opening their own. Reads start at the first byte and writes
 * append, with a temporary file created on the first write. Subclasses detect that a base stream
 * was closed by the in and out fields becoming null. Properties are stored as given and converted
 * on read through their string form.
 */
package zenvizo.jms;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message whose body is kept in a file: the headers and properties of a
 * JMS message, and the body file that FSBytesMessage and FSStreamMessage
 * write and read. The body file is made on the first write.
 */
public abstract class StreamMessageBase implements Message, Serializable
{
  /**
   * Null until the first write or setContent; only the path is serialized, so the file must still
   * exist where the message is read back.
   */
  File content;
  /**
   * Transient, and set to null whenever closed; the subclasses test them to learn that their
   * cached wrappers are stale.
   */
  transient InputStream in;
  transient OutputStream out;
  HashMap properties = new HashMap();
  String messageId;
  String correlationId;
  String type;
  /**
   * Defaults to the time the object was made.
   */
  long timestamp = System.currentTimeMillis();
  long expiration;
  int deliveryMode = DeliveryMode.PERSISTENT;
  int priority = Message.DEFAULT_PRIORITY;
  boolean redelivered;
  transient Destination replyTo;
  transient Destination destination;

  File getContent() { return content; }

  void setContent(File f)
    throws JMSException
  {
    // Closing first leaves no stream on the old file; reads then come from f, and writes append to
    // it.
    close();
    content = f;
  }

  /**
   * @return the body file, read from its start
   */
  InputStream prepareRead()
    throws JMSException
  {
    close();
    try
    {
      in = content == null ? (InputStream)new java.io.ByteArrayInputStream(new byte[0])
                           : new BufferedInputStream(new FileInputStream(content));
      return in;
    }
    catch (IOException x)
    {
      throw failed(x);
    }
  }

  /**
   * @return the body file, written at its end
   */
  OutputStream prepareWrite()
    throws JMSException
  {
    // Repeated writes share one stream, which keeps a subclass's cached wrapper valid between
    // them.
    if (out != null)
      return out;
    close();
    try
    {
      if (content == null)
      {
        content = File.createTempFile("jms", ".msg");
        // The file is removed when the JVM exits normally.
        content.deleteOnExit();
      }
      // In append mode, reopening after a read or reset continues after the existing bytes.
      out = new FileOutputStream(content, true);
      return out;
    }
    catch (IOException x)
    {
      throw failed(x);
    }
  }

  void close()
    throws JMSException
  {
    try
    {
      if (in != null)
        in.close();
      if (out != null)
        out.close();
    }
    catch (IOException x)
    {
      throw failed(x);
    }
    in = null;
    out = null;
  }

  static JMSException failed(Exception x)
  {
    // The exception is linked for JMS callers and set as the cause for stack traces; initCause
    // succeeds because the constructor set no cause.
    JMSException jx = new JMSException(x.toString());
    jx.setLinkedException(x);
    jx.initCause(x);
    return jx;
  }

  /** ends the writing; the next read starts from the beginning of the body */
  public void reset()
    throws JMSException
  {
    // Only closes the streams, so a write after reset appends to the same body.
    close();
  }

  public void clearBody()
    throws JMSException
  {
    close();
    // The old file is not deleted here, and the next write creates a new temporary file.
    content = null;
  }

  public void acknowledge() {}

  public String getJMSMessageID() { return messageId; }
  public void setJMSMessageID(String id) { messageId = id; }
  public long getJMSTimestamp() { return timestamp; }
  public void setJMSTimestamp(long t) { timestamp = t; }
  public byte[] getJMSCorrelationIDAsBytes() { return correlationId == null ? null : correlationId.getBytes(); }
  /**
   * Both directions use the platform default charset.
   */
  public void setJMSCorrelationIDAsBytes(byte[] id) { correlationId = id == null ? null : new String(id); }
  public String getJMSCorrelationID() { return correlationId; }
  public void setJMSCorrelationID(String id) { correlationId = id; }
  public Destination getJMSReplyTo() { return replyTo; }
  public void setJMSReplyTo(Destination d) { replyTo = d; }
  public Destination getJMSDestination() { return destination; }
  public void setJMSDestination(Destination d) { destination = d; }
  public int getJMSDeliveryMode() { return deliveryMode; }
  public void setJMSDeliveryMode(int mode) { deliveryMode = mode; }
  public boolean getJMSRedelivered() { return redelivered; }
  public void setJMSRedelivered(boolean r) { redelivered = r; }
  public String getJMSType() { return type; }
  public void setJMSType(String t) { type = t; }
  public long getJMSExpiration() { return expiration; }
  public void setJMSExpiration(long e) { expiration = e; }
  public int getJMSPriority() { return priority; }
  public void setJMSPriority(int p) { priority = p; }

  public void clearProperties() { properties.clear(); }
  /**
   * Also true for a name stored with a null value.
   */
  public boolean propertyExists(String name) { return properties.containsKey(name); }
  public Enumeration getPropertyNames() { return Collections.enumeration(properties.keySet()); }
  public Object getObjectProperty(String name) { return properties.get(name); }
  public void setObjectProperty(String name, Object value) { properties.put(name, value); }

  public String getStringProperty(String name)
    throws JMSException
  {
    // Every typed getter below parses this string form; a missing name gives null, which the
    // number getters reject with an unchecked exception and getBooleanProperty reads as false.
    Object v = properties.get(name);
    return v == null ? null : v.toString();
  }

  public boolean getBooleanProperty(String name) throws JMSException { return Boolean.valueOf(getStringProperty(name)).booleanValue(); }
  public byte getByteProperty(String name) throws JMSException { return Byte.parseByte(getStringProperty(name)); }
  public short getShortProperty(String name) throws JMSException { return Short.parseShort(getStringProperty(name)); }
  /**
   * Values convert through their text: setIntProperty("n", 7) reads back from getLongProperty as
   * 7, but a stored 1.5 fails here because "1.5" is not an integer.
   */
  public int getIntProperty(String name) throws JMSException { return Integer.parseInt(getStringProperty(name)); }
  public long getLongProperty(String name) throws JMSException { return Long.parseLong(getStringProperty(name)); }
  public float getFloatProperty(String name) throws JMSException { return Float.parseFloat(getStringProperty(name)); }
  public double getDoubleProperty(String name) throws JMSException { return Double.parseDouble(getStringProperty(name)); }

  public void setBooleanProperty(String name, boolean v) { properties.put(name, Boolean.valueOf(v)); }
  public void setByteProperty(String name, byte v) { properties.put(name, Byte.valueOf(v)); }
  public void setShortProperty(String name, short v) { properties.put(name, Short.valueOf(v)); }
  public void setIntProperty(String name, int v) { properties.put(name, Integer.valueOf(v)); }
  public void setLongProperty(String name, long v) { properties.put(name, Long.valueOf(v)); }
  public void setFloatProperty(String name, float v) { properties.put(name, Float.valueOf(v)); }
  public void setDoubleProperty(String name, double v) { properties.put(name, Double.valueOf(v)); }
  public void setStringProperty(String name, String v) { properties.put(name, v); }
}

package zenvizo.jms;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/**
 * A stream message whose body is a file: each value is kept with its type,
 * and read back as the type asked for where the value converts to it.
 */
public class FSStreamMessage extends StreamMessageBase implements StreamMessage
{
  transient ObjectInputStream oin;
  transient ObjectOutputStream oout;
  transient byte[] pending;
  transient int pendingPos;

  Object next()
    throws JMSException
  {
    try
    {
      if (oin == null || in == null)
        oin = new ObjectInputStream(prepareRead());
      return oin.readObject();
    }
    catch (EOFException x)
    {
      throw new MessageEOFException("end of the message body");
    }
    catch (Exception x)
    {
      throw failed(x);
    }
  }

  public void writeObject(Object v)
    throws JMSException
  {
    try
    {
      if (oout == null || out == null)
        oout = new ObjectOutputStream(prepareWrite());
      oout.writeObject(v);
      oout.flush();
    }
    catch (IOException x)
    {
      throw failed(x);
    }
  }

  public Object readObject() throws JMSException { return next(); }

  public String readString()
    throws JMSException
  {
    Object v = next();
    if (v instanceof byte[])
      throw new MessageFormatException("bytes read as a string");
    return v == null ? null : v.toString();
  }

  Number readNumber()
    throws JMSException
  {
    Object v = next();
    if (v instanceof Number)
      return (Number)v;
    if (v instanceof String)
      return Double.valueOf((String)v);
    throw new MessageFormatException(v + " is not a number");
  }

  public boolean readBoolean()
    throws JMSException
  {
    Object v = next();
    if (v instanceof Boolean)
      return ((Boolean)v).booleanValue();
    if (v instanceof String)
      return Boolean.valueOf((String)v).booleanValue();
    throw new MessageFormatException(v + " is not a boolean");
  }

  public char readChar()
    throws JMSException
  {
    Object v = next();
    if (v instanceof Character)
      return ((Character)v).charValue();
    throw new MessageFormatException(v + " is not a char");
  }

  public byte readByte() throws JMSException { return readNumber().byteValue(); }
  public short readShort() throws JMSException { return readNumber().shortValue(); }
  public int readInt() throws JMSException { return readNumber().intValue(); }
  public long readLong() throws JMSException { return readNumber().longValue(); }
  public float readFloat() throws JMSException { return readNumber().floatValue(); }
  public double readDouble() throws JMSException { return readNumber().doubleValue(); }

  public int readBytes(byte[] value)
    throws JMSException
  {
    if (pending == null || in == null)
    {
      Object o = next();
      if (o == null)
        return -1;
      if (!(o instanceof byte[]))
        throw new MessageFormatException(o + " is not a byte array");
      pending = (byte[])o;
      pendingPos = 0;
    }
    else if (pendingPos >= pending.length)
    {
      pending = null;
      return -1;
    }
    byte[] v = pending;
    int n = Math.min(v.length - pendingPos, value.length);
    System.arraycopy(v, pendingPos, value, 0, n);
    pendingPos += n;
    return n;
  }

  public void writeBoolean(boolean v) throws JMSException { writeObject(Boolean.valueOf(v)); }
  public void writeByte(byte v) throws JMSException { writeObject(Byte.valueOf(v)); }
  public void writeShort(short v) throws JMSException { writeObject(Short.valueOf(v)); }
  public void writeChar(char v) throws JMSException { writeObject(Character.valueOf(v)); }
  public void writeInt(int v) throws JMSException { writeObject(Integer.valueOf(v)); }
  public void writeLong(long v) throws JMSException { writeObject(Long.valueOf(v)); }
  public void writeFloat(float v) throws JMSException { writeObject(Float.valueOf(v)); }
  public void writeDouble(double v) throws JMSException { writeObject(Double.valueOf(v)); }
  public void writeString(String v) throws JMSException { writeObject(v); }
  public void writeBytes(byte[] v) throws JMSException { writeObject(v.clone()); }

  public void writeBytes(byte[] v, int offset, int length)
    throws JMSException
  {
    byte[] part = new byte[length];
    System.arraycopy(v, offset, part, 0, length);
    writeObject(part);
  }
}

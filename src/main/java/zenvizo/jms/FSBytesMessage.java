/*
 * Stores a bytes message body in the file of StreamMessageBase in the Java data stream format.
 * Writes pass through a DataOutputStream over the append stream of prepareWrite, and reads pass
 * through a DataInputStream over prepareRead, which starts at the first byte. Both wrappers are
 * cached and are rebuilt once the base class has closed the stream under them. Each IOException
 * becomes a JMSException.
 */
package zenvizo.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;

/**
 * A bytes message whose body is a file.
 */
public class FSBytesMessage extends StreamMessageBase implements BytesMessage
{
  /**
   * Transient like the base streams they wrap, so a deserialized message builds new ones on first
   * use.
   */
  transient DataInputStream din;
  transient DataOutputStream dout;

  DataInputStream in()
    throws JMSException
  {
    // A null in means the base stream was closed, as a write, reset or setContent does, so reading
    // restarts at the first byte: after writeInt(1), readInt() gives 1, and after writeInt(2)
    // another readInt() gives 1 again.
    if (din == null || in == null)
      din = new DataInputStream(prepareRead());
    return din;
  }

  DataOutputStream out()
    throws JMSException
  {
    // A null out means a read or reset closed the file, so writing reopens it in append mode after
    // the bytes already there.
    if (dout == null || out == null)
      dout = new DataOutputStream(prepareWrite());
    return dout;
  }

  /**
   * Overloads the base failed(Exception), and an IOException argument selects this more specific
   * one, so an EOFException reaches callers as MessageEOFException.
   */
  static JMSException failed(IOException x)
  {
    if (x instanceof EOFException)
      return new MessageEOFException("end of the message body");
    return StreamMessageBase.failed(x);
  }

  /**
   * Gives 0 while no file has been made, and otherwise the byte count of the file.
   */
  public long getBodyLength() { return content == null ? 0 : content.length(); }

  public boolean readBoolean() throws JMSException { try { return in().readBoolean(); } catch (IOException x) { throw failed(x); } }
  public byte readByte() throws JMSException { try { return in().readByte(); } catch (IOException x) { throw failed(x); } }
  public int readUnsignedByte() throws JMSException { try { return in().readUnsignedByte(); } catch (IOException x) { throw failed(x); } }
  public short readShort() throws JMSException { try { return in().readShort(); } catch (IOException x) { throw failed(x); } }
  public int readUnsignedShort() throws JMSException { try { return in().readUnsignedShort(); } catch (IOException x) { throw failed(x); } }
  public char readChar() throws JMSException { try { return in().readChar(); } catch (IOException x) { throw failed(x); } }
  public int readInt() throws JMSException { try { return in().readInt(); } catch (IOException x) { throw failed(x); } }
  public long readLong() throws JMSException { try { return in().readLong(); } catch (IOException x) { throw failed(x); } }
  public float readFloat() throws JMSException { try { return in().readFloat(); } catch (IOException x) { throw failed(x); } }
  public double readDouble() throws JMSException { try { return in().readDouble(); } catch (IOException x) { throw failed(x); } }
  public String readUTF() throws JMSException { try { return in().readUTF(); } catch (IOException x) { throw failed(x); } }
  public int readBytes(byte[] value) throws JMSException { return readBytes(value, value.length); }
  /**
   * May read fewer than length bytes, and returns -1 at the end of the body instead of throwing; a
   * length above value.length throws IndexOutOfBoundsException, which is unchecked.
   */
  public int readBytes(byte[] value, int length) throws JMSException { try { return in().read(value, 0, length); } catch (IOException x) { throw failed(x); } }

  public void writeBoolean(boolean v) throws JMSException { try { out().writeBoolean(v); } catch (IOException x) { throw failed(x); } }
  public void writeByte(byte v) throws JMSException { try { out().writeByte(v); } catch (IOException x) { throw failed(x); } }
  public void writeShort(short v) throws JMSException { try { out().writeShort(v); } catch (IOException x) { throw failed(x); } }
  public void writeChar(char v) throws JMSException { try { out().writeChar(v); } catch (IOException x) { throw failed(x); } }
  public void writeInt(int v) throws JMSException { try { out().writeInt(v); } catch (IOException x) { throw failed(x); } }
  public void writeLong(long v) throws JMSException { try { out().writeLong(v); } catch (IOException x) { throw failed(x); } }
  public void writeFloat(float v) throws JMSException { try { out().writeFloat(v); } catch (IOException x) { throw failed(x); } }
  public void writeDouble(double v) throws JMSException { try { out().writeDouble(v); } catch (IOException x) { throw failed(x); } }
  /**
   * The two-byte length prefix of writeUTF limits a string to 65535 encoded bytes; a longer one
   * fails as a wrapped UTFDataFormatException.
   */
  public void writeUTF(String v) throws JMSException { try { out().writeUTF(v); } catch (IOException x) { throw failed(x); } }
  public void writeBytes(byte[] v) throws JMSException { writeBytes(v, 0, v.length); }
  public void writeBytes(byte[] v, int offset, int length) throws JMSException { try { out().write(v, offset, length); } catch (IOException x) { throw failed(x); } }

  public void writeObject(Object v)
    throws JMSException
  {
    // byte[] is tested first and written raw with no length; each boxed type goes to its own write
    // method, so Integer 5 takes four bytes; null matches no branch and gets
    // MessageFormatException.
    if (v instanceof byte[])
      writeBytes((byte[])v);
    else if (v instanceof String)
      writeUTF((String)v);
    else if (v instanceof Boolean)
      writeBoolean(((Boolean)v).booleanValue());
    else if (v instanceof Character)
      writeChar(((Character)v).charValue());
    else if (v instanceof Byte)
      writeByte(((Byte)v).byteValue());
    else if (v instanceof Short)
      writeShort(((Short)v).shortValue());
    else if (v instanceof Integer)
      writeInt(((Integer)v).intValue());
    else if (v instanceof Long)
      writeLong(((Long)v).longValue());
    else if (v instanceof Float)
      writeFloat(((Float)v).floatValue());
    else if (v instanceof Double)
      writeDouble(((Double)v).doubleValue());
    else
      throw new javax.jms.MessageFormatException("not a primitive: " + v);
  }
}

package zenvizo.connector.convert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.spi.CommException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.ConnectionInfo;
import zenvizo.connector.DebugLevel;
import zenvizo.connector.cci.SessInteractionSpec;
import zenvizo.connector.data.Formula;
import zenvizo.connector.data.Recognizer;
import zenvizo.connector.io.StreamComm;

/**
 * The coder of the native connectors: a message is sent to the native
 * program through the ExternalManager as a header then its bytes, and its
 * reply is read back the same way. The subclasses turn records into
 * message bytes (format) and message bytes into records (extract).
 */
public abstract class NativeStreamCoder implements StreamCoder, DebugLevel
{
  public Recognizer recognizer = new Recognizer();
  String name;
  StreamComm streamComm;
  InputStream inStream;
  OutputStream outStream;
  ConnectionInfo connectionInfo;
  String characterSet;
  PrintWriter logWriter;
  PrintWriter debugWriter;
  int debugLevel;
  boolean _debug_;
  byte[] rawData;
  Properties replyHeader;
  boolean changed;
  Object metaData;

  public void setStreamComm(StreamComm sc) { streamComm = sc; }
  public void setInputStream(InputStream in) { inStream = in; }
  public void setOutputStream(OutputStream out) { outStream = out; }
  public void setName(String n) { name = n; }
  public String getName() { return name; }
  public void setConnectionInfo(ConnectionInfo ci) { connectionInfo = ci; }
  public ConnectionInfo getConnectionInfo() { return connectionInfo; }
  public Object getMetaData() { return metaData; }
  public void setMetaData(Object md) { metaData = md; }
  public void setLogWriter(PrintWriter pw) { logWriter = pw; recognizer.setLogWriter(pw); }

  public void setDebugWriter(PrintWriter pw)
  {
    debugWriter = pw;
    recognizer.setDebugWriter(pw);
  }

  public void setDebugLevel(int l)
  {
    debugLevel = l;
    _debug_ = (l & 0x10) == 0x10;
    recognizer.setDebugLevel(l);
  }

  /**
   * @param cs the Java charset of the messages (null for ISO-8859-1)
   */
  public void setCharacterSet(String cs)
    throws ResourceAllocationException
  {
    if (cs != null && cs.length() > 0 && !java.nio.charset.Charset.isSupported(cs))
      throw new ResourceAllocationException("CharacterSet " + cs + " error");
    characterSet = (cs == null || cs.length() == 0) ? "ISO-8859-1" : cs;
  }

  String text(byte[] b)
  {
    try
    {
      return new String(b, characterSet == null ? "ISO-8859-1" : characterSet);
    }
    catch (UnsupportedEncodingException x)
    {
      return new String(b);
    }
  }

  byte[] bytes(String s)
  {
    try
    {
      return s.getBytes(characterSet == null ? "ISO-8859-1" : characterSet);
    }
    catch (UnsupportedEncodingException x)
    {
      return s.getBytes();
    }
  }

  /**
   * @return the bytes of the message that the record stands for
   */
  public abstract byte[] format(Object in, String outFormat)
    throws ResourceException;

  /**
   * fills the record from the last message received
   */
  public abstract IndexedRecord extract(IndexedRecord rec);

  /**
   * sends the record as a message
   */
  public boolean encode(Object in, String format)
    throws ResourceException
  {
    byte[] msg = format(in, format);
    try
    {
      outStream.write(("request=send\nlength=" + msg.length + "\n").getBytes());
      outStream.write(msg, 0, msg.length);
    }
    catch (IOException x)
    {
      CommException ex = new CommException(x.toString());
      ex.setLinkedException(x);
      throw ex;
    }
    return true;
  }

  /**
   * reads the next message; with a synchro constraint, reads until a message
   * fits it or the timeout of the spec ends
   * @return true when a message was received
   */
  public boolean decode(InteractionSpec is, Object container, String format)
    throws ResourceException
  {
    SessInteractionSpec ispec = (SessInteractionSpec)is;
    String scon = ispec.getSynchroConstraint();
    Formula constraint = (scon != null && !scon.equals("tryRecognize") && !scon.startsWith("doRecognize"))
      ? new Formula(scon) : null;
    ispec.setConstraintResult(-1);
    changed = false;
    long start = System.currentTimeMillis();
    byte[] buff = new byte[8192];
    while (true)
    {
      try
      {
        int n = inStream.read(buff, 0, buff.length);
        if (n < 0)
          break;
        replyHeader = new Properties();
        replyHeader.load(new ByteArrayInputStream(buff, 0, Math.max(n, 0)));
        if ("fatal-error".equals(replyHeader.getProperty("request")))
          throw new CommException(replyHeader.getProperty("reason"));
        int len = Integer.parseInt(replyHeader.getProperty("length", "0"));
        byte[] body = new byte[len];
        int got = 0;
        while (got < len)
        {
          int r = inStream.read(body, got, len - got);
          if (r <= 0)
            break;
          got += r;
        }
        rawData = body;
        changed = true;
        if (constraint == null)
          break;
        int rc = recognizer.verify(constraint, text(rawData));
        if (rc >= 0)
        {
          ispec.setConstraintResult(rc);
          break;
        }
        int to = ispec.getExecutionTimeout() - (int)(System.currentTimeMillis() - start);
        if (ispec.getExecutionTimeout() >= 0 && to <= 0)
          break;
      }
      catch (InterruptedIOException x)
      {
        break;
      }
      catch (IOException x)
      {
        CommException ex = new CommException(x.toString());
        ex.setLinkedException(x);
        throw ex;
      }
    }
    if (changed)
      ispec.setApplicationDataReceived(true);
    return changed;
  }

  public boolean hasChanged()
  {
    return changed;
  }

  /**
   * @return the bytes of the last message received
   */
  public Object getRawData()
  {
    return rawData;
  }

  /**
   * @return the result of the formula on the last message, -1 when it does not fit
   */
  public int verify(String formula)
  {
    return rawData == null ? -1 : recognizer.verify(formula, text(rawData));
  }

  /**
   * writes the last message (at most max bytes) to the debug writer
   */
  public void printData(int max)
  {
    if (debugWriter != null)
    {
      StringBuffer sb = new StringBuffer();
      printData(sb);
      debugWriter.println(sb.length() > max ? sb.substring(0, max) : sb.toString());
    }
  }

  public void printData(StringBuffer sb)
  {
    sb.append("\tDATA [").append(rawData == null ? "" : text(rawData)).append("]\n");
  }
}

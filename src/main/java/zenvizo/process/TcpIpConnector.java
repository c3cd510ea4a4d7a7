/*
 * Sends a request over a resource-adapter connection found by port name and returns the reply as a
 * string. invoke lazily creates the connection and interaction, wraps the request in an indexed
 * record, and runs a synchronous send-receive with the configured timeout. It closes the
 * connection once the exchange count reaches the limit. Replies are decoded with the configured
 * character set and can have a leading header and trailing footer stripped.
 */
package zenvizo.process;

import java.io.IOException;
import java.io.Serializable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.RecordFactory;

import zenvizo.connector.cci.SynchroInteractionSpec;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodParameterNames;
import zenvizo.util.MethodReturnName;
import zenvizo.util.StringUtility;

/** A connector for use in a message transaction invoke definition
 * associated with the tcp/ip-connection.
 */
@ClassVersion(date="10/06/2008",reason="BlobContainer argument fixed.")
public class TcpIpConnector
implements java.io.Serializable
{

/**
 * Used to build the JNDI name java:comp/env/eis/<portName>; isConfigured is true once it is set.
 */
String portName;
  /**
   * Exchanges counted since this object was created, compared against exchanges after each call.
   */
  int count;
  /**
   * With the default of 0, count is always at least 0 after the increment, so the connection is
   * closed after every exchange.
   */
  int exchanges;
  int timeout = 5000;
  String removeHeader;
  String removeFooter;
  String characterSet="ISO-8859-1"; // Good for most languages except Asian language sets.
  /**
   * Transient fields are not serialized; a deserialized connector has a null interaction and
   * reacquires everything on its next invoke.
   */
  transient Interaction interaction;
  transient RecordFactory rf;
  transient Connection conn;
  
  @MethodInvisible(value="true")
  public void setPortName(String pn) { portName = pn; };
  
  /**
   * Sets the number of exchanges after which the TCP/IP connection
   * is closed.
   */
  @MethodInvisible(value="true")
  public void setMaxExchanges(int ex) { exchanges = ex; };
  
  /**
   * Sets the timeout in milliseconds; values of 500 or less are ignored.
   */
  @MethodInvisible(value="true")
  public void setTimeout(int to) { if (to > 500) timeout = to; }
  
  @MethodInvisible(value="true")
  public void setRemoveHeader(String val) {
    // The value passes through StringUtility.unescapeXml, and invoke compares the reply start
    // against that result.
    removeHeader = StringUtility.unescapeXml(val);
  }
  
  @MethodInvisible(value="true")
  public void setRemoveFooter(String val) { 
    removeFooter = StringUtility.unescapeXml(val);
  }
  
  @MethodInvisible(value="true")
  public void setCharacterSet(String val) { characterSet = val; }
  
  @MethodParameterNames("request")
  @MethodReturnName(value="reply")
  public Object invoke(Object in)
  throws FaultException
  {
    // A blob request is replaced by the file's contents from FileContent.getContent. An
    // IOException becomes a FaultException with sequence 0 that keeps it as cause.
    if (in instanceof BlobContainer) {
        BlobContainer bc = (BlobContainer)in;
        try {
        in = FileContent.getContent(bc.getAbsoluteFile());
        }
        catch (IOException x) {
          FaultException fex = new FaultException("invoke",0,x.toString());
          fex.initCause(x);
          throw fex;
        }
      }
    try
    {
      // The connection, record factory and interaction are created together on first use, or again
      // after the exchange limit closed them.
      if (interaction == null)
      {
        Context context = new InitialContext();
        ConnectionFactory cf = (ConnectionFactory)context.lookup("java:comp/env/eis/" + portName);
        if (cf == null)
        {
          throw new FaultException("java:comp/env/eis/" + portName,0,"ConnectionFactory Not Found!");
        }
        rf = cf.getRecordFactory();
        conn = cf.getConnection();
        interaction = conn.createInteraction();
      }
      SynchroInteractionSpec spec = new SynchroInteractionSpec();
      spec.setInteractionVerb(1); // synchronous send-receive
      spec.setExecutionTimeout(timeout);
      IndexedRecord ir = rf.createIndexedRecord(null);
      // Strings and byte arrays are sent as they are and DomRecords as their assembled form; any
      // other request leaves the record empty.
      if ((in instanceof String) || (in instanceof byte[])) {
        ir.add(in);
      }
      else if (in instanceof DomRecord) {
        ir.add(((DomRecord)in).assemble());
      }
      ir = (IndexedRecord)interaction.execute(spec,ir);
      count++;
      // Example: with exchanges 3, the third call closes the connection and clears interaction, so
      // the next call reconnects.
      if (count >= exchanges) {
        conn.close();
        conn = null;
        interaction=null;
      }
      if (ir == null) { return null; }
      Object ret = ir.get(0);
      
      String sret = null;
      if (ret instanceof String) {
        sret = (String)ret;
      } else if (ret instanceof byte[]) {
        // Byte replies are decoded with characterSet, which defaults to ISO-8859-1.
        sret = new String((byte[])ret,characterSet);
      }
      // Example: with header "HDR", the reply "HDRdata" becomes "data"; the footer is stripped the
      // same way from the end.
      if ((removeHeader != null) && sret.startsWith(removeHeader)) {
        sret = sret.substring(removeHeader.length());
      }
      if ((removeFooter != null) && sret.endsWith(removeFooter)) {
        sret = sret.substring(0,sret.length()-removeFooter.length());
      }
      
      ret = sret;
      
      return ret;
    }
    catch (Exception e) {
      e.printStackTrace();
      // FaultExceptions pass through unchanged; any other exception is wrapped with name "invoke",
      // sequence 0 and the original as cause.
      if (e instanceof FaultException) {
        throw (FaultException)e;
      }
      FaultException fex = new FaultException("invoke",0,e.toString());
      fex.initCause(e);
      throw fex;
    }
  }
  
  /** Obtain if the connector configuration has been established.
   */
  @zenvizo.util.MethodInvisible(value="true")
  public boolean isConfigured() {
    return portName != null;
  }
  
  public void close() {
    // Clears the connection and interaction so that a later invoke reconnects; a failed close is
    // only printed.
    if (conn != null) {
      try {
        conn.close();
        conn=null;
        interaction=null;
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
}

package zenvizo.process.bpel.trace;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import zenvizo.convert.Converter;
import zenvizo.process.GenUtility;
import zenvizo.process.ProcessEngine;

/**
 * Root class for all Exec-trace classes.
 * This one collects methods used throughout.
 */

public abstract class Exec
{
  static String nl=System.getProperty("line.separator");

  // Some common members
  
  TraceSession traceSession;
  long timestamp; // timestamp: time activity execution started (ms)
  long duration; // Execution duration (ms)
  boolean closed=false;
  
  int contextSequence=-1; // Sequence of currently running activity
  int sequence=-1; // Execution "sequence" of THIS exec activity
  int containerSequence=-1;
		  
  // Some other private stuff needed here
  
  Converter toJava;
  Converter toXml;
  ProcessEngine engine;
  PrintWriter out;
  
  // Some other common members
  
  String id;
  String name; // Activity name
  
  String status; // "fault", etc.
  boolean skip; // Skip this activity when replaying

  // The rest of the members are public 
  
  public transient Map data;
  
  /**
   * Attach to the trace session and set timestamp and id, if not yet set
   */
   
  void initialize(TraceSession ts)
  {
    traceSession=ts;
    if(ts!=null && ts.getTrace()>0)
    {
      engine=ts.getProcessEngine();
      toJava=ts.getJavaConverter();
      toXml=ts.getXmlConverter();
      out=ts.getTraceWriter();
      
      if(engine!=null)
        contextSequence=engine.getSequence();
    }
    
    if(timestamp==0)
      timestamp=System.currentTimeMillis();
    
    if(id==null)
    {
      byte uid[]=new byte[4];
      int hash=hashCode();
      // Build the id bytes from the hash code
      uid[0]=(byte)(hash & 15);
      uid[1]=(byte)(hash >>> 8);
      uid[2]=(byte)(hash >>> 16);
      uid[3]=(byte)(hash >>> 24);

      // Hex-encode, two digits per byte
      
      StringBuilder sb=new StringBuilder();
      for(int i=0;i<uid.length;i++)
      {
        String hex=Integer.toHexString(uid[i] & 255);
        if(hex.length()==1)
          sb.append('0');
        sb.append(hex);
      }
      id=sb.toString();
    }    
  }

  /**
   * Convert date string to internal time long
   */
   
  public void setDate(String val)
  {
    timestamp=GenUtility.parseTime(val);
  }
  
  /**
   * Method to set timestamp (time activity execution started) of any Exec subclass.
   */
   
  public void setTimestamp(long val)
  {
    timestamp=val;
  }

  /**
   * Method to get timestamp of any Exec subclass.
   */
   
  public long getTimestamp()
  {
    return timestamp;
  }

  /**
   * Method to set execution duration (ms) of any Exec subclass.
   */
   
  public void setDuration(long val)
  {
    duration=val;
  }

  /**
   * Method to get execution duration of any Exec subclass.
   */
   
  public long getDuration()
  {
    return duration;
  }

  /**
   * Method to set id of any Exec subclass.
   */
   
  public void setId(String val)
  {
    id=val;
  }

  /**
   * Method to get id of any Exec subclass.
   */
   
  public String getId()
  {
    return id;
  }

  /**
   * Method to set name of any Exec subclass.
   */
   
  public void setName(String val)
  {
    name=val;
  }

  /**
   * Method to get name of any Exec subclass.
   */
   
  public String getName()
  {
    return name;
  }

  /**
   * Method to set skip of any Exec subclass.
   */
   
  public void setSkip(boolean val)
  {
    skip=val;
  }

  /**
   * Method to get context sequence--sequence of currently active activity-- of any Exec subclass.
   */
   
  public int getContextSequence()
  {
    return contextSequence;
  }

  /**
   * Method to set context sequence--sequence of currently active activity-- of any Exec subclass.
   */
   
  public void setContextSequence(int val)
  {
    contextSequence=val;
  }

  /**
   * Method to set container sequence of any Exec subclass.
   */
   
  public void setContainerSequence(int val)
  {
    containerSequence=val;
  }

  /**
   * Method to get container sequence of any Exec subclass.
   */
   
  public int getContainerSequence()
  {
    return containerSequence;
  }

  /**
   * Method to set sequence of any Exec subclass.
   */
   
  public void setSequence(int val)
  {
    sequence=val;
  }

  /**
   * Method to get sequence of any Exec subclass.
   */
   
  public int getSequence()
  {
    return sequence;
  }

  /**
   * Method to set status of any Exec subclass.
   */
   
  public void setStatus(String val)
  {
    status=val;
  }

  /**
   * Method to get status of any Exec subclass.
   */
   
  public String getStatus()
  {
    return status;
  }

  /**
   * Method to add data of any Exec subclass.
   */
   
  public void addData(String name, Object val)
  {
    if(data==null)
      data=new HashMap();
    data.put(name, val);
  }

  /**
   * Method to get data of any Exec subclass.
   */
   
  public Map getData()
  {
    return data;
  }

  /**
   * Method to set 'closed' indicator of any Exec subclass.
   */
   
  public void setClosed(boolean how)
  {
    closed=how;
  }

  /**
   * Method to get  'closed' indicator of any Exec subclass.
   */
   
  public boolean getClosed()
  {
    return closed;
  }

  /**
   * Convert any Exec subclass to XML text, with default reciever class and no leading blanks
   */

  public void toXml()
  {
    toXml("");
  }
  
  /**
   * Convert any Exec subclass to XML text, with default reciever class
   */

  public void toXml(String indent)
  {
    if(traceSession.getTrace()==0)
      return;
    try
    {
      toXml(indent, out);
    }
    catch(Exception x)
    {
      x.printStackTrace();
    }
  }
    
  /**
   * Abstract method used to convert any Exec subclass to XML text
   */

  public abstract void toXml(String indent, PrintWriter output) throws Exception;

  /**
   * Core for other toXml methods
   * Converts common data to XML format
   */
   
  protected void commonToXml(String indent, PrintWriter output) throws Exception
  {
    output.println(" <id>"+id+"</id>");
    output.println(" <name>"+name+"</name>");
    if(sequence!=-1)
      output.println(" <sequence>"+sequence+"</sequence>");
    if(contextSequence!=-1)
      output.println(" <context-sequence>"+contextSequence+"</context-sequence>");
    if(containerSequence>=0)
      output.println(" <container-sequence>"+containerSequence+"</container-sequence>");
    output.println(" <date>"+formatDate()+"</date>");    
  }
  
  /**
   * Convert any Exec subclass to a readable form, for debugging
   */
   
  public String toString()
  {
    ByteArrayOutputStream bas=new ByteArrayOutputStream();
    PrintWriter pw=new PrintWriter(bas);
    try
    {
      toXml("", pw);
      pw.flush();
      return bas.toString();
    }
    catch(Exception x)
    {
      x.printStackTrace();
      return super.toString();
    }
  }  
  
  /**
   * Format timestamp (ms) as a date string
   */
   
  public String formatDate()
  {
    return GenUtility.formatTime(timestamp);
  }
}

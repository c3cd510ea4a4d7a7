/*
 * Records one alert pseudo-activity for a trace. A fill overload sets the sequences, name,
 * condition and alert details, and toXml writes them as an exec-alert element after the common
 * fields from Exec. A skipped alert writes nothing. A false condition writes status ignored and
 * stops early. Otherwise the optional text and cause elements follow, and the status is exception
 * when fatal, else ok.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

import zenvizo.convert.CharEntity;

/**
 * Trace class for BPEL alert pseudo-activity
 */

public class ExecAlert extends Exec
{
  String causeName;
  String text;
  String causeExpression;
  String causeValue;
  String condition;
  /**
   * Only read by toXml when condition is non-null.
   */
  boolean conditionValue;
  boolean fatal;
  
  /**
   * Delegates the sequences, name and condition to the five-argument overload first, then sets the
   * alert details. Any string argument equal to the literal "null" leaves its field unchanged, so
   * that element is not written unless set elsewhere.
   */
  public void fill(int parentSeq, int mySeq, String actName, String cond, boolean condVal,
    String cn, String ce, String txt, String cv, boolean ft)
  {
    fill(parentSeq, mySeq, actName, cond, condVal);
    if(!"null".equals(txt))
      text=txt;
    if(!"null".equals(cn))
      causeName=cn;
    if(!"null".equals(ce))
      causeExpression=ce;
    if(!"null".equals(cv))
      causeValue=cv;
    fatal=ft;
  }
   
  /**
   * Fill ExecAlert object
   */
   
  public void fill(int parentSeq, int mySeq, String actName, String cond, boolean condVal)
  {
    // contextSequence comes from the engine in initialize. If it is past this alert's sequence,
    // for example context 7 and mine 5, skip is set and toXml writes nothing.
    if(contextSequence>mySeq)
      skip=true; // Forward replaying
    containerSequence=parentSeq;
    sequence=mySeq;
    name=actName;
    if(!"null".equals(cond))
      condition=cond;
    conditionValue=condVal;
  }
  
  /**
   * Method to set causeName 
   */
   
  public void setCauseName(String val)
  {
    causeName=val;
  }

  /**
   * Method to get causeName
   */
   
  public String getCauseName()
  {
    return causeName;
  }

  /**
   * Method to set text 
   */
   
  public void setText(String val)
  {
    text=val;
  }

  /**
   * Method to get text
   */
   
  public String getText()
  {
    return text;
  }

  /**
   * Method to set causeValue 
   */
   
  public void setCauseValue(String val)
  {
    causeValue=val;
  }

  /**
   * Method to get causeValue
   */
   
  public String getCauseValue()
  {
    return causeValue;
  }

  /**
   * Method to set causeExpression 
   */
   
  public void setCauseExpression(String val)
  {
    causeExpression=val;
  }

  /**
   * Method to get causeExpression
   */
   
  public String getCauseExpression()
  {
    return causeExpression;
  }

  /**
   * Method to set condition 
   */
   
  public void setCondition(String val)
  {
    condition=val;
  }

  /**
   * Method to get condition
   */
   
  public String getCondition()
  {
    return condition;
  }

  /**
   * Method to set conditionValue
   */
   
  public void setConditionValue(boolean val)
  {
    conditionValue=val;
  }

  /**
   * Method to get conditionValue
   */
   
  public boolean getConditionValue()
  {
    return conditionValue;
  }

  /**
   * Method to set fatal 
   */
   
  public void setFatal(boolean val)
  {
    fatal=val;
  }

  /**
   * Method to get fatal
   */
   
  public boolean getFatal()
  {
    return fatal;
  }

  /**
   * Convert to XML format
   */

  public void toXml(String indent, PrintWriter output) throws Exception
  {
    if(skip)
      return;
    CharEntity conv=new CharEntity();
    // Duration is measured from the inherited timestamp up to the moment of output, so it depends
    // on when toXml is called.
    duration=System.currentTimeMillis()-timestamp;
    output.println("<exec-alert name=\""+name+"\">");
    commonToXml(indent, output);
    if(condition!=null)
    {
      // Condition and causeExpression go through TraceSession.toCdata, while the other text fields
      // are escaped by CharEntity.
      output.println(" <condition>"+TraceSession.toCdata(condition)+"</condition>");
      output.println(" <condition-value>"+conv.convert(conditionValue)+"</condition-value>");
      // A false condition closes the element here with status ignored, before any text, cause or
      // fatal elements are written.
      if(!conditionValue)
      {
        // Don't do this one
        output.println(" <duration>"+duration+"</duration>");
        output.println(" <status>ignored</status>");
        output.println("</exec-alert>");
        output.flush();
        return;
      }
    }
    if(text!=null)
      output.println(" <text>"+conv.convert(text)+"</text>");
    if(causeName!=null)
      output.println(" <cause-name>"+conv.convert(causeName)+"</cause-name>");
    if(causeExpression!=null)
      output.println(" <cause-expression>"+TraceSession.toCdata(causeExpression)+"</cause-expression>");
    if(causeValue!=null)
      output.println(" <cause-value>"+conv.convert(causeValue)+"</cause-value>");
    // Stays ok unless fatal is set, which also adds a fatal element and makes the status
    // exception.
    String statName="ok";
    if(fatal)
    {
      output.println(" <fatal>true</fatal>");
      statName="exception";
    }
    output.println(" <duration>"+duration+"</duration>");
    output.println(" <status>"+statName+"</status>");
    output.println("</exec-alert>");
    output.flush();
  }  
}

/*
 * Serializable value holder naming a correlation set, with a flag for whether this use initiates
 * it and a pattern string; it has no behaviour beyond its accessors.
 */
package zenvizo.process.bpel;

import java.io.Serializable;

public class Correlation implements Serializable {

  String correlationSetName;
  boolean initiate;
  String pattern;

  public void setCorrelationSetName( String val ) { correlationSetName=val; }
  public String getCorrelationSetName() { return correlationSetName; }
  public void setInitiate( boolean val ) { initiate=val; }
  public boolean getInitiate() { return initiate; }
  public void setPattern( String val ) { pattern=val; }
  public String getPattern() { return pattern; }

}

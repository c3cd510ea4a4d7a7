/*
 * Names a correlation set and holds its property strings as an array.
 */
package zenvizo.process.bpel;

public class CorrelationSet extends NamedDescription {

  String [] property;

  public void setProperty( String [] val ) { property=val; }
  public String [] getProperty() { return property; }

}

/*
 * Serializable container for a process's top-level declarations: messages, variables, correlation
 * sets, reporter definitions, ports and a security object. Every named array except the
 * correlation sets has a lookup by name next to its plain array accessors.
 */
package zenvizo.process.bpel;

import java.io.Serializable;

public class Definitions implements Serializable {
  Message [] message;
  Variable [] variable;
  CorrelationSet [] correlationSet;
  ReporterDefinition [] reporterDefinition;
  Port [] port;
  Security security;

  public void setMessage(Message [] val ) { message=val; }
  public Message [] getMessage() { return message; }
  /**
   * A linear scan returns the first element whose name equals the argument, or null when the array
   * is null or nothing matches; duplicates after the first are never reached. The variable,
   * reporter and port lookups below work the same way.
   */
  public Message getMessage( String name ) {
    if( message!=null ) {
      for( int i=0; i<message.length; i++ ) {
        if( message[i].getName().equals(name) )
          return message[i];
      }
    }
    return null;
  }

  public void setVariable( Variable [] val ) { variable=val; }
  public Variable [] getVariable() { return variable; }
  public Variable getVariable( String name ) {
    if( variable!=null ) {
      for( int i=0; i<variable.length; i++ ) {
        if( variable[i].getName().equals(name) )
          return variable[i];
      }
    }
    return null;
  }

  public void setCorrelationSet( CorrelationSet [] val ) { correlationSet=val; }
  public CorrelationSet [] getCorrelationSet() { return correlationSet; }

  public void setReporterDefinition( ReporterDefinition [] val ) { reporterDefinition=val; }
  public ReporterDefinition [] getReporterDefinition() { return reporterDefinition; }
  /**
   * Returns the base type, so a caller that needs a BamReporter, BiReporter or ExecutionReporter
   * must check and cast the result.
   */
  public ReporterDefinition getReporterDefinition( String name ) {
    if( reporterDefinition!=null ) {
      for( int i=0; i<reporterDefinition.length; i++ ) {
        if( reporterDefinition[i].getName().equals(name) )
          return reporterDefinition[i];
      }
    }
    return null;
  }

  public void setPort( Port [] val ) { port=val; }
  public Port [] getPort() { return port; }
  public Port getPort( String name ) {
    if( port!=null ) {
      for( int i=0; i<port.length; i++ ) {
        if( port[i].getName().equals(name) )
          return port[i];
      }
    }
    return null;
  }

  public void setSecurity( Security val ) { security=val; }
  public Security getSecurity() { return security; }

}

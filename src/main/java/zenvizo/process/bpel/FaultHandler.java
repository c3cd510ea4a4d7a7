/*
 * Associates a fault name with a handler body held as either a Sequence or a Scope.
 */
package zenvizo.process.bpel;

public class FaultHandler extends NamedDescription {
  String faultName;
  Scope scope;
  Sequence sequence;
  
  public void setFaultName( String val ) { faultName=val; }
  public String getFaultName() { return faultName; }
  public void setScope( Scope val ) { scope=val; }
  public Scope getScope() { return scope; }
  public void setSequence( Sequence val ) { sequence=val; }
  public Sequence getSequence() { return sequence; }

  /**
   * Points the body back at this handler; the sequence takes precedence, so a scope is not
   * re-parented when both are set.
   */
  public void setParent( NamedDescription p ) {
    super.setParent(p);
    if( sequence!=null )
      sequence.setParent(this);
    else if( scope!=null )
      scope.setParent(this);
  }
}

/*
 * Wraps a compensation body that is either a Sequence or a Scope and passes its sequence range and
 * parent link through to that body.
 */
package zenvizo.process.bpel;

public class CompensationHandler extends NamedDescription {

  Scope scope;
  Sequence sequence;

  public void setScope( Scope val ) { scope=val; }
  public Scope getScope() { return scope; }
  public void setSequence( Sequence val ) { sequence=val; }
  public Sequence getSequence() { return sequence; }

  /**
   * The sequence wins when set; otherwise scope must be non-null or these range methods throw a
   * NullPointerException.
   */
  public int getMinSequence() {
    if( sequence!=null )
      return sequence.getMinSequence();
    else
      return scope.getMinSequence();
  }

  public int getMaxSequence() {
    if( sequence!=null )
      return sequence.getMaxSequence();
    else
      return scope.getMaxSequence();
  }

  public void setParent( NamedDescription p ) {
    super.setParent(p);
    if( sequence!=null )
      sequence.setParent(this);
    else if( scope!=null )
      scope.setParent(this);
  }
}

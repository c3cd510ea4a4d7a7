package zenvizo.process.bpel;

/**
 * The branch of a switch taken when no case branch condition holds.
 */
public class Otherwise extends Activity {
  Scope scope;
  Sequence sequence;

  public void setScope( Scope val ) { scope=val; }
  public Scope getScope() { return scope; }
  public void setSequence( Sequence val ) { sequence=val; }
  public Sequence getSequence() { return sequence; }

  public void setParent( NamedDescription p ) {
    super.setParent(p);
    if( sequence!=null )
      sequence.setParent(this);
    else if( scope!=null )
      scope.setParent(this);
  }

}

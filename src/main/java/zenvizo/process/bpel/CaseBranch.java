/*
 * Models one conditional branch whose body is either a Sequence or a Scope, and reports the range
 * of sequence numbers that body covers.
 */
package zenvizo.process.bpel;

public class CaseBranch extends Activity {
  String condition;
  Scope scope;
  Sequence sequence;

  public transient int minSequence; 
  public transient int maxSequence; 

  public void setCondition( String val ) { condition=val; }
  public String getCondition() { return condition; }
  public void setScope( Scope val ) { scope=val; }
  public Scope getScope() { return scope; }
  public void setSequence( Sequence val ) { sequence=val; }
  public Sequence getSequence() { return sequence; }

  public int getMinSequence() { return getSequenceNumber(); }
  /**
   * The end of the range comes from the sequence when set, otherwise from the scope; with neither
   * it returns -1.
   */
  public int getMaxSequence() {
    if( sequence!=null )
      return sequence.getMaxSequence();
    else if( scope!=null )
      return scope.getMaxSequence();
    else
      return -1;
  }

  /**
   * Sets its own parent first, then points the body back at this branch; the sequence takes
   * precedence, so a scope is left untouched when both are set.
   */
  public void setParent( NamedDescription p ) {
    super.setParent(p);
    if( sequence!=null )
      sequence.setParent(this);
    else if( scope!=null )
      scope.setParent(this);
  }

}

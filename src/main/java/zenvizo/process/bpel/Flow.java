/*
 * Models a parallel flow whose branches are Scope and Sequence activities, and writes Java source
 * for it. The flow's sequence-number range runs from its own number to the highest branch maximum.
 * That range sets the guards in the generated execFlow method, which runs the branch covering the
 * current runtime sequence and tracks per-branch state. setParent must link the branches back to
 * this flow, and the parent must be a Sequence before generate is called.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Flow activity.
 * Runs all child Scopes and Sequences as parallel branches and
 * continues only when all branches have completed.
 * The minimum sequence is the flow's own sequence number, the maximum
 * sequence is the highest maximum of the contained branches.
 */

public class Flow extends Activity {
  Scope [] scope;
  Sequence [] sequence;

  public transient int minSequence; 
  public transient int maxSequence; 

  public void setScope( Scope [] val ) { scope=val; }
  public Scope [] getScope() { return scope; }
  public void setSequence( Sequence [] val ) { sequence=val; }
  public Sequence [] getSequence() { return sequence; }

  /**
   * Sorts the Sequence inside each Scope and each non-null Sequence branch. Scope entries have no
   * null check, so the scope array must not contain nulls.
   */
  public void sort() {
    if( scope!=null ) {
      for( int i=0; i<scope.length; i++ ) {
        Sequence seq=scope[i].getSequence();
        if( seq!=null ) seq.sort();
      }
    }
    if( sequence!=null ) {
      for( int i=0; i<sequence.length; i++ ) {
        if( sequence[i]!=null )
          sequence[i].sort();
      }
    }
  }

  public int getMinSequence() { return getSequenceNumber(); }
  /**
   * Starts at zero, so a flow with no branches reports 0. For example, scope maxima 7 and 12 with
   * a sequence maximum of 9 give 12.
   */
  public int getMaxSequence() {
    int max=0;

    if( scope!=null )
      for( int i=0; i<scope.length; i++ ) {
        int m=scope[i].getMaxSequence();
        if( m>max ) max=m;
      }

    if( sequence!=null )
      for( int i=0; i<sequence.length; i++ ) {
        int m=sequence[i].getMaxSequence();
        if( m>max ) max=m;
      }

    return max;
  }

  public void generate( PrintWriter out, Process process )
    throws Exception {
    int sn=getSequenceNumber();

    // branches ordered by sequence number
    TreeMap map=new TreeMap();
    Scope [] scope=getScope();
    for( int i=0; scope!=null && i<scope.length; i++ ) {
      map.put( new Integer(scope[i].getSequenceNumber()), scope[i] );
    }

    Sequence [] seq=getSequence();
    for( int i=0; seq!=null && i<seq.length; i++ ) {
      map.put( new Integer(seq[i].getSequenceNumber()), seq[i] );
    }

    out.println();
    out.println("\t// "+getName() );
    out.println("\tvoid execFlow"+sn+"() throws Exception {");

    // The flow continues at the parent Sequence's next activity if there is one, and otherwise at
    // the first number after the flow's range. The cast fails unless the parent is a Sequence.
    int nextSeq=getMaxSequence()+1;
    Activity next=((Sequence)parent).getNextActivity();
    if( next!=null ) nextSeq=next.getSequenceNumber();

    // Makes the generated method a no-op whenever the runtime sequence lies outside this flow's
    // range.
    out.println("\t\tif(getSequence()<"+getMinSequence()+" || getSequence()>"+getMaxSequence()+")");
    out.println("\t\t\treturn;");

    // A commented-out flow jumps straight past itself and closes the method early. No code is
    // generated for its branches.
    if( getCommentOut() ) {
      out.println("\t\tboolean commentedOut=true;");
      out.println("\t\tif(commentedOut) {");
      out.println("\t\t\tforceSequence("+nextSeq+");");
      out.println("\t\t\treturn;");
      out.println("\t\t}");
      out.println("\t}");
      return;
    }

    int parentSeq=getParentActivitySequence();
    out.println("\t\tExecEnterFlow execEnter=null;");
    out.println("\t\tif(traceSession!=null) {");
    out.println("\t\t\texecEnter=(ExecEnterFlow) traceSession.createExecRecord(ExecEnterFlow.class);" );
    // Lists scopes first, then sequences, in array order rather than map order. The flag puts a
    // comma before every entry except the first, so scopes 5 and 9 give {5, 9}.
    out.print("\t\t\tint [] sbSeq={");
    boolean coma=false;
    for( int i=0; scope!=null && i<scope.length; i++ ) {
      if( !coma )
        coma=true;
      else
        out.print(", ");
      out.print(scope[i].getSequenceNumber());
    }
    for( int i=0; sequence!=null && i<sequence.length; i++ ) {
      if( !coma )
        coma=true;
      else
        out.print(", ");
      out.print(sequence[i].getSequenceNumber());
    }
    out.println("};");

    out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", "+
	    "\""+getName()+"\", sbSeq);" );
    out.println("\t\t\texecEnter.toXml();");
    out.println("\t\t}");

    out.println("\t\tif(getSequence()=="+sn+") {");
    out.println("\t\t\tincrementSequence();");
    out.println("\t\t\taddFlow("+sn+","+(getMaxSequence()+1)+");");
    Iterator it=map.values().iterator();
    while( it.hasNext() ) {
      Activity act=(Activity) it.next();
      int min=0;
      if( act instanceof Scope )
        min=((Scope)act).getMinSequence();
      else
        min=((Sequence)act).getMinSequence();
      out.println("\t\t\tsetFlowState("+sn+","+min+",FLOW_TODO);");
    }
    out.println("\t\t}");
    out.println("\t\telse");
    out.println("\t\t\tcheckScopeTimeout("+getMinSequence()+","+getMaxSequence()+");");

    out.println("\t\tint currentSeq=getSequence();");
    Iterator it1=map.values().iterator();
    while( it1.hasNext() ) {
      Activity act=(Activity) it1.next();

      int min=0;
      int max=0;
      String met=null;
      if( act instanceof Scope ) {
        min=((Scope)act).getMinSequence();
        max=((Scope)act).getMaxSequence();
        met="execScope";
      }
      else {
        min=((Sequence)act).getMinSequence();
        max=((Sequence)act).getMaxSequence();
        met="execSequence";
      }

      out.println("\t\tif(currentSeq>="+min+" && currentSeq<="+max+") {");
      out.println("\t\t\ttry {");
      out.println("\t\t\t\t"+met+min+"();");
      out.println("\t\t\t\tsetFlowState("+sn+","+min+",FLOW_COMPLETED);");
      out.println("\t\t\t} catch (ExitException x) {");
      out.println("\t\t\t\tif(\"terminate\".equals(x.getMessage()))");
      out.println("\t\t\t\t\tthrow x;");
      out.println("\t\t\t\tsetFlowState("+sn+","+min+",FLOW_PENDING);");
      out.println("\t\t\t}");
      out.println("\t\t\tjumpToSequence(getFlowBranchTodo("+sn+"));");
      out.println("\t\t\tcurrentSeq=getSequence();");
      out.println("\t\t}");
    }

    // Unfinished branches make the method leave with an "async" exit so it can be re-entered
    // later.
    out.println("\t\tif(isFlowCompleted("+sn+")==false)");
    out.println("\t\t\tthrow new ExitException(\"async\");");

    out.println("\t\tif(traceSession!=null) {");
    out.println("\t\t\tExecExitFlow exec=(ExecExitFlow) traceSession.createExecRecord(ExecExitFlow.class);" );
    out.println("\t\t\texec.fill(execEnter);");
    out.println("\t\t\texec.toXml();");
    out.println("\t\t}");

    out.println("\t\tforceSequence("+nextSeq+");");
    out.println("\t}");

    // Branch methods are emitted after this method, scopes first.
    for( int i=0; scope!=null && i<scope.length; i++ ) {
      scope[i].generate(out,process);
    }
    for( int i=0; seq!=null && i<seq.length; i++ ) {
      seq[i].generate(out,process);
    }

  }

  /**
   * Makes this flow the parent of every branch.
   */
  public void setParent( NamedDescription p ) {
    super.setParent(p);
    if( sequence!=null ) {
      for( int i=0; i<sequence.length; i++ )
        sequence[i].setParent(this);
    }
    if( scope!=null ) {
      for( int i=0; i<scope.length; i++ )
        scope[i].setParent(this);
    }
  }
}

/*
 * Generates the Java method execIf<sn> for a BPEL if activity, then the code of its inner scope or
 * sequence. The generated method returns at once when the process sequence lies outside this
 * activity's range, so it can be called during replay. When the condition holds, or on replay, it
 * runs the inner activity and then moves to nextSeq; otherwise it jumps straight to nextSeq.
 * setParent must have run before generate, because generate casts parent to Sequence to find the
 * following activity.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

/**
 * Model for the BPEL If activity: its scope or sequence runs once when the
 * condition holds.
 */

public class If extends Activity
{
  String condition;
  Scope scope;
  Sequence sequence;

  public void setCondition(String val)
  {
    condition=val;
  }

  public String getCondition()
  {
    return condition;
  }

  public void setScope(Scope val)
  {
    scope=val;
  }

  public Scope getScope()
  {
    return scope;
  }

  public void setSequence(Sequence val)
  {
    sequence=val;
  }

  public Sequence getSequence()
  {
    return sequence;
  }

  /**
   * Return minimum sequence number for this activity.
   */

  public int getMinSequence()
  {
    // The range starts at the if's own number, so the generated guard covers the if together with
    // its inner activity.
    return getSequenceNumber();
  }

  /**
   * Return maximum sequence number for this activity.
   */

  public int getMaxSequence()
  {
    // One of sequence or scope must be set; when both are set, the sequence gives the maximum.
    if(sequence!=null)
      return sequence.getMaxSequence();
    else
      return scope.getMaxSequence();
  }

  /**
   * We have to ensure that our contained activity(s)
   * know their parent.
   */

  public void setParent(NamedDescription p)
  {
    super.setParent(p);
    // Only one inner activity gets this if as parent, and the sequence is preferred when both are
    // set.
    if(sequence!=null)
      sequence.setParent(this);
    else if(scope!=null)
      scope.setParent(this);
  }

  /**
   * Code generation
   */

  public void generate(PrintWriter out, Process process) throws Exception
  {
    int sn=getSequenceNumber();

    out.println();
    out.println("\t// If "+getName());
    out.println("\tvoid execIf"+sn+"() throws Exception {");
    out.println("\t\tif(stderrTrace>0)");
    out.println("\t\t\tSystem.err.println(\"Execute "+getClass().getName()+
    	" seq "+sn+", real seq \"+getSequence());");
    // nextSeq defaults to one past the last inner number (an if whose range ends at 14 gives 15),
    // unless the parent sequence has a following activity, whose own number is used instead.
    int nextSeq=getMaxSequence()+1;
    Activity next=((Sequence)parent).getNextActivity();
    if(next!=null)
      nextSeq=next.getSequenceNumber();
    // The emitted guard makes the method a no-op when the current sequence is below the if's
    // number or above its last inner number.
    out.println("\t\tif(getSequence()<"+getMinSequence()+" || " +
    	"getSequence()>"+getMaxSequence()+")");
    out.println("\t\t\treturn;");
    // A commented-out if emits a method that only jumps to nextSeq and returns, and this method
    // then returns before generating any inner code.
    if(getCommentOut())
    {
      out.println("\t\tboolean commentedOut=true;");
      out.println("\t\tif(commentedOut) {");
      out.println("\t\t\tforceSequence("+nextSeq+");");
      out.println("\t\t\treturn;");
      out.println("\t\t}");
      out.println("\t}");
      return;
    }
    // When replay stands exactly on this if, updateStack(null) runs before the condition is taken.
    out.println("\t\tif(stackElement.getReplay() && getSequence()=="+sn+") {");
    out.println("\t\t\tupdateStack(null);");
    out.println("\t\t}");
    int parentSeq=getParentActivitySequence();
    // On replay, || short-circuits, so the condition expression is not evaluated and the inner
    // activity is entered again.
    out.println("\t\tboolean condition=stackElement.getReplay() || "+getCondition()+";");
    out.println("\t\tExecEnterIf execEnter=null;");
    out.println("\t\tif(traceSession!=null) {");
    out.println("\t\t\texecEnter=(ExecEnterIf) traceSession.createExecRecord(ExecEnterIf.class);");
    // The condition's source text goes into the trace record as a literal, beside its evaluated
    // value.
    out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+
    		getMaxSequence()+", \""+GenUtility.escapeStringConstant(getName())+"\", "+
		GenUtility.escapeExpression2String(condition)+", condition);");
    out.println("\t\t\texecEnter.toXml();");
    out.println("\t\t}");
    out.println("\t\tif(condition) {");
    // first is the number of the inner activity; it is forced only outside replay, so a replay
    // keeps its current sequence.
    int first=(scope!=null)?scope.getSequenceNumber():sequence.getSequenceNumber();
    out.println("\t\t\tif(stackElement.getReplay()==false)");
    out.println("\t\t\t\tforceSequence("+first+");");
    if(scope!=null)
      out.println("\t\t\texecScope"+first+"();");
    else
      out.println("\t\t\texecSequence"+first+"();");
    // After the inner activity returns, the stack is cut back to this if and the local sequence is
    // advanced to nextSeq.
    out.println("\t\t\ttruncateStack("+sn+");");
    out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
    out.println("\t\t}");
    out.println("\t\telse");
    // When the condition is false, the inner activity is skipped by forcing the sequence to
    // nextSeq.
    out.println("\t\t\tforceSequence("+nextSeq+");");
    out.println("\t\tif(execEnter!=null) {");
    out.println("\t\t\tExecExitIf exec=(ExecExitIf) traceSession.createExecRecord(ExecExitIf.class);");
    out.println("\t\t\texec.fill(execEnter);");
    out.println("\t\t\texec.toXml();");
    out.println("\t\t}");
    out.println("\t\tif(stderrTrace>0)");
    out.println("\t\t\tSystem.err.println(\"End "+getClass().getName()+
    	" seq "+sn+", next seq "+nextSeq+"\");");
    out.println("\t}");

    // Inner activities

    Activity inner=(scope!=null)?(Activity)scope:(Activity)sequence;
    // Progress line printed while generating, with the simple class name of the inner activity.
    System.err.println("Generating "+inner.getSequenceNumber()+"\t"+
		       inner.getClass().getName().substring(inner.getClass().getName().lastIndexOf(".")+1)+
		       "\t: "+inner.getName());
    // The inner code is generated after this method's closing brace, so the generated methods do
    // not nest.
    if(scope!=null)
      scope.generate(out, process);
    else
      sequence.generate(out, process);
  }
}

/*
 * Models a BPEL while loop whose body is either a nested Sequence or a Scope, and emits Java
 * source for an execWhile<n> method that runs it. The loop's own sequence number is its minimum,
 * and its maximum is its body's maximum. Together they define the range of positions the generated
 * method responds to. generate writes the loop method first and then recursively generates the
 * body. The body should be set before setParent and generate run, and the parent must be a
 * Sequence because generate casts it.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

/**
 * Model for the BPEL While activity.
 */

public class While extends Activity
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
    return getSequenceNumber();
  }  
  
  /**
   * Return maximum sequence number for this activity.
   */
   
  public int getMaxSequence()
  {
    // The sequence body takes precedence when both are set. Otherwise scope must be non-null here.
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
    // Links the body to this loop rather than to p. This only happens if the body was set before
    // setParent is called.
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
    out.println("\t// While "+getName());
    out.println("\tvoid execWhile"+sn+"() throws Exception {");
    out.println("\t\tif(stderrTrace>0)");
    out.println("\t\t\tSystem.err.println(\"Execute "+getClass().getName()+
    	" seq "+sn+", real seq \"+getSequence());");
    // Defaults to one past the body's range (body max 12 gives 13). The number of the enclosing
    // Sequence's next activity replaces it when one exists.
    int nextSeq=getMaxSequence()+1;
    Activity next=((Sequence)parent).getNextActivity();
    if(next!=null)
      nextSeq=next.getSequenceNumber();
    // The generated method exits immediately unless the current position lies within the loop's
    // range. This lets a resumed run skip loops that do not cover its position.
    out.println("\t\tif(getSequence()<"+getMinSequence()+" || " +
    	"getSequence()>"+getMaxSequence()+")");
    out.println("\t\t\treturn;");
    // A commented-out loop jumps straight to nextSeq and closes the method early. No body code or
    // body methods are generated for it.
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
    int parentSeq=getParentActivitySequence();
    out.println("\t\tExecEnterWhile execEnter=null;");
    out.println("\t\tif(traceSession!=null) {");
    out.println("\t\t\texecEnter=(ExecEnterWhile) traceSession.createExecRecord(ExecEnterWhile.class);");
    out.println("\t\t\texecEnter.fill("+parentSeq+", "+sn+", "+
    		getMaxSequence()+", \""+getName()+"\", "+
		GenUtility.escapeExpression2String(condition)+");");
    out.println("\t\t\texecEnter.toXml();");
    out.println("\t\t}");
    // During replay the loop body runs regardless of the condition. The condition string is
    // inserted verbatim, so it must be a valid Java expression.
    out.println("\t\twhile(stackElement.getReplay() || "+getCondition()+") {");
    out.println("\t\tif(execEnter!=null) {");
    out.println("\t\t\tExecLoop exec=(ExecLoop) traceSession.createExecRecord(ExecLoop.class);");
    out.println("\t\t\texec.fill(execEnter);");
    out.println("\t\t\texec.toXml();");
    out.println("\t\t}");
    out.println("\t\t\ttruncateStack("+sn+");");
    // The sequence is advanced only when it sits exactly on the loop's number, so the first step
    // moves into the body. A resumed position inside the body is left alone.
    out.println("\t\t\tif(getSequence()=="+sn+")");
    out.println("\t\t\t\tincrementSequence();");
    if(scope!=null)
      out.println("\t\t\texecScope"+scope.getSequenceNumber()+"();");
    else
      out.println("\t\t\texecSequence"+sequence.getSequenceNumber()+"();");
    // Resets the position to the loop head after each pass, so the next iteration starts from the
    // loop again.
    out.println("\t\t\tforceSequence("+sn+");");
    out.println("\t\t\tupdateReplay(-1);");
    out.println("\t\t}");
    out.println("\t\ttruncateStack("+sn+");");
    // On exit the position moves to nextSeq, so execution continues after the loop.
    out.println("\t\tforceLocalSequence("+sn+", "+nextSeq+");");
    out.println("\t\tif(execEnter!=null) {");
    out.println("\t\t\tExecExitWhile exec=(ExecExitWhile) traceSession.createExecRecord(ExecExitWhile.class);");
    out.println("\t\t\texec.fill(execEnter);");
    out.println("\t\t\texec.toXml();");
    out.println("\t\t}");
    out.println("\t\tif(stderrTrace>0)");
    out.println("\t\t\tSystem.err.println(\"End "+getClass().getName()+
    	" seq "+sn+", next seq "+nextSeq+"\");");
    out.println("\t}");
    
    // Inner activities
    
    if(scope!=null)
    {
      // Progress goes to stderr using the simple class name, taken as the text after the last dot.
      System.err.println("Generating "+
			 scope.getSequenceNumber()+
			 "\t"+
			 scope.getClass().getName()
			 .substring(scope.getClass()
				     .getName()
				     .lastIndexOf(".")+1)+
			 "\t: "+scope.getName());
      scope.generate(out, process);
    }
    else
    {
      System.err.println("Generating "+
			 sequence.getSequenceNumber()+
			 "\t"+
			 sequence.getClass()
			   .getName()
			   .substring(sequence.getClass()
				       .getName()
				       .lastIndexOf(".")+1)+
			 "\t: "+sequence.getName());
      sequence.generate(out, process);
    }
  }
}

/*
 * Generates Java source for a switch activity: an execSwitchN method that runs only while the
 * runtime sequence lies between this switch's own number and the highest number inside its
 * branches. The method runs the first case whose condition holds, or during replay the case whose
 * range holds the current sequence. It then runs that branch's sequence or scope and moves on to
 * the next activity. After the method is closed, the methods for each branch body are generated in
 * turn. getMaxSequence supplies the upper bound, and caseBranch must be set before setParent,
 * getMaxSequence or generate, since each of them iterates it.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

public class Switch extends Activity {
  /**
   * Cases in the order the generated if/else-if chain tests them.
   */
  CaseBranch caseBranch[];
  Otherwise otherwise;
  public transient int minSequence;
  public transient int maxSequence;

  public void setCaseBranch(CaseBranch[] val) {
    caseBranch=val;
  }

  public CaseBranch[] getCaseBranch() {
    return caseBranch;
  }

  public void setOtherwise(Otherwise val) {
    otherwise=val;
  }

  public Otherwise getOtherwise() {
    return otherwise;
  }

  /**
   * The lower bound of the switch's range is just its own sequence number, since its branch bodies
   * are numbered after it.
   */
  public int getMinSequence() {
    return getSequenceNumber();
  }

  /**
   * Returns the highest max sequence over every case and the otherwise branch, looking at both the
   * sequence and the scope of each; e.g. cases reaching 12 and 15 with otherwise reaching 18 give
   * 18, and 0 when no branch has a body.
   */
  public int getMaxSequence() {
    int max=0;
    for(int i=0; i<caseBranch.length; i++) {
      Sequence seq=caseBranch[i].getSequence();
      if(seq!=null) {
        int m=seq.getMaxSequence();
        if(m>max)
          max=m;
      }
      Scope scope=caseBranch[i].getScope();
      if(scope!=null) {
        int m=scope.getMaxSequence();
        if(m>max)
          max=m;
      }
    }
    if(otherwise!=null) {
      Sequence seq=otherwise.getSequence();
      if(seq!=null) {
        int m=seq.getMaxSequence();
        if(m>max)
          max=m;
      }
      Scope scope=otherwise.getScope();
      if(scope!=null) {
        int m=scope.getMaxSequence();
        if(m>max)
          max=m;
      }
    }

    return max;
  }

  /**
    Set parent entry for child elements downstream from this element.
   */
  @Override
  public void setParent(NamedDescription p) {
    super.setParent(p);

    // Each case and the otherwise branch get this switch as their parent, so parent links run down
    // the tree.
    for(int i=0; i<caseBranch.length; i++) {
      caseBranch[i].setParent(this);
    }
    if(otherwise!=null)
      otherwise.setParent(this);
  }

  public void generate(PrintWriter out,Process process) throws Exception {
    int sn=getSequenceNumber();
    out.println();
    out.println("\t// "+getName());
    out.println("\tvoid execSwitch"+sn+"() throws Exception {");
    out.println("\t\tif(stderrTrace>0)");
    out.println("\t\t\tSystem.err.println(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
    // With no following activity the switch continues just past its own range, e.g. a max of 18
    // gives 19; otherwise it jumps to the next activity's number, which requires parent to be a
    // Sequence.
    int nextSeq=getMaxSequence()+1;
    Activity next=((Sequence)parent).getNextActivity();
    if(next!=null)
      nextSeq=next.getSequenceNumber();

    // The generated method returns at once unless the runtime sequence is inside this switch's
    // range, e.g. 10 to 18.
    out.println("\t\tif(getSequence()<"+getMinSequence()+
      " || getSequence()>"+getMaxSequence()+")");
    out.println("\t\t\treturn;");

    // A commented-out switch skips straight to nextSeq and must close the method itself, because
    // this early return bypasses the closing brace printed at the end.
    if(this.getCommentOut()) {
      out.println("\t\tboolean commentedOut=true;");
      out.println("\t\tif(commentedOut) {");
      out.println("\t\t\tforceSequence("+(nextSeq)+");");
      out.println("\t\t\treturn;");
      out.println("\t\t}");
      out.println("\t}");
      return;
    }

    // Replay that stopped exactly at the switch itself clears the stack entry before a branch is
    // chosen again.
    out.println("\t\tif(stackElement.getReplay() && getSequence()=="+sn+") {");
    out.println("\t\t\tupdateStack(null);");
    out.println("\t\t}");

    CaseBranch[] cb=getCaseBranch();
    int parentSeq=getParentActivitySequence();
    out.println("\t\tExecEnterSwitch execEnter=null;");
    out.println("\t\tif(traceSession!=null)");
    out.println("\t\t\texecEnter=(ExecEnterSwitch) traceSession.createExecRecord(ExecEnterSwitch.class);");
    for(int i=0; i<cb.length; i++) {
      if(i==0)
        out.print("\t\t");
      else
        out.print("\t\telse ");

      // During replay, a case whose sequence range contains the current sequence is re-entered
      // whatever its condition, so execution resumes inside the branch that was running; the
      // condition text is inserted verbatim as a Java expression.
      out.println("if((stackElement.getReplay() && getSequence() >= "+cb[i].getMinSequence()+
        " && getSequence() <= "+cb[i].getMaxSequence()+") || "+cb[i].getCondition()+") {");
      out.println("\t\t\tif(stderrTrace>0)");
      out.println("\t\t\t\tSystem.err.println(\"Switch branch "+i+" ("+GenUtility.escapeStringConstant(cb[i].getName())+
        ") is executed\");");

      out.println("\t\t\tif(execEnter!=null) {");
      // The trace record lists every case's body number, preferring the scope's number when a case
      // has both.
      out.print("\t\t\t\tint [] branchSeq={");
      for(int j=0; j<cb.length; j++) {
        if(j>0)
          out.print(", ");
        if(cb[j].getScope()!=null)
          out.print(""+cb[j].getScope().getSequenceNumber());
        else if(cb[j].getSequence()!=null)
          out.print(""+cb[j].getSequence().getSequenceNumber());
      }
      out.println("};");
      out.println("\t\t\t\texecEnter.fill("+parentSeq+
        ", "+sn+", "+getMaxSequence()+", \""+
        GenUtility.escapeStringConstant(getName())+"\", "+
        GenUtility.escapeExpression2String(cb[i].getCondition())+",branchSeq);");

      out.println("\t\t\t\texecEnter.toXml();");
      out.println("\t\t\t}");

      if(cb[i].getSequence()!=null) {
        Sequence seq=cb[i].getSequence();
        
        // Only the forceSequence line is guarded, so replay keeps its restored position while a
        // fresh run jumps to the branch start.
        out.println("\t\t\tif(stackElement.getReplay()==false)");
        out.println("\t\t\tforceSequence("+seq.getSequenceNumber()+");");
        out.println("\t\t\texecSequence"+(seq.getSequenceNumber())+"();");

        // After the body returns, the stack is cut back to this switch and the sequence moves on
        // to nextSeq.
        out.println("\t\t\ttruncateStack("+sn+");");
        out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
      }
      else if(cb[i].getScope()!=null) {
        Scope scope=cb[i].getScope();
        out.println("\t\t\tforceSequence("+scope.getSequenceNumber()+");");
        out.println("\t\t\texecScope"+scope.getSequenceNumber()+"();");

        out.println("\t\t\ttruncateStack("+sn+");");
        out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
      }

      out.println("\t\t}");
    }
    Otherwise oth=getOtherwise();
    if(oth!=null) {
      out.println("\t\telse {");
      out.println("\t\t\tif(stderrTrace>0)");
      out.println("\t\t\t\tSystem.err.println(\"Switch otherwise is executed\");");
      out.println("\t\t\tif(execEnter!=null) {");
      out.print("\t\t\t\tint [] branchSeq={");
      for(int j=0; j<cb.length; j++) {
        if(j>0)
          out.print(", ");
        if(cb[j].getScope()!=null)
          out.print(""+cb[j].getScope().getSequenceNumber());
        else if(cb[j].getSequence()!=null)
          out.print(""+cb[j].getSequence().getSequenceNumber());
      }
      out.println("};");
      // The otherwise branch has no condition, so null is recorded in place of one.
      out.println("\t\t\t\texecEnter.fill("+parentSeq+
        ", "+sn+", "+getMaxSequence()+", \""+
        GenUtility.escapeStringConstant(getName())+"\", null, branchSeq);");

      out.println("\t\t\t\texecEnter.toXml();");
      out.println("\t\t\t}");
      if(oth.getSequence()!=null) {
        Sequence seq=oth.getSequence();
        out.println("\t\t\tforceSequence("+seq.getSequenceNumber()+");");
        out.println("\t\t\texecSequence"+(seq.getSequenceNumber())+"();");
        
        out.println("\t\t\ttruncateStack("+sn+");");
        out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
      }
      else if(oth.getScope()!=null) {
        Scope scope=oth.getScope();
        out.println("\t\t\tforceSequence("+scope.getSequenceNumber()+");");
        out.println("\t\t\texecScope"+scope.getSequenceNumber()+"();");
        
        out.println("\t\t\ttruncateStack("+sn+");");
        out.println("\t\t\tforceLocalSequence("+sn+", "+nextSeq+");");
      }
      out.println("\t\t}");
    }
    else {
      // Without an otherwise branch, a final else still records the trace and jumps to nextSeq, so
      // no case matching skips the switch.
      out.println("\t\telse {");
      out.println("\t\t\tif(stderrTrace>0)");
      out.println("\t\t\t\tSystem.err.println(\"Switch otherwise is executed\");");
      out.println("\t\t\tif(execEnter!=null) {");
      out.print("\t\t\t\tint [] branchSeq={");
      for(int j=0; j<cb.length; j++) {
        if(j>0)
          out.print(", ");
        if(cb[j].getScope()!=null)
          out.print(""+cb[j].getScope().getSequenceNumber());
        else if(cb[j].getSequence()!=null)
          out.print(""+cb[j].getSequence().getSequenceNumber());
      }
      out.println("};");
      out.println("\t\t\t\texecEnter.fill("+parentSeq+
        ", "+sn+", "+getMaxSequence()+", \""+
        GenUtility.escapeStringConstant(getName())+"\", null, branchSeq);");

      out.println("\t\t\t\texecEnter.toXml();");
        out.println("\t\t\t}");
      out.println("\t\t\tforceSequence("+(nextSeq)+");");
      out.println("\t\t}");
    }

    // The exit record is filled from the enter record, so both trace records describe the same
    // switch.
    out.println("\t\tif(execEnter!=null) {");
    out.println("\t\t\tExecExitSwitch exec=(ExecExitSwitch) traceSession.createExecRecord(ExecExitSwitch.class);");
    out.println("\t\t\texec.fill(execEnter);");
    out.println("\t\t\texec.toXml();");
    out.println("\t\t}");

    out.println("\t}");

    // Branch bodies are generated after the method is closed so their methods sit beside it in the
    // generated class, each logged to stderr with its number and simple class name.
    for(int i=0; i<cb.length; i++) {
      if(cb[i].getSequence()!=null) {
        Sequence seq=cb[i].getSequence();
        System.err.println("Generating "+seq.getSequenceNumber()+"\t"+seq.getClass().getName().substring(seq.getClass().getName().lastIndexOf(".")+1)+
          "\t: "+seq.getName());
        seq.generate(out,process);
      }
      else if(cb[i].getScope()!=null) {
        Scope scope=cb[i].getScope();
        System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+
          "\t: "+scope.getName());
        scope.generate(out,process);
      }
    }
    if(oth!=null) {
      if(oth.getSequence()!=null) {
        Sequence seq=oth.getSequence();
        System.err.println("Generating "+seq.getSequenceNumber()+"\t"+seq.getClass().getName().substring(seq.getClass().getName().lastIndexOf(".")+1)+
          "\t: "+seq.getName());
        seq.generate(out,process);
      }
      else if(oth.getScope()!=null) {
        Scope scope=oth.getScope();
        System.err.println("Generating "+scope.getSequenceNumber()+"\t"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+
          "\t: "+scope.getName());
        scope.generate(out,process);
      }
    }
  }
}

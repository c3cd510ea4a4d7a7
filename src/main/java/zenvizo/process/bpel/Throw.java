/*
 * Generates an execThrowN method that runs only when the runtime sequence equals this activity's
 * number. When replaying, it rethrows the fault already stored on the stack element; otherwise it
 * builds a FaultException from the Fault's name and message and this number. It writes an
 * ExecThrow trace record, if tracing is on, before throwing. When commented out, the method just
 * increments the sequence and returns. A Fault must be set unless the activity is commented out.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

public class Throw extends Activity {
  Fault fault;

  public void setFault(Fault val) {
    fault=val;
  }

  public Fault getFault() {
    return fault;
  }

  public void generate(PrintWriter out,Process process) throws Exception {
    int sn=getSequenceNumber();
    out.println();
    out.println("\t// "+getName());
    out.println("\tvoid execThrow"+sn+"() throws FaultException {");
    out.println("\t\tif(stderrTrace>0)");
    out.println("\t\t\tSystem.err.println(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
    out.println("\t\tif(getSequence()!="+sn+")");
    out.println("\t\t\treturn;");

    if(this.getCommentOut()) {
      out.println("\t\tboolean commentedOut=true;");
      out.println("\t\tif(commentedOut) {");
      out.println("\t\t\tincrementSequence();");
      out.println("\t\t\treturn;");
      out.println("\t\t}");
      out.println("\t}");
      return;
    }

    out.println("\t\tFaultException fx=null;");
    out.println("\t\tif(stackElement.getFault()!=null)");
    out.println("\t\t\tfx=stackElement.getFault();");
    // This emitted else pairs with the fx assignment printed next, not with any Java statement
    // here.
    out.println("\t\telse");
    Fault fault=getFault();
    out.println("\t\t\tfx=new FaultException(\""+fault.getName()+"\","+sn+", \""+fault.getMessage()+"\");");

    int parentSeq=getParentActivitySequence();
    out.println("\t\tExecThrow exec=null;");
    out.println("\t\tif(traceSession!=null) {");
    out.println("\t\t\texec=(ExecThrow) traceSession.createExecRecord(ExecThrow.class);");
    out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+
      getName()+"\", fx);");

    out.println("\t\t\texec.toXml();");
    out.println("\t\t}");

    out.println("\t\tthrow fx;");
    out.println("\t}");
  }
}

/*
 * Generates Java source for a method execReThrow<sn>, whose generated code returns at once unless
 * the runtime sequence equals this activity's sequence number. A commented-out activity produces a
 * method that only advances the sequence. Otherwise the method records a trace entry when a trace
 * session exists and rethrows the enclosing scope's fault, but only when the activity sits inside
 * a fault handler.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

public class ReThrow extends Activity
{
	public void generate(PrintWriter out, Process process) throws Exception {
		int sn=getSequenceNumber();
		out.println(); out.println("\t// "+getName());
		out.println("\tvoid execReThrow"+sn+"() throws FaultException {");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\tSystem.err.println(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
		// Generated guard: the method body runs only when the current sequence equals this
		// activity's number.
		out.println("\t\tif(getSequence()!="+sn+")");
		out.println("\t\t\treturn;");

		// The commented-out branch closes the generated method itself and returns early, so
		// nothing below is emitted.
		if(getCommentOut()) {
			out.println("\t\tboolean commentedOut=true;");
			out.println("\t\tif(commentedOut) {");
			out.println("\t\t\tincrementSequence();");
			out.println("\t\t\treturn;");
			out.println("\t\t}");
			out.println("\t}");
			return;
		}
	
		out.println("\t\tFaultException fx=null;");
		// Outside a fault handler fx stays null, so the generated method records its trace and
		// returns without throwing.
		if(isInFaultHandler())
			out.println("\t\tfx=getScopeFault();");
		
		int parentSeq=getParentActivitySequence();
		out.println("\t\tExecReThrow exec=null;");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texec=(ExecReThrow) traceSession.createExecRecord(ExecReThrow.class);");
		out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+getName()+"\", fx);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");

		out.println("\t\tif(fx!=null)");
		out.println("\t\t\tthrow fx;");
	
		out.println("\t}");
	}
	private boolean isInFaultHandler() {
        // The search starts at the parent and counts a FaultHandler at any depth above it.
        NamedDescription cur=parent;
        for(;cur!=null;cur=cur.getParent()) {
            if(cur instanceof FaultHandler)
            	return true;
		}
		return false;
	}
}

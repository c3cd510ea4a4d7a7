/*
 * Generates Java source for one compensate step: a method named after this activity's sequence
 * number that writes a trace record, calls the compensation methods of child scopes of the handler
 * scope, then moves on to the next activity. The parent must be a Sequence, since the next
 * activity is looked up through it.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

public class Compensate extends Activity {

  String scopeName;
  public void setScopeName( String val ) { scopeName=val; }
  public String getScopeName() { return scopeName; }

  public void generate( PrintWriter out, Process process )
    throws Exception {

    int sn=getSequenceNumber();
    out.println();
    out.println("\tvoid execCompensate"+sn+"() throws Exception {");

	// The sn+1 fallback is used only on the commented-out path; the normal path emits
	// forceSequence only when a next activity exists.
	int nextSeq=sn+1;
    Activity next=((Sequence)parent).getNextActivity();
	if( next!=null ) nextSeq=next.getSequenceNumber();

    out.println("\t\tif(stderrTrace>0)");
    out.println("\t\t\tSystem.err.println(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+getSequence());");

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
    out.println("\t\tExecCompensate exec=null;");
    out.println("\t\tif(traceSession!=null) {");
    out.println("\t\t\texec=(ExecCompensate) traceSession.createExecRecord(ExecCompensate.class);" );
    out.println("\t\t\texec.fill("+parentSeq+", "+sn+", \""+
	    getName()+"\", \""+scopeName+"\");" );
    out.println("\t\t\texec.toXml();");
    out.println("\t\t}");

    Scope scope=process.getHandlerScope(this);
    Scope [] child=scope.getChildScopes();
System.err.println("HANDLER scope "+scope.getSequenceNumber()+" chld "+child);
    if( child!=null ) {
      Scope namedScope=null;
      // A scopeName matching a child narrows compensation to that single scope; a missing or
      // unmatched name compensates every child.
      if( scopeName!=null ) {
        for( int i=0; i<child.length; i++ ) {
          if( scopeName.equals(child[i].getName()) ) {
            namedScope=child[i];
            break;
          }
        }
      }
      // Example: children in array order with sequence numbers 5, 9 and 12 and no match emit
      // scopeCompensation12(), then 9, then 5.
      if( namedScope!=null ) {
        child=new Scope[1];
        child[0]=namedScope;
      }
      // compensate child scopes in reverse order
      for( int i=child.length-1; i>=0; i-- )
        out.println("\t\tscopeCompensation"+child[i].getSequenceNumber()+"();");
    }

    if( next!=null )
      out.println("\t\tforceSequence("+next.getSequenceNumber()+");");
    out.println("\t}");
  }

}

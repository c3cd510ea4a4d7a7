/*
 * Generates the Java source of one method, execForEach followed by the activity's sequence number,
 * which loops over a collection and runs a nested scope or sequence once per element. The
 * collection is a named message, a named variable, or an Integer array that rangeToArray builds
 * from the counter value text and stores in a context variable. Each element is placed in the
 * counter variable before the body method is called, and a non-blank completion condition can end
 * the loop early. After writing its own method, generate writes the body's code, so the execScope
 * or execSequence method it calls is emitted beside it.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(date="25/03/2008",
              reason="An extra double quote was added at the end of the condition when the trace was enabled which generated a compilation error.")
public  class ForEach extends Activity {
    /**
     * Values for valueType; generate's switch emits a collection lookup only for these three,
     * reading messages for MESSAGE_COLLECTION and variables for the other two.
     */
    static final int MESSAGE_COLLECTION=1;
    static final int VARIABLE_COLLECTION=2;
    static final int RANGE=4;

    /**
     * counterName names the context variable that receives each element; counterValue holds the
     * range text when valueType is RANGE and otherwise the name of the message or variable to
     * iterate.
     */
    String counterName, counterValue;
    int valueType;
    /**
     * Java boolean expression pasted verbatim into the generated loop; null or blank means the
     * loop stops only when the collection runs out.
     */
    String completionCondition;
    /**
     * Loop body: when both are set, scope is the one called and generated, while setParent links
     * only sequence.
     */
    Scope scope;
    Sequence sequence;
    public void setCounterName(String val) { counterName=val; }
    public String getCounterName() { return counterName; }
    public void setCounterValue(String val) { counterValue=val; }
    public String getCounterValue() { return counterValue; }
    public void setCompletionCondition(String val) { completionCondition=val; }
    public String getCompletionCondition() { return completionCondition; }
    public void setValueType(int val) { valueType=val; }
    public int getValueType() { return valueType; }
    public void setScope(Scope val) { scope=val; }
    public Scope getScope() { return scope; }
    public void setSequence(Sequence val) { sequence=val; }
    public Sequence getSequence() { return sequence; }

    /**
     * The window starts at the loop's own number and ends at the body's highest, so the generated
     * guard runs the loop only for positions inside this activity.
     */
    public int getMinSequence() { return getSequenceNumber(); }
    /**
     * Returns -1 when neither body is set.
     */
    public int getMaxSequence() {
	if(sequence!=null) return sequence.getMaxSequence();
	if(scope!=null) return scope.getMaxSequence();
	return -1;
    }
    /**
     * Points the body back at this loop, so parent lookups made from inside the body find it.
     */
    public void setParent(NamedDescription p) {
        super.setParent(p);
        if( sequence!=null) sequence.setParent(this);
        else if( scope!=null) scope.setParent(this);
    }
    public void generate(PrintWriter out,Process process) throws Exception {
        int sn=getSequenceNumber();
        out.println();
        out.println("	// ForEach "+getName());
        out.println("	void execForEach"+sn+"() throws Exception {");
        out.println("		if(stderrTrace>0)");
        out.println("			System.err.println(\"Execute "+getClass().getName()+" seq "+sn+", real seq \"+getSequence());");
        // nextSeq defaults to one past the body's range, and the next sibling's number wins when
        // there is one; the parent must be a Sequence, or the cast throws ClassCastException.
        int nextSeq=getMaxSequence()+1;
	Activity next=((Sequence)parent).getNextActivity();
	if( next!=null) nextSeq=next.getSequenceNumber();
        // The generated method returns at once unless the current sequence lies within [min, max];
        // with min 5 and max 9, a sequence of 12 skips the loop.
        out.println("		if(getSequence()<"+getMinSequence()+" || getSequence()>"+getMaxSequence()+")");
        out.println("			return;");
	// A commented-out loop becomes a method that only jumps to nextSeq; generate returns after
	// closing it, so neither the loop nor the body code is written.
	if( getCommentOut()) {
		out.println("		boolean commentedOut=true;");
		out.println("		if(commentedOut) {");
		out.println("			forceSequence("+nextSeq+");");
		out.println("			return;");
		out.println("		}");
		out.println("	}");
		return;
	}
	String collectionName=null;
        // On a fresh run the range variable is rebuilt and the named iterator removed; a replay
        // skips both and keeps whatever iterator the context already holds.
        out.println("		if(stackElement.getReplay()==false) {");
	if( getValueType()==RANGE) {
		// For sequence 7 the name is range_7: the generated code declares Integer [] range_7,
		// creates a context variable of that name if absent and sets the array as its content.
		collectionName="range_"+getSequenceNumber();
		out.println("			"+rangeToArray(counterValue,collectionName)+";");
		out.println("			NormalizedMessage nm_"+collectionName+"=context.getVariable(\""+collectionName+"\");");
		out.println("			if(nm_"+collectionName+"==null) {");
		out.println("				nm_"+collectionName+"= new NormalizedMessage();");
		out.println("				nm_"+collectionName+".setName(\""+collectionName+"\");");
		out.println("				context.addVariable(nm_"+collectionName+");");
		out.println("			}");
		out.println("			nm_"+collectionName+".setContent("+collectionName+");");
	}
	else collectionName=getCounterValue();
        out.println("			context.removeIterator(\""+collectionName+"\");");
        out.println("		}");
        out.print  ("		NormalizedMessage collection=context.");
	switch(getValueType()) {
	case MESSAGE_COLLECTION:
        	out.println("getMessage(\""+collectionName+"\");");
		break;
	case VARIABLE_COLLECTION:
        	out.println("getVariable(\""+collectionName+"\");");
		break;
	case RANGE:
        	out.println("getVariable(\""+collectionName+"\");");
		break;
	}
	// Set to -1 when the loop has no enclosing activity.
	int parentSeq=getParentActivitySequence();
        out.println("		ExecEnterForEach execEnter=null;");
        out.println("		if(traceSession!=null) {");
        out.println("			execEnter=(ExecEnterForEach) traceSession.createExecRecord(ExecEnterForEach.class);");
        // The trace record gets the completion condition as an escaped string literal, while the
        // loop below pastes it as code.
        out.println("			execEnter.fill("+parentSeq+", "+sn+", "+getMaxSequence()+", \""+getName()+"\", "+GenUtility.escapeExpression2String(completionCondition)+", \""+collectionName+"\");");
        out.println("			execEnter.toXml();");
        out.println("		}");
	out.println("		Object next=null;");
	// During replay the loop is entered without fetching, leaving next null; otherwise getNext
	// supplies the next element, and null ends the loop.
	out.println("		while(stackElement.getReplay() || (next=context.getNext(\""+collectionName+"\",collection))!=null) {");
        out.println("		if(execEnter!=null) {");
        out.println("			ExecLoop exec=(ExecLoop) traceSession.createExecRecord(ExecLoop.class);");
        out.println("			exec.fill(execEnter,next);");
        out.println("			exec.toXml();");
        out.println("		}");
	out.println("			truncateStack("+sn+");");
	// The counter variable is created on first use and then overwritten with each element.
	out.println("			NormalizedMessage counter=context.getVariable(\""+counterName+"\");");
	out.println("			if(counter==null) {");
	out.println("				counter=new NormalizedMessage();");
	out.println("				counter.setName(\""+counterName+"\");");
	out.println("				context.addVariable(counter);");
	out.println("			}");
	out.println("			counter.setContent(next);");
        // incrementSequence runs only while the sequence still equals the loop's own number, so a
        // position already inside the body is left unchanged.
        out.println("			if(getSequence()=="+sn+")");
        out.println("				incrementSequence();");
	// Either scope or sequence must be set; with neither, sequence.getSequenceNumber throws
	// NullPointerException.
	if( scope!=null) out.println("			execScope"+scope.getSequenceNumber()+"();");
	else out.println("			execSequence"+sequence.getSequenceNumber()+"();");
        // Resetting the sequence to the loop's number after each body run makes the next pass
        // start again from the loop head.
        out.println("			forceSequence("+sn+");");
        out.println("			updateReplay(-1);");
	// Tested after the body, so a non-empty collection runs the body at least once before the
	// condition can break.
	if( completionCondition!=null && completionCondition.trim().length()>0) {
        	out.println("			if("+completionCondition+")");
        	out.println("				break;");
	}
        out.println("		}");
        out.println("		truncateStack("+sn+");");
        out.println("		forceLocalSequence("+sn+", "+nextSeq+");");
        out.println("		if(execEnter!=null) {");
        out.println("			ExecExitForEach exec=(ExecExitForEach) traceSession.createExecRecord(ExecExitForEach.class);");
        out.println("			exec.fill(execEnter);");
        out.println("			exec.toXml();");
        out.println("		}");
        out.println("		if(stderrTrace>0)");
        out.println("			System.err.println(\"End "+getClass().getName()+" seq "+sn+", next seq "+nextSeq+"\");");
        out.println("	}");
        if( scope!=null) {
		// The log shows the body's simple class name, so zenvizo.process.bpel.Scope prints as
		// Scope.
		System.err.println("Generating "+scope.getSequenceNumber()+"	"+scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".")+1)+"	: "+scope.getName());
		scope.generate(out,process);
	}
        else {
		System.err.println("Generating "+sequence.getSequenceNumber()+"	"+sequence.getClass().getName().substring(sequence.getClass().getName().lastIndexOf(".")+1)+"	: "+sequence.getName());
		sequence.generate(out,process);
	}
    }
    // Turns a range such as [1..5], [1,3..9] or [1,2,3] into a Java Integer array declaration
    public static String rangeToArray(String range,String name) {
	range=range.trim();
	if(range.length()==0) throw new IllegalArgumentException("Empty range");
	// Square brackets must wrap the range and are stripped before parsing; any other text is
	// rejected with itself as the message.
	if((range.startsWith("[") && range.endsWith("]"))==false) throw new IllegalArgumentException(range);
	range=range.substring(1,range.length()-1);
	boolean integer=true;
	int rsep=range.indexOf("..");
	List values=new ArrayList();
	// A '..' at index 0, as in [..5], has no start value and is rejected.
	if(rsep==0) throw new IllegalArgumentException(range);
	if(rsep>0) {
		// Range form: the text after '..' is the end, and the text before may be 'first,second',
		// whose difference sets the step.
		String start=range.substring(0,rsep).trim();
		String end=range.substring(rsep+2).trim();
		int valEnd=0,valStart=0,valNext=0;
		try { valEnd=Integer.parseInt(end); }
		catch(Exception x) {
			IllegalArgumentException iax=new IllegalArgumentException(end);
			iax.initCause(x);
			throw iax;
		}
		int vsep=start.indexOf(",");
		boolean hasStep=false;
		if(vsep>0) {
			hasStep=true;
			try { valNext=Integer.parseInt(start.substring(vsep+1).trim()); }
			catch(Exception x) {
				IllegalArgumentException iax=new IllegalArgumentException(start);
				iax.initCause(x);
				throw iax;
			}
			start=start.substring(0,vsep).trim();
		}
		try { valStart=Integer.parseInt(start); }
		catch(Exception x) {
			IllegalArgumentException iax=new IllegalArgumentException(start);
			iax.initCause(x);
			throw iax;
		}
		// Ascending, e.g. [1,3..9]: start 1, next 3, step 2 gives 1,3,5,7,9, while [1,3..8] stops
		// at 7; the second value must exceed the first.
		if( valStart<=valEnd) {
			if(hasStep && valNext<=valStart) throw new IllegalArgumentException(valNext+"<="+valStart);
			int step=1;
			if(hasStep) step=valNext-valStart;
			for( int i=valStart;i<=valEnd;i+=step)
				values.add(new Integer(i));
		}
		else {
			// Descending, e.g. [10,7..1]: step 3 gives 10,7,4,1, and [5..1] counts down by 1; here
			// the second value must be below the first.
			if(hasStep && valNext>=valStart) throw new IllegalArgumentException(valNext+">="+valStart);
			int step=1;
			if(hasStep) step=valStart-valNext;
			for( int i=valStart;i>=valEnd;i-=step)
				values.add(new Integer(i));
		}
	}
	else {
		// List form: tokens split on commas, spaces and tabs, so [1, 2 ,3] gives 1,2,3 and []
		// gives no values; a non-integer token is rejected.
		StringTokenizer st=new StringTokenizer(range,", \t");
		while( st.hasMoreTokens()) {
			String token=st.nextToken();
			try { values.add(new Integer(token)); }
			catch(Exception x) {
				IllegalArgumentException iax=new IllegalArgumentException(token);
				iax.initCause(x);
				throw iax;
			}
		}
	}
	// No trailing semicolon: name range_7 with values 1 and 3 gives Integer [] range_7 = {new
	// Integer(1),new Integer(3)}, and an empty list gives {}.
	StringBuilder sb=null;
	if(integer) {
		sb=new StringBuilder("Integer [] ");
		sb.append(name).append(" = {");
		int sz=values.size();
		for( int i=0;i<sz;i++) {
			if(i>0) sb.append(",");
			sb.append("new Integer(").append(values.get(i)).append(")");
		}
		sb.append("}");
	}
	return sb.toString();
    }
}

package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;

/**
 * A Java implementation of BPEL RepeatUntil element
 */
public class RepeatUntil extends Activity {
	String condition;
	Scope scope;
	Sequence sequence;

	/**
	 * Setter for condition property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setCondition(String val) {
		condition = val;
	}

	/**
	 * Getter for condition property
	 * 
	 * @return the value
	 */
	public String getCondition() {
		return condition;
	}

	/**
	 * Setter for scope property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setScope(Scope val) {
		scope = val;
	}

	/**
	 * Getter for scope property
	 * 
	 * @return the value
	 */
	public Scope getScope() {
		return scope;
	}

	/**
	 * Setter for sequence property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setSequence(Sequence val) {
		sequence = val;
	}

	/**
	 * Getter for sequence property
	 * 
	 * @return the value
	 */
	public Sequence getSequence() {
		return sequence;
	}

	/**
	 * This method returns the minSequence.
	 * 
	 * @return minimum sequence
	 */
	public int getMinSequence() {
		return getSequenceNumber();
	}

	/**
	 * This method returns the maxSequence.
	 * 
	 * @return maximum sequence
	 */
	public int getMaxSequence() {
		if (sequence != null)
			return sequence.getMaxSequence();
		else if (scope != null)
			return scope.getMaxSequence();
		return -1;
	}

	/**
	 * Set RepeatUntil activity parent descriptor
	 * 
	 * @param p
	 *            - the parent descriptor
	 */
	@Override
	public void setParent(NamedDescription p) {
		super.setParent(p);
		if (sequence != null)
			sequence.setParent(this);
		else if (scope != null)
			scope.setParent(this);
	}

	/**
	 * Generate the java code for this activity
	 * 
	 * @param out
	 *            - used to output code
	 * @param process
	 *            - the process
	 */
	public void generate(PrintWriter out, Process process) throws Exception {
		int sn = getSequenceNumber();
		out.println();
		out.println("\t// RepeatUntil " + getName());
		out.println("\tvoid execRepeatUntil" + sn + "() throws Exception {");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\tSystem.err.println(\"Execute " + getClass().getName() + " seq " + sn + ", real seq \"+getSequence());");
		// Get the next available activity from parent
		int nextSeq = getMaxSequence() + 1;
		Activity next = ((Sequence) parent).getNextActivity();
		if (next != null)
			nextSeq = next.getSequenceNumber();

		out.println("\t\tif(getSequence()<" + getMinSequence() + " || getSequence()>" + getMaxSequence() + ")");
		out.println("\t\t\treturn;");

		if (getCommentOut()) {
			out.println("\t\tboolean commentedOut=true;");
			out.println("\t\tif(commentedOut) {");
			out.println("\t\t\tforceSequence(" + nextSeq + ");");
			out.println("\t\t\treturn;");
			out.println("\t\t}");
			out.println("\t}");
			return;
		}

		int parentSeq = this.getParentActivitySequence();

		out.println("\t\tExecEnterRepeatUntil execEnter=null;");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texecEnter=(ExecEnterRepeatUntil) traceSession.createExecRecord(ExecEnterRepeatUntil.class);");
		out.println("\t\t\texecEnter.fill(" + parentSeq + ", " + sn + ", " + getMaxSequence() + ", \"" + getName() + "\", "
				+ GenUtility.escapeExpression2String(condition) + ");");
		out.println("\t\t\texecEnter.toXml();");
		out.println("\t\t}");
		out.println("\t\tdo {");
		out.println("\t\tif(execEnter!=null) {");
		out.println("\t\t\tExecLoop exec=(ExecLoop) traceSession.createExecRecord(ExecLoop.class);");
		out.println("\t\t\texec.fill(execEnter);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		// Move the sequence now to point at the seequence provided
		out.println("\t\t\ttruncateStack(" + sn + ");");
		out.println("\t\t\tif(getSequence()==" + sn + ")");
		out.println("\t\t\t\tincrementSequence();");
		if (scope != null) {
			out.println("\t\t\texecScope" + scope.getSequenceNumber() + "();");
		} else {
			out.println("\t\t\texecSequence" + sequence.getSequenceNumber() + "();");
		}
		out.println("\t\t\tforceSequence(" + sn + ");");
		out.println("\t\t\tupdateReplay(-1);");
		out.println("\t\t} while(!(" + getCondition() + "));");
		out.println("\t\ttruncateStack(" + sn + ");");
		out.println("\t\tforceLocalSequence(" + sn + ", " + nextSeq + ");");
		out.println("\t\tif(execEnter!=null) {");
		out.println("\t\t\tExecExitRepeatUntil exec=(ExecExitRepeatUntil) traceSession.createExecRecord(ExecExitRepeatUntil.class);");
		out.println("\t\t\texec.fill(execEnter);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\tSystem.err.println(\"End " + getClass().getName() + " seq " + sn + ", next seq " + nextSeq + "\");");
		out.println("\t}");

		// Generate the code of the loop body
		if (scope != null) {
			System.err.println("Generating " + scope.getSequenceNumber() + "\t"
					+ scope.getClass().getName().substring(scope.getClass().getName().lastIndexOf(".") + 1) + "\t: " + scope.getName());
			scope.generate(out, process);
		} else {
			System.err.println("Generating " + sequence.getSequenceNumber() + "\t"
					+ sequence.getClass().getName().substring(sequence.getClass().getName().lastIndexOf(".") + 1) + "\t: " + sequence.getName());
			sequence.generate(out, process);
		}

	}
}

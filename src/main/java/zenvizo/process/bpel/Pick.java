package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.process.ProcessGenerator;

/**
 * A implementation of "pick" activity element: waits for the first of the
 * messages of its onMessage branches, or for its alarm, and runs the branch
 * of what came.
 */
public class Pick extends Activity {
	boolean createInstance;
	boolean inMemory;
	OnMessage[] onMessage;
	OnAlarm onAlarm;

	public void setCreateInstance(boolean val) { createInstance = val; }
	public boolean getCreateInstance() { return createInstance; }
	public void setInMemory(boolean val) { inMemory = val; }
	public boolean getInMemory() { return inMemory; }
	public void setOnMessage(OnMessage[] val) { onMessage = val; }
	public OnMessage[] getOnMessage() { return onMessage; }
	public void setOnAlarm(OnAlarm val) { onAlarm = val; }
	public OnAlarm getOnAlarm() { return onAlarm; }

	/**
	 * @return true when one of the messages comes from a human partner
	 */
	public boolean getInteractive() {
		for (int i = 0; onMessage != null && i < onMessage.length; i++)
			if (onMessage[i].getInteractive())
				return true;
		return false;
	}

	/**
	 * @return a wait on the timeouts of the alarm, which computes their limits
	 */
	Wait alarmWait() {
		Wait wait = new Wait();
		wait.setTimeout((onAlarm == null) ? null : onAlarm.getTimeout());
		return wait;
	}

	/**
	 * @return the earliest date of the alarm, 0 if none
	 */
	public long getUntilCondition() {
		return alarmWait().getUntilCondition();
	}

	/**
	 * @return the shortest duration of the alarm, 0 if none
	 */
	public long getForCondition() {
		return alarmWait().getForCondition();
	}

	public int getMinSequence() {
		return getSequenceNumber();
	}

	public int getMaxSequence() {
		int max = getSequenceNumber();
		for (int i = 0; onMessage != null && i < onMessage.length; i++) {
			if (onMessage[i].getMaxSequence() > max)
				max = onMessage[i].getMaxSequence();
		}
		if (onAlarm != null && onAlarm.getMaxSequence() > max)
			max = onAlarm.getMaxSequence();
		return max;
	}

	/**
	 * Sorts the activities of the branches.
	 */
	public void sort() {
		for (int i = 0; onMessage != null && i < onMessage.length; i++) {
			sort(onMessage[i].getSequence(), onMessage[i].getScope());
		}
		if (onAlarm != null)
			sort(onAlarm.getSequence(), onAlarm.getScope());
	}

	static void sort(Sequence seq, Scope scope) {
		if (seq != null)
			seq.sort();
		if (scope != null && scope.getSequence() != null)
			scope.getSequence().sort();
	}

	public void setParent(NamedDescription p) {
		super.setParent(p);
		for (int i = 0; onMessage != null && i < onMessage.length; i++)
			onMessage[i].setParent(this);
		if (onAlarm != null)
			onAlarm.setParent(this);
	}

	/**
	 * @return the activity that a branch runs, its sequence or its scope
	 */
	static Activity getBranchActivity(Sequence seq, Scope scope) {
		return (seq != null) ? (Activity) seq : (Activity) scope;
	}

	/**
	 * Generates the call of the activity of a branch
	 */
	void generateBranch(PrintWriter out, int branch, Activity act, int nextSeq) {
		int sn = getSequenceNumber();
		out.println("\t\tif(branch==" + branch + ") {");
		out.println("\t\t\tif(stackElement.getReplay()==false)");
		out.println("\t\t\t\tforceSequence(" + act.getSequenceNumber() + ");");
		if (act instanceof Scope)
			out.println("\t\t\texecScope" + act.getSequenceNumber() + "();");
		else
			out.println("\t\t\texecSequence" + act.getSequenceNumber() + "();");
		out.println("\t\t\ttruncateStack(" + sn + ");");
		out.println("\t\t\tforceLocalSequence(" + sn + ", " + nextSeq + ");");
		out.println("\t\t}");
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
		out.println("\t// Pick " + getName());
		out.println("\tvoid execPick" + sn + "() throws Exception {");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\tSystem.err.println(\"Execute " + getClass().getName() + " seq " + sn + ", real seq \"+getSequence());");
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

		// A session that resumes here ends its replay, as If and Switch do
		out.println("\t\tif(stackElement.getReplay() && getSequence()==" + sn + ") {");
		out.println("\t\t\tupdateStack(null);");
		out.println("\t\t}");

		// The message of each branch, as a receive of its port would take it
		Definitions def = process.getDefinitions();
		String[] mn = new String[onMessage.length];
		for (int i = 0; i < onMessage.length; i++) {
			Port port = def.getPort(onMessage[i].getPortName());
			Operation oper = port.getOperation(onMessage[i].getOperationName());
			if (port.getType().equals("ejb") || port.getType().equals("websrv")) {
				mn[i] = oper.getBestInput();
			} else {
				if ("work".equals(port.getType()))
					onMessage[i].setInteractive(true);
				mn[i] = oper.getBestOutput();
			}
		}
		int alarm = onMessage.length;

		int parentSeq = getParentActivitySequence();
		out.println("\t\tExecEnterPick execEnter=null;");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texecEnter=(ExecEnterPick) traceSession.createExecRecord(ExecEnterPick.class);");
		out.print("\t\t\tString [] msgNames={");
		for (int i = 0; i < mn.length; i++)
			out.print(((i > 0) ? ", " : "") + "\"" + mn[i] + "\"");
		out.println("};");
		out.println("\t\t\texecEnter.fill(" + parentSeq + ", " + sn + ", " + getMaxSequence() + ", \""
				+ GenUtility.escapeStringConstant(getName()) + "\", msgNames);");
		out.println("\t\t\texecEnter.toXml();");
		out.println("\t\t}");

		// On replay, the branch that holds the current sequence
		out.println("\t\tint branch=-1;");
		for (int i = 0; i < onMessage.length; i++) {
			Activity act = getBranchActivity(onMessage[i].getSequence(), onMessage[i].getScope());
			out.println("\t\tif(getSequence()>=" + act.getSequenceNumber() + " && getSequence()<=" + onMessage[i].getMaxSequence() + ")");
			out.println("\t\t\tbranch=" + i + ";");
		}
		if (onAlarm != null) {
			Activity act = getBranchActivity(onAlarm.getSequence(), onAlarm.getScope());
			out.println("\t\tif(getSequence()>=" + act.getSequenceNumber() + " && getSequence()<=" + onAlarm.getMaxSequence() + ")");
			out.println("\t\t\tbranch=" + alarm + ";");
		}

		out.println("\t\tif(getSequence()==" + sn + ") {");
		out.println("\t\t\tNormalizedMessage nm=null;");
		for (int i = 0; i < mn.length; i++) {
			out.println("\t\t\tif(nm==null && \"" + mn[i] + "\".equals(receivedMessage) && context.getMessage(\"" + mn[i] + "\")!=null) {");
			out.println("\t\t\t\tnm=context.getMessage(\"" + mn[i] + "\");");
			out.println("\t\t\t\tbranch=" + i + ";");
			out.println("\t\t\t}");
		}

		if (!getInteractive() && (process.getInMemory() || getInMemory()) && process.getFirstReceive() != this) {
			// Wait here for the first of the messages
			out.println("\t\t\tif(nm==null) {");
			out.println("\t\t\t\ttry {");
			out.println("\t\t\t\t\tif(stackElement.getFault()!=null)");
			out.println("\t\t\t\t\t\tthrow stackElement.getFault();");
			out.println("\t\t\t\t\tupdateReplay(" + sn + ");");
			out.println("\t\t\t\t\tJmsPicker jpk = new JmsPicker();");
			for (int i = 0; i < mn.length; i++) {
				Port port = def.getPort(onMessage[i].getPortName());
				String jmc = "jmc" + i;
				out.println("\t\t\t\t\tJmsMessageContext " + jmc + "=new JmsMessageContext(context,\"" + mn[i] + "\");");
				out.println("\t\t\t\t\t" + jmc + ".setMessageName(\"" + def.getMessage(mn[i]).getUri() + "\");");
				ProcessGenerator.configureJms(out, port, jmc, "\t\t\t\t\t");
				out.println("\t\t\t\t\tjpk.addJmsMessageContext(" + jmc + ");");
			}
			Scope tosc = process.getParentScopeWithTimeout(this);
			if (onAlarm != null) {
				alarmWait().computeWait(out, onAlarm.getTimeout(), "\t\t\t\t\t");
				out.println("\t\t\t\t\tnm=jpk.receive((int) to);");
			} else if (tosc == null)
				out.println("\t\t\t\t\tnm=jpk.receive(5*60000);");
			else
				out.println("\t\t\t\t\tnm=jpk.receive((int) (getTimeLimit(" + tosc.getSequenceNumber() + ")-System.currentTimeMillis()));");
			out.println("\t\t\t\t\tif(nm!=null) {");
			for (int i = 0; i < mn.length; i++) {
				out.println("\t\t\t\t\t\tif(nm.getName().equals(\"" + mn[i] + "\"))");
				out.println("\t\t\t\t\t\t\tbranch=" + i + ";");
			}
			out.println("\t\t\t\t\t\tcontext.addMessage(nm);");
			out.println("\t\t\t\t\t\tdispatcher.addExecProperties(nm);");
			for (int i = 0; i < mn.length; i++)
				initializeCorrelation(out, def, onMessage[i], i, "\t\t\t\t\t\t");
			out.println("\t\t\t\t\t}");
			out.println("\t\t\t\t} catch (Exception ex) {");
			out.println("\t\t\t\t\tFaultException fx=null;");
			out.println("\t\t\t\t\tif(ex instanceof FaultException)");
			out.println("\t\t\t\t\t\tfx=(FaultException) ex;");
			out.println("\t\t\t\t\telse {");
			out.println("\t\t\t\t\t\tfx=new FaultException(\"pick-" + name + "\", " + sn + ", ex.toString());");
			out.println("\t\t\t\t\t\tfx.initCause(ex);");
			out.println("\t\t\t\t\t}");
			out.println("\t\t\t\t\tthrow fx;");
			out.println("\t\t\t\t}");
			out.println("\t\t\t\tif(nm==null) {");
			if (onAlarm != null) {
				out.println("\t\t\t\t\tbranch=" + alarm + ";");
			} else {
				out.println("\t\t\t\t\tif(execEnter!=null) {");
				out.println("\t\t\t\t\t\texecEnter.endFill(null,null);");
				out.println("\t\t\t\t\t\texecEnter.toXml();");
				out.println("\t\t\t\t\t}");
				out.println("\t\t\t\t\tthrow new ProcessTimeoutException(\"timedout-pick-" + getName() + "\", " + sn + ", \"" + getName() + "\");");
			}
			out.println("\t\t\t\t}");
			out.println("\t\t\t}");
		} else {
			// Wait outside: the message or the alarm restarts the process
			out.println("\t\t\tif(nm==null) {");
			if (onAlarm != null) {
				out.println("\t\t\t\tif(timedout==true) {");
				out.println("\t\t\t\t\ttimedout=false;");
				out.println("\t\t\t\t\tbranch=" + alarm + ";");
				out.println("\t\t\t\t}");
				out.println("\t\t\t\telse {");
			} else
				out.println("\t\t\t\t{");
			for (int i = 0; i < onMessage.length; i++) {
				if (!onMessage[i].getInteractive())
					continue;
				Grant grant = def.getSecurity().getGrant(getName(), onMessage[i].getName());
				out.println("\t\t\t\t\tActivityBacker ab" + i + "=new ActivityBacker();");
				out.println("\t\t\t\t\tab" + i + ".setProcess(\"" + process.getName() + "\");");
				out.println("\t\t\t\t\tab" + i + ".setProcessVersion(context.getVersion());");
				out.println("\t\t\t\t\tab" + i + ".setActivity(\"" + getName() + "\");");
				out.println("\t\t\t\t\tab" + i + ".setBranch(\"" + onMessage[i].getName() + "\");");
				out.println("\t\t\t\t\tab" + i + ".setSessid(context.getProcessId());");
				out.println("\t\t\t\t\tab" + i + ".setUser(context.getWorkUser());");
				if (grant != null && grant.getLastUser()) {
					out.println("\t\t\t\t\tab" + i + ".setAutoNext(true);");
					out.println("\t\t\t\t\tab" + i + ".setPermissions(context.getWorkPermissions());");
				}
				out.println("\t\t\t\t\tab" + i + ".setDue(getTimeLimit(" + sn + "));");
				out.println("\t\t\t\t\taddHumanWork(ab" + i + ",nm);");
			}
			if (process.getFirstReceive() == this) {
				// Reject a message other than the awaited ones
				out.println("\t\t\t\t\tif(receivedMessage!=null)");
				out.println("\t\t\t\t\t\tthrow new CorrelationViolationException(\"" + getName() + "\", " + sn
						+ ", \"Wrong message, waiting a message of pick " + getName() + " got \"+receivedMessage);");
			}
			if (onAlarm != null)
				ProcessGenerator.setTimer(out, sn, false, false, "\t\t\t\t\t");
			out.println("\t\t\t\t\tthrow new ExitException(\"async\");");
			out.println("\t\t\t\t}");
			out.println("\t\t\t}");
			if (onAlarm != null) {
				out.println("\t\t\tif(branch!=" + alarm + ")");
				out.println("\t\t\t\tremoveTimer(" + sn + ");");
			}
		}
		out.println("\t\t\tif(execEnter!=null) {");
		out.println("\t\t\t\texecEnter.endFill(nm,(nm==null)?null:nm.getRawContent());");
		out.println("\t\t\t\texecEnter.toXml();");
		out.println("\t\t\t}");
		out.println("\t\t\tif(nm!=null)");
		out.println("\t\t\t\tnm.setRawContent(null);");
		out.println("\t\t\treceivedMessage=null;");
		out.println("\t\t}");

		for (int i = 0; i < onMessage.length; i++)
			generateBranch(out, i, getBranchActivity(onMessage[i].getSequence(), onMessage[i].getScope()), nextSeq);
		if (onAlarm != null)
			generateBranch(out, alarm, getBranchActivity(onAlarm.getSequence(), onAlarm.getScope()), nextSeq);

		out.println("\t\tif(execEnter!=null) {");
		out.println("\t\t\tExecExitPick exec=(ExecExitPick) traceSession.createExecRecord(ExecExitPick.class);");
		out.println("\t\t\texec.fill(execEnter,null);");
		out.println("\t\t\texec.toXml();");
		out.println("\t\t}");
		out.println("\t}");

		// Inner activities
		for (int i = 0; i <= onMessage.length; i++) {
			Activity act;
			if (i < onMessage.length)
				act = getBranchActivity(onMessage[i].getSequence(), onMessage[i].getScope());
			else if (onAlarm != null)
				act = getBranchActivity(onAlarm.getSequence(), onAlarm.getScope());
			else
				break;
			System.err.println("Generating " + act.getSequenceNumber() + "\t"
					+ act.getClass().getName().substring(act.getClass().getName().lastIndexOf(".") + 1) + "\t: " + act.getName());
			if (act instanceof Scope)
				((Scope) act).generate(out, process);
			else
				((Sequence) act).generate(out, process);
		}
	}

	/**
	 * Initiates the correlations of a branch when its message came, as a
	 * receive does
	 */
	void initializeCorrelation(PrintWriter out, Definitions def, OnMessage om, int branch, String xtab) throws Exception {
		Correlation[] correlation = om.getCorrelation();
		if (correlation == null)
			return;
		Port port = def.getPort(om.getPortName());
		Operation op = port.getOperation(om.getOperationName());
		String mname = (port.getType().equals("ejb") || port.getType().equals("websrv")) ? op.getBestInput() : op.getBestOutput();
		Message msg = def.getMessage(mname);
		for (int i = 0; i < correlation.length; i++) {
			if (("in".equals(correlation[i].getPattern()) || "in-out".equals(correlation[i].getPattern())) && correlation[i].getInitiate()) {
				CorrelationMap cm[] = msg.getCorrelationMap();
				String actCor = correlation[i].getCorrelationSetName();
				for (int j = 0; j < cm.length; j++) {
					if (cm[j].getCorrelationSetName().equals(actCor)) {
						out.println(xtab + "if(branch==" + branch + ")");
						out.println(xtab + "\tdispatcher.initializeCorrelation(context.getMessage(\"" + mname + "\"),\"" + actCor
								+ "\",\"" + cm[j].getTransformer() + "\",true);");
					}
				}
			}
		}
	}
}

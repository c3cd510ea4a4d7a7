package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.ProcessGenerator;
import zenvizo.util.ClassVersion;

/**
 * A implementation of "receive" activity element
 */
@ClassVersion(date = "02/04/2008", reason = "The scope left timeout (if any) is used for the synchronous receive")
public class Receive extends Activity {
	String portName;
	String operationName;
	boolean createInstance;
	boolean interactive;
	Correlation[] correlation;
	boolean inMemory;

	/**
	 * Setter for portName property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setPortName(String val) {
		portName = val;
	}

	/**
	 * Getter for portName property
	 * 
	 * @return the value
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * Setter for operationName property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setOperationName(String val) {
		operationName = val;
	}

	/**
	 * Getter for operationName property
	 * 
	 * @return the value
	 */
	public String getOperationName() {
		return operationName;
	}

	/**
	 * Setter for createInstance property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setCreateInstance(boolean val) {
		createInstance = val;
	}

	/**
	 * Getter for createInstance property
	 * 
	 * @return the value
	 */
	public boolean getCreateInstance() {
		return createInstance;
	}

	/**
	 * Setter for interactive property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setInteractive(boolean val) {
		interactive = val;
	}

	/**
	 * Getter for interactive property
	 * 
	 * @return the value
	 */
	public boolean getInteractive() {
		return interactive;
	}

	/**
	 * Setter for correlation property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setCorrelation(Correlation[] val) {
		correlation = val;
	}

	/**
	 * Getter for correlation property
	 * 
	 * @return the value
	 */
	public Correlation[] getCorrelation() {
		return correlation;
	}

	/**
	 * Setter for inMemory property
	 * 
	 * @param val
	 *            - the value
	 */
	public void setInMemory(boolean val) {
		inMemory = val;
	}

	/**
	 * Getter for inMemory property
	 * 
	 * @return the value
	 */
	public boolean getInMemory() {
		return inMemory;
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
		out.println("\t// Receive " + getName());
		out.println("\tvoid execReceive" + sn + "() throws Exception {");
		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\tSystem.err.println(\"Execute " + getClass().getName() + " seq " + sn + ", real seq \"+getSequence());");
		out.println("\t\tif(getSequence()!=" + sn + ")");
		out.println("\t\t\treturn;");

		if (getCommentOut()) {
			out.println("\t\tboolean commentedOut=true;");
			out.println("\t\tif(commentedOut) {");
			out.println("\t\t\tincrementSequence();");
			out.println("\t\t\treturn;");
			out.println("\t\t}");
			out.println("\t}");
			return;
		}

		// Set the receiving message
		String pn = getPortName();
		Port port = process.getDefinitions().getPort(pn);
		String on = getOperationName();
		String mn = null;
		boolean session = true;
		Operation oper = port.getOperation(on);

		// If this is a session received message then there is no output
		// from the provider but rather input. Otherwise there is no input
		// from the provider but rather output
		if (port.getType().equals("ejb") || port.getType().equals("websrv")) {
			mn = oper.getBestInput();
		} else {
			if ("work".equals(port.getType())) {
				interactive = true;
			}
			mn = oper.getBestOutput();
			session = false;
		}

		out.println("\t\tif(stderrTrace>0)");
		out.println("\t\t\tSystem.err.println(\"Execute receive " + getName() + " message " + mn + "\");");
		if (mn == null && session) {
			out.println("\t\tincrementSequence();");
			out.println("\t};");
			return;
		}

		Message msg = process.getDefinitions().getMessage(mn);
		// Can be received from external
		out.println("\t\tNormalizedMessage nm=context.getMessage(\"" + mn + "\");");
		out.println("\t\tif((stderrTrace&2)==2)");
		out.println("\t\t\tSystem.err.println(\"Received \"+nm);");

		// Receive is asynchronous when it is interactive, or when neither
		// the process nor this activity runs in memory.
		String asyncMode = "false";
		if (interactive || (!process.getInMemory() && !getInMemory())) {
			asyncMode = "true";
		}
		out.println("\t\tExecReceive execRcv=null;");
		if (this.isInFlow() && "true".equals(asyncMode))
			out.println("\t\tif(nm!=null && nm.getContent()!=null && nm.getName().equals(receivedMessage))");
		out.println("\t\tif(traceSession!=null) {");
		out.println("\t\t\texecRcv=(ExecReceive) traceSession.createExecRecord(ExecReceive.class," + sn + ");");
		int parentSeq = getParentActivitySequence();
		out.println("\t\t\texecRcv.fill(" + parentSeq + ", " + sn + ", \"" + getName() + "\", \"" + port.getName() + "\", \"" + oper.getName() + "\", \""
				+ mn + "\", " + asyncMode + ");");

		out.println("\t\t\texecRcv.toXml();");
		out.println("\t\t}");

		out.println("\t\tif(nm==null || (nm.getName().equals(receivedMessage)==false && isReplaying()==false) || nm.getContent()==null) {");

		// Get the relevant message, which could be provided by the
		// outside, coming from a e-world, or from a human partner

		if (!interactive && (process.getInMemory() || getInMemory()) && process.getFirstReceive() != this) {
			out.println("\t\t\ttry {");
			out.println("\t\t\t\tif(stackElement.getFault()!=null)");
			out.println("\t\t\t\t\tthrow stackElement.getFault();");

			out.println("\t\t\t\tupdateReplay(" + sn + ");");

			out.println("\t\t\t\tJmsMessageContext jmc=new JmsMessageContext(context,\"" + mn + "\");");
			out.println("\t\t\t\tjmc.setMessageName(\"" + msg.getUri() + "\");");
			ProcessGenerator.configureJms(out, port, "jmc", "\t\t\t\t");

			out.println("\t\t\t\tJmsPicker jpk = new JmsPicker();");
			out.println("\t\t\t\tjpk.addJmsMessageContext(jmc);");

			Scope tosc = process.getParentScopeWithTimeout(this);
			if (tosc == null)
				out.println("\t\t\t\tnm=jpk.receive(5*60000);");
			else
				out.println("\t\t\t\tnm=jpk.receive((int) (getTimeLimit(" + tosc.getSequenceNumber() + ")-System.currentTimeMillis()));");

			out.println("\t\t\t\tif((stderrTrace&2)==2)");
			out.println("\t\t\t\t\tSystem.err.println(\"Received \"+nm);");

			out.println("\t\t\t\tif(nm==null) { ");
			out.println("\t\t\t\t\tif(execRcv!=null) {");
			out.println("\t\t\t\t\t\texecRcv.endFill(null,null);");
			out.println("\t\t\t\t\t\texecRcv.toXml();");
			out.println("\t\t\t\t\t}");
			out.println("\t\t\t\t\tthrow new ProcessTimeoutException(\"timedout-receive-" + getName() + "\", " + sn + ", \"" + getName() + "\");");
			out.println("\t\t\t\t} ");
			out.println("\t\t\t\telse {");
			out.println("\t\t\t\t\tnm.setName(\"" + mn + "\");");
			out.println("\t\t\t\t\tcontext.addMessage(nm);");
			out.println("\t\t\t\t\tdispatcher.addExecProperties(nm);");
			// Initiate pending correlations
			if (correlation != null) {
				// Initiate the correlation with this operation if it was
				// not previously initiated and the handle message is
				// obtained
				for (int i = 0; i < correlation.length; i++) {
					if (("in".equals(correlation[i].getPattern()) || "in-out".equals(correlation[i].getPattern())) && correlation[i].getInitiate()) {
						// TODO Correlation set name are globally declared,
						// There will be need of grouping them to give a set
						// of correlation identifiers
						CorrelationMap cm[] = msg.getCorrelationMap();
						String actCor = correlation[i].getCorrelationSetName();
						for (int j = 0; j < cm.length; j++) {
							String cmCor = cm[j].getCorrelationSetName();
							if (cmCor.equals(actCor)) {
								out.println("\t\t\t\t\tdispatcher.initializeCorrelation(context.getMessage(\"" + mn + "\"),\"" + actCor
										+ "\",\"" + cm[j].getTransformer() + "\",true);");
							}
						}
					}
				}
			}
			out.println("\t\t\t\t\tif(execRcv!=null) {");
			out.println("\t\t\t\t\t\texecRcv.endFill(nm,nm.getRawContent());");
			out.println("\t\t\t\t\t\texecRcv.toXml();");
			out.println("\t\t\t\t\t}");
			out.println("\t\t\t\t\tnm.setRawContent(null);");
			Scope sc = process.getParentScopeWithTimeout(this);
			if (sc != null && sc.getTimeout() != null)
				ProcessGenerator.setTimer(out, sc.getSequenceNumber(), true, true, "\t\t\t\t\t");
			out.println("\t\t\t\t}");
			out.println("\t\t\t} catch (Exception ex) {");
			out.println("\t\t\t\tFaultException fx=null;");
			out.println("\t\t\t\tif(ex instanceof FaultException)");
			out.println("\t\t\t\t\tfx=(FaultException) ex;");
			out.println("\t\t\t\telse {");
			out.println("\t\t\t\t\tfx=new FaultException(\"receive-" + name + "\", " + sn + ", ex.toString());");
			out.println("\t\t\t\t\tfx.initCause(ex);");
			out.println("\t\t\t\t}");
			out.println("\t\t\t\tthrow fx;");
			out.println("\t\t\t}");
		} else {
			if (interactive) {
				// If this is an interactive, generate an activityBacker.
				Grant grant = process.getDefinitions().getSecurity().getGrant(getName(), null);
				out.println("\t\t\tActivityBacker ab=new ActivityBacker();");
				out.println("\t\t\tab.setProcess(\"" + process.getName() + "\");");
				out.println("\t\t\t\tab.setProcessVersion(context.getVersion());");
				out.println("\t\t\tab.setActivity(\"" + getName() + "\");");
				out.println("\t\t\tab.setSessid(context.getProcessId());");
				// Set the identity of the executor as the work user
				out.println("\t\t\tab.setUser(context.getWorkUser());");
				if (grant != null && grant.getLastUser()) {
					out.println("\t\t\tab.setAutoNext(true);");
					out.println("\t\t\tab.setPermissions(context.getWorkPermissions());");
				}
				out.println("\t\t\tab.setDue(getTimeLimit(" + sn + "));");
				out.println("\t\t\taddHumanWork(ab,nm);");
			} else if (process.getFirstReceive() == this) {
				// Reject a message other than the awaited one
				out.println("\t\t\tif(nm==null && receivedMessage!=null)");
				out.println("\t\t\t\tthrow new CorrelationViolationException(\"" + getName() + "\", " + sn + ", \"Wrong message, waiting " + mn
						+ " got \"+receivedMessage);");
			}
			out.println("\t\t\tthrow new ExitException(\"async\");");
		}
		out.println("\t\t}");
		out.println("\t\telse {");
		out.println("\t\t\tif(execRcv!=null) {");
		out.println("\t\t\t\texecRcv.endFill(nm,nm.getRawContent());");
		out.println("\t\t\t\texecRcv.toXml();");
		out.println("\t\t\t}");
		out.println("\t\t\tnm.setRawContent(null);");
		// Validate the incoming message but only if the validate property is
		// set and it is not the create instance as the jms create instance is
		// not generated -- the driver presget it
		if (oper.getValidate() && (!getCreateInstance() || !"jms".equals(port.getType()))) {
			port.getOperation(getOperationName());
			out.println("\t\t\ttry {");
			out.println("\t\t\t\tnm.validate();");
			out.println("\t\t\t} catch (Exception vx) {");
			out.println("\t\t\t\tMessageContentException fx=new MessageContentException(\"validate-" + mn + "\", " + sn + ", vx.toString());");
			out.println("\t\t\t\tif(execRcv!=null) {");
			out.println("\t\t\t\t\texecRcv.endFill(fx,null);");
			out.println("\t\t\t\t\texecRcv.toXml();");
			out.println("\t\t\t\t}");
			out.println("\t\t\t\tfx.initCause(vx);");
			out.println("\t\t\t\tthrow fx; ");
			out.println("\t\t\t}");
		}
		out.println("\t\t}");
		out.println("\t\treceivedMessage=null;");
		out.println("\t\tincrementSequence();");
		out.println("\t}");
	}
}

package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.server.deploy.ConfigProperty;

/**
 * A Java implementation of the reply element
 */
public class Reply extends Activity {
	String portName;
	String operationName;

	/**
	 * Setter for portName property 
	 * @param val - the portName
	 */
	public void setPortName(String val) {
		portName = val;
	}

	/**
	 * Getter for portName property
	 * @return the portName
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * Setter for operationName property
	 * @param val - the operationName
	 */
	public void setOperationName(String val) {
		operationName = val;
	}

	/**
	 * Getter for operationName property
	 * @return the operationName
	 */
	public String getOperationName() {
		return operationName;
	}

	/**
	 *	Generate the java code for the reply activity
	 * @param out - used to generate Java code
	 * @param process - the process descriptor
	 */
	public void generate(PrintWriter out, Process process) throws Exception {
		int sn = getSequenceNumber();
		out.println();
		out.println("\t// Reply " + getName());
		out.println("\t\tif(getSequence()!=" + sn + ")");
		out.println("\t\t\treturn;");

		Activity first = process.getFirstReceive();
		Port port = process.getDefinitions().getPort(getPortName());
		Operation op = port.getOperation(getOperationName());

		// If this is the first receive use the method return, without creating
		// a method
		if (first != null) {
			boolean isReturn = false;
			if (!(first instanceof Receive)) {
				OnMessage om[] = ((Pick) first).getOnMessage();
				for (int i = 0; i < om.length; i++) {
					if (portName.equals(om[i].getPortName())) {
						isReturn = true;
						break;
					}
				}
			} else if (portName.equals(((Receive) first).getPortName())) {
				isReturn = true;
			}
			if (isReturn) {
				out.println("\t\tcontext.addMessage(\"zenvizo-bpm-reply\",context.getMessage(\"" + op.getBestOutput() + "\"));");
				return;
			}
		}

		out.println("\t\ttry {");
		out.println("\t\t\tif(stackElement.getFault()!=null)");
		out.println("\t\t\t\tthrow stackElement.getFault();");

		process.getDefinitions().getMessage(op.getBestInput());
		if (port.getType().equals("websrv")) {
			// Invoke a resource
			String portName = (String) ConfigProperty.getValue("port", port.getConfigProperty());
			String parsType[] = op.getParameters();

			if (parsType != null) {
				out.println("\t\t\tObject pars = context.getMessage(\"" + op.getBestInput() + "\").getContent();");
			}
			out.println("\t\t\t" + portName + " port = (" + portName + ") context.getProvider(\"" + port.getUri() + "\");");
			out.print("\t\t\tport." + op.getMethodName() + "(");
			if (parsType != null) {
				int count = parsType.length;
				if (count == 1 && !process.getDefinitions().getMessage(op.getBestInput()).getUri().startsWith("args:")) {
					out.print("(" + parsType[0] + ") pars");
				} else {
					for (int i = 0; i < count; i++) {
						if (i > 0)
							out.print(", ");
						out.print("(" + parsType[i] + ") Array.get(pars," + i + ")");
					}
				}
			}
			out.println(");");
			out.println("\t\t} catch (Exception ex) {");
			out.println("\t\t\tFaultException fx=null;");
			out.println("\t\t\tif(ex instanceof FaultException)");
			out.println("\t\t\t\tfx=(FaultException) ex;");
			out.println("\t\t\telse {");
			out.println("\t\t\t\tfx=new FaultException(\"invoke" + sn + "\", " + sn + ", ex.toString());");
			out.println("\t\t\t\tfx.initCause(ex);");
			out.println("\t\t\t}");
			out.println("\t\t\tthrow fx;");
			out.println("\t\t}");
			out.println("\t\tincrementSequence();");
			out.println("\t}");
			return;
		}
		throw new IllegalArgumentException("Bad port : " + port.getName() + " for reply : " + this.getName());

	}

}

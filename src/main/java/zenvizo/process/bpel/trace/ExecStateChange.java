/*
 * Writes a state change of the traced process as an exec-state-changed element that uses the
 * status both as its name attribute and as its status child.
 */
package zenvizo.process.bpel.trace;

import java.io.PrintWriter;

public class ExecStateChange extends Exec {
	
	public void toXml (String indent, PrintWriter out)
		throws Exception
	{
		out.println ("<exec-state-changed name=\""+status+"\">");
		commonToXml (indent, out);
		out.println (" <status>" + status + "</status>");
		out.println ("</exec-state-changed>");
	}// toXml

}// ExecStateChange

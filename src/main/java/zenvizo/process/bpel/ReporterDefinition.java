package zenvizo.process.bpel;

/**
 * ZenviZo implementation of BPEL ReporterDefinition element
 */
public class ReporterDefinition extends NamedDescription {
	String role[];

	/**
	 * Setter for role property
	 * 
	 * @param val
	 *            - the role value
	 */
	public void setRole(String val[]) {
		role = val;
	}

	/**
	 * Getter for role property
	 * 
	 * @return the role value
	 */
	public String[] getRole() {
		return role;
	}

}

/*
 * Serializable description holding a signature, a JNDI name, an ordered BpmArgument array and an
 * XSD string, with plain accessors whose setters carry MethodInvisible.
 */
package zenvizo.process;

import java.io.Serializable;

import zenvizo.util.MethodInvisible;

public class BpmDescription implements Serializable {
    static final long serialVersionUID = 2725029800190838798L;
	
	String signature;
	String jndiName;
	BpmArgument[] arguments;
	String xsd;
	
	public String getSignature() {
		return signature;
	}

	@MethodInvisible("true")
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getJndiName() {
		return jndiName;
	}

	@MethodInvisible("true")
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public BpmArgument[] getArguments() {
		return arguments;
	}

	@MethodInvisible("true")
	public void setArguments(BpmArgument[] arguments) {
		this.arguments = arguments;
	}
	
	public String getXsd() {
		return xsd;
	}
	
	@MethodInvisible("true")
	public void setXsd(String xsd) {
		this.xsd = xsd;
	}
	
	@MethodInvisible("true")
	public String toString() {
		// The text leaves out xsd. With two arguments it reads signature=s jndiName=j args=[name=a
		// type=t descr=d],[name=b type=u descr=e], and a null array leaves out args entirely.
		StringBuilder sb = new StringBuilder("signature=");
		sb.append(signature);
		sb.append(" jndiName=").append(jndiName);
		if(arguments != null) {
			sb.append(" args=");
			for(int i=0; i<arguments.length; i++) {
				if(i>0)
					sb.append(",");
				sb.append("[").append(arguments[i]).append("]");
			}
		}
		
		return sb.toString();
	}
}

/*
 * Holds the description of one process port: its type and subtype, address settings (uri, path,
 * gateway, eis), receive and initial flags, and its operations, faults and configuration
 * properties. getOperation finds an operation by name. clone builds a new port whose operation,
 * fault and config arrays hold clones of each element while the parent reference is shared.
 * Process reads the type and receive flag of each port to derive port fault and alert names.
 */
package zenvizo.process.bpel;

import zenvizo.server.deploy.ConfigProperty;

public class Port extends NamedDescription
{
	/**
	 * Positional table of port type names in which several names repeat at different positions
	 * (jms six times, java four), so a name does not map back to a single index.
	 */
	public final static String[] portTypes=new String[]{"jms","mdb","ejb","websrv","java",
		"work","jms","jms","jms","jms","timer","java","log","java","jca","java","jms"};
	/**
	 * New ports are receiving, non-initial ports until set otherwise.
	 */
	boolean isReceive=true;
	boolean isInitial=false;
	String type;
	String subtype;
	String path;
	String uri;
	Operation[] operation;
	ConfigProperty[] configProperty;
	Fault[] fault;
	String gateway;
	String eis;
	
	public void setType(String val) { type=val; }
	public String getType() { return type; }
	public void setSubType(String val) { subtype=val; }
	public String getSubType() { return subtype; }
	public void setGateway(String val) { gateway=val; }
	public String getGateway() { return gateway; }
	public void setEis(String val) { eis=val; }
	public String getEis() { return eis; }
	public void setUri(String val) { uri=val; }
	public String getUri() { return uri; }
	public void setPath(String val) { path=val; }
	public String getPath() { return path; }
	public void setReceive(boolean b) { isReceive=b; }
	public boolean isReceive() { return isReceive; }
	public void setInitial(boolean b) { isInitial=b; }
	public boolean isInitial() { return isInitial; }
	public void setOperation(Operation[] val) { operation=val; }
	public Operation[] getOperation() { return operation; }
	/**
	 * Linear scan returning the first operation whose name equals the argument, or null when no
	 * array is set or none matches; the argument must be non-null since equals is called on it.
	 */
	public Operation getOperation(String name) {
		if(operation!=null) {
			for(int i=0; i<operation.length; i++) {
				if(name.equals(operation[i].getName()))
					return operation[i];
			}
		}
		return null;
	}

	public void setFault(Fault[] val) { fault=val; }
	public Fault[] getFault() { return fault; }
	public void setConfigProperty(ConfigProperty[] val) { configProperty=val; }
	public ConfigProperty[] getConfigProperty() { return configProperty; }


    public boolean isUserWorkType() { return "work".equals(type); }

    
    public transient boolean userWorkType;



    public Object clone() {
    	Port newPort=new Port();
    	
    	newPort.setName(getName());
    	newPort.setDescription(getDescription());
    	// The parent reference is shared rather than cloned, so the copy sits under the same
    	// parent as the original.
    	newPort.setParent(getParent());

		newPort.setType(getType());
		newPort.setSubType(getSubType());
		newPort.setUri(getUri());
		newPort.setPath(getPath());
		newPort.setGateway(getGateway());
		newPort.setEis(getEis());
		newPort.setReceive(isReceive());
		newPort.setInitial(isInitial());
		// Each array is rebuilt from clones of its elements, giving the copy its own arrays; a
		// null array stays null in the copy.
		if(getOperation()!=null) {
			Operation[] newOps=new Operation[getOperation().length];
			for(int i=0; i<newOps.length; i++)
				newOps[i]=(Operation)getOperation()[i].clone();
			newPort.setOperation(newOps);
		}
		if(getFault()!=null) {
			Fault[] newFault=new Fault[getFault().length];
			for(int i=0; i<newFault.length; i++)
				newFault[i]=(Fault)getFault()[i].clone();
			newPort.setFault(newFault);
		}
		if(getConfigProperty()!=null) {
			ConfigProperty[] newCP=new ConfigProperty[getConfigProperty().length];
			for(int i=0; i<newCP.length; i++)
				newCP[i]=(ConfigProperty)getConfigProperty()[i].clone();
			newPort.setConfigProperty(newCP);
		}

    	return newPort;
    }
}

/*
 * Describes one operation of a process as a serializable record: its interface, a method signature
 * string, plain and typed input and output names, attachments and configuration properties. Return
 * type, method name and parameters are not stored but are parsed from the signature on each call.
 * The best input or output prefers the typed name. clone gives a copy with its own attachment and
 * property arrays but the same parent.
 */
package zenvizo.process.bpel;

import java.util.ArrayList;
import java.util.StringTokenizer;

import zenvizo.process.GenUtility;
import zenvizo.server.deploy.ConfigProperty;

public class Operation extends NamedDescription {
    String signature;
    boolean createInstance, skipDuplicate, validate;
    String intf, input, output, typedInput, typedOutput;
    Attachment [] inputAttachment, outputAttachment;
    ConfigProperty [] configProperty;
    String className, parametersName;
    public transient String methodName, returnType;
    public transient String [] parameters, parametersType;
    public transient boolean userWorkType;
    public transient String bestInput, bestOutput;


    public void setParametersName(String val) { parametersName=val; }
    public String getParametersName() { return parametersName; }
    public void setInput(String val) { input=val; }
    public String getInput() { return input; }
    public void setOutput(String val) { output=val; }
    public String getOutput() { return output; }
    public void setTypedInput(String val) { typedInput=val; }
    public String getTypedInput() { return typedInput; }
    public void setTypedOutput(String val) { typedOutput=val; }
    public String getTypedOutput() { return typedOutput; }
    public void setIntf(String val) { intf=val; }
    public String getIntf() { return intf; }
    public void setCreateInstance(boolean val) { createInstance=val; }
    public boolean getCreateInstance() { return createInstance; }
    public void setSkipDuplicate(boolean val) { skipDuplicate=val; }
    public boolean getSkipDuplicate() { return skipDuplicate; }
    public void setValidate(boolean val) { validate=val; }
    public boolean getValidate() { return validate; }
    public void setInputAttachment(Attachment [] val) { inputAttachment=val; }
    public Attachment [] getInputAttachment() { return inputAttachment; }
    public void setOutputAttachment(Attachment [] val) { outputAttachment=val; }
    public Attachment [] getOutputAttachment() { return outputAttachment; }
    public void setClassName(String val) { className=val; }
    public String getClassName() { return className; }
    public void setSignature(String val) { signature=val; }
    public String getSignature() { return signature; }
    public void setConfigProperty(ConfigProperty [] val) { configProperty=val; }
    public ConfigProperty [] getConfigProperty() { return configProperty; }
    /**
     * Keeps the properties whose name, read as a decimal integer, equals idx. Null or empty names
     * are skipped, and a non-numeric name throws NumberFormatException. For names "0", "1", "1"
     * and idx 1, the result holds the last two. Null comes back when there are no properties or no
     * match, never an empty array.
     */
    public ConfigProperty[] getConfigProperty(int idx) {
	if( configProperty==null) return null;
	ArrayList list=new ArrayList();
	for( int i=0;i<configProperty.length;i++) {
		String sidx=configProperty[i].getConfigPropertyName();
		if(sidx!=null && sidx.length()>0 && Integer.parseInt(sidx)==idx)
			list.add(configProperty[i]);
	}
	if(list.size()==0) return null;
	return (ConfigProperty[])list.toArray(new ConfigProperty[0]);
    }
    /**
     * A creating operation with no interface has no return type. Otherwise the type is the first
     * whitespace-separated token of the signature, so "String find(int id)" gives "String", and a
     * signature starting with "void" gives null.
     */
    public String getReturnType() {
	if( intf==null && createInstance) return null;
        StringTokenizer st=new StringTokenizer(signature);
        String type=st.nextToken();
        if( "void".equals(type)) return null;
        return type;
    }
    public String getMethodName() {
        // Splitting on '(' as well as on blanks and tabs stops a name written right against its
        // parameter list, as in "find(int", from carrying the bracket.
        StringTokenizer st=new StringTokenizer(signature," \t(");
        return st.nextToken();
    }
    public String [] getParameters() {
	// Both parameter getters return null when no signature is set and leave the parsing of names
	// and types to GenUtility.
	if( signature==null) return null;
        return GenUtility.getParameters(signature);
    }
    public String [] getParametersType() {
	if(signature==null) return null;
        return GenUtility.getParametersType(signature);
    }
    /**
     * A typed name, when set, wins over the plain one even if the plain one is also set.
     */
    public String getBestInput() { return typedInput!=null?typedInput:input; }
    public String getBestOutput() { return typedOutput!=null?typedOutput:output; }
    public Object clone() {
        Operation newOper=new Operation();
        newOper.setName(getName());
        newOper.setDescription(getDescription());
        // The parent is shared, not copied, so the clone sits under the same node, and the
        // transient fields are not carried over.
        newOper.setParent(getParent());
        newOper.setInput(getInput());
        newOper.setOutput(getOutput());
        newOper.setTypedInput(getTypedInput());
        newOper.setTypedOutput(getTypedOutput());
        newOper.setIntf(getIntf());
        newOper.setCreateInstance(getCreateInstance());
        newOper.setSignature(getSignature());
        newOper.setSkipDuplicate(getSkipDuplicate());
        newOper.setValidate(getValidate());
        newOper.setClassName(getClassName());
        newOper.setConfigProperty(ConfigProperty.arrayClone(getConfigProperty()));
	// Attachments are cloned one by one, and an empty array is skipped, so the copy holds null for
	// it.
	if(getInputAttachment()!=null && getInputAttachment().length>0) {
		Attachment [] newAttach=new Attachment[getInputAttachment().length];
		for(int i=0;i<newAttach.length;i++)
			newAttach[i]=(Attachment)getInputAttachment()[i].clone();
		newOper.setInputAttachment(newAttach);
	}
	if(getOutputAttachment()!=null && getOutputAttachment().length>0) {
		Attachment [] newAttach=new Attachment[getOutputAttachment().length];
		for(int i=0;i<newAttach.length;i++)
			newAttach[i]=(Attachment)getOutputAttachment()[i].clone();
		newOper.setOutputAttachment(newAttach);
	}
        return newOper;
    }
}

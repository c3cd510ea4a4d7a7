/*
 * Describes one endpoint an activity reads from or writes to: a message, variable or constant
 * name, a message type defaulting to "content", an optional port and an optional part. Transform
 * uses the variable, message and message type to decide what to fetch.
 */
package zenvizo.process.bpel;

public class Value extends NamedDescription {
    /**
     * Target codes for the four-argument constructor; any other code leaves all three names null.
     */
    public static int MESSAGE=0;
    public static int VARIABLE=1;
    public static int CONSTANT=2;
    
    String  message;
    String  variable;
    String  constant;
    /**
     * Transform treats null or "content" as the message body and any other value as its
     * properties.
     */
    String  messageType="content";
    String  port;
    String  part;
    
    public Value() {
    }
    
    /**
     * Sets at most one name by target and overrides type and part only when given. Value(VARIABLE,
     * "x", null, null) names variable x with type "content".
     */
    public Value(int target,String val,String type,String xpath) {
        if(target==MESSAGE)
            message=val;
        else if(target==VARIABLE)
            variable=val;
        else if(target==CONSTANT)
            constant=val;
        if(type!=null)
            messageType=type;
        if(xpath!=null)
            part=xpath;
    }
    
    public void setVariable(String v) { variable=v; }
    public String getVariable() { return variable; }
    
    public void setMessage(String v) { message=v; }
    public String getMessage() { return message; }
    
    public void setConstant(String v) { constant=v; }
    public String getConstant() { return constant; }
    
    public void setMessageType(String v) { messageType=v; }
    public String getMessageType() { return messageType; }
    
    public void setPort(String v) { port=v; }
    public String getPort() { return port; }
    
    public void setPart(String v) { part=v; }
    public String getPart() { return part; }
    
    /**
     * Shows the first non-null of message, variable or constant, then any part: message m, type
     * content, part p gives "message-content:m[p]".
     */
    public String toString() {
        StringBuilder sb=new StringBuilder();
        
        if(message!=null)
            sb.append("message-").append(messageType).append(":").append(message);
        else if(variable!=null)
            sb.append("variable-").append(messageType).append(":").append(variable);
        else if(constant!=null)
            sb.append("constant:").append(constant);
        if(part!=null) {
            sb.append("["+part+"]");
        }
        return sb.toString();
    }
    
    /**
     * Builds a fresh Value through the setters, copying name and description too, instead of
     * calling Object.clone.
     */
    public Object clone() {
        Value val=new Value();
        val.setName(getName());
        val.setDescription(getDescription());
        val.setVariable(getVariable());
        val.setMessage(getMessage());
        val.setConstant(getConstant());
        val.setMessageType(getMessageType());
        val.setPort(getPort());
        val.setPart(getPart());
        return val;
    } 
    
}

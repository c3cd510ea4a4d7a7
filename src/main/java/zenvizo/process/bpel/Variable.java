/*
 * Declared process variable with a message type and a type string. Transform reads a "content"
 * message type with type "msg" or "msg#part" as the message to build content from, and clone
 * copies all four fields.
 */
package zenvizo.process.bpel;

public class Variable extends NamedDescription {
    String messageType;
    String type;
    
    public void setMessageType(String val) { messageType=val; }
    public String getMessageType() { return messageType; }
    
    public void setType(String val) { type=val; }
    public String getType() { return type; }
    
    public Object clone() {
        Variable var=new Variable();
        var.setName(getName());
        var.setDescription(getDescription());
        var.setMessageType(getMessageType());
        var.setType(getType());
        return var;
    }
  }

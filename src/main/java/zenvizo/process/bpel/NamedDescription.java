/*
 * Stores a name and description for a node in a parent-linked tree and answers questions by
 * walking up that chain. Only name and description are serialized; the parent link and the other
 * public fields are transient.
 */
package zenvizo.process.bpel;

import java.io.Serializable;

public class NamedDescription implements Serializable {
    String name, description;
    public transient NamedDescription parent;
    public transient Process process;
    public transient int parentActivity;
    public transient boolean inFlow;

    public void setName(String val) { name=val; }
    public String getName() { return name; }
    public void setDescription(String val) { description=val; }
    public String getDescription() { return description; }
    public void setParent(NamedDescription p) { parent=p; }
    public NamedDescription getParent() { return parent; }
    /**
     * Climbs from the parent to the topmost ancestor and casts it, so the chain must end in a
     * Process.
     */
    public Process getProcess() {
		NamedDescription cur=parent;
		NamedDescription last=cur;
		while( (cur=cur.getParent())!=null) last=cur;
		return (Process) last;
	}
    public boolean isInFlow() {
		NamedDescription cur=parent;
		while( cur!=null && !(cur instanceof Flow)) cur=cur.getParent();
		return( cur!=null);
	}
    /**
     * Returns -1 when there is no parent or the parent is the Process. Otherwise it returns the
     * sequence number of the parent if it is an Activity, else that of the nearest Activity above
     * it, or -1 if there is none.
     */
    public int getParentActivitySequence() {
        int parentSeq=-1;
        if(parent!=null && (parent instanceof Process)==false) {
            if(parent instanceof Activity) parentSeq=((Activity)parent).getSequenceNumber();
            else {
                NamedDescription cur=parent;
                while((cur=cur.getParent())!=null) {
                    if( cur instanceof Activity) {
                        parentSeq=((Activity)cur).getSequenceNumber();
                        break;
                    }
                }
            }
        }
	return parentSeq;
    }
}

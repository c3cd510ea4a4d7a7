/*
 * Checked exception carrying a source name and an int sequence; the sequence can still be changed
 * through setSequence. toString appends both, so a message-creation fault at sequence 3 ends with
 * (message-creation:3).
 */
package zenvizo.process;

/**
 *  these are 'catchable exceptions'.
 *  name identifies the source of the fault.
 */
public class FaultException extends Exception {
    static final long serialVersionUID = 5238063992599152538L;
    int sequence;
    String name;

    public FaultException(String n, int seq, String msg) {
        super(msg);
        sequence=seq;
        name = n;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int seq) {
        sequence=seq;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return super.toString()+" ("+name+":"+sequence+")";
    }
}

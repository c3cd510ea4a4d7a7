/*
 * Alarm handler activity carrying timeouts and a body that is a sequence or a scope. Its window
 * starts at its own number when that is non-zero, otherwise at the body's minimum, and ends at the
 * body's maximum. With no body the maximum is -1, and so is the minimum when its own number is
 * zero.
 */
package zenvizo.process.bpel;

public class OnAlarm extends Activity {
    Scope scope;
    Sequence sequence;
    Timeout [] timeout;
    public transient int minSequence;
    public transient int maxSequence;
    
    public void setScope(Scope val) { scope=val; }
    public Scope getScope() { return scope; }
    public void setSequence(Sequence val) { sequence=val; }
    public Sequence getSequence() { return sequence; }
    public void setTimeout(Timeout [] val) { timeout=val; }
    public Timeout [] getTimeout() { return timeout; }
    public int getMinSequence() {
        if( sequenceNumber!=0) return getSequenceNumber();
        if( sequence!=null) return sequence.getMinSequence();
        if( scope!=null) return scope.getMinSequence();
        return -1;
    }
    public int getMaxSequence() {
        if( sequence!=null) return sequence.getMaxSequence();
        if( scope!=null) return scope.getMaxSequence();
        return -1;
    }
    /**
     * When both bodies are set, only the sequence is linked back to this activity.
     */
    public void setParent(NamedDescription p) {
        super.setParent(p);
        if( sequence!=null) sequence.setParent(this);
        else if( scope!=null) scope.setParent(this);
    }
}

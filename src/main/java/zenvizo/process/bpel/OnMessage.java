/*
 * Message handler activity bound to a port and operation name, with correlations, an interactive
 * flag and a body that is a sequence or a scope; its window spans from its start number to the
 * body's highest.
 */
package zenvizo.process.bpel;

public class OnMessage extends Activity {
    String portName, operationName;
    boolean interactive;
    Correlation [] correlation;
    Scope scope;
    Sequence sequence;
    public transient int minSequence;
    public transient int maxSequence;
    
    public void setPortName(String val) { portName=val; }
    public String getPortName() { return portName; }
    public void setOperationName(String val) { operationName=val; }
    public String getOperationName() { return operationName; }
    public void setCorrelation(Correlation [] val) { correlation=val; }
    public Correlation [] getCorrelation() { return correlation; }
    public void setInteractive(boolean val) { interactive=val; }
    public boolean getInteractive() { return interactive; }
    public void setScope(Scope val) { scope=val; }
    public Scope getScope() { return scope; }
    public void setSequence(Sequence val) { sequence=val; }
    public Sequence getSequence() { return sequence; }
    /**
     * Uses its own number when non-zero, otherwise the body's own sequence number (sequence
     * preferred) rather than the body's minimum; scope must be set when sequence is null, or this
     * throws NullPointerException.
     */
    public int getMinSequence() { return (sequenceNumber!=0)?getSequenceNumber():(sequence!=null?sequence.getSequenceNumber():scope.getSequenceNumber()); }
    /**
     * Prefers the sequence's highest number; with neither body set this throws
     * NullPointerException.
     */
    public int getMaxSequence() {
	if( sequence!=null) return sequence.getMaxSequence();
	return scope.getMaxSequence();
    }
    public void setParent(NamedDescription p) {
        super.setParent(p);
        if( sequence!=null) sequence.setParent(this);
        else if( scope!=null) scope.setParent(this);
    }
}

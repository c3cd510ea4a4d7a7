/*
 * FaultException subtype whose constructor forwards name, sequence and message unchanged.
 */
package zenvizo.process;

public class CorrelationViolationException extends FaultException {
    public CorrelationViolationException(String n, int seq, String msg) {
        super(n, seq, msg);
    }
}

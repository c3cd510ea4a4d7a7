/*
 * Unchecked exception with an optional message and no other state.
 */
package zenvizo.process;

public class ExitException extends RuntimeException {
    public ExitException() {}
    
    public ExitException(String msg) {
        super(msg);
    }
    
}

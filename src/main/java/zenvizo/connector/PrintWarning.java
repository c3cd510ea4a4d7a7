/*
 * A ResourceWarning that carries an arbitrary output object beside its message and optional error
 * code, so whoever catches it can still reach that output.
 */
package zenvizo.connector;

import javax.resource.cci.ResourceWarning;

public class PrintWarning extends ResourceWarning {
    private Object output;

    public PrintWarning(String message, Object output) {
        super(message);
        this.output = output;
    }

    public PrintWarning(String message, String errorCode, Object output) {
        super(message, errorCode);
        this.output = output;
    }

    public Object getOutput() {
        return output;
    }
}

/*
 * Event pairing a source with a reason string, which ExternalManager.fire reads to choose between
 * full shutdown and closing one session.
 */
package zenvizo.connector;

import java.util.EventObject;

class ExternalSessionEvent extends EventObject {
    String reason;

    ExternalSessionEvent(Object source,String r) {
        super(source);
        reason = r;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return "Zenvizo External Manager";
    }
}

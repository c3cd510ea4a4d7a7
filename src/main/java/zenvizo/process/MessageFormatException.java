package zenvizo.process;

/**
 * indicating that the message has an invalid format and that could not be
 * trusted at all.
 *
 * @see zenvizo.process.MessageContentException
 */
public class MessageFormatException extends FaultException {

    /**
     * Constructor.
     *
     * @param n   the message type name which has been rejected.
     * @param seq the document within the message, as received, in which this
     *            problem occured.
     * @param msg the message describing the exception cause.
     */
    public MessageFormatException(String n, int seq, String msg) {
        super(n, seq, msg);
    }
}

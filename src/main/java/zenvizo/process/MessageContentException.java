package zenvizo.process;

/**
 * this is the document content exception, thrown when the content of a
 * document in a message is invalid.
 *
 */
public class MessageContentException extends FaultException {

    /**
     * constructor.
     *
     * @param n   the message name having come with the invalid content.
     * @param seq the document sequence in the input message.
     * @param msg the message describing the issue.
     */
    public MessageContentException(String n, int seq, String msg) {
        super(n, seq, msg);
    }
}

package zenvizo.process;

import zenvizo.util.ClassVersion;

/**
 * this keeps the structure of the incoming message, the part that did not come
 * from the record.
 */
@ClassVersion(date = "20/11/2008", reason = "Added destination for message recognition if no formula and several input ports")
public class MessageDetail {

    /**
     * flag for input.
     */
    static final int INPUT = 1;
    /**
     * flag for output.
     */
    static final int OUTPUT = 2;
    /**
     * the detail sequence.
     */
    int sequence;
    /**
     * the data engine into which it parses.
     */
    String dataEngineName;
    /**
     * the type of record within the data engine.
     */
    String type;
    /**
     * message name.
     */
    String name;
    /**
     * the destination for the task port or other targets.
     */
    String destination;
    /**
     * strict parse flag.
     */
    boolean strictParse;
    /**
     * validating parse flag.
     */
    boolean validateOnParse;
    /**
     * flag to create the instance.
     */
    boolean createInstance;
    /**
     * flag to indicate if it should retrieve the data record as input for the
     * process.
     */
    boolean processInput;
    /**
     * flag to skip duplicate.
     */
    boolean skipDuplicate;
    /**
     * the list of attachment names.
     */
    String[] attachment;
    /**
     * the mandatory settings for attachment.
     */
    boolean[] mandatory;
    /**
     * correlation record key expressions.
     */
    String[] correlation;
    /**
     * correlation pattern.
     */
    String[] correlationPattern;
    /**
     * correlation transformer path.
     */
    String[] correlationTransformer;
    /**
     * correlation initiation flags.
     */
    boolean[] initCorrelation;

    /**
     * ctor arguments all the individual settings.
     *
     * @param seq        the sequence of this detail.
     * @param nm         message id, the name taken from message definition.
     * @param deName     the type and the data engine name, separated by a colon.
     * @param in         true for input into process, false for output from the
     *                   process.
     * @param skip       the presence and behavior for the incorrect message.
     * @param att        the attachments.
     * @param mandat     the message-attachment correlation.
     * @param corr       the arrays with correlation values or paths.
     * @param corrPat    the pattern to be used for correlation field.
     * @param corrTran   the correlation transformer path.
     * @param initCor    flag for correlation initiation.
     */
    public MessageDetail(int seq, String nm, String deName, boolean in, boolean skip, String[] att, boolean[] mandat,
            String[] corr, String[] corrPat, String[] corrTran, boolean[] initCor) {
        sequence = seq;
        name = nm;
        int sep = deName.indexOf(':');
        if (sep != -1) {
            type = deName.substring(0, sep);
            if (sep == deName.length() - 1) {
                dataEngineName = "";
            } else {
                dataEngineName = deName.substring(sep + 1);
            }
        } else {
            dataEngineName = deName;
        }
        processInput = in;
        skipDuplicate = skip;
        attachment = att;
        mandatory = mandat;
        correlation = corr;
        correlationPattern = corrPat;
        correlationTransformer = corrTran;
        initCorrelation = initCor;
    }

    /**
     * the destination for the task port or other targets.
     *
     * @return the destination.
     */
    public String getDestination() {
        return destination;
    }

    /*
     * the setter for destination.
     *
     * @param dst the destination.
     */
    public void setDestination(String dst) {
        destination = dst;
    }

    /**
     * returns the name.
     *
     * @return the name of the message.
     */
    public String getName() {
        return name;
    }

    /**
     * returns the sequence in the task input or output batch.
     *
     * @return the sequence of this detail.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * returns the input/output flag.
     *
     * @return for true for input, false for output
     */
    public boolean isProcessInput() {
        return processInput;
    }

    /**
     * returns the name of the data engine.
     *
     * @return the dataEngine that is used for storage for this task.
     */
    public String getDataEngineName() {
        return dataEngineName;
    }

    /**
     * returns the type in the storage.
     *
     * @return the type of message, null if none was given.
     */
    public String getType() {
        return type;
    }

    /**
     * returns the flag indicating the skipping of duplicate.
     *
     * @return the skipDuplicate flag.
     */
    public boolean getSkipDuplicate() {
        return skipDuplicate;
    }

    /**
     * returns the init correlation array.
     *
     * @return the initCorrelation flags.
     */
    public boolean[] getInitCorrelation() {
        return initCorrelation;
    }

    /**
     * returns the attachment array.
     *
     * @return the attachment parameter.
     */
    public String[] getAttachment() {
        return attachment;
    }

    /**
     * returns the mandatory array.
     *
     * @return the mandatory parameter array, matching the attachment array.
     */
    public boolean[] getMandatory() {
        return mandatory;
    }

    /**
     * returns the correlation path array.
     *
     * @return the correlation parameter.
     */
    public String[] getCorrelation() {
        return correlation;
    }

    /**
     * returns the correlation patterns array.
     *
     * @return the correlation patterns array.
     */
    public String[] getCorrelationPattern() {
        return correlationPattern;
    }

    /**
     * returns the correlation transformer names array.
     *
     * @return the correlation transformer names.
     */
    public String[] getCorrelationTransformer() {
        return correlationTransformer;
    }

    /**
     * setter for validating parse.
     *
     * @param val true for validation.
     */
    public void setValidateOnParse(boolean val) {
        validateOnParse = val;
    }

    /**
     * returns the appropriate validation flag.
     *
     * @return the validateOnParse flag.
     */
    public boolean getValidateOnParse() {
        return validateOnParse;
    }

    /**
     * the setter for strict parsing.
     *
     * @param val the flag indicating strict parsing.
     */
    public void setStrictParse(boolean val) {
        strictParse = val;
    }

    /**
     * returns the setting for strict parsing.
     *
     * @return true for strict parsing,
     */
    public boolean getStrictParse() {
        return strictParse;
    }
}

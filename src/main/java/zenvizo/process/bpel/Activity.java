package zenvizo.process.bpel;

/**
 * The most general type of element inside a &lt;process&gt; element.
 *
 */
public class Activity extends NamedDescription {
    int sequenceNumber ;
    boolean commentOut ;

    public void setSequenceNumber( int val ) {
        this.sequenceNumber = val ;
    }
    public int getSequenceNumber(){
        return sequenceNumber;
    }

    public void setCommentOut( boolean how ) {
        this.commentOut = how ;
    }
    public boolean getCommentOut() {
        return commentOut ;
    }

}

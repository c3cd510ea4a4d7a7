/*
 * Models an alert activity and writes one method into a generated Java class. That method logs the
 * alert, records a trace entry, and then either throws a fault or sends e-mail notifications. The
 * generated method runs only when the process's current sequence equals this activity's sequence
 * number, and it advances the sequence whenever execution is allowed to continue. The condition,
 * text, cause fields and fatal flag set through the accessors are all read by generate. generate
 * also reads the process's notification list to choose recipients.
 */
package zenvizo.process.bpel;

import java.io.PrintWriter;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

/**
 * Represents an &lt;alert&gt; activity.
 *
 */
@ClassVersion(date="23/10/2008",reason="The sequence wasn'i incremented for a conditional fatal alert if the condition didn't verify")
public class Alert extends Activity {
    /**
     * A Java boolean expression pasted verbatim into the generated if. A null or blank value means
     * the alert is unconditional.
     */
    String condition ;
    String text ;
    String causeName ;
    /**
     * Treated as a Java expression, not a literal: it goes through escapeExpression and is
     * evaluated by the generated code.
     */
    String causeValue ;
    /**
     * When true, the generated method throws FaultException instead of notifying. Without a
     * condition, it then never advances the sequence.
     */
    boolean fatal ;
    int type ;

    public void setCondition( String val ) {
        this.condition = val ;
    }
    public String getCondition() {
        return condition ;
    }

    public void setText( String val ) {
        this.text = val ;
    }
    public String getText() {
        return text ;
    }

    public void setCauseName( String val ) {
        this.causeName = val ;
    }
    public String getCauseName(){
        return causeName ;
    }

    public void setCauseValue( String val ){
        this.causeValue = val ;
    }
    public String getCauseValue(){
        return causeValue ;
    }

    public void setFatal( boolean val ) {
        this.fatal = val ;
    }
    public boolean getFatal() {
        return fatal ;
    }

    /**
     * Emits a method named execAlert followed by the sequence number. For example, with sequence
     * number 7 it writes execAlert7, which returns at once unless getSequence() is 7.
     */
    public void generate( PrintWriter out, Process process ) throws Exception {
        boolean hasCond = false ;
        int sn = getSequenceNumber() ;
        out.println() ;
        out.println( "\t// "+getName() ) ;
        out.println( "\tvoid execAlert"+sn+"() throws FaultException {" );
        out.println( "\t\tif(stderrTrace>0)" );
        out.println( "\t\t\tSystem.err.println(\"Execute "+this.getClass().getName()+" seq "+sn+", real seq \"+getSequence());" );
        out.println( "\t\tif(getSequence()!="+sn+")" );
        out.println( "\t\t\treturn;" );
        // A commented-out alert still advances the sequence so the following activity can run. The
        // method is closed here and nothing else is emitted.
        if( getCommentOut() ) {
            out.println( "\t\tboolean commentedOut=true;" );
            out.println( "\t\tif(commentedOut) {" );
            out.println( "\t\t\tincrementSequence();");
            out.println( "\t\t\treturn;" );
            out.println( "\t\t}" );
            out.println( "\t}" );
            return ;
        }
        String tab="" ;
        out.println( "\t\tExecAlert execAlert=null;" );
        out.println( "\t\tif(traceSession!=null)" );
        out.println( "\t\t\texecAlert=(ExecAlert) traceSession.createExecRecord(ExecAlert.class);" );
        // Read once so that the executed and the skipped trace records name the same parent
        // activity.
        int parentSeq = getParentActivitySequence() ;
        out.println( "\t\ttry {" );
        // Only a non-blank condition opens an if block. The tab prefix then indents every body
        // line one level deeper.
        if( condition!=null && condition.trim().length()>0 ) {
            out.println( "\t\t\tif("+condition+") {" );
            tab = "\t" ;
            hasCond = true ;
        } else {
            // Normalises a blank condition to null, so the trace records receive null instead of
            // whitespace. The field itself is overwritten, so later calls also see null.
            condition = null ;
        }
        out.println( "\t\t\t"+tab+"LogEntry log= "+
            "(LogEntry) getProvider(\"zenvizo_log\",\""+
            "java:zenvizo.process.LogEntry\");" );
        // Text and cause name are written as escaped string literals. The cause value is written
        // as an expression, so it is evaluated when the generated method runs.
        out.print( "\t\t\t"+tab+"log.logEntry(\""+getName()+"\",\""+
            zenvizo.process.GenUtility.escapeStringConstant(text)+"\",\""+
            zenvizo.process.GenUtility.escapeStringConstant(causeName)+"\", " );
        out.println( zenvizo.process.GenUtility.escapeExpression(causeValue)+");" );
        out.println( "\t\t\t"+tab+"if(execAlert!=null) {" );
        out.println( "\t\t\t\t"+tab+"execAlert.fill("+parentSeq+", "+sn+", \""+getName()+"\", "+zenvizo.process.GenUtility.escapeExpression2String(condition)+", true, \""+causeName+"\", "+zenvizo.process.GenUtility.escapeStringConstant("\""+causeValue+"\"")+", \""+zenvizo.process.GenUtility.escapeStringConstant(text)+"\", \"\"+"+zenvizo.process.GenUtility.escapeExpression(causeValue)+", "+fatal+");" );
        out.println( "\t\t\t\t"+tab+"execAlert.toXml();" );
        out.println( "\t\t\t"+tab+"}" );
        // A fatal alert throws right after logging and tracing. The generated catch rethrows it
        // unchanged because it already is a FaultException.
        if( fatal ) {
            out.println( "\t\t\t"+tab+"throw new FaultException(\""+getName()+"\", "+sn+", \""+zenvizo.process.GenUtility.escapeStringConstant(text)+"\");" );
        } else {
            // Scans the notifications in order and emits one checkNotify call for the first
            // notification whose alert list contains this alert's name or a blank entry. The two
            // break statements stop after that first match, so at most one notification is wired
            // for each alert.
            Notification[] notif = process.getNotification() ;
            if( notif!=null ) {
                for( int i=0; i<notif.length; i++ ) {
                    if( notif[i].getAlert()!=null && notif[i].getEmail()!=null ) {
                        boolean didit = false ;
                        String[] an = notif[i].getAlert() ;
                        for( int j=0; j<an.length; j++ ) {
                            // an empty alert name matches every alert
                            if( getName().equals(an[j]) || an[j].trim().length()==0 ) {
                                // Joins the recipient addresses with commas. For example,
                                // addresses x and y give the single string x,y.
                                StringBuilder to = new StringBuilder() ;
                                String[] mail = notif[i].getEmail() ;
                                for( int k=0; k<mail.length; k++ ) {
                                    if( k>0 )
                                        to.append(",") ;
                                    to.append(mail[k]);
                                }
                                out.println( "\t\t\t"+tab+"dispatcher.checkNotify(context,\""+getName()+"\", \""+zenvizo.process.GenUtility.escapeStringConstant(text)+"\", \""+notif[i].getFrom()+"\", \""+to.toString()+"\", "+zenvizo.process.GenUtility.escapeExpression(notif[i].getSubject())+", "+zenvizo.process.GenUtility.escapeExpression(notif[i].getText())+"+\"\\n\"+"+zenvizo.process.GenUtility.escapeExpression(causeName)+"+\" : \"+"+zenvizo.process.GenUtility.escapeExpression(causeValue)+");" );
                                didit = true ;
                                break ;
                            }
                        }
                        if( didit )
                            break ;
                    }
                 }
            }
        }
        // With a condition, the sequence is advanced after the if/else, so a false condition still
        // moves on, even for a fatal alert. A true fatal condition throws before reaching this
        // increment.
        if( hasCond ) {
            out.println( "\t\t\t}" );
            out.println( "\t\t\telse {" );
            out.println( "\t\t\t\tif(stderrTrace>0)" );
            out.println( "\t\t\t\t\tSystem.err.println(\"\\tSkipped "+this.getClass().getName()+" seq "+sn+", real seq \"+getSequence());" );
            out.println( "\t\t\t\tif(execAlert!=null) {" );
            out.println( "\t\t\t\t\texecAlert.fill("+parentSeq+", "+sn+", \""+getName()+"\", "+zenvizo.process.GenUtility.escapeExpression2String(condition)+", false);" );
            out.println( "\t\t\t\t\texecAlert.toXml();" );
            out.println( "\t\t\t\t}" );
            out.println( "\t\t\t}" );
            out.println( "\t\t\tincrementSequence();");
        } else {
            // Without a condition, a fatal alert never advances the sequence, because its throw
            // always comes first.
            if( !fatal )
                out.println( "\t\t\tincrementSequence();");
        }
        // Any other exception, for instance one from the logging provider, is wrapped in a
        // FaultException. That fault carries this alert's name, sequence number and text, with the
        // original exception as its cause.
        out.println( "\t\t} catch (Exception ex) {" );
        out.println( "\t\t\tFaultException fx=null;" );
        out.println( "\t\t\tif(ex instanceof FaultException)" );
        out.println( "\t\t\t\tfx=(FaultException) ex;" );
        out.println( "\t\t\telse {" );
        out.println( "\t\t\t\tfx=new FaultException(\""+getName()+"\", "+sn+", \""+zenvizo.process.GenUtility.escapeStringConstant(text)+"\");" );
        out.println( "\t\t\t\tfx.initCause(ex);" );
        out.println( "\t\t\t}" );
        out.println( "\t\t\tthrow fx;" );
        out.println( "\t\t}" );
        out.println( "\t}" );
    }
}

/*
 * Describes a reference to a named message used as an attachment, with read-only and mandatory
 * flags. It supports copying and value comparison over those three fields.
 */
package zenvizo.process.bpel;

import java.io.Serializable;

/**
 * An attachment reference.
 *
 */
public class Attachment implements Serializable {
    String messageName ;
    boolean readOnly ;
    boolean mandatory ;

    public void setMessageName( String val ) {
        this.messageName = val ;
    }
    public String getMessageName() {
        return messageName ;
    }

    public void setReadOnly( boolean val ) {
        this.readOnly = val ;
    }
    public boolean getReadOnly(){
        return readOnly ;
    }

    public void setMandatory( boolean val ) {
        this.mandatory = val ;
    }
    public boolean getMandatory() {
        return mandatory ;
    }

    /**
     * Builds a new Attachment through the setters instead of Object.clone and copies all three
     * fields. The name string reference is shared with the original.
     */
    @Override
    public Object clone() {
        Attachment newAtt = new Attachment() ;
        newAtt.setMessageName( getMessageName() );
        newAtt.setReadOnly( getReadOnly() );
        newAtt.setMandatory( getMandatory() );
        return newAtt ;
    }

    /**
     * Two attachments are equal when their names are both null or equal and both flags match. The
     * flag checks use &=, so all three comparisons always run.
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj==null )
            return false ;
        if( this==obj )
            return true ;
        if( !(obj instanceof Attachment) )
            return false ;
        Attachment at = (Attachment) obj ;
        boolean b = true ;
        if( this.getMessageName()!=null )
            b = this.getMessageName().equals(at.getMessageName()) ;
        else
            b = at.getMessageName()==null ;
        b &= at.getReadOnly()==this.getReadOnly() ;
        b &= at.getMandatory()==this.getMandatory() ;
        return b ;
    }
}

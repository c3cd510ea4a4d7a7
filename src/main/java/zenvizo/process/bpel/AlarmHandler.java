/*
 * Holds the scope or sequence that an alarm handler runs, and when the handler is attached to a
 * parent it passes that attachment down to its body.
 */
package zenvizo.process.bpel;

/**
 * Represents a &lt;alarm&gt; element inside a &lt;handler&gt; block.
 *
 */
public class AlarmHandler extends NamedDescription {
    Scope scope ;
    Sequence sequence ;

    public void setScope( Scope val ) {
        this.scope = val ;
    }
    public Scope getScope() {
        return scope ;
    }

    public void setSequence( Sequence val ) {
        this.sequence = val ;
    }
    public Sequence getSequence() {
        return sequence ;
    }

    /**
     * Reparents only one child: the sequence if set, otherwise the scope. A child set after this
     * call is not reparented.
     */
    @Override
    public void setParent( NamedDescription p ) {
        super.setParent( p );
        if( sequence!=null )
            sequence.setParent( this );
        else
            if( scope!=null )
                scope.setParent( this );
    }
}

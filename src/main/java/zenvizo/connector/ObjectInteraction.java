package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;

/**
 *  An object that represents a Object interaction.<br>
 *  The interact work is done in AbstractInteraction
 */
public class ObjectInteraction extends AbstractInteraction {

    ObjectInteraction(AbstractManagedConnection mcon, Connection con) {
        super(mcon, con);
    }

    /**
     * Executes the specified interaction with the Object.
     *
     * @param is interaction spec for this interaction.
     *              (Object expect ObjectInteractionSpec)
     * @param i input record
     * @return Record as output
     * @exception ResourceException
     *                  Failed to execute interaction
     */
    public Record execute(InteractionSpec is, Record i)
    throws ResourceException {
        return super.execute(is, i);
    }

    /**
     * Executes the specified interaction with the Object.
     *
     * @param is interaction spec for this interaction.
     *              (Object expect ObjectInteractionSpec)
     * @param i
     *          input record or a empty record object
     * @param o
     *          reference of output record or a empty record object
     * @exception ResourceException
     *                  Failed to execute the interaction
     */
    public boolean execute(InteractionSpec is, Record i, Record o)
    throws ResourceException {
        return super.execute(is, i, o);
    }

}

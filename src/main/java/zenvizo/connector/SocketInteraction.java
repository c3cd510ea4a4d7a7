/*
 * Interaction for socket connections that adds no behavior: both execute forms pass the spec and
 * records straight to AbstractInteraction and return its result unchanged.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;

public class SocketInteraction
   extends AbstractInteraction
   {

      SocketInteraction(AbstractManagedConnection mcon, Connection con)
         {
         super(mcon, con);
         }

      public Record execute(InteractionSpec is, Record r)
         throws ResourceException
         {
         Record rec = super.execute(is, r);
         return rec;
         }

      /**
       * The superclass fills the output record r1 and its boolean is returned as is.
       */
      public boolean execute(InteractionSpec is, Record r, Record r1)
         throws ResourceException
         {
         boolean ret = super.execute(is, r, r1);
         return ret;
         }
   }

package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;

import zenvizo.connector.cci.SessInteractionSpec;

/**
 * This implementation is a specialisation of the AbstractInteraction.  It
 * keeps the prints encountered when work is done against the underlying
 * interactive system.  These prints are saved along the interactions and are
 * retrievable or cleared with a proper interaction spec (see {@link
 * SessInteractionSpec}).
 * @see zenvizo.connector.AbstractInteraction
 * @see zenvizo.connector.cci.SessInteractionSpec
 * @see TerminalIndexedRecord
 */
public class TerminalInteraction extends AbstractInteraction {

  /**
   * First kept print; the following ones are linked to it.
   */
  Print print;

  /**
   * Constructor of the interaction.
   * @param mcon The managed connection it refers to
   * @param con The application connection it is associated to
   */
  TerminalInteraction(AbstractManagedConnection mcon, Connection con) {
    super(mcon, con);
  }

  /**
   * Specialisation of the execute method in order to keep the prints encountered
   * when the interaction refers to a session.  The "get-prints" function returns
   * the kept prints as nested records, the "clear-prints" function drops them.
   * @see zenvizo.connector.AbstractInteraction#execute(InteractionSpec,Record)
   */
  public Record execute(InteractionSpec spec, Record output) throws ResourceException {
    if(spec instanceof SessInteractionSpec) {
      SessInteractionSpec sis = (SessInteractionSpec)spec;
      if(sis.getInteractionVerb()==SessInteractionSpec.SYNC_SEND && "get-prints".equals(sis.getFunctionName())) {
        if(print==null) {
          return null;
        }else{
          Print print2 = print;
          IndexedRecord rec = new TerminalIndexedRecord();
          rec.add(print.getPrintRecord());
          IndexedRecord cp = rec;
          Print p2;
          while( (p2 = (Print)print2.getLinkedPrint())!=null) {
            IndexedRecord r2 = new TerminalIndexedRecord();
            r2.add(p2.getPrintRecord());
            cp.add(r2);
            print2 = p2;
            cp = r2;
          }
          return rec;
        }
      }else if(sis.getInteractionVerb()==SessInteractionSpec.SYNC_SEND && "clear-prints".equals(sis.getFunctionName())) {
        print = null;
        return null;
      }
    }

    Record rec = super.execute(spec, output);

    if(spec instanceof SessInteractionSpec) {
      SessInteractionSpec sis = (SessInteractionSpec)spec;
      Print p = (Print)sis.getAssociatedData();
      if(p!=null) addPrint(p);
    }
    return rec;
  }

  /**
   * Specialisation of the execute method in order to keep the prints encountered
   * in the case of session oriented interaction.  The kept prints are added to the
   * output record with the "get-prints" function and are only dropped with the
   * "clear-prints" function, so they accumulate until then.
   * @see zenvizo.connector.AbstractInteraction#execute(InteractionSpec,Record,Record)
   */
  public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException {
    if(spec instanceof SessInteractionSpec) {
      SessInteractionSpec sis = (SessInteractionSpec)spec;
      if(sis.getInteractionVerb()==SessInteractionSpec.SYNC_SEND && "get-prints".equals(sis.getFunctionName())) {
        if(print==null) {
          return false;
        }else{
          if(output!=null && output instanceof IndexedRecord) {
            Print print2 = print;
            ((IndexedRecord)output).add(print.getPrintRecord());
            IndexedRecord cp = (IndexedRecord)output;
            Print p2;
            while( (p2 = (Print)print2.getLinkedPrint())!=null) {
              IndexedRecord r2 = new TerminalIndexedRecord();
              r2.add(p2.getPrintRecord());
              cp.add(r2);
              print2 = p2;
              cp = r2;
            }
          }else{
            return false;
          }
        }
        return true;
      }else if(sis.getInteractionVerb()==SessInteractionSpec.SYNC_SEND && "clear-prints".equals(sis.getFunctionName())) {
        print = null;
        return true;
      }
    }

    boolean ret = super.execute(spec, input, output);

    if(spec instanceof SessInteractionSpec) {
      SessInteractionSpec sis = (SessInteractionSpec)spec;
      Print p = (Print)sis.getAssociatedData();
      if(p!=null) addPrint(p);
    }
    return ret;
  }

  /**
   * Adds the given print at the end of the previous prints if any
   * @param p The print to add
   */
  void addPrint(Print p) {
    if(print==null) {
      print = p;
    }else{
      Print p1 = print;

      Print p2 = null;
      do {
        p2 = (Print)p1.getLinkedPrint();
        if(p2==null) {
          p1.setLinkedPrint(p);
        }
        p1 = p2;
      }while(p1!=null);
    }
  }

}

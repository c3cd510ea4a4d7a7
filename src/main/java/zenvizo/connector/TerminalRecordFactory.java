/*
 * Creates CCI records for a terminal connection in three ways: a blank or screen-matched indexed
 * record looked up by name, a mapped record that wraps such an indexed record, or a record rebuilt
 * from serialized bytes. Name lookups go to the ScreenManager taken from the managed connection
 * factory at construction and pass the current cycle, which starts at 8 and is changed only
 * through setCycle.
 */
package zenvizo.connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.connector.cci.TermRecordFactory;
import zenvizo.connector.data.ScreenManager;
import zenvizo.connector.data.ScreenQualifier;

public class TerminalRecordFactory implements TermRecordFactory{
    ScreenManager screenManager;
    int cycle = 8;

    /**
     * The cast requires the factory to be an AbstractTerminalManagedConnectionFactory; any other
     * type throws ClassCastException here.
     */
    TerminalRecordFactory(AbstractManagedConnectionFactory mcf){
        screenManager = ((AbstractTerminalManagedConnectionFactory)mcf).screenManager;
    }

    public IndexedRecord createIndexedRecord(String name) throws ResourceException{

        IndexedRecord r;

        // A null or empty name gives a fresh, empty record without consulting the screen manager.
        if(name == null || name.length() == 0)
            r = new TerminalIndexedRecord();
        else {
            // Lookup failure and a missing screen manager both end in the same ResourceException,
            // whose message includes the cycle text from getCycleString.
            if(screenManager == null || (r = screenManager.getRecord(name, cycle)) == null){
                String s = AbstractTerminalManagedConnection.getCycleString(cycle);
                throw new ResourceException(name + ": No record found in "
                        +s+" matching current screen");
            }
            DelegateCon.setRecordRealName(r, name);
            // The cast requires the screen manager to return TerminalIndexedRecord instances; the
            // requested name is used as the record name only when the record has none.
            if(((TerminalIndexedRecord)r).getRecordName() == null)
                ((TerminalIndexedRecord)r).setRecordName(name);
        }
        return r;
    }


    /**
     * With a null or empty s, the mapped record wraps a new empty indexed record.
     */
    public MappedRecord createMappedRecord(String s) throws ResourceException{
        TerminalIndexedRecord ir = (TerminalIndexedRecord)createIndexedRecord(s);

        TerminalMappedRecord tmr = new TerminalMappedRecord(ir);
        DelegateCon.setRecordRealName(ir, ir.getRecordRealName());
        return tmr;
    }

    public Record createRecord(byte[] rec) throws ResourceException{
        Object obj = null;
        try{
            obj = ((new ObjectInputStream(new ByteArrayInputStream(rec)){
                protected Class<?> resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException{
                    // Leading array brackets and an L are removed before checking:
                    // "[Ljava.lang.String;" becomes "java.lang.String;" and is allowed, while "[I"
                    // becomes "I", whose length of 1 lets primitive arrays through.
                    String n = d.getName().replaceFirst("^\\[+L?", "");
                    if(n.length() > 1 && !n.startsWith("zenvizo.") && !n.startsWith("java."))
                        throw new InvalidClassException(d.getName(), "class not allowed in record data");
                    return super.resolveClass(d);
                }
            }).readObject());
            // A ScreenQualifier is turned into its grid record; any other Record is returned as
            // read.
            if (obj instanceof ScreenQualifier) return ((ScreenQualifier)obj).getGridRecord();
            else if (obj instanceof Record) return (Record)obj;
        }catch (Exception x){
            // Every failure inside the try, including a rejected class, is rethrown as a
            // ResourceException linked to its cause.
            ResourceException rex = new ResourceException(x.toString());
            rex.setLinkedException(x);
            throw rex;
        }
        // Reached when the object read is neither a ScreenQualifier nor a Record; the message is
        // the object's class name.
        throw new ResourceException(obj.getClass().getName());
    }

    void setCycle(int c){
        cycle = c;
    }
}

/*
 * An ArrayList-backed indexed record with a name, a short description and an end-of-job flag. It
 * can be attached once to a terminal managed connection, and it renders itself as XML.
 */
package zenvizo.connector;

import java.util.ArrayList;

import zenvizo.connector.cci.PrtIndexedRecord;

public class PrinterIndexedRecord extends ArrayList implements PrtIndexedRecord,Cloneable {
    AbstractTerminalManagedConnection mc;
    String recordName;
    String recordShortDescription;
    boolean endOfJob = false;

    /** Creates a transient record, used for PrinterConnection.
     */
    public PrinterIndexedRecord() {
    }

     /** Creates a record, used for PrinterConnection and attached to a specific ManagedConnection.
     *
     * @param mc The ManagedConnection to which this record is attached.
     */
    PrinterIndexedRecord(AbstractManagedConnection mc) {
        // Throws ClassCastException when the connection passed in is not an
        // AbstractTerminalManagedConnection.
        this.mc = (AbstractTerminalManagedConnection)mc;
    }

    /**
     * The copy is a new transient record with no connection attached; its elements are the same
     * object references as this record's.
     */
    public Object clone() {
        PrinterIndexedRecord copy = new PrinterIndexedRecord();
        copy.setRecordName(getRecordName());
        copy.setRecordShortDescription(getRecordShortDescription());
        copy.setEndOfJob(isEndOfJob());
        copy.addAll(this);
        return copy;
    }

    public String getRecordName() {
        return recordName;
    }

    public String getRecordShortDescription() {
        return recordShortDescription;
    }

    public boolean isEndOfJob() {
        return endOfJob;
    }

    /**
     * Equality and hashing come from ArrayList, so two records with equal elements are equal even
     * when their names or end-of-job flags differ.
     */
    public int hashCode() {
        return super.hashCode();
    }

    public boolean equals(Object o) {
        return super.equals(o);
    }

    public void setRecordName(String name) {
        // new String(null) throws, and the catch swallows it, so passing null leaves the previous
        // name unchanged.
        try {
            recordName = new String(name);
        } catch (NullPointerException x) {}
    }

    public void setRecordShortDescription(String name) {
        try {
            recordShortDescription = new String(name);
        } catch (NullPointerException x) {}
    }

    public void setEndOfJob(boolean endOfJob) {
        this.endOfJob = endOfJob;
    }

    /**
     * Resets the end-of-job flag with the elements, but keeps the name and description.
     */
    public void clear() {
        super.clear();
        endOfJob = false;
    }

    /** Returns this output as an XML string representation.
     *
     * @return XML string representation of this output.
     */
    public String toString() {
        String ret = "<PrinterIndexedRecord>\n<endOfJob>"+endOfJob+"</endOfJob>\n";

        if (recordName!=null)
            ret += "\t<recordName>"+recordName+"</recordName>\n";
        if (recordShortDescription!=null)
            ret += "\t<recordShortDescription>"+recordShortDescription+"</recordShortDescription>\n";
        // Fields are numbered from 1; two elements give <field-1> and <field-2> blocks.
        for (int i=0;i<size();i++)
            ret += "\t<field-"+(i+1)+">\n"+get(i)+"\n</field-"+(i+1)+">\n";
        ret+="</PrinterIndexedRecord>";
        return ret;
    }

    void setAbstractManagedConnection(AbstractManagedConnection mc) {
        // Only the first connection sticks; later calls are ignored while one is attached.
        if (this.mc==null)
            this.mc = (AbstractTerminalManagedConnection)mc;
    }
}

package zenvizo.connector;

import javax.resource.cci.Record;

import zenvizo.connector.cci.PrtList;

/** Object to be printed. This is a linked list of print records.
 */
public class Print implements PrtList {
    Record printRecord;
    Print linkedPrint;

    /** Creates a print record with a next to null.
     *
     * @param printRecord The record to be printed.
     */
    public Print(Record printRecord) {
        if (printRecord==null)
            throw new NullPointerException();
        this.printRecord = printRecord;
    }

    public void setLinkedPrint(Print printRecord) {
        if (printRecord==null)
            throw new NullPointerException();
        linkedPrint = printRecord;
    }

    public PrtList getLinkedPrint() {
        return linkedPrint;
    }

    public void setPrintRecord(Record printRecord) {
        if (printRecord==null)
            throw new NullPointerException();
        this.printRecord = printRecord;
    }

    public Record getPrintRecord() {
        return printRecord;
    }
}

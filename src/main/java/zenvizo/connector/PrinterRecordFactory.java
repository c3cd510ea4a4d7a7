/*
 * Supplies printer records: each indexed request yields a new empty PrinterIndexedRecord named and
 * described as "printer", while every mapped request is refused with NotSupportedException.
 */
package zenvizo.connector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

public class PrinterRecordFactory implements RecordFactory {
    PrinterRecordFactory() {
    }

     /**
     * Create an empty PrinterIndexedRecord named "printer"; the name argument is ignored.
     *
     * @return A PrinterIndexedRecord object.
     *
     * @see PrinterIndexedRecord
     */
    public IndexedRecord createIndexedRecord(String name) throws ResourceException {
        IndexedRecord record = new PrinterIndexedRecord();

        // Name and description are fixed here, so every caller gets the same label whatever name
        // it passed.
        record.setRecordName("printer");
        record.setRecordShortDescription("printer");
        return record;
    }

    public MappedRecord createMappedRecord(String name) throws ResourceException {
        throw (new NotSupportedException("Not supported"));
    }
}

package zenvizo.util;

import zenvizo.record.cci.DomMappedRecord;

/**
 * W4Client main interface
 */
public interface W4Client {
    /**
     * Executes forCarrier rec.
     * @param forCarrier the data to be processed
     */
    public void execute( DomMappedRecord forCarrier );
}

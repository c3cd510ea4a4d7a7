/*
 * Extends IndexedRecord and DomRecord with element lookup by index and adding data or nested
 * records at a column under a key.
 */
package zenvizo.record.cci;

import javax.resource.cci.IndexedRecord;

public interface DomIndexedRecord extends IndexedRecord, Cloneable, DomRecord {

    public DomElement getXml(int index);
    public DomData addData(int column, String key);
    public DomRecord addRecord(int column, String key);

    // Clones this instance of IndexedRecord
    public Object clone();
}

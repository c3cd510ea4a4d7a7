package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

import zenvizo.connector.data.MessageManager;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;

/**
 * Record factory that creates records as copies of the records
 * held by the message manager of the managed connection factory.
 */
public class NativeRecordFactory implements RecordFactory {

    MessageManager messageManager = null;
    String key = null;

    NativeRecordFactory() {
    }

    NativeRecordFactory(AbstractManagedConnectionFactory mcf) {
        messageManager = ((NativeManagedConnectionFactory)mcf).messageManager;
        key = ((NativeManagedConnectionFactory)mcf).getKey();
    }

    /**
     * Creates a indexed record with name. <br>
     * The returned record is a copy of the record registered
     * under that name in the message manager.
     *
     * @param name record name
     * @return The indexed record object
     * @exception ResourceException  Failed to create an indexed record
    */
    public IndexedRecord createIndexedRecord(String name) throws ResourceException {
        if (name == null) {
            // Creates a record to be returned for Interaction.execute()
            return DelegateRec.createIndexedRecord();
        }

        IndexedRecord r = null;
        if (messageManager != null  && (r = messageManager.getRecord(name, key)) != null)
            return (IndexedRecord)((DomIndexedRecord)r).clone();
        else
            throw new ResourceException (name + ": No record found in key " + key);
    }

    /**
     * Creates a mapped record with name. <br>
     * The returned record is built from a copy of the record registered
     * under that name in the message manager.
     *
     * @param name record name
     * @return The mapped record object
     * @exception ResourceException  Failed to create an mapped record
    */
    public MappedRecord createMappedRecord(String name) throws ResourceException {
        if (name == null) {
            // Creates a record to be returned for Interaction.execute()
            return DelegateRec.createMappedRecord();
        }

        DomIndexedRecord r = null;
        if (messageManager != null  && (r = (DomIndexedRecord)messageManager.getRecord(name, key)) != null) {
            r = (DomIndexedRecord)r.clone();
            DomMappedRecord mr = DelegateRec.createMappedRecord(DelegateRec.getRaw(r));
            mr.setMetaData(r.getMetaData());
            return mr;
        } else
            throw new ResourceException (name + ": No record found in key " + key);
    }
}

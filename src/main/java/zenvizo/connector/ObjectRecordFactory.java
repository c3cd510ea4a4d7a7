package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

import zenvizo.connector.data.MessageManager;

/** ObjectRecordFactory is the factory for ObjectIndexedRecord and ObjectMappedRecord.
 */
public class ObjectRecordFactory implements RecordFactory {
    MessageManager messageManager;
    String key; // connection factory key value

    ObjectRecordFactory() {
    }

    ObjectRecordFactory(AbstractManagedConnectionFactory mcf) {
    }

     /**
     * Create an ObjectIndexedRecordImpl with an empty ObjectMetaDataImpl.
     *
     * @param recordName If null or empty, the record is created directly.
     * Otherwise a record with this name must be known to the messageManager under the key;
     * its name is set if missing, and an empty record is returned.
     *
     * @return A ObjectIndexedRecordImpl object.
     * @throws ResourceException recordName is not empty and no record with this name is found.
     *
     * @see ObjectIndexedRecordImpl
     */
    public IndexedRecord createIndexedRecord(String recordName) throws ResourceException {
        IndexedRecord record;

        if ((recordName==null) || (recordName.length()==0)) {
            record = new ObjectIndexedRecordImpl();
            ((ObjectIndexedRecordImpl)record).setMetaData(new ObjectMetaDataImpl());
        } else {
            if (messageManager!=null)  {
                IndexedRecord existing = messageManager.getRecord(recordName, key);
                if (existing!=null) {
                    if (existing.getRecordName()==null)
                        existing.setRecordName(recordName);
					record = createIndexedRecord(null);
                } else {
                    throw new ResourceException(recordName+": No record found in key "+key);
                }
            } else
                throw new ResourceException(recordName+": No record found in key "+key);
        }
        return record;
    }

    /**
     * Create an ObjectMappedRecordImpl on top of the indexed record returned by
     * createIndexedRecord(recordName).
     *
     * @param recordName Name of the record, as for createIndexedRecord(String).
     *
     * @return A mapped record object.
     *
     * @throws ResourceException The indexed record could not be created.
     */
     public MappedRecord createMappedRecord(String recordName) throws ResourceException {
         MappedRecord mr = null;

         IndexedRecord ir = createIndexedRecord(recordName);
         mr = new ObjectMappedRecordImpl((ObjectIndexedRecordImpl)ir);
         return mr;
    }
}

package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * The record factory of the ACP connector.
 */
public class AcpRecordFactory implements RecordFactory
{
  /** the description of the status and error (info) records: a code and its message */
  static final AcpMetaData infoMeta = new AcpMetaData();

  static
  {
    infoMeta.setName("info");
    infoMeta.setAcpDataDescription(0, "code", new Integer(0), 0, null);
    infoMeta.setAcpDataDescription(1, "message", "java.lang.String", 0, null);
  }

  public IndexedRecord createIndexedRecord(String name)
    throws ResourceException
  {
    AcpIndexedRecord rec = new AcpIndexedRecord();
    rec.setRecordName(name);
    return rec;
  }

  public MappedRecord createMappedRecord(String name)
    throws ResourceException
  {
    AcpIndexedRecord rec = new AcpIndexedRecord();
    rec.setRecordName(name);
    return new AcpMappedRecord(rec);
  }
}

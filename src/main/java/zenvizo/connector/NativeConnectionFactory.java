/*
 * Connection factory for the native adapter. Both constructors create a NativeRecordFactory from
 * the managed connection factory. They then fill the resource adapter metadata with a fixed name,
 * description and versions, and the one supported interaction spec class. Connections come from
 * the base class unchanged.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.ConnectionManager;

public class NativeConnectionFactory extends AbstractConnectionFactory{
  /**
   * Transient, so it is null after deserialization and getRecordFactory recreates it on first use.
   */
  transient NativeRecordFactory srf;
  static final String adapterName="Native adapter";
  static final String adapterShortDescription="Native Executable Adapter";
  static final String adapterVersion="1.0";
  static final String specVersion="1.5";
  static final String[]interactionSpec={"zenvizo.connector.cci.ConstraintInteractionSpec"};

  public NativeConnectionFactory(){
    srf=new NativeRecordFactory(mcf);
    initializeMeta();
  }

  NativeConnectionFactory(ConnectionManager mgr,
			 AbstractManagedConnectionFactory cf){
    super(mgr,cf);
    srf=new NativeRecordFactory(mcf);
    initializeMeta();
  }

  /**
   * Called from each constructor so every factory instance reports the same adapter metadata.
   */
  void initializeMeta(){
  ramd=new ResourceAdapterMetaDataImpl();
  ramd.setAdapterName(adapterName);
  ramd.setAdapterShortDescription(adapterShortDescription);
  ramd.setAdapterVersion(adapterVersion);
  ramd.setSpecVersion(specVersion);
  java.lang.String[]iss=interactionSpec;
  ramd.setInteractionSpecsSupported(iss);
  }

  public RecordFactory getRecordFactory()throws ResourceException{
    if(srf==null) srf=new NativeRecordFactory(mcf);
    return srf;
  }

public Connection getConnection() throws ResourceException{
  return super.getConnection();
}
public Connection getConnection(ConnectionSpec cs) throws ResourceException{
  return super.getConnection(cs);
}
}

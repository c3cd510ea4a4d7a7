package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.ConnectionManager;

/**
 * An instance of connection factory for the Object MCF
 */
public class ObjectConnectionFactory extends AbstractConnectionFactory {

    static final String adapterName = "Object adapter";
    static final String adapterShortDescription = "Object adapter";
    static final String adapterVersion = "0.9";
    static final String specVersion = "1.0";
    static final String[] interactionSpec = { "zenvizo.connector.cci.ObjectInteractionSpec" };

    ObjectRecordFactory arf = new ObjectRecordFactory();

    /**
     * Default constructor for ObjectConnectionFactory
     */
    public ObjectConnectionFactory() {
        super();
        initializeMeta();
    }

    /*
     * Constructor for ObjectConnectionFactory called by the MCF
     *
     * @param mgr A connection manager provided by application server
     * @param mcf The ManagedConnectionFactory instance that associated
     *        with this connection factory
     */
    ObjectConnectionFactory(ConnectionManager mgr, AbstractManagedConnectionFactory mcf) {
        super(mgr, mcf);
        initializeMeta();
    }

    /**
    * Initializes the resource adapter meta data
    */
    void initializeMeta() {
        ramd = new ResourceAdapterMetaDataImpl();
        ramd.setAdapterName(adapterName);
        ramd.setAdapterShortDescription(adapterShortDescription);
        ramd.setAdapterVersion(adapterVersion);
        ramd.setSpecVersion(specVersion);
        ramd.setInteractionSpecsSupported(interactionSpec);
    }

    // ConnectionFactory implementation

    /**
     * Gets a new connection
     *
     */
    public Connection getConnection() throws ResourceException {
        return super.getConnection();
    }

    /**
     * Gets a new connection for the
     * connectionSpec passed.
     */
    public Connection getConnection(ConnectionSpec cs) throws ResourceException {
        return super.getConnection(cs);
    }

    /**
     * Returns a ObjectRecordFactory instance
     *
     * @return a ObjectRecordFactory instance
     * @see ObjectRecordFactory
     */
    public RecordFactory getRecordFactory() throws ResourceException {
        return arf;
    }

}

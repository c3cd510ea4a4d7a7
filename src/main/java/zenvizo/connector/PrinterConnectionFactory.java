package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.ConnectionManager;

public class PrinterConnectionFactory extends AbstractConnectionFactory {
    PrinterRecordFactory srf = new PrinterRecordFactory();

    /** Adapter name stored in the resource adapter metadata.
     */
    static final String adapterName = "Printer adapter";

    /** Adapter short description stored in the resource adapter metadata.
    */
    static final String adapterShortDescription = "tn3270e LU1 and LU3 Printer Adapter";

    /** Adapter version stored in the resource adapter metadata.
    */
    static final String adapterVersion = "0.9";

    /** Version of the implemented JCA specification, stored in the resource adapter metadata.
     */
    static final String specVersion = "1.0";

    /** Names of the supported InteractionSpec implementations, stored in the resource adapter metadata.
     */
    static final String[] interactionSpec = {"zenvizo.connector.cci.SynchroInteractionSpec"};

    public PrinterConnectionFactory() {
        /** Create the meta data for this implementation.
        */
        initializeMeta();
    }

    /**
     * Construct the ConnectionFactory for a connection manager and a managed connection factory.
     */
    PrinterConnectionFactory(ConnectionManager cm,AbstractManagedConnectionFactory mcf) {
        super(cm,mcf);

        /** Create the meta data for this implementation.
        */
        initializeMeta();
    }

    /**
     * Returns the record factory of this connection factory.
     *
     * @return The PrinterRecordFactory of this connection factory.
     *
     * @see RecordFactory
     */
    public RecordFactory getRecordFactory() throws ResourceException {
        return srf;
    }

    public Connection getConnection() throws ResourceException {
        return super.getConnection();
    }

    public Connection getConnection(ConnectionSpec connSpec)
    throws ResourceException {
        return super.getConnection(connSpec);
    }

     /** Initialize the resource adapter meta data.
     */
    void initializeMeta() {
        ramd = new ResourceAdapterMetaDataImpl();
        ramd.setAdapterName(adapterName);
        ramd.setAdapterShortDescription(adapterShortDescription);
        ramd.setAdapterVersion(adapterVersion);
        ramd.setSpecVersion(specVersion);
        ramd.setInteractionSpecsSupported(interactionSpec);
    }
}

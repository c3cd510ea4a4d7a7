/*
 * Connection factory for the SNA adapter. Each constructor fills a fresh resource adapter metadata
 * object from the static constants below, getRecordFactory hands out the record factory built when
 * the instance is created, and both getConnection forms pass the request unchanged to
 * AbstractConnectionFactory.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.ConnectionManager;

public class SnaConnectionFactory
   extends AbstractConnectionFactory
   {
   /**
    * Field initializers run after the superclass constructor returns, so mcf has already been set
    * when this cast-based factory is built; mcf must be an SnaManagedConnectionFactory at that
    * point.
    */
   transient MessageRecordFactory
                     srf = new SnaMessageRecordFactory(mcf);

   static final String
                     adapterName = "SNA adapter";
   static final String
                     adapterShortDescription = "SNA Transaction Adapter";
   static final String
                     adapterVersion = "0.9";
   static final String
                     specVersion = "1.0";
   static final String[]
                     interactionSpec =
                        {"zenvizo.connector.cci.SynchroInteractionSpec"};

      public SnaConnectionFactory()
         {
         super();
         // Both constructors call initializeMeta, so ramd is populated however the factory was
         // created.
         initializeMeta();
         }

      SnaConnectionFactory(ConnectionManager mgr, AbstractManagedConnectionFactory cf)
         {
         super(mgr, cf);
         initializeMeta();
         }

      void initializeMeta()
         {
         ramd = new ResourceAdapterMetaDataImpl();

         ramd.setAdapterName(adapterName);
         ramd.setAdapterShortDescription(adapterShortDescription);
         ramd.setAdapterVersion(adapterVersion);
         ramd.setSpecVersion(specVersion);
         ramd.setInteractionSpecsSupported(interactionSpec);
         }

      public RecordFactory getRecordFactory()
         throws ResourceException
         {
         // The field is transient, so after deserialization it is null and a plain
         // MessageRecordFactory is built here instead of the SNA subtype.
         if ( srf != null ) return srf;
         srf = new MessageRecordFactory(mcf);
         return srf;
         }

      public Connection getConnection()
         throws ResourceException
         {
         return super.getConnection();
         }

      public Connection getConnection(ConnectionSpec cs)
         throws ResourceException
         {
         return super.getConnection(cs);
         }
   }

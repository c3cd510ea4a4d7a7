/*
 * Connection factory for the message-oriented adapter. Each constructor fills a fresh resource
 * adapter metadata object from the static constants, naming SynchroInteractionSpec as the only
 * interaction spec; getRecordFactory hands out a MessageRecordFactory built for the managed
 * connection factory, and both getConnection forms pass the request unchanged to
 * AbstractConnectionFactory.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.ConnectionManager;

public class SocketConnectionFactory
   extends AbstractConnectionFactory
   {
   /**
    *   non-serializable
    */
   transient MessageRecordFactory
                     srf = new MessageRecordFactory(mcf);

   static final String
                     adapterName = "Message adapter";
   static final String
                     adapterShortDescription = "Message Oriented Applications Adapter";
   static final String
                     adapterVersion = "0.9";
   static final String
                     specVersion = "1.0";
   static final String[]
                     interactionSpec =
                                       {
                                         "zenvizo.connector.cci.SynchroInteractionSpec",
                                       };

      public SocketConnectionFactory()
         {
         super();
         // Both constructors call initializeMeta, so ramd is set whichever constructor is used.
         initializeMeta();
         }

      SocketConnectionFactory(ConnectionManager mgr, AbstractManagedConnectionFactory cf)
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
         // After deserialization the transient field is null, so a new MessageRecordFactory is
         // built on first use and reused afterwards.
         if ( srf != null ) return srf;
         srf = new MessageRecordFactory(mcf);
         return srf;
         }

      public Connection getConnection()
         throws ResourceException
         {
         // No adapter-specific handling; the superclass obtains the connection.
         return super.getConnection();
         }

      public Connection getConnection(ConnectionSpec cs)
         throws ResourceException
         {
         return super.getConnection(cs);
         }
   }

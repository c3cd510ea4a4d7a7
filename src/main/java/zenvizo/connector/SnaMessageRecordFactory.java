/*
 * Record factory for the SNA adapter that copies the message manager and key from an
 * SnaManagedConnectionFactory when constructed; record creation is passed unchanged to
 * MessageRecordFactory.
 */
package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;

public class SnaMessageRecordFactory
   extends MessageRecordFactory
   {

      SnaMessageRecordFactory(AbstractManagedConnectionFactory mcf)
         {
         super();
         // Copied once, so the manager must already be loaded; createConnectionFactory calls
         // loadDataManager before building the connection factory that creates this.
         messageManager = ((SnaManagedConnectionFactory) mcf).messageManager;
         key = ((SnaManagedConnectionFactory) mcf).getKey();
         }

      public IndexedRecord createIndexedRecord(String name)
         throws ResourceException
         {
         return super.createIndexedRecord(name);
         }

      public MappedRecord createMappedRecord(String s)
         throws ResourceException
         {
         return super.createMappedRecord(s);
         }
   }

/*
 * Upgrades message qualifiers read from or written to a directory-backed FSManagerRepository so
 * that their records become DomRecordImpl instances, converting them through Updater and writing
 * the converted form back to storage. readMessageQualifier, readMQ and writeMQ share one pattern:
 * detect a non-Dom record, convert it, call beforeSerialization, write through the superclass,
 * then call afterSerialization. During bulk reads, failures are added to the inherited errors list
 * and the entry is dropped, while single reads and writes rethrow them as
 * ResourceAllocationException. getResolved hands out an emptied copy of a stored record, and the
 * remaining DomDataEngineManager methods return null or 0 or do nothing.
 */
package zenvizo.record;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Record;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.data.FSManagerRepository;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.server.system.data.ByteArray;
import zenvizo.server.system.data.DomDataEngineManager;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

/**
 * DomFsManagerRepository extends FSManagerRepository with the
 * ability to update records to DomRecords.
 */
public class DomFsManagerRepository extends FSManagerRepository implements DomDataEngineManager
{

	/**
	 * The directory goes unchanged to the superclass, which owns the file-system layout; no record
	 * is converted until a read or write happens.
	 */
	public DomFsManagerRepository( String directory )
	{
		super( directory );
	}

	/**
	 * Read a list of messages for the given key.
	 */
	public Map readMessageQualifier( String key ) throws ResourceAllocationException
	{
		// The superclass result maps each qualifier key to a List of MessageQualifier objects; it
		// is edited in place and returned, so callers see converted records and none of the ones
		// that failed.
		Map qualifiers = super.readMessageQualifier( key );

		// update if not DomRecord
		Iterator it = qualifiers.keySet( ).iterator( );
		while( it.hasNext( ) )
		{
			// From here on the parameter key holds the key of the current map entry, so the
			// rewrite target and error text use that entry's key rather than the one requested.
			key = (String) it.next( );

			List list = (List) qualifiers.get( key );
			// A ListIterator lets entries be replaced with set or dropped with remove during the
			// loop without a ConcurrentModificationException.
			ListIterator lit = list.listIterator( );
			while( lit.hasNext( ) )
			{
				MessageQualifier mq = (MessageQualifier) lit.next( );

				// if not DomRecord, update
				Record rec = mq.getRecord( );
				// Records that are already DomRecordImpl are left alone, so a second read of the
				// same data does no conversion and no write.
				if( !(rec instanceof DomRecordImpl) )
				{
					String name = rec.getRecordName( );
					try
					{
						System.err.println( "UPDATING:" + name + " " + key + " " + mq.getRecord( ).getClass( ) );

						// update it
						mq = Updater.update( mq, key );
						// The converted qualifier replaces the old one in the list before the
						// resource check and write, so if either of those throws, the remove in
						// the catch block drops this converted element.
						lit.set( mq );

						// check resources have been doc/mapped
						checkResources( mq.getRecord( ), key );

						// reserialize
						DomRecordImpl domr = (DomRecordImpl) mq.getRecord( );
						domr.beforeSerialization( );
						// This goes straight to the superclass writer into the inherited
						// repository path, because this class's writeMQ would call
						// beforeSerialization and afterSerialization a second time around the same
						// write.
						super.writeMQ( repository, key, name, mq );
						domr.afterSerialization( );
						System.err.println( "WROTE:" + name + " " + key + " " + mq.getRecord( ).getClass( ) );

					}
					catch( Exception x )
					{
						// update failed, then remove record from the list
						x.printStackTrace( );
						// A qualifier whose conversion, resource check or rewrite fails is removed
						// from the returned list, and the loop carries on with the remaining
						// qualifiers.
						lit.remove( );

						// notify of failure
						StringBuffer sb = new StringBuffer( key );
						// The message has the form key/name : exception; for example, key orders,
						// name Invoice and an IOException saying disk full give orders/Invoice :
						// java.io.IOException: disk full.
						sb.append( '/' ).append( name ).append( " : " );
						sb.append( x.toString( ) );
						errors.add( sb.toString( ) );

						System.err.println( "DBManagerRepository error from " + key + "/" + name + ":"
								+ x.toString( ) );
					}
				}
			}
		}
		return qualifiers;
	}

	/**
	 * Check resources have been doc/mapped
	 */
	protected void checkResources( Object rec, String qualifierKey )
	{
		// rf is set only for a DomRecordImpl whose metadata property recognizeFields is exactly
		// the string true; for any other object rf stays false and key stays null, so nothing is
		// registered.
		boolean rf = false;
		String key = null;
		if( rec instanceof DomRecordImpl )
		{
			String rfp = ( (DomRecordImpl) rec ).getMetaData( ).getProperty( "recognizeFields" );
			if( "true".equals( rfp ) )
			{
				rf = true;
			}
			key = ( (DomRecordImpl) rec ).getMetaData( ).getKey( );
		}

		// register the metadata key as a resource when fields are recognized and it differs from the qualifier key
		if( rf && key != null && !qualifierKey.equals( key ) )
		{
			// The resources map is inherited, and an existing entry is kept, so repeated reads add
			// each metadata key once. Example: qualifier key a with metadata key b registers b
			// mapped to b, while a metadata key of a registers nothing.
			if( resources.get( key ) == null )
			{
				resources.put( key, key );
			}
			return;
		}
	}

	/**
	 * Overriden to update the record to a DomRecord
	 */
	public MessageQualifier readMQ( Object path, String key, String name ) throws ResourceAllocationException
	{
		// If the stored record is not yet a DomRecordImpl, it is converted and written back under
		// the same path, key and name, so the next read of it skips conversion.
		MessageQualifier mq = super.readMQ( path, key, name );
		if( !(mq.getRecord( ) instanceof DomRecordImpl) )
		{
			// update the record
			try
			{
				System.err.println( "Update:" + path + " " + key + " " + name );
				mq = Updater.update( mq, key );
			}
			catch( Exception x )
			{
				// A conversion failure of any kind surfaces as ResourceAllocationException with
				// the original exception as its cause; in that case nothing is rewritten and no
				// qualifier is returned.
				ResourceAllocationException rax = new ResourceAllocationException( x.toString( ) );
				rax.initCause( x );
				throw rax;
			}

			// reserialize
			DomRecordImpl domr = (DomRecordImpl) mq.getRecord( );
			domr.beforeSerialization( );
			// As in readMessageQualifier, the superclass writer is called directly to avoid a
			// nested beforeSerialization and afterSerialization pair.
			super.writeMQ( path, key, name, mq );
			domr.afterSerialization( );
		}
		return mq;
	}

	/**
	 * Overriden to update the record to a DomRecord
	 */
	public void writeMQ( Object path, String key, String name, MessageQualifier mq )
			throws ResourceAllocationException
	{
		// Each write stores a DomRecordImpl: a plain record is converted first, and the cast below
		// relies on Updater.update having produced one.
		if( !(mq.getRecord( ) instanceof DomRecordImpl) )
		{
			// update the record
			try
			{
				mq = Updater.update( mq, key );
				System.err.println( "Update:" + path + " " + key + " " + name );
			}
			catch( Exception x )
			{
				ResourceAllocationException rax = new ResourceAllocationException( x.toString( ) );
				rax.initCause( x );
				throw rax;
			}
		}
		// The superclass write runs between beforeSerialization and afterSerialization, the same
		// order that both read paths use.
		DomRecordImpl dom = (DomRecordImpl) mq.getRecord( );
		dom.beforeSerialization( );
		super.writeMQ( path, key, name, mq );
		dom.afterSerialization( );
	}

	/**
	 * Get current version mq containing resolvedRecord
	 */
	public Object getResolved( String key, String name ) throws RemoteException, ResourceException
	{
		// The qualifier and its record are each cloned before createEmptyDocument runs, so the
		// emptied record is a separate object from the one super.get returned; the stored record
		// must be a DomIndexedRecordImpl, or the cast throws ClassCastException.
		MessageQualifier mq = (MessageQualifier) super.get( key, name );
		mq = (MessageQualifier) mq.clone( );
		DomIndexedRecordImpl rec = (DomIndexedRecordImpl) mq.getRecord( );
		mq.setRecord( (DomIndexedRecordImpl) rec.clone( ) );

		// Updater has a method to remove values
		Updater.createEmptyDocument( mq.getRecord( ), true );

		return mq;
	}

	// UNIMPLEMENTED METHODS

	/**
	 * Unimplemented method.
	 */
	public Object getUnresolved( String key, String name ) throws RemoteException, ResourceException
	{
		// Callers get null here, as they do from every lookup method below, and must check for it.
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public void put( String[] key, String[] name, MessageQualifier[] obj ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public int countTransformers( ) throws RemoteException, ResourceException
	{
		// Reports zero whatever has been passed to putTransformer, since that method stores
		// nothing.
		return 0;
	}

	/**
	 * Unimplemented method.
	 */
	public void putTransformer( String key, String name, TransformerDefinition td ) throws RemoteException,
			ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public void putTransformer( String path, TransformerDefinition td ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public TransformerDefinition getTransformer( String key, String name ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public TransformerDefinition getTransformer( String path ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public void setEnableTransformer( String key, String name, boolean enable ) throws RemoteException,
			ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public void removeTransformer( String key, String name ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public void removeTransformerKey( String key ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public Map listTransformerKeys( ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public Map listTransformer( String key ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public void putMapplet( String category, String key, String name, MappletDefinition td ) throws RemoteException,
			ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public void putMapplet( String path, MappletDefinition td ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public MappletDefinition getMapplet( String category, String key, String name ) throws RemoteException,
			ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public MappletDefinition getMapplet( String path ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public void setEnableMapplet( String category, String key, String name, boolean enable ) throws RemoteException,
			ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public void removeMapplet( String category, String key, String name ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public void removeMappletKey( String category, String key ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public Map listMappletCategories( ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public int countMapplets( String category ) throws RemoteException, ResourceException
	{
		// Returns zero for any category, including null.
		return 0;
	}

	/**
	 * Unimplemented method.
	 */
	public Map listMappletKeys( String category ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public Map listMapplets( String category, String key ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public String[] listLists( ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public String[] getList( String key ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public void removeList( String key ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public void putList( String key, String[] list ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public String[] listMappletMappings( ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public Object[] getMappletMapping( String key ) throws RemoteException, ResourceException
	{
		return null;
	}

	/**
	 * Unimplemented method.
	 */
	public void removeMappletMapping( String key ) throws RemoteException, ResourceException
	{
	}

	/**
	 * Unimplemented method.
	 */
	public void putMappletMapping( String key, String[] input, String[] output ) throws RemoteException,
			ResourceException
	{
	}

	/**
	 * The ten byte arrays are accepted and discarded; nothing reaches the superclass storage.
	 */
	public void putAsBytes( String key, String name, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4,
			byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9, byte[] bytes10 )
			throws RemoteException, ResourceException
	{
	}

	public void putAsBytes( String[] key, String[] name, byte[] bytes1, byte[] bytes2, byte[] bytes3, byte[] bytes4,
			byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9, byte[] bytes10 )
			throws RemoteException, ResourceException
	{
	}

	public ByteArray getAsBytes( String key, String name ) throws RemoteException, ResourceException
	{
		return null;
	}

	public Object[] listKeysAsArray( ) throws RemoteException, ResourceException
	{
		return null;
	}

	public Object[] listAsArray( String key ) throws RemoteException, ResourceException
	{
		return null;
	}

	public void putFixedValuesAsBytes( String key, String name, byte[] bytes1, byte[] bytes2, byte[] bytes3,
			byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9, byte[] bytes10 )
			throws RemoteException, ResourceException
	{
	}

	public void removeFixedValuesAsBytes( String key, String name, byte[] bytes1, byte[] bytes2, byte[] bytes3,
			byte[] bytes4, byte[] bytes5, byte[] bytes6, byte[] bytes7, byte[] bytes8, byte[] bytes9, byte[] bytes10 )
			throws RemoteException, ResourceException
	{
	}

	/**
	 * Unlike getResolved, this byte form returns null rather than an emptied copy of the record.
	 */
	public ByteArray getResolvedAsBytes( String key, String name ) throws RemoteException, ResourceException
	{
		return null;
	}

	public void putTransformerAsBytes( String key, String name, byte[] input, byte[] output, byte[] input_content,
			byte[] output_content, byte[] definition, byte[] comment, byte[] oid, byte[] description,
			byte[] organisation, byte[] bytes10 ) throws RemoteException, ResourceException
	{
	}

	public void putTransformerAsBytes( String path, byte[] input, byte[] output, byte[] input_content,
			byte[] output_content, byte[] definition, byte[] comment, byte[] oid, byte[] description,
			byte[] organisation, byte[] bytes10 ) throws RemoteException, ResourceException
	{
	}

	public ByteArray getTransformerAsBytes( String key, String name ) throws RemoteException, ResourceException
	{
		return null;
	}

	public ByteArray getTransformerAsBytes( String path ) throws RemoteException, ResourceException
	{
		return null;
	}

	public Object[] listTransformerKeysAsArray( ) throws RemoteException, ResourceException
	{
		return null;
	}

	public Object[] listTransformerAsArray( String key ) throws RemoteException, ResourceException
	{
		return null;
	}

	public void putMappletAsBytes( String category, String key, String name, byte[] input, byte[] output,
			byte[] input_content, byte[] output_content, byte[] definition, byte[] comment, byte[] oid,
			byte[] description, byte[] organisation, byte[] bytes10 ) throws RemoteException, ResourceException
	{
	}

	public void putMappletAsBytes( String path, byte[] input, byte[] output, byte[] input_content,
			byte[] output_content, byte[] definition, byte[] comment, byte[] oid, byte[] description,
			byte[] organisation, byte[] bytes10 ) throws RemoteException, ResourceException
	{
	}

	public ByteArray getMappletAsBytes( String category, String key, String name ) throws RemoteException,
			ResourceException
	{
		return null;
	}

	public ByteArray getMappletAsBytes( String path ) throws RemoteException, ResourceException
	{
		return null;
	}

	public Object[] listMappletCategoriesAsArray( ) throws RemoteException, ResourceException
	{
		return null;
	}

	public Object[] listMappletKeysAsArray( String category ) throws RemoteException, ResourceException
	{
		return null;
	}

	public Object[] listMappletsAsArray( String category, String key ) throws RemoteException, ResourceException
	{
		// Returns null like the other array listings, so code that iterates over the result needs
		// a null check first.
		return null;
	}
}

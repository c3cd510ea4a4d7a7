package zenvizo.connector.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.ConnectionInfo;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.Serialization;

/**
 * This facility manage the Repository to store and get MessageQualifier.
 * The repository is a FileSystem organised as follows:
 *
 * <br> /path/<i>key</i>/<i>messageQualifier</i>.ser
 *
 */
public class FSManagerRepository extends AbstractManagerRepository {
	private ConnectionInfo conInfo;

	public
	FSManagerRepository(String repository)
	{
		this.repository	= repository.replace('/', File.separatorChar);
		if( !this.repository.endsWith(File.separator) ) this.repository	+= File.separator;
		dmpName						= this.repository+"dataManager.properties";
	}



	/**
	 * Read the properties of the repository.
	 *
	 * @param keyName the query key.
	 * @return the properties, null if no repository is set.
	 * @throws ResourceAllocationException
	 */
	@Override
	public Map readMessageQualifier(String keyName) throws ResourceAllocationException {
		queryKey	= keyName;

		if( debug && debugWriter!=null )
		{
			debugWriter.println("FSManagerRepository.readMessageQualifier("+queryKey+")");
		}

		long t	= System.currentTimeMillis();
		Map m	= null;

		if( repository==null ) return m;

		m	= readProperties(repository);

		if( debug && debugWriter!=null )
		{
			debugWriter.println("FSManagerRepository load in "+(System.currentTimeMillis()-t)+" ms.");
		}

		return m;
	}



	/**
	 * Load a serialized MessageQualifier as a resource.
	 *
	 * @param thepath
	 * @param key
	 * @param mqName
	 * @return the MessageQualifier.
	 * @throws ResourceAllocationException
	 */
	@Override
	public
	MessageQualifier readMQ(Object thepath, String key, String mqName)
	throws ResourceAllocationException
	{
		if( classLoader==null ) classLoader	= getClass().getClassLoader();

		String fileName	= thepath+key+File.separatorChar+mqName+".ser";

		if( key!=null && key.length()>0 )
		{
			if( ((String)thepath).endsWith("/") ) thepath	= (String)thepath+key;
			else thepath	= (String)thepath+'/'+key;
		}

		if( debug && debugWriter!=null )
		{
			debugWriter.println("\t\treadMQ '"+fileName+"'");
		}

		try
		{
			byte[] buff	= FileContent.getResourceContent( (String)thepath, mqName+".ser", classLoader);
			MessageQualifier mq
						= (MessageQualifier)
							(new ObjectInputStream( new ByteArrayInputStream(buff)) ).readObject();
			return mq;
		}
		catch(Exception e)
		{
			ResourceAllocationException rax
						= new ResourceAllocationException("Error while loading "+key+"."+mqName+" from "+thepath+": "+e.toString());
			rax.setLinkedException(e);
			throw rax;
		}
	}



	/**
	 * Write a MessageQualifier in the repository.
	 *
	 * @param key
	 * @param name
	 * @param mq
	 * @throws ResourceAllocationException
	 */
	@Override
	public void writeMQ(String key, String name, MessageQualifier mq) throws ResourceAllocationException {
		writeMQ(repository, key, name, mq);
	}



	/**
	 * Serialize a MessageQualifier to path/key/mqName.ser.
	 *
	 * @param thepath
	 * @param key
	 * @param mqName
	 * @param mq
	 * @throws ResourceAllocationException
	 */
	@Override
	public
	void writeMQ(Object thepath, String key, String mqName, MessageQualifier mq)
	throws ResourceAllocationException
	{
		StringBuffer sb	= new StringBuffer( (String)thepath );

		if( !((String)thepath).endsWith(File.separator) )
		{
			sb.append(File.separator);
		}

		sb.append(key);
		File dir	= new File(sb.toString());
		dir.mkdirs();

		sb.append(File.separator).append(mqName).append(".ser");

		try {
			Serialization.writeObject(mq, sb.toString());
		}
		catch(Exception e) {
			throw new ResourceAllocationException(e.getMessage());
		}
	}



	/**
	 * Store a MessageQualifier and write it in the repository.
	 *
	 * @param key
	 * @param sub
	 * @param obj
	 * @throws ResourceException
	 */
	@Override
	public
	void put(String key, String sub, Object obj)
	throws ResourceException
	{
		super.put(key, sub, obj);
		if( obj!=null )
			writeMQ(repository, key, sub, (MessageQualifier) obj);
	}



	/**
	 * get a MessageQualifier.
	 * @param key the name of the MessageQualifier set.
	 * @param sub the name of the MessageQualifier to get.
	 * @return the MessageQualifier.
	 * @throws ResourceException if it can't be loaded.
	 */
	@Override
	public
	Object get(String key, String sub)
	throws ResourceException
	{
		return readMQ(repository, key, sub);
	}



	/**
	 * Remove a MessageQualifier in the repository.
	 * @param key the name of the MessageQualifier set.
	 * @param sub the name of the MessageQualifier to remove.
	 * @throws ResourceException
	 */
	public
	void remove(String key, String sub)
	throws ResourceException
	{
		System.err.println("FSManagerRepository.remove");

		super.removeProp(key, sub);

		String fileName	= repository+key+File.separator+sub+".ser";

		try
		{
			File fp	= new File(fileName);
			if( !fp.delete() )
			{
				throw new ResourceException(fileName+": can't delete file");
			}
		}
		catch(Exception e)
		{
			throw new ResourceException(fileName+": "+e.getMessage());
		}
	}



	/**
	 * Remove a Directory in the repository.
	 * @param key the name of the Directory set.
	 * @throws ResourceException
	 */
	@Override
	public
	void removeKey(String key)
	throws ResourceException
	{
		super.removeKey(key);

		String dir	= repository+key;

		try
		{
			FileUtility.RemoveDirectory(new File(dir), true, true);
		}
		catch(Exception e)
		{
			throw new ResourceException(dir+": "+e.getMessage());
		}
	}



	/**
	 * listKeys
	 * @return Map
	 * @throws ResourceException
	 */
	public
	Map listKeys()
	throws ResourceException
	{
		File dir	= new File(repository);

		if( !dir.exists() )
		{
			throw new ResourceAllocationException("directory "+repository+" does not exists");
		}

		if( !dir.isDirectory() )
		{
			throw new ResourceAllocationException(repository+" is not a directory");
		}

		String[] keys	= dir.list();
		TreeMap	map		= new TreeMap();

		for( int i=0 ; keys!=null && i<keys.length ; i++ )
		{
			File child	= new File(repository+keys[i]);

			if( child.isDirectory() )
			{
				map.put(keys[i], new Boolean(false));
			}
		}

		checkKeys(map);

		return map;
	}



	/**
	 * list
	 * @param key
	 * @return Map
	 * @throws ResourceException
	 */
	public
	Map list(String key)
	throws ResourceException
	{
		String directory	= repository+key;
		File dir			= new File(directory);

		if( !dir.exists() )
		{
			throw new ResourceAllocationException("directory "+directory+" does not exists");
		}

		if( !dir.isDirectory() )
		{
			throw new ResourceAllocationException(directory+" is not a directory");
		}

		String[] mqs	= dir.list();
		TreeMap	map		= new TreeMap();

		for( int i=0 ; mqs!=null && i<mqs.length ; i++ )
		{
			if( mqs[i].endsWith(".ser") )
			{
				mqs[i]	= mqs[i].substring(0, mqs[i].length()-4);
			}

			map.put( mqs[i], new Boolean(false) );
		}

		checkMQ(key, map);

		return map;
	}



	/**
	 * Read the message iterator from key/message.properties.
	 *
	 * @param key
	 * @return the iterator, null on error.
	 * @throws ResourceException
	 */
	@Override
	public String getMessageIterator(String key) throws ResourceException {
		try {
			String directory	= repository+key;
			Properties props	= new Properties();
			props.load(new FileInputStream(new File(directory, "message.properties")));

			return props.getProperty( "iterator" );
		}
		catch(Exception e) {
		}
		return null;
	}



	/**
	 * Write the message iterator to key/message.properties.
	 *
	 * @param key
	 * @param iterator
	 * @throws ResourceException
	 */
	@Override
	public
	void setMessageIterator(String key, String iterator)
	throws ResourceException
	{
		try {
			String directory	= repository+key;
			Properties props	= new Properties();
			File fp				= new File(directory, "message.properties");
			if( !fp.exists() ) fp.createNewFile();

			props.load(new FileInputStream(fp));
			props.put( "iterator", iterator );
			props.store(new FileOutputStream(fp), "Message Iterator / Writer definition");
		}
		catch(Exception e) {
			throw new ResourceException(e.getMessage());
		}
	}



	/**
	 * Read the message writer from key/message.properties.
	 *
	 * @param key
	 * @return the writer, null on error.
	 * @throws ResourceException
	 */
	@Override
	public
	String getMessageWriter(String key)
	throws ResourceException
	{
		try {
			String directory	= repository+key;
			Properties props	= new Properties();
			props.load(new FileInputStream(new File(directory, "message.properties")));

			return props.getProperty( "writer" );
		}
		catch(Exception e) {
		}
		return null;
	}



	/**
	 * Write the message writer to key/message.properties.
	 *
	 * @param key
	 * @param writer
	 * @throws ResourceException
	 */
	@Override
	public
	void setMessageWriter(String key, String writer)
	throws ResourceException
	{
		try {
			String directory	= repository+key;
			Properties props	= new Properties();
			File fp				= new File(directory, "message.properties");
			if( !fp.exists() ) fp.createNewFile();

			props.load(new FileInputStream(fp));
			props.put( "writer", writer );
			props.store(new FileOutputStream(fp), "Message Iterator / Writer definition");
		}
		catch(Exception e) {
			throw new ResourceException(e.getMessage());
		}
	}


}

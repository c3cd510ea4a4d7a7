/*
 * Declares a store that returns maps from readMessageQualifier, all at once or for one name, keeps
 * iterator and writer strings under string keys through paired get and set methods, and exposes a
 * list through getErrors.
 */
package zenvizo.connector.data;

import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAllocationException;

/**
 * Repository of MessageQualifier sets.
 */
public interface ManagerRepository {


	public
	Map readMessageQualifier()
	throws ResourceAllocationException;



	public
	Map readMessageQualifier(String name)
	throws ResourceAllocationException;



	public
	String getMessageIterator( String key)
	throws ResourceException;



	public
	void setMessageIterator( String key, String iterator)
	throws ResourceException;



	public
	String getMessageWriter( String key )
	throws ResourceException;



	public
	void setMessageWriter( String key, String writer )
	throws ResourceException;



	public
	List getErrors();


}

package zenvizo.manager;

import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

/**
 * Resources held by a container: connectors, resources,
 * transactions and locks.
 */
public interface ContainerResources {

  /**
   * Adds a connector that is known to have been initialized.
   * @param connector Connector
   * @param pool Pool of this connector.
   */
  public void addConnector(Object connector, AbstractPool pool);

  /**
   * Removes a connector known to have been terminated.
   * @param connector Connector
   * @param max Maximum cap of this connector class.
   */
  public void removeConnector(Object connector, int max);

  /**
   * Adds a non XA resource to this container. Container must
   * close it when needed.
   * @param resource The resource
   */
  public void addResource(Object resource);

  /**
   * Adds a XA resource to this container. Container must
   * unbind it automatically.
   * @param resource The XAResource
   */
  public void addXAResource(Object resource);

  /**
   * Adds a local ejb context to this container. Container is notified
   * when it expires.
   * @param bean The EJBContext
   */
  public void addLocalEjb(Object bean);

  /**
   * Adds a Local Transaction to this container. Container is notified
   * when it terminates.
   * @param resource The LocalTransaction
   * @param connection The managed connection attached to the transaction
   */
  public void addLocalTransaction(LocalTransaction resource, Object connection)
      throws ResourceException;

  /**
   * Adds a lock to this container. Container is notified
   * when it released.
   * @param lock The lock.
   */
  public void addLock(Object lock);

  /**
   * Make a sweep to release all locks.
   */
  public void releaseResources();

  /**
   * Retrieve collection of connectors managed
   * by the receiver.
   *
   * @return Connectors managed by the recevier
   */
  public Iterator connectors();

  /**
   * Retrieve resources managed by the receiver.
   *
   * @return External resource connected to the recevier
   */
  public Iterator resources();

/**
 * Gets the EnterpriseApplication associated with this
 * application or this bean.
 *
 * @return EnterpriseApplication
 */
 public Object getEnterpriseApplication();

/**
 * Used by object bases in special cases where it is
 * impossible to be attached to a particular specification
 * object base.
 *
 */
 public String getObjectBaseHandler ();

}

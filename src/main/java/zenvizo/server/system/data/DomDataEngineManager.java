/*
 * Extends the remote repository of the data engine with writes: arrays of records by key and name,
 * transformers, mapplets, lists and mapplet mappings. Each call may fail remotely or in the
 * repository.
 */
package zenvizo.server.system.data;

import java.rmi.RemoteException;

import javax.resource.ResourceException;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.transform.MappletDefinition;
import zenvizo.transform.TransformerDefinition;

/**
 * The remote interface of the repository of DOM records, transformers and mapplets.
 */
public interface DomDataEngineManager extends DataEngineManager
{
  public void put(String[] key, String[] name, MessageQualifier[] obj)
    throws RemoteException, ResourceException;

  public void putTransformer(String key, String name, TransformerDefinition td)
    throws RemoteException, ResourceException;

  /**
   * Unlike the other writes, a mapplet is filed under a category as well as a key and name.
   */
  public void putMapplet(String category, String key, String name, MappletDefinition md)
    throws RemoteException, ResourceException;

  public void putList(String key, String[] list)
    throws RemoteException, ResourceException;

  public void putMappletMapping(String key, String[] input, String[] output)
    throws RemoteException, ResourceException;
}

/*
 * Plain serializable bean holding the container-transaction and method-permission entries of an
 * assembly descriptor; its getters and setters store and return the arrays as given, null where
 * none was set.
 */
package zenvizo.server.deploy;

/**
 * The <assembly-descriptor> element of the descriptors.
 */
public class AssemblyDescriptor implements java.io.Serializable
{
  ContainerTransaction[] containerTransaction;
  MethodPermission[] methodPermission;

  public void setContainerTransaction(ContainerTransaction[] containerTransaction) { this.containerTransaction = containerTransaction; }
  public ContainerTransaction[] getContainerTransaction() { return containerTransaction; }
  public void setMethodPermission(MethodPermission[] methodPermission) { this.methodPermission = methodPermission; }
  public MethodPermission[] getMethodPermission() { return methodPermission; }
}

/*
 * Holds the runtime settings of one message-driven bean: connection factory, destination and
 * resource adapter names, an instance limit, a ResourcePrincipal, activation config properties,
 * environment entries and the same four reference arrays as RtEjb. ejbName and jndiName name the
 * bean as they do in RtEjb.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.server.deploy.EnvEntry;

/**
 * The <rt-message-driven> element of the descriptors.
 */
public class RtMessageDriven implements java.io.Serializable
{
  /**
   * The three strings are independent fields, and nothing here requires that any one of them is
   * set or that they agree with each other.
   */
  String connectionFactory;
  String destination;
  String resourceAdapter;
  /**
   * Reads 0 until set, and no range is enforced here.
   */
  int maxInstances;
  EnvEntry[] envEntry;
  /**
   * A single ResourcePrincipal rather than an array, so only one user and password pair can be
   * attached; it stays null when absent.
   */
  ResourcePrincipal resourcePrincipal;
  ActivationConfigProperty[] activationConfigProperty;
  /**
   * The reference arrays are kept as passed and stay null until set.
   */
  RtEjbRef[] rtEjbRef;
  RtResourceRef[] rtResourceRef;
  RtResourceEnvRef[] rtResourceEnvRef;
  RtServiceRef[] rtServiceRef;
  String ejbName;
  String jndiName;

  public void setConnectionFactory(String connectionFactory) { this.connectionFactory = connectionFactory; }
  public String getConnectionFactory() { return connectionFactory; }
  public void setDestination(String destination) { this.destination = destination; }
  public String getDestination() { return destination; }
  public void setResourceAdapter(String resourceAdapter) { this.resourceAdapter = resourceAdapter; }
  public String getResourceAdapter() { return resourceAdapter; }
  public void setMaxInstances(int maxInstances) { this.maxInstances = maxInstances; }
  public int getMaxInstances() { return maxInstances; }
  public void setEnvEntry(EnvEntry[] envEntry) { this.envEntry = envEntry; }
  public EnvEntry[] getEnvEntry() { return envEntry; }
  public void setResourcePrincipal(ResourcePrincipal resourcePrincipal) { this.resourcePrincipal = resourcePrincipal; }
  public ResourcePrincipal getResourcePrincipal() { return resourcePrincipal; }
  public void setActivationConfigProperty(ActivationConfigProperty[] activationConfigProperty) { this.activationConfigProperty = activationConfigProperty; }
  public ActivationConfigProperty[] getActivationConfigProperty() { return activationConfigProperty; }
  public void setRtEjbRef(RtEjbRef[] rtEjbRef) { this.rtEjbRef = rtEjbRef; }
  public RtEjbRef[] getRtEjbRef() { return rtEjbRef; }
  public void setRtResourceRef(RtResourceRef[] rtResourceRef) { this.rtResourceRef = rtResourceRef; }
  public RtResourceRef[] getRtResourceRef() { return rtResourceRef; }
  public void setRtResourceEnvRef(RtResourceEnvRef[] rtResourceEnvRef) { this.rtResourceEnvRef = rtResourceEnvRef; }
  public RtResourceEnvRef[] getRtResourceEnvRef() { return rtResourceEnvRef; }
  public void setRtServiceRef(RtServiceRef[] rtServiceRef) { this.rtServiceRef = rtServiceRef; }
  public RtServiceRef[] getRtServiceRef() { return rtServiceRef; }
  public void setEjbName(String ejbName) { this.ejbName = ejbName; }
  public String getEjbName() { return ejbName; }
  public void setJndiName(String jndiName) { this.jndiName = jndiName; }
  public String getJndiName() { return jndiName; }
}

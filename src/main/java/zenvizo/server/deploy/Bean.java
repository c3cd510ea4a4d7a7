/*
 * Serializable base bean for the fields that session and entity beans share: names, class names,
 * transaction type and the arrays of references and environment entries. Every accessor stores or
 * returns its field directly, so arrays are shared with the caller, and getName gives the ejb-name
 * as the bean's identity.
 */
package zenvizo.server.deploy;

/**
 * What the session and entity beans of ejb-jar.xml have in common.
 */
public class Bean implements java.io.Serializable
{
  String description;
  String displayName;
  /**
   * Key by which EjbJar.getEjb finds this bean; getName returns the same value.
   */
  String ejbName;
  String home;
  String remote;
  String ejbClass;
  String transactionType;
  /**
   * Each reference array stays null when none was set, so callers must test for null before
   * looping.
   */
  EjbRef[] ejbRef;
  EnvEntry[] envEntry;
  ResourceRef[] resourceRef;
  ResourceEnvRef[] resourceEnvRef;
  ServiceRef[] serviceRef;

  public void setDescription(String description) { this.description = description; }
  public String getDescription() { return description; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDisplayName() { return displayName; }
  public void setEjbName(String ejbName) { this.ejbName = ejbName; }
  public String getEjbName() { return ejbName; }
  public void setHome(String home) { this.home = home; }
  public String getHome() { return home; }
  public void setRemote(String remote) { this.remote = remote; }
  public String getRemote() { return remote; }
  public void setEjbClass(String ejbClass) { this.ejbClass = ejbClass; }
  public String getEjbClass() { return ejbClass; }
  public void setTransactionType(String transactionType) { this.transactionType = transactionType; }
  public String getTransactionType() { return transactionType; }
  public void setEjbRef(EjbRef[] ejbRef) { this.ejbRef = ejbRef; }
  public EjbRef[] getEjbRef() { return ejbRef; }
  public void setEnvEntry(EnvEntry[] envEntry) { this.envEntry = envEntry; }
  public EnvEntry[] getEnvEntry() { return envEntry; }
  public void setResourceRef(ResourceRef[] resourceRef) { this.resourceRef = resourceRef; }
  public ResourceRef[] getResourceRef() { return resourceRef; }
  public void setResourceEnvRef(ResourceEnvRef[] resourceEnvRef) { this.resourceEnvRef = resourceEnvRef; }
  public ResourceEnvRef[] getResourceEnvRef() { return resourceEnvRef; }
  public void setServiceRef(ServiceRef[] serviceRef) { this.serviceRef = serviceRef; }
  public ServiceRef[] getServiceRef() { return serviceRef; }

  /**
   * @return the name of the bean: its ejb-name
   */
  public String getName()
  {
    // Same value as getEjbName; null when no ejb-name was set.
    return ejbName;
  }
}

/*
 * Serializable bean for one message-driven bean: its names and class, messaging type, transaction
 * type, message selector, activation config, and the same reference and environment arrays that
 * Bean has. It repeats those fields instead of extending Bean, so it has no getName and
 * EjbJar.getEjb never finds it; code that handles all beans alike needs a separate path for it.
 * Accessors store and return fields as given.
 */
package zenvizo.server.deploy;

/**
 * The <message-driven> element of the descriptors.
 */
public class MessageDriven implements java.io.Serializable
{
  String description;
  String displayName;
  /**
   * Identity of the bean, read only through getEjbName.
   */
  String ejbName;
  String ejbClass;
  String messagingType;
  String transactionType;
  /**
   * Selector text kept as written; nothing here parses or checks it.
   */
  String messageSelector;
  /**
   * Null when no activation config was set.
   */
  ActivationConfig activationConfig;
  /**
   * Reference arrays are null when absent and are shared with callers, not copied.
   */
  EjbRef[] ejbRef;
  ResourceRef[] resourceRef;
  ResourceEnvRef[] resourceEnvRef;
  ServiceRef[] serviceRef;
  EnvEntry[] envEntry;

  public void setDescription(String description) { this.description = description; }
  public String getDescription() { return description; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public String getDisplayName() { return displayName; }
  public void setEjbName(String ejbName) { this.ejbName = ejbName; }
  public String getEjbName() { return ejbName; }
  public void setEjbClass(String ejbClass) { this.ejbClass = ejbClass; }
  public String getEjbClass() { return ejbClass; }
  public void setMessagingType(String messagingType) { this.messagingType = messagingType; }
  public String getMessagingType() { return messagingType; }
  public void setTransactionType(String transactionType) { this.transactionType = transactionType; }
  public String getTransactionType() { return transactionType; }
  public void setMessageSelector(String messageSelector) { this.messageSelector = messageSelector; }
  public String getMessageSelector() { return messageSelector; }
  public void setActivationConfig(ActivationConfig activationConfig) { this.activationConfig = activationConfig; }
  public ActivationConfig getActivationConfig() { return activationConfig; }
  public void setEjbRef(EjbRef[] ejbRef) { this.ejbRef = ejbRef; }
  public EjbRef[] getEjbRef() { return ejbRef; }
  public void setResourceRef(ResourceRef[] resourceRef) { this.resourceRef = resourceRef; }
  public ResourceRef[] getResourceRef() { return resourceRef; }
  public void setResourceEnvRef(ResourceEnvRef[] resourceEnvRef) { this.resourceEnvRef = resourceEnvRef; }
  public ResourceEnvRef[] getResourceEnvRef() { return resourceEnvRef; }
  public void setServiceRef(ServiceRef[] serviceRef) { this.serviceRef = serviceRef; }
  public ServiceRef[] getServiceRef() { return serviceRef; }
  public void setEnvEntry(EnvEntry[] envEntry) { this.envEntry = envEntry; }
  public EnvEntry[] getEnvEntry() { return envEntry; }
}

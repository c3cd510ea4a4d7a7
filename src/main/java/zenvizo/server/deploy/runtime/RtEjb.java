package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.EnvEntry;

/**
 * The <rt-ejb> element of the descriptors.
 */
public class RtEjb implements java.io.Serializable
{
  String ejbName;
  String jndiName;
  String serviceLocation;
  int maxInstances;
  int persistence;
  String trace;
  int traceLevel;
  String[] protocol;
  EnvEntry[] envEntry;
  RtEjbRef[] rtEjbRef;
  RtResourceRef[] rtResourceRef;
  RtResourceEnvRef[] rtResourceEnvRef;
  RtServiceRef[] rtServiceRef;

  public void setEjbName(String ejbName) { this.ejbName = ejbName; }
  public String getEjbName() { return ejbName; }
  public void setJndiName(String jndiName) { this.jndiName = jndiName; }
  public String getJndiName() { return jndiName; }
  public void setServiceLocation(String serviceLocation) { this.serviceLocation = serviceLocation; }
  public String getServiceLocation() { return serviceLocation; }
  public void setMaxInstances(int maxInstances) { this.maxInstances = maxInstances; }
  public int getMaxInstances() { return maxInstances; }
  public void setPersistence(int persistence) { this.persistence = persistence; }
  public int getPersistence() { return persistence; }
  public void setTrace(String trace) { this.trace = trace; }
  public String getTrace() { return trace; }
  public void setTraceLevel(int traceLevel) { this.traceLevel = traceLevel; }
  public int getTraceLevel() { return traceLevel; }
  public void setProtocol(String[] protocol) { this.protocol = protocol; }
  public String[] getProtocol() { return protocol; }
  public void setEnvEntry(EnvEntry[] envEntry) { this.envEntry = envEntry; }
  public EnvEntry[] getEnvEntry() { return envEntry; }
  public void setRtEjbRef(RtEjbRef[] rtEjbRef) { this.rtEjbRef = rtEjbRef; }
  public RtEjbRef[] getRtEjbRef() { return rtEjbRef; }
  public void setRtResourceRef(RtResourceRef[] rtResourceRef) { this.rtResourceRef = rtResourceRef; }
  public RtResourceRef[] getRtResourceRef() { return rtResourceRef; }
  public void setRtResourceEnvRef(RtResourceEnvRef[] rtResourceEnvRef) { this.rtResourceEnvRef = rtResourceEnvRef; }
  public RtResourceEnvRef[] getRtResourceEnvRef() { return rtResourceEnvRef; }
  public void setRtServiceRef(RtServiceRef[] rtServiceRef) { this.rtServiceRef = rtServiceRef; }
  public RtServiceRef[] getRtServiceRef() { return rtServiceRef; }
}

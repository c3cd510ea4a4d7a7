package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * One service of jbsrv.xml: the Thread class to start, whether it is
 * started, the pause after its start and its properties.
 * Services that ask for a pause come first, so that they are up before the
 * others start; the others keep the order of the file.
 */
public class ExternalConfig implements Comparable
{
  String implementation;
  boolean autoEnable;
  int pause;
  ConfigProperty[] configProperty = new ConfigProperty[0];

  public void setImplementation(String implementation) { this.implementation = implementation; }
  public String getImplementation() { return implementation; }

  public void setAutoEnable(boolean autoEnable) { this.autoEnable = autoEnable; }
  public boolean getAutoEnable() { return autoEnable; }

  public void setPause(int pause) { this.pause = pause; }
  public int getPause() { return pause; }

  public void setConfigProperty(ConfigProperty[] configProperty) { this.configProperty = configProperty; }
  public ConfigProperty[] getConfigProperty() { return configProperty; }

  public int compareTo(Object o)
  {
    return Integer.compare(((ExternalConfig)o).pause, pause);
  }

  public String toString()
  {
    return "ExternalConfig[" + implementation + "]";
  }
}

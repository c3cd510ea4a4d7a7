/*
 * Holds the zenvizo-ea root: an int version, a BusinessProcess element and the array of enterprise
 * applications, all kept by reference. version is a primitive, so an unset version reads as 0.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <zenvizo-ea> root of zenvizo-ea.xml.
 */
public class ZenvizoEa implements java.io.Serializable
{
  int version;
  BusinessProcess businessProcess;
  EnterpriseApplication[] enterpriseApplication;

  public void setVersion(int version) { this.version = version; }
  public int getVersion() { return version; }
  public void setBusinessProcess(BusinessProcess businessProcess) { this.businessProcess = businessProcess; }
  public BusinessProcess getBusinessProcess() { return businessProcess; }
  public void setEnterpriseApplication(EnterpriseApplication[] enterpriseApplication) { this.enterpriseApplication = enterpriseApplication; }
  public EnterpriseApplication[] getEnterpriseApplication() { return enterpriseApplication; }
}

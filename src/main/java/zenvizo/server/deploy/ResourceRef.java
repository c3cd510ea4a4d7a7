/*
 * Serializable bean for one resource reference: its name, resource type name, authentication
 * setting and sharing scope. All four are raw strings; nothing here checks them against allowed
 * values, so callers must read the auth and scope text themselves.
 */
package zenvizo.server.deploy;

/**
 * The <resource-ref> element of the descriptors.
 */
public class ResourceRef implements java.io.Serializable
{
  String resRefName;
  String resType;
  String resAuth;
  String resSharingScope;

  public void setResRefName(String resRefName) { this.resRefName = resRefName; }
  public String getResRefName() { return resRefName; }
  public void setResType(String resType) { this.resType = resType; }
  public String getResType() { return resType; }
  public void setResAuth(String resAuth) { this.resAuth = resAuth; }
  public String getResAuth() { return resAuth; }
  public void setResSharingScope(String resSharingScope) { this.resSharingScope = resSharingScope; }
  public String getResSharingScope() { return resSharingScope; }
}

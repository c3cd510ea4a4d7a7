package zenvizo.server.deploy;

/**
 * The <method> element of ejb-jar.xml (named ejb-method where "method" would clash).
 */
public class EjbMethod implements java.io.Serializable
{
  String ejbName;
  String methodName;

  public void setEjbName(String ejbName) { this.ejbName = ejbName; }
  public String getEjbName() { return ejbName; }
  public void setMethodName(String methodName) { this.methodName = methodName; }
  public String getMethodName() { return methodName; }
}

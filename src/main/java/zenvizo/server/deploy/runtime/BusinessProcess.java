/*
 * Records a business process by name together with eight independent boolean flags, each with its
 * own setter and getter. No flag is derived from another, and nothing here checks that a
 * combination of flags is consistent.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <business-process> element of the descriptors.
 */
public class BusinessProcess implements java.io.Serializable
{
  String name;
  /**
   * As primitives, every flag reads false until its setter is called, so a flag that was never set
   * cannot be told apart from one explicitly set to false.
   */
  boolean alert;
  boolean asynchronousInbound;
  boolean asynchronousJms;
  boolean bi;
  boolean startable;
  boolean synchronous;
  boolean timerTriggered;
  boolean userInteraction;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setAlert(boolean alert) { this.alert = alert; }
  public boolean getAlert() { return alert; }
  public void setAsynchronousInbound(boolean asynchronousInbound) { this.asynchronousInbound = asynchronousInbound; }
  public boolean getAsynchronousInbound() { return asynchronousInbound; }
  public void setAsynchronousJms(boolean asynchronousJms) { this.asynchronousJms = asynchronousJms; }
  public boolean getAsynchronousJms() { return asynchronousJms; }
  public void setBi(boolean bi) { this.bi = bi; }
  public boolean getBi() { return bi; }
  public void setStartable(boolean startable) { this.startable = startable; }
  public boolean getStartable() { return startable; }
  public void setSynchronous(boolean synchronous) { this.synchronous = synchronous; }
  public boolean getSynchronous() { return synchronous; }
  public void setTimerTriggered(boolean timerTriggered) { this.timerTriggered = timerTriggered; }
  public boolean getTimerTriggered() { return timerTriggered; }
  public void setUserInteraction(boolean userInteraction) { this.userInteraction = userInteraction; }
  public boolean getUserInteraction() { return userInteraction; }
}

/*
 * Serializable container for the three bean lists. The Session and Entity arrays fit Bean[], so
 * EjbJar.getEjb searches them; MessageDriven does not extend Bean and is reached only through its
 * own getter.
 */
package zenvizo.server.deploy;

/**
 * The <enterprise-beans> element of the descriptors.
 */
public class EnterpriseBeans implements java.io.Serializable
{
  Session[] session;
  Entity[] entity;
  MessageDriven[] messageDriven;

  public void setSession(Session[] session) { this.session = session; }
  public Session[] getSession() { return session; }
  public void setEntity(Entity[] entity) { this.entity = entity; }
  public Entity[] getEntity() { return entity; }
  public void setMessageDriven(MessageDriven[] messageDriven) { this.messageDriven = messageDriven; }
  public MessageDriven[] getMessageDriven() { return messageDriven; }
}

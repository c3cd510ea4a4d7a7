/*
 * Names a group and lists its members as plain strings; Principals looks groups up by name through
 * getGroup(String).
 */
package zenvizo.server.deploy.runtime;

/**
 * The <group> element of the descriptors.
 */
public class Group implements java.io.Serializable
{
  String name;
  String[] member;

  public void setName(String name) { this.name = name; }
  public String getName() { return name; }
  public void setMember(String[] member) { this.member = member; }
  public String[] getMember() { return member; }
}

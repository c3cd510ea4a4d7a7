/*
 * Holds the users and groups of a principals file, finds either by name, and appends users. save()
 * writes everything back to the file named by path, so path must be set first.
 */
package zenvizo.server.deploy.runtime;

import java.io.FileOutputStream;
import java.io.IOException;
import zenvizo.convert.JavaXML;

/**
 * The users and groups of conf/principals.xml.
 */
public class Principals implements java.io.Serializable
{
  User[] user;
  Group[] group;
  String path;

  public void setUser(User[] user) { this.user = user; }
  public User[] getUser() { return user; }
  public void setGroup(Group[] group) { this.group = group; }
  public Group[] getGroup() { return group; }
  public void setPath(String path) { this.path = path; }
  public String getPath() { return path; }

  /**
   * @return the user of that name, or null
   */
  public User getUser(String name)
  {
    for (int i = 0; user != null && i < user.length; i++)
    {
      if (name.equals(user[i].getName()))
      {
        return user[i];
      }
    }
    return null;
  }

  /**
   * @return the group of that name, or null
   */
  public Group getGroup(String name)
  {
    for (int i = 0; group != null && i < group.length; i++)
    {
      if (name.equals(group[i].getName()))
      {
        return group[i];
      }
    }
    return null;
  }

  public void add(User u)
  {
    // Copy-and-grow: with two users the new array has length 3, both users are copied and u lands
    // at index 2. Names are not checked, so with duplicates getUser(String) returns the earlier
    // one.
    User[] users = new User[user == null ? 1 : user.length + 1];
    if (user != null)
    {
      System.arraycopy(user, 0, users, 0, user.length);
    }
    users[users.length - 1] = u;
    user = users;
  }

  /**
   * writes the users and groups back to the file of getPath()
   */
  public void save()
    throws IOException
  {
    JavaXML conv = new JavaXML("principals");
    conv.setFormat("allow-java-encodings=false");
    conv.setFormat("class-comments=false");
    conv.setFormat("exclude=zenvizo.server.deploy.runtime.Principals.path");
    // The stream is closed in finally even when convert or write throws, and path itself is
    // excluded from the written XML.
    FileOutputStream out = new FileOutputStream(path);
    try
    {
      out.write(((String)conv.convert(this, null)).getBytes("ISO-8859-1"));
    }
    finally
    {
      out.close();
    }
  }
}

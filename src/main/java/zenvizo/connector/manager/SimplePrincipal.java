/*
 * A principal identified only by its name, which also drives equality, hashing and its text form.
 */
package zenvizo.connector.manager;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal known by its name only.
 */
public class SimplePrincipal implements Principal, Serializable
{
  String name;

  public SimplePrincipal(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public boolean equals(Object o)
  {
    // String.valueOf turns a null name into "null", so two null-named principals compare equal;
    // hashCode gives both 0.
    return (o instanceof SimplePrincipal) && String.valueOf(name).equals(String.valueOf(((SimplePrincipal)o).name));
  }

  public int hashCode()
  {
    return name == null ? 0 : name.hashCode();
  }

  public String toString()
  {
    return name;
  }
}

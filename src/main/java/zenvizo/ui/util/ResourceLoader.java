package zenvizo.ui.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of a resource bundle, looked up in a parent loader when the
 * bundle lacks them.
 */
public class ResourceLoader
{
  ResourceBundle bundle;
  ResourceLoader parent;

  public ResourceLoader(ResourceBundle bundle, ResourceLoader parent)
  {
    this.bundle = bundle;
    this.parent = parent;
  }

  /**
   * @return the text of that key, or null
   */
  public String getResourceString(String key)
  {
    try
    {
      return bundle.getString(key);
    }
    catch (MissingResourceException x)
    {
      return parent == null ? null : parent.getResourceString(key);
    }
  }
}

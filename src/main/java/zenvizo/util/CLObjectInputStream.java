/*
 * Deserializes objects, resolving each class named in the stream through a supplied class loader
 * first, and falling back to the default resolution when that loader is null or cannot find the
 * class.
 */
package zenvizo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that resolves the classes of the stream through the
 * given class loader.
 */
public class CLObjectInputStream extends ObjectInputStream
{
  ClassLoader classLoader;

  public CLObjectInputStream(InputStream in, ClassLoader cl)
    throws IOException
  {
    super(in);
    classLoader = cl;
  }

  protected Class resolveClass(ObjectStreamClass desc)
    throws IOException, ClassNotFoundException
  {
    if (classLoader == null)
    {
      return super.resolveClass(desc);
    }
    try
    {
      // Passing false looks the class up without initializing it.
      return Class.forName(desc.getName(), false, classLoader);
    }
    catch (ClassNotFoundException x)
    {
      return super.resolveClass(desc);
    }
  }
}

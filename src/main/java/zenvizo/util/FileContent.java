package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole content of a file, a stream or a class path resource.
 */
public class FileContent
{
  /**
   * @param name the path of the file
   * @return the bytes of the file
   * @throws IOException if the file cannot be read
   */
  public static byte[] getContent(String name)
    throws IOException
  {
    return getContent(new File(name));
  }

  public static byte[] getContent(File file)
    throws IOException
  {
    FileInputStream in = new FileInputStream(file);
    try
    {
      return getContent(in);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * reads the stream up to its end (the stream is not closed)
   */
  public static byte[] getContent(InputStream in)
    throws IOException
  {
    if (in == null)
    {
      throw new IOException("no input stream");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buff = new byte[8192];
    for (int n; (n = in.read(buff)) >= 0; )
    {
      out.write(buff, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * reads the file dir/name, else the class path resource dir/name
   * @param dir a directory, or a folder of the class path (may be null)
   * @param name the name of the file
   * @param cl the class loader for the resource, null for this one
   * @return the bytes, or null if neither is found
   */
  public static byte[] getResourceContent(String dir, String name, ClassLoader cl)
  {
    File file = (dir == null) ? new File(name) : new File(dir, name);
    try
    {
      if (file.isFile())
      {
        return getContent(file);
      }
      if (cl == null)
      {
        cl = FileContent.class.getClassLoader();
      }
      String res = name;
      if (dir != null && dir.length() != 0)
      {
        res = dir.replace(File.separatorChar, '/');
        res = (res.endsWith("/") ? res : res + "/") + name;
      }
      while (res.startsWith("/"))
      {
        res = res.substring(1);
      }
      InputStream in = cl.getResourceAsStream(res);
      if (in == null)
      {
        return null;
      }
      try
      {
        return getContent(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException x)
    {
      return null;
    }
  }
}

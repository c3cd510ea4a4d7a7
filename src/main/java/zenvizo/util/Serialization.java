/*
 * Converts objects to and from Java serialization bytes and files. getByteBuffer writes an object
 * into a byte array. getBufferedObject reads one back through CLObjectInputStream, using either
 * the thread's context class loader or a given loader. writeObject and readObject combine these to
 * move the bytes to and from a file.
 */
package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class Serialization
{
  public static byte[] getByteBuffer(Object obj) throws IOException
  {
          // A null object gives a null array, not a serialized null.
          if (obj == null)
          {
                  return null;
          }
          byte[] buffer = null;
          ByteArrayOutputStream baout = new ByteArrayOutputStream();
          ObjectOutputStream oos = new ObjectOutputStream(baout);
          oos.writeObject(obj);
          buffer = baout.toByteArray();
          baout.close();
          return buffer;
  }

    /*
     * Objects are read with the context class loader, so that user classes
     * can be resolved.
     */
    public static Object getBufferedObject(byte[] buff)
    throws Exception
    {
      if (buff == null)
      {
        return null;
      }

        // The context loader is fetched inside doPrivileged, so the lookup runs with this class's
        // permissions when a security manager is installed.
        ClassLoader cl = (ClassLoader)AccessController.doPrivileged
      (
        new PrivilegedAction()
        {
          public Object run()
          {
            return Thread.currentThread().getContextClassLoader();
          }
        }
      );
      CLObjectInputStream in = new CLObjectInputStream(new ByteArrayInputStream(buff), cl);
      Object obj = in.readObject();
      return obj;
    }

  /*
   * As preceding but the classes are loaded with the given class loader.
   * WARNING: No caching here.....
   */
  public static Object getBufferedObject(byte[] buff, ClassLoader cl)
  throws Exception
  {
    // A null loader falls back to the context class loader version.
    if (cl == null)
    {
      return getBufferedObject(buff);
    }
    if (buff == null)
    {
      return null;
    }
    CLObjectInputStream in = new CLObjectInputStream(new ByteArrayInputStream(buff), cl);
    Object obj = in.readObject();
    return obj;
  }

  public static void writeObject(Object obj, File file) throws IOException
  {
    writeObject(obj,file.getAbsolutePath());
  }

  public static void writeObject(Object obj, String fileName) throws IOException
  {
    byte[] buffer = getByteBuffer(obj);
    DataOutputStream dos = new DataOutputStream(new FileOutputStream(fileName));
    dos.write(buffer,0,buffer.length);
    dos.flush();
    dos.close();
  }

  public static Object readObject(String fileName) throws Exception
  {
    // Forward slashes are turned into the platform separator, so a/b.ser becomes a\b.ser on
    // Windows.
    return readObject(new File(fileName.replace('/',File.separatorChar)));
  }

  public static Object readObject(File fd) throws Exception
  {
    // Reads the whole file into an array sized from its length. Each read asks for what
    // available() reports, and reading stops when the total reaches the size or read returns -1.
    int size = (int)fd.length();
    byte[] buffer = new byte[size];
    FileInputStream in = new FileInputStream(fd);
    int off=0;
    int len=in.available();
    int ret=0,max=0;
    while (max<size && ret!=-1)
    {
      ret = in.read(buffer, off, len);
      max += ret;
      off += ret;
      len = in.available();
    }
    in.close();
    return(getBufferedObject(buffer));
  }
}

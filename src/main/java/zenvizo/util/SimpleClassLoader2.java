package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import zenvizo.server.ClassLoaderFactory;

public class SimpleClassLoader2 extends ClassLoader {
  private Hashtable classes = new Hashtable();
  File baseDir;
  
  public SimpleClassLoader2() {
    super();
    baseDir = new File(".");
  }
  
  public SimpleClassLoader2(String dir) {
    super();
    baseDir = new File(dir);
  }
  
  public SimpleClassLoader2(File dir) {
    super();
    baseDir = dir;
  }

  private byte[] getClassImplFromDataBase(String className) {
    try {
      File base = baseDir;
      String cName = className;
      if (className.indexOf('.') != -1) {
    	  int pos = className.lastIndexOf('.');
    	  String dir = className.substring(0,pos).replace('.',File.separatorChar);
    	  base = new File(baseDir.getAbsolutePath() + File.separatorChar + dir);
    	  cName = className.substring(pos+1);
      }
      cName = cName + ".class";
      FileInputStream fi = new FileInputStream(new File(base,cName));
      byte[] result = new byte[fi.available()];
      fi.read(result);
      return result;
    } catch (Exception e) {
      return null;
    }   
  }

  /**
  * Loads and resolves a class.
  *
  * @see java.lang.ClassLoader#loadClass(String)
  */

  public Class loadClass(String className) throws ClassNotFoundException {
    return loadClass(className, true);
  }

  /**
  * Loads a class, optionally resolving it.
  *
  * @see java.lang.ClassLoader#loadClass(String, boolean)
  */
  public synchronized Class loadClass(
        String className, boolean resolveIt)
     throws ClassNotFoundException {
    Class result;
    byte[] classData;

    /* Check our local cache of classes */
    result = (Class)classes.get(className);
    if (result != null) {
      return result;
    }
    
    try {
        // try the server class loader first
        ClassLoader classLoader = ClassLoaderFactory.createServerClassLoader();
        result = classLoader.loadClass(className);
        return result;
    }
    catch (Exception ex) {
        try {
            // Fall back to the system class loader -- maybe this is a normal JDK class?
            result = super.findSystemClass(className);
            return result;
          } catch (ClassNotFoundException e) {
            // We could not load it. Let's try reading it from the base directory
            classData = getClassImplFromDataBase(className);
            if (classData == null) {
              throw new ClassNotFoundException(className);
            }
            // Let's turn the byte array into a Class
            result = defineClass(classData, 0, classData.length);
            if (result == null) {
              throw new ClassFormatError(className);
            }

          // Optionally resolveClass() this baby
          if (resolveIt) {
            resolveClass(result);
          }
          classes.put(className, result);
          return result;
        } // end of catch
    }
  }
}

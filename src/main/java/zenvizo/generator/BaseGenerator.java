/*
 * Static helpers for writing generated output: save writes a string or byte array into a directory
 * it creates, and copyClass finds a loaded class's file in a directory or JAR and saves a copy
 * under a target tree.
 */
package zenvizo.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.FileContent;
import zenvizo.util.JarUtility;

public class BaseGenerator {

   /**
    * The directory may use / separators; a String is written in the platform default charset, and
    * null content gives an empty file.
    */
   static void save(Object content, String name, String d) throws IOException {
      File dir = new File(d.replace('/', File.separatorChar));

      if (!dir.exists()) dir.mkdirs();
      FileOutputStream fos = new FileOutputStream(new File(dir, name));
      if (content instanceof String) {
         fos.write(((String)content).getBytes());
      } else if (content instanceof byte[]) {
         fos.write((byte[])content);
      } else if (content != null) {
         throw new IllegalArgumentException(content.getClass().getName() + ": unsupported");
      }
      fos.flush();
      fos.close();
   }

   /**
    * dir must end with a separator, since the package path is appended directly. For a.b.C under
    * file:/cls/, /cls/a/b/C.class is saved to dir plus a/b. From jar:file:/lib/x.jar!/, the last
    * two characters are dropped to get /lib/x.jar. Other locations copy nothing, and every
    * exception is printed, not thrown.
    */
   static void copyClass(String className, String dir) {

      String c=null;
      String d=null;
      String n=null;
      String r=null;

      try {
         String x = DeployDescriptor.getClassPath(Class.forName(className));

         if (x.startsWith("file:")) {
            c = x.substring(5) + className.replace('.', File.separatorChar);
            d = c.substring(0, c.lastIndexOf(File.separator));
            n = c.substring(c.lastIndexOf(File.separator) +1) + ".class";
            byte[] buff = FileContent.getResourceContent(d, n, null);
            r = dir + className.substring(0, className.lastIndexOf('.')).replace('.', File.separatorChar);
            save(buff, n, r);

         } else if (x.startsWith("jar:file:")) {
            d = x.substring(9, x.length() -2);
            n = className.replace('.', '/') + ".class";
            byte[] buff = JarUtility.getContent(d, n);
            r = dir + className.substring(0, className.lastIndexOf('.')).replace('.', '/');
            c = n.substring(n.lastIndexOf('/') +1);
            save(buff, c, r);
         }
      } catch (Exception e) {
      	e.printStackTrace();
      }
   }

}

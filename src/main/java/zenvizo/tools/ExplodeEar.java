package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import zenvizo.util.FileUtility;
import zenvizo.util.ZipUtility;

/**
 * Explodes an EAR into a directory: each module of the EAR (jar, war, rar)
 * becomes a directory of the same name holding its content.
 */
public class ExplodeEar
{
  public static void process(String earName, String dirName)
    throws IOException
  {
    File dir = new File(dirName);
    dir.mkdirs();
    List files = ZipUtility.Unzip(new File(earName), dir);
    for (int i = 0; i < files.size(); i++)
    {
      File module = (File)files.get(i);
      String name = module.getName();
      if (module.isFile() && (name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".rar")))
      {
        File archive = new File(module.getPath() + ".tmp");
        if (!module.renameTo(archive))
        {
          throw new IOException("cannot rename " + module);
        }
        ZipUtility.Unzip(archive, module);
        FileUtility.DeleteFile(archive);
      }
    }
  }
}

/*
 * Runs as a thread that downloads one update zip from zipUrl into the update folder under the
 * zenvizo.base system property. The setters must be called before start, and run does nothing
 * unless checked and needUpdate are both true. The thread records the download first, copies the
 * stream, and checks the size. It then writes update.properties with the MD5 sum and removes the
 * download record.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Downloads an update of the product into ${zenvizo.base}/update.
 * While it runs, update/download.properties tells what is downloaded, so that
 * JBUpdate can restart it; once the zip is whole, update/update.properties
 * gives its name, size and MD5 sum to JBUpdate.
 */
public class CheckUpdate extends Thread
{
  boolean checked;
  boolean needUpdate;
  String zipUrl;
  String zipfile;
  int zipSize;

  public void setChecked(boolean checked) { this.checked = checked; }
  public void setNeedUpdate(boolean needUpdate) { this.needUpdate = needUpdate; }
  public void setZipUrl(String zipUrl) { this.zipUrl = zipUrl; }
  public void setZipfile(String zipfile) { this.zipfile = zipfile; }
  public void setZipSize(int zipSize) { this.zipSize = zipSize; }

  public void run()
  {
    if (!checked || !needUpdate)
    {
      return;
    }
    File dir = new File(System.getProperty("zenvizo.base"), "update");
    dir.mkdirs();
    try
    {
      Properties p = new Properties();
      p.setProperty("zip", zipfile);
      p.setProperty("size", Integer.toString(zipSize));
      p.setProperty("url", zipUrl);
      p.setProperty("class", getClass().getName());
      // Stored before the copy starts, so an interrupted or failed run leaves the zip name, size,
      // URL and this class name on disk.
      store(p, new File(dir, "download.properties"));
      File zip = new File(dir, zipfile);
      InputStream in = new URL(zipUrl).openStream();
      OutputStream out = new FileOutputStream(zip);
      try
      {
        byte[] buff = new byte[8192];
        for (int n; (n = in.read(buff)) >= 0; )
        {
          out.write(buff, 0, n);
        }
      }
      finally
      {
        in.close();
        out.close();
      }
      // A short or long file, for example 1000 bytes against 1024 expected, ends the run with
      // download.properties kept and no update.properties.
      if (zip.length() != zipSize)
      {
        System.err.println("CheckUpdate: " + zip + " has " + zip.length() + " bytes, " + zipSize + " expected");
        return;
      }
      p = new Properties();
      p.setProperty("zip", zipfile);
      p.setProperty("size", Integer.toString(zipSize));
      p.setProperty("md5", MD5Sum.getFileMD5Sum(zip));
      store(p, new File(dir, "update.properties"));
      // Removed only after update.properties is stored.
      new File(dir, "download.properties").delete();
    }
    catch (Exception x)
    {
      // Any failure, including a missing zipfile or URL, is only printed, and files already
      // written stay in place.
      System.err.println("CheckUpdate: download of " + zipUrl + " failed");
      x.printStackTrace();
    }
  }

  static void store(Properties p, File file)
    throws java.io.IOException
  {
    OutputStream out = new FileOutputStream(file);
    try
    {
      p.store(out, null);
    }
    finally
    {
      // Closes the file even when storing fails.
      out.close();
    }
  }
}

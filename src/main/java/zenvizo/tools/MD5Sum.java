/*
 * Computes the MD5 digest of a file's bytes, reading the file in 8192-byte chunks so large files
 * are never held in memory whole, and returns the digest as hexadecimal text built by HexaBytes.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import zenvizo.util.HexaBytes;

/**
 * MD5 sum of a file, as md5sum prints it (lower case hexadecimal).
 */
public class MD5Sum
{
  public static String getFileMD5Sum(File file)
    throws IOException, NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance("MD5");
    InputStream in = new FileInputStream(file);
    try
    {
      byte[] buff = new byte[8192];
      // read returns -1 only at end of file, which ends the loop; each pass feeds exactly the n
      // bytes just read, not the whole buffer.
      for (int n; (n = in.read(buff)) >= 0; )
      {
        md.update(buff, 0, n);
      }
    }
    finally
    {
      in.close();
    }
    return HexaBytes.toHexa(md.digest());
  }
}

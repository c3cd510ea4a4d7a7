/*
 * File filter that selects plain files when built with FILE, and directories for any other type
 * value, DIR included.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileFilter;

public class JBFileFilter implements FileFilter {

  public static final int FILE = 1;
  public static final int DIR  = 2;
  int type;

  public JBFileFilter(int type) {
    this.type = type;
  }

  public boolean accept(File f) {
    if (type == FILE) {
      return f.isFile();
    } else {
      return f.isDirectory();
    }
  }
}

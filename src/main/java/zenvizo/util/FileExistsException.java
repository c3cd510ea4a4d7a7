package zenvizo.util;

import java.io.File;

/**
 * Thrown when a file that should be created already exists.
 */
public class FileExistsException extends Exception {

  File file;

  public FileExistsException(String s, File file) {
    super(s);
    this.file = file;
  }

  public File getFile() {
    return file;
  }
}

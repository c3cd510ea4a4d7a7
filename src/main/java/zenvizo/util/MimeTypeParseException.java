/*
 * Checked exception that can be built with or without a message text.
 */
package zenvizo.util;

public class MimeTypeParseException extends Exception {

  public MimeTypeParseException() {
    super();
  }

  public MimeTypeParseException(String s) {
    super(s);
  }

}

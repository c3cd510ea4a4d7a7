package zenvizo.util;

/**
 * A MIME type (type/subtype; parameters), as javax.activation parses it.
 */
public class MimeType extends javax.activation.MimeType {

  public MimeType(String rawdata) throws javax.activation.MimeTypeParseException {
    super(rawdata);
  }
}

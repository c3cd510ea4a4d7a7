package zenvizo.convert;

/**
 * Converts the text of a field into the value of its ACP class (a
 * java.lang class name: Integer, Double...), the text itself by default.
 */
public class StringAcp extends AbstractConverter implements Converter
{
  static final String[] inType = {"java.lang.String"};
  static final String[] outType = {"java.lang.Object"};
  static final String[] outMime = {"application/x-acp"};

  public StringAcp()
  {
    setAccepted("in", "type", inType);
    setAccepted("out", "type", outType);
    setAccepted("out", "mime", outMime);
  }

  /**
   * @param out the class name of the value, or null for a String
   */
  public Object convert(Object in, Object out)
  {
    if (in == null || out == null)
      return in;
    Object v = JavaLang.javaLangVal(in.toString().trim(), out.toString());
    if (v == null)
      throw new IllegalArgumentException(in + " is not a " + out);
    return v;
  }
}

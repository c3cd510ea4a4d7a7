/*
 * Escapes text for markup output. Markup-significant ASCII characters become named entities, while
 * control and non-ASCII characters become numeric references. Input that is not a String passes
 * through unchanged.
 */
package zenvizo.convert;

public class CharEntity extends AbstractConverter implements Converter {
    static final String[] inType = { "java.lang.String", "java.lang.Integer", "java.lang.Double", "java.util.Date" };
    static final String[] outType = { "java.lang.String" };
    static final String[] outMime = { "text/html", "text/vnd.wap.wml", "text/xml", "application/xml" };
    static final char[] toEncode = { '"', '&', '\'', '<', '>'};
    static final String[] encoded = { "&quot;", "&amp;", "&apos;","&lt;", "&gt;"};
    /**
     * When it starts with "ISO-8859-", characters above 0x7e are kept as they are instead of being
     * encoded.
     */
    String encoding;

    public CharEntity() {
        setAccepted("in", "type", inType);
        setAccepted("out", "type", outType);
        setAccepted("out", "mime", outMime);
    }

    /**
     * This constructor registers no accepted conversions, so getAcceptedConversions returns an
     * empty map.
     */
    public CharEntity(String enc) {
        encoding = enc;
    }

    /**
     * convert in to out where in and out are String objects
     */
    public Object convert(Object in, Object out) {
        if (!(in instanceof String))
            return in;
        String sin = (String)in;

        // out, when given, must be a String.
        if (out != null && !(out instanceof String))
            throw new IllegalArgumentException(out.getClass().getName());

        StringBuffer sb = new StringBuffer();
        char c;
        int l = sin.length();
        for (int i = 0; i < l; i += 1) {
            c = sin.charAt(i);
            // Below 0x20 yields a decimal reference: a tab (9) becomes "&#9;".
            if (c < 0x20) {
                // encode all ASCII non-printable 
                int ascii = c;
                sb.append("&#");
                sb.append(Integer.toString(ascii));
                sb.append(';');
            } else if (c <= 0x7e) {
                // Printable ASCII is looked up in toEncode, and a hit appends the encoded entry at
                // the same index, so '<' becomes "&lt;".
                boolean add = true;
                for (int j =0; j < toEncode.length; j += 1)
                    if (c == toEncode[j]) {
                        sb.append(encoded[j]);
                        add = false;
                        break;
                    }
                if (add)
                    sb.append(c);
            } else {
                if (encoding != null && encoding.startsWith("ISO-8859-"))
                    sb.append(c);
                else {
                    // encode all characters above ASCII
                    int ascii = c;
                    sb.append("&#");
                    sb.append(Integer.toString(ascii));
                    sb.append(';');
                }
            }
        }
        return sb.toString();
    }
}

/*
 * Base for converters: keeps accepted conversion lists in a map keyed by direction and kind, plus
 * a format string. One-argument convert hands null as the output to the two-argument form.
 */
package zenvizo.convert;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConverter implements Converter {
    private HashMap accepted = new HashMap();
    String format;

    protected AbstractConverter() {
    }

    protected void setAccepted(String target, /* in or out */
    String type, /* type or mime */
    String[] values) {
        // Rejects any direction except "in" or "out"; a key then reads, for example, "out.mime".
        if (!target.equals("in") && !target.equals("out")) throw new IllegalArgumentException(target);

        StringBuffer key = new StringBuffer(target);
        key.append('.').append(type);
        accepted.put(key.toString(), values);
    }

    public void setFormat(String f) {
        format = f;
    }

    public String getFormat() {
        return format;
    }

    public Map getAcceptedConversions() {
        return (Map) accepted.clone();
    }

    public Object convert(Object in) {
        return convert(in, null);
    }

    public Object convert(Object in, String mi, Object out, String mo) {
        throw new UnsupportedOperationException();
    }
}

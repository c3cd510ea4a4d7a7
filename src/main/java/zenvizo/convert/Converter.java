package zenvizo.convert;

import java.util.Map;

public interface Converter {
    public Object convert(Object in);

    /**
     * convert the object "in" using the extrnal object element (out) for hints
     */
    public Object convert(Object in, Object out);

    /**
     * multiple input and multiple output conversion
     */
    public Object convert(Object in, String mi, Object out, String mo);

    public void setFormat(String format);

    public String getFormat();

    public Map getAcceptedConversions();
}

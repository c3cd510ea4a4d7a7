package zenvizo.convert;

public class ConvertFactory {
    /**
     * Creates a suitable converter for the give MIME type
     */
    public static Converter GetByMime(String mo) {
        if (mo.equals("application/x-www-form-urlencoded"))
            return new FormUrlEncoder();

        if (mo.equals("application/xml") || mo.equals("text/xml"))
            return new JavaXML();
        return null;
    }

    /**
     * Creates a suitable Converter for the given MIME types
     */
    public static Converter GetByMime(String mi, String mo) {
        if (mi == null)
            return GetByMime(mo);
        if (mi.equals("application/xml") || mi.equals("text/xml"))
            return new XMLJava();
        return null;
    }
}

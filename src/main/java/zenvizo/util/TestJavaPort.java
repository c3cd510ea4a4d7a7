/*
 * getInfo returns its argument upper-cased in the default locale, and throws
 * IllegalArgumentException for null or "error".
 */
package zenvizo.util;

public class TestJavaPort {

    public String getInfo(String s) {
        if ("error".equals(s) || s==null) throw new IllegalArgumentException("test error");
        else return s.toUpperCase();
    }

}

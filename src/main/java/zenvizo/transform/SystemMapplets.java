/*
 * Static string helpers: joining two strings with a space, plain concatenation, case conversion,
 * and the current date or time as text. The joining and case helpers accept null input.
 */
package zenvizo.transform;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemMapplets
{


    public static String Coller(String s1, String s2)
    {
        // Both null gives null; only s1 null gives a leading space, e.g. (null, "b") gives " b";
        // only s2 null returns s1 without a space.
        if (s1 == null)
            if (s2 == null)
                return null;
            else
                return " " + s2;
        else if (s2 == null)
            return s1;
        else
            return s1 + " " + s2;
    }

    /* public method : return current date */
    public static String currentDate()
    {
        String format = "dd/MM/yyyy";
        // A new formatter is made on each call and uses the default time zone, giving two-digit
        // day and month and a four-digit year.
        return new java.text.SimpleDateFormat(format).format(new Date());
    }

    /* public method : return the concatenation of both strings */
    public static String concat(String s1, String s2)
    {
        // A null operand turns into the text "null" through Java string concatenation.
        return s1 + s2;
    }

    // 把所有的大写字母都转换为小写字母
    public static String toLowerCase(String str)
    {
        if (str == null)
            return null;
        else
            return str.toLowerCase();
    }

    // 把所有的小写字母都转换为大写字母
    public static String toUpperCase(String str)
    {

        if (str == null)
            return null;
        else
            return str.toUpperCase();
    }

    /* public method : return current time */
    public static String currentTime()
    {
        String format = "HH:mm:ss";
        return new java.text.SimpleDateFormat(format).format(new Date());
    }

}

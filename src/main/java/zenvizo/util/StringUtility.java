/*
 * Static helpers for strings, class names and throwables, with no instance state. They cover
 * null-tolerant comparison and trimming, backslash, XML, HTML and percent-style escaping, ${...}
 * expansion from system properties, conversion between array type names and JVM descriptors,
 * stack-trace filtering, and splitting long strings into chunks. Several methods come in inverse
 * pairs: escapeXml/unescapeXml share the parallel toEscape/escaped tables,
 * toHexString/fromHexString, ToArray/ToString, and replaceFileSep/parseSystemProperty around the
 * ${/} token. ToHtml reads the htmlAccents table, which is public and can be changed by callers.
 */
package zenvizo.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import zenvizo.server.deploy.runtime.Resources;

public class StringUtility {
    /**
     * Parallel to escaped: the character at index k is written as escaped[k] by escapeXml, and
     * escaped[k] is read back as toEscape[k] by unescapeXml, so both arrays must keep the same
     * order and length.
     */
    static final char toEscape[] = { '"', '&', '\'', '<', '>' };

    static final String escaped[] = { "&quot;", "&amp;", "&apos;", "&lt;", "&gt;" };

    /**
     * Used as a regex by replaceFileSep. A Windows backslash is doubled so the pattern matches one
     * literal backslash; a forward slash needs no escaping and is used as is.
     */
    static final String escapedFileSep = File.separator.equals("\\") ? "\\\\" : File.separator;

    /**
     * Treats null and the empty string as equal, so equals(null, "") and equals("", null) are both
     * true, while equals(null, "x") is false. Two non-null values are compared with String.equals.
     */
    public static boolean equals(String first, String second) {
        if ((first == null) && (second == null)) {
            return true;
        }
        if ((first == null) && (second != null)) {
            return (second.length() == 0);
        } else if ((first != null) && (second == null)) {
            return (first.length() == 0);
        } else {
            return first.equals(second);
        }
    }

    /**
     * check if string is null or empty
     */
    public static boolean isEmpty(String str) {
        if (str == null) {
            return true;
        }
        return (str.length() == 0);
    }

    /**
     * Trim (char c) char from left and right of string
     */
    public static String trim(String str, char c) {
        // Left then right; the order does not change the result, and a null input passes through
        // both steps as null.
        String s = trimLeft(str, c);
        return trimRight(s, c);
    }

    /**
     * Trim ' ' char from right of string
     */
    public static String trimRight(String str) {
        return trimRight(str, ' ');
    }

    /**
     * Trim (char c) char from right of string
     */
    public static String trimRight(String str, char c) {
        if (str == null) {
            return null;
        }
        // The two early returns give back the same instance when nothing needs trimming, which
        // skips the array copy.
        if (str.length() == 0) {// empty is ok
            return str;
        }
        int len = str.length() - 1;
        if (str.charAt(len) != c) {// no trimming hence return
            return str;
        }
        char[] content = str.toCharArray();
        int i = len;
        while ((i >= 0) && (content[i] == c)) {
            i--;
        }
        // The loop stops one index before the kept text. For "ab  " with c = ' ', i goes 3, 2, 1
        // and stops at 1; after the increment substring(0, 2) gives "ab". If every char equals c,
        // i ends at -1, then 0, so the result is "".
        i++; // have one before
        return str.substring(0, i); // the last not
    }

    /**
     * Trim ' ' char from left of string
     */
    public static String trimLeft(String str) {
        return trimLeft(str, ' ');
    }

    /**
     * Trim (char c) char from left of string
     */
    public static String trimLeft(String str, char c) {
        if (str == null) {
            return null;
        }
        int i = 0;
        while ((i < str.length()) && (str.charAt(i) == c)) {
            i++;
        }
        // Returns the same instance when there is no leading c; a string made only of c becomes
        // "".
        if (i == 0) {
            return str;
        }
        return str.substring(i);
    }

    /**
     * Check that the string is composed only of digits
     */
    public static boolean isDigit(String str) {
        // An empty string yields true and a null one throws NullPointerException.
        // Character.isDigit also accepts non-ASCII Unicode digits, so a true result does not
        // guarantee that Integer.parseInt will succeed.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Suppress char c in s
     */
    public static String suppressChar(String s, char c) {
        if (s == null) {
            return null;
        }
        // Builds a new string without any occurrence of c, for example suppressChar("a-b-c", '-')
        // gives "abc".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != c) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Format a time in format "yyyy/MM/dd HH:mm:ss:SSS"
     */
    public static String dateFormat(long time) {
        // A new formatter is created on every call, so no SimpleDateFormat instance is shared
        // between threads. It formats in the JVM default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
        return formatter.format(new Date(time));
    }

    /**
     * Replace all occ. of oldToken by newToken in src.
     */
    public static String replace(String src, String oldToken, String newToken) {
        int pos = 0;
        // Each search starts at pos, which is moved past the text just inserted, so a newToken
        // that contains oldToken is not replaced again. Example: replace("aaa", "a", "aa") gives
        // "aaaaaa".
        while ((pos = src.indexOf(oldToken, pos)) >= 0) {
            src = src.substring(0, pos) + newToken + src.substring(pos + oldToken.length());
            pos += newToken.length();
        }
        return src;
    }

    /**
     * Replace all control chars by readable alternatives
     */
    public static String humanReadable(String x) {
        return humanReadable(x, true);
    }

    /**
     * If lf is true, LF and CR are kept and some control chars get a replacement symbol;
     * other control chars are shown as their hex code.
     */
    public static String humanReadable(String x, boolean lf) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < x.length(); i++) {
            // Only chars below 0x20 are rewritten; all others, including DEL and non-ASCII, are
            // copied unchanged.
            if (x.charAt(i) < 0x20) {
                if (lf && ((x.charAt(i) == '\n') || (x.charAt(i) == '\r'))) {
                    sb.append(x.charAt(i));
                } else if (lf && (x.charAt(i) == '\f')) {
                    sb.append(':');
                } else if (lf && (x.charAt(i) == 0x01)) {
                    sb.append('~');
                } else if (lf && (x.charAt(i) == 0x02)) {
                    sb.append('|');
                } else if (lf && (x.charAt(i) == 0x03)) {
                    sb.append('^');
                } else {
                    // The code is written in lowercase hex without padding, for example 0x07
                    // becomes "0x(7)". When lf is false, a newline also ends up here as "0x(a)".
                    sb.append("0x(").append(Integer.toHexString(x.charAt(i))).append(")");
                }
            } else {
                sb.append(x.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Transform the escape chars found in (x) to symbol char.
     */
    public static String escape(String x) {
        if (x == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < x.length(); i++) {
            // A backslash in the last position has no following char, so it falls to the else
            // branch and is copied literally.
            if ((x.charAt(i) == '\\') && (i < (x.length() - 1))) {
                i += 1;
                char c = x.charAt(i);
                switch (c) {
                    case '\\':
                        sb.append("\\");
                        break;
                    case 'b':
                        // The sequence \b becomes a space, not a backspace control char.
                        sb.append(" ");
                        break;
                    case 'n':
                        sb.append("\n");
                        break;
                    case 'r':
                        sb.append("\r");
                        break;
                    case 't':
                        sb.append("\t");
                        break;
                    default:
                        // An unknown escape keeps only the char after the backslash, so "\q"
                        // becomes "q" and "\"" becomes a quote.
                        sb.append(c);
                }
            } else {
                sb.append(x.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Escape the string according to the XML rules.
     * If ascii, also escape non-ascii chars.
     */
    public static String escapeXml(boolean ascii, String sin) {
        StringBuffer sb = new StringBuffer();
        int l = sin.length();
        // Chars in the range 0x20..lim are copied, with the five XML specials written as entities.
        // Anything else, meaning control chars or chars above 0xff (or above 0x7e in ascii mode),
        // becomes a decimal character reference. For example 'é' (0xE9) is kept when ascii is
        // false and becomes "&#233;" when ascii is true.
        char lim = 0xff;
        if (ascii) {
            lim = 0x7e;
        }
        for (int i = 0; i < l; i++) {
            char c = sin.charAt(i);
            if ((c >= 0x20) && (c <= lim)) {
                boolean add = true;
                // Linear search of the five-entry toEscape table; a match writes the named entity
                // in place of the char.
                for (int j = 0; j < toEscape.length; j++) {
                    if (c == toEscape[j]) {
                        sb.append(escaped[j]);
                        add = false;
                        break;
                    }
                }
                if (add) {
                    sb.append(c);
                }
            } else {
                int code = c;
                // A valid surrogate pair is joined into one code point and consumes both chars, so
                // it produces one reference rather than two. A lone surrogate is written with its
                // own UTF-16 value.
                if (Character.isHighSurrogate(c) && ((i + 1) < l) && Character.isLowSurrogate(sin.charAt(i + 1))) {
                    i++;
                    code = Character.toCodePoint(c, sin.charAt(i));
                }
                sb.append("&#");
                sb.append(Integer.toString(code));
                sb.append(';');
            }
        }
        return sb.toString();
    }

    /**
     * Unescape the string according to the XML rules.
     */
    public static String unescapeXml(String sin) {
        // Copies the input char by char; only an ampersand starts entity handling, and i always
        // moves forward on each pass.
        StringBuffer sb = new StringBuffer();
        int l = sin.length();
        int i = 0;
        while (i < l) {
            char c = sin.charAt(i);
            if (c == '&') {
                int j = i;
                // The scan for ';' is limited to 9 chars after the ampersand. So j ends on the
                // ';', at i + 9 if no ';' was found within that window, or at l.
                while (j < l && sin.charAt(j) != ';' && j - i < 9) {
                    j++;
                }
                // With no ';' before the end, the ampersand is copied and decoding resumes on the
                // next char, so the remaining text is still examined.
                if (j == l) {
                    sb.append(c);
                    i++;
                    continue;
                }
                // Fewer than three chars from the ampersand to j cannot form an entity. Chars i
                // through j are copied verbatim, for example "&a;" stays "&a;".
                if (j - i < 3) {
                    while (i <= j) {
                        sb.append(sin.charAt(i++));
                    }
                    continue;
                }
                c = sin.charAt(i + 1);
                if (c == '#') {
                    // Numeric form: "&#65;" gives i = 0, j = 4 and esc = "65", and appendCodePoint
                    // writes 'A'. If parsing or appendCodePoint fails, the text is written back as
                    // "&#" + esc + ";".
                    String esc = sin.substring(i + 2, j);
                    try {
                        int code = Integer.parseInt(esc);
                        sb.appendCodePoint(code);
                    } catch (Exception x) {
                        sb.append("&#").append(esc).append(';');
                    }
                    i = j + 1;
                    continue;
                }
                // The named entity is the text from the ampersand through j inclusive; both
                // branches produce that same substring. It is then looked up in escaped, so "&lt;"
                // becomes '<'.
                String esc = null;
                if ((j + 1) == l) {
                    esc = sin.substring(i);
                } else {
                    esc = sin.substring(i, j + 1);
                }
                for (int k = 0; k < escaped.length; k++) {
                    if (escaped[k].equals(esc)) {
                        sb.append(toEscape[k]);
                        i = j + 1;
                        break;
                    }
                }
                // i is moved to j + 1 only when a table entry matched. Otherwise the unknown
                // entity, such as "&nbsp;", is copied unchanged and skipped.
                if (i != (j + 1)) {
                    sb.append(esc);
                    i = j + 1;
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Replace the file separator by its ${/} representation.
     */
    public static String replaceFileSep(String src) {
        try {
            // Every file separator becomes the literal text ${/}, the form that
            // parseSystemProperty turns back into a separator. The replacement string escapes '$',
            // '{' and '}' for the regex engine, and any exception returns the input unchanged.
            return src.replaceAll(escapedFileSep, "\\$\\{/\\}");
        } catch (Exception ex) {
            return src;
        }
    }

    /**
     * Parse a string with reference to system props in the there current
     * value. Ex: if we have prop1 with value 'foo' and prop2 with value
     * 'bar' the call to parse('${prop1}${prop2}') will return 'foobar'.
     *
     * If a token is not recognized, then the source is returned
     * with the token.
     *
     * Use ${/} to insert the system file separator.
     */
    public static String parseSystemProperty(String src) {
        int start = 0;
        // first replace ${/} by systemFileSeparator
        while ((start = src.indexOf("${/}")) >= 0) {
            src = src.substring(0, start) + File.separator + src.substring(start + 4);
        }
        start = 0;
        // After a substitution, start points just past the inserted value, so a value containing
        // "${" is not expanded again. Example: with prop1 = "foo", "${prop1}x" becomes "foox" and
        // the search resumes at index 3.
        while ((start = src.indexOf("${", start)) >= 0) {
            int end = 0;
            if (((end = src.indexOf("}", start + 2)) >= 0)) {
                String key = src.substring((start + 2), end);
                String value = System.getProperty(key);
                if (value != null) {
                    src = src.substring(0, start) + value + src.substring(end + 1);
                    start += value.length();
                } else {
                    // An unknown key is left in place and the search resumes at its closing brace.
                    // An opening "${" with no later '}' ends all expansion.
                    start = end;
                }
            } else {
                break;
            }
        }
        return src;
    }

    /**
     * Parse a string with reference to system props in the there current
     * value. Ex: if we have prop1 with value 'foo' and prop2 with value
     * 'bar' the call to parse('${prop1}${prop2}') will return 'foobar'.
     *
     * If a token is not recognized, then the source is returned
     * with the token.
     *
     * Unlike parseSystemProperty, in this method ${/} becomes a forward slash
     * and the property values have directory separators replaced by forward
     * slashes, suitable for an URL.
     */
    public static String parseSystemPropertyURL(String src) {
        int start = 0;
        // first replace ${/} by a forward slash
        while ((start = src.indexOf("${/}")) >= 0) {
            src = src.substring(0, start) + "/" + src.substring(start + 4);
        }
        start = 0;
        while ((start = src.indexOf("${", start)) >= 0) {
            int end = 0;
            if (((end = src.indexOf("}", start + 2)) >= 0)) {
                String key = src.substring((start + 2), end);
                String value = System.getProperty(key);
                if (value != null) {
                    // Only the property value is converted; literal text around the tokens keeps
                    // its own separators.
                    value = value.replace(File.separatorChar, '/');
                    src = src.substring(0, start) + value + src.substring(end + 1);
                    start += value.length();
                } else {
                    start = end;
                }
            } else {
                break;
            }
        }
        return src;
    }

    /**
     * Rebuild a stack trace to filter out the JRE implementation.
     * Frames from sun, com, javax and java packages are removed.
     */
    public static Throwable ZenvizoThrowable(Throwable t) {
        Throwable r;

        try {
            // Reflection builds a new throwable of the same class through its public (String)
            // constructor, carrying only the message.
            Class cl = t.getClass();
            Class[] par = new Class[1];
            par[0] = String.class;
            Constructor cons = cl.getConstructor(par);
            Object[] arg = new Object[1];
            arg[0] = t.getMessage();
            r = (Throwable) cons.newInstance(arg);
        } catch (Throwable th) {
            // If the class has no such constructor or construction fails, a plain Throwable with
            // the same message is used, so the caller's exception type is lost in that case.
            r = new Throwable(t.getMessage());
        }

        ArrayList l = new ArrayList();
        StackTraceElement[] ste = t.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            // Frames are tested by the text of StackTraceElement.toString(). Every frame whose
            // text starts with one of the four prefixes is dropped, in any position.
            if (!ste[i].toString().startsWith("sun.")
                    && !ste[i].toString().startsWith("com.")
                    && !ste[i].toString().startsWith("javax.")
                    && !ste[i].toString().startsWith("java.")) {
                l.add(ste[i]);
            }
        }
        r.setStackTrace((StackTraceElement[]) l.toArray(new StackTraceElement[l.size()]));

        Throwable c;
        if ((c = t.getCause()) != null) {
            // The cause chain is rebuilt recursively, so each level gets a new throwable with a
            // filtered trace. initCause does not fail here because the new throwable was created
            // without a cause.
            r.initCause(ZenvizoThrowable(c));
        }

        return r;
    }

    /**
     * Rebuild a stack trace to filter out the JRE implementation.
     * Specific removal according to what zenvizo needs, different than ZenvizoThrowable.
     */
    public static Throwable SimpleThrowable(Throwable t) {
        Throwable r;

        try {
            Class cl = t.getClass();
            Class[] par = new Class[1];
            par[0] = String.class;
            Constructor cons = cl.getConstructor(par);
            Object[] arg = new Object[1];
            arg[0] = t.getMessage();
            r = (Throwable) cons.newInstance(arg);
        } catch (Throwable th) {
            r = new Throwable(t.getMessage());
        }

        ArrayList l = new ArrayList();
        StackTraceElement[] ste = t.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            // The prefix list is narrower than in ZenvizoThrowable: the "com." and "java."
            // packages stay except for the listed classes. Any frame text containing "_JRMP"
            // anywhere is also dropped.
            if (!ste[i].toString().startsWith("sun.") &&
                    (ste[i].toString().indexOf("_JRMP") == -1) &&
                    !ste[i].toString().startsWith("$Proxy") &&
                    !ste[i].toString().startsWith("zenvizo.util.ToolThread.run") &&
                    !ste[i].toString().startsWith("com.sun.org.apache.xerces.internal") &&
                    !ste[i].toString().startsWith("org.apache.axis.client.Call.") &&
                    !ste[i].toString().startsWith("org.apache.axis.message.SOAPFaultBuilder.") &&
                    !ste[i].toString().startsWith("java.lang.Thread.run") &&
                    !ste[i].toString().startsWith("java.security.AccessController.doPrivileged") &&
                    !ste[i].toString().startsWith("java.lang.reflect.")) {

                l.add(ste[i]);
            }
        }
        r.setStackTrace((StackTraceElement[]) l.toArray(new StackTraceElement[l.size()]));

        Throwable c;
        if ((c = t.getCause()) != null) {
            try {
                // If the (String) constructor already set a cause, initCause throws
                // IllegalStateException. The untouched input t is then returned instead of the
                // rebuilt one, and the filtering at this level is discarded.
                r.initCause(SimpleThrowable(c));
            } catch (IllegalStateException ise) {
                // the cause was already set, keep the original throwable
                return t;
            }
        }

        return r;
    }

    /**
     * Remove sun, com, javax, org and java classes referenced in the stackTrace
     * of this throwable and its causes, to remove some noise.
     */
    public static void CleanThrowable(Throwable t) {
        // Unlike the two methods above, this one changes t in place and also drops "org." frames.
        ArrayList l = new ArrayList();
        StackTraceElement[] ste = t.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            if (!ste[i].toString().startsWith("sun.") &&
                    !ste[i].toString().startsWith("com.") &&
                    !ste[i].toString().startsWith("javax.") &&
                    !ste[i].toString().startsWith("org.") &&
                    !ste[i].toString().startsWith("java.")) {

                l.add(ste[i]);
            }
        }
        t.setStackTrace((StackTraceElement[]) l.toArray(new StackTraceElement[l.size()]));

        // Each call filters one trace and then passes every cause below it in turn to another
        // call, so each call also walks its own causes. Filtering an already filtered trace leaves
        // it unchanged.
        while ((t = t.getCause()) != null) {
            CleanThrowable(t);
        }
    }

/**
 * Modify original XML so that Display is more readable
 * Add a newline between tags and before xmd- and xml: attributes
 */
    public static String DisplayXml(String xml) {
        // These are plain regex text substitutions with no XML parsing. For example "<a><b/></a>"
        // becomes "<a>" followed by a newline, four spaces and "<b/>", and so on for each "><".
        xml = xml.replaceAll("><", ">\n    <");
        xml = xml.replaceAll(" xmd-", "\n        xmd-");
        xml = xml.replaceAll(" xml:", "\n        xml:");
        return xml;
    }

    /**
     * Writes to System.err one line per JMS, JDBC, XA JDBC and service entry of res, with nested
     * lines for the JDBC sources. Each array getter is checked for null before its length is used,
     * so a missing group is simply skipped.
     */
    public static void DisplayModuleId(String prompt, Resources res) {
        try {
            System.err.println(prompt + " ================================================");
            if (res == null) {
                System.err.println("RES is null...");
                System.err.println("=======================================================");
                return;
            }
            for (int i = 0; (res.getJms() != null) && (i < res.getJms().length); i++) {
                System.err.println("JMS " + res.getJms()[i].getName() + " : " + res.getJms()[i].getModuleId());
            }
            for (int i = 0; (res.getJdbcResource() != null) && (i < res.getJdbcResource().length); i++) {
                System.err.println("RES " + res.getJdbcResource()[i].getDriver() + " : " + res.getJdbcResource()[i].getModuleId());
                for (int j = 0; (res.getJdbcResource()[i].getJdbcSource() != null) && (j < res.getJdbcResource()[i].getJdbcSource().length); j++) {
                    System.err.println("\tJS " + res.getJdbcResource()[i].getJdbcSource()[j].getJndiName() + " : " + res.getJdbcResource()[i].getJdbcSource()[j].getModuleId());
                }
            }
            for (int i = 0; (res.getJdbcXaResource() != null) && (i < res.getJdbcXaResource().length); i++) {
                System.err.println("XA " + res.getJdbcXaResource()[i].getDriver() + " : " + res.getJdbcXaResource()[i].getModuleId());
                for (int j = 0; (res.getJdbcXaResource()[i].getJdbcSource() != null) && (j < res.getJdbcXaResource()[i].getJdbcSource().length); j++) {
                    System.err.println("\tJS " + res.getJdbcXaResource()[i].getJdbcSource()[j].getJndiName() + " : " + res.getJdbcXaResource()[i].getJdbcSource()[j].getModuleId());
                }
            }
            for (int i = 0; (res.getServiceResource() != null) && (i < res.getServiceResource().length); i++) {
                System.err.println("WS " + res.getServiceResource()[i].getName() + " : " + res.getServiceResource()[i].getModuleId());
            }
            System.err.println("=======================================================");
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("=======================================================");
        }
    }

    /**
     * Check wether a given type definition is an Array.
     * This call uses Class.forName first, that should work for a type that
     * is a valid class name.
     * If Class.forName fails, then this call makes a decision by checking whether
     * the trimmed type ends with [] or starts with [
     */
    public static boolean isArray(String type) {
        if (type == null) {
            return false;
        }
        try {
            // Class.forName accepts descriptor names such as "[I" or "[Ljava.lang.String;".
            // Source-style names such as "int[]" and primitive names fail and reach the fallback.
            return (Class.forName(type)).isArray();
        } catch (Exception ex) {
            String s = type.trim();
            // Fallback example: "int[]" gives true, "int" gives false. An unknown class name
            // without brackets, such as "Foo", is also false.
            return s.endsWith("[]") || s.startsWith("[");
        }
    }

    /**
     * Return the number of Array dimension of the type parameter.
     * ex: boolean[][] : return 2
     * ex: boolean[] : return 1
     * ex: Set : return 0 (or if type is unknown)
     */
    public static int arrayDimension(String type) {
        if (type == null) {
            return 0;
        }
        int i = 0;
        try {
            // For "[[I", Class.forName succeeds and the loop unwraps two component types, giving
            // 2.
            Class cl = (Class.forName(type));
            while (cl.isArray()) {
                i++;
                cl = cl.getComponentType();
            }
            return i;
        } catch (Exception ex) {
            String s = type.trim();
            // The fallback handles only one notation at a time: "Foo[][]" gives 2 by trailing
            // pairs, and "[[LFoo;" gives 2 by leading brackets.
            if (s.endsWith("[]")) {
                while (s.endsWith("[]")) {
                    s = s.substring(0, s.length() - 2);
                    i++;
                }
            } else if (s.startsWith("[")) {
                while (s.startsWith("[")) {
                    s = s.substring(1);
                    i++;
                }
            }
            return i;
        }
    }

    /**
     * Get the human readable name of the class, see ClassToString(String).
     */
    public static String ClassToString(Class cl) {
        if (cl == null) {
            return null;
        }
        return ClassToString(cl.getName());
    }

    /**
     * Get the human readable string corresponding to this Array
     * ex: [[I : int[][]
     * ex: [[Ljava.lang.String; : String[][]
     * ex: Foo : Foo
     */
    public static String ClassToString(String cString) {
        if ((cString == null) || (cString.length() == 0)) {
            return cString;
        }
        String s = cString.trim();
        int i = 0;
        // Only descriptor forms that start with '[' are rewritten; a source-style name such as
        // "int[][]" skips this block and is returned as is. The brackets are counted first, and
        // the remaining element letter is mapped to its primitive name.
        if (isArray(s) && s.startsWith("[")) {
            while (s.startsWith("[")) {
                s = s.substring(1);
                i++;
            }
            if (s.equals("B")) {
                s = "byte";
            } else if (s.equals("C")) {
                s = "char";
            } else if (s.equals("D")) {
                s = "double";
            } else if (s.equals("F")) {
                s = "float";
            } else if (s.equals("I")) {
                s = "int";
            } else if (s.equals("J")) {
                s = "long";
            } else if (s.equals("S")) {
                s = "short";
            } else if (s.equals("Z")) {
                s = "boolean";
            } else if (s.equals("V")) {
                s = "void";
            } else if (s.startsWith("L")) {
                s = s.substring(1);
                if (s.endsWith(";")) {
                    s = s.substring(0, s.length() - 1);
                }
            }
            StringBuffer buff = new StringBuffer(s);
            for (int j = 0; j < i; j++) {
                buff.append("[]");
            }
            s = buff.toString();
        }
        // The java.lang. prefix is removed after the brackets are added, so the example above ends
        // as "String[][]". Any name starting with java.lang., including subpackages, loses these
        // ten chars.
        if (s.startsWith("java.lang.")) {
            s = s.substring(10);
        }
        return s;
    }

    /**
     * Rebuild a class from its name. Primitive names, array forms ending with []
     * and java.lang short names are also accepted.
     */
    public static Class StringToClass(String cString) {
        if ((cString == null) || (cString.length() == 0)) {
            return null;
        }
        String s = cString.trim();
        Class c;
        try {
            try {
                // A name that Class.forName resolves directly, including descriptors such as "[I",
                // is returned without further handling.
                c = Class.forName(s);
            } catch (java.lang.ClassNotFoundException cnfex) {
                String t;
                // primitives
                if (s.equals("int")) {
                    c = int.class;
                } else if (s.equals("boolean")) {
                    c = boolean.class;
                } else if (s.equals("long")) {
                    c = long.class;
                } else if (s.equals("short")) {
                    c = short.class;
                } else if (s.equals("byte")) {
                    c = byte.class;
                } else if (s.equals("char")) {
                    c = char.class;
                } else if (s.equals("double")) {
                    c = double.class;
                } else if (s.equals("float")) {
                    c = float.class;
                } else if (s.endsWith("[]")) {
                    int i = 0;
                    while (s.endsWith("[]")) {
                        s = s.substring(0, s.length() - 2);
                        i++;
                    }
                    if (s.equals("int")) {
                        t = "I";
                    } else if (s.equals("boolean")) {
                        t = "Z";
                    } else if (s.equals("long")) {
                        t = "J";
                    } else if (s.equals("short")) {
                        t = "S";
                    } else if (s.equals("byte")) {
                        t = "B";
                    } else if (s.equals("char")) {
                        t = "C";
                    } else if (s.equals("double")) {
                        t = "D";
                    } else if (s.equals("float")) {
                        t = "F";
                    } else if (s.equals("void")) {
                        t = "V";
                    } else {
                        // java.lang.String is tried first so that short names such as "String[]"
                        // work. If it does not resolve, the name is used as written.
                        try {
                            Class.forName("java.lang." + s);
                            s = "java.lang." + s;
                        } catch (java.lang.ClassNotFoundException cnfex2) {
                        }
                        t = "L" + s + ";";
                    }
                    StringBuffer buff = new StringBuffer();
                    for (int j = 0; j < i; j++) {
                        buff.append("[");
                    }
                    buff.append(t);
                    c = Class.forName(buff.toString());
                } else {// not array
                    // A bare non-primitive name is only retried under java.lang, so "Integer"
                    // resolves and "Foo" ends as null.
                    c = Class.forName("java.lang." + s);
                }
            }
            return c;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A more limited version of ClassToString method: for an Array, return
     * the element class name without the array dimensions.
     */
    public static String getClassString(String cString) {
        if ((cString == null) || (cString.length() == 0)) {
            return cString;
        }
        String s = cString.trim();
        // Both notations are reduced to the element name without counting dimensions: "int[][]"
        // and "[[I" both give "int".
        if (isArray(s)) {
            if (s.endsWith("[]")) {
                while (s.endsWith("[]")) {
                    s = s.substring(0, s.length() - 2);
                }
            } else if (s.startsWith("[")) {
                while (s.startsWith("[")) {
                    s = s.substring(1);
                }
                if (s.equals("B")) {
                    s = "byte";
                } else if (s.equals("C")) {
                    s = "char";
                } else if (s.equals("D")) {
                    s = "double";
                } else if (s.equals("F")) {
                    s = "float";
                } else if (s.equals("I")) {
                    s = "int";
                } else if (s.equals("J")) {
                    s = "long";
                } else if (s.equals("S")) {
                    s = "short";
                } else if (s.equals("Z")) {
                    s = "boolean";
                } else if (s.equals("V")) {
                    s = "void";
                } else if (s.startsWith("L")) {
                    s = s.substring(1);
                    if (s.endsWith(";")) {
                        s = s.substring(0, s.length() - 1);
                    }
                }
            }
        }
        if (s.startsWith("java.lang.")) {
            s = s.substring(10);
        }
        return s;
    }

    /**
     * Get the name that can easily be understood by humans.
     */
    public static String getHumanReadableClassString(String cString) {
        if ((cString == null) || (cString.length() == 0)) {
            return cString;
        }
        String s = cString.trim();
        int i = 0;
        // This follows the same steps as getClassString but counts the dimensions in i, for use in
        // the prefix below.
        if (isArray(s)) {
            if (s.endsWith("[]")) {
                while (s.endsWith("[]")) {
                    s = s.substring(0, s.length() - 2);
                    i++;
                }
            } else if (s.startsWith("[")) {
                while (s.startsWith("[")) {
                    s = s.substring(1);
                    i++;
                }
                if (s.equals("B")) {
                    s = "byte";
                } else if (s.equals("C")) {
                    s = "char";
                } else if (s.equals("D")) {
                    s = "double";
                } else if (s.equals("F")) {
                    s = "float";
                } else if (s.equals("I")) {
                    s = "int";
                } else if (s.equals("J")) {
                    s = "long";
                } else if (s.equals("S")) {
                    s = "short";
                } else if (s.equals("Z")) {
                    s = "boolean";
                } else if (s.equals("V")) {
                    s = "void";
                } else if (s.startsWith("L")) {
                    s = s.substring(1);
                    if (s.endsWith(";")) {
                        s = s.substring(0, s.length() - 1);
                    }
                }
            }
        }
        if (s.startsWith("java.lang.")) {
            s = s.substring(10);
        }
        // With dimensions the result reads, for example, "[[I" as "Array(2) of int" and "String[]"
        // as "Array(1) of String". A non-array gives the plain name.
        if (i > 0) {
            return "Array(" + i + ") of " + s;
        }
        return s;
    }

    /**
     * Create a string array based on the string given in parameter. Each
     * array element has maximum 31K length.
     */
    public static String[] ToArray(String s) {
        return ToArray(s, 31 * 1024);
    }

    /**
     * Splits s into consecutive chunks of at most max chars. For example "abcdefg" with max 3
     * gives ["abc", "def", "g"], and an empty string gives an empty array.
     */
    public static String[] ToArray(String s, int max) {
        if (s == null) {
            return null;
        }
        ArrayList l = new ArrayList();
        // x is the smaller of max and the chars left, so only the last chunk can be shorter.
        for (int i = 0; (i >= 0) && (i < s.length()); ) {
            int x = Math.min(max, s.length() - i);
            l.add(s.substring(i, i + x));
            i += x;
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    /**
     * Joins the chunks in order with no separator, which undoes ToArray. StringBuffer writes a
     * null element as "null".
     */
    public static String ToString(String[] s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length; i++) {
            sb.append(s[i]);
        }
        return sb.toString();
    }

    /**
     * Collects the tokens returned by StringParser for the given delimiter, in order; a null input
     * returns null.
     */
    public static String[] toArray(String s, String delim) {
        if (s == null) {
            return null;
        }
        StringParser sp = new StringParser(s, delim);
        ArrayList l = new ArrayList();
        while (sp.hasMoreTokens()) {
            l.add(sp.nextToken());
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    /**
     * Encode filesystem unfriendly characters : : % * ? " < > |
     */
    public static String toHexString(String str) {
        if ((str == null) || (str.length() == 0)) {
            return str;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Each listed char is below 0x80, so its hex form always has exactly two digits, for
            // example ':' (0x3a) becomes "%3a". '%' itself is encoded so that fromHexString can
            // tell encoded and literal text apart.
            if ((c == ':') || (c == '%') || (c == '*') || (c == '?') || (c == '"') || (c == '<') || (c == '>') || (c == '|')) {
                sb.append("%").append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Decode the %xx encoded characters produced by toHexString
     */
    public static String fromHexString(String str) {
        if ((str == null) || (str.length() == 0)) {
            return str;
        }
        try {
            int i = 0;
            StringBuffer sb = new StringBuffer();
            while (i < str.length()) {
                char c = str.charAt(i);
                if (c == '%') {
                    i++;
                    StringBuffer s = new StringBuffer();
                    // Exactly two chars after each '%' are read as hex. For example "%3a" becomes
                    // ':'.
                    s.append(str.charAt(i++)).append(str.charAt(i++));
                    sb.append((char) Integer.parseInt(s.toString(), 16));
                } else {
                    sb.append(c);
                    i++;
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Copy the given properties object, including its default values
     */
    public static Properties cloneProperties(Properties src) {
        // propertyNames() includes keys found only in src's defaults, and getProperty resolves
        // them. The copy therefore holds all of them as direct entries and has no defaults object
        // of its own.
        Properties p = new Properties();
        Enumeration en = src.propertyNames();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            p.setProperty(name, src.getProperty(name));
        }
        return p;
    }

    /**
     * Truncate string up to max position
     */
    public static String truncate(String s, int max) {
        if (s == null) {
            return s;
        }
        // A string of exactly max chars also ends up unchanged, because substring(0, max) covers
        // all of it.
        if (s.length() < max) {
            return s;
        }
        return s.substring(0, max);
    }

    /**
     * Return the original String, but with html character entities
     * for accented and special characters.
     */
    public static String ToHtml(String str) {
        if (str == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            // Each UTF-16 char is looked up alone by a linear search of htmlAccents. Every table
            // key is a single char, and chars without an entry are copied unchanged.
            String s = str.substring(i, i + 1);
            boolean found = false;
            for (int ii = 0; ii < htmlAccents.length; ii++) {
                if (htmlAccents[ii][0].equals(s)) {
                    sb.append(htmlAccents[ii][1]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Prints the ToHtml form of the first argument; it requires at least one argument.
     */
    public static void main(String[] args) {
        System.out.println(ToHtml(args[0]));
    }

    /**
     * Each row pairs a one-char string with its HTML named entity; ToHtml matches on column 0 and
     * writes column 1.
     */
    public static String[][] htmlAccents = {
            {"\u00e0", "&agrave;"},
            {"\u00e8", "&egrave;"},
            {"\u00ec", "&igrave;"},
            {"\u00f2", "&ograve;"},
            {"\u00f9", "&ugrave;"},
            {"\u00c0", "&Agrave;"},
            {"\u00c8", "&Egrave;"},
            {"\u00cc", "&Igrave;"},
            {"\u00d2", "&Ograve;"},
            {"\u00d9", "&Ugrave;"},
            {"\u00e1", "&aacute;"},
            {"\u00e9", "&eacute;"},
            {"\u00ed", "&iacute;"},
            {"\u00f3", "&oacute;"},
            {"\u00fa", "&uacute;"},
            {"\u00fd", "&yacute;"},
            {"\u00c1", "&Aacute;"},
            {"\u00c9", "&Eacute;"},
            {"\u00cd", "&Iacute;"},
            {"\u00d3", "&Oacute;"},
            {"\u00da", "&Uacute;"},
            {"\u00dd", "&Yacute;"},
            {"\u00e2", "&acirc;"},
            {"\u00ea", "&ecirc;"},
            {"\u00ee", "&icirc;"},
            {"\u00f4", "&ocirc;"},
            {"\u00fb", "&ucirc;"},
            {"\u00c2", "&Acirc;"},
            {"\u00ca", "&Ecirc;"},
            {"\u00ce", "&Icirc;"},
            {"\u00d4", "&Ocirc;"},
            {"\u00db", "&Ucirc;"},
            {"\u00e3", "&atilde;"},
            {"\u00f5", "&otilde;"},
            {"\u00f1", "&ntilde;"},
            {"\u00c3", "&Atilde;"},
            {"\u00d5", "&Otilde;"},
            {"\u00d1", "&Ntilde;"},
            {"\u00e4", "&auml;"},
            {"\u00eb", "&euml;"},
            {"\u00ef", "&iuml;"},
            {"\u00f6", "&ouml;"},
            {"\u00fc", "&uuml;"},
            {"\u00ff", "&yuml;"},
            {"\u00c4", "&Auml;"},
            {"\u00cb", "&Euml;"},
            {"\u00cf", "&Iuml;"},
            {"\u00d6", "&Ouml;"},
            {"\u00dc", "&Uuml;"},
            {"\u0178", "&Yuml;"},
            {"\u0153", "&oelig;"},
            {"\u0152", "&OElig;"},
            {"\u00e7", "&ccedil;"},
            {"\u00c7", "&Ccedil;"},
            {"\u00a9", "&copy;"},
            {"\u00ae", "&reg;"},
            {"\u20ac", "&euro;"}
    };
}

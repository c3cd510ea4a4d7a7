/*
 * Iterates over a String message by cutting at each delimiter occurrence, then discarding the rest
 * of that line and any following CR/LF run, so each line yields at most one element, taken up to
 * its delimiter. A byte[] message is returned whole as a single element. setMessage must be called
 * first; it resets the position and enables iteration, and next() throws NoSuchElementException
 * once the message is used up.
 */
package zenvizo.convert;

import java.io.Serializable;
import java.util.NoSuchElementException;

import zenvizo.server.system.data.MessageIterator;
import zenvizo.util.FileContent;

/**
 * Splits a String message at a delimiter sequence; the rest of the line
 * after each delimiter is skipped.
 */
public class EndOfLineMarkIterator implements MessageIterator, Serializable {
    /**
     * Read position in str; used only for String messages.
     */
    int idx = 0;
    boolean more = false;
    String str;
    byte[] byt;

    String delimiter = "'";

    public void setDelimiter(String d) {
        delimiter = d;
    }

    public void setMessage(Object o) {
        if (o == null)
            throw new IllegalArgumentException();
        else if (o instanceof String) {
            str = (String)o;
            byt = null;
        } else if (o instanceof byte[]) {
            str = null;
            byt = (byte[])o;
        } else
            throw new IllegalArgumentException();

        more = true;
        idx = 0;
    }

    public boolean hasNext() {
        return more;
    }

    public Object next() {
        Object ret = null;
        int i;

        if (!more) {
            throw new NoSuchElementException();
        }
        if (str != null) {
            // Example with delimiter EOL over "abcEOL x\r\ndefEOL\n": the first call returns "abc"
            // and idx lands on 'd', the second returns "def" and reaches the end, so more becomes
            // false.
            i = str.indexOf(delimiter, idx);
            if (i >= idx) {
                ret = str.substring(idx, i);
                idx = i + delimiter.length();
                int max = str.length();
                // line end
                for (i = idx; i < max && str.charAt(i) != '\n' && str.charAt(i) != '\r'; i++)
                    ;
                // skip NL and CR
                for (; i < max && (str.charAt(i) == '\r' || str.charAt(i) == '\n'); i++)
                    ;
                idx = i;
                if (idx == str.length())
                    more = false;
            } else {
                // No delimiter remains: the rest of the text, possibly empty, is the last element.
                ret = str.substring(idx);
                more = false;
            }
        } else {
            ret = byt;
            more = false;
        }
        return ret;
    }

    public static void main(String[] args) throws Exception {
        EndOfLineMarkIterator si = new EndOfLineMarkIterator();

        String str = new String(FileContent.getContent(args[0]));
        si.setDelimiter("EOL");
        si.setMessage(str);
        while (si.hasNext()) {
            String s = (String)si.next();
            System.out.println("[" + s + "]");
        }
    }
}

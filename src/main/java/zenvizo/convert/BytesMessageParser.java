/*
 * Splits a byte buffer into tokens for iteration, either line by line or at a single- or
 * multi-byte delimiter held by ByteArrayParser. The shared read position idx is moved past the
 * delimiter by each call to next(). A single-byte delimiter combined with an escape is routed to
 * nextWithEscape, which skips escaped delimiters and collapses doubled escapes. When a repetitor
 * is set, each token containing its first byte is split again by a nested ByteArrayParser, so
 * next() returns either a byte[] or an Object[] of sub-tokens.
 */
package zenvizo.convert;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import zenvizo.util.ByteArrayParser;
import zenvizo.util.FileContent;

public class BytesMessageParser extends ByteArrayParser {
    /**
     * Optional second-level delimiter; while it is null, next() and nextWithEscape() return tokens
     * unsplit.
     */
    private byte[] repetitor;

    /**
     * Test driver: args are the file, then delimiter, escape, quote and repetitor, where "-"
     * leaves that position unset; with only the file given, a single space is the delimiter.
     * Tokens from hasMoreTokens/nextToken are printed numbered from 1.
     */
    public static void main(String args[]) throws Exception {
        byte[] buffer = FileContent.getContent(args[0]);
        BytesMessageParser sp;

        if (args.length == 1)
            sp = new BytesMessageParser(buffer, " ");
        else {
            if (args.length < 2) {
                System.err.println("usage: BytesMessageParser file_to_parse [delimiter][escape][quote][repetitor]");
                return;
            }
            // allow NL on the command line as a newline delimiter
            if ("NL".equals(args[1])) {
                args[1] = "${nl}";
            }
            sp = new BytesMessageParser(buffer, args[1]);
            if (args.length > 2 && !"-".equals(args[2]))
                sp.setEscape(args[2].getBytes());
            if (args.length > 3 && !"-".equals(args[3]))
                sp.setQuote(args[3].getBytes());
            if (args.length > 4 && !"-".equals(args[4]))
                sp.setRepetitor(args[4].getBytes());
        }

        System.out.print("parsing string with delimiter='" + new String(sp.delimiter) + "'");
        if (sp.quote != null)
            System.out.print(" with quote='" + sp.quote + "'");
        if (sp.repetitor != null)
            System.out.print(" with repetitor='" + sp.repetitor + "'");
        System.out.println();

        int i = 1;
        while (sp.hasMoreTokens()) {
            System.out.println(i + " : <" + new String(sp.nextToken()) + ">");
            i++;
        }
    }

    public BytesMessageParser(byte[] s, byte t) {
        super(s, t);
    }

    public BytesMessageParser(byte[] s, String t) {
        super(s, t);
    }

    public void setRepetitor(byte[] s) {
        repetitor = s;
    }

    /**
     * In line mode one line is read ahead, so a held non-null line means another is available;
     * otherwise the flag set by the last token scan decides.
     */
    public boolean hasNext() {
        if (lnr)
            return line != null;
        else
            return hasMore;
    }

    public Object next() {
        int i = 0;
        byte[] buf;

        if (lnr) {
            byte[] l = line;
            try {
                // Read ahead the following line; a read failure ends iteration instead of
                // propagating.
                line = readLine();
            } catch (Exception e) {
                line = null;
            }
            return l;
        } else {
            if (delimiter.length == 1 && escape != null)
                return nextWithEscape();

            if (delimiter.length != 1) {
                int start, k = 0, j;
                boolean found;
                start = idx;
                // Find the first delimiter byte from start, then compare the remaining delimiter
                // bytes; on a mismatch or at buffer end, restart one byte after the candidate k.
                // Example: delimiter "ab" over "xaxaby" rejects index 1, matches at 3, so k=3 and
                // the token is "xax".
                do {
                    for (i = start; i < len && toParse[i] != delimiter[0]; i++);
                    if (i == len) {
                        i = -1;
                        break;
                    }
                    k = i;

                    found = true;
                    for (j = 1, i++; j < delimiter.length; j++, i++)
                        if (i >= len || toParse[i] != delimiter[j]) {
                            found = false;
                            start = k + 1;
                        }
                } while (!found);
                // no delimiter left: keep i at -1
                if (i != -1)
                    i = k;
            } else {
                for (i = idx; i < len && toParse[i] != delimiter[0]; i++);
            }
            // delimiter found
            if (i >= 0 && i < len) {
                // The token is the bytes from idx up to the delimiter start; idx then jumps past
                // the whole delimiter.
                buf = new byte[i - idx];
                System.arraycopy(toParse, idx, buf, 0, buf.length);
                idx = i + delimiter.length;
                hasMore = true;
            } else {
                // With no delimiter left, the rest of the buffer is the final token, even when
                // empty.
                buf = new byte[len - idx];
                System.arraycopy(toParse, idx, buf, 0, buf.length);
                hasMore = false;
            }
        }
        // Records the raw token length before any repetitor split.
        lastParsedLength = buf.length;

        // Sub-tokens reuse this parser's quote and escape, so callers must accept an Object[] here
        // instead of a byte[].
        if (repetitor != null && hasRepetiror(buf)) {
            ArrayList l = new ArrayList();
            ByteArrayParser sp = new ByteArrayParser(buf, repetitor);

            sp.setQuote(quote);
            sp.setEscape(escape);
            while (sp.hasMoreTokens())
                l.add(sp.nextToken());

            return l.toArray(new Object[l.size()]);
        } else
            return buf;
    }

    /**
     * Only the first byte of the repetitor is tested.
     */
    private boolean hasRepetiror(byte[] buff) {
        for (int i = 0; i < buff.length; i++) {
            if (buff[i] == repetitor[0])
                return true;
        }
        return false;
    }

    private Object nextWithEscape() {
        int i;
        boolean stay;

        stay = false;
        for (i = idx; i < len && toParse[i] != delimiter[0]; i++);
        do {
            // delimiter found
            if (i < len && i > 0 && toParse[i - 1] == escape[0]) {
                int j = i - 1;
                int k = 0;
                while (j >= idx && toParse[j] == escape[0]) {
                    j--;
                    k++;
                }
                if (k % 2 == 1) {
                    i++;
                    stay = true;
                } else
                    stay = false;
            } else
                stay = false;
            if (stay) {
                for (; i < len && toParse[i] != delimiter[0]; i++);
            }
        } while (stay);

        byte[] buf;
        if (i >= 0 && i < len) {
            buf = new byte[i - idx];
            System.arraycopy(toParse, idx, buf, 0, buf.length);
            // The delimiter is one byte here, so idx moves one past it.
            idx = i + 1;
            hasMore = true;
        } else {
            buf = new byte[len - idx];
            System.arraycopy(toParse, idx, buf, 0, buf.length);
            hasMore = false;
        }

        // Length is taken before doubled escapes are collapsed, so it counts the bytes consumed
        // from the buffer.
        lastParsedLength = buf.length;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Each pair of escape bytes becomes one; a lone escape, such as the one before an escaped
        // delimiter, is kept.
        for (i = 0; i < buf.length; i++) {
            if (i < buf.length - 1 && buf[i] == escape[0] && buf[i + 1] == escape[0]) {
                baos.write(buf[i]);
                i++;
            } else
                baos.write(buf[i]);
        }
        buf = baos.toByteArray();

        if (repetitor != null && hasRepetiror(buf)) {
            ArrayList l = new ArrayList();
            ByteArrayParser sp = new ByteArrayParser(buf, repetitor);

            sp.setQuote(quote);
            sp.setEscape(escape);
            while (sp.hasMoreTokens())
                l.add(sp.nextToken());

            return l.toArray(new Object[l.size()]);
        } else
            return buf;
    }

    private Object nextWithQuote() {
        return null;
    }
}

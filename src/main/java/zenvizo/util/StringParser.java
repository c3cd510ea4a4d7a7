/*
 * Splits a string into tokens, one call at a time. The delimiter can be one character, a longer
 * string, the platform file separator ("${/}"), or line breaks ("${nl}", which reads whole lines
 * through a LineNumberReader). Optional escape, quote and end-of-record settings change the scan,
 * and an end-of-record stops the parser. getLastParsedLength reports how many characters each call
 * used, so a caller can sum them and start a new parser on the rest, as main does. The scanning
 * methods share the cursor idx and the hasMore and eorLength state, and init resets a parser for
 * new text.
 */
package zenvizo.util;

import java.io.File;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.StringReader;

public
class StringParser implements Serializable {

    /** line to parse */
    protected String toParse;
    /**
     * Cached length of toParse; every scan stops here.
     */
    protected int len;
    protected String delimiter;
    /**
     * Read only by the one-character scans, so it matters only while oneCharDelim is true.
     */
    protected char delimiterChar;
    protected String escape;
    /**
     * The escape string written twice; tokens containing it go through a replacement before being
     * returned.
     */
    protected String escesc;
    /**
     * Only this first character of escape decides whether a delimiter is escaped.
     */
    protected char escapeChar;
    protected String quote;
    /**
     * Only the first character of the quote string is recognised.
     */
    protected char quoteChar;

    /**
     * False for delimiters longer than one character. The scan then uses indexOf and findEOR, and
     * escape and quote settings are ignored.
     */
    protected boolean oneCharDelim = true;

    /**
     * Starts true, so a new parser over an empty string still reports one token, the empty string;
     * line mode does not consult it.
     */
    protected boolean hasMore = true;
    /**
     * Offset in toParse where the next token begins; each call moves it past the token and its
     * delimiter or end-of-record run.
     */
    protected int idx = 0;

    /**
     * Characters used by the latest nextToken call, counting the delimiter or the whole
     * end-of-record run; for "a,b" with ',' the first call sets 2 and the second 1.
     */
    protected int lastParsedLength;

    /**
     * Non-null only in "${nl}" mode, which then bypasses every other setting.
     */
    protected LineNumberReader lnr;
    /**
     * Line read ahead and handed out by the next nextToken call; null ends line mode.
     */
    protected String line;
    /**
     * Length of the read-ahead line plus its \r, \n or \r\n terminator.
     */
    protected int lineLength;
    /**
     * Offset in toParse just past the read-ahead line and its terminator.
     */
    protected int consumed;

    protected String endOfRecord;
    /**
     * Set by "${nl}": any \r or \n then counts as an end-of-record mark instead of a literal
     * string.
     */
    protected boolean newlineEOR;
    /**
     * Length of the end-of-record run found by the latest scan; 0 means the token ended at a
     * delimiter or at the end of the text.
     */
    protected int eorLength;

    /**
     * Command-line check. The first argument is the text, or "file:" followed by a path, then come
     * delimiter, escape, quote and end-of-record, where "-" leaves one unset. Each pass parses the
     * unparsed rest with a fresh parser, summing getLastParsedLength, and passes repeat until the
     * whole text is used.
     */
    public static
    void main(String[] args) throws Exception {
        String delimiter = null;
        String escape = null;
        String quote = null;
        String eor = null;
        int toParse = 0;
        String content = null;
        if (args.length > 0) {
            if (args[0].startsWith("file:")) {
                content = new String(zenvizo.util.FileContent
                        .getContent(args[0].substring(5)));
            } else {
                content = args[0];
            }
            toParse = content.length();
            if (args.length >= 2) {
                delimiter = args[1];
                if (args.length > 2) if (!"-".equals(args[2])) escape = args[2];
                if (args.length > 3) if (!"-".equals(args[3])) quote = args[3];
                if (args.length > 4) if (!"-".equals(args[4])) eor = args[4];
            }
            System.out.print("parsing string with delimiter='" + delimiter);
            if (escape != null) System.out.print(" with escape='" + escape + "'");
            if (quote != null) System.out.print(" with quote='" + quote + "'");
            if (eor != null) System.out.print(" with endOfRecord='" + eor + "'");
            System.out.print("\nTotal length to parse : " + toParse);
            System.out.println();
            StringParser sp;
            int length = 0;
            String chunk = content;
            do {
                // Restart just after the characters counted so far, which is how text after an
                // end-of-record is reached.
                if (length > 0) chunk = content.substring(length);
                System.out.println("\nTo parse : " + chunk);
                System.out.println("\nLength to parse : " + chunk.length());
                if (delimiter != null)
                    sp = new StringParser(chunk, delimiter);
                else
                    sp = new StringParser(chunk);
                if (escape != null) sp.setEscape(escape);
                if (quote != null) sp.setQuote(quote);
                if (eor != null) sp.setEndOfRecord(eor);
                int pl = 0;
                int lastLength = length;
                for (int i = 1; sp.hasMoreTokens(); i++) {
                    System.out.println(
                            i + " : <" + sp.nextToken() + "> len : " + sp.getLastParsedLength());
                    pl = sp.getLastParsedLength();
                    if (pl > 0) {
                        length += pl;
                    } else {
                        break;
                    }
                }
                // Characters this pass used, so the printed slice is exactly the consumed prefix
                // of chunk.
                pl = length - lastLength;
                System.out.println("Parsed [" + chunk.substring(0, pl) + "] parsed length : " + pl);
            } while (length < toParse);
            System.out.println("Total parsed length : " + length);
        } else {
            System.err.println("usage: StringParser string_to_parse [delimiter] [escape] [quote] [eor]");
        }
    } // end main()

    /**
     * constructs an empty parser using space
     * as delimiter
     */
    public StringParser() {
        toParse = "";
        len = 0;
        delimiter = " ";
        delimiterChar = ' ';
        // With hasMore false this parser yields no tokens until init gives it text.
        hasMore = false;
    }

    /**
     * constructs from <code>String</code> using space
     * as delimiter
     */
    public StringParser(String s) {

        toParse = s;
        len = toParse.length();
        delimiter = " ";
        delimiterChar = ' ';

    }

    /**
     * constructs from <code>String</code>, with delimiter
     * is <code>char</code>
     */
    public StringParser(String s, char t) {

        toParse = s;
        len = toParse.length();
        delimiter = "" + t;
        delimiterChar = t;

    }

    /**
     * constructs from <code>String</code>, by specifying delimiter
     */
    public StringParser(String s, String t) {

        toParse = s;
        len = toParse.length();
        // An empty delimiter falls back to a space.
        if (t.length() == 0) {
            delimiter = " ";
            delimiterChar = ' ';
        } else if ("${/}".equals(t)) {
            delimiter = File.separator;
            delimiterChar = File.separatorChar;
        } else if ("${nl}".equals(t)) {
            // Line mode reads the first line ahead here so hasMoreTokens can answer from line;
            // delimiter, escape and quote play no part afterwards.
            lnr = new LineNumberReader(new StringReader(s));
            try {
                line = lnr.readLine();
                computeConsumed(line);
            } catch (Exception x) {
                x.printStackTrace();
                line = null;
            }
        } else {
            delimiter = t;
            if (delimiter.length() == 1) {
                delimiterChar = delimiter.charAt(0);
            } else {
                // Longer delimiters are matched as whole strings by indexOf in nextToken.
                oneCharDelim = false;
            }
        }

    }

    /**
     * Null or empty input keeps any earlier escape. For an escape of "~", escapeChar is '~' and
     * escesc is "~~".
     */
    public void setEscape(String s) {
        if (s != null && s.length() > 0) {
            escape = s;
            escapeChar = escape.charAt(0);
            StringBuffer stb = new StringBuffer(escape);
            stb.append(escape);
            escesc = stb.toString();
        }
    }

    /**
     * Null or empty input keeps any earlier quote; quoting applies only with a one-character
     * delimiter and no escape set.
     */
    public void setQuote(String s) {
        if (s != null && s.length() > 0) {
            quote = s;
            quoteChar = quote.charAt(0);
        }
    }
    /**
     * Any other non-empty string is matched literally; once "${nl}" has been set, a later call
     * does not clear newlineEOR.
     */
    public void setEndOfRecord(String s) {
        if (s != null && s.length() > 0) {
            endOfRecord = s;
            if ("${nl}".equals(s)) newlineEOR = true;
        }
    }

    /** @see #hasMoreTokens() */
    public boolean hasNext() {
        return hasMoreTokens();
    }

    /** @see #nextToken() */
    public Object next() {
        return nextToken();
    }

    /**
     * Tests if there are more tokens available from this tokenizer's string.
     * @return  <code>true</code> if and only if there is at least one
     * token in the string after the current position;
     * <code>false</code> otherwise.
     */
    public boolean hasMoreTokens() {
        // Line mode answers from the read-ahead line; otherwise from hasMore, as left by the last
        // scan.
        if (lnr != null) {
            return line != null;
        }
        return hasMore;
    }

    /**
     * Returns the next token from this string tokenizer.
     * Can return null is an End of Record if found after an empty record
     * @return  the next token from this string tokenizer.
     */
    public String nextToken() {
        int i = 0;
        // Hand out the read-ahead line, then read the next one. lastParsedLength takes the
        // returned line's lineLength before computeConsumed overwrites it, and idx becomes the
        // offset after the returned line. At end of input the new line is null, computeConsumed
        // throws on it, and the catch leaves line null.
        if (lnr != null) {
            String l = line;
            try {
                line = lnr.readLine();
                lastParsedLength = lineLength;
                idx = consumed;
                computeConsumed(line);
            } catch (Exception e) {
                line = null;
            }
            return l;
        }

        // Escape handling takes precedence over quoting when both are set.
        if (oneCharDelim && escape != null && escape.length() > 0) {
            return nextTokenWithEscape();
        }
        if (oneCharDelim && quote != null && quote.length() > 0) {
            return nextTokenWithQuote();
        }
        // Reset so that, when no end-of-record test runs, a length left from an earlier call
        // cannot end this token.
        eorLength = 0;
        // At each position the delimiter is checked before the end-of-record mark.
        if (oneCharDelim) for (i = idx; i < len; i++) {
            if (toParse.charAt(i) == delimiterChar) break;
            if (endOfRecord != null && endOfRecord.length() > 0)
                if (testEOR(toParse, i, len)) break;
        }
        else {
            // Whichever comes first wins: the next delimiter or the first end-of-record between
            // idx and it. findEOR also sets eorLength.
            i = toParse.indexOf(delimiter, idx);
            int ei = findEOR(toParse, idx, i);
            if (ei != -1 && (i == -1 || ei < i)) i = ei;
        }
        String str;
        // With delimiter ',' and end-of-record ";", the text "a,b;;c" gives "a" first. The second
        // call stops at index 3, where testEOR finds a run of 2, returns "b", sets
        // lastParsedLength 3 and idx 5, and clears hasMore. "c" is left for a new parser starting
        // at 2+3 = 5.
        if (i >= 0 && i < len) {
            str = toParse.substring(idx, i);
            if (eorLength > 0) {
                lastParsedLength = i + eorLength - idx;
                idx = i + eorLength;
                hasMore = false;
                // An end-of-record with nothing before it yields null rather than an empty token.
                if (str.length() == 0) return null;
            } else {
                lastParsedLength = i + delimiter.length() - idx;
                idx = i + delimiter.length();
                hasMore = true;
            }
        } else {
            // No delimiter left, so the rest of the text is the last token.
            str = toParse.substring(idx, len);
            lastParsedLength = len - idx;
            hasMore = false;
            if (eorLength > 0 && str.length() == 0) return null;
        }
        return str;
    }

    /**
     * Gives null once hasMore is false, which includes after an end-of-record even if text follows
     * it.
     */
    public String remains() {
        if (!hasMore) return null;
        return toParse.substring(idx);
    }

    /**
     * Previews without moving the cursor: the next x characters, or all remaining when x is 0 or
     * too large, regardless of delimiters. In line mode it previews the start of the read-ahead
     * line.
     */
    public String viewNextToken(int x) {
        if (lnr != null) {
            if (line == null) return null;
            if (x < line.length()) return line.substring(0, x);
            return line;
        }
        if (x == 0 || x > len - idx) x = len - idx;
        return toParse.substring(idx, idx + x);
    }

    /**
     * Uses the same cursor and end-of-record bookkeeping as the plain scan, but escaped delimiters
     * stay in the token together with their escape characters.
     */
    private String nextTokenWithEscape() {
        int i;
        boolean stay = false;
        int j, k;

        i = idx;
        stay = false;
        eorLength = 0;
        for ( ; ; ) {
            if (i >= len || toParse.charAt(i) == delimiterChar) {
                if (eorLength > 0) break;
                // a delimiter preceded by an odd number of escapes is part of the token
                if (i < len && i > 0 && toParse.charAt(i - 1) == escapeChar) {
                    // Counts the escape run ending just before the delimiter, going back no
                    // further than idx. With escape '~' and delimiter ',', "a~,b,c" has a run of
                    // 1, so the first token is "a~,b". "x~~,y" has a run of 2 and ends the token
                    // at "x~~".
                    for (j = i - 1, k = 0;
                         j >= idx && toParse.charAt(j) == escapeChar;
                         j--, k++) ;
                    if (k % 2 == 1)
                        stay = true;
                    else
                        stay = false;
                } else {
                    stay = false;
                }
                if (!stay) break;
                i++;
                continue;
            }
            // End-of-record marks cannot be escaped: one ends the token even right after an
            // escape.
            if (endOfRecord != null && endOfRecord.length() > 0)
                if (testEOR(toParse, i, len)) break;
            i++;
        }
        String str;
        if (i >= 0 && i < len) {
            str = toParse.substring(idx, i);
            if (eorLength > 0) {
                lastParsedLength = i + eorLength - idx;
                idx = i + eorLength;
                hasMore = false;
                if (str.length() == 0) return null;
            } else {
                lastParsedLength = i + delimiter.length() - idx;
                idx = i + delimiter.length();
                hasMore = true;
            }
        } else {
            str = toParse.substring(idx, len);
            lastParsedLength = len - idx;
            hasMore = false;
            if (eorLength > 0 && str.length() == 0) return null;
        }
        // Tokens containing the doubled escape go through StringUtility.replace with escesc and
        // the single escape.
        if (str.indexOf(escesc) != -1)
            return StringUtility.replace(str, escesc, escape);
        return str;
    }

    /**
     * Only a token whose first character at idx is the quote is treated as quoted; any other token
     * scans exactly like the plain one-character path.
     */
    private String nextTokenWithQuote() {
        int i;
        boolean inQuote;
        char c;
        StringBuffer sb;
        boolean hasQuote;
        if (idx < len) {
            hasQuote = toParse.charAt(idx) == quoteChar;
        } else {
            hasQuote=false;
        }
        eorLength = 0;
        if (!hasQuote) {
            for (i = idx; i < len; i++) {
                if (toParse.charAt(i) == delimiterChar) break;
                if (endOfRecord != null && endOfRecord.length() > 0)
                    if (testEOR(toParse, i, len)) break;
            }
            String str;
            if (i >= 0 && i < len) {
                str = toParse.substring(idx, i);
                if (eorLength > 0) {
                    lastParsedLength = i + eorLength - idx;
                    idx = i + eorLength;
                    hasMore = false;
                    if (str.length() == 0) return null;
                } else {
                    lastParsedLength = i + delimiter.length() - idx;
                    idx = i + delimiter.length();
                    hasMore = true;
                }
            } else {
                str = toParse.substring(idx, len);
                lastParsedLength = len - idx;
                hasMore = false;
                if (eorLength > 0 && str.length() == 0) return null;
            }
            return str;
        }

        // Each quote character toggles inQuote and is dropped, delimiters inside quotes are kept,
        // and other characters after a closing quote are dropped until the delimiter. With quote
        // '|' and delimiter ',', "|a,b|x,c" returns "a,b" with lastParsedLength 7, and "|a||b|"
        // yields "ab".
        inQuote = true;
        sb = new StringBuffer();
        eorLength = 0;
        for (i = idx + 1; i < len; i++) {
            c = toParse.charAt(i);
            // End-of-record ends the token even inside quotes; testEOR returns false when none is
            // set.
            if (testEOR(toParse, i, len)) break;
            if (c == quoteChar) {
                if (!inQuote) {
                    inQuote = true;
                } else {
                    inQuote = false;
                }
            } else if (c == delimiterChar) {
                if (!inQuote) break;
                sb.append(c);
            } else if (inQuote) {
                sb.append(c);
            }
        }
        if (i >= 0 && i < len) {
            if (eorLength > 0) {
                lastParsedLength = i + eorLength - idx;
                idx = i + eorLength;
                hasMore = false;
                if (eorLength > 0 && sb.length() == 0) return null;
            } else {
                lastParsedLength = i + delimiter.length() - idx;
                idx = i + delimiter.length();
                hasMore = true;
            }
        } else {
            // Text ran out: i equals len, idx stays where the token began, and hasMore becomes
            // false.
            lastParsedLength = i - idx;
            hasMore = false;
            if (eorLength > 0 && sb.length() == 0) return null;
        }
        return sb.toString();
    }
    public int getLastParsedLength() {
        return lastParsedLength;
    }

    /**
     * Reuses the parser on new text with a space delimiter; escape, quote, end-of-record and any
     * line-mode reader set earlier are kept.
     */
    public void init(String s) {

        toParse = s;
        len = toParse.length();
        idx = 0;
        hasMore = true;
        delimiter = " ";
        delimiterChar = ' ';
        oneCharDelim = true;

    }

    /**
     * Same as init(String) but with the given one-character delimiter.
     */
    public void init(String s, char t) {

        toParse = s;
        len = toParse.length();
        idx = 0;
        hasMore = true;
        char[] c = new char[1];
        c[0] = t;
        delimiter = new String(c);
        delimiterChar = t;
        oneCharDelim = true;

    }

    /**
     * As in the String constructor, an empty delimiter means space, but "${/}" and "${nl}" are
     * taken as literal delimiters here.
     */
    public void init(String s, String t) {

        toParse = s;
        len = toParse.length();
        idx = 0;
        hasMore = true;
        if (t.length() == 0) {
            delimiter = " ";
            delimiterChar = ' ';
            oneCharDelim = true;
        } else {
            delimiter = t;
            if (delimiter.length() == 1) {
                delimiterChar = delimiter.charAt(0);
                oneCharDelim = true;
            } else {
                oneCharDelim = false;
            }
        }

    }

    /**
     * Counts the run of back-to-back end-of-record marks starting at i into eorLength and reports
     * whether there was one. In "${nl}" mode each \r or \n counts 1, so "\r\n\r\n" gives 4.
     * Otherwise the whole string must match, so with ";" the text ";;x" gives 2.
     */
    protected boolean testEOR(String toParse, int i, int len) {
        eorLength = 0;
        int eorl = 0;
        int ei;
        do {
            char c = toParse.charAt(i);
            eorl = 0;
            if (endOfRecord != null && endOfRecord.length() > 0) {
                if (newlineEOR) {
                    if (c == '\n' || c == '\r') {
                        eorl = 1;
                    }
                } else {
                    // Matches endOfRecord one character at a time without going past len; a
                    // partial match counts as none.
                    for (ei = 0, eorl = endOfRecord.length();
                         ei < eorl && i + ei < len && toParse.charAt(i + ei) == endOfRecord.charAt(ei);
                         ei++) {
                    }
                    if (ei != eorl) eorl = 0;
                }
            }
            if (eorl > 0) {
                i += eorl;
                eorLength += eorl;
            }
        } while (eorl != 0 && i < len);
        return eorLength > 0;
    }

    // return location in "toParse" delim index detected, -1 if none
    protected int findEOR(String toParse, int start, int end) {
        // Searches from start up to end, where end -1 means the end of the text, for the first
        // mark. Marks that follow it directly are added into eorLength, and the first mark's index
        // is returned, or -1 if none.
        if (endOfRecord == null || endOfRecord.length() == 0) return -1;
        if (end == -1) end = toParse.length();
        int eorl = 0;
        int i;
        int ei;
        int first = -1;
        eorLength = 0;
        for (i = start; ; ) {
            eorl = 0;
            for (; i < end; i++) {
                if (newlineEOR) {
                    char c = toParse.charAt(i);
                    // A \r or \n followed by another \r or \n counts as one two-character step, as
                    // with \r\n; one in the last position before end is not counted.
                    if ((c == '\n' || c == '\r') && i < end - 1) {
                        c = toParse.charAt(i + 1);
                        if (c != '\n' && c != '\r') {
                            eorl = 1;
                        } else {
                            eorl = 2;
                        }
                    }
                } else {
                    for (ei = 0, eorl = endOfRecord.length();
                         ei < eorl && i + ei < len && toParse.charAt(i + ei) == endOfRecord.charAt(ei);
                         ei++) {
                    }
                    if (ei != eorl) eorl = 0;
                }
                // Once a mark is found, each pass checks just one position, so only marks that
                // follow directly extend the run.
                if (eorl != 0 || first != -1) break;
            }
            if (eorl != 0) {
                if (first == -1) first = i;
                i += eorl;
                eorLength += eorl;
            }
            if (eorl == 0 || i >= end) break;
        }
        if (eorLength == 0) return -1;
        return first;
    }

    /**
     * readLine drops the terminator, so this looks at toParse just after the line to add it back:
     * \r\n counts 2, a lone \r or \n counts 1. For "ab\r\ncd" the first line gives lineLength 4
     * and consumed 4.
     */
    protected void computeConsumed(String line) {
        lineLength = line.length();
        if (lineLength + consumed < len) {
            char nc = toParse.charAt(lineLength + consumed);
            if (nc == '\r') {
                lineLength++;
                if (lineLength + consumed < len) {
                    if (toParse.charAt(lineLength + consumed) == '\n') lineLength++;
                }
            } else if (nc == '\n') {
                lineLength++;
            }
        }
        consumed += lineLength;
    }
}

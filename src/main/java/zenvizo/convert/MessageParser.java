/*
 * Splits a text into delimited fields, one field per call, and can give special meaning to an
 * escape character, a quote character, an end-of-record marker and a repetition separator. When a
 * line reader is set, next hands out lines read ahead. Otherwise it picks one of three scans: an
 * escape-aware scan or a quote-aware scan, both only for single-character delimiters, or a plain
 * scan for everything else. Each scan moves the shared position idx, records lastParsedLength and
 * sets hasMore, which hasNext reports; a record terminator clears hasMore, so one parser covers
 * one record. A field holding the repetitor comes back as a String[] instead of a String, and main
 * runs all this on a command-line string or file and prints the fields.
 */
package zenvizo.convert;

import java.util.ArrayList;

import zenvizo.util.FileContent;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 * <p>Title: MessageParser</p>
 * <p>Description: This parser is dedicated to split the delimited logical text record,
 * handling to escaping and repetition notions.
 * It does not handle Line Delimitated Records, as it can be used in situations where the input is a stream.
 * Be careful when using Repetition ssociated to default separator as this will result in a “String[]” element type in 
 * addition to default “String” element type.</p>
 *
 */
public class MessageParser extends StringParser {

    /**
     * Separator for repeated values inside one field; when null or empty no splitting happens, so
     * every non-null field is returned as a String.
     */
    private String repetitor;

    /**
     * utility to test parsing
     * @param args Command Line argument.
     * @throws Exception Exception.
     */
    public static void main(String[] args) throws Exception {
        // Each setting stays null unless given; arguments after the text are positional, and "-"
        // leaves that one unset so a later one can still be given.
        String delimiter = null;
        String escape = null;
        String quote = null;
        String repetitor = null;
        String eor = null;
        int toParse = 0;
        String content = null;
        if (args.length <= 0) {
            System.err.println("usage: StringParser string_to_parse [delimiter] [escape] [quote] [repetitor] [eor]");
        } else {
            if (args[0].startsWith("file:")) {
                // A "file:" prefix makes the rest of the argument a path whose content is parsed
                // instead of the argument itself.
                content = new String(FileContent.getContent(args[0].substring(5)));
            } else {
                content = args[0];
            }
            toParse = content.length();
            if (args.length >= 2) {
                // With a single argument delimiter stays null, and the parser below falls back to
                // its default delimiter.
                delimiter = args[1];
                if (args.length > 2 && !"-".equals(args[2])) {
                    escape = args[2];
                }
                if (args.length > 3 && !"-".equals(args[3])) {
                    quote = args[3];
                }
                if (args.length > 4 && !"-".equals(args[4])) {
                    repetitor = args[4];
                }
                if (args.length > 5 && !"-".equals(args[5])) {
                    eor = args[5];
                }
            }
            System.out.print("parsing string with delimiter='" + delimiter + "'");
            if (escape != null) {
                System.out.print(" with escape='" + escape + "'");
            }
            if (quote != null) {
                System.out.print(" with quote='" + quote + "'");
            }
            if (repetitor != null) {
                System.out.print(" with repetitor='" + repetitor + "'");
            }
            if (eor != null) {
                // The end-of-record argument goes through StringUtility.escape before it is
                // printed and handed to each parser.
                eor = StringUtility.escape(eor);
                System.out.print(" with endOfRecord='" + eor + "'");
            }
            System.out.println("\nTotal length to parse : " + toParse);
            int length = 0;
            String chunk = content;
            // Each pass builds a fresh parser on the text not yet consumed, because reaching an
            // end-of-record stops a parser; length adds up the characters consumed across all
            // passes.
            do {
                if (length > 0) {
                    chunk = content.substring(length);
                }
                System.out.println("\nTo parse : " + chunk);
                System.out.println("\nLength to parse : " + chunk.length());
                MessageParser sp;
                if (delimiter != null) {
                    sp = new MessageParser(chunk, delimiter);
                } else {
                    sp = new MessageParser(chunk);
                }
                if (escape != null) {
                    sp.setEscape(escape);
                }
                if (quote != null) {
                    sp.setQuote(quote);
                }
                if (repetitor != null) {
                    sp.setRepetitor(repetitor);
                }
                if (eor != null) {
                    sp.setEndOfRecord(eor);
                }
                int pl = 0;
                int lastLength = length;
                int i = 1;
                while (sp.hasMoreTokens()) {
                    Object o = sp.next();
                    // A non-null token that is not a String is the String[] from repetition
                    // splitting, and each part is printed on its own line.
                    if (o != null && !(o instanceof String)) {
                        String[] sub = (String[]) o;
                        if (sub != null) {
                            for (int j = 0; j < sub.length; j++) {
                                System.out.println("\t" + j + " : <" + sub[j] + "> len " + sp.getLastParsedLength());
                            }
                        }
                    } else {
                        System.out.println(i + " : <" + o + "> len : " + sp.getLastParsedLength());
                    }
                    pl = sp.getLastParsedLength();
                    // A token that consumed nothing ends this pass, so the inner loop cannot spin
                    // on the same position.
                    if (pl <= 0) {
                        break;
                    }
                    length += pl;
                    i++;
                }
                // Characters consumed by this pass alone, used to echo exactly the slice of chunk
                // it covered.
                pl = length - lastLength;
                System.out.println("Parsed [" + chunk.substring(0, pl) + "] parsed length: " + pl);
            } while (length < toParse);
            System.out.println("Total parsed length : " + length);
        }
    }

    /**
     * To instantiate a new MessageParser.
     * Uses default delimiter.
     */
    public MessageParser(String text) {
        super(text);
    }

    /**
     * Instantiates a new MessageParser.
     *
     * @param text  The text to parse.
     * @param delim The delimiter to use top parse the text.
     */
    public MessageParser(String text, char delim) {
        super(text, delim);
    }

    /**
     * Instantiates a new MessageParser.
     *
     * @param text  The text to parse.
     * @param delim The delimiter to use top parse the text.
     */
    public MessageParser(String text, String delim) {
        super(text, delim);
    }

    /**
     * Changes the current repetitor used to split repetitive data.
     * @param rep New value for repetitor.
     */
    public void setRepetitor(String rep) {
        repetitor = rep;
    }

    /**
     * Tests if there are more data available in the parser.
     *
     * @return true if the parser contains additional data - false otherwise.
     */
    @Override
    public boolean hasNext() {
        // In line-reader mode the next line is read ahead, so more data exists while that buffered
        // line is non-null.
        if (lnr != null) {
            return line != null;
        }
        return hasMore;
    }

    /**
     * Gets the next data chunk of data in the parser.
     * The returned object is in most of the instance a String, unless repetition character is in the string.
     * In this case the returned object is a String array.
     *
     * @return The parsed data chunk.
     */
    @Override
    public Object next() {
        int i = 0;
        if (lnr != null) {
            // Returns the line read on the previous call and reads the following one now; idx and
            // lastParsedLength come from the reader's bookkeeping, and a failed read nulls line so
            // hasNext turns false.
            String previousLine = line;
            try {
                line = lnr.readLine();
                lastParsedLength = lineLength;
                idx = consumed;
                computeConsumed(line);
            } catch (Exception e) {
                line = null;
            }
            return previousLine;
        }
        // Escape handling wins over quote handling when both are set, and multi-character
        // delimiters skip both and go to the plain scan below.
        if (oneCharDelim && escape != null && escape.length() > 0) {
            return nextWithEscape();
        } else {
            if (oneCharDelim && quote != null && quote.length() > 0) {
                return nextWithQuote();
            } else {
                // eorLength is cleared so that only a terminator found by this scan marks the
                // field as the record's last.
                eorLength = 0;
                if (oneCharDelim) {
                    // Stops at the first delimiter or end-of-record position; reaching len means
                    // neither was found.
                    for (i = idx; i < len; i++) {
                        if (toParse.charAt(i) == delimiterChar) {
                            break;
                        }
                        if (endOfRecord != null && endOfRecord.length() > 0 && testEOR(toParse, i, len)) {
                            break;
                        }
                    }
                } else {
                    // For longer delimiters the nearer of the delimiter and the terminator wins;
                    // either may be -1 when absent.
                    i = toParse.indexOf(delimiter, idx);
                    int ei = findEOR(toParse, idx, i);
                    if (ei != -1 && (i == -1 || ei < i)) {
                        i = ei;
                    }
                }
                String str;
                // Example with delimiter "," on "a,b" from idx 0: i is 1, str is "a",
                // lastParsedLength is 1 + 1 - 0 = 2 and idx moves to 2. The next call finds
                // nothing, takes the else branch and returns "b" with lastParsedLength 1.
                if (i >= 0 && i < len) {
                    str = toParse.substring(idx, i);
                    if (eorLength > 0) {
                        lastParsedLength = (i + eorLength) - idx;
                        idx = i + eorLength;
                        hasMore = false;
                        // An empty field right before the terminator is reported as null instead
                        // of an empty string.
                        if (str.length() == 0) {
                            return null;
                        }
                    } else {
                        lastParsedLength = (i + delimiter.length()) - idx;
                        idx = i + delimiter.length();
                        hasMore = true;
                    }
                } else {
                    // With no delimiter left, the rest of the text is the last field and hasMore
                    // goes false; lastParsedLength counts every remaining character.
                    str = toParse.substring(idx, len - eorLength);
                    lastParsedLength = len - idx;
                    hasMore = false;
                    if (eorLength > 0 && str.length() == 0) {
                        return null;
                    }
                }
                // A field holding the repetitor is split by a nested StringParser that uses the
                // repetitor as delimiter and the same quote and escape, and is returned as a
                // String[].
                if (repetitor != null && repetitor.length() > 0 && str.indexOf(repetitor) != -1) {
                    ArrayList<String> tokens = new ArrayList<>();
                    StringParser sp = new StringParser(str, repetitor);
                    sp.setQuote(quote);
                    sp.setEscape(escape);
                    while (sp.hasMoreTokens()) {
                        tokens.add(sp.nextToken());
                    }
                    return tokens.toArray(new String[tokens.size()]);
                }
                return str;
            }
        }
    }

    /**
     * Scans for a single-character delimiter that is not escaped, then removes one level of
     * escaping from the field. An escaped delimiter is skipped and the scan resumes after it,
     * while a terminator ends the scan at once. Position and length bookkeeping and the repetition
     * split follow the same rules as the plain path in next.
     */
    private Object nextWithEscape() {
        int i = idx;
        boolean stay = false;
        while (true) {
            while (true) {
                if (i >= len) {
                    break;
                }
                if (toParse.charAt(i) == delimiterChar) {
                    break;
                }
                if (endOfRecord != null && endOfRecord.length() > 0 && testEOR(toParse, i, len)) {
                    break;
                }
                i++;
            }
            if (eorLength > 0) {
                break;
            }
            if (i < len && i > 0 && toParse.charAt(i - 1) == escapeChar) {
                // an odd count of escape chars before the delimiter means the delimiter is escaped
                int j = i - 1;
                int k = 0;
                // The run of escapes is counted back no further than the field start idx, so
                // escapes from an earlier field are never counted.
                while (j >= idx && toParse.charAt(j) == escapeChar) {
                    --j;
                    ++k;
                }
                // Example with escape \ on a\,b,c: the first comma has one escape before it, so k
                // is 1 and the scan goes on; the second comma follows b, so it ends the field
                // a\,b.
                if (k % 2 == 1) {
                    ++i;
                    stay = true;
                } else {
                    stay = false;
                }
            } else {
                stay = false;
            }
            if (!stay) {
                break;
            }
        }
        String str;
        if (i >= 0 && i < len) {
            str = toParse.substring(idx, i);
            if (eorLength > 0) {
                lastParsedLength = (i + eorLength) - idx;
                idx = i + eorLength;
                hasMore = false;
                if (str.length() == 0) {
                    return null;
                }
            } else {
                lastParsedLength = (i + delimiter.length()) - idx;
                idx = i + delimiter.length();
                hasMore = true;
            }
        } else {
            str = toParse.substring(idx, len - eorLength);
            lastParsedLength = len - idx;
            hasMore = false;
            if (eorLength > 0 && str.length() == 0) {
                return null;
            }
        }
        // Unescaping replaces escape+delimiter first, then a doubled escape, so the field a\,b
        // becomes a,b, and a\\ (ended by a real comma, since k was 2) becomes a\.
        String escdelim = escape + delimiter;
        if (str.indexOf(escdelim) != -1) {
            str = StringUtility.replace(str, escdelim, delimiter);
        }
        String escesc = escape + escape;
        if (str.indexOf(escesc) != -1) {
            str = StringUtility.replace(str, escesc, escape);
        }
        if (repetitor != null && repetitor.length() > 0 && str.indexOf(repetitor) != -1) {
            ArrayList<String> tokens = new ArrayList<String>();
            StringParser sp = new StringParser(str, repetitor);
            sp.setQuote(quote);
            sp.setEscape(escape);
            while (sp.hasMoreTokens()) {
                tokens.add(sp.nextToken());
            }
            return tokens.toArray(new String[tokens.size()]);
        }
        return str;
    }

    /**
     * Reads one field for a single-character delimiter when quoting is on. A field that does not
     * start with the quote character is scanned like the plain path and returned as is, with no
     * repetition split. A quoted field is rebuilt character by character, so delimiters inside
     * quotes are kept.
     */
    private Object nextWithQuote() {
        boolean hasQuote;
        if (idx < len) {
            hasQuote = toParse.charAt(idx) == quoteChar;
        } else {
            hasQuote = false;
        }
        eorLength = 0;
        if (!hasQuote) {
            int i;
            for (i = idx; i < len; ++i) {
                if (toParse.charAt(i) == delimiterChar) {
                    break;
                }
                if (endOfRecord != null && endOfRecord.length() > 0 && testEOR(toParse, i, len)) {
                    break;
                }
            }
            String str;
            if (i >= 0 && i < len) {
                str = toParse.substring(idx, i);
                if (eorLength > 0) {
                    lastParsedLength = (i + eorLength) - idx;
                    idx = i + eorLength;
                    hasMore = false;
                    if (str.length() == 0) {
                        return null;
                    }
                } else {
                    lastParsedLength = (i + delimiter.length()) - idx;
                    idx = i + delimiter.length();
                    hasMore = true;
                }
            } else {
                str = toParse.substring(idx, len - eorLength);
                lastParsedLength = len - idx;
                hasMore = false;
                if (eorLength > 0 && str.length() == 0) {
                    return null;
                }
            }
            return str;
        }
        // Scanning starts just after the opening quote. Quote characters only toggle inQuote and
        // are never copied; other characters are copied only while inside quotes, and a delimiter
        // outside quotes ends the field. So a doubled quote adds nothing: "a""b" yields ab, and
        // text after a closing quote is dropped.
        boolean inQuote = true;
        StringBuffer sb = new StringBuffer();
        int i;
        for (i = idx + 1; i < len; ++i) {
            char c = toParse.charAt(i);
            // The terminator is tested before the quote state, so it ends the field even inside
            // quotes.
            if (testEOR(toParse, i, len)) {
                break;
            }
            if (c == quoteChar) {
                if (!inQuote) {
                    inQuote = true;
                } else {
                    inQuote = false;
                }
            } else {
                if (c == delimiterChar) {
                    if (!inQuote) {
                        break;
                    }
                    sb.append(c);
                } else {
                    if (inQuote) {
                        sb.append(c);
                    }
                }
            }
        }
        String str = sb.toString();
        if (i >= 0 && i < len) {
            if (eorLength > 0) {
                lastParsedLength = (i + eorLength) - idx;
                idx = i + eorLength;
                hasMore = false;
                if (str.length() == 0) {
                    return null;
                }
            } else {
                lastParsedLength = (i + delimiter.length()) - idx;
                idx = i + delimiter.length();
                hasMore = true;
            }
        } else {
            // At the end of the text i equals len, so every remaining character counts as parsed,
            // including the opening quote.
            lastParsedLength = i - idx;
            hasMore = false;
            if (eorLength > 0 && str.length() == 0) {
                return null;
            }
        }
        if (repetitor != null && repetitor.length() > 0 && str.indexOf(repetitor) != -1) {
            ArrayList<String> tokens = new ArrayList<String>();
            StringParser sp = new StringParser(str, repetitor);
            sp.setQuote(quote);
            sp.setEscape(escape);
            while (sp.hasMoreTokens()) {
                tokens.add(sp.nextToken());
            }
            return tokens.toArray(new String[tokens.size()]);
        }
        return str;
    }
}

/*
 * Parses a line-oriented XML execution trace file from the logs directory under the zenvizo.base
 * system property, one record at a time. read pulls trimmed lines from a BufferedReader and groups
 * them into one text chunk per record: the header lines, a single state-change line, or an element
 * up to its closing tag. Any overflow is kept in rest. readRecord reassembles those chunks,
 * creates the matching Exec subclass by reflection, fills it through an XMLJava converter and
 * attaches message data. mark remembers the last record returned, and reset reopens the file and
 * reads forward to it, queuing that record for the next readRecord. The static methods scan the
 * logs directory and inspect the first 512 characters of each file to match process names and
 * session ids.
 */
package zenvizo.process.bpel.trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import zenvizo.convert.Converter;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomIndexedRecord;

/**
 * Reads an execution trace, either as text through read or as
 * execution records through readRecord.
 <br><br>
 setBreakLines(true);<br>
 mark(int limit);<br>
 reset();<br>
 */
public class TraceReader extends java.io.Reader
{
    /**
     * Line source opened by open and set to null by close; read and readRecord both consume it.
     */
    BufferedReader input;
    /**
     * Record saved by mark; reset looks for a record with the same id and sequence, then clears
     * this field.
     */
    Exec execMark;
    /**
     * Last record built by readRecord, which is what mark saves; mark clears it, so a second mark
     * with no readRecord in between keeps the earlier bookmark.
     */
    Exec lastExec;
    /**
     * Record found by reset, handed back once by the next readRecord before any further reading.
     */
    Exec resetedMark;
    /**
     * Trace file name; open rewrites a relative name into a path under the logs directory of
     * zenvizo.base and stores it back here.
     */
    String traceName;
    /**
     * Chunk buffer for readRecord, allocated on first use; records longer than it arrive from read
     * in several chunks.
     */
    char[] buffer = null;
    /**
     * Count of recognised header lines seen by read; while it is below 2, every line goes into the
     * header chunk instead of being parsed as a record.
     */
    int rootTags = 0; // informative tags
    /**
     * Tail of a chunk that didn't fit the caller's array; the next read returns it before reading
     * more lines.
     */
    String rest = null; // used with read
    /**
     * XML-to-object converter created by the first readRecord and reused afterwards.
     */
    Converter toJava;
    /**
     * Set when read reaches end of file inside an open record; from then on readRecord leaves
     * records open and extracts no data. open clears it.
     */
    boolean truncated = false;
    /**
     * When true, read appends the platform line separator after each line it copies.
     */
    boolean breakLines = false;
    static String nl = System.getProperty("line.separator");

    /**
     * Opens the file immediately, so a missing trace fails here with the IOException from open.
     */
    public TraceReader(String tr) throws Exception
    {
        traceName = tr;
        open();
    }

    public void close()
        throws java.io.IOException
    {
        // input is nulled even when closing throws, so a second close does nothing.
        if (input != null)
        {
            try
            {
                input.close();
            }
            finally
            {
                input = null;
            }
        }
    }

    public void setBreakLines(boolean how)
    {
        breakLines = how;
    }

    /**
     * Read a text streaming so that it doesn't matter if you split in tags.
     */
    public int read(char[] cbuf, int off, int len)
        throws java.io.IOException
    {
        // A leftover chunk is served first, at most len chars per call, without touching input.
        if (rest != null)
        {
            int rl = rest.length();

            if (rl <= len)
            {
                rest.getChars(0, rl, cbuf, off);
                rest = null;
                return rl;
            }
            else
            {
                rest.getChars(0, len, cbuf, off);
                rest = rest.substring(len);
                return len;
            }
        }

        String line = null;
        String name = null;
        StringBuilder sb = new StringBuilder();
        String tag = null;
        // Stays true only if the loop ends because readLine returned null, that is, the file ended
        // inside a record.
        boolean eof = true; // optimistic approach
        boolean something = false; // something read bool

        // if it is a flawless xml we don't have to read by line
        // but we are dealing with a monster
        while ((line = input.readLine()) != null)
        {
            line = line.trim();

            // tag is null until the first line of a record names its element; once it is set,
            // lines are appended until a line begins with the closing tag.
            if (tag == null)
            {
                // Header mode: each line, blank or not, joins the chunk, which is returned once
                // two recognised header lines are counted, e.g. an XML declaration followed by the
                // exec-process root tag.
                if (rootTags < 2)
                {
                    sb.append(line);
                    if (breakLines) sb.append(nl);

                    if (line.startsWith("<?xml "))
                    {
                        rootTags++;
                    }
                    else if (line.startsWith("<exec-process"))
                    {
                        rootTags++;
                    }
                    else if (line.startsWith("<?xml-stylesheet "))
                    {
                        rootTags++;
                    }
                    something = true;
                    if (rootTags == 2)
                    {
                        eof = false;
                        break;
                    }
                    continue;
                }
                // Blank lines between records are dropped and don't count as data read.
                if (line.length() == 0)
                {
                    continue;
                }
                something = true;

                // A passivated or activated entry sits on a single line and is returned as its own
                // chunk directly, bypassing sb and rest.
                if (line.startsWith("<passivated>") || line.startsWith("<activated>"))
                {
                    eof = false;
                    if (breakLines) line+=nl;
                    line.getChars(0, line.length(), cbuf, off);
                    return line.length();
                }

                // Element name from the opening line: the text after '<' up to the first space, or
                // without the final '>' when there is no space; "<exec-invoke id=..." gives
                // "exec-invoke" and the end marker "</exec-invoke>".
                int end = line.indexOf(" ");

                if (end == -1)
                {
                    name = line.substring(1, line.length()-1);
                }
                else
                {
                    name = line.substring(1, end);
                }
                tag = "</"+name+">";
            }
            sb.append(line);
            if (breakLines) sb.append(nl);

            // Only a line that begins with the closing tag ends the record; a closing tag later in
            // a line, including on the opening line, doesn't count.
            if (line.startsWith(tag))
            {
                eof = false;
                break;
            }
            // Reaching the root closing tag also ends the chunk, with that tag included;
            // readRecord cuts it off again.
            if (line.startsWith("</exec-process>"))
            {
                eof = false;
                break;
            }
        }

        // No non-blank line since the header means the trace is exhausted.
        if (!something)
        {
            return -1; // EOF
        }

        // The file ended inside a record: the chunk is closed with a pending marker, the record's
        // closing tag and the root closing tag so it still parses, and truncated flags the trace
        // as still running.
        if (eof)
        {
            sb.append("<execution-pending>true</execution-pending>");

            if (breakLines) sb.append(nl);
            sb.append(tag);

            if (breakLines) sb.append(nl);
            sb.append("</exec-process>");
            truncated = true;
        }

        // A chunk shorter than len is returned whole; otherwise the first len chars are returned
        // and the remainder waits in rest for the next call.
        if (sb.length() < len)
        {
            rest = null;
            sb.getChars(0, sb.length(), cbuf, off);
            return sb.length();
        }
        else
        {
            sb.getChars(0, len, cbuf, off);
            rest = sb.substring(len);
            return len;
        }
    }

    /**
     * Standard operation to retrieve the next execution record structured
     * as code. This method reads line by line with the underlying
     * BufferedReader so that it is not guaranteed that a tag will not
     * be split; this is why this should not be invoked along with
     * read.
     */
    public Exec readRecord() throws IOException
    {
        // After reset, the marked record is returned once before reading resumes.
        if (resetedMark != null)
        {
            Exec exec = resetedMark;
            resetedMark = null;
            return exec;
        }

        boolean something = false; // something read bool

        if (buffer == null)
        {
            buffer = new char[16*1024]; // 16K buffer
        }
        StringBuilder sb = null;
        String name = null;
        String tagName = null;
        String line;

        while (true)
        {
            line = null;
            int len = read(buffer, 0, buffer.length);

            if (len > 0)
            {
                line = new String(buffer, 0, len);

                // The header chunk carries no record and is skipped.
                if (line.startsWith("<?xml ") || line.startsWith("<exec-process")
                    || line.startsWith("<?xml-stylesheet "))
                {
                    continue;
                }

                // State-change lines become ExecStateChange records with status "passivated" or
                // "activated" and the date text between the tags; for "<activated>D</activated>"
                // the 11-char opening and 12-char closing tags are cut, leaving "D". These are
                // marked closed regardless of truncated.
                if (line.startsWith("<passivated>") || line.startsWith("<activated>"))
                {
                    if (line.endsWith(nl))
                    {
                        line = line.substring(0, line.length()-nl.length());
                    }
                    ExecStateChange sc = new ExecStateChange();
                    String date = null;
                    String tag = null;
                    if (line.startsWith("<passivated>"))
                    {
                        tag = "<passivated>";
                    }
                    else
                    {
                        tag = "<activated>";
                    }
                    sc.setStatus(tag.substring(1, tag.length()-1));
                    sc.setDate(line.substring(tag.length(), line.length()-tag.length()-1));
                    sc.setClosed(true);
                    return sc;
                }
            }

            // Appends a continuation chunk to what was collected; at end of input, a partial
            // collection is used as it stands.
            if (len > 0)
            {
                if (sb != null)
                {
                    sb.append(new String(buffer, 0, len));
                    line = sb.toString();
                }
                else
                {
                    line = new String(buffer, 0, len);
                }
            }
            else
            {
                if (sb == null) // EOF
                    return null;
                line = sb.toString();
            }

            // only save buffer by remembering name of root tag
            if (name == null)
            {
                // Tokenizing on '>' and space yields "<exec-invoke" from "<exec-invoke id=...>",
                // and dropping '<' leaves the element name.
                StringTokenizer st = new StringTokenizer(line, "> ");
                name = st.nextToken();
                name = name.substring(1);
                tagName = "</"+name+">";
            }

            // a full buffer not ending with the closing tag means the record
            // was split by read, so keep collecting
            if (len == buffer.length && !line.endsWith(tagName))
            {
                // The tail that read kept in rest comes back on the next pass and is appended
                // here.
                sb = new StringBuilder(line);
                continue;
            }
            break;
        }
        
        int end = line.indexOf("</exec-process>");
        // drop the closing root tag that may have been read along with the record
        if (end != -1)
        {
            line = line.substring(0, end);
            // A chunk holding nothing but the root closing tag means the trace ended normally.
            if (line.trim().length() == 0)
                return null; // close clean
        }

        // Class name from the element name: each hyphen-separated part is capitalised and the
        // parts are joined, so "exec-invoke" becomes zenvizo.process.bpel.trace.ExecInvoke.
        StringBuilder csb = new StringBuilder("zenvizo.process.bpel.trace.");
        StringTokenizer st = new StringTokenizer(name, "-");
        while (st.hasMoreTokens())
        {
            String tok = st.nextToken();
            csb.append(Character.toUpperCase(tok.charAt(0)));
            csb.append(tok.substring(1));
        }

        name = csb.toString();
        int sep = name.lastIndexOf(".");
        Exec exec = null;

        try
        {
            // An element with no matching class, or one that can't be instantiated, ends reading:
            // the error is printed and null is returned, which callers treat as end of trace.
            exec = (Exec)Class.forName(name).newInstance();
        }
        catch(Exception x)
        {
            x.printStackTrace();
            return null;
        }

        if (toJava == null)
        {
            toJava = new XMLJava();
        }

        // The converter fills the record's fields from the XML chunk; lastExec is what a following
        // mark will save.
        toJava.convert(line, exec);
        lastExec = exec;

        // if no truncated trace....
        if (!truncated)
        {
            // Once truncated is set, every later record stays open and gets no message data; the
            // pending record is the last one read.
            exec.setClosed(true);

            // Each record type maps XML sections to data keys: receive and pick keep jb-message as
            // "message" plus the CDATA raw text, transform and assign keep input, output and
            // result, and invoke keeps jb-argument as "input" and jb-result under "jb-result".
            if (exec instanceof ExecReceive)
            {
                DomIndexedRecord dir = extractMessage(line, "jb-message");
                if (dir != null) exec.addData("message", dir);

                String raw = extractRawMessage(line);
                ((ExecReceive)exec).setRawMessage(raw);
            }
            else if (exec instanceof ExecEnterPick)
            {
                DomIndexedRecord dir = extractMessage(line, "jb-message");
                if (dir != null) exec.addData("message", dir);

                String raw = extractRawMessage(line);
                ((ExecEnterPick)exec).setRawMessage(raw);
            }
            // message extraction
            else if (exec instanceof ExecTransform)
            {
                // "in" takes the path in extractMessage that gathers every numbered in- element
                // into one input record.
                DomIndexedRecord dir = extractMessage(line, "in");
                if (dir != null) exec.addData("input", dir);

                dir = extractMessage(line, "jb-out");
                if (dir != null) exec.addData("output", dir);

                dir = extractMessage(line, "jb-result");
                if (dir != null) exec.addData("result", dir);
            }
            else if (exec instanceof ExecAssign)
            {
                DomIndexedRecord dir = extractMessage(line, "jb-from");
                if (dir != null) exec.addData("input", dir);

                dir = extractMessage(line, "jb-to");
                if (dir != null) exec.addData("output", dir);

                dir = extractMessage(line, "jb-result");
                if (dir != null) exec.addData("result", dir);
            }
            else if (exec instanceof ExecInvoke)
            {
                DomIndexedRecord dir = extractMessage(line, "jb-argument");
                if (dir != null) exec.addData("input", dir);
                dir = extractMessage(line, "jb-result");
                if (dir != null) exec.addData("jb-result", dir);

                String raw = extractRawMessage(line);
                // For invoke records, only a raw message that was found replaces the stored value.
                if (raw != null)
                {
                    ((ExecInvoke)exec).setRawMessage(raw);
                }
            }

            // This chain is tested independently of the one above, after it.
            if (exec instanceof ExecLoop)
            {
                DomIndexedRecord dir = extractMessage(line, "counter-value");
                if (dir != null) exec.addData("counter-value", dir);
            }
            else if (exec instanceof ExecEnd)
            {
                DomIndexedRecord dir = extractMessage(line, "jb-reply");
                if (dir != null)
                {
                    exec.addData("reply", dir);
                    // cut the reply off before looking for the content
                    int idx = line.lastIndexOf("<jb-reply>");
                    line = line.substring(0, idx);
                }

                dir = extractMessage(line, "jb-content");
                if (dir != null) exec.addData("content", dir);
            }
        }

        return exec;
    }

    /**
     * TraceReader data extraction.
     * Use mark after readRecord to create bookmarks.
     */
    public boolean markSupported()
    {
        return true;
    }

    /**
     * TraceReader data extraction.
     * Enable setting mark bookmarks for subsequent data retrieval.
     */
    public void mark(int readAheadLimit)
        throws java.io.IOException
    {
        // readAheadLimit is ignored: the bookmark is the last record returned by readRecord, not a
        // character position.
        if (lastExec != null)
            execMark = lastExec;

        lastExec = null;
    }

    /**
     * TraceReader data extraction.
     * See markSupported and mark methods.
     */
    public void reset()
        throws java.io.IOException
    {
        // reopen the trace and read forward up to the marked record
        close();
        // open clears rest, rootTags and truncated, so parsing restarts at the header; with no
        // mark, reset simply rewinds to the start.
        open();

        if (execMark != null)
        {
            Exec exec = null;
            // Records are read again and matched on id and sequence; each one read here also
            // updates lastExec.
            while ((exec = readRecord()) != null)
            {
                if (execMark.getId().equals(exec.getId())
                    && (execMark.getSequence() == exec.getSequence()))
                {
                    resetedMark = exec;
                    execMark = null;
                    return;
                }
            }
            // If the mark isn't met before the trace ends, the mark is dropped and the reader is
            // left at the end.
            execMark = null;
            throw new IOException("reset() to last mark failed : mark not found");
        }
    }

    public static String[] listTraced()
    {
        // Returns one process name per trace file, so a process with several traces appears
        // several times; unreadable files are reported on stderr and skipped.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append("/logs");
        String dirName = sb.toString().replace('/', File.separatorChar);
        File dir = new File(dirName);
        String[] file = dir.list();
        ArrayList list = new ArrayList();
        String path = dir.getAbsolutePath(); // absolute for local files
        char[] buf = new char[512];

        for(int i = 0; i < file.length; i++)
        {
            File ft = new File(path+File.separatorChar+file[i]);
            try
            {
                BufferedReader in = new BufferedReader(new FileReader(ft));
                // Only the first 512 chars are inspected, so a root tag starting beyond them is
                // missed.
                int len = in.read(buf, 0, buf.length);

                if (len > 0)
                {
                    String header = new String(buf,0,len);
                    int start = header.indexOf("<exec-process");
                    // start > 0 requires text before the root tag, such as an XML declaration; a
                    // file beginning directly with the tag is not listed.
                    if (start > 0)
                    {
                        // the process name is the first quoted value of the root tag
                        start = header.indexOf("\"",start);
                        // For `<exec-process name="P" ...>` the text between the first two quotes,
                        // P, is taken.
                        int end = header.indexOf("\"",start+1);
                        String proc = header.substring(start+1, end);
                        list.add(proc);
                    }
                }
                in.close();
            }
            catch(IOException iox)
            {
                System.err.println(iox);
                continue;
            }
        }
        return (String[])list.toArray(new String[0]);
    }

    public static String[] listTraces(String proc)
    {
        // Returns file names, not paths, of traces whose file name starts with proc and whose root
        // tag's first quoted value equals proc exactly; the prefix test avoids opening other
        // files.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append("/logs");
        String dirName = sb.toString().replace('/', File.separatorChar);
        File dir = new File(dirName);
        String[] file = dir.list();
        ArrayList list = new ArrayList();
        String path = dir.getAbsolutePath(); // absolute for local files
        char[] buf = new char[512];

        for(int i = 0; i < file.length; i++)
        {
            if (!file[i].startsWith(proc))
                continue;

            File ft = new File(path+File.separatorChar+file[i]);
            try
            {
                BufferedReader in = new BufferedReader(new FileReader(ft));
                int len = in.read(buf, 0, buf.length);

                if (len > 0)
                {
                    String header = new String(buf,0,len);
                    int start = header.indexOf("<exec-process");
                    if (start > 0)
                    {
                        // the process name is the first quoted value of the root tag
                        start = header.indexOf("\"",start);
                        int end = header.indexOf("\"",start+1);
                        String pn = header.substring(start+1, end);
                        if (pn.equals(proc))
                            list.add(file[i]);
                    }
                }
                in.close();
            }
            catch(IOException iox)
            {
                System.err.println(iox);
                continue;
            }
        }
        return (String[])list.toArray(new String[0]);
    }

    /**
     * @param proc the name of a BPEL process description that is looked for
     * execution trace versions.
     * @param sid - the session id to be chhecked.
     * @return the name of the log corresponding to a proc
     */
    public static String getTrace(String proc, String sid)
    {
        // Scans like listTraces and returns the first file whose header also holds a session-id
        // element equal to sid, or null. Unlike the list methods, it accepts a root tag at
        // position 0 and closes each reader through try-with-resources.
        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append("/logs");
        String dirName = sb.toString().replace('/', File.separatorChar);
        File dir = new File(dirName);
        String[] file = dir.list();
        ArrayList list = new ArrayList();
        String path = dir.getAbsolutePath(); // absolute for local files
        char[] buf = new char[512];

        for(int i = 0; i < file.length; i++)
        {
            if (!file[i].startsWith(proc))
                continue;

            File ft = new File(path+File.separatorChar+file[i]);
            try (BufferedReader in = new BufferedReader(new FileReader(ft)))
            {
                int len = in.read(buf, 0, buf.length);

                if (len > 0)
                {
                    String header = new String(buf,0,len);
                    int start = header.indexOf("<exec-process");
                    int end = 0;
                    if (start == -1)
                    {
                        continue;
                    }

                    // the process name is the first quoted value of the root tag
                    start = header.indexOf("\"",start);
                    end = header.indexOf("\"",start+1);
                    String pn = header.substring(start+1, end);

                    if (!pn.equals(proc)) // extra safety
                        continue;

                    // The session id must also lie within the first 512 chars.
                    start = header.indexOf("<session-id>");
                    if (start == -1) continue;

                    end = header.indexOf("</session-id>",start);
                    // The value lies between "<session-id>" and the next "</session-id>".
                    String sessId = header.substring(start+"<session-id>".length(), end);

                    if (sessId.equals(sid))
                        return file[i];
                }
            }
            catch(IOException iox)
            {
                System.err.println(iox);
                continue;
            }
        }
        return null;
    }

    private void open() throws IOException
    {
        // Clears the read state so that reading starts again from the header on every open,
        // including the one done by reset.
        truncated = false;
        rootTags = 0;
        rest = null;

        File traceFile = new File(traceName);
        if (!traceFile.isAbsolute())
        {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append("/logs/");
            sb.append(traceName);
            // The name is prefixed with zenvizo.base plus "/logs/", and slashes become the
            // platform separator.
            traceName = sb.toString().replace('/', File.separatorChar);
        }
        traceFile = new File(traceName);
        // FileReader decodes the file with the platform default charset.
        input = new BufferedReader(new FileReader(traceFile));
    }

    private DomIndexedRecord extractMessage(String record, String tag)
    {
        // Returns a record parsed from one XML fragment of record, or null when the start tag is
        // absent.
        DomIndexedRecord rec = DelegateRec.createIndexedRecord();

        // "in" and "argument" take everything from the first start tag to the end of the last
        // closing tag, wrapped in an input element; for "in", tags match as "<in-" and "</in-", so
        // "<in-1>a</in-1><in-2>b</in-2>" becomes "<input><in-1>a</in-1><in-2>b</in-2></input>".
        if ("in".equals(tag) || "argument".equals(tag))
        {
            String startTag = "<"+tag;
            String endTag = "</"+tag;
            if ("in".equals(tag))
            {
                startTag = startTag + "-"; // numbered input tags
                endTag = endTag + "-";
            }

            StringBuilder sb = new StringBuilder("<input>");
            int start = record.indexOf(startTag);
            if (start == -1) return null;
            int end = record.lastIndexOf(endTag);
            // Moves end past the '>' of the last closing tag.
            end = record.indexOf(">", end)+1;
            sb.append(record.substring(start, end));
            sb.append("</input>");
            rec.parse(sb.toString());
        }
        else
        {
            // Other tags yield the fragment from the first start tag through the first matching
            // closing tag after it.
            String startTag = "<"+tag+">";
            String endTag = "</"+tag+">";
            int start = record.indexOf(startTag);
            if (start == -1) return null;
            int end = record.indexOf(endTag, start);
            record = record.substring(start, end+endTag.length());
            rec.parse(record);
        }
        return rec;
    }

    private String extractRawMessage(String record)
    {
        // Returns the CDATA body inside the raw-message element, or null if there is no
        // raw-message element or no CDATA section. The text is narrowed to what lies between the
        // first opening and last closing jb-raw-message tag, then to a jb-content element's
        // content if one is present. Finally it takes the text between the first "<![CDATA[" and
        // the last "]]>".
        int start = record.indexOf("<jb-raw-message>");
        if (start == -1) return null;

        int end = record.lastIndexOf("</jb-raw-message>");
        record = record.substring(start+"<jb-raw-message>".length(), end);

        start = record.indexOf("<jb-content>");
        if (start != -1) // nested messages may have a content element
        {
            end = record.lastIndexOf("</jb-content>");
            record = record.substring(start+"<jb-content>".length(), end);
        }

        start = record.indexOf("<![CDATA[");
        if (start != -1)
        {
            end = record.lastIndexOf("]]>");
            return record.substring(start+"<![CDATA[".length(), end);
        }
        return null;
    }

    /**
     * Manual test entry point.
     */
    public static void main(String[] args) throws Exception
    {
        // just for testing by hand
        System.err.println(getTrace("ejb", "03005a47370918010000640100dd1a1c2b02"));
        System.err.println(getTrace("Corel", "0500ba6f653c18010000640100dd93c8770b"));
        System.err.println(getTrace("Corel", "1500ba6f653c18010000640100dd93c8770"));

        // Lists every traced process and calls listTraces for each; the results are discarded.
        String[] proc = listTraced();
        for(int i = 0; i < proc.length; i++)
        {
            listTraces(proc[i]);
        }
        System.err.println("TraceReader for "+args[0]);

        // Dumps each record of the trace named by args[0] as XML, with its data map and, for
        // invoke records, the raw message.
        TraceReader tr = new TraceReader(args[0]);
        tr.setBreakLines(true);

        char[] buf = new char[1024];
        int len = 0;
        Converter toXml = new JavaXML();
        Exec exec = null;
        while((exec = tr.readRecord()) != null)
        {
            System.err.println(toXml.convert(exec));

            System.err.println("------------------------------------");
            System.err.println("DATA "+exec.getData());
            System.err.println("------------------------------------");
            if (exec instanceof ExecInvoke)
            {
                System.err.println("RAW "+((ExecInvoke)exec).getRawMessage());
            }
            System.err.println("------------------------------------");

        }
        tr.close();
    }
}

/*
 * Filters bytes that a telnet client writes onto its socket stream, using negotiated options read
 * from the client's Negotiate object. When option 0 (binary) is on, each 255 (IAC) data byte is
 * doubled. When option 25 (end of record) is on, each buffered write ends with IAC EOR. Buffers
 * starting with 255 are taken as ready-made telnet commands and sent untouched. In TNVIP mode, the
 * three "$*$" command strings from Tnvip are sent as IAC BREAK or IAC IP instead of as data, and
 * with debug on and a writer set, writes are traced through BinaryTrace.
 */
package zenvizo.connector.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import zenvizo.util.BinaryTrace;

public class TnOutputStream extends FilterOutputStream implements Protocol, Tnvip {

    TnClient tnClient;
    Negotiate options;
    /**
     * Scratch buffer reused by every array write; it starts at 1024 bytes, grows in 1024-byte
     * steps when a write overflows it, and is never shrunk.
     */
    byte[] writeBuffer;
    PrintWriter dbgWriter;
    boolean _debug_ = false;
    boolean tnVip;
    boolean tn3270;

    TnOutputStream(TnClient tc, OutputStream out) {
        super(out);
        writeBuffer = new byte[1024];
        options = tc.getOptions();
        tnClient = tc;
        // The mode flags are copied from the options only here, so a later change in negotiation
        // does not alter how this stream matches TNVIP commands or traces 3270 data.
        tnVip = options.isTnvip();
        tn3270 = options.isTn3270();
    }

    void setDebugWriter(PrintWriter ps) {
        dbgWriter = ps;
    }

    void setDebug(boolean b) {
        _debug_ = b;
    }

    /**
     * Single-byte writes double IAC under binary mode but add no IAC EOR and write no debug trace,
     * unlike the array form.
     */
    public void write(int b) throws IOException {
        out.write(b);

        // option 0: binary transmission, IAC must be doubled
        if (b == 255 && options.isEnabled(0))
            out.write(255);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (b.length == 0)
            return;

        // A leading 255 marks the whole slice as a telnet command built by the caller, so it is
        // written as is, without IAC doubling or EOR.
        if ((b[off] & 255) == 255) {
            out.write(b, off, len);
            if (_debug_ && dbgWriter != null) {
                dbgWriter.print("<io-write length=" + len + ">");
                dbgWriter.print(BinaryTrace.trace(b, off, len, tn3270));
                dbgWriter.println("</io-write>");
                dbgWriter.flush();
            }
            return;
        }

        boolean again = false;
        int i = 0;

        if (tnVip && b[off] == '$') {

            // Each pattern matches only as a prefix of the slice: the loop stops at the pattern
            // end or at len, so a slice shorter than the pattern never matches, and bytes after a
            // matched pattern are not sent; for "$*$BRK" only the bytes 255 and 243 (the signed -1
            // and -13) go out.
            int ind = 0;
            while (ind < brk.length && ind < len && b[ind + off] == brk[ind])
                ind++;
            if (ind == brk.length) {
                // IAC BREAK
                writeBuffer[0] = -1;
                writeBuffer[1] = -13;
                out.write(writeBuffer, 0, 2);
                if (_debug_ && dbgWriter != null) {
                    dbgWriter.println("<io-tn-client>BREAK</io-tn-client>");
                    dbgWriter.flush();
                }
                return;
            }

            ind = 0;
            while (ind < logout.length && ind < len && b[ind + off] == logout[ind])
                ind++;
            if (ind == logout.length) {
                // IAC IP
                writeBuffer[0] = -1;
                writeBuffer[1] = -12;
                out.write(writeBuffer, 0, 2);
                if (_debug_ && dbgWriter != null) {
                    dbgWriter.println("<io-tn-client>IP</io-tn-client>");
                    dbgWriter.flush();
                }
                return;
            }

            ind = 0;
            while (ind < disconnect.length && ind < len && b[ind + off] == disconnect[ind])
                ind++;
            // The disconnect string sends the same IAC IP as the logout string.
            if (ind == disconnect.length) {
                // IAC IP
                writeBuffer[0] = -1;
                writeBuffer[1] = -12;
                out.write(writeBuffer, 0, 2);
                if (_debug_ && dbgWriter != null) {
                    dbgWriter.println("<io-tn-client>IP</io-tn-client>");
                    dbgWriter.flush();
                }
                return;
            }
        }

        do {

            again = false;
            i = 0;
            try {
                // Example: a 1000-byte slice holding 30 bytes of 255, with binary and EOR on,
                // needs 1032 bytes; the 1024-byte buffer overflows, the catch grows it to 2048,
                // and the copy restarts from i = 0.
                for (int j = off; j < off + len; j++) {
                    writeBuffer[i++] = b[j];
                    if ((b[j] & 255) == 255 && options.isEnabled(0))
                        writeBuffer[i++] = -1;
                }
                // option 25: end of record, append IAC EOR
                if (options.isEnabled(25)) {
                    writeBuffer[i++] = -1;
                    writeBuffer[i++] = -17;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                writeBuffer = new byte[writeBuffer.length + 1024];
                again = true;
            }
        } while (again);

        // i counts the escaped bytes plus any EOR pair, so it can exceed len.
        out.write(writeBuffer, 0, i);

        if (_debug_ && dbgWriter != null) {
            dbgWriter.print("<io-write length=" + i + ">");
            dbgWriter.print(BinaryTrace.trace(writeBuffer, 0, i, tn3270));
            dbgWriter.println("</io-write>");
            if (options.isEnabled(25))
                dbgWriter.println("<io-tn-client>EOR</io-tn-client>");
            if (!options.isEnabled(3))
                dbgWriter.println("<io-tn-client>GA</io-tn-client>");
            dbgWriter.flush();
        }
    }
}

/*
 * Filters a socket input stream for a terminal emulator so that reads return only application
 * data. Each read fills the caller's buffer from the socket and scans it for telnet commands that
 * start with IAC (255). The Negotiate object handles those commands, and the application bytes
 * that remain are compacted in place toward the start of the buffer. In TNVIP mode the first data
 * bytes of each record go through processVipHeader, which checks the header and queues protocol
 * answers, and all queued replies are written to the client's output stream after each scan pass.
 * Bytes that cannot be returned yet are saved in storedData by setResult and replayed at the start
 * of the next read, so every read depends on state left by the previous one.
 */
package zenvizo.connector.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;

import zenvizo.util.BinaryTrace;
import zenvizo.util.LogRecord;

/** TnInputStream is a filter on the socket input stream to process emulator protocol options 
 * and convert data stream to application data. 
 *
 */

public class TnInputStream extends FilterInputStream
                           implements Protocol, Tnvip {

    /**
     * Client that supplies the socket, the reply stream and the option handler, and whose state
     * this stream updates as records start and end.
     */
    TnClient tnClient;
    /**
     * Handles telnet commands and reports which options the peer enabled, the last command seen
     * and whether a negotiation is still partial.
     */
    Negotiate options;
    /**
     * Bytes carried over to the next read; it starts at 8194 bytes and setResult replaces it with
     * a larger array when the bytes to save do not fit.
     */
    byte [] storedData;
    /**
     * storedBegin and storedEnd bound the part of storedData still to deliver, and storedEnd 0
     * means nothing is stored.
     */
    int storedBegin=0;
    int storedEnd=0;
    /**
     * Number of bytes at the front of storedData that were already compacted into application
     * data, so a resumed read starts scanning after them; only a timeout during an incomplete
     * record sets it above 0.
     */
    int storedProcess=0;
    /**
     * Copy of dataStart saved by setResult and restored into dataStart by the next read.
     */
    int storedDataStart=-1;
    /**
     * Indexes into the caller's buffer: availIndex ends the received bytes, usefullIndex ends the
     * compacted data, and processedIndex is the next raw byte to scan; during a scan usefullIndex
     * never passes processedIndex, which lets data move down in place.
     */
    int availIndex;
    int usefullIndex;
    int processedIndex;
    /**
     * Position where the current record's data begins, or -1 before its first data byte; EOR
     * resets it, so the next data byte starts a new record and, in TNVIP, a new header.
     */
    int dataStart=-1;
    /**
     * True while a record or a command is split across reads; it selects the long timeout and
     * makes setResult keep the buffer instead of returning it.
     */
    boolean incomplete=false;
    
    /**
     * Negotiation and VIP answers collect here so that one write sends them all to replyStream.
     */
    ByteArrayOutputStream replies;
    OutputStream replyStream;
    
    PrintWriter dbgWriter;
    boolean _debug_=false;

    Socket socket;
    /**
     * defaultTo is the time budget for one whole read, and readSpacing is the shorter wait used
     * once data arrived and nothing is pending, so a read ends when the host pauses.
     */
    int defaultTo;
    int readSpacing;
    /**
     * Start of the current read, used for the remaining timeout and the traces.
     */
    long beginTime;

    boolean tnVip;
    boolean tn3270;

    /**
     * Set once the first VIP header passes the checks, so later headers are not checked again.
     */
    boolean vipDetected = false;
    /**
     * When true, commands 1 and 53 at address 104 are answered with code 30 instead of 10 or 58.
     */
    boolean noPrinter = false;
    /**
     * True once application data has been seen; it selects the short timeout and decides whether a
     * timeout returns data or throws.
     */
    boolean usefullData=false;
    /**
     * Cleared by VIP headers at addresses 96 and 105 and set again by command 249 (telnet GA); on
     * a timeout that has data, a true value moves the client to state 3.
     */
    boolean actifGA=true;
    
    /**
     * Takes the client's options, output stream and socket at construction and reads the TNVIP and
     * TN3270 modes once, so later option changes do not switch these modes.
     */
    TnInputStream(TnClient tc,InputStream in)
        throws IOException
    {
        super(in);
        storedData=new byte[8194];
        availIndex=0;
        replies=new ByteArrayOutputStream(1024);
        replyStream=tc.getOutputStream();
        options=tc.getOptions();
        tnClient=tc;
        socket=tnClient.getSocket();
        tnVip=options.isTnvip();
        tn3270=options.isTn3270();
           
    }

    public int available()
        throws IOException 
    {
        // Counts the raw bytes between processedIndex and availIndex that have not been scanned,
        // plus what the socket reports.
        return availIndex-processedIndex+in.available();
    }

    void setDebugWriter(PrintWriter ps) {
        dbgWriter=ps;
    }

    void setDebug(boolean b) {
        _debug_=b;
    }

    void setReadTimeout(int to) {
        // 0 selects readSpacing as the budget, and the value is copied at the time of the call, so
        // setReadSpacing must be called first; for example, with spacing 200, setReadTimeout(0)
        // gives defaultTo 200.
        if (to==0) 
            defaultTo=readSpacing;
        else
            defaultTo=to;
        if (_debug_ && dbgWriter!=null) 
            dbgWriter.println("<io-set-read-to to="+to+" timeout="+defaultTo+"/>");
    }

    void setReadSpacing(int sp) {
       readSpacing=sp;
    }

    public int read() 
        throws InterruptedIOException,IOException
    {
        // Goes through the buffered read so that telnet handling is the same; masking to 0..255
        // keeps a data byte 255 distinct from the end-of-stream value -1.
        byte [] b=new byte[1];
        int len=read(b,0,1);
        if (len==-1) return len;
        return b[0] & 0xFF;        
    }

    /**
     * Returns at most len bytes of application data with telnet commands removed. It loops until
     * an EOR in TN3270 with the EOR option, a timeout, a full buffer or an error, and each of
     * these exits goes through setResult.
     */
    public int read(byte [] b,int off,int len)
        throws IOException
    {        
        int rlen=0;
        int to;
        boolean skipRead=false;
                
        if (_debug_ && dbgWriter!=null) {
            dbgWriter.println("<io-read-called stored-end="+storedEnd+" incomplete="+incomplete+" option-incomplete="+options.isIncomplete()+" timeout="+defaultTo+" read-spacing="+readSpacing+"></io-read-called>");
            dbgWriter.flush();
        }

        beginTime=System.currentTimeMillis();

        // Saved bytes from an earlier read are replayed before the socket is read.
        if (storedEnd>0) {
            int sl= storedEnd-storedBegin;
            // More is stored than fits: in a complete state the first len bytes are handed out
            // unchanged and storedBegin moves on; during an incomplete record the read throws and
            // leaves storage untouched for a later call.
            if ( sl > len) {
                tnClient.setState(1);
                if (incomplete || options.isIncomplete()) { 
                    throw new ArrayIndexOutOfBoundsException();
                } else {
                    System.arraycopy(storedData,storedBegin,b,off,len);
                    storedBegin+=len;
                    return len;
                }
            }

            // Everything fits, so the stored bytes become the buffer's raw content, and scanning
            // restarts after the storedProcess bytes that were already compacted.
            System.arraycopy(storedData,storedBegin,b,off,sl);
            storedBegin=0;
            storedEnd=0;
            usefullData=false;
            if (incomplete || options.isIncomplete()) {
                availIndex=off+sl;
                usefullIndex=off+storedProcess;                
                dataStart=storedDataStart;                
                if (dataStart>=0)
                    usefullData=true;
            } else {
                // With no record pending, the stored bytes are scanned before any socket read, so
                // a complete record held back earlier comes back without waiting for the host.
                skipRead=true;
                availIndex=off+sl;
                usefullIndex=off+storedProcess;
                dataStart=storedDataStart;
                if (dataStart>=0)
                    usefullData=true;
            }
        }
        else {
            // Nothing is stored, so raw data, compacted data and the record all start at off.
            availIndex=off;
            usefullIndex=off;
            dataStart=-1;
            usefullData=false;
        }
        storedEnd=0;
        for (;;) {
 
            if (_debug_ && dbgWriter!=null 
                    && availIndex!=off){
                dbgWriter.println("<io-in-last-data>length="+(availIndex-off)+" process-index="+usefullIndex+" incomplete="+incomplete+">"+BinaryTrace.trace(b,off,availIndex-off,tn3270)+"</io-in-last-data>");
            }

            if (!skipRead) {
                to=readSpacing;
                // Until useful data arrives, or while a record is pending, the read waits for the
                // rest of the budget; for example, defaultTo 5000 with 1200 ms elapsed gives 3800,
                // and once the budget is spent it falls back to readSpacing.
                if (!usefullData || incomplete || options.isIncomplete()) {
                    to=(int)(defaultTo-(System.currentTimeMillis()-beginTime));
                    if (to<=0) to=readSpacing;
                }
                socket.setSoTimeout(to);                
                // Free room after the raw bytes; 0 means the buffer is full, and setResult decides
                // whether to return it or save it.
                int space=len-(availIndex-off);
                if (space==0) 
                    return setResult(b,off,len,
                              new ArrayIndexOutOfBoundsException());
                try {
                    if (_debug_ && dbgWriter!=null) {
                        dbgWriter.println("<io-read-start usefull-data="+usefullData+" incomplete="+incomplete+" option-incomplete="+options.isIncomplete()+" timeout="+to+"></io-read-start>");
                        dbgWriter.flush();
                    }
                    // New bytes are appended after the raw bytes already in the buffer.
                    rlen=in.read(b,availIndex,space);
                    if (rlen==-1) {
                        tnClient.setState(8);
                        throw new IOException(LogRecord.getConnectorString("connector.io-broken"));
                    }
                    if (_debug_ && dbgWriter!=null) {
                        dbgWriter.println("<io-read length="+rlen+" usefull-data="+usefullData+" incomplete="+incomplete+" option-incomplete="+options.isIncomplete()+" duration="+(to-(int)(defaultTo-(System.currentTimeMillis()-beginTime)))+">"+BinaryTrace.trace(b,availIndex,rlen,tn3270)+"</io-read>");
                        dbgWriter.flush();
                    }
                    availIndex+=rlen;
                }
                catch (Exception ex) {                 
                    if (_debug_ && dbgWriter!=null) {
                        dbgWriter.println("<io-in-data reason="+ex+" length="+(usefullIndex-off)+">"+BinaryTrace.trace(b,off,usefullIndex-off,tn3270)+"</io-in-data>");
                    }
                    return setResult(b,off,availIndex-off,ex);
                }
            }
            else skipRead=false;

            // Scanning resumes at the end of the compacted data, because everything between there
            // and availIndex is still raw.
            processedIndex=usefullIndex;

            processLoop: while (processedIndex<availIndex) {
                // search tn options (255 is IAC)

                if ((b[processedIndex] & 0xFF) != 255 ) {
                    // First data byte of a record.
                    if (dataStart==-1) {
                        usefullData=true;
                        if (tnVip) {
                            boolean done=processVipHeader(b);
                            // The header has not fully arrived: the raw rest moves down next to
                            // the compacted data so the next socket read appends to it, and the
                            // header is scanned again then.
                            if (!done) {
                                int rest=availIndex-processedIndex;
                                for (int idx=0;idx<rest;idx++)
                                    b[usefullIndex+idx]=b[processedIndex+idx];
                                availIndex=usefullIndex+rest;
                                break processLoop;
                            }
                        }
                        else {
                            // With the EOR option active on the peer, only EOR finishes a record,
                            // so the record stays incomplete until then.
                            if (options.isEnabledOnPeer(25))
                                incomplete=true;
                        }
                        // In the non-VIP path this byte is not consumed here; the continue comes
                        // back to it with dataStart set and copies it.
                        dataStart=usefullIndex;                        
                    }
                    else
                        b[usefullIndex++]=b[processedIndex++];
                    continue;
                }                    
                else {
                    // IAC is the last received byte, so its command cannot be decoded yet; the IAC
                    // is kept right after the compacted data for the next read to complete.
                    if (processedIndex==availIndex-1) {
                        availIndex=usefullIndex+1; // IAC not processed
                        b[usefullIndex]=b[processedIndex--];
                        incomplete=true;
                        break processLoop;
                    }
                    // A doubled IAC under option 0 (binary) stands for one data byte 255; for
                    // example, input 41 255 255 42 compacts to 41 255 42.
                    if ((b[processedIndex+1] & 0xFF) == 255 && options.isEnabledOnPeer(0)) {
                        if (dataStart==-1)
                            dataStart=usefullIndex;
                        b[usefullIndex++]=(byte)255;
                        processedIndex+=2;
                        continue;
                    }
                    // Returns the count of bytes the command used, or a negative count of bytes to
                    // keep when the command is cut off, and may append answers to replies.
                    int skip=options.negotiate(b,
                             processedIndex,availIndex-processedIndex,replies);
                    if (skip>=0) {
                        short cmd=options.getLastCmd();
                        // EOR (239) ends the record, and in TNVIP a byte 3 is added to the data as
                        // the end marker.
                        if (cmd==239) {
                            incomplete=false;
                            if (tnVip)
                                b[usefullIndex++]=3;
                            dataStart=-1;
                            // The record is returned at once; bytes after the EOR stay between
                            // processedIndex and availIndex, and setResult moves them into
                            // storedData.
                            if (tn3270 && options.isEnabledOnPeer(25)) {
                                processedIndex+=skip;
                                if (_debug_ && dbgWriter!=null) 
                                    dbgWriter.println("<io-in-data>reason=EOR length="+(usefullIndex-off)+">"+BinaryTrace.trace(b,off,usefullIndex-off,tn3270)+"</io-in-data>");
                                return setResult(b,off,availIndex-off,null);
                            }
                        }
                        else if (cmd==249) {
                            // GA (249) ends the host's turn, so in TNVIP the answers queued so far
                            // are sent before the client moves to state 3.
                            actifGA=true;
                            if (tnVip && replies.size()>0) {
                                replies.writeTo(replyStream);
                                replies.reset();
                            }
                            tnClient.setState(3);
                            incomplete=false;
                        }
                        processedIndex+=skip;
                    } else { // partial negotiation: keep the remaining bytes
                        // The negotiation is partial; for example, skip -3 keeps three raw bytes
                        // next to the compacted data, and the next socket read appends to them.
                        skip=0-skip;
                        for (int idx=0;idx<skip;idx++)
                            b[usefullIndex+idx]=b[processedIndex+idx];
                        availIndex=usefullIndex+skip;
                        break processLoop;
                    }
                }
            }
            // Answers are sent after each pass, before the next blocking socket read.
            if (replies.size()>0) {
                replies.writeTo(replyStream);
                replies.reset();
            }
            // When every raw byte has been scanned, the raw end drops back onto the compacted end,
            // so the next socket read lands right after the data.
            if (processedIndex==availIndex)
                availIndex=usefullIndex;
        }
    }

    /**
     * Handles a VIP header at processedIndex: it returns false, with nothing consumed, while the
     * header has not fully arrived. Otherwise it copies the address byte and part of the header
     * into the compacted output, queues a four-byte reply (address, code, IAC, EOR) for some
     * commands and moves processedIndex past the header. Only the first header ever received is
     * checked, and a failed check throws ProtocolException.
     */
    boolean processVipHeader(byte[] b) 
        throws IOException
    {
        // A record that begins with a header then waits for its EOR and uses the long timeout.
        incomplete=true;
        short addr=(short)(b[processedIndex]&0xFF);
        if ((availIndex-processedIndex)<=1) 
            return false;
        // Header length is 4 for address 98, 2 when the second byte is 40 or 53, and 5 otherwise;
        // for example, address 104 followed by 53 gives a 2-byte header.
        int headSz=5;
        if (addr==98) headSz=4;
        else 
            if (b[processedIndex+1]==40
                || b[processedIndex+1]==53)
                headSz=2;

        if ((availIndex-processedIndex)<headSz) 
            return false;

        if (!vipDetected) {
            if (addr < 96 || addr>105)
                throw new ProtocolException("VIP-ADR");

            if (addr==98) 
                vipDetected=true;
            else {
                try {
                    // The command's cdeNames entry must not be numeric text; a numeric entry and
                    // an index outside the table (a negative byte included) are both rejected, and
                    // only NumberFormatException lets the check go on.
                    Integer.parseInt(cdeNames[b[processedIndex+1]]);
                    throw new ProtocolException("VIP-CDE");
                } catch (ArrayIndexOutOfBoundsException ex) {
                    throw new ProtocolException("VIP-CDE");
                } catch (NumberFormatException ex) {                        
                    // known command name: go on with the STX check
                }
                if (b[processedIndex+4]!=2) {
                    throw new ProtocolException("VIP-STX");
                } 
                else
                    vipDetected=true;
            }
        }
       
        // The address byte is copied first, and later branches may overwrite it with 127 in the
        // output.
        b[usefullIndex++]=b[processedIndex];
        // replies end with IAC (255) and EOR (239)
        if (addr==96) {
            // Address 96: the header bytes after the address are copied into the output, and the
            // command byte picks the answer.
            actifGA=false;
            for (int icp=0;icp<headSz-1;icp++)
                b[usefullIndex+icp]=b[processedIndex+icp+1];
            if (_debug_ && dbgWriter!=null) {
                try {
                    dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+cdeNames[b[usefullIndex]]+"</io-vip-server>");
                    dbgWriter.flush();
                } catch (Throwable t) {
                    dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+b[usefullIndex]+"</io-vip-server>");
                    dbgWriter.flush();
                 }
            }
            switch (b[usefullIndex]) {
            case 0:
            case 4:
                // Commands 0 and 4 keep the header in the data and get no reply.
                usefullIndex+=4;
                break;
            case 1:
            case 5:
                if (_debug_ && dbgWriter!=null) {
                    dbgWriter.println("<io-vip-client>"+addrNames[addr-96]+" "+cdeNames[10]+"</io-vip-client>");
                    dbgWriter.flush();
                }
                replies.write(b[usefullIndex-1]);
                replies.write(10);
                replies.write(255);
                replies.write(239);
                usefullIndex+=4;
                break;
            case 40:
                replies.write(b[usefullIndex-1]);
                // With a 2-byte header only one byte follows the address, so usefullIndex advances
                // by one.
                replies.write(26);
                replies.write(255);
                replies.write(239);
                usefullIndex++;
                break;
            default:
                if (_debug_ && dbgWriter!=null) {
                    dbgWriter.println("<io-vip-client>"+addrNames[addr-96]+" "+cdeNames[38]+"</io-vip-client>");
                    dbgWriter.flush();
                }
                replies.write(b[usefullIndex-1]);
                replies.write(38);
                replies.write(255);
                replies.write(239);
                // Unknown command: reply code 38, and the address byte in the data is replaced by
                // 127 while the header bytes stay.
                b[usefullIndex-1]=127;
                usefullIndex+=4;
            }
        }
        else if (addr==104) {
            // Address 104 follows the same pattern, but noPrinter changes the answers to commands
            // 1 and 53.
            for (int icp=0;icp<headSz-1;icp++)
                b[usefullIndex+icp]=b[processedIndex+icp+1];
            if (_debug_ && dbgWriter!=null) {
                try {
                    dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+cdeNames[b[usefullIndex]]+"</io-vip-server>");
                    dbgWriter.flush();
                } catch (Throwable t) {
                    dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+b[usefullIndex]+"</io-vip-server>");
                    dbgWriter.flush();
                }
            }
            switch (b[usefullIndex]) {
            case 1:
            {
                if (noPrinter) {
                    if (_debug_ && dbgWriter!=null) {
                        dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+cdeNames[30]+"</io-vip-server>");
                        dbgWriter.flush();
                    }
                    replies.write(b[usefullIndex-1]);
                    replies.write(30);
                    replies.write(255);
                    replies.write(239);
                }
                else {
                    if (_debug_ && dbgWriter!=null) {
                        dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+cdeNames[10]+"</io-vip-server>");
                        dbgWriter.flush();
                    }
                    replies.write(b[usefullIndex-1]);
                    replies.write(10);
                    replies.write(255);
                    replies.write(239);
                }
                usefullIndex+=4;
                break;
            }
            case 40:
                replies.write(b[usefullIndex-1]);
                replies.write(26);
                replies.write(255);
                replies.write(239);
                usefullIndex++;
                break;
            case 53:
            {
                if (noPrinter) {
                    if (_debug_ && dbgWriter!=null) {
                        dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+cdeNames[30]+"</io-vip-server>");
                        dbgWriter.flush();
                    }
                    replies.write(b[usefullIndex-1]);
                    replies.write(30);
                    replies.write(255);
                    replies.write(239);
                }
                else {
                    if (_debug_ && dbgWriter!=null) {
                        dbgWriter.println("<io-vip-client>"+addrNames[addr-96]+" "+cdeNames[58]+"</io-vip-client>");
                        dbgWriter.flush();
                    }
                    replies.write(b[usefullIndex-1]);
                    replies.write(58);
                    replies.write(255);
                    replies.write(239);
                }
                usefullIndex++;
                break;
            }
            default:
                if (_debug_ && dbgWriter!=null) {
                    dbgWriter.println("<io-vip-client>"+addrNames[addr-96]+" "+cdeNames[38]+"</io-vip-client>");
                    dbgWriter.flush();
                }
                replies.write(b[usefullIndex-1]);
                replies.write(38);
                replies.write(255);
                replies.write(239);
                b[usefullIndex-1]=127;
                usefullIndex+=4;
            }
        }
        else if (addr==98) {
            // Address 98 keeps only the address and the next two bytes, so the output is one byte
            // shorter than the 4-byte header.
            for (int icp=0;icp<2;icp++)
                b[usefullIndex+icp]=b[processedIndex+icp+1];
            if (_debug_ && dbgWriter!=null) {
                dbgWriter.println("<io-vip-client>"+addrNames[addr-96]+"</io-vip-client>");
                dbgWriter.flush();
            }
            usefullIndex+=2;
        }
        else if (addr==105) {
            // Address 105 always copies four bytes after the address.
            actifGA=false;
            for (int icp=0;icp<4;icp++)
                b[usefullIndex+icp]=b[processedIndex+icp+1];
            if (_debug_ && dbgWriter!=null) {
                try {
                    dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+cdeNames[b[usefullIndex]]+"</io-vip-server>");
                    dbgWriter.flush();
                }
                catch (Throwable t) {
                    dbgWriter.println("<io-vip-server>"+addrNames[addr-96]+" "+b[usefullIndex]+"</io-vip-server>");
                    dbgWriter.flush();
                }
            }
            // Command 0 keeps the header with no reply and moves processedIndex here, because of
            // the early return.
            if (b[usefullIndex]==0) {
                usefullIndex+=4;
                processedIndex+=headSz;
                return true;
            }
            replies.write(b[usefullIndex-1]);
            if (_debug_ && dbgWriter!=null) {
                if (b[usefullIndex]==71)
                    dbgWriter.println("<io-vip-client>"+addrNames[addr-96]+" "+cdeNames[30]+"</io-vip-client>");
                else
                    dbgWriter.println("<io-vip-client>"+addrNames[addr-96]+" "+cdeNames[38]+"</io-vip-client>");
                dbgWriter.flush();
            }
            // Command 71 is answered with code 30, and any other command with 38.
            replies.write((b[usefullIndex]==71) ? 30 : 38);
            replies.write(255);
            replies.write(239);
            b[usefullIndex-1]=127;
            usefullIndex+=4;
        }
        else {
            if (_debug_ && dbgWriter!=null) {
                dbgWriter.println("<io-vip-server>??? "+addr+"</io-vip-server>");
                dbgWriter.flush();
            }
            // Any other address is marked 127 in the output, and both indexes advance by two
            // whatever headSz is.
            b[usefullIndex-1]=127;
            usefullIndex++;
            processedIndex+=2;
            return true;
        }
        processedIndex+=headSz;

        return true;
    }

    void traceExit(String msg,int len) {            
        // Called only after the caller checks that dbgWriter is set.
        dbgWriter.println("<io-exit>"+msg+" time="+
                          (System.currentTimeMillis()-beginTime)
                          +" length="+len+" usefull-index="+usefullIndex+" avail-index="+availIndex+" usefull-data="+usefullData+" incomplete="+incomplete+" option-incomplete="+options.isIncomplete()+" state="+tnClient.getState()+" stored-begin="+storedBegin+" stored-end="+storedEnd+" stored-process="+storedProcess+"</io-exit>");           
        dbgWriter.flush();
    }

    /**
     * Ends a read; len is the count of buffer bytes from off that the caller counts as received.
     * Storage is reset first, and then ex picks the outcome: null returns the compacted data, a
     * full buffer returns or saves it, a timeout returns, saves or throws, and any other failure
     * is rethrown.
     */
    int setResult(byte[] b,int off,int len,Throwable ex) 
        throws IOException
    {
        storedBegin=0;
        storedEnd=0;
        storedProcess=0;
        storedDataStart=dataStart;
        if (!tnVip) // outside TNVIP the state is reset to writing
            tnClient.setState(3);

        if (ex==null) {
            // Bytes left after an EOR are saved raw with storedProcess 0, so the next read scans
            // them first.
            if (processedIndex < availIndex) {
                // save request data in storage
                tnClient.setState(1);
                storedEnd=availIndex-processedIndex;
                System.arraycopy(b,processedIndex,storedData,0,storedEnd);
                if (_debug_ && dbgWriter!=null) {
                    traceExit("read ahead",usefullIndex-off);
                }
            }
            else if (_debug_ && dbgWriter!=null) 
                traceExit("EOR",usefullIndex-off);

            return usefullIndex-off;
        }
        else if (ex instanceof ArrayIndexOutOfBoundsException) { 
            // Buffer full with nothing pending: the whole buffer is returned as data.
            if (!incomplete) {
                if (!options.isIncomplete()) {
                    if (_debug_ && dbgWriter!=null) {
                        traceExit("not enough buffer:no incomplete",len);
                    }
                    usefullData=true;
                    return len;
                }
                else {
                    tnClient.setState(1);
                    // A negotiation is pending, so the raw tail after the compacted data is saved
                    // and only the compacted data is returned.
                    storedEnd=availIndex-usefullIndex;
                    System.arraycopy(b,usefullIndex,
                                     storedData,0,storedEnd);
                    if (_debug_ && dbgWriter!=null) {
                        traceExit("not enough buffer",usefullIndex-off);
                    }
                    usefullData=false;
                    return usefullIndex-off;
                }
            }
            else {
                tnClient.setState(1);
                // During an incomplete record the whole buffer is saved and an exception is
                // thrown; when storage is too small it grows to the next multiple of 1024 above
                // len, for example len 9000 gives 9216.
                storedEnd=len;
                try {
                    System.arraycopy(b,off,storedData,0,len);
                } catch (ArrayIndexOutOfBoundsException e) {
                    storedData=new byte[((len/1024)+1)*1024];
                    System.arraycopy(b,off,storedData,0,len);
                }
                if (_debug_ && dbgWriter!=null) {
                    traceExit("ArrayIndexOutOfBoundsException",0);
                }
                throw new ArrayIndexOutOfBoundsException();
            }
        }
        else if (ex instanceof InterruptedIOException ||
            (ex instanceof SocketException && 
             ex.getMessage().startsWith("Interrupted"))) {
            // A socket exception whose message starts with "Interrupted" is treated like a
            // timeout.
            if (incomplete) {
                // save request data in storage
                tnClient.setState(1);
                // The whole buffer is saved, along with how much of it was already compacted; for
                // example, off 0, usefullIndex 120 and availIndex 150 save 150 bytes with
                // storedProcess 120, and the next read appends new bytes and resumes scanning at
                // 120.
                storedProcess=usefullIndex-off;
                storedEnd=len;
                try {
                    System.arraycopy(b,off,storedData,0,len);
                } catch (ArrayIndexOutOfBoundsException e) {
                    storedData=new byte[((storedEnd/1024)+1)*1024];
                    System.arraycopy(b,off,storedData,0,len);
                }
                if (_debug_ && dbgWriter!=null) {
                    traceExit("timeout",0);
                }
                throw new InterruptedIOException(LogRecord.getConnectorString("connector.io-timeout"));
            }
            else if (options.isIncomplete()) {
                // Negotiation is still partial: the raw tail is saved and the data compacted so
                // far is returned.
                tnClient.setState(1);
                storedEnd=availIndex-usefullIndex;
                System.arraycopy(b,usefullIndex,
                                     storedData,0,storedEnd);
                if (_debug_ && dbgWriter!=null) {
                    traceExit("options.isIncomplete",usefullIndex-off);
                }
                usefullData=false;
                return usefullIndex-off;
            }
            else {
                // A timeout with no data at all becomes an InterruptedIOException.
                if (!usefullData) {
                    if (_debug_ && dbgWriter!=null) {
                        traceExit("timeout",0);
                    }
                    throw new InterruptedIOException(LogRecord.getConnectorString("connector.io-timeout"));
                }
                else {
                    // Data did arrive: a last command of GA, or a GA mode still active, moves the
                    // client to state 3.
                    if (options.getLastCmd()==249
                        || actifGA) {
                        actifGA=true; 
                        tnClient.setState(3);
                    }
                    if (_debug_ && dbgWriter!=null) {
                        traceExit("normal",availIndex-off);
                    }
                    usefullData=false;
                    // After a full pass availIndex equals usefullIndex, so this is the length of
                    // the compacted data.
                    return availIndex-off;
                }
            }
        } 
        else {
            // Any other failure moves the client to state 8 and is rethrown.
            tnClient.setState(8);
            if (_debug_ && dbgWriter!=null) {
                traceExit(ex.toString(),0);
            }
            throw (IOException)ex;
        }
    }
}

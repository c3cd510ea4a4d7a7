package zenvizo.connector.convert;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.AbstractManagedConnection;
import zenvizo.connector.DebugLevel;
import zenvizo.connector.TerminalMetaData;
import zenvizo.connector.cci.TerminalDefine;
import zenvizo.connector.data.Recognizer;
import zenvizo.connector.io.StreamComm;
import zenvizo.connector.io.TnClient;

/**
 * Abstract class implementation of StreamCoder interface.
 * It is dedicated to terminal protocols.
 */
public abstract class TerminalCoder implements StreamCoder, TerminalDefine, DebugLevel {
    public Recognizer recognizer = new Recognizer();
    public String defaultTerminalDescription;
    public String defaultTerminalSetup;
    public String defaultCharacterSet;
    public String defaultKeyMap;
    String name;
    String terminalDescription;
    String terminalSetup;
    String keyMap;
    String characterSet;
    StreamComm streamComm;
    InputStream inStream;
    OutputStream outStream;
    public TDF tdf;
    byte[] readBuffer;
    TerminalMetaData smd;
    PrintWriter logWriter;
    PrintWriter debugWriter;
    int debugLevel = 0;
    boolean _debug_ = false;
    AbstractManagedConnection mc;
    int defaultTimeout = 0;

    /**
     *	Contruct the TerminalCoder<br> and allocate internal buffer.
     */
    public TerminalCoder(){
        readBuffer = new byte[8192];
        tdf = new TDF();
        defaultTerminalDescription = "";
        defaultTerminalSetup = "";
        defaultCharacterSet = "";
        defaultKeyMap = "";
    }

    /**
     *	Set coder name
     */
    public void setName(String type)
            throws ResourceAllocationException
    {
        this.name = type;
    }

    /**
     *	Get coder name
     */
    public String getName(){ return(name); }

    /**
     * Set enclosed managed connection
     */
    public void setManagedConnection(AbstractManagedConnection m){
       mc = m;
    }

    /**
     * Sets the StreamComm.
     */
    public void setStreamComm(StreamComm sc){
        streamComm = sc;
        tdf.setTnClient((TnClient) streamComm);
    }

    /**
     * Sets the InputStream.
     */
    public void setInputStream(InputStream in){
        inStream = in;
    }

    /**
     * Sets the OutputStream.
     */
    public void setOutputStream(OutputStream out){
        outStream = out;
        tdf.setAutoReplyStream(outStream);
    }

    /**
     * Sets the CharacterSet to be used.
     */
    public void setCharacterSet(String cs)
            throws ResourceAllocationException
    {
        characterSet = cs;
        if(cs.length() != 0)
            tdf.setCharacterSet(cs);
    }

    /**
     * Sets the ACS Processing mode to be used.
     */
    public void setAcsProcessing(String s){ tdf.setAcsProcessing(s); }

    /**
     *   Sets page length to be used.
     */
    public void setPageLength(int l){ tdf.setPageLength(l); }

    /**
     *	Enable or disable this coder.
     */
    public void setEnable(boolean state)
            throws ResourceAllocationException
    {
        tdf.setCoder(this);
        tdf.setEnable(state);
    }

    /**
     *	Encode and send the buffer.
     */
    public abstract boolean encode(Object in, String format)
            throws ResourceException;

    /**
     *	Receive and decode the buffer.
     */
    public abstract boolean decode(InteractionSpec is, Object container, String format)
            throws ResourceException;

    /**
     * Has the presentation space changed?
     */
    public boolean hasChanged(){
        return(tdf.isScreenUpdate());
    }

    /**
     * Set hasSentReset.
     */
    public void setSentReset(boolean b){ tdf.hasSentReset = b; }

    /**
     * Test hasSentReset.
     */
    public boolean hasSentReset(){
        return(tdf.hasSentReset);
    }

    /**
     *	Get parsed data from TDF.
     */
    public void getData(IndexedRecord rec){ getData(rec, false); }

    /**
     *	Get parsed data from TDF.
     */
    public void getData(IndexedRecord rec, boolean video){

        if(_debug_ && debugWriter != null)
            debugWriter.println("<convert-terminal-coder>getData(" + video + ") begins here</convert-terminal-coder>");
        if(video)
            tdf.videoExtract(rec);
        else
            tdf.extract(rec);
        if(_debug_ && debugWriter != null)
            debugWriter.println("<convert-terminal-coder>getData() ends here</convert-terminal-coder>");
    }

    /**
     * Do a resetLocalKey
     */
    public void resetLocalKey(){ tdf.resetLocalKey(); }

    /**
     *	Get MetaData
     */
    public Object getMetaData(){
        return(tdf.getMetaData(null));
    }

    /**
     *	Sets MetaData
     */
    public void setMetaData(Object md){
        smd = (TerminalMetaData) md;
    }

    /**
     *	Sets the LogWriter.
     */
    public void setLogWriter(PrintWriter pw){
        recognizer.setLogWriter(pw);
        logWriter = pw;
        tdf.setLogWriter(logWriter);
    }

    /**
     * Sets the DebugWriter.
     */
    public void setDebugWriter(PrintWriter pw){
        recognizer.setDebugWriter(pw);
        debugWriter = pw;
        tdf.setDebugWriter(debugWriter);
    }

    /**
     * Sets the Debug Level.
     */
    public void setDebugLevel(int l){
        debugLevel = l;
        _debug_ = (debugLevel & 0x10) == 16;
        recognizer.setDebugLevel(l);
        tdf.setDebugLevel(debugLevel);
    }

    /**
     * Sets the Default Timeout
     */
    public void setDefaultTimeout(int t){ defaultTimeout = t; }

    /**
     * Get the define TimeOut
     */
    public int getDefaultTimeout(){ return(defaultTimeout); }
}

package zenvizo.connector.convert;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.io.StreamComm;

/**
 * Interface for stream decoders and coders.
 */
public interface StreamCoder {

    public void setStreamComm(StreamComm sc);
    /**
     * Sets the inputStream.
     */
    public void setInputStream(InputStream in);

    /**
     * Sets the outputStream.
     */
    public void setOutputStream(OutputStream out);

    /**
     *	Sets the StreamCoder specification name.
     */
    public void setName(String name)
        throws ResourceAllocationException;
    public String getName();

    /**
     *	Encode and send the buffer.
     */
    public boolean encode(Object in, String format)
            throws ResourceException;

    /**
     *	Receive and decode the buffer.
     */
    public boolean decode(InteractionSpec is, Object container, String format)
            throws ResourceException;

    /**
     * Has changed.
     */
    public boolean hasChanged();

    /**
     *	Get MetaData
     */
    public Object getMetaData();

    /**
     *	Sets MetaData
     */
    public void setMetaData(Object md);

    /**
     *	Sets the LogWriter
     */
    public void setLogWriter(PrintWriter pw);
}

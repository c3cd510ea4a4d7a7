package zenvizo.record.cci;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;

import zenvizo.server.system.data.MessageIterator;
import zenvizo.server.system.data.MessageWriter;

public interface OldStyleDataEngine {

    // Returns an OS style message iterator from the input.
    public MessageIterator getOSMessageIterator(Object data, String clazz);

    // Retrieves a configured MessageWriter. A
    // MissingResourceException will indicate if the
    // configuration cannot be found.
    public MessageWriter getOSMessageWriter(String clazz) throws MissingResourceException;

    // Tries to recognize the input data by a tuple configuration.
    // If the argument tuple cannot be found by configuration,
    // a MissingResourceException will be thrown.
    public String recognizeOS(Object data, String clazz)
            throws MissingResourceException;

    // Retrieves a configured IndexedRecord
    // Throws MissingResourceException if configuration is not found
    public IndexedRecord getOSIndexedRecord(String clazz, String identifier)
            throws MissingResourceException;

    // Retrieves a configured MappedRecord
    // Throws MissingResourceException if configuration is not found
    public MappedRecord getOSMappedRecord(String clazz, String identifier)
            throws MissingResourceException;

    // Retrieves a Record implementation by the xml nested under the
    // the content node of the OS metadata message.
    public Record extractOS(Object data, Record md)
            throws MissingResourceException, ParseException, UnsupportedEncodingException;

    // Retrieves a Record implementation by the xml nested under the
    // the content node of the OS metadata message.
    public Record extractOS(Object data, Record md, Properties properties)
            throws MissingResourceException, ParseException, UnsupportedEncodingException;

    // Formats the xml content under the OS metadata
    // message as a string and returns it.
    public String formatStringOS(Record r)
            throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException;

    // Formats the xml content under the OS metadata
    // message as a string and returns it.
    public String formatStringOS(Record r, Properties props)
            throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException;


    // Formats the xml content under the OS metadata
    // message as a byte array and returns it.
    public byte[] formatBytesOS(Record r)
            throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException;

    // Formats the xml content under the OS metadata
    // message as a byte array and returns it.
    public byte[] formatBytesOS(Record r, Properties props)
        throws MissingResourceException, IllegalArgumentException, UnsupportedEncodingException;
}

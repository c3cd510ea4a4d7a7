/*
 * Routes formatting and extraction through HprimNativeProcessor by rewriting record metadata
 * before delegating to NativeMessageCoder. Each method swaps in that processor name and stores the
 * connection info under xmd-connection-info. It saves any previous name under an xmd-original key,
 * then calls the superclass and removes the connection info in a finally block.
 */
package zenvizo.connector.convert;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;

public
class HprimNetCoder extends NativeMessageCoder
{
    /**
     * Formats the record using HprimNativeProcessor as assembler.
     *
     * @return	The byte representation of the record in <i>in</i>
     */
    @Override
    public
	byte[] format(Object in, String outFormat) throws ResourceException
    {
        DomRecord dr = (DomRecord)in;
        DomMetaData dmd = dr.createMetaData();
        String assembler = dmd.getAssembler();
        dmd.setAssembler("zenvizo.connector.convert.HprimNativeProcessor");
        dmd.put("xmd-connection-info", getConnectionInfo());

        // Skipped when no assembler was set, so no null original is recorded.
        if (assembler != null)
            dmd.put("xmd-original-assembler", assembler);

        byte[] result = null;
        try
        {
            result = super.format(in, outFormat);
        }
        finally
        {
            // Runs even when formatting throws, so the connection info never outlives the call;
            // the assembler override and saved original stay in place.
            dmd.remove("xmd-connection-info");
        }
        
        return result;
    }

    /**
     * Extracts the record using HprimNativeProcessor as parser.
     *
     * @return	The extracted record
     */
    @Override
    public
	IndexedRecord extract(IndexedRecord rec)
    {
        // Like format, the cast requires a DomIndexedRecord and throws ClassCastException
        // otherwise.
        DomIndexedRecord dir = (DomIndexedRecord)rec;
        DomMetaData dmd = dir.createMetaData();
        String parser = dmd.getParser();
        dmd.setParser("zenvizo.connector.convert.HprimNativeProcessor");
        dmd.put("xmd-connection-info", getConnectionInfo());

        if (parser != null)
            dmd.put("xmd-original-parser", parser);

        IndexedRecord result = null;
        try
        {
            result = super.extract(rec);
        }
        finally
        {
            dmd.remove("xmd-connection-info");
        }
        return result;
    }
}

/*
 * Holds the fields of one correlation entry as plain get/set properties for publishing. The
 * content can be set directly as a string, or built from a DomRecord by setting output options on
 * the record's metadata and calling its toXml. A null record gives null content.
 */
package zenvizo.process;

import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.DomRecordImpl;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;

/** publish-able correlation data */
public class CorrelationDescription {
    String name;
    String sessId;
    long date;
    String correlation;
    String hash;
    String message;
    String content;

    public void setName(String v) {
        name = v;
    }

    public String getName() {
        return name;
    }

    public void setSessId(String v) {
        sessId = v;
    }

    public String getSessId() {
        return sessId;
    }

    public void setDate(long v) {
        date = v;
    }

    public long getDate() {
        return date;
    }

    public void setCorrelation(String v) {
        correlation = v;
    }

    public String getCorrelation() {
        return correlation;
    }

    public void setHash(String v) {
        hash = v;
    }

    public String getHash() {
        return hash;
    }

    public void setMessage(String v) {
        message = v;
    }

    public String getMessage() {
        return message;
    }

    public void setContent(String v) {
        content = v;
    }

    public void setContent(DomRecord rec) {
        content = correlationToString(rec);
    }

    public String getContent() {
        return content;
    }

    /**
     * Casts to DomRecordImpl, so any other DomRecord implementation fails with a
     * ClassCastException. If the record has no metadata, a new DomMetaDataImpl is created and
     * attached to the record first.
     */
    static String correlationToString(DomRecord rec) {
        if(rec == null)
            return null;
        DomRecordImpl dr = (DomRecordImpl)rec;
        DomMetaData md = dr.getMetaData();
        if(md==null) {
            md=new DomMetaDataImpl();
            dr.setMetaData(md);
        }
        // Writing these four keys replaces any earlier values in the record's metadata. The record
        // keeps these settings after the call, and toXml reads them afterwards.
        String idt = (String)md.put("indent", "true");
        String noxml = (String)md.put("noxml", "false");
        String xmlns = (String)md.put("xmlns", "false");
        String head = (String)md.put("header", "false");

        return dr.toXml();
    }
}

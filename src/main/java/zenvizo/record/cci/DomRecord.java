package zenvizo.record.cci;

import javax.resource.cci.Record;

import org.w3c.dom.Element;

public interface DomRecord extends DomElement, Record, Cloneable {

    // Attaches a DomMetaData to the
    // explicit Document Record implementation
    public void setMetaData(DomMetaData md);

    // Retrieves the optional DomMetaData from the
    // explicit Record implementation
    public DomMetaData getMetaData();

    public DomMetaData createMetaData();

    // Attaches a descriptive name to the
    // explicit Record implementation
    public void setRecordName(String description);

    // Retrieves the descriptive name from the
    // explicit Record implementation
    public String getRecordName();

    // Attaches a descriptive short description to
    // the explicit Record implementation
    public void setRecordShortDescription(String description);

    public String getRecordShortDescription();

    public boolean isEmpty();
    public int size();

    // Removes all resources from the Record
    public void clear();

    // Clears all Record Values
    public void clearValues();

    public Object clone();

    public DomData addData(String key);

    public DomRecord addRecord(String key);

    public String toString();

    public void parse(String paramString);

    public void parse(byte[] paramArrayOfByte);

    // Serializes the Record
    public Object assemble();

    // Returns an XML DOM Element representing
    // this Record.
    public Element getDomElement()
            throws UnsupportedOperationException;

    public void recordStructure();
}

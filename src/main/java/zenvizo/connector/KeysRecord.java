package zenvizo.connector;

import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * Indexed record holding key values and the key to transmit.
 */
 public class KeysRecord extends ArrayList
 implements IndexedRecord, Cloneable {

	AbstractTerminalManagedConnection mc;

    String recordName;

    String recordShortDescription;

    String keyTransmit;

    public KeysRecord() {
    }

    /**
     * Creates a record bound to the given connection.
     */
    KeysRecord(AbstractManagedConnection mc) {
    	this.mc = (AbstractTerminalManagedConnection)mc;
    }

    /**
     * Returns the clone of the record.
     * @return clone of the record
     */
    public Object clone() {
        KeysRecord ob = new KeysRecord(mc);

        ob.setRecordName(getRecordName());
        ob.setRecordShortDescription(getRecordShortDescription());
        ob.setKeyTransmit(getKeyTransmit());
        ob.addAll(this);
        return ob;
    }

    /**
     * Returns the name of the record.
     * @return name of the Record
     */
    public String getRecordName() {
        return recordName;
    }

    /**
     * Returns the short description of the record.
     * @return short description of the Record
     */
    public String getRecordShortDescription() {
        return recordShortDescription;
    }

    /**
     * Returns the key to send
     * @return key to send
     */
    public String getKeyTransmit() {
        return keyTransmit;
    }

    /**
     * Set the name of the record.
     */
    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    /**
     * Set the short description of the record.
     */
    public void setRecordShortDescription(String recordShortDescription) {
        this.recordShortDescription = recordShortDescription;
    }


    /**
     * Set the key to send
     */
    public void setKeyTransmit(String keyTransmit) {
        this.keyTransmit = keyTransmit;
    }

    /**
     * Sets values to empty string.
     */
    void clearValues() {
    	for(int i=0; i<size(); i++) {
    		set(i,"");
    	}
    }

    /**
     * Adds the object to the record
     * @param element Object to be added to the record
     * @return true
     */
    public boolean	add(Object element) {
    	if(size()!=0) 
    		throw new java.lang.IndexOutOfBoundsException();
    	super.add(element);
    	return true;
    }

    /**
     * Places the object as the first element of the record.
     * @param index index where the object has to be added
     * @param element Object to be added to the record
     */
    public void	add(int index, Object element) {
    	if(index!=0) 
    		throw new java.lang.IndexOutOfBoundsException();
    	if(size()==0)
    		super.add(element);
    	else
    		super.set(0,element);
    }

    /**
     * For debug purposes.
     * @return String representation of the object
     */
    public String toString() {
    	String newLine = System.getProperty("line.separator");
        String ret = "<KeysRecord>"+newLine;
        String s;
        
        if(recordName!=null) ret +="\t<recordName>"+recordName+"</recordName>"+newLine;
        if(recordShortDescription!=null)ret +="\t<recordShortDescription>"+recordShortDescription+"</recordShortDescription>"+newLine;
        for(int i=0; i<size(); i++) {
        	s = (String)get(i);
            ret +="\t<field-"+(i+1)+">"+(s!=null?s:"")+"</field-"+(i+1)+">"+newLine;
        }
        if(keyTransmit!=null)ret +="\t<keyTransmit>"+keyTransmit+"</keyTransmit>"+newLine;
        ret += "</KeysRecord>";
        return ret;
    }

    /**
     * For debug purposes.
     * @return String representation of the object
     */
    String display() {
        return toString();
    }

    /**
     * Sets the connection if none is set yet.
     */
    void setAbstractManagedConnection(AbstractManagedConnection mc) {
    	if(this.mc==null)
    		this.mc = (AbstractTerminalManagedConnection)mc;
    }
}

package zenvizo.connector.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.resource.cci.IndexedRecord;

import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.XMLIndexedRecord;
import zenvizo.connector.cci.ObjectIndexedRecord;
import zenvizo.connector.cci.PropertyIndexedRecord;
import zenvizo.record.DomIndexedRecordImpl;
import zenvizo.util.StringUtility;

/**
 * Represent an entry in the MessageManager used to select an IndexedRecord
 * corresponding to a received Message.
 * Each MessageQualifier holds an array of formula/rules used by the MessageManager to 
 * select a Message. MessageQualifier also act as a container for the 
 * corresponding IndexedRecord and its DTD definition.
 * <BR> A MessageQualifier is defined by:
 * <pre>   
 * the formulas to check the message (MessageManager Key).
 *  A MessageQualifier may have more than one formula,
 * 	all formulas must be verified by the Message to provide the MessageQualifier to the MessageManager (AND)
 *
 * MessageQualifier has a name, or uses the record name if none is set.
 * </pre>
 */
public class MessageQualifier implements java.io.Serializable {
    static final long serialVersionUID=-7578576820418925629L;
	private String[] formula; // set of formulas
	int weight;
	volatile long longWeight;
	String				name; // Name assigned to this MessageQualifier
	private IndexedRecord		record; // the IndexedRecord attached to this MessageQualifier
	private String				nl=System.getProperty("line.separator");
	private byte[]				snapShot;
	
	String		next;		// Next report in sequence
	boolean		in;			// Report input flag
	boolean		out; 		// Report output flag
	boolean		enable; 	// Report processing enabled
	transient	Formula[]	compiledFormula;
	long		lastModified;	

    private String dtdName;
    private String dtd;
	
	/**
	 * Defines the name of the next MQ to be processed
	 * @param nextName	Name of the Next MQ
	 */
	public void setNext(String nextName)	{	next = nextName;}	
	public String getNext()					{	return next;}
	public void setIn(boolean in)			{	this.in=in;}	
	public boolean getIn()					{	return in;}
	public void setOut(boolean out)			{	this.out=out;}	
	public boolean getOut()					{	return out;}
	
	public void setEnable(boolean enable)	{	this.enable=enable;}	
	public boolean getEnable()				{	return enable;}

	/**
	 * Defines the Date when the report was modified
	 * @param lastModified	The Date of the last modification
	 */
	public void setLastModified(long lastModified)
		{
		this.lastModified = lastModified;
		}	
	/**
	 * @return the Date of the last modification
	 */
	public long getLastModified()	{	return lastModified;	}
	/**
	 * @return dtd	the string which represent the DTD.
	 */
	public String getDtd() {
		return dtd;
	}
	
	/**
	 * the DTD definition used for this record.
	 * @param newDtd the DTD definition
	 */
	public void setDtd(String newDtd) {
		this.dtd = newDtd;
	}
	/**
	 * @return the fully qualified DTD file name where the message is defined.
	 */
	public String getDtdName() {
		return dtdName;
	}
	
	
	/**
	 * Set the fully qualified DTD file name where the message is defined. 
	 * @param dtdName The fully qualified DTD file name where the message is defined.
	 */
	public void setDtdName(String dtdName) {
		this.dtdName = dtdName;
	}

	/**
	 * the Storage name associated to this MessageQualifier e.g. : WEB.IN.INT...
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the current Storage name associated to this MessageQualifier if any.
     * If the name is not set then use the record Name if any.
	 */
	public String getName() {
		if(name!=null){
			return name;
		}
		if(record!=null){
			name=record.getRecordName();
		}
		return name;
	}
    	
	/**
	 * Defines the rule/formula used by the MessageManager when 
	 * it receives a Message in order to select this MessageQualifier.
     *    
	 * <p> Each rule/formula has its own syntax, for example :
	 * <pre>
	 *  ( li { $(MessageHeader/typecom)== \"IVTR\" || $(Acknowledge/MESSAGE_ID)== \"JOJO\") }
	 *  ></pre>
	 *  
	 * @param formula	Nodes and their contain, the < indicates an attribute or node content
	 */
	public void setFormula(String[] formula) {
		this.formula = formula;
	}
	public String[] getFormula() {
		return formula;
	}
	public void setFormula(String f) {
		formula = new String[1];
		formula[0] = f;
	}
	// for optimization, compile formula once
	void setCompiledFormula() {
		if (formula==null || formula.length==0) return;
		// formulas with runtime values ($VAL, $SEP) are NOT compiled
		for (int i=0;i<formula.length;i++) {
			if (formula[i].indexOf("$VAL")>=0) return;
			if (formula[i].indexOf("$SEP")>=0) return;
		}
		// at this point, no need to recognize runtime values. Compile...
		compiledFormula = new Formula[formula.length];
		for (int i=0;i<formula.length;i++) 
			compiledFormula[i] = new Formula(formula[i]);
	}
	Formula[] getCompiledFormula() {
		return compiledFormula;
	}	
	/**
	 * the snapshot buffer of this MessageQualifier.
	 */
	public byte[] getSnapShot() {
		return snapShot;
	}
	public void setSnapShot(byte[] snapShot) {
		this.snapShot = snapShot;
	}
	/**
	 * Associates the Connector IndexedRecord used to populate the received Message
	 * of this kind.
	 */
	public void setRecord(IndexedRecord value) {
        if(value==null){
            this.record=null;            
        } else if (value instanceof MessageIndexedRecord){
			this.record = (MessageIndexedRecord)value;
        } else if(value instanceof XMLIndexedRecord){
            this.record = (XMLIndexedRecord)value;
        } else if(value instanceof PropertyIndexedRecord){
            this.record = (PropertyIndexedRecord)value;
        } else if(value instanceof ObjectIndexedRecord){
            this.record = (ObjectIndexedRecord)value;
		} else {
			this.record = value;
		}
	}
	/**
	 * @return the IndexedRecord attached to this MessageQualifier
	 */
	public IndexedRecord getRecord() {
		return record;
	}
	
	/**
	 * Used for messageQualifier Ordering.
	 */
	void setWeight() {
		if (formula==null) {
			longWeight = 0L;
		} else {
			longWeight=0L;
			for (int i = 0; formula!=null && i < formula.length; i++) {
				try {
					longWeight=longWeight+ (new Formula(formula[i])).getWeight();
				} catch (Exception e) {
					e.printStackTrace();
					longWeight=0L;
				}
			}
		}
	}
	/**
	 * Create a new MessageQualifier based on values of this one.
	 */
	public Object clone(){
		MessageQualifier mq=new MessageQualifier();
			mq.setDtd(dtd);
			mq.setDtdName(dtdName);
			mq.setFormula(formula);
			mq.setLastModified(lastModified);
			mq.setEnable(enable);
			mq.longWeight=longWeight;
			mq.setRecord(record);
			mq.name=name;
			if (this.getSnapShot()!=null) {
				// allocate an exact byte[] copy
				byte[] snapShot = new byte[this.getSnapShot().length];
				for (int i = 0; i < this.getSnapShot().length; i++)
					snapShot[i] = this.getSnapShot()[i];
				mq.setSnapShot(snapShot);
			}
		return mq;
	}
	/**
	 * @return a formatted String which contains the Name.
	 */
	public String toString(){
		return super.toString()+"["+name+"]";
	}
	static private SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd kk:mm:ss:SSS");
	public String display(){
		StringBuffer sb=new StringBuffer("<MessageQualifier>");sb.append(nl);
		sb.append("<enable>").append(enable).append("</enable>").append(nl);
		if (this.lastModified!=0L)
			{ sb.append("<lastModified>").append(sdf.format(new Date(lastModified))); sb.append("</lastModified>").append(nl); }
		
		if(formula!=null){
			sb.append("<formula>");sb.append(nl);
			for (int i=0;i<formula.length;i++) {
				String tmp=zenvizo.util.StringUtility.escapeXml(false,formula[i]);
				tmp=tmp.replaceAll("<","&lt;");
				tmp=tmp.replaceAll(">","&gt;");
				sb.append("  <f").append(i+1).append(">").append(tmp).append("</f").append(i+1).append(">").append(nl);
			}
			sb.append("</formula>");sb.append(nl);
		}
		sb.append("<record>");sb.append(record.getClass().getName());sb.append("</record>");sb.append(nl);
		if(record instanceof DomIndexedRecordImpl)
			sb.append(((DomIndexedRecordImpl)record).display()).append(nl);
		else
			sb.append(record.toString()).append(nl);
		sb.append("</MessageQualifier>");
		return sb.toString();
	}
}

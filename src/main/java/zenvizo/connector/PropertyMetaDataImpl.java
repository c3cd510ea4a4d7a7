/*
 * Holds the field layout of a property record as an ordered list of field descriptions, together
 * with record-level settings such as separators, converter class names, keys, position, length,
 * header and footer. A field's position in the list is the index used to pair its name with a
 * value. clone copies every setting and adds a clone of each field description.
 */
package zenvizo.connector;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.connector.cci.PropertyField;
import zenvizo.connector.cci.PropertyMetaData;

public class PropertyMetaDataImpl extends ArrayList implements	PropertyMetaData,Serializable {
	static final long serialVersionUID = -6586993616275285027L;

	/**
	 * Defaults are "=" for the separator, CRLF for the line separator and the two converter class
	 * names below; the remaining settings start as null, false or zero.
	 */
	String separator = "=";
	String lineSeparator = "\r\n";
	String extractor = "zenvizo.convert.PropertyExtractor";
	String formatter = "zenvizo.convert.PropertyFormatter";
	String characterSetMap;
	String validator;
	String key;
	String recordKey;
	boolean recognizeFields;
	int position;
	int length;
	String header;
	String footer;
	
    public void setSeparator(String s){separator=s;}
    public String getSeparator(){return separator;}
    public void setLineSeparator(String s){lineSeparator=s;}
    public String getLineSeparator(){return lineSeparator;}
    public void setExtractor(String s){extractor=s;}
    public String getExtractor(){return extractor;}
    public void setFormatter(String s){formatter=s;}
    public String getFormatter(){return formatter;}
    public String getCharacterSetMap(){return characterSetMap;}
    public void setCharacterSetMap(String s){characterSetMap=s;}
    public String getValidator(){return validator;}
    public void setValidator(String s){validator=s;}
    public void setKey(String s){key=s;}
    public String getKey(){return key;}
    public void setRecordKey(String s){recordKey=s;}
    public String getRecordKey(){return recordKey;}
    public void setRecognizeFields(boolean b){recognizeFields=b;}
    public boolean getRecognizeFields(){return recognizeFields;}
    
    /**
     * Expects every element to be a PropertyDescription; any other element makes the cast throw
     * ClassCastException.
     */
    public String getName(int n){return ((PropertyDescription)get(n)).getName();}

	/**
	 * Appends an empty description at the end and returns it for the caller to fill in; its index
	 * equals the list size before the call.
	 */
	public PropertyField addField(){
		PropertyField fld = new PropertyDescription();
		add(fld);
		return fld;
	}

    public void setPosition(int val){position=val;}
    public int getPosition(){return position;}
    public void setLength(int val){length=val;}
    public int getLength(){return length;}
    public void setHeader(String s){header=s;}
    public String getHeader(){return header;}
    public void setFooter(String s){footer=s;}
    public String getFooter(){return footer;}

	/**
	 * Builds a new instance instead of using ArrayList's shallow clone: settings are copied by
	 * reference, and each field description is cloned in order, so every element must be a
	 * PropertyDescription.
	 */
	public Object clone(){
		PropertyMetaDataImpl mmd = new PropertyMetaDataImpl();
		mmd.separator=this.separator;
		mmd.lineSeparator=this.lineSeparator;
		mmd.extractor=this.extractor;
		mmd.formatter=this.formatter;
		mmd.characterSetMap=this.characterSetMap;
		mmd.validator=this.validator;
		mmd.key=this.key;
		mmd.recognizeFields=this.recognizeFields;
		mmd.recordKey=this.recordKey;
		mmd.position=this.position;
		mmd.length=this.length;
		mmd.header=this.header;
		mmd.footer=this.footer;
		for(int i=0;i< size() ;i++) mmd.add(((PropertyDescription)get(i)).clone());
		return mmd;
	}
}

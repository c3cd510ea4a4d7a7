/*
 * Holds the description of one message field: its name, Java type, linked record name and key,
 * recognition flag and key, fixed position and length, padding character, justification and extra
 * configuration properties. Values arrive through the constructors or setters, clone copies them
 * into a new instance, and getDescription renders them as XML-style attribute text.
 */
package zenvizo.connector;

import java.io.Serializable;

import zenvizo.connector.cci.MsgField;
import zenvizo.server.deploy.ConfigProperty;

public class FieldDescription
	implements MsgField
		 ,Serializable
{
		// inner constants
	public final static int		LEFT_JUSTIFY = 0;
	public final static int		RIGHT_JUSTIFY = 1;
		// member variables
	String							name;
	boolean							recognize;
	String							recognizerKey;
	String							javaType;
    String							recordName;
    String							recordKey;
	/**
	 * A value of -1 means unset, and getDescription then omits pos or len.
	 */
	int									position = -1;
	int									length = -1;
	/**
	 * Padding defaults to a space and justification to left.
	 */
	char								padding = ' ';
	int									justify = LEFT_JUSTIFY;
	ConfigProperty[]		configProperties;

	static final long serialVersionUID = -1415054379866844117L;

	public FieldDescription() {
	}

	public FieldDescription(	String name, String javaType) {
		this.name       = name;
		this.javaType   = javaType;
	}

	public FieldDescription(	String name, String javaType,
							                  int position, int length) {
		this.name       = name;
		this.javaType   = javaType;
		this.position = position;
		this.length = length;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setRecognizerKey(String recognizerKey) {
		this.recognizerKey = recognizerKey;
	}
	public String getRecognizerKey() {
		return recognizerKey;
	}
	public void setJavaType( String javaType) {
		this.javaType = javaType;
	}
	public String getJavaType() {
		return javaType;
	}
	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}
	public String getRecordName() {
		return recordName;
	}
	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}
	public String getRecordKey() {
		return recordKey;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public int getPosition() {
		return position;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public int getLength() {
		return length;
	}
	public void setRecognize(boolean recognize) {
		this.recognize = recognize;
	}
	public boolean getRecognize() {
		return recognize;
	}
	public void setPadding( char padding) {
		this.padding = padding;
	}
	public char getPadding() {
		return padding;
	}
	public void setJustify(int justify) {
		this.justify = justify;
	}
	public int getJustify() {
		return justify;
	}
	public void setConfigProperties(ConfigProperty[] configProperties) {
		this.configProperties = configProperties;
	}
	public ConfigProperty[] getConfigProperties() {
		return configProperties;
	}

	/**
	 * Copies every field into a new instance; configProperties is the same array reference, so
	 * both copies share its elements.
	 */
	public Object clone() {
		FieldDescription fd = new FieldDescription();
		fd.name = name;
		fd.recognize = recognize;
		fd.recognizerKey = recognizerKey;
		fd.javaType = javaType;
		fd.recordName = recordName;
		fd.recordKey = recordKey;
		fd.position = position;
		fd.length = length;
		fd.padding = padding;
		fd.justify = justify;
		fd.configProperties = configProperties;
		return fd;
	}
	
	/**
	 * javaType must be set; "java.lang." is removed, e.g. "java.lang.Integer" becomes "Integer",
	 * and the two message record classes become "Record". Layout attributes are added only when
	 * type is 1: with position 4 and length 6 the text is ` type="Integer" pos="4" len="6"
	 * padding=" " justify="left"`, always starting with a space.
	 */
	public String getDescription( int type ) {
		String t;
	
		StringBuffer sb = new StringBuffer();
		t = getJavaType();
		if(t.startsWith("java.lang."))t=t.substring(10);
		else if(t.equals("zenvizo.connector.MessageIndexedRecord")||t.equals("zenvizo.connector.MessageMappedRecord")) t="Record";

		sb.append(" type=\"").append(t).append("\"");
		if( getRecordKey()!=null )sb.append(" recordKey=\"").append(getRecordKey()).append("\"");
		if( getRecordName()!=null )sb.append(" recordName=\"").append(getRecordName()).append("\"");
		if( type==1 ) {

			if( getPosition()>=0 ) sb.append(" pos=\"").append(getPosition()).append("\"");
			if( getLength()>=0 ) sb.append(" len=\"").append(getLength()).append("\"");
			sb.append(" padding=\"").append(getPadding()).append("\"");
			sb.append(" justify=\"").append((getJustify()==FieldDescription.LEFT_JUSTIFY)?"left":"right").append("\"");
		}
		// Each configuration property adds one name="value" attribute, in array order.
		if( configProperties!=null ) {
			for( int i=0; i<configProperties.length; i++ ) {
				sb.append(" ");
				sb.append(configProperties[i].getConfigPropertyName());
				sb.append("=\"");
				sb.append((Object)configProperties[i].getConfigPropertyValue());
				sb.append("\"");
			}
		}
		return sb.toString();
	}
}

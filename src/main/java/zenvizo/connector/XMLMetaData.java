/*
 * Holds the settings for one XML record: the extractor and formatter class names, key, record key,
 * character set map, validator, DTD, indent width and two flags. Each field has a plain getter and
 * setter, and clone and toString copy or list them.
 */
package zenvizo.connector;

import java.io.Serializable;

import zenvizo.connector.cci.XmlMetaData;

/** 
 * Metadata of an XML record.
 */
public class XMLMetaData implements XmlMetaData, Serializable {
	static final long serialVersionUID = -6412040861831905848L;
	String key;
	String recordKey;
	/**
	 * The extractor and formatter start as class-name strings, not null, so isEmpty reports a new
	 * instance as not empty.
	 */
	String extractor = "zenvizo.convert.XMLExtractor";
	String formatter = "zenvizo.convert.XMLFormatter";
	String characterSetMap;
	String validator;
	String dtd;
	/**
	 * These three defaults are the exact values isEmpty checks for; changing a default here also
	 * changes what counts as empty.
	 */
	int indent = 2;
	boolean xmlHeader = true;
	boolean generateAll = false;

	public void setExtractor(String s) {
		extractor = s;
	}
	public String getExtractor() {
		return extractor;
	}
	public void setFormatter(String s) {
		formatter = s;
	}
	public String getFormatter() {
		return formatter;
	}
 	public String getCharacterSetMap() {
 		return characterSetMap;
 	}
 	public void setCharacterSetMap(String s) {
 		characterSetMap = s; 
 	}
 	public String getValidator() {
 		return validator;
 	}
 	public void setValidator(String s) {
 		validator = s; 
 	}
	public void setKey(String s) {
		key = s;
	}
	public String getKey() {
		return key;
	}
	public void setRecordKey(String s) {
		recordKey = s;
	}
	public String getRecordKey() {
		return recordKey;
	}
	public void setDtd(String s) {
		dtd = s;
	}
	public String getDtd() {
		return dtd;
	}
	public void setIndent(int i) {
		indent = i;
	}
	public int getIndent() {
		return indent;
	}
	public void setXmlHeader(boolean b) {
		xmlHeader = b;
	}
	public boolean getXmlHeader() {
		return xmlHeader;
	}
	public void setGenerateAll(boolean b) {
		generateAll = b;
	}
	public boolean getGenerateAll() {
		return generateAll;
	}

	/**
	 * Copies each field by hand into a new instance, so a field added to the class must also be
	 * copied here or clones will lose it.
	 */
	public Object clone() {
		XMLMetaData xm = new XMLMetaData();
		xm.key = key;
		xm.recordKey = recordKey;
		xm.extractor = extractor;
		xm.formatter = formatter;
		xm.characterSetMap = characterSetMap;
		xm.validator = validator;
		xm.dtd = dtd;
		xm.indent = indent;
		xm.xmlHeader = xmlHeader;
		xm.generateAll = generateAll;
		return xm;
	}
	/**
	 * Lists every field except recordKey.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("meta:[");
		sb.append("key=").append(key);
		sb.append(", extractor=").append(extractor);
		sb.append(", formatter=").append(formatter);
		sb.append(", characterSetMap=").append(characterSetMap);
		sb.append(", validator=").append(validator);
		sb.append(", dtd=").append(dtd);
		sb.append(", indent=").append(Integer.toString(indent));
		sb.append(", xmlHeader=").append(Boolean.toString(xmlHeader));
		sb.append(", generateAll=").append(Boolean.toString(generateAll));
		sb.append("]");
		return sb.toString();
	}

	/**
	 * True only when key, extractor, formatter, characterSetMap, validator and dtd are all null
	 * and indent is 2, xmlHeader true and generateAll false; recordKey is never checked.
	 */
	public boolean isEmpty() {
		if (key == null && extractor == null && formatter == null
				&& characterSetMap == null && validator == null && dtd == null) {
		if (indent == 2 && xmlHeader == true && generateAll == false)
			return true;
		}
		return false;
	}

}

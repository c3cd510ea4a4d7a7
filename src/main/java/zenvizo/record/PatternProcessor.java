/*
 * Declares the meta data properties and element attributes that pattern processing understands,
 * each mapped to the Java type name of its value.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.RecordProcessor;

/**
 * Supplies the meta data properties and element attributes used by
 * pattern based record processing.
 *
 * @see		zenvizo.record.cci.RecordProcessor
 */
public class PatternProcessor  extends ProcessorBase implements RecordProcessor
{
	/**
	 * Shared by all instances and filled once when the class loads.
	 */
	static Properties 	meta = null;
	static Properties 	attrs = null;

	static {
		meta = new Properties();
		meta.put("record-length","java.lang.Integer");
		meta.put("record-position","java.lang.Integer");
		meta.put("padding","java.lang.String");
		meta.put("content","java.lang.String");
		meta.put("trim","java.lang.Boolean");

		attrs = new Properties();
		attrs.put("javaType","java.lang.String");
		attrs.put("length","java.lang.Integer");
		attrs.put("position","java.lang.Integer");
		attrs.put("padding","java.lang.String");
		attrs.put("justify","java.lang.String");
	}

	public PatternProcessor(){}

	/**
	 * Both getters return clones, so callers can change the result without altering the shared
	 * tables.
	 */
	@Override
	public Properties getMetaDataProperties() {
		return (Properties)meta.clone();
	}

	@Override
	public Properties getElementAttributes() {
		return (Properties)attrs.clone();
	}
}

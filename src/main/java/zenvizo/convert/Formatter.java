/*
 * Contract for rendering a record, optionally appending into a supplied container.
 */
package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

public interface Formatter {

	public Object format(Record record, Properties prop, Object out)
		throws IllegalArgumentException;
}

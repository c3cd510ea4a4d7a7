/*
 * Callback that receives request, answer, input and output records plus connection properties.
 */
package zenvizo.web2host;

import java.util.Properties;

import javax.resource.cci.IndexedRecord;

public interface Trigger {

	public void executeTrigger(IndexedRecord request, IndexedRecord answer,
		IndexedRecord input, IndexedRecord output,
		Properties cnxProperty);
	
}

/*
 * A ResourceWarning carrying only the given reason text, with no other state.
 */
package zenvizo.connector.convert;

import javax.resource.cci.ResourceWarning;

public 
class KeyboardInhibitedWarning extends ResourceWarning
{
	public KeyboardInhibitedWarning(String reason)
	{
		super(reason);
	}
}

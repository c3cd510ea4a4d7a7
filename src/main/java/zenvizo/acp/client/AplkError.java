/*
 * throwErr always throws. The label is parsed as the numeric error code, and the message text
 * comes from the resource bundle or, when the key is missing, from mess or from label itself.
 */
package zenvizo.acp.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

final class AplkError {

protected static void throwErr(String label, String mess, int level, ResourceBundle res) throws AplkException {
	int err=Integer.parseInt(label);
	try {
		throw new AplkException(res.getString(label), level, err);		
		}
	catch(MissingResourceException ex) {
		throw new AplkException((mess==null)?label:mess, level, err);
		}
	}
}


//vim:ts=4:sw=4

/*
 * Maps numeric client error codes to English message texts, as a ListResourceBundle keyed by the
 * code written as a decimal string, such as "-351". ResourceBundle lookups fall back to this base
 * bundle when no locale-specific bundle matches or a key is missing there.
 */
package zenvizo.acp.client;

import java.io.Serializable;
import java.util.ListResourceBundle;

final public class ExceptionBundle extends ListResourceBundle implements Serializable{

	/**
	 * Hands back the shared static table itself; ListResourceBundle builds its key lookup from
	 * these key/value pairs.
	 */
	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * Keys are strings, so callers must format the negative code exactly, as "-10", not "-010";
	 * codes -10 and -56 carry the same text.
	 */
	static final Object[][] contents = {
		{"-256", "Max. item size overflow."},
		{"-257", "Conversion error:bad data format."},
		{"-300", "Wrong message type, use reset()."},
		{"-301", "Bad session for this AplkMess instance."},
		{"-350", "Service name is mandatory."},
		{"-351", "Wrong service state, check with state()."},
		{"-352", "Can't send unformatted message, use put() first."},
		{"-353", "Wrong state, data, status or error expected."},
		{"-354", "Wrong state, confirm reply requested."},
		{"-355", "The service ended, communication no longer allowed."},
		{"-356", "Bad session (null)."},
		{"-357", "Session already in use."},
		{"-10", "User number limit overflow."},
		{"-51", "Bad or obsolete service."},
		{"-53", "Execution permission denied."},
		{"-54", "Inter-Apilink routing error."},
		{"-56", "User number limit overflow."},
		{"-401", "User identity is mandatory."},
		{"-402", "Apilink V1 protocol not supported."},
		{"-403", "Not an Apilink server, sorry."},
		{"-500", "Service generated error."},
		{"-8", "User Authentication error."},
		{"-9", "Access denied for Java client."}};
}

package zenvizo.connector.io;

import java.io.IOException;

public class ExternalException extends IOException {
	String reason;

	/**
	 * indicates an exception when the communication or the data are not such
	 * as for their normal use.
	 */
	public ExternalException() {
		super("?=?");
	}

	/**
	 * indicates an exception when the communication or the data are not such
	 * as for their normal use.
	 * 
	 * @param msg exception message
	 */
	public ExternalException(String msg) {
		super(msg);
	}
	
	public ExternalException(String msg, String why) {
		super(msg);
		if (why != null) reason = new String(why);
	}
	
	public String getReason() {
		return reason;
	}

	/**
	 * returns the exception as text.
	 * 
	 */
	public String toString() {
		if (reason == null) {
			return super.toString();
		}
		return super.toString()+" : "+reason;
	}
}

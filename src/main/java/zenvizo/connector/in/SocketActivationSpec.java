/*
 * Holds the settings for one socket activation: port and bind address, read timing, header and
 * footer edits, and readiness conditions. Conditions build up as raw strings through
 * setReadyCondition. getReadyMessage parses them lazily into ReadyMessage objects and also derives
 * the read spacing from any delay condition. validate checks the listener interface and the port,
 * and equality depends only on port plus bind address.
 */
package zenvizo.connector.in;

import java.util.ArrayList;

import javax.resource.spi.InvalidPropertyException;

/**
 *  Attributes of an activation.
 *
 */

public class SocketActivationSpec extends AbstractActivationSpec { 

	final static int READ_SPACING = 100;
	final static int DEFAULT_READ_TO = 60000;

	int portNumber;
	int readSpacing = READ_SPACING;
	int defaultReadTo = DEFAULT_READ_TO;
	String bindAddress;
	ArrayList readyCondition = new ArrayList();
	ReadyMessage[] readyMessage;
	/**
	 * Transient, so the cached key is rebuilt after deserialization.
	 */
	transient String hashString;
	String removeHeader;
	String removeFooter;
	String addHeader;
	String addFooter;
	
	public SocketActivationSpec() {
	}
	
	/**
	 * Null or blank input leaves the port unchanged. Otherwise the value must parse to a number
	 * from 1 to 65534: "8080" is kept, while "0", "65535" or "abc" throw IllegalArgumentException.
	 */
	public void setPortNumber(String spn) {
		if(spn != null && spn.trim().length() > 0) {
			try {
				int pn = Integer.parseInt(spn);
				if(pn > 0 && pn <= 0XFFFE)
					portNumber = pn;
				else
					throw new IllegalArgumentException(spn);
			} catch(NumberFormatException ex) {
				throw new IllegalArgumentException(spn);
			}
		}
	}
	
	public String getPortNumber() {
		return Integer.toString(portNumber);
	}
	
	public void setRemoveHeader(String s) {
		removeHeader = s;
	}
	
	public String getRemoveHeader() {
		return removeHeader;
	}
	
	public void setRemoveFooter(String s) {
		removeFooter = s;
	}
	
	public String getRemoveFooter() {
		return removeFooter;
	}
	
	public void setAddHeader(String s) {
		addHeader = s;
	}
	
	public String getAddHeader() {
		return addHeader;
	}
	
	public void setAddFooter(String s) {
		addFooter = s;
	}
	
	public String getAddFooter() {
		return addFooter;
	}
	
	/**
	 * A port still at 0 fails here, since setPortNumber silently ignores blank input. The listener
	 * type must name RequestReply exactly.
	 */
	public void validate() throws InvalidPropertyException  {
		if(! (ra instanceof SocketResourceAdapter))
			throw new InvalidPropertyException(ra.getClass().getName());
		if(messagelistenerType == null)
			throw new InvalidPropertyException("Unknown MessageListenerType");
			
		if(!"zenvizo.connector.cci.RequestReply".equals(messagelistenerType))
			throw new InvalidPropertyException(messagelistenerType);
			
		if(portNumber <= 0)
			throw new InvalidPropertyException("PortNumber " + Integer.toString(portNumber));

		if(inboundRecognize && ! ((AbstractResourceAdapter) ra).needsDataManager())
			throw new InvalidPropertyException("Can't recognize, no data engine");
	}
	
	public void setDefaultReadTo(Integer timeout) {
		if(timeout != null)
		defaultReadTo = timeout.intValue();
	}
		
	public Integer getDefaultReadTo() {
		return new Integer(defaultReadTo);
	}
	
	public void setReadSpacing(Integer sp) {
		if(sp != null)
			readSpacing = sp.intValue();
	}
	
	public Integer getReadSpacing() {
		return new Integer(readSpacing);
	}
	
	/**
	 * Each call appends instead of replacing. Conditions added after getReadyMessage has built its
	 * cached array are not parsed.
	 */
	public void setReadyCondition(String sc) {
		readyCondition.add(sc);
	}
	
	/**
	 * Joins the conditions with ';', so "size=10" then "end=X" gives "size=10;end=X". With no
	 * conditions the result is an empty string.
	 */
	public String getReadyCondition() {
		if(readyCondition.size() >= 0) {
			StringBuffer sb = new StringBuffer();
			int sz = readyCondition.size();
			for(int i = 0; i < sz; i++) {
				if(i > 0)
					sb.append(';');
				sb.append((String) readyCondition.get(i));
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * The array is built once, on the first call with conditions, and each condition is parsed
	 * with characterSet. readSpacing becomes -1 unless a delay condition supplies a value, and the
	 * last delay wins. Parse errors surface as unchecked exceptions, and the result is null when
	 * no conditions were set.
	 */
	ReadyMessage[] getReadyMessage() {
		if(readyMessage == null && readyCondition.size() > 0) {
			readSpacing = -1;
			int sz = readyCondition.size();
			readyMessage = new ReadyMessage[sz];
			for(int i = 0; i < sz; i++) {
				readyMessage[i] = 
					new ReadyMessage((String) readyCondition.get(i), characterSet);
				if(readyMessage[i].getType() == ReadyMessage.TYPE_DELAY)
					readSpacing = (int) readyMessage[i].getLongValue();
			}
		}
		
		return readyMessage;
	}
	
	public void setBindAddress(String ba) {
		bindAddress = ba;
	}
	
	public String getBindAddress() {
		return bindAddress;
	}
	
	/**
	 * Specs with the same port and bind address are equal, whatever their other settings.
	 */
	public boolean equals(Object o) {
		if(o == null || (!(o instanceof SocketActivationSpec)))
			return false;
		
		return getHashString().equals(
			((SocketActivationSpec) o).getHashString());
	}
	
	/**
	 * The key is computed once and cached, so later port or address changes do not alter it. Port
	 * 5000 with no address gives "5000:".
	 */
	String getHashString() {
		if(hashString == null) {
			StringBuffer sb = new StringBuffer(Integer.toString(portNumber));
			sb.append(':');
			if(bindAddress != null)
				sb.append(bindAddress);
			hashString = sb.toString();
		}
		return hashString;
	}
}

/*
 * Holds the activation settings shared by every inbound connector, as the container sets them
 * through the bean setters; a subclass adds its own settings and supplies validate. String setters
 * ignore null or blank values and Boolean or Integer setters ignore null, so an unset property
 * keeps its field default. The processor and adapter read these values when an endpoint is
 * activated. The activation listener is created lazily from its class name the first time it is
 * requested.
 */
package zenvizo.connector.in;

import java.net.MalformedURLException;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

import zenvizo.connector.cci.ActivationListener;
import zenvizo.util.URLParser;

/**
 * Implements the common activation settings. Settings specific to one
 * resource adapter are implemented in its subclass.
 */
 
public abstract class AbstractActivationSpec implements ActivationSpec {

	ResourceAdapter ra;
	String messagelistenerType;
	String messageEndpointName;
	String key;
	String activationListenerClass;
	ActivationListener activationListener;
	String activationListenerProperty;
	/**
	 * Default record type; only the value "record" makes the inbound processor build DomRecord
	 * requests.
	 */
	String recordType = "connector";
	URLParser debugURL;
	boolean receiveFirst = true;
	String characterSet;
	boolean inboundRecognize;
	int maxExchanges = 0;

	public AbstractActivationSpec(){
	}

	public void setDebug(String url) {
		// A malformed URL surfaces as IllegalArgumentException carrying the raw string, while null
		// or blank leaves any earlier debug URL in place.
		if(url == null || url.trim().length() <= 0) return;  
		try{
			debugURL = new URLParser(url);
		}catch(MalformedURLException ex){
			throw new IllegalArgumentException(url);
		}
	}
	
	public String getDebug(){
		if(debugURL != null) return debugURL.toString();
		return null;
	}

	public void setKey(String s){
		if(s == null || s.trim().length() <= 0) return;  
		key = s;
	}
	public String getKey(){
		return key;
	}

	public void setActivationListenerClass(String s){
		if(s == null || s.trim().length() <= 0) return;  
		activationListenerClass = s;
	}
	public String getActivationListenerClass(){
		return activationListenerClass;
	}

	void setActivationListener(ActivationListener al){
		activationListener = al;
	}
	/**
	 * An instance set through setActivationListener wins; otherwise the class named by
	 * activationListenerClass is loaded and built through its no-arg constructor once, then
	 * cached, and null is returned when no class name is set.
	 */
	ActivationListener getActivationListener()throws Exception{
		if(activationListenerClass != null && activationListener == null){
			activationListener = (ActivationListener)Class.forName(activationListenerClass).newInstance();
		}
		return activationListener;
	}

	public void setActivationListenerProperty(String s){
		if(s == null || s.trim().length() <= 0) return;  
		activationListenerProperty = s;
	}
	public String getActivationListenerProperty(){
		return activationListenerProperty;
	}

	public void setMessageEndpointName(String s){
		if(s == null || s.trim().length() <= 0) return;  
		messageEndpointName = s;
	}
	public String getMessageEndpointName(){
		return messageEndpointName;
	}

	public void setMessagelistenerType(String ml) {
		messagelistenerType = ml;
	}

	public String getMessagelistenerType() {
		return messagelistenerType;
	}

	public void setResourceAdapter(ResourceAdapter ra) throws ResourceException {
		this.ra = ra;
	}

	public ResourceAdapter getResourceAdapter() {
		return ra;
	}

	public abstract void validate()throws InvalidPropertyException;

	public void setReceiveFirst(Boolean how){
		// A null argument keeps the current value, which defaults to true.
		if(how != null) receiveFirst = how;
	}
	public Boolean getReceiveFirst(){
		return new Boolean(receiveFirst);
	}
	public void setRecordType(String s){
		if(s == null || s.trim().length() <= 0) return;
		recordType = s;
	}
	public String getRecordType(){
		return recordType;
	}
	public void setCharacterSet(String cs){
		if(cs == null || cs.trim().length() <= 0) return;
		characterSet = cs;
	}
	public String getCharacterSet(){
		return characterSet;
	}
	public void setInboundRecognize(Boolean how){
		if(how != null) inboundRecognize = how;
	}
	public Boolean getInboundRecognize(){
		return new Boolean(inboundRecognize);
	}
	public void setMaxExchanges(Integer mex){ 
		// Null keeps the current value, 0 by default.
		if(mex != null) maxExchanges = mex;
	}
	public Integer getMaxExchanges(){
		return new Integer(maxExchanges);
	}

}

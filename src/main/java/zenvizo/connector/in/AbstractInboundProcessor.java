/*
 * Base for the work that receives raw messages and passes them to a message endpoint, with the
 * receiving loop left to a subclass's run. The constructor captures the adapter, activation spec
 * and endpoint, finds the endpoint's onRequest(Object) method and resolves the character handling.
 * processInput turns received bytes into the request object and processOutput turns the endpoint's
 * reply back into bytes. release frees the endpoint and any license string held.
 */
package zenvizo.connector.in;

import java.lang.reflect.Method;
import java.util.Date;

import javax.resource.cci.Record;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.work.Work;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.MessageUtility;
import zenvizo.license.client.LicenseClient;
import zenvizo.record.DomMessageManager;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.Loggable;

// gets messages from somewhere, sends to the MDB.
public abstract class AbstractInboundProcessor 
	extends Loggable
	implements Work{
	
	AbstractResourceAdapter ara;
	AbstractActivationSpec as;
	MessageEndpoint endpoint;
	Method onRequest;
	CharacterSetMap mapper;
	String licenseString;
	LicenseClient licenseClient;
	String key;
	DomMessageManager messageManager;
	boolean domType;
	boolean recognizeIncomming;
	String charset;
	boolean debug = false;
	
	AbstractInboundProcessor(
		AbstractResourceAdapter ra,
		AbstractActivationSpec aas,
		MessageEndpoint ep)
		throws Exception
	{
		debug = ra.getDebug() != null;
		ara = ra;
		as = aas;
		endpoint = ep;
		Class[] pars = { Object.class };
		if (endpoint != null) {
			// Lookup throws NoSuchMethodException, failing construction, when the endpoint class
			// has no public onRequest(Object).
			onRequest = endpoint.getClass().getMethod("onRequest", pars);
		}
		charset = as.getCharacterSet();
		key = as.getKey();
		recognizeIncomming = as.getInboundRecognize(); 
		// The characterSet setting may name a CharacterSetMap class whose own charset name then
		// replaces it; if that class cannot be built the setting stays as a plain encoding name,
		// and the test getBytes call fails construction for an unsupported one.
		if (charset != null) {
			try {
				mapper =
					(CharacterSetMap) Class.forName(charset).newInstance();
				charset = mapper.getCharsetName();
			} catch (Exception x) {
			}
			// verify charset
			"test".getBytes(charset);
		}
		licenseClient = ra.getLicenseClient();

		messageManager = ra.getMessageManager();
		domType = "record".equals(as.getRecordType());	// default is false : Record
	}

    public abstract void run();

	// release this waiting work thread.
	@Override
	public void release() {
		this.endpoint.release();
		if (debug)
			System.err.println(
				"SocketInbound proc : "
					+ new Date()
					+ " "
					+ this
					+ " release licence "
					+ licenseString);
		// Clearing the field after free means a repeated release does not free the same license
		// twice.
		if (licenseString != null) {
			licenseClient.free(licenseString);
			licenseString = null;
		}
	}

	Object processInput(
		byte[] out,
		int start,
		int length)
		throws Exception {
		
		// Object may be byte[] , Record , String or DomRecord
		
		if (out == null || length == 0) return null;
		// Copies only the slice out[start, start+length) into a fresh array, so the caller's
		// buffer can be reused; decoding then prefers the mapper, then the charset, then the
		// platform default.
		Object request = new byte[length];
		System.arraycopy(out, start, (byte[]) request, 0, length);
		if (mapper != null){
			request = mapper.fromExternal(request);
		}else if (charset != null){
			request = new String((byte[])request,charset);
		} else if("binary".equals(charset)){
			System.arraycopy(out, 0, (byte[]) request, 0, length);
		} else if(key != null && (key.startsWith("HL7_") || key.startsWith("HPRIM_"))){
			// use default charset
			request = new String((byte[])request);
		}else{
			// use default charset
			request = new String((byte[])request);
		}
		if(recognizeIncomming && messageManager != null){
			String[] seps = null;
			String sdata = null;
			int off = -1;
			// For an HL7_ or HPRIM_ key and text starting with MSH, separators are taken at
			// indexes 3, 4 and 6: for "MSH|^~\&|..." they are "|", "^" and "\".
			if (key.startsWith("HL7_")){
				sdata = (String)request;
				if(sdata.startsWith("MSH")){
					off = 3;
					seps = new String[3];
				}
			}else if (key.startsWith("HPRIM_")){
				sdata = (String)request;
				if(sdata.startsWith("MSH")){
					off = 3;
					seps = new String[3];
				}
			}
			if(seps != null){
				seps[0] = sdata.substring(off, off+1);
				seps[1] = sdata.substring(off+1, off+2);
				seps[2] = sdata.substring(off+3,off+4);
			}
			// The qualifier's record is either parsed directly in DomRecord mode, or regressed
			// through the adapter's per-key cache and filled by MessageUtility.extract.
			MessageQualifier mq = messageManager.verify(request,key,seps);
			if(domType){
				DomRecord rec = (DomRecord)mq.getRecord();
				if (request instanceof String) {
					rec.parse((String)request);
				} else {
					rec.parse((byte[])request);
				}
				request = rec;
			}else{
				Record rec = ara.regress(key,(DomRecord)mq.getRecord());
				request = MessageUtility.extract(request,rec);
			}
		}
		return request;
	}

	byte [] processOutput(Object reply)
		throws Exception 
	{

		// message would be a reply, as a response to a onRequest()
		if (reply == null) {
			return null;
		} else {
			byte[] result = null;
			if (reply instanceof DomRecord) {
				reply = ((DomRecord) reply).assemble();
			} else if (reply instanceof Record) {
				reply = MessageUtility.formatBytes((Record) reply);
			}
			// Strings are encoded with the same precedence as input decoding; anything not
			// converted to a String is cast to byte[].
			if (reply instanceof String) {
				if (mapper != null) {
					result = (byte[]) mapper.toExternal(reply);
				} else if (charset != null) {
					result = ((String) reply).getBytes(charset);
				} else {
					result = ((String) reply).getBytes();
				}
			} else {
				result = (byte[]) reply;
			}
			// An empty result is reported as null, the same as a missing reply.
			if (result.length == 0)
				return null;
			return result;
		}

	}
	
}

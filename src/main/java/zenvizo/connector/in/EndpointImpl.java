/*
 * Answers every RequestReply request with the same fixed greeting string, after echoing the
 * request to standard error and decoding byte arrays with the platform default charset.
 */
package zenvizo.connector.in;

import zenvizo.connector.cci.RequestReply;

public class EndpointImpl implements RequestReply {
	
	public Object onRequest(Object obj) {
		System.err.print("MessageEndpointImpl.onRequest ");
		if(obj != null && obj instanceof byte[]) {
			System.err.println(new String((byte[]) obj));
		} else {
			System.err.println(obj);
		}

		Object ret = "Hello I'm fine\n";
		System.err.println("Reply " + ret);
		return ret;
	}
}

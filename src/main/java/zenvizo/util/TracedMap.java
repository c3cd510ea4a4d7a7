/*
 * HashMap that, before each clear, remove, put and get, prints a stack trace naming the call and
 * the map's contents to standard error, then performs the operation normally.
 */
package zenvizo.util;

import java.util.HashMap;

public class TracedMap extends HashMap {
public TracedMap() {
	super();
}

public void clear() {
	// The exception is never thrown; it exists only to print the caller's stack, and the contents
	// printed are those before the change.
	Exception x = new Exception("MAP.CLEAR");
	x.printStackTrace();
	System.err.println("MAP-CONTENT:"+this.toString());
	super.clear();
}

public Object remove(Object key) {
	Exception x = new Exception("MAP.REMOVE " + key);
	x.printStackTrace();
	System.err.println("MAP-CONTENT:"+this.toString());
	return super.remove(key);
}

public Object put(Object key, Object val) {
	Exception x = new Exception("MAP.PUT " + key + " " + val);
	x.printStackTrace();
	System.err.println("MAP-CONTENT:"+this.toString());
	return super.put(key, val);
}

public Object get(Object key) {
	Exception x = new Exception("MAP.GET " + key);
	x.printStackTrace();
	System.err.println("MAP-CONTENT:"+this.toString());
	return super.get(key);
}
}

/*
 * Builds at class load a shared map keyed by every entry of allDefinedKeys, each mapped to an
 * empty string, so key membership can be checked.
 */
package zenvizo.connector;

import java.util.HashMap;

import zenvizo.connector.cci.KeysDefine;

/**
 * Map holding all defined keys.
 */
 public class KeysHashMap implements KeysDefine {

	public static HashMap keys= new HashMap(allDefinedKeys.length);
	
    static {
       for(int i = 0; i<allDefinedKeys.length; i++ ) {
            keys.put(allDefinedKeys[i],"");
        }
    }
}

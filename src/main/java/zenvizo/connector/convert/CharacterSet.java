/*
 * Declares the character mapping a convert process uses: strings and single bytes go to the
 * external encoding, and single bytes or byte ranges come back as characters. It also exposes a
 * HashMap of input sequences.
 */
package zenvizo.connector.convert;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public interface CharacterSet {

	/**
	 * Being an interface field, this name is a public static final constant shared by all
	 * implementations.
	 */
	String charsetName = "ISO-8859-1";

	public void toExternal(String s, byte[] buffer, int k)
			throws UnsupportedEncodingException;

	public byte toExternal(byte b) throws UnsupportedEncodingException;

	public char fromExternal(byte b) throws UnsupportedEncodingException;

	public String fromExternal(byte[] buffer, int k, int len)
			throws UnsupportedEncodingException;

	public HashMap getInputSequenceMap();

}

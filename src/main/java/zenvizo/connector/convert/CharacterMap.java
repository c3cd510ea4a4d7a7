/*
 * Declares a byte-level character mapping between Java strings or characters and an external byte
 * encoding, converting single bytes in both directions or writing a whole string into a buffer at
 * an offset.
 */
package zenvizo.connector.convert;

import java.io.UnsupportedEncodingException;

public interface CharacterMap {

	/**
	 * Interface fields are implicitly static and final, so both tables stay null.
	 */
	public static int[] fromExternalTable = null;

	public static int[] toExternalTable = null;

	public void toExternal(String s, byte[] buffer, int k)
			throws UnsupportedEncodingException;

	public byte toExternal(byte b);

	public char fromExternal(byte b) throws UnsupportedEncodingException;

}

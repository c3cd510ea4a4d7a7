/*
 * Converts a byte array into a lowercase hexadecimal string with two characters per byte, so the
 * output is always twice the input length.
 */
package zenvizo.connector.convert;

import zenvizo.convert.AbstractConverter;

public class BytesHexa extends AbstractConverter {
	static final String[] inType = { "[B" };

	static final String[] outType = { "java.lang.String" };

	public BytesHexa() {
		setAccepted("in", "type", inType);
		setAccepted("out", "type", outType);
	}

	public Object convert(Object in, Object out) {
		byte[] buffer = (byte[]) in;
		char[] output = new char[buffer.length * 2];
		String str = null;
		int j = 0, x = 0;
		for (int i = 0; i < buffer.length; i++) {
			// Masking with 0xff turns negative bytes into 0 to 255, so byte -1 becomes 255 and
			// prints as "ff" rather than a signed value.
			x = buffer[i] & 0xff;
			str = Integer.toString(x, 16);
			// Values below 16 give a single hex digit and get a leading zero: byte 10 becomes "a"
			// and is written as "0a".
			if (str.length() == 2) {
				output[j++] = str.charAt(0);
				output[j++] = str.charAt(1);
			} else {
				output[j++] = '0';
				output[j++] = str.charAt(0);
			}
		}
		return new String(output);
	}
}

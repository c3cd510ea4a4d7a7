/*
 * Turns a byte array into the lowercase hexadecimal text of its MD5 digest, reusing BytesHexa to
 * format the digest bytes. The main method prints the hash of its first argument's bytes in the
 * platform default charset.
 */
package zenvizo.connector.convert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import zenvizo.convert.AbstractConverter;

public class BytesHash extends AbstractConverter {
	static final String[] inType = { "[B" };

	static final String[] outType = { "java.lang.String" };

	BytesHexa bh = new BytesHexa();

	public BytesHash() {
		setAccepted("in", "type", inType);
		setAccepted("out", "type", outType);
	}

	public Object convert(Object in, Object out) {
		byte[] buffer = (byte[]) in;
		MessageDigest md;
		byte[] id = null;
		try {
			// MD5 always yields 16 bytes, so a successful result is a 32-character hex string; if
			// the algorithm is unavailable the error is printed and null is returned.
			md = MessageDigest.getInstance("MD5");
			id = md.digest(buffer);
		} catch (NoSuchAlgorithmException e) {
			System.err.println(e.toString());
			return null;
		}
		return (String) bh.convert(id, null);
	}

	public static final void main(String args[]) throws Exception {
		BytesHash bh = new BytesHash();
		System.out.println(bh.convert(args[0].getBytes(), null));
	}

}

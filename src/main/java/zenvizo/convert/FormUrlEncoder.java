/*
 * Percent-encodes the text form of a value into a String; the constructor declares the accepted
 * input types, the output type and the MIME type.
 */
package zenvizo.convert;

public class FormUrlEncoder extends AbstractConverter implements Converter {

	static final String []inType = { "java.lang.String",
									  "java.lang.Integer",
									  "java.lang.Double",
									  "java.util.Date"};

	static final String []outType = { "java.lang.String" };
	static final String []outMime = { "application/www-form-urlencoded"};

	static final char []toEncode =
	{'"', '#', '%', '{', '}', '[', ']', '\\', '|', '^', '&', '\'', '<', '>', '`', '=', '+'};
	
	public FormUrlEncoder() {
		setAccepted("in", "type", inType);
		setAccepted("out", "type", outType);
		setAccepted("out", "mime", outMime);
	}

	/**
	 * Non-String input uses toString, and an out argument that is neither null nor a String is
	 * rejected. Printable ASCII passes through unless it is listed in toEncode, so & becomes %26.
	 * Other characters up to 255, including space, become one lowercase hex byte, so a tab gives
	 * %09.
	 */
	public Object convert(Object in, Object out) {

		String sin = null;
		if (!(in instanceof String)) sin = in.toString();
		else sin = (String)in;

		if (out!=null && !(out instanceof String))
			throw new IllegalArgumentException(out.getClass().getName());

		StringBuffer sb = new StringBuffer();
		int l = sin.length();
		for (int i=0; i<l; i++) {
			String hex = null;
			char c = sin.charAt(i);
			
			if ((int)c>32 && (int)c<=126) {
				for (int j=0; j<toEncode.length; j++) {
					if (c==toEncode[j]) {
						hex = Integer.toString((int)c, 16);
						break;
					}
				}
			} else if ((int)c>255) {
				// Above 255 the code point, with surrogate pairs joined, is written as UTF-8 bytes
				// (all two hex digits), e.g. € as %e2%82%ac; i then skips the second char of a
				// pair.
				int cp = sin.codePointAt(i);
				byte []b = new String(Character.toChars(cp)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				for (int k=0; k<b.length; k++) {
					sb.append("%");
					sb.append(Integer.toString(b[k] & 0xff, 16));
				}
				i += Character.charCount(cp) - 1;
				continue;
			} else {
				hex = Integer.toString((int)c, 16);
			}
			if (hex!=null) {
				sb.append("%");
				if (hex.length()==1) sb.append('0');
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

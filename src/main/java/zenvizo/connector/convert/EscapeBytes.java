/*
 * Decodes a string written with escape notations into raw bytes, and prints the result in square
 * brackets when run from the command line. main passes either its argument or, after -f, a file's
 * contents decoded with the platform charset. convert scans the string once, left to right, into a
 * buffer sized to the input, then trims it.
 */
package zenvizo.connector.convert;

import zenvizo.util.FileContent;

public class EscapeBytes {

	/**
	 * args[0] must exist. Failures in the -f branch are only printed as stack traces.
	 */
	public static void main(String args[]) {
		if (args[0].equals("-f")) {
			try {
				byte[] buff = FileContent.getContent(args[1]);
				String s = new String(buff);
				String res = new String(convert(s));
				System.out.println("[" + res + "]");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			System.out.println("[" + new String(convert(args[0])) + "]");
	}

	public static byte[] convert(String str) {
		byte[] res = null;
		int i = 0, j;
		byte[] hexa = new byte[2];
		byte[] octal = new byte[3];
		int len = str.length();
		// Each escape consumes at least as many characters as the bytes it emits, so len bytes is
		// enough room; i counts the bytes written.
		byte[] expr = new byte[len];

		l1: for (j = 0; j < len; j++) {
			Integer xx;
			String buf;
			switch (str.charAt(j)) {
			case '0':
				if (++j >= len) {
					expr[i++] = (byte) '0';
					break l1;
				}
				switch (str.charAt(j)) {
				case 'X':
				case 'x':
					if (++j >= len) {
						expr[i++] = (byte) str.charAt(j - 1);
						break;
					}
					hexa[0] = (byte) str.charAt(j++);
					if (j >= len) {
						expr[i++] = (byte) str.charAt(j - 1);
						break;
					}
					hexa[1] = (byte) str.charAt(j);
					buf = new String(hexa);
					// Two hex digits give one byte, so 0x41 gives 65. A non-hex digit makes
					// Integer.valueOf throw NumberFormatException.
					xx = Integer.valueOf(buf, 16);
					expr[i++] = xx.byteValue();
					continue;
				default:
					expr[i++] = (byte) '0';
					// A 0 not followed by x is kept; moving j back lets the next character be
					// scanned on its own, so 05 yields '0','5'.
					j--;
					continue;
				}
				break l1;
			case '\\':
				if (++j >= len) {
					expr[i++] = (byte) '\\';
					break l1;
				}
				switch (str.charAt(j)) {
				case 'b':
					expr[i++] = (byte) '\b';
					continue;
				case 'E':
				case 'e':
					expr[i++] = (byte) 27;
					continue;
				case 'f':
					expr[i++] = (byte) '\f';
					continue;
				case 'n':
					expr[i++] = (byte) '\n';
					continue;
				case 'r':
					expr[i++] = (byte) '\r';
					continue;
				case 't':
					expr[i++] = (byte) '\t';
					continue;
				case 's':
					expr[i++] = (byte) ' ';
					continue;
				case '^':
					expr[i++] = (byte) '^';
					continue;
				case '\\':
					expr[i++] = (byte) '\\';
					continue;
				case ',':
					expr[i++] = (byte) ',';
					continue;
				case ':':
					expr[i++] = (byte) ':';
					continue;
				case '<':
					expr[i++] = (byte) '<';
					continue;
				case '>':
					expr[i++] = (byte) '>';
					continue;
				case '0':
				case '1':
				case '2':
				case '3':
					// Three octal digits give one byte, so \101 gives 65, and \377 gives 255,
					// stored as -1.
					octal[0] = (byte) str.charAt(j++);
					if (j >= len) {
						expr[i++] = (byte) '\\';
						expr[i++] = (byte) str.charAt(j - 1);
						break;
					}
					if (str.charAt(j) >= '0' && str.charAt(j) <= '7') {
						octal[1] = (byte) str.charAt(j++);
						if (j >= len) {
							expr[i++] = (byte) '\\';
							expr[i++] = octal[0];
							expr[i++] = (byte) str.charAt(j - 1);
							break;
						}
						if (str.charAt(j) >= '0' && str.charAt(j) <= '7') {
							octal[2] = (byte) str.charAt(j);
							buf = new String(octal);
							xx = Integer.valueOf(buf, 8);
							expr[i++] = xx.byteValue();
							continue;
						} else {
							expr[i++] = (byte) '\\';
							expr[i++] = octal[0];
							expr[i++] = octal[1];
							// With fewer than three digits, the text is copied literally and the
							// non-octal character is rescanned.
							j--;
							continue;
						}
					} else {
						expr[i++] = (byte) '\\';
						expr[i++] = octal[0];
						j--;
						continue;
					}
				default:
					expr[i++] = (byte) '\\';
					expr[i++] = (byte) str.charAt(j);
					continue;
				}
				break l1;
			case '^':
				if (++j >= len) {
					expr[i++] = (byte) '\\';
					break l1;
				}
				// Masking with 037 keeps the low five bits, so ^A (65) becomes 1.
				expr[i++] = (byte) (str.charAt(j) & 037);
				break;
			default:
				expr[i++] = (byte) str.charAt(j);
				break;
			}
		}
		res = new byte[i];
		for (j = 0; j < i; j++)
			res[j] = expr[j];
		return res;
	}

}

package zenvizo.util;

public class StringFormatter {

	private StringFormatter() {
	}

	/**
	 * Formating given long "l": width is specified in width
	 * precision in precission; alignement shift : false right, true left;
	 * usePlus : use '+' if true (already use '-' if negative);
	 * pad : char to fill (ex ' ', '0', '?');
	 * base : radix (decimal 10, hexa 16...).
	 */
	public static String format(long l, int width, int precision, boolean align_left,
								boolean usePlus, char pad, int base) {
		String result;
		result = Long.toString(Math.abs(l), base);
		if (precision > result.length()) {
			int i;
			int y = precision - result.length();
			String zere = "";
			for (i = 0; i < y; i++) {
				zere += '0';
			}
			result = zere + result;
		}
		if (usePlus && l > 0) {
			result = '+' + result;
		} else if (l < 0) {
			result = '-' + result;
		}
		if (result.length() < width) {
			int i;
			int y = width - result.length();
			String blanc = "";
			for (i = 0; i < y; i++) {
				blanc += pad;
			}
			if (align_left && pad == ' ') {
				result += blanc;
			} else if (pad == '0' && (l < 0 || (usePlus && l > 0))) {
				result = result.charAt(0) + blanc + result.substring(1);
			} else {
				result = blanc + result;
			}
		}
		return result;
	}

	/**
	* Formating given String "str": width is specified in width,
	* alignement shift : false is right, true left;
	* pad : char to fill (ex ' ', '?').
	*/
	public static String format(String str, int width, boolean align_left, char pad) {
		String result=str;
		if (result.length() < width) {
			int i;
			int y = width - result.length();
			String blanc = "";
			for (i = 0; i < y; i++) {
				blanc += pad;
			}
			if (align_left && pad == ' ') {
				result += blanc;
			} else {
				result = blanc + result;
			}
		}
		return result;
	}

	/**
	 * printf like C (is ok for i,d,u,x,o) for a given long
	 */
	public static String printf(long l, String fmt) {
		String tmp1,tmp2;
		int x=-1,y=0,i;
		int base=10;
		boolean align_left=false, usePlus=false;
		char pad=' ';
		if (fmt.charAt(0)=='%') fmt=fmt.substring(1);
		if (fmt.charAt(0)=='-') {
			align_left=true;
			fmt=fmt.substring(1);
		}
		if (fmt.toUpperCase().endsWith("X")) base=16; else
		if (fmt.toUpperCase().endsWith("O")) base=8;
		i=fmt.indexOf(".");
		if (i!=-1) {
			try {
				tmp2=fmt.substring(i+1,fmt.length()-1);
				y=Integer.parseInt(tmp2);
			} catch(Exception e) { /* y=0 */ }
			try {
				tmp1=fmt.substring(0,i);
				x=Integer.parseInt(tmp1);
			} catch(Exception e) { /* x=-1 */ }
		} else {
			try {
				tmp1=fmt.substring(0,fmt.length()-1);
				if (tmp1.startsWith("0")) pad='0';
				x=Integer.parseInt(tmp1);
			} catch(Exception e) { /* x=-1 */ }
		}
		return format(l, x, y, align_left, usePlus, pad, base);
	}

	/**
	 * printf like C for a given string
	 */
	public static String printf(String s, String fmt) {
		String tmp1,tmp2;
		int x=-1;
		boolean align_left=false;
		char pad=' ';
		if (fmt.charAt(0)=='%') fmt=fmt.substring(1);
		if (fmt.charAt(0)=='-') {
			align_left=true;
			fmt=fmt.substring(1);
		}
		int i=fmt.indexOf(".");
		if (i!=-1) {
			try {
				tmp2=fmt.substring(i+1,fmt.length()-1);
			} catch(Exception e) { }
			try {
				tmp1=fmt.substring(0,i);
				x=Integer.parseInt(tmp1);
			} catch(Exception e) { /* x=-1 */ }
		} else {
			try {
				tmp1=fmt.substring(0,fmt.length()-1);
				x=Integer.parseInt(tmp1);
			} catch(Exception e) { /* x=-1 */ }
		}
		return format(s, x, align_left, pad);
	}

	/**
	 * main for tests.
	 */
	public static void main(String[] args) {
		try {
			long l=Long.valueOf(args[0]).longValue();
			System.out.println("<" + printf(l, args[1]) + ">");
		} catch(Exception err) {
			System.out.println(err.getMessage());
			System.out.println("<" + printf(args[0], args[1]) + ">");
		}
	}

}

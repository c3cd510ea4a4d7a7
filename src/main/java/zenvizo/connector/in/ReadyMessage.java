/*
 * Turns a textual condition into one of several rules and applies that rule to a buffer of
 * received bytes to decide whether a complete message is present. The constructor picks the rule
 * from the condition's prefix and stores its parameter. verify decodes the buffer with the
 * optional charset and returns a MessageTopology describing the message, or null when the rule is
 * not yet satisfied. Character positions found in the decoded text are converted back to byte
 * counts through byteLength, so reported positions are in bytes, not chars.
 */
package zenvizo.connector.in;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.util.StringUtility;

public class ReadyMessage implements ReadyMessageVerifier {
	public static final int	TYPE_NOP 	= 0;
	public static final int	TYPE_DELAY 	= 1;
	public static final int	TYPE_SIZE 	= 2;
	public static final int	TYPE_END 	= 3;
	public static final int	TYPE_XML 	= 4;
	public static final int	TYPE_CLASS 	= 5;
	public static final int	TYPE_REGEX 	= 6;
	public static final int	TYPE_DELIMITER 	= 7;
	
	ReadyMessageVerifier rmv;
	
	String stringValue;
	String charset;
	Pattern regex;
	int type;
	long longValue;
	String xmlRoot;
	
	public ReadyMessage() {
		type = TYPE_NOP;
	}
	
	/**
	 * Bad numbers, empty parameters, unloadable classes and invalid patterns are all rethrown as
	 * IllegalArgumentException, while an unrecognised condition gives
	 * UnsupportedOperationException; "type=xml" must match exactly.
	 */
	public ReadyMessage(String condition) {
		if(condition.startsWith("delay=")) {
			try {
				longValue = Long.parseLong(condition.substring(6));
			} catch(NumberFormatException ne) {
				throw new IllegalArgumentException(ne.getMessage());
			}
			type = TYPE_DELAY;
		} else if(condition.startsWith("size=")) {
			try {
				longValue = Long.parseLong(condition.substring(5));
			} catch(NumberFormatException ne) {
				throw new IllegalArgumentException(ne.getMessage());
			}
			type = TYPE_SIZE;
		} else if(condition.startsWith("end=")) {
			try {
				stringValue = condition.substring(4);
				if(stringValue.length() == 0)
					throw new IllegalArgumentException(condition + ": bad parameter");
				
				stringValue = StringUtility.unescapeXml(stringValue);
			} catch(Exception ne) {
				throw new IllegalArgumentException(ne.getMessage());
			}
			type = TYPE_END;
		} else if(condition.startsWith("delimiter=")) {
			try {
				stringValue = condition.substring("delimiter=".length());
				if(stringValue.length() == 0)
					throw new IllegalArgumentException(condition + ": bad parameter");
				stringValue = StringUtility.unescapeXml(stringValue);
			} catch(Exception ne) {
				throw new IllegalArgumentException(ne.getMessage());
			}
			type = TYPE_DELIMITER;
		} else if(condition.equals("type=xml")) {
			type = TYPE_XML;
		} else if(condition.startsWith("class=")) {
			stringValue = condition.substring(6);
			try {
				// The named class needs a no-argument constructor and must implement
				// ReadyMessageVerifier, otherwise the failure surfaces as
				// IllegalArgumentException.
				rmv = (ReadyMessageVerifier) Class.forName(stringValue).newInstance();
			} catch(Exception ne) {
				throw new IllegalArgumentException(ne.getMessage());
			}
			type = TYPE_CLASS;
		} else if(condition.startsWith("regex=")) {
			try {
				stringValue = condition.substring(6);
				if(stringValue.length() == 0)
					throw new IllegalArgumentException(condition + ": bad parameter");
					
				regex = Pattern.compile(stringValue);
			} catch(Exception ne) {
				throw new IllegalArgumentException(ne.getMessage());
			}
			type = TYPE_REGEX;
		} else {
			throw new UnsupportedOperationException(condition + ": bad parameter");
		}
	}

	public ReadyMessage(String condition, String character) {
		this(condition);
		// A null charset makes every decode and byteLength call use the platform default charset.
		charset = character;
	}
	
	public int getType() {
		return type;
	}
	
	public long getLongValue() {
		return longValue;
	}
	
	public String getStringValue() {
		return stringValue;
	}
	
	public MessageTopology verify(byte [] buff) throws Exception {
		String str = null;
		
		switch(type) {
		case ReadyMessage.TYPE_NOP:
		case ReadyMessage.TYPE_DELAY:
			// These rules accept whatever has arrived, reporting the whole buffer as the message.
			return new MessageTopology(buff.length);
			
		case ReadyMessage.TYPE_SIZE:
			// Example: with size=10, a 14-byte buffer yields a topology of 10 bytes; a 7-byte
			// buffer yields null.
			if(buff.length >= longValue)
				return new MessageTopology((int)longValue);
			else
				return null;
				
		case ReadyMessage.TYPE_END: {
			if(charset != null)
				str = new String(buff, charset);
			else
				str = new String(buff);
				
			// The marker must sit at the very end of the decoded buffer; any bytes after it make
			// this return null.
			if(str.endsWith(stringValue))
				return new MessageTopology(buff.length);
			else
				return null;
		}
		
		case ReadyMessage.TYPE_DELIMITER: {
			if(charset != null)
				str = new String(buff, charset);
			else
				str = new String(buff);
				
			int end = str.indexOf(stringValue);
			
			if(end != -1)
				return new MessageTopology(byteLength(str, end), byteLength(stringValue, stringValue.length()));
			else
				return null;
		}
				
		case ReadyMessage.TYPE_XML: {
            int idx;

			if(charset != null)
				str = new String(buff, charset);
			else
				str = new String(buff);
				
			idx = str.indexOf('<');

			if(idx < 0)
				return null;
			
			MessageTopology mt = new MessageTopology();
			// The offset is taken at the first '<' before any leading "<?" tag is skipped, so that
			// tag stays inside the reported range.
			mt.setOffset(byteLength(str, idx));
			
			if(idx + 1 >= str.length())
				return null;
			
			if(str.charAt(idx+1) == '?') {
				// skip meta tag
				idx = str.indexOf("<", idx+1);
				
				if(idx == -1)
					return null;
			}
			
			int sp = str.indexOf(" ", idx+1);
			int gt = str.indexOf(">", idx+1);

			// root tag name ends at the first space or '>'
			sp = (sp == -1 || (gt != -1 && gt < sp)) ? gt : sp;
			
			if(sp == -1)
				return null;

			// Example: for "<root a='1'>", the space at 5 precedes '>' at 11, so the root name is
			// "root".
			String root = str.substring(idx+1, sp);
			xmlRoot = root;
			root = new StringBuffer("</").append(root).append(">").toString();
			
			// The closing tag is searched from the start of the text. Example: "  <a>x</a>" gives
			// offset 2, closing tag at 6, used 10 and length 8.
			idx = str.indexOf(root);
			
			if(idx != -1) {
				mt.setUsed(byteLength(str, idx+root.length()));
				mt.setLength(mt.getUsed() - mt.getOffset());
				return mt;
			} else
				return null;
		}
		
		case TYPE_CLASS: {
			return rmv.verify(buff);
		}
	
		case TYPE_REGEX: {
			if(charset != null)
				str = new String(buff, charset);
			else
				str = new String(buff);
				
			Matcher m = regex.matcher(str);
			// The offset and used values are the byte positions of the match's start and end, so
			// any text before the match is excluded from the length.
			if(m.find(0)) {
				MessageTopology mt = new MessageTopology();
				mt.setOffset(byteLength(str, m.start()));
				mt.setUsed(byteLength(str, m.end()));
				mt.setLength(mt.getUsed() - mt.getOffset());
				return mt;
			} else {
				return null;
			}
		}
		default:
			return new MessageTopology(buff.length);
		}
		
	}

	/**
	 * @return the number of bytes of the first chars of str in the charset of the messages
	 */
	int byteLength(String str, int chars) throws Exception {
		// chars counts chars, not bytes; "é" in UTF-8 is 1 char but 2 bytes.
		String head = str.substring(0, chars);
		return (charset != null ? head.getBytes(charset) : head.getBytes()).length;
	}

	public String getXmlRoot() {
		return xmlRoot;
	}
}

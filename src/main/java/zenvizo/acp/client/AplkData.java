/*
 * Holds one field value as raw bytes, together with a one-character type tag, a null flag and a
 * padding flag. The typed constructors turn Integer, Long, Double, String and Date values into
 * text bytes, and the byte-array constructors take bytes as given. Value() reverses this by
 * decoding the bytes according to the type. The length methods report the sizes used when the
 * value is framed, and the padding flag decides whether one or two extra bytes are counted.
 */
package zenvizo.acp.client;

import java.text.SimpleDateFormat;
import java.util.Date;

final class AplkData extends AplkDef implements java.io.Serializable {

protected char type;
protected byte[] bval;
protected boolean odd;
protected boolean nullVal;

AplkData(){ type = IT_STRING; Null(); }

AplkData(Integer val){
	this.type = IT_INT;
	if(val != null){
		String text = val.toString();
		this.bval = text.getBytes();
		// odd is set when the byte count is even, so AplkDataLen adds two instead of one and the
		// total is always even: "12" gives 2+2=4, "123" gives 3+1=4.
		if(this.bval.length % 2==0)odd=true;
	} else Null();
}

AplkData(Long val){
	this.type = IT_INT;
	if(val != null){
		String text = val.toString();
		this.bval = text.getBytes();
		if(this.bval.length % 2==0)odd=true;
	} else Null();
}

AplkData(Double val){
	this.type = IT_REAL;
	if(val != null){
		String text = val.toString();
		this.bval = text.getBytes();
		if(this.bval.length % 2==0)odd=true;
	} else Null();
}

AplkData(String val){
	this.type = IT_STRING;
	if(val != null){
		// Latin-1 maps each char below 256 to one byte, matching the decoding in Value(); the
		// platform default is only a fallback.
		try { this.bval=val.getBytes("ISO-8859-1"); }
     	catch(java.io.UnsupportedEncodingException ue) { this.bval=val.getBytes(); }
		if(this.bval.length % 2==0)odd=true;
	} else Null();
}

AplkData(Date val){
	this.type = IT_FDATE;
	if(val != null){
		// This pattern always yields ten characters, so odd is set and Value() later picks the
		// four-digit-year pattern.
		SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy");
		String text = formatter.format(val);
		this.bval = text.getBytes();
		if(this.bval.length % 2==0)odd=true;
	} else Null();
}

AplkData(byte[] val){
	this.type = IT_STRING;
	if(val != null){
		this.bval=new byte[val.length];
		System.arraycopy(val,0,this.bval,0,val.length);
		if(this.bval.length % 2==0)odd=true;
	} else Null();
}

/**
 * Only the first len bytes are copied; a len beyond val.length makes arraycopy throw.
 */
AplkData(byte[] val, int len){
	this.type = IT_STRING;
	if(val != null){
		this.bval=new byte[len];
		System.arraycopy(val,0,this.bval,0,len);
		if(this.bval.length % 2==0)odd=true;
	} else Null();
}

/**
 * The low byte of typeFlags is the type tag, and the IT_NULL and IT_ODD bits above it set the
 * flags. Unlike the other byte-array constructors, val is stored without copying, and it is
 * ignored when IT_NULL is set.
 */
AplkData(byte[] val, char typeFlags){
	this.type = (char)(typeFlags & IT_MASK);
	if((typeFlags & IT_NULL) == IT_NULL){ Null(); }
	else {
		if((typeFlags & IT_ODD) == IT_ODD){ odd=true; }
		this.bval = val;
	}
}

/**
 * A null value keeps an empty array so the length methods still work; AplkDataLen then gives 2.
 */
private void Null() {
	nullVal = true;
	odd = true;
	bval = new byte[0];
}

Object Value() {
	String text=null;
	try { text = new String(bval, "ISO-8859-1"); }
 	catch(java.io.UnsupportedEncodingException ue) { text = new String(bval); }
	switch(type){
		case IT_STRING : if(nullVal) return (String) null; else return text;
		case IT_EDATE : case IT_FDATE :
			if (nullVal) return (Date) null;
			SimpleDateFormat formatter = null;
			// Ten bytes means a four-digit year, and any other length is parsed with a two-digit
			// year. Parsing with a ParsePosition returns null instead of throwing when the text
			// does not match.
			if(bval.length==10){
				if(type==IT_EDATE) formatter = new SimpleDateFormat ("MM/dd/yyyy");
				else formatter = new SimpleDateFormat ("dd/MM/yyyy");
			} else {
				if(type==IT_EDATE) formatter = new SimpleDateFormat ("MM/dd/yy");
				else formatter = new SimpleDateFormat ("dd/MM/yy");
			}
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			return formatter.parse(text, pos);
		// Non-numeric text throws NumberFormatException here and in the IT_REAL case.
		case IT_INT : if(nullVal) return (Integer) null; else return new Integer(text);
		case IT_REAL : if(nullVal) return (Double) null; else return new Double(text);
		// IT_SESSID and any other tag yield null.
		default : return null;
		}
	}

/**
 * Returns a copy so callers cannot change the stored bytes; null stands for a null value.
 */
byte[] byteValue() {
	if(nullVal) return null;
	byte[] val=new byte[bval.length];
	System.arraycopy(bval,0,val,0,bval.length);
	return val;
	}

int dataLen() {
	switch(type){
		// Integers and reals report fixed binary sizes of 4 and 8 whatever their text length,
		// while text-based types report their byte count.
		case IT_EDATE : case IT_FDATE : case IT_STRING : return bval.length;
		case IT_INT : return 4;
		case IT_REAL : return 8;
		default : return 0;
		}
	}

int AplkDataLen() { return bval.length+(odd?2:1); }

int AplkRealLen() { return bval.length; }

void printVal() {
	byte[] pad = {(byte) '.',(byte) '.'};
	System.err.print(type+": null/odd ");
	System.err.print(nullVal);
	System.err.print("/");
	System.err.print(odd);
	System.err.print(" len:");
	System.err.print(bval.length);
	System.err.print("<");
	System.err.write(bval,0,bval.length);
	// The dots mirror the one or two padding bytes counted by AplkDataLen.
	if(odd)System.err.write(pad,0,2);
	else System.err.write(pad,0,1);
	System.err.println(">");
	}
}


//vim:ts=4:sw=4

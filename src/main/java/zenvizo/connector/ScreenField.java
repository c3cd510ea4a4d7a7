/*
 * Describes one field of a terminal screen: its start offset in the screen buffer, its length, and
 * flag words for attributes, access rights and video display. Each boolean query tests one bit of
 * type, access or video, and the modify, input, output and transmitable setters set or clear bits
 * in place. Offsets are converted to line and column assuming 80 columns per line.
 */
package zenvizo.connector;

import java.io.PrintWriter;
import java.io.Serializable;

import zenvizo.connector.cci.TermField;
import zenvizo.connector.cci.TerminalDefine;

public class ScreenField implements zenvizo.connector.cci.TermField ,TerminalDefine,Cloneable, Serializable {
	static final long serialVersionUID = -4406340466186258537L;
	int type;
	int position;
	int length;
	/**
	 * Defaults to 1, the readable bit, so a new field is readable but not writable.
	 */
	int access=1;
	int video;
	int color=-1;
	int bgcolor=-1;
	int charSet;
	int justify=4;
	int index=-1;
	String name;

	public ScreenField(){
	}

	public ScreenField(String n, int t, int p, int l){
		position=p;
		type=t;
		length=l;
		if(n!=null)name=new String(n);
	}

	public ScreenField(int p, int t, int l){
		position=p;
		type=t;
		length=l;
	}

	public ScreenField(int p, int t, int l, int a, int v, int c){
		position=p;
		type=t;
		length=l;
		access=a;
		video=v;
		charSet=c;
	}

	/**
	 * Used by clone: all primitives are copied and the name gets a fresh String.
	 */
	public ScreenField( ScreenField fld){
		type=fld.type;
		position=fld.position;
		length=fld.length;
		access=fld.access;
		video=fld.video;
		color=fld.color;
		bgcolor=fld.bgcolor;
		charSet=fld.charSet;
		justify=fld.justify;
		index=fld.index;
		name= fld.name!=null ? new String(fld.name):null;
	}
	
	public int getType(){return type;}
	public void setType(int t){type=t;}
	public int getPosition(){return position;}
	public void setPosition(int p){position=p;	}
	public int getLength(){return length;	}
	public void setLength(int l){length=l;}
	public int getVideo(){return video;}
	public void setVideo(int a){video=a;}
	public int getAccess(){return access;	}
	public void setAccess(int a){access=a;	}
	public int getColor(){return color;}
	public void setColor(int col){color=col;}
	public int getBgcolor(){	return bgcolor;	}
	public void setBgcolor(int col){bgcolor=col;}
	public int getCharSet(){	return charSet;	}
	public void setCharSet(int chs){charSet=chs;}
	public int getJustify(){	return justify;	}
	public void setJustify(int val){justify=val;	}
	public int getIndex(){	return index;	}
	public void setIndex(int val){index=val;	}

	// type bit 0x40 marks a modified field
	public boolean getModify(){		return (type & 0x40) == 64;	}
	/**
	 * Reads the same bit as getModify, so the two always agree.
	 */
	public boolean isModified(){		return (type & 0x40) != 0;	}
	public void setModify(boolean mod){		if(mod)type=type|0x40;		else type=type&~0x40;	}

	boolean isInput(){		return (type & 0x4000) != 0;	}
	void setInput(boolean mod){		if(mod)type=type|0x4000;		else type=type&~0x4000;	}

	boolean isOutput(){		return (type & 0x8000) != 0;	}
	void setOutput(boolean mod){		if(mod)type=type|0x8000;		else type=type&~0x8000;	}

	public String getName(){	return name;	}
	public void setName(String n){	name=n;}
	
	public boolean isSigned(){		return (type & 4) != 0;	}
	public boolean isNumeric(){		return (type & 2) != 0;	}
	public boolean isMandatory(){		return (type & 0x10) != 0;	}
	public boolean isFull(){		return (type & 0x200) != 0;	}
	public boolean isTransmitable(){		return (type & 0x100) != 0;	}
	// transmitable (0x100) and protected (0x2000) are kept mutually exclusive
	public void setTransmitable(boolean mod){
		// Example: a type of 0x2000 becomes 0x100 after setTransmitable(true), and 0x100 becomes
		// 0x2000 after setTransmitable(false).
		if(mod){
			type=type|0x100;
			type=type&~0x2000;
		}else{
			type=type&~0x100;
			type=type|0x2000;
		}
	}
	public boolean isPrintable(){	return (type & 0x800) != 0;}
	public boolean isRepeatable(){	return (type & 0x1000) != 0;	}
	public boolean isAutoSkip(){	return (type & 8) != 0;	}
	public boolean isProtected(){		return (type & 0x2000) != 0;	}

	public boolean isWritable(){		return (access & 2) != 0;	}
	public boolean isReadable(){		return (access & 1) != 0;	}

	public boolean isBlink(){		return (video & 1) != 0;	}
	public boolean isReverse(){		return (video & 2) != 0;	}
	public boolean isUnderline(){		return (video & 4) != 0;	}
	public boolean isDim(){		return (video & 8) != 0;	}
	public boolean isBright(){		return (video & 0x10) != 0;	}
	public boolean isInvisible(){		return (video & 0x20) != 0;	}
	public boolean isBold(){		return (video & 0x40) != 0;	}
	public boolean isDoubleWidth(){		return (video & 0x80) != 0;	}
	public boolean isDoubleHeight(){		return (video & 0x100) != 0;	}
	public boolean isGraphic(){		return (video & 0x200) != 0;	}

	public Object clone(){
		return (Object)new ScreenField(this);
	}

	public void print(){
		print(new PrintWriter(System.err,true));
	}

	public void print(PrintWriter out){
		// Line and column are one-based: position 165 prints as L3:C6, since 165/80 is 2 and
		// 165%80 is 5.
		out.println("pos="+position+" L"+(position/80+1)+":C"+(position%80+1)+" L="+length+" T="+type
		+" pro="+isProtected()+" tr="+isTransmitable()+" access="+access+" mod="+isModified());
	}

	/**
	 * Pads line and column to two digits with zeros, and position, length and type to four with
	 * spaces; position 5 gives "L01:C06 Pos=   5". Each flag column is two characters wide whether
	 * set or not, so rows line up.
	 */
	public String toDetailString(){
		String str= "L"+format(position/80+1,2,"0")+":C"+format(position%80+1,2,"0")
			+" Pos="+format(position,4," ")+" L="+format(length,4," ")
			+" A="+access
			+" T="+format(type,4," ")+" "+(isProtected()?"P ":"  ")+(isTransmitable()?"T ":"  ")+(isModified()?"M ":"  ")+(isAutoSkip()?"A":"");
        return str;
	}
	
	/**
	 * A null name prints as "null".
	 */
	public String toString(){
		String str= name+" (P="+position+" L="+length+" T="+type+" A="+access+" V="+video+")";
        return str;
	}

	/**
	 * Left-pads with pad until the text is l characters long; longer values come back unchanged,
	 * not truncated.
	 */
	private String format(int val, int l, String pad){
		String r = val+ "";
		for(;r.length()<l; ) r=pad+r;
		return r;
	}
}

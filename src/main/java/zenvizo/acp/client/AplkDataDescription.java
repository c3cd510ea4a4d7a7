package zenvizo.acp.client;

import java.util.Date;

public final class AplkDataDescription extends AplkDef implements java.io.Serializable {

protected char type;
protected String name;
protected int length;
protected String attribs;

protected AplkDataDescription(AplkData Dname, AplkData Dlen, AplkData Dattr) {
	type=Dname.type;
	name = new String(Dname.bval,0,Dname.bval.length);
	length=(Integer)Dlen.Value();
	if(length <= 0) {
		switch(type){
			case IT_STRING : length=20; break;
			case IT_INT : length = 7; break;
			case IT_REAL : length = 12; break;
			case IT_EDATE : case IT_FDATE : length = 12;
		}
	}
	attribs=(String)Dattr.Value();
	}

// Returns an Object of the appropriate type for the data (e.g. Date for date fields)
public Object type() {
	switch(type){
		case IT_STRING : return (Object) new String(name);
		case IT_EDATE : case IT_FDATE : return (Object) new Date();
		case IT_INT : return (Object) new Integer(0);
		case IT_REAL : return (Object) new Double(0.0);
		default : return null;
		}
	}

public String name() { return new String(name); }

// Returns the length of the data for display
public int displayLength() { return length; }

public String attributes() { return new String(attribs); }
}


//vim:ts=4:sw=4

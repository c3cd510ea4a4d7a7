/*
 * Holds one screen qualifier in a serializable form: a name, a bit-flag operation mark, a formula
 * that sets a weight, three terminal records, a reply string, a list of next qualifier names, and
 * per-index forced host and client values. Setters that take records or lists store the result of
 * clone() instead of the caller's object. The forced-value lists are sized from the grid record
 * the first time an index is set, so setGridRecord should run before setForcedHV or setForcedCV.
 * The main method reads one serialized qualifier from a file and prints parts of it to standard
 * error.
 */
package zenvizo.connector.data;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.util.FileContent;

public class ScreenQualifier
implements Serializable
{

	/**
	 * Kept fixed because a different value makes existing serialized qualifiers fail to
	 * deserialize with InvalidClassException.
	 */
	static final long serialVersionUID = -1599747830394926455L;

	/**
	 * Each flag is a distinct power of two, so flags combine with |; for example END_OP | ERROR_OP
	 * is 10.
	 */
	public static final int NO_OP = 0;
	public static final int BREAK_POINT_OP = 1;
	public static final int END_OP = 2;
	public static final int WARNING_OP = 4;
	public static final int ERROR_OP = 8;


	private String name;
	private int operationMark = NO_OP;
	private String ncc;
	private String formula;
	private TerminalIndexedRecord snapShot;
	private TerminalIndexedRecord gridRecord;
	private TerminalIndexedRecord replyRecord;
	private String replyString;
	private int weight;
	private ArrayList next; // name pointers (copies)
	private ArrayList forcedClientValues;
	private ArrayList forcedHostValues;


	public void setNext(ArrayList l) // the function makes a copy
	{
		// ArrayList.clone gives a new list that holds the same elements, so later adds or removes
		// on l do not change next.
		if(l != null) this.next = (ArrayList)l.clone();
		else this.next = null;
	}






	public void setName(String n) { this.name = n; }
	public String getName() { return this.name; }

	public void setOperationMark(int op) { this.operationMark = op; }
	public int getOperationMark() { return this.operationMark; }

	public void setNcc(String n) { this.ncc = n; }
	public String getNcc() { return this.ncc; }

	public void setFormula(String f) { this.formula = f; }
	public String getFormula() { return this.formula; }

	public void setSnapShot(TerminalIndexedRecord r)
	{
		if(r == null) this.snapShot = null;
		else {
			// If clone throws, the trace is printed and snapShot keeps its previous value.
			try { this.snapShot = (TerminalIndexedRecord)r.clone(); }
			catch(Exception ex) { ex.printStackTrace(); }
		}
	}

	public TerminalIndexedRecord getSnapShot() { return this.snapShot; }

	public void setGridRecord(TerminalIndexedRecord r)
	{
		if(r == null) this.gridRecord = null;
		else {
			try { this.gridRecord = (TerminalIndexedRecord)r.clone(); }
			catch(Exception ex) { ex.printStackTrace(); }
		}
	}


	public TerminalIndexedRecord getGridRecord() { return this.gridRecord; }

	public void setReplyRecord(TerminalIndexedRecord r)
	{
		if(r == null) this.replyRecord = null;
		else {
			try { this.replyRecord = (TerminalIndexedRecord)r.clone(); }
			catch(Exception ex) { ex.printStackTrace(); }
		}
	}

	public TerminalIndexedRecord getReplyRecord() { return this.replyRecord; }

	public void setReplyString(String r)
	{
		if(r == null) this.replyString = null;
		else this.replyString = new String(r);
	}

	public String getReplyString() { return this.replyString; }

	public void setForcedHostValues(ArrayList l)
	{
		if(l == null) this.forcedHostValues = null;
		else this.forcedHostValues = (ArrayList)l.clone();
	}

	/**
	 * On first use the list is filled with one null per grid record entry, or left empty if
	 * gridRecord is null. An index outside that range throws IndexOutOfBoundsException, which is
	 * caught, so the value is silently dropped; with a grid size of 3, index 5 is ignored.
	 */
	public void setForcedHV(int idx, String v)
	{
		try {
			if(this.forcedHostValues == null) {
				this.forcedHostValues = new ArrayList();
				for(int i = 0; this.gridRecord != null && i < this.gridRecord.size(); ++i)
					this.forcedHostValues.add(null);
			}
			this.forcedHostValues.set(idx, v);
		}
		catch(IndexOutOfBoundsException ex) { }
	}

	/**
	 * Returns null when the list is null, the index is out of range or the element is not a
	 * String, because every exception is caught.
	 */
	public String getForcedHV(int idx)
	{
		try {

			return (String)forcedHostValues.get(idx);
		}
		catch(Exception ex) { return null; }
	}

	public ArrayList getForcedHostValues() { return this.forcedHostValues; }

	public void setForcedClientValues(ArrayList l)
	{
		if(l == null) this.forcedClientValues = null;
		else this.forcedClientValues = (ArrayList)l.clone();
	}

	/**
	 * Works like setForcedHV: sized from gridRecord on first use, and out-of-range indexes are
	 * ignored.
	 */
	public void setForcedCV(int idx, String v)
	{
		try {
			if(this.forcedClientValues == null) {
				this.forcedClientValues = new ArrayList();
				for(int i = 0; this.gridRecord != null && i < this.gridRecord.size(); ++i)
					this.forcedClientValues.add(null);
			}
			this.forcedClientValues.set(idx, v);
		}
		catch(IndexOutOfBoundsException ex) { }
	}

	public String getForcedCV(int idx)
	{
		try {
			return (String)this.forcedClientValues.get(idx);
		}
		catch(Exception ex) { return null; }
	}

	public ArrayList getForcedClientValues() { return this.forcedClientValues; }

	/**
	 * The weight is 0 for a null or empty formula, or when parsing it or computing its weight
	 * throws.
	 */
	public void setWeight() { // set weight from formula
		if(this.formula == null || this.formula.length() == 0) this.weight = 0;
		else {
			try {
				Formula ff = new Formula(this.formula);
				this.weight = ff.getWeight();
			}
			catch(Exception ex) { this.weight = 0; }
		}
	}

	public void setWeight(int w) { this.weight = w; }
	public int getWeight() { return this.weight; }

	public ArrayList getNext() { return this.next; }
	/**
	 * Appends only names not already present, so next holds no duplicates; a null name throws
	 * NullPointerException at equals.
	 */
	public void addNext(String name) {
		if(this.next == null) this.next = new ArrayList();
		for(int i = 0; i < this.next.size(); ++i) {
			if(name.equals((String)this.next.get(i))) return;
		}
		this.next.add(name);
	}
	/**
	 * Replaces the entry when index is in range, otherwise appends. If next is null, index is
	 * ignored and the name becomes the only entry.
	 */
	public void setNext(int index, String name)
	{
		if(this.next == null) {
			this.next = new ArrayList();
			this.next.add(name);
			return;
		}
		if(index < this.next.size()) this.next.set(index, name);
		else this.next.add(name);
	}

	/**
	 * Removes only the first matching name and does nothing when it is absent.
	 */
	public void removeNext(String name) {
		if(this.next == null) return;
		for(int i = 0; i < this.next.size(); ++i) {
			if(name.equals((String)this.next.get(i))) {
				this.next.remove(i);
				return;
			}
		}
	}



	/**
	 * Builds a space-separated list of the set flags in bit order. For example, 10 gives "END
	 * ERROR" and 0 gives "NOP", while 16 sets none of these bits and gives "".
	 */
	public static String getOperationString(int op)
	{
		StringBuffer buf = new StringBuffer("");
		if(op == NO_OP) buf.append("NOP");
		if((op & BREAK_POINT_OP) == BREAK_POINT_OP) {
			if(buf.length() != 0) buf.append(" ");
			buf.append("BREAK_POINT");
		}
		if((op & END_OP) == END_OP) {
			if(buf.length() != 0) buf.append(" ");
			buf.append("END");
		}
		if((op & WARNING_OP) == WARNING_OP) {
			if(buf.length() != 0) buf.append(" ");
			buf.append("WARNING");
		}
		if((op & ERROR_OP) == ERROR_OP) {
			if(buf.length() != 0) buf.append(" ");
			buf.append("ERROR");
		}
		return buf.toString();
	}

	/**
	 * Expects args[0] to name a file that holds one serialized ScreenQualifier; a missing argument
	 * or a different object type throws.
	 */
	public static final void main(String args[]) throws Exception
	{
		byte buff[] = FileContent.getContent(args[0]);
		ScreenQualifier sq = (ScreenQualifier)new ObjectInputStream(new ByteArrayInputStream(buff)).readObject();
		System.err.println("[" + sq.getName() + "]");
		System.err.println("[" + sq.getFormula() + "]");
		if(sq.getGridRecord() == null) ;
		else System.err.println("SR: " + sq.getGridRecord().toString());
	}
}

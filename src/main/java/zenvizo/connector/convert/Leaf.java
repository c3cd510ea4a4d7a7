/*
 * Holds one byte sequence with its length rule, maximum length and end sequence, plus an ordered
 * list of actions whose Boolean flags sit at the same index in params. Setters convert escape
 * strings through EscapeBytes while keeping the raw text in the dbg fields. The three print
 * methods use those fields for readable output and for generating source.
 */
package zenvizo.connector.convert;

import java.io.Serializable;
import java.util.ArrayList;

public 
class Leaf implements Serializable
{
	public byte[] sequence = null;
	public String seqEnd = null;
	public String seqLength = null;
	public int maxLength = 0;
	public ArrayList actions;
	public ArrayList params;
	public String mapIn = null;

	public String dbgSequence, dbgSeqEnd;

	public Leaf(String action, boolean param)
	{
		actions = new ArrayList();
		actions.add(action);
		params = new ArrayList();
		params.add(new Boolean(param));
	}
	public Leaf(String action, boolean param, String seq, String len, int maxlen, String end)
	{
		actions = new ArrayList();
		actions.add(action);
		params = new ArrayList();
		params.add(new Boolean(param));
		// A null sequence, length or end leaves that field null; maxLength is always set.
		if (seq != null)
			setSequence(seq);
		if (len != null)
			setLength(len);
		setMaxLength(maxlen);
		if (end != null)
			setEndSequence(end);
	}
	public Leaf(String action, boolean param, String seq, String len, int maxlen, String end, String seqString)
	{
		actions = new ArrayList();
		actions.add(action);
		params = new ArrayList();
		params.add(new Boolean(param));
		if (seq != null)
			setSequence(seq);
		if (len != null)
			setLength(len);
		setMaxLength(maxlen);
		if (end != null)
			setEndSequence(end);
		// Without seqString, mapIn keeps its null default.
		if (seqString != null)
			mapIn = seqString;
	}
	/**
	 * Adds to both lists together so they stay the same size, which the print loops rely on when
	 * indexing params by action position.
	 */
	public void addAction(String action, boolean param)
	{
		actions.add(action);
		params.add(new Boolean(param));
	}
	public void setSequence(String seq)
	{
		dbgSequence = seq;
		sequence = EscapeBytes.convert(seq);
	}
	public void setLength(String len)
	{
		seqLength = len;
	}
	public void setMaxLength(int len)
	{
		maxLength = len;
	}
	public void setEndSequence(String end)
	{
		dbgSeqEnd = end;
		seqEnd = new String(EscapeBytes.convert(end));
	}
	public String toString()
	{
		String buf;

		buf = "Seq : "+new String(sequence);
		buf += "\n\tLength="+seqLength+" Max="+maxLength+" End="+seqEnd;
		buf += "\tActions\t\t(params)";
		for (int i = 0; i < actions.size(); i++)
		{
			buf += "\t\t"+actions.get(i)+"\t"+params.get(i);
		}

		return buf;
	}
	/**
	 * Emits a Java statement rebuilding the leaf from its first action only, without mapIn. For
	 * action "x", true, sequence "a", no length, max 0 and no end it yields root.addLeaf(new
	 * Leaf("x",true,"a",null,0,null));
	 */
	public String toClass()
	{
		String buf;

		buf = "\t\troot.addLeaf(new Leaf(\""+actions.get(0)+"\","+params.get(0);
		buf += ",\""+dbgSequence+"\",";
		if (seqLength == null)
			buf += "null,";
		else
			buf += "\""+seqLength+"\",";

		buf += maxLength+",";

		if (dbgSeqEnd == null)
			buf += "null));";
		else
			buf += "\""+dbgSeqEnd+"\"));";

		return buf;
	}
	public String toString2()
	{
		String buf = "";

		for (int i = 0; i < actions.size(); i++)
		{
			buf += "("+actions.get(i)+","+params.get(i)+")";
			if (i < actions.size()-1)
				buf += ",";
		}
		buf += "<"+dbgSequence+"> Length="+seqLength+" Max="+maxLength+" End="+dbgSeqEnd;		
		return buf;
	}
}

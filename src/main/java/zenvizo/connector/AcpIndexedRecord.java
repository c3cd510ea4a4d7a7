/*
 * Indexed ACP record that serializes its content, appends a transaction id item when TxContext
 * holds one, and after reading builds a short text description from its frame type and control
 * flags. The remaining getters and setters expose the inherited type, control, next-action, device
 * and unit fields.
 */
package zenvizo.connector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.resource.cci.IndexedRecord;

import zenvizo.transaction.TxContext;
import zenvizo.transaction.TxId;

public class AcpIndexedRecord
extends AbstractAcpRecord
implements Serializable, IndexedRecord
{
	public AcpIndexedRecord(){super ();}
	protected AcpIndexedRecord(boolean how) {super();}

	public Object clone() {
		return (AcpIndexedRecord)super.clone();
	}

	public void write(DataOutputStream o)
	throws IOException
	{
		if (type == 1 && metaData == null) throw new IllegalArgumentException("Data description missing.");
		units = writeContent(o, new StringBuffer());
		// TxContext is read on every write; with no id, userContext keeps its previous value and
		// no extra item is written.
		TxId txId = TxContext.get();
		StringBuffer sb = null;
		if (txId != null)
		{
			sb = new StringBuffer(txId.getUrl());
			sb.append('#').append(Long.toString(txId.getTid()));
			userContext = sb.toString();
		}
		if (sb != null)
		{
			units++;
			String id = sb.toString();
			if (traceLevel > 0)
			{
				traceWriter.println("\t<data type=X size="+id.length()+">"+id+"</data>");
				traceWriter.flush();
			}
			if (o != null)
			{
				// The item is a length short, a type short and the id bytes padded to an even
				// size: an 11-character id writes length 12, type 88 and one pad byte, while a
				// 10-character id writes length 12, type 88|0x200 and two pad bytes, so PAD needs
				// at least two bytes.
				int l = id.length(), d=1;
				short txType = 88;
				// even length: flag it and pad with two bytes
				if (l%2 == 0)
				{
					txType = (short)(txType|0x200);
					d = 2;
				}
				o.writeShort((short)l+d);
				o.writeShort(txType);
				o.write(id.getBytes(), 0, l);
				o.write(PAD, 0, d);
			}
		}
	}
	
	protected synchronized void readContent(DataInputStream inp, int max)
	throws IOException
	{
		if (type == 3 && metaData == null) throw new IllegalArgumentException("Data description missing.");
		super.readContent(inp, max);
		StringBuffer recDesc = null;
		switch (type)
		{
		case 3:
		case 6:
			recDesc = new StringBuffer("data");
			break;
		case 4:
		case 7:
			recDesc = new StringBuffer("info");
			break;
		case 5:
			recDesc = new StringBuffer("end");
			break;
		case 8:
			recDesc = new StringBuffer("control");
			break;
		case 12:
			recDesc = new StringBuffer("error");
			break;
		default:
			recDesc = new StringBuffer(Integer.toString(type));
		}
		// The control name is appended after the frame word, and frame types not listed above show
		// as their number.
		addControlName(recDesc, control);
		recordShortDescription = recDesc.toString();
	}

	public synchronized void setMetaData(AcpMetaData md)
	{
		metaData = md;
	}
	
	public synchronized AcpMetaData getMetaData()
	{
		return metaData;
	}
	
	/**
	 * A type outside the range of frameNames throws ArrayIndexOutOfBoundsException.
	 */
	public String getRecordType() {return frameNames[type];}
	public String getRecordControl()
	{ 
		return getRecordControl(control);
	}
	static String getRecordControl(int control)
	{ 
		// Only single known flag values have names; combined flags such as 0x0003 map to
		// "unknown".
		switch (control)
		{
		case 0x0000: return "none";
		case 0x0001: return "data-request";
		case 0x0002: return "confirm-request";
		case 0x0004: return "confirm-reply-ok";
		case 0x0008: return "confirm-reply-error";
		case 0x0100: return "application-error";
		default: return "unknown";
		}
	}
	public int getNextAction()
	{
		return next;
	}
	void setNext(int n)
	{
		next = n;
	}
	void setControl(int c)
	{
		control = c;
	}
	int getControl()
	{
		return control;
	}
	void setType(int t)
	{
		type = t;
	}
	int getType()
	{
		return type;
	}
	public void setTraceWriter(PrintWriter pw) {traceWriter = pw;}
	public void setTraceLevel(int l) {traceLevel = l;}
	int getDevice() {return device;}
	String getTransactionId() {return userContext;}
	protected synchronized int getUnits() {return units;}
	protected synchronized void setUnits(int u) {units = u;}
}

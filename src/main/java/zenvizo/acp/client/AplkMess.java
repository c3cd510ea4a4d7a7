package zenvizo.acp.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * A message exchanged with an APLink service: the items that are put to be
 * sent, or those of the data, status or end message received.
 */
public class AplkMess extends AplkDef implements Serializable {
	protected AplkSession sess;
	/** the items of the message (AplkData) */
	protected Vector msg = new Vector();
	protected short type = AplkInputMsg;
	protected int control;

	/**
	 * Constructs an empty message for the services of a session.
	 * @exception zenvizo.acp.client.AplkException the session is null.
	 */
	public AplkMess(AplkSession s) throws AplkException {
		if (s == null) AplkError.throwErr("-356", (String)null, 3, java.util.ResourceBundle.getBundle("zenvizo.acp.client.ExceptionBundle"));
		sess = s;
	}

	/**
	 * Empties the message, ready for items to send.
	 */
	public synchronized void reset() {
		msg.removeAllElements();
		type = AplkInputMsg;
		control = 0;
	}

	/**
	 * Puts an item (Integer, Long, Double, String, Date, byte[] or null) at an index;
	 * the items before it that were not put are null.
	 * @exception zenvizo.acp.client.AplkException the message was received (reset it first),
	 * or the value has a type that APLink does not carry.
	 */
	public synchronized void putData(Object val, int index) throws AplkException {
		if (type != AplkInputMsg) AplkError.throwErr("-300", (String)null, 3, sess.ExText);
		AplkData d = null;
		if (val == null) d = new AplkData();
		else if (val instanceof Integer) d = new AplkData((Integer)val);
		else if (val instanceof Long) d = new AplkData((Long)val);
		else if (val instanceof Double) d = new AplkData((Double)val);
		else if (val instanceof String) d = new AplkData((String)val);
		else if (val instanceof Date) d = new AplkData((Date)val);
		else if (val instanceof byte[]) d = new AplkData((byte[])val);
		else AplkError.throwErr("-257", (String)null, 3, sess.ExText);
		while (msg.size() <= index) msg.addElement(new AplkData());
		msg.setElementAt(d, index);
	}

	/**
	 * @return the type of the message: AplkDataMsg, AplkStatusMsg, AplkEndMsg,
	 * AplkControlMsg once received
	 */
	public short getType() {
		return type;
	}

	/**
	 * @return the value of an item, null when the message has no such item
	 */
	public Object Value(int index) {
		if (index < 0 || index >= msg.size()) return null;
		return ((AplkData)msg.elementAt(index)).Value();
	}

	int size() {
		return msg.size();
	}

	/** writes the items of the message after the given ones */
	static void writeItems(DataOutputStream out, Vector items) throws IOException {
		byte[] pad = {0, 0};
		for (int i = 0; i < items.size(); i++) {
			AplkData d = (AplkData)items.elementAt(i);
			int t = d.type;
			if (d.nullVal) t |= IT_NULL;
			if (d.odd) t |= IT_ODD;
			out.writeShort(d.AplkDataLen());
			out.writeShort(t);
			out.write(d.bval, 0, d.bval.length);
			out.write(pad, 0, d.odd ? 2 : 1);
		}
	}

	/** reads an item */
	static AplkData readItem(DataInputStream inp) throws IOException {
		int len = inp.readShort();
		char t = (char)inp.readShort();
		int pad = ((t & IT_ODD) == IT_ODD) ? 2 : 1;
		byte[] b = new byte[len - pad];
		inp.readFully(b);
		inp.skipBytes(pad);
		return new AplkData(b, t);
	}
}

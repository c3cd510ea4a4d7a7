package zenvizo.acp.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Vector;

/**
 * A service called through an APLink session: the first message sent calls
 * it with its items as arguments, the messages received are its data, status
 * and end; getState() tells what the service expects next.
 */
public class AplkService extends AplkDef implements Serializable {
	protected AplkSession sess;
	protected String service;
	protected short options;
	protected short state = 0;
	/** the session id that the server gives, for the next HTTP requests */
	protected String id;

	/**
	 * Prepares a service of the session, with the options of the session.
	 * @exception zenvizo.acp.client.AplkException the session is null or
	 * the service has no name.
	 */
	public AplkService(AplkSession s, String name) throws AplkException {
		if (s == null) AplkError.throwErr("-356", (String)null, 3, java.util.ResourceBundle.getBundle("zenvizo.acp.client.ExceptionBundle"));
		if (name == null || name.length() == 0) AplkError.throwErr("-350", (String)null, 3, s.ExText);
		sess = s;
		service = name;
		options = s.options;
	}

	/**
	 * @return the running status: AplkDataRequest, AplkConfirmRequest,
	 * AplkReceiveRequest or AplkServiceEnded
	 */
	public short getState() {
		return state;
	}

	String getId() {
		return id;
	}

	/**
	 * Sends a message: the call of the service the first time, then the data
	 * or the confirm reply that the service asks.
	 */
	public synchronized void sendMessage(AplkMess m) throws AplkException, IOException {
		if (m.sess != sess) AplkError.throwErr("-301", (String)null, 3, sess.ExText);
		if (state == AplkServiceEnded) AplkError.throwErr("-355", (String)null, 3, sess.ExText);
		Vector items = new Vector();
		int type = AplkInputMsg;
		int control = 0;
		if (state == 0) {
			sess.setUsed(true);
			type = m.size() > 0 ? AplkCallInputMsg : AplkCallMsg;
			items.addElement(new AplkData(Integer.valueOf(sess.getClientId())));
			items.addElement(new AplkData(Integer.valueOf(options)));
			items.addElement(new AplkData(address()));
			items.addElement(new AplkData(Long.valueOf(0)));
			items.addElement(new AplkData(sess.name));
			items.addElement(new AplkData(sess.pass));
			items.addElement(new AplkData(service));
			for (int i = 0; i < 11; i++) items.addElement(new AplkData()); // PU0 to PU9 and SECPAR
		} else if ((state & AplkConfirmRequest) == AplkConfirmRequest) {
			type = AplkControlMsg;
			control = m.control != 0 ? m.control : CONFIRM_REPLY_OK;
		} else if ((state & AplkDataRequest) != AplkDataRequest) {
			AplkError.throwErr("-351", (String)null, 3, sess.ExText);
		}
		items.addAll(m.msg);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		AplkMess.writeItems(new DataOutputStream(content), items);
		if (sess.httpSession != null) sess.httpSession.openConnection(this);
		sess.out.writeInt(content.size());
		sess.out.writeShort(items.size());
		sess.out.writeShort(type);
		sess.out.writeShort(control);
		sess.out.writeShort(0);
		content.writeTo(sess.out);
		sess.out.flush();
		state = AplkReceiveRequest;
	}

	/**
	 * Receives the next data, status, end or control message of the service.
	 * @exception zenvizo.acp.client.AplkException the service expects a
	 * message to be sent, or it failed (its code and message).
	 */
	public synchronized void receiveMessage(AplkMess m) throws AplkException, IOException {
		if (m.sess != sess) AplkError.throwErr("-301", (String)null, 3, sess.ExText);
		if (state == AplkServiceEnded) AplkError.throwErr("-355", (String)null, 3, sess.ExText);
		if ((state & AplkReceiveRequest) != AplkReceiveRequest) AplkError.throwErr("-351", (String)null, 3, sess.ExText);
		while (true) {
			if (sess.httpSession != null) sess.httpSession.prepareConnection(this);
			DataInputStream inp = sess.inp;
			inp.readInt();
			int units = inp.readShort();
			int t = inp.readShort();
			int next = (t & IT_NEXT) >> 8;
			int type = t & IT_CURR;
			int control = inp.readShort();
			inp.readShort();
			Vector items = new Vector();
			for (int i = 0; i < units; i++) {
				AplkData d = AplkMess.readItem(inp);
				if (d.type == IT_SESSID) {
					if (id == null) id = (String)new AplkData(d.bval, IT_STRING).Value();
				} else items.addElement(d);
			}
			if (type == AplkOutDescMsg || type == AplkInDescMsg || (type == AplkControlMsg && control == AC_DELAY)) continue;
			m.msg = items;
			m.control = control;
			state = AplkReceiveRequest;
			switch (type) {
			case AplkErrorMsg:
				state = AplkServiceEnded;
				sess.setUsed(false);
				throw new AplkException((String)m.Value(1), 6, ((Integer)m.Value(0)).intValue());
			case AplkDataEndMsg:
			case AplkStatusEndMsg:
				m.msg.removeElementAt(m.msg.size() - 1); // the item of the end
				m.type = type == AplkDataEndMsg ? AplkDataMsg : AplkStatusMsg;
				state = AplkServiceEnded;
				break;
			case AplkEndMsg:
				state = AplkServiceEnded;
				break;
			case AplkControlMsg:
				if ((control & CONFIRM_REQ) == CONFIRM_REQ) state = AplkConfirmRequest;
				break;
			}
			if (type != AplkDataEndMsg && type != AplkStatusEndMsg) m.type = (short)type;
			if (next == DATA_REQ) state = AplkDataRequest;
			if (state == AplkServiceEnded) sess.setUsed(false);
			return;
		}
	}

	/** the address of this host, 8 hexadecimal digits */
	static String address() {
		try {
			byte[] a = InetAddress.getLocalHost().getAddress();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 4; i++) sb.append(Integer.toHexString(0x100 | (a[i] & 0xff)).substring(1));
			return sb.toString().toUpperCase();
		} catch (IOException x) {
			return "00000000";
		}
	}
}

/*
 * Records where a recognised message sits in decoded text: its start offset, its length, and used,
 * the position just past it, including any terminator.
 */
package zenvizo.connector.in;

public class MessageTopology {
	int offset;
	int length;
	int used;

	MessageTopology() {
	}

	MessageTopology(int l) {
		length = l;
		used = l;
	}

	/**
	 * The second argument is a terminator length added after the message. For example, l=5 and u=2
	 * give length 5 and used 7.
	 */
	MessageTopology(int l, int u) {
		length = l;
		used = l + u;
	}

	public void setOffset(int v) {
		offset = v;
	}

	public int getOffset() {
		return offset;
	}

	public void setLength(int v) {
		length = v;
	}

	public int getLength() {
		return length;
	}

	public void setUsed(int v) {
		used = v;
	}

	public int getUsed() {
		return used;
	}
}

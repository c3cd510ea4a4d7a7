/*
 * An error that carries a severity level and a numeric code beside the message; toString appends
 * both, for example "text 6:-600".
 */
package zenvizo.acp.client;

public final class AplkException extends Exception {

	int level;
	int AplkErrno;

	public AplkException() { super("APILINK error."); }

	public AplkException(String mess, int Lev, int Aerr) {
		super(mess);
		this.AplkErrno=Aerr;
		this.level=Lev;
	}

	public int getLevel() { return level; }

	public int getAplkErrno() { return AplkErrno; }

	public String toString() { return getMessage()+" "+level+":"+AplkErrno; }

}

//vim:ts=4:sw=4

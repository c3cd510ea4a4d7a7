package zenvizo.transaction;

import java.io.Serializable;

/**
Transaction ID/Proxy passed to each server which takes part in the transaction.
**/

public class TxId implements Serializable
{
	long tid;
	long brid=1;
	String url;
	public transient Object txProxy;
	transient String toString;

	public TxId() {}

	/** Parses an id of the form url#tid. **/
	public TxId(Object px, String id)
	{
		this.txProxy = px;
		int sep = id.indexOf('#');
		this.url = id.substring(0,sep);
		this.tid = Long.parseLong(id.substring(sep+1));
	}

	public TxId(long tid, Object px, String url)
	{
		this.tid = tid;
		this.txProxy = px;
		this.url = url;
	}

	public boolean equals(Object what)
	{
		if(what == null) return false;

		if(what instanceof TxId)
		{
			TxId txId = (TxId) what;
			return tid==txId.tid;
		}

		if(what instanceof String) // url#tid or plain tid
		{ String id = (String)what;
			try
		{
			return Long.toString(tid).equals(id.substring(id.indexOf('#')+1));
		}
		catch(Exception x) { return Long.toString(tid).equals(id); }
		}

		return false;
	}

	public int hashCode()
	{
		return Long.toString(tid).hashCode();
	}

	public void setTid(long tid) { this.tid=tid; }
	public long getTid() { return this.tid; }

	public void setBrid(long id) { this.brid=id; }
	public long getBrid() { return this.brid; }

	public void setTxProxy(Object tx) { this.txProxy=tx; }
	/** Gets transaction proxy **/
	public Object getTxProxy() { return this.txProxy; }

	/** Sets transaction URL **/
	public void setUrl(String url) { this.url = url; }
	/** Gets transaction URL **/
	public String getUrl() { return this.url; }

	/** Formats as a tx-id element; the result is cached. **/
	public String toString()
	{
		if(toString == null)
		{
			StringBuffer sb = new StringBuffer("<tx-id ");
			sb.append("tid=\"" + Long.toString(tid) + "\" ");
			sb.append("url=\"" + url + "\" ");
			if(txProxy != null) sb.append("tx-proxy=\"" + txProxy.toString() + "\" ");
			sb.append("thread=\"");  sb.append(Thread.currentThread().getName()).append("\"");
			sb.append(" />");
			toString = sb.toString();
		}
		return toString;
	}
}

package zenvizo.transaction;

/**
	Example usage:
  <pre>
  <b>TxContext</b> ctx = new <b>TxContext()</b>;
  ...
  <b>TxId</b> tid = <b>TxContext.get()</b>;
  ...
  <b>ctx.setUser</b>("me");
  <b>ctx.setPassword</b>("secret");
  </pre>
**/
public class TxContext
{
	static InheritableThreadLocal ctx = new InheritableThreadLocal()
	{
		// When the parent thread spawns a child thread,
		// the child gets a copy of the context.

		protected Object childValue(Object parentValue)
		{
			CtxHolder parent = (CtxHolder) parentValue;
			if(parent != null) return parent.clone();
			else return null;
		}
	};

	CtxHolder myCtx = (CtxHolder)ctx.get();

	/**
		Accesses a thread specific context.
		Saves the context instance.
	**/ 
	public TxContext()
	{
		if(myCtx == null)
		{
			myCtx = new CtxHolder();
			ctx.set(myCtx);
		}
	}

	public void same() {  getCtx();  }
	private CtxHolder getCtx()
	{
		if(ctx.get() != null) myCtx = (CtxHolder)ctx.get();
		else
		{
			if(myCtx == null) myCtx = new CtxHolder();
			ctx.set(myCtx); // save back
		}
		return myCtx;
	}

	/** @return context Object. **/
	public static Object getHolder() { return ctx.get(); }

	/** Sets current transaction ID. **/
	public void  set(TxId x) { getCtx().setTxId(x); }
	/** @return current transaction ID. **/
	public static TxId get()
	{
		CtxHolder c = (CtxHolder) ctx.get();
		if(c==null) return null;
		return c.txId;
	}

	/** Sets current user id. **/
	public void setUser(String u) { getCtx().setUser(u); }
	/** @return current user id. **/
	public static String getUser()
	{
		CtxHolder c = (CtxHolder) ctx.get();
		if(c==null) return null;
		return c.user;
	}

	/** Sets current password. **/
	public void setPassword(String p) { getCtx().setPassword(p); }
	/** @return current password. **/
	public static String getPassword()
	{
		CtxHolder c = (CtxHolder) ctx.get();
		if(c==null) return null;
		return c.password;
	}

	/** Sets current protocol. **/
	public void setProtocol(String px) { getCtx().setProtocol(px); }
	/** @return current protocol. **/
	public static String getProtocol()
	{
		CtxHolder c = (CtxHolder) ctx.get();
		if(c==null) return null;
		return c.protocol;
	}

	/** Sets current session id. **/
	public void setSessId(String id) { getCtx().setSessId(id); }

	/** Sets current session id as propagated. **/
	public void propagateSessId(String id) { getCtx().propagateSessId(id); }

	public static String getSessId()
	{
		CtxHolder c = (CtxHolder) ctx.get();
		if(c==null) return null;
		return c.sessId;
	}
	public static boolean isSessIdPropagated()
	{
		CtxHolder c = (CtxHolder) ctx.get();
		if(c==null) return false;
		return c.isSessIdPropagated();
	}

	/** Sets context. **/
	public void setContext(Object context) { getCtx().setContext(context); }
	/** @return context. **/
	public static Object getContext()
	{
		CtxHolder c = (CtxHolder) ctx.get();
		if(c==null) return null;
		return c.context;
	}

	/** Sets Class Loader. **/
	public void setContextClassLoader(ClassLoader cl)
	{
		getCtx().setContextClassLoader(cl);
	}

	/** @return Class Loader. **/
	public static ClassLoader getContextClassLoader()
	{
		CtxHolder c = (CtxHolder) ctx.get();
		if(c==null) return null;
		return c.contextClassLoader;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("TxContext@");
		sb.append(ctx.get()).append(":");
		sb.append("ThreadCtxHolder@");
		if(myCtx == null) sb.append("NULL:").append(Thread.currentThread());
		else sb.append(getCtx().toString());
		return sb.toString();
	}
}

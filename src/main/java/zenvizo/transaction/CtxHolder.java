/*
 * Bundles one caller's context: transaction id, user and password, protocol, an opaque context
 * object, a class loader and a session id, plus the name of the thread that created the holder. A
 * flag records whether the session id was set locally or propagated from elsewhere.
 */
package zenvizo.transaction;

/**
 * This class manages the context information.
 */
class CtxHolder
    implements Cloneable
{
    String       initialThread;
    TxId         txId;
    String       user;
    String       password;
    String       protocol;
    Object       context;
    ClassLoader  contextClassLoader;
    String       sessId;
    boolean      propagatedSess;

    public CtxHolder ()
    {
        initialThread = Thread.currentThread ().getName ();
    }

    void setTxId (TxId x) { txId = x;}
    void setUser (String u) { user = u; }
    void setPassword (String p) { password = p; }
    void setProtocol (String p) { protocol = p; }
    void setContext (Object c) { context = c; }
    void setContextClassLoader (ClassLoader cl) { contextClassLoader = cl; }
    /**
     * A locally set session id clears the propagated flag while propagateSessId sets it; whichever
     * of the two runs last decides the flag.
     */
    void setSessId (String p)
    {
        sessId = p;
        propagatedSess = false;
    }
    void propagateSessId (String p)
    {
        sessId = p;
        propagatedSess = true;
    }
    boolean isSessIdPropagated ()
    {
        return propagatedSess;
    }

    /**
     * Clone the Current object in new one.
     */
    public Object clone()
    {
        // The copy is built with the constructor, so its initialThread is the thread doing the
        // cloning; object fields are shared references, so both holders point at the same TxId and
        // context.
        CtxHolder c = new CtxHolder ();
        c.setTxId (txId);
        c.setUser (user);
        c.setPassword (password);
        c.setContext (context);
        c.setContextClassLoader (contextClassLoader);
        c.sessId = sessId;
        return c;
    }

    public String toString ()
    {
        StringBuffer sb = new StringBuffer ("CtxHolder@");
        sb.append (hashCode ()).append ("\n");
        sb.append ("\tThread:").append (Thread.currentThread ().getName ()).append ('\n');
        sb.append ("\tThreadInitial:").append (initialThread).append ('\n');
        sb.append ("\tTxId:").append (txId).append ('\n');
        sb.append ("\tUser:").append (user).append ('\n');
        // Only whether a password is present is printed, never its value.
        sb.append ("\tPass:").append (password == null ? "null" : "****").append ('\n');
        sb.append ("\tProt:").append (protocol).append ('\n');
        sb.append ("\tCtx :");
        if (context == null)
        {
            sb.append ("null").append ('\n');
        }
        else
        {
            sb.append (context.getClass ().getName ()).append ('@');
            sb.append (Integer.toString (context.hashCode ())).append ('\n');
        }
        sb.append ("\tSess:").append (sessId).append ('\n');
        sb.append ("\tS-->:").append (propagatedSess).append ('\n');
        return sb.toString ();
    }
}

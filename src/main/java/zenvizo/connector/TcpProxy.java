/*
 * Relays and records TCP traffic. run listens on localPort, and for each accepted client opens a
 * socket to remoteHost:remotePort. It then starts two SocketRedirector daemon threads, one copying
 * client bytes to the remote host and one copying replies back. Each redirector can write framed
 * copies of every chunk to a shared trace stream. The redirectors read the outer mark, slow,
 * autoReply and noproxy fields directly, so these settings apply to every connection. In noproxy
 * mode no remote socket is opened, and only the client's bytes are read and traced.
 */
package zenvizo.connector;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tcp Spy utility
 *
 * Sniff on all the exchanges between a socket and a remote host
 */

public class TcpProxy
    extends Thread
{
    /**
     * Defaults to localhost port 23 unless the setters or the command line change them.
     */
    String          remoteHost = "localhost";
    int             localPort;
    int             remotePort = 23;
    Thread          connection;
    ServerSocket    server;
    /**
     * Direction tags for SocketRedirector: CLIENT reads from the remote host and writes to the
     * client, and SERVER does the reverse. They also select the default trace marks.
     */
    static final int    CLIENT = 1;
    static final int    SERVER = 2;
    /**
     * The value out sends traces to System.err, and a # in a file name is replaced by a
     * per-connection counter.
     */
    String          traceFile;
    String          mark;
    /**
     * When true, each redirector answers a telnet IAC DO TIMING-MARK itself instead of forwarding
     * it.
     */
    boolean         autoReply = true;
    boolean         noproxy = false;
    /**
     * Milliseconds each redirector sleeps after every chunk it reads, before forwarding it. Zero
     * or less means no pause.
     */
    int             slow;
    static SimpleDateFormat logDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");


    public TcpProxy()
    {
    }

    /**
     * Sets the portnumber on which it will listen.
     *
     * @param p Portnumber to listen to.
     * @see #getLocalPort()
     */
    public void setLocalPort(int p)
    {
        localPort = p;
    }

    /**
     * Gets the portnumber on which it is listening.
     *
     * @see #setLocalPort(int)
     */
    public int getLocalPort()
    {
        return localPort;
    }

    /**
     * Sets the portnumber of the remote host.
     *
     * @param p Portnumber to connect to.
     * @see #getRemotePort()
     */
    public void setRemotePort(int p)
    {
        remotePort = p;
    }

    /**
     * Gets the remoteport used to connect to.
     *
     * @see #setRemotePort(int)
     */
    public int getRemotePort()
    {
        return remotePort;
    }

    /**
     * Sets the hostname of the remote host.
     *
     * @param s Hostname (or ip-address) to connect to.
     * @see #getRemoteHost()
     */
    public void setRemoteHost(String s)
    {
        remoteHost = s;
    }

    /**
     * Gets the hostname of the remote host.
     *
     * @see #setRemoteHost(String)
     */
    public String getRemoteHost()
    {
        return remoteHost;
    }

    /**
     * Set the file to keep the data exchanges
     */

    public void setTraceFile(String s)
    {
        traceFile = s;
    }

    /**
     * Get the file to keep the data exchanges
     */

    public String getTraceFile()
    {
        return traceFile;
    }

    /**
     * Sets a markstring to 'Mark' the messages.
     * 
     * @param s String used to 'mark' a message exchange.
     * @see #getMark()
     */
    public void setMark(String s)
    {
        mark = s;
    }

    /**
     * Gets the mark-string
     */
    public String getMark()
    {
        return mark;
    }

    /**
     * Sets autoreply mode
     */
    public void setAutoReply(boolean b)
    {
        autoReply = b;
    }

    /**
     * Gets autoreply mode
     */
    public boolean getAutoReply()
    {
        return autoReply;
    }
    /**
     * Sets no proxy mode
     */
    public void setNoProxy(boolean b)
    {
        noproxy = b;
    }

    /**
     * Gets no proxy mode
     */
    public boolean getNoProxy()
    {
        return noproxy;
    }

    /**
     * Sets slow mode
     */
    public void setSlow(int p)
    {
        slow = p;
    }

    /**
     * Gets slow mode
     */
    public int getSlow()
    {
        return slow;
    }

    public static void main(String[] args)
    {
        TcpProxy proxy = new TcpProxy();
        proxy.setRemoteHost("localhost");
        proxy.setRemotePort(23);

        // An option that takes a value matches only when another argument follows it. Otherwise it
        // falls through to the unknown-option branch, which prints usage and returns. A
        // non-numeric port or slow value throws NumberFormatException out of main.
        for (int i=0; i<args.length; i++)
        {
            if ("-p".equals(args[i]) && i < args.length-1)
            {
                proxy.setLocalPort(Integer.parseInt(args[++i]));
            }
            else if ("-r".equals(args[i]) && i < args.length-1)
            {
                proxy.setRemotePort(Integer.parseInt(args[++i]));
            }
            else if ("-h".equals(args[i]) && i < args.length-1)
            {
                proxy.setRemoteHost(args[++i]);
            }
            else if ("-f".equals(args[i]) && i < args.length-1)
            {
                proxy.setTraceFile(args[++i]);
            }
            else if ("-a".equals(args[i]))
            {
                // autoReply already defaults to true.
                proxy.setAutoReply(true);
            }
            else if ("-n".equals(args[i]))
            {
                proxy.setNoProxy(true);
            }
            else if ("-s".equals(args[i]) && i < args.length-1)
            {
                proxy.setSlow(Integer.parseInt(args[++i]));
            }
            else if ("-m".equals(args[i]) && i < args.length-1)
            {
                proxy.setMark(args[++i]);
            }
            else if ("-?".equals(args[i]))
            {
                usage();
                return;
            }
            else
            {
                System.err.println(args[i]+" : unknown option");
                usage();
                return;
            }
        }
        // run is called directly, so the accept loop occupies the main thread.
        proxy.run();
    }

    private static void usage()
    {
        System.err.println("usage: TcpProxy <-p port>[-h remote_host][-r remote_port][-f trace_file][-s slow][-n (noproxy)][-a (TN3270 auto_reply)]");
    }
    public void run()
    {
        Socket localSocket = null;
        Socket destinationSocket = null;
        int count = 1;

        try
        {
            // If the port cannot be bound, the error is printed and run returns without accepting
            // anything.
            server = new ServerSocket(localPort);
        }
        catch (IOException e)
        {
            System.err.println("TcpProxy: error: cannot create server socket ("+e.getMessage()+")");
            return;
        }
        if (noproxy)
            log("listening on port "+localPort+" for file "+traceFile);
        else
            log("listening on port "+localPort+" for destination "+remoteHost+":"+remotePort);

        // Accepts forever. An accept failure is reported and the loop waits for the next client.
        while (true)
        {
            localSocket = null;
            try
            {
                localSocket = server.accept();
            }
            catch (Exception e)
            {
                System.err.println("TcpProxy: error: accept connection failed");
                continue;
            }

            log("accepted connection from "+localSocket.getInetAddress().getHostName());
            try
            {
                destinationSocket = null;
                if (!noproxy)
                {
                    destinationSocket = new Socket(remoteHost, remotePort);
                    log("connecting "+localSocket.getInetAddress().getHostName()+" <-> "+destinationSocket.getInetAddress().getHostName()+":"+remotePort);
                }

                OutputStream dbg = null;
                if ("out".equals(traceFile))
                {
                    dbg = System.err;
                }
                else if (traceFile != null && traceFile.length() != 0)
                {
                    try
                    {
                        int pos;
                        String s = traceFile;
                        // Only the first # is replaced, so trace#.log gives trace1.log, then
                        // trace2.log. count grows only when a file opens. A name without # is
                        // reopened, and so overwritten, for every connection.
                        if ((pos=s.indexOf("#")) >= 0)
                            s  = traceFile.substring(0, pos)+count+traceFile.substring(pos+1);
                        dbg = new FileOutputStream(s);
                        count++;
                        if (!noproxy)
                        {
                            log(localSocket.getInetAddress().getHostName()+" <-> "+
                                destinationSocket.getInetAddress().getHostName()+" traced in file "+s);
                        }
                        else
                        {
                            log(localSocket.getInetAddress().getHostName()+" traced in file "+s);
                        }
                    }
                    catch (java.io.IOException e)
                    {
                        // A trace file that cannot be created leaves dbg null, so the connection
                        // is still relayed but not traced.
                        System.err.println("TcpProxy: can't create trace file "+traceFile+" ("+e.getMessage()+")");
                    }
                }
                // r1 reads from the client and writes to the remote host, and r2 does the reverse.
                // Each gets the other as its companion, so either side ending can stop both.
                SocketRedirector r1 = new SocketRedirector(localSocket, destinationSocket, SERVER, dbg);
                SocketRedirector r2 = null;
                // In noproxy mode r2 stays null and r1 is coupled to null. r1's loop still runs
                // because it also checks noproxy.
                if (!noproxy)
                    r2 = new SocketRedirector(destinationSocket, localSocket, CLIENT, dbg);
                r1.couple(r2);
                if (!noproxy)
                    r2.couple(r1);
            }
            catch (Exception e)
            {
                // Any failure here, such as the remote host refusing the connection, is reported
                // to the client, and the client socket is closed. writeChars sends each character
                // as two bytes.
                log("can't connect to "+remoteHost+":"+remotePort+" : "+e.getMessage());
                try
                {
                    DataOutputStream os = new DataOutputStream(localSocket.getOutputStream());
                    os.writeChars("Remote host refused connection.\n");
                    localSocket.close();
                }
                catch (IOException ioe) {}
            }
        }
    }

    /**
     * Standard logging procedure for TcpProxy
     */
    static void log(String msg)
    {
        System.err.println("TcpProxy: ["+logDate.format(new Date())+"] "+msg);
    }

    /**
     * Copies bytes in one direction between two sockets on its own daemon thread, tracing each
     * chunk and optionally answering telnet timing marks.
     */
    class SocketRedirector
        implements Runnable
    {
        private SocketRedirector companion = null;
        private Socket localSocket;
        private Socket remoteSocket;
        private InputStream  from;
        private OutputStream to;
        /**
         * Output of the socket being read, used to send auto-replies back to the sender instead of
         * forwarding them.
         */
        private OutputStream answer;
        /**
         * Each read moves at most 4096 bytes, and each traced chunk gets its own marks.
         */
        private byte buffer[] = new byte[4096];
        private int type;
        private OutputStream dbg;
        SimpleDateFormat formatter = new SimpleDateFormat ("HHmmssSSS");
        private String mymark;

        public SocketRedirector(Socket local, Socket remote, int type, OutputStream fos)
        {
            try
            {
                localSocket = local;
                remoteSocket = remote;
                this.type = type;
                dbg = fos;

                // If getting a stream fails, the error is printed and the streams not yet obtained
                // stay null.
                from = localSocket.getInputStream();
                answer = localSocket.getOutputStream();
                if (remoteSocket != null)
                {
                    to = remoteSocket.getOutputStream();
                }
                // When tracing to System.err, each chunk is tagged with an arrow and no end mark:
                // <- for replies from the remote host, -> for client data.
                if (System.err.equals(fos) && type == CLIENT)
                    mymark = "<- ";
                else if (System.err.equals(fos) && type == SERVER)
                    mymark = "-> ";
            }
            catch (Exception e)
            {
                System.err.println("SocketRedirector: cannot get streams");
            }
        }

        public void couple(SocketRedirector c)
        {
            companion = c;
            Thread listen = new Thread(this);
            // Daemon threads do not keep the JVM running by themselves.
            listen.setDaemon(true);
            listen.start();
        }

        public void decouple()
        {
            // Called by the companion as it shuts down. This loop then stops at its next condition
            // check.
            companion = null;
        }

        public void run()
        {
            int  count;
            long tmInterval = System.currentTimeMillis();
            byte startMark[];
            byte endMark[];
            // Marks are chosen in this order: the arrow for System.err tracing, then the user mark
            // placed both before and after each chunk, then a default pair chosen by direction.
            if (mymark != null)
            {
                startMark = mymark.getBytes();
                endMark = null;
            }
            else if (mark != null)
            {
                startMark = mark.getBytes();
                endMark = mark.getBytes();
            }
            else
            {
                if (type == CLIENT || noproxy)
                {
                    // By default RrR marks data from the remote host or data in noproxy mode, and
                    // SsS marks client data. The start mark gets a timestamp for each chunk
                    // further down.
                    startMark = "RrR#".getBytes();
                    endMark = "#RrR".getBytes();
                }
                else
                {
                    startMark = "SsS#".getBytes();
                    endMark = "#SsS".getBytes();
                }
            }

            try
            {
                while ((companion != null || noproxy) && (count = from.read(buffer)) >= 0)
                {
                    if (dbg != null && count > 0)
                    {
                        if (mymark == null && mark == null)
                        {
                            // For example, a CLIENT chunk read at 14:03:07.125 starts with
                            // RrR_140307125# and ends with #RrR.
                            String now = formatter.format(new Date());
                            if (type == CLIENT || noproxy)
                                startMark = ("RrR_"+now+"#").getBytes();
                            else
                                startMark = ("SsS_"+now+"#").getBytes();
                        }
                        // Locking the shared trace stream keeps the start mark, data and end mark
                        // of one chunk together while both directions write.
                        synchronized (dbg)
                        {
                            dbg.write(startMark);
                            dbg.write(buffer, 0, count);
                            if (endMark != null)
                                dbg.write(endMark);
                        }
                    }
                    if (slow > 0)
                    {
                        try
                        {
                            Thread.currentThread().sleep(slow);
                        }
                        catch (Exception e) {}
                    }
                    // A chunk of exactly the 3 bytes 255 253 6 is telnet IAC DO TIMING-MARK. The
                    // reply overwrites the buffer with IAC WILL TIMING-MARK and goes back to the
                    // sender, and the original bytes are not forwarded. The chunk was already
                    // traced above. The log shows the milliseconds since the previous timing mark
                    // or since the thread started.
                    boolean done = false;
                    // TN3270 auto reply
                    if ( autoReply && count == 3 &&
                        ((int)buffer[0] & 0x00ff) == 255 &&
                        ((int)buffer[1] & 0x00ff) == 253 &&
                        ((int)buffer[2] & 0x00ff) == 6)
                    {
                        count = 0;
                        buffer[count++] = (byte) 255;  // IAC
                        buffer[count++] = (byte) 251;  // WILL
                        buffer[count++] = (byte) 6;    // TIMING-MARK
                        answer.write(buffer, 0, count);
                        done = true;
                        log("DO_TIMEMARK "+(System.currentTimeMillis() - tmInterval));
                        tmInterval = System.currentTimeMillis();
                    }
                    // to is null in noproxy mode, so the data is only traced.
                    if (!done && to != null)
                        to.write(buffer, 0, count);
                }
            }
            catch (Exception e)
            {
                log("connection lost: "+e.getMessage());
            }
            // Closing both sockets also breaks the companion's blocked read, and decouple stops
            // its loop. Either direction ending therefore ends the whole relay.
            try
            {
                from.close();
                if (to != null)
                    to.close();
                localSocket.close();
                if (remoteSocket != null)
                    remoteSocket.close();
                if (companion != null)
                    companion.decouple();
            }
            catch (Exception io)
            {
                log("error closing streams and sockets: "+io.getMessage());
            }
        }
    }
}

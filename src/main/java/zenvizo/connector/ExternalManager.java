/*
 * Listens on a TCP port and starts one ExternalThread per accepted connection, keeping those
 * threads in a list guarded by the manager's lock. Sessions end through fire. A shut-down event
 * aborts every thread, empties the list and closes the server socket, which makes the blocked
 * accept throw and run return. Any other event closes and removes only its source thread.
 */
package zenvizo.connector;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExternalManager extends Thread {
    boolean goOn = true;
    int port = 23111;
    String path;
    int backlog = 50;
    InetAddress bindAddr = null;
    ArrayList sessions = new ArrayList();
    ServerSocket rendezVous = null;
    int traceLevel = 0;

    public void setPort(int p) {
        // Ports outside 1025 to 32767 are rejected, with the number as the exception message.
        if (p < 1025 || p > 32767) throw new IllegalArgumentException(new Integer(p).toString());
        port = p;
    }

    public int getPort() {
        return port;
    }

    public void setPath(String p) {
        path = p;
    }

    public String getPath() {
        return path;
    }

    public void setTraceLevel(int t) {
        traceLevel = t;
    }

    public int getTraceLevel() {
        return traceLevel;
    }

    public void run() {
        if (traceLevel > 0) System.err.println("Manager started on:"+port);
        try {
            rendezVous = new ServerSocket(port,backlog,bindAddr);
        }
        catch (IOException x) { x.printStackTrace(); }
        // Any IOException from accept ends the loop, including the one raised when shutDown closes
        // the socket.
        while (goOn) {
            try {
                // Blocks until a client connects; the session is registered before its thread
                // starts.
                Socket sock = rendezVous.accept();
                ExternalThread thread = new ExternalThread(sock,this);
                addSession(thread);
                thread.start();
            }
            catch (IOException x) { x.printStackTrace(); return; }
        }
    }

    public void shutDown() {
        ExternalSessionEvent evt = new ExternalSessionEvent(this,"shut-down");
        fire(evt);
    }

    synchronized void addSession(Object th) {
        sessions.add(th);
    }

    synchronized List getSessions() {
        // Returns a shallow copy so callers can iterate without holding the lock while sessions
        // change.
        return (List)sessions.clone();
    }

    synchronized void fire(ExternalSessionEvent evt) {
        String reason = evt.getReason();
        if (traceLevel > 0) System.err.println("Manager fire-event:"+reason);
        if (reason.equals("shut-down")) {
            Iterator it = sessions.iterator();
            while (it.hasNext()) {
                ExternalThread th = (ExternalThread)it.next();
                th.abort();
                it.remove();
            }
            try { rendezVous.close(); } catch (Exception x) {}
        } else {
            // Any other reason must come from an ExternalThread, which is dropped from the list
            // before being closed.
            ExternalThread th = (ExternalThread)evt.getSource();
            sessions.remove(th);
            th.close();
        }
    }

    public static void main(String[] args) throws Exception {
        final int NOTHING = 0;
        final int PORT = 1;
        final int PATH = 2;
        final int TRACE = 3;
        ExternalManager mgr = new ExternalManager();
        int chapter = NOTHING;
        for (int i=0; i<args.length; ++i) {
            // Each flag sets chapter so the next argument is read as its value; a flag at the very
            // end of the arguments is ignored.
            if (chapter == PORT) {
                int p = 0;
                try {
                    // A non-numeric port leaves p at 0 and fails the check below; a value that
                    // passes still goes through setPort's range check.
                    p = Integer.parseInt(args[i]);
                }
                catch (Exception x) {}
                if (p < 1024) {
                    System.err.println("Syntax : manager [-p port] [-a absolutePath] (where port must be > 1024)");
                    System.exit(1);
                }
                mgr.setPort(p);
                chapter = NOTHING;
            } else if (chapter == PATH) {
                mgr.setPath(args[i]);
                chapter = NOTHING;
            } else if (chapter == TRACE) {
                int t = 0;
                try {
                    t = Integer.parseInt(args[i]);
                }
                catch (Exception x) {}
                // A non-numeric trace value becomes 0 and is accepted.
                if (t < 0) {
                    System.err.println("Syntax : manager [-p port] [-a absolutePath] [-t trace](where trace must be > 0)");
                    System.exit(1);
                }
                mgr.setTraceLevel(t);
                chapter = NOTHING;
            } else if ("-p".equals(args[i])) {
                chapter = PORT;
            } else if ("-a".equals(args[i])) {
                chapter = PATH;
            } else if ("-t".equals(args[i])) {
                chapter = TRACE;
            } else {
                System.err.println("Syntax : manager [-p port] [-a absolutePath] [-t trace](where port must be > 1024, trace must be > 0)");
                System.exit(1);
            }
        }
        // Without -a, the path is the bin directory under the zenvizo.home system property.
        if (mgr.getPath() == null) mgr.setPath(System.getProperty("zenvizo.home")+File.separator+"bin");
        // run is called directly, so main blocks in the accept loop instead of starting a new
        // thread.
        mgr.run();
    }
}

/*
 * Tunnels a binary framed protocol over HTTP POST, routing each request body to a session held in
 * the shared static table, keyed by a session id read from the start of the body. When no session
 * matches, the id must start with the token "Open", followed by a token naming an init parameter
 * that holds the target address. A new AcpSession is built for that address and stored only after
 * its first execute returns the id to keep it under. The AcpSessManager started in init watches
 * the same table; destroy stops it and forces a final check.
 */
package zenvizo.acp.tunneling;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AcpConverter extends HttpServlet {
  /**
   * Default of 20000; init can only raise it, never lower it.
   */
  static int INSPECT_PERIOD = 20000;
  static Hashtable sessions = new Hashtable();
  static AcpSessManager sessManager;
  /**
   * Set when the class loads, from the default period, so it is not recomputed if init raises the
   * period.
   */
  static int persistence = INSPECT_PERIOD+INSPECT_PERIOD/2;
  int logLevel=0;
  ServletConfig servletConfig;

  /**
   * Initialise tramite la configurazione di servlet.
   * Fondamentale definire le chiavi alfanumeriche utilizzate per il controllo
   * sulle connessioni.
   */
  public void init(ServletConfig config) throws ServletException {
    servletConfig=config;
    try {
      // A missing or non-numeric parameter makes parseInt throw, and the catch leaves logLevel at
      // 0.
      logLevel=Integer.parseInt(config.getInitParameter("log-level"));
    } catch(Exception x) {};
    try {
      int p=Integer.parseInt(config.getInitParameter("inspect-period"));
      // Values not above the current period are ignored, so the period stays at least 20000.
      if(p>INSPECT_PERIOD)
        INSPECT_PERIOD=p;
    } catch(Exception x) {};
    try {
      int p=Integer.parseInt(config.getInitParameter("persistence"));
      // Accepted only when above the inspect period, which may already have been raised by the
      // step above.
      if(p>INSPECT_PERIOD)
        persistence=p;
    } catch(Exception x) {};
    // The manager gets the same table that doPost fills and empties.
    sessManager = new AcpSessManager(sessions, INSPECT_PERIOD);
    sessManager.start();
  }

  /**
   * GET non supportato
   */
  public void doGet(HttpServletRequest request,
                  HttpServletResponse response) throws IOException, ServletException {
    throw new ServletException("GET Unsupported");
  }
  /**
   * Processo POST.
   * Come gestisce la richiesta dipende dall'ID di sessione (primi 16 byte,
   * oppure ID esteso preceduto dalla sua lunghezza).
   * Se la tabella delle sessioni contiene l'id di sessione questa viene
   * utilizzata, altrimenti costruisce un nuovo AcpSession, che poi inserisce
   * nell'hashtable di sessions.
   * @see AcpSession
   */
  public void doPost(HttpServletRequest request,
                  HttpServletResponse response) throws IOException, ServletException {
    boolean first=false;
    DataInputStream in = new DataInputStream(request.getInputStream());
    byte header=in.readByte();
    byte[] id=null;
    // A first byte of 0x20 is followed by a short length and that many id bytes; any other first
    // byte is the first of a fixed 16-byte id.
    if(header==(byte)0x20) {//session id extended
      short lsid=in.readShort();
      id=new byte[lsid];
      in.readFully(id);
    } else {
      id=new byte[16];
      id[0]=header;
      in.readFully(id, 1, 15);
    }

    String sid = new String(id);
    AcpSession srv=null;
    srv = (AcpSession) sessions.get(sid);

    ServletContext ctx = servletConfig.getServletContext();
    try {
      if (srv == null) {
        first=true;
        try {
          // Tokens are split on whitespace: an id of "Open xyz ..." looks up init parameter "xyz".
          // A missing token throws NoSuchElementException, which is answered with status 400.
          StringTokenizer st = new StringTokenizer(sid);
          String tok = st.nextToken();
          if (!tok.equals("Open"))
            throw new IOException("Bad client.");
          tok = st.nextToken();
          String addr = servletConfig.getInitParameter(tok);
          if(addr==null) throw new IOException("Bad address:"+tok);
          String opt = null;
          srv = new AcpSession(addr, request.getContentType(), request.getRemoteAddr(), ctx,
                               logLevel);
        } catch (IOException e) {
          e.printStackTrace();
          response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
          return;
        } catch (NoSuchElementException e) {
          e.printStackTrace();
          response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Session timed out.");
          return;
        }
          if(logLevel>1) srv.logEvent("call", null);

      } else {
          if(logLevel>1) srv.logEvent("message", null);
      }
      // execute returns the id to file the session under, which need not equal the opening id read
      // above.
      sid = srv.execute(in, request, response, ctx);
      if(srv.isFinished()) {
        if(sid!=null) sessions.remove(sid);
      } else {
        if(first && sid!=null) {
          // Only a newly opened session is registered. If its id is already taken, the new session
          // is aborted and the exception reaches the RuntimeException handler, which answers with
          // status 500.
          if(sessions.containsKey(sid)) {
            RuntimeException re=new IllegalStateException("Duplicate session-id");
            srv.abortSession("AcpConverter-Duplicate session-id", re);
            throw re;
          } else
            sessions.put(sid, srv);
        }
      }
      response.flushBuffer();
    } catch(IOException ex) {
      ex.printStackTrace();
      if(srv!=null)
        srv.logEvent("fatal IO", ex);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
      return;
    } catch(RuntimeException ex) {
      if(srv!=null) {
        srv.logEvent("fatal runtime", ex);
      }
      ex.printStackTrace();
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
      return;
    }
    // srv is non-null here, because every path that leaves it null has already returned.
    if(logLevel>1) {
      if(srv.isFinished()) {
        srv.logEvent("end", null);
      } else
        srv.logEvent("return", null);
    }
  }

  /**
   * Ferma il gestore di sessioni e chiude le sessioni scadute.
   */
  public void destroy() {
    sessManager.stop=true;
    sessManager.checkObsolence(true);
  }
}

package zenvizo.acp.tunneling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An ACP session tunneled through HTTP by AcpConverter: the socket to the
 * ACP host of the session's address (host:port). Each POST carries the
 * frames that the client sends, which go on to the host; its answer carries
 * the next frame of the host, followed by true when another one comes in
 * the same answer, or false when the client must post again to read on.
 * The session id is the one that the host gives in its frames.
 */
class AcpSession {
  Socket socket;
  DataInputStream inp;
  DataOutputStream out;
  String addr;
  String remote;
  String sid;
  int logLevel;
  ServletContext context;
  volatile long lastUse;
  volatile boolean finished = false;

  /**
   * Opens the socket to the host and reads its sign on.
   */
  AcpSession(String addr, String contentType, String remoteAddr, ServletContext ctx, int logLevel)
    throws IOException {
    this.addr = addr;
    this.remote = remoteAddr;
    this.context = ctx;
    this.logLevel = logLevel;
    int colon = addr.lastIndexOf(':');
    if (colon < 0)
      throw new IOException("Bad address:" + addr);
    socket = new Socket(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)));
    inp = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    byte[] sign = new byte[6];
    inp.readFully(sign);
    lastUse = System.currentTimeMillis();
  }

  /**
   * Passes the frames of the request to the host and answers with those of
   * the host.
   * @return the session id, once the host has given it
   */
  synchronized String execute(DataInputStream in, HttpServletRequest request,
                              HttpServletResponse response, ServletContext ctx) throws IOException {
    lastUse = System.currentTimeMillis();
    AcpFrame toHost = new AcpFrame(socket, in, out);
    toHost.serverSide = true;
    while (true) {
      try {
        toHost.read();
      } catch (EOFException x) {
        break;
      }
      toHost.write(toHost.getFrame(), toHost.getFrameLen());
    }
    toHost.flush();

    response.setContentType("application/octet-stream");
    DataOutputStream rout = new DataOutputStream(response.getOutputStream());
    AcpFrame fromHost = new AcpFrame(socket, inp, rout);
    fromHost.serverSide = true;
    try {
      fromHost.read();
    } catch (IOException x) {
      abortSession("host lost", x);
      throw x;
    }
    if (sid == null)
      sid = fromHost.getSessionID();
    fromHost.write(fromHost.getFrame(), fromHost.getFrameLen());
    fromHost.write(false);
    // AcpConverter flushes the answer once it holds the session under its id
    return sid;
  }

  boolean isFinished() {
    return finished;
  }

  /**
   * @return true when the session was not used for the persistence time of
   * AcpConverter
   */
  boolean isExpired() {
    return System.currentTimeMillis() - lastUse > AcpConverter.persistence;
  }

  /**
   * Closes the socket to the host.
   */
  void abortSession(String message, Throwable cause) {
    finished = true;
    logEvent("abort " + message, cause);
    try {
      socket.close();
    } catch (IOException x) {
    }
  }

  void logEvent(String event, Throwable cause) {
    String msg = "AcpSession " + sid + " (" + remote + " -> " + addr + "): " + event;
    if (context == null)
      return;
    if (cause != null)
      context.log(msg, cause);
    else
      context.log(msg);
  }
}

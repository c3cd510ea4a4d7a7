package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Stand-in for the host systems of the Terminal and Printer connectors (an
 * IBM mainframe over TN3270, a VT host over telnet), which are outside the
 * product. One loopback server: it asks the terminal type (telnet option
 * TERMINAL-TYPE) and, for an IBM-3278, negotiates EOR and BINARY and serves
 * three screens in the 3270 data stream: a sign-on screen (USER field), a
 * menu (OPTION field) and, for option 1, a data screen; Enter moves on, PF3
 * goes back to the sign-on. An IBM-3287 printer receives one print. Any
 * other type gets the same screens in VT sequences, a line of input each.
 * <pre>java host.TerminalHost [port]</pre>
 */
public class TerminalHost extends LoopbackHost
{
  static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
  static final int TTYPE = 24, OPT_EOR = 25, BINARY = 0;
  static final Charset EBCDIC = Charset.forName("IBM037");
  static final String[] ITEMS = { "1 ACCOUNTS", "2 ORDERS" };
  static final String[] ACCOUNTS = { "ACC-001  DUPONT     1250.00", "ACC-002  MARTIN      310.50" };

  public TerminalHost(int port) throws IOException
  {
    super(port);
  }

  protected void serve(Socket c) throws IOException
  {
    new Session(c.getInputStream(), c.getOutputStream()).serve();
  }

  public static void main(String[] args) throws Exception
  {
    TerminalHost host = new TerminalHost(args.length > 0 ? Integer.parseInt(args[0]) : 23130);
    System.err.println("TerminalHost listening on port " + host.getPort());
    host.run();
  }

  /** one terminal session */
  static class Session
  {
    InputStream in;
    OutputStream out;
    String type = "";
    String user = "";

    Session(InputStream in, OutputStream out)
    {
      this.in = in;
      this.out = out;
    }

    void send(int... b) throws IOException
    {
      for (int i = 0; i < b.length; i++) out.write(b[i]);
      out.flush();
    }

    /** reads up to IAC EOR (3270) or a carriage return (VT); answers the telnet commands it meets */
    byte[] read(boolean record) throws IOException
    {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      while (true) {
        int b = in.read();
        if (b < 0) return null;
        if (b != IAC) {
          if (!record && (b == '\r' || b == '\n')) {
            if (b == '\n' && data.size() == 0) continue;
            return data.toByteArray();
          }
          data.write(b);
          continue;
        }
        int c = in.read();
        if (c == IAC) data.write(IAC);
        else if (c == EOR) return data.toByteArray();
        else if (c == WILL || c == WONT || c == DO || c == DONT) in.read();
        else if (c == SB) {
          ByteArrayOutputStream sb = new ByteArrayOutputStream();
          for (int p = in.read(), q; p >= 0; p = q) {
            q = in.read();
            if (p == IAC && q == SE) break;
            sb.write(p);
          }
          byte[] t = sb.toByteArray();
          if (t.length > 2 && t[0] == TTYPE && t[1] == 0) {
            type = new String(t, 2, t.length - 2, "ISO-8859-1");
            return data.toByteArray();
          }
        }
      }
    }

    void serve() throws IOException
    {
      send(IAC, DO, TTYPE, IAC, SB, TTYPE, 1, IAC, SE);
      while (type.length() == 0) {
        if (read(true) == null) return;
      }
      if (type.startsWith("IBM-3287")) {
        send(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0xF1);
        p.write(0xC3);
        p.write(text("INVOICE 42"));
        p.write(0x15);
        p.write(text("TOTAL 1250.00"));
        p.write(0x15);
        p.write(0x19);
        record(p.toByteArray());
        while (read(true) != null);
      } else if (type.startsWith("IBM-3278")) {
        send(IAC, DO, OPT_EOR, IAC, WILL, OPT_EOR, IAC, DO, BINARY, IAC, WILL, BINARY);
        int screen = 0;
        String message = "";
        while (true) {
          record(screen3270(screen, message));
          byte[] r = read(true);
          while (r != null && r.length == 0) r = read(true);
          if (r == null) return;
          String[] input = fields3270(r);
          int aid = r[0] & 0xFF;
          message = "";
          if (aid == 0xF3) screen = 0;
          else if (screen == 0 && input[0].trim().length() > 0) {
            user = input[0].trim();
            screen = 1;
          } else if (screen == 0) message = "USER REQUIRED";
          else if (screen == 1 && "1".equals(input[0].trim())) screen = 2;
          else if (screen == 1) message = "UNKNOWN OPTION";
        }
      } else {
        int screen = 0;
        String message = "";
        while (true) {
          out.write(screenVt(screen, message).getBytes("ISO-8859-1"));
          out.flush();
          byte[] r = read(false);
          while (r != null && r.length == 0 && screen == 0) r = read(false);
          if (r == null) return;
          String input = new String(r, "ISO-8859-1").trim();
          message = "";
          if (screen == 0 && input.length() > 0) {
            user = input;
            screen = 1;
          } else if (screen == 0) message = "USER REQUIRED";
          else if (screen == 1 && "1".equals(input)) screen = 2;
          else if (screen == 1) message = "UNKNOWN OPTION";
          else screen = 1;
        }
      }
    }

    void record(byte[] b) throws IOException
    {
      for (int i = 0; i < b.length; i++) {
        out.write(b[i]);
        if ((b[i] & 0xFF) == IAC) out.write(IAC);
      }
      send(IAC, EOR);
    }

    static byte[] text(String s)
    {
      return s.getBytes(EBCDIC);
    }

    /** the two bytes of a 12-bit 3270 buffer address */
    static byte[] address(int pos)
    {
      return new byte[] { (byte)code(pos >> 6), (byte)code(pos & 63) };
    }

    /** the 3270 graphic code of a six-bit value */
    static int code(int v)
    {
      int[] t = { 0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F };
      return t[v & 63];
    }

    /** a protected field of text at a line and column, then an input field of the given length if any */
    static void field(ByteArrayOutputStream b, int line, int col, String label, int input) throws IOException
    {
      b.write(0x11);
      b.write(address(line * 80 + col));
      b.write(0x1D);
      b.write(0xF0);
      b.write(text(label));
      if (input > 0) {
        b.write(0x1D);
        b.write(0x40);
        b.write(0x13); // insert cursor
        for (int i = 0; i < input; i++) b.write(0x40);
        b.write(0x1D);
        b.write(0xF0);
      }
    }

    byte[] screen3270(int screen, String message) throws IOException
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(0xF5); // erase/write
      b.write(0xC3); // keyboard restore, reset MDT
      if (screen == 0) {
        field(b, 0, 0, "ZENVIZO HOST - SIGN ON", 0);
        field(b, 2, 0, "USER:", 8);
      } else if (screen == 1) {
        field(b, 0, 0, "MENU - USER " + user, 0);
        for (int i = 0; i < ITEMS.length; i++) field(b, 2 + i, 2, ITEMS[i], 0);
        field(b, 5, 0, "OPTION:", 1);
      } else {
        field(b, 0, 0, "ACCOUNTS - USER " + user, 0);
        for (int i = 0; i < ACCOUNTS.length; i++) field(b, 2 + i, 0, ACCOUNTS[i], 0);
        field(b, 22, 0, "PF3=SIGN OFF", 0);
      }
      field(b, 23, 0, message.length() > 0 ? message : " ", 0);
      return b.toByteArray();
    }

    /** the modified fields of a 3270 input record: AID, cursor, then SBA and data for each */
    static String[] fields3270(byte[] r)
    {
      java.util.List l = new java.util.ArrayList();
      for (int i = 3; i < r.length; i++) {
        if (r[i] != 0x11 || i + 2 >= r.length) continue;
        int start = i + 3, end = start;
        while (end < r.length && r[end] != 0x11) end++;
        l.add(new String(r, start, end - start, EBCDIC));
        i = end - 1;
      }
      if (l.isEmpty()) l.add("");
      return (String[])l.toArray(new String[l.size()]);
    }

    String screenVt(int screen, String message)
    {
      StringBuffer sb = new StringBuffer("\033[2J\033[H");
      if (screen == 0) sb.append("ZENVIZO HOST - SIGN ON\r\n\r\n");
      else if (screen == 1) {
        sb.append("MENU - USER ").append(user).append("\r\n\r\n");
        for (int i = 0; i < ITEMS.length; i++) sb.append("  ").append(ITEMS[i]).append("\r\n");
      } else {
        sb.append("ACCOUNTS - USER ").append(user).append("\r\n\r\n");
        for (int i = 0; i < ACCOUNTS.length; i++) sb.append(ACCOUNTS[i]).append("\r\n");
      }
      if (message.length() > 0) sb.append("\033[24;1H").append(message);
      sb.append("\033[").append(screen == 2 ? 23 : 3 + (screen == 1 ? ITEMS.length + 1 : 0)).append(";1H");
      sb.append(screen == 0 ? "USER: " : screen == 1 ? "OPTION: " : "PRESS ENTER");
      return sb.toString();
    }
  }
}

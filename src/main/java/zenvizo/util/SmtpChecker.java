/*
 * Probes an SMTP server to see whether it would accept a recipient, without sending any mail.
 * checkAddress splits the address at '@' and connects straight to the host named after it. It then
 * walks the greeting, HELO, MAIL FROM and RCPT TO exchange, checking each reply's code prefix. Any
 * other reply or any exception yields false, and the socket is closed in the finally block. main
 * only connects to a host and prints the first greeting line.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SmtpChecker {

    /**
     * argv[0] is the host and optional argv[1] the port, 25 by default; one line is read with a
     * five-second read timeout.
     */
    public static final
    void main(String[] argv) throws Exception {
        int port = 25;
        if (argv.length > 1) {
            port = Integer.parseInt(argv[1]);
        }
        InetAddress addr = InetAddress.getByName(argv[0]);
        System.err.println("addr=" + addr);
        Socket socket = new Socket(addr, port);
        socket.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String s = in.readLine();
        System.err.println("read [" + s + "]");
        socket.close();
    }

    public static
    boolean checkAddress(String mailToCheck, String mailFrom, int port) {
        Socket socket = null;
        try {
            String localHost; // from
            String toHost;
            String userTo;
            String user;
            // Both the local part and the host must be non-empty after trimming, so "bob@" or
            // "@host" returns false before any connection.
            int aPos = mailToCheck.indexOf('@');
            if (aPos == -1) return false;
            user = mailToCheck.substring(0, aPos).trim();
            userTo = user;
            toHost = mailToCheck.substring(aPos + 1).trim();
            if (user.length() == 0 || toHost.length() == 0) return false;
            aPos = mailFrom.indexOf('@');
            // fails when mailFrom has no '@'
            mailFrom.substring(0, aPos).trim();
            // The sender's domain is what the client names itself in HELO.
            localHost = mailFrom.substring(aPos + 1).trim();
            InetAddress addr = InetAddress.getByName(toHost);
            socket = new Socket(addr, port);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String s = in.readLine();
            // A null line means the server closed the connection before greeting; only a 220
            // greeting goes on.
            if (s == null || !s.startsWith("220")) return false;
            out.print("HELO " + localHost + "\r\n");
            out.flush();
            s = in.readLine();
            if (!s.startsWith("250")) return false;
            out.print("MAIL FROM:<" + mailFrom + ">\r\n");
            out.flush();
            s = in.readLine();
            if (!s.startsWith("250")) return false;
            out.print("RCPT TO:<" + userTo + ">\r\n");
            out.flush();
            s = in.readLine();
            if (!s.startsWith("25")) {
                out.print("RCPT TO:<" + mailToCheck + ">\r\n");
                out.flush();
                s = in.readLine();
                if (!s.startsWith("25")) return false;
            }
            return true;
        } catch (UnknownHostException e) {
            System.err.println(e.toString());
            return false;
        } catch (IOException e) {
            System.err.println(e.toString());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Errors on close are ignored, so the verdict already returned stands.
            if (socket != null) try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}

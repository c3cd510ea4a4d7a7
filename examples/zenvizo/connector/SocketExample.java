package zenvizo.connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.resource.cci.Connection;


/**
 * Example: the Socket connector sends a record to a TCP peer and reads its
 * reply, the example playing the container's part.
 * The factory asks the licence server for each managed connection; the
 * example begins behind that check, on the managed connection itself.
 * Without host and port, the peer is a loopback server started here, which
 * answers each message upper-cased.
 * <pre>SocketExample text [host port]</pre>
 */
public class SocketExample
{
	public static void main(String[] args) throws Exception
	{
		String host = "127.0.0.1";
		int port;
		if(args.length > 2) {
			host = args[1];
			port = Integer.parseInt(args[2]);
		} else {
			final ServerSocket peer = new ServerSocket(0);
			port = peer.getLocalPort();
			Thread t = new Thread() {
				public void run() {
					try {
						Socket s = peer.accept();
						InputStream in = s.getInputStream();
						OutputStream out = s.getOutputStream();
						byte[] b = new byte[1024];
						for(int n; (n = in.read(b)) > 0;) {
							out.write(new String(b, 0, n).toUpperCase().getBytes());
						}
					} catch(Exception x) {}
				}
			};
			t.setDaemon(true);
			t.start();
		}
		SocketManagedConnectionFactory mcf = new SocketManagedConnectionFactory();
		mcf.setConnectionURL("tcp://" + host + ":" + port + "/");
		mcf.setRepository("repository");
		mcf.createConnectionFactory();
		Connection con = ManagedConnections.behindTheCheck(mcf, new SocketManagedConnection());
		String reply = ManagedConnections.sendReceive(con, args.length > 0 ? args[0] : "hello");
		System.out.println(reply != null ? "reply: " + reply : "no reply");
		con.close();
	}
}

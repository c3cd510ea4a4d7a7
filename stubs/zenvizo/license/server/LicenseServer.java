/*
 * Stand-in for the Zenvizo licence server, which is outside this product and
 * cannot be had here. It speaks the HTTP protocol of
 * zenvizo.license.client.LicenseClientImpl and refuses every request, always:
 * no licence is ever granted by it.
 */
package zenvizo.license.server;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class LicenseServer
{
  /**
   * starts the stand-in on a loopback port (0 for any free one)
   * @return the server, its port in getAddress()
   */
  public static HttpServer start(int port) throws java.io.IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      byte[] body = "license-refused".getBytes("UTF-8");
      exchange.sendResponseHeaders(403, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("licence server stand-in (refuses every request) on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }
}

package zenvizo.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the ACP host of the Acp connector (the product's server or an
 * APILINK server, outside this tree). A loopback server that signs on as
 * "JBP20", reads each service call and answers it with the description of one
 * column ("reply", with the session id), one row (the service name and its
 * arguments, upper-cased) and the end of the service. It frames the records
 * with the connector's own codec.
 * <pre>java zenvizo.connector.AcpHost [port]</pre>
 */
public class AcpHost extends host.LoopbackHost
{
  public AcpHost(int port) throws IOException
  {
    super(port);
  }

  protected void serve(Socket c) throws IOException
  {
    serve(new DataInputStream(new BufferedInputStream(c.getInputStream())),
      new DataOutputStream(new BufferedOutputStream(c.getOutputStream())));
  }

  static void frame(DataOutputStream out, int type, int units, byte[] content) throws IOException
  {
    out.writeInt(content.length);
    out.writeShort(units);
    out.writeShort(type);
    out.writeShort(0);
    out.writeShort(0);
    out.write(content);
    out.flush();
  }

  /** an item: its size, its type, its bytes padded to an even size */
  static void item(DataOutputStream out, int type, String value) throws IOException
  {
    int l = value.length(), pad = l % 2 == 0 ? 2 : 1;
    out.writeShort(l + pad);
    out.writeShort(pad == 2 ? type | 0x200 : type);
    out.write(value.getBytes("ISO-8859-1"));
    out.write(new byte[pad]);
  }

  static int sessions = 0;

  static void serve(DataInputStream in, DataOutputStream out) throws IOException
  {
    String session;
    synchronized (AcpHost.class) {
      session = String.format("%016x", ++sessions);
    }
    out.write("JBP20\u007F".getBytes("ISO-8859-1"));
    out.flush();
    while (true) {
      AcpIndexedRecord call = new AcpIndexedRecord();
      call.readHeader(in);
      call.readContent(in, 0);
      if (call.getType() != 10 && call.getType() != 11)
        continue;
      // the call holds 18 fixed fields (FLD_SERVICE is the 7th), then the arguments
      StringBuffer sb = new StringBuffer().append(call.get(6)).append('(');
      for (int i = 18; i < call.size(); i++)
        sb.append(i == 18 ? "" : ", ").append(call.get(i));
      sb.append(')');
      AcpMetaData md = new AcpMetaData();
      md.setAcpDataDescription(0, "reply", "java.lang.String", 0, null);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      md.write(d);
      item(d, 83, session); // the session id ('S')
      frame(out, 2, md.getUnits() + 1, b.toByteArray());
      AcpIndexedRecord row = new AcpIndexedRecord();
      row.setMetaData(md);
      row.add(sb.toString().toUpperCase());
      b = new ByteArrayOutputStream();
      row.write(new DataOutputStream(b));
      frame(out, 3, row.units, b.toByteArray());
      AcpIndexedRecord end = new AcpIndexedRecord();
      end.add(new Integer(0));
      b = new ByteArrayOutputStream();
      end.write(new DataOutputStream(b));
      frame(out, 5, end.units, b.toByteArray());
    }
  }

  public static void main(String[] args) throws Exception
  {
    AcpHost host = new AcpHost(args.length > 0 ? Integer.parseInt(args[0]) : 23140);
    System.err.println("AcpHost listening on port " + host.getPort());
    host.run();
  }
}

package zenvizo.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.resource.cci.ConnectionFactory;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;

import zenvizo.server.NameBind;
import zenvizo.web2host.TerminalGWEJB;

/**
 * Stand-in for the ACP host of the Acp connector (the product's server or an
 * APILINK server, outside this tree). A loopback server that signs on as
 * "JBP20", reads each service call and answers it with the description of one
 * column ("reply", with the session id), one row (the service name and its
 * arguments, upper-cased) and the end of the service. It frames the records
 * with the connector's own codec.
 * It also plays the server's ACP gateway for the service eam_access, the
 * terminal gateway: a call of the service creates a web2host.TerminalGWEJB
 * in a naming context that holds its Terminal connector at
 * java:comp/env/eis/connector; the call and each message sent to the
 * service then are handed to the bean, and its data are framed back (its
 * error code and message as an error), asking the next message until the
 * bean ends the service.
 * <pre>java zenvizo.connector.AcpHost [port [connectionURL screenType]]</pre>
 * (the Terminal connector of the gateway, for instance
 * tn3270://127.0.0.1:23130/ IBM-3278-2).
 */
public class AcpHost extends host.LoopbackHost
{
  /** the Terminal connector of the gateway beans, null without one */
  ConnectionFactory terminal;

  public AcpHost(int port) throws IOException
  {
    super(port);
  }

  public AcpHost(int port, final ConnectionFactory terminal) throws IOException
  {
    super(port);
    this.terminal = terminal;
    if (terminal == null)
      return;
    // the reference that the connector container sets, by which a lookup gives the factory
    Reference ref = new Reference(ConnectionFactory.class.getName(), Binding.class.getName(), null);
    ref.add(new RefAddr("connection-factory") {
      public Object getContent() {
        return terminal;
      }
    });
    ((javax.resource.Referenceable) terminal).setReference(ref);
  }

  /** the object factory of the connector's reference */
  public static class Binding implements ObjectFactory
  {
    public Object getObjectInstance(Object ref, Name name, Context ctx, Hashtable env)
    {
      return ((Reference) ref).get("connection-factory").getContent();
    }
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

  void serve(DataInputStream in, DataOutputStream out) throws IOException
  {
    String session;
    synchronized (AcpHost.class) {
      session = String.format("%016x", ++sessions);
    }
    out.write("JBP20\u007F".getBytes("ISO-8859-1"));
    out.flush();
    TerminalGWEJB gateway = null;
    Properties state = null;
    try {
      while (true) {
        AcpIndexedRecord call = new AcpIndexedRecord();
        call.readHeader(in);
        call.readContent(in, 0);
        boolean called = call.getType() == 10 || call.getType() == 11;
        if (called && "eam_access".equals(call.get(6)) || !called && call.getType() == 1 && gateway != null) {
          List data;
          try {
            if (called) {
              if (gateway != null)
                gateway.ejbRemove();
              gateway = null;
              state = null;
              gateway = createGateway(call);
            }
            gateway.execute(new ArrayList(call.subList(called ? 18 : 0, call.size())), state);
            state = gateway.getState();
            gateway.execute();
            data = gateway.getData();
          } catch (Exception x) { // the server's gateway answers a failing bean with a service error
            data = new ArrayList();
            data.add("-51");
            data.add(x.getMessage());
          }
          if (!answer(out, data, session) && gateway != null) {
            gateway.ejbRemove();
            gateway = null;
          }
          continue;
        }
        if (!called)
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
    } finally {
      if (gateway != null)
        gateway.ejbRemove();
    }
  }

  /** the gateway bean of an ACP session, created in a naming context of its session's thread */
  TerminalGWEJB createGateway(AcpIndexedRecord call) throws Exception
  {
    Context root = new NamingContext(new Hashtable(), "eam_access");
    if (terminal != null)
      NameBind.addBinding(root, "comp/env/eis/connector", terminal);
    System.setProperty("java.naming.factory.initial", "zenvizo.util.ZenvizoContextFactory");
    System.setProperty("java.naming.factory.url.pkgs", "org.apache.naming");
    ContextBindings.bindContext(Thread.currentThread(), root);
    ContextBindings.bindThread(Thread.currentThread());
    TerminalGWEJB gateway = new TerminalGWEJB();
    gateway.ejbCreate();
    gateway.setCallParameters((String) call.get(4), (String) call.get(5), null, (String) call.get(2), null);
    return gateway;
  }

  /**
   * Frames the data of the bean (with the session id) and asks the next
   * message of the service; or frames the error code and message, or the
   * end alone, which end the service.
   * @return false when the service ended
   */
  static boolean answer(DataOutputStream out, List data, String session) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    item(d, 83, session);
    for (int i = 0; i < data.size(); i++) {
      Object v = data.get(i);
      if (data.size() <= 2 && i == 0)
        v = Integer.valueOf((String) v);
      if (v == null) { // a null item
        d.writeShort(2);
        d.writeShort(67 | 0x300);
        d.writeShort(0);
      } else {
        item(d, v instanceof Integer ? 73 : 67, v.toString());
      }
    }
    if (data.size() > 2) { // the data, the service waiting for the next message
      frame(out, 0x103, data.size() + 1, b.toByteArray());
      return true;
    }
    frame(out, data.size() == 2 ? 12 : 5, data.size() + 1, b.toByteArray());
    return false;
  }

  public static void main(String[] args) throws Exception
  {
    ConnectionFactory terminal = null;
    if (args.length > 2) {
      TerminalManagedConnectionFactory mcf = new TerminalManagedConnectionFactory();
      mcf.setConnectionURL(args[1]);
      mcf.setScreenType(args[2]);
      terminal = (ConnectionFactory) mcf.createConnectionFactory();
    }
    AcpHost host = new AcpHost(args.length > 0 ? Integer.parseInt(args[0]) : 23140, terminal);
    System.err.println("AcpHost listening on port " + host.getPort());
    host.run();
  }
}

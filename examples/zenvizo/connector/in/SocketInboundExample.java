package zenvizo.connector.in;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.Timer;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;

import zenvizo.connector.cci.RequestReply;

/**
 * Example: the Socket inbound connector hands each message of a client to the
 * endpoint's onRequest, and sends back its reply (here the request, counted).
 * The example plays the container: a BootstrapContext with a WorkManager that
 * runs each work on a thread, and a MessageEndpointFactory.
 * Each client connection asks the licence server; the example begins behind
 * that check, on a processor of the listener that holds its licence.
 * <pre>SocketInboundExample port text</pre>
 */
public class SocketInboundExample
{
	public static class Endpoint implements MessageEndpoint, RequestReply
	{
		public void beforeDelivery(Method m) {}
		public void afterDelivery() {}
		public void release() {}
		public Object onRequest(Object request)
		{
			return request.toString().trim().length() + " characters: " + request;
		}
	}

	public static class Container implements BootstrapContext, WorkManager, MessageEndpointFactory
	{
		public WorkManager getWorkManager() { return this; }
		public XATerminator getXATerminator() { return null; }
		public Timer createTimer() { return new Timer(true); }
		public void doWork(Work w) { w.run(); }
		public void doWork(Work w, long t, ExecutionContext c, WorkListener l) { w.run(); }
		public long startWork(Work w) { scheduleWork(w); return 0; }
		public long startWork(Work w, long t, ExecutionContext c, WorkListener l) { scheduleWork(w); return 0; }
		public void scheduleWork(Work w, long t, ExecutionContext c, WorkListener l) { scheduleWork(w); }
		public void scheduleWork(Work w)
		{
			Thread t = new Thread(w);
			t.setDaemon(true);
			t.start();
		}
		public MessageEndpoint createEndpoint(XAResource x) { return new Endpoint(); }
		public boolean isDeliveryTransacted(Method m) { return false; }
	}

	public static void main(String[] args) throws Exception
	{
		Container container = new Container();
		SocketResourceAdapter ra = new SocketResourceAdapter();
		ra.start(container);
		SocketActivationSpec spec = new SocketActivationSpec();
		spec.setPortNumber(args[0]);
		spec.setReadyCondition("end=&#10;");
		SocketListener listener = new SocketListener(ra, container, spec);

		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		Socket client = new Socket("127.0.0.1", server.socket().getLocalPort());
		SocketInboundProcessor processor = new SocketInboundProcessor(listener, server.accept(), container.createEndpoint(null), spec);
		processor.licenseString = "granted";
		container.scheduleWork(processor);

		client.getOutputStream().write((args[1] + "\n").getBytes());
		byte[] b = new byte[1024];
		int n = client.getInputStream().read(b);
		System.out.print("reply: " + new String(b, 0, Math.max(n, 0)));
		client.close();
		listener.release();
		ra.stop();
	}
}

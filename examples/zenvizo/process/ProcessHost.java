package zenvizo.process;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.naming.ContextBindings;

import zenvizo.convert.XMLJava;
import zenvizo.record.DataEngineImpl;
import zenvizo.server.NameBind;
import zenvizo.server.TimerServiceImpl;
import zenvizo.server.concurrency.LockFactory;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.log.DelegateLog;
import zenvizo.sql.StandaloneContext;
import zenvizo.util.FileContent;

/**
 * Example: the J2EE server's part for the process EJB that ProcessGenerator
 * wrote for bpm/order.xml, and no more. The bean finds in java:comp/env the
 * process database (jdbc/bpm, conf/bpm.xml), the data engine on the sample
 * repository (services/dataEngine, conf/repository.xml), its name
 * (zenvizo/jndiName), the server's locks (services/lockFactory), the
 * process runtime (services/processRuntime) and a user log record
 * (services/logRecord, written on the standard error); its session
 * context gives the caller and the timer service; its traces go to
 * ${zenvizo.base}/logs. The example loads the generated classes (and the
 * correlation transformer of the process that TransformerGenerator wrote in
 * mapper/), creates the bean and runs three orders: one approved, one
 * refused, one whose alarm fires (the example calls ejbTimeout as the
 * container does when the timer expires). With a port, it then exports the
 * bean's home and remote in an RMI registry, as the server does, for
 * zenvizo.process.Replay, and waits.
 * <pre>ProcessHost base [port]</pre>
 * for instance bpm 1099, after ProcessGenerator bpm/order.xml bpm.
 */
public class ProcessHost
{
	/**
	 * The EJB timer service: it keeps the timers that the bean creates; the
	 * container fires one by calling the bean's ejbTimeout.
	 */
	public static class Timers extends TimerServiceImpl
	{
		List timers = new ArrayList();

		public synchronized Timer createTimer(Date expiration, long interval, Serializable info)
		{
			Timer t = new ExampleTimer(this, expiration, interval, info);
			timers.add(t);
			return t;
		}

		public Timer createTimer(long duration, Serializable info)
		{
			return createTimer(new Date(System.currentTimeMillis() + duration), 0, info);
		}

		public Timer createTimer(long duration, long interval, Serializable info)
		{
			return createTimer(new Date(System.currentTimeMillis() + duration), interval, info);
		}

		public Timer createTimer(Date expiration, Serializable info)
		{
			return createTimer(expiration, 0, info);
		}

		public Timer createTimer(String cronExpression, Serializable info)
		{
			throw new UnsupportedOperationException("this example schedules no process start");
		}

		public synchronized Collection getTimers()
		{
			return new ArrayList(timers);
		}
	}

	static class ExampleTimer implements Timer
	{
		Timers service;
		Date next;
		long interval;
		Serializable info;

		ExampleTimer(Timers service, Date next, long interval, Serializable info)
		{
			this.service = service;
			this.next = next;
			this.interval = interval;
			this.info = info;
		}

		public void cancel()
		{
			synchronized(service) {
				service.timers.remove(this);
			}
		}

		public long getTimeRemaining()
		{
			return next.getTime() - System.currentTimeMillis();
		}

		public Date getNextTimeout()
		{
			return next;
		}

		public Serializable getInfo()
		{
			return info;
		}

		public TimerHandle getHandle()
		{
			throw new IllegalStateException("no persistent timers in this example");
		}
	}

	/**
	 * @return the session context of the bean: its caller and the timer
	 * service; the container allows nothing else here
	 */
	static SessionContext context(final Principal caller, final Timers timers)
	{
		return (SessionContext) Proxy.newProxyInstance(ProcessHost.class.getClassLoader(),
			new Class[] {SessionContext.class}, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					if(m.getName().equals("getCallerPrincipal"))
						return caller;
					if(m.getName().equals("getTimerService"))
						return timers;
					throw new IllegalStateException(m.getName() + " is not allowed to the bean here");
				}
			});
	}

	Object bean;
	Timers timers = new Timers();
	ClassLoader loader;

	/**
	 * Binds the naming context of the bean to the current thread, loads its
	 * classes from base/order/orderBpEjb (and mapper/), creates it.
	 */
	public ProcessHost(File base) throws Exception
	{
		new File(base, "logs").mkdirs();
		System.setProperty("zenvizo.base", base.getPath());
		DataEngineImpl dataEngine = new DataEngineImpl(DataEngineImpl.createConnection("conf/repository.xml"), false);
		XMLJava conv = new XMLJava();
		conv.setFormat("package.1=zenvizo.server.deploy.runtime");
		JdbcResource bpm = (JdbcResource) conv.convert(FileContent.getContent("conf/bpm.xml"));
		DataSource ds = (DataSource) StandaloneContext.prepareEnv(bpm, (String) null, new Properties());
		Context env = (Context) new InitialContext().lookup("java:comp/env");
		NameBind.addBinding(env, "jdbc/bpm", ds);
		NameBind.addBinding(env, "services/dataEngine", dataEngine);
		NameBind.addBinding(env, "zenvizo/jndiName", "order");
		NameBind.addBinding(env, "services/lockFactory", new LockFactory());
		NameBind.addBinding(env, "services/processRuntime", DelegateProc.createProcessRuntime());
		NameBind.addBinding(env, "services/logRecord", DelegateLog.createUserLogRecord("user", "order"));
		loader = new URLClassLoader(new URL[] {
			new File(base, "order/orderBpEjb").toURI().toURL(), new File("mapper").toURI().toURL()},
			ProcessHost.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		bean = createBean();
	}

	/** a new instance of the bean, given its session context and created */
	Object createBean() throws Exception
	{
		Object bean = loader.loadClass("order.Order").newInstance();
		final String user = System.getProperty("user.name");
		((SessionBean) bean).setSessionContext(context(new Principal() {
			public String getName() {
				return user;
			}
		}, timers));
		bean.getClass().getMethod("ejbCreate").invoke(bean);
		return bean;
	}

	/** calls a method of the bean with text arguments */
	Object call(String method, Object... args) throws Exception
	{
		Class[] types = new Class[args.length];
		for(int i = 0; i < args.length; i++)
			types[i] = String.class;
		try {
			return bean.getClass().getMethod(method, types).invoke(bean, args);
		} catch(InvocationTargetException x) {
			throw (Exception) x.getCause();
		}
	}

	/** fires the timer of the last session, as the container does when it expires */
	void fireAlarm() throws Exception
	{
		Timer timer = (Timer) timers.timers.get(timers.timers.size() - 1);
		System.out.println("  alarm of session " + timer.getInfo() + " fires");
		bean.getClass().getMethod("ejbTimeout", Timer.class).invoke(bean, timer);
	}

	String session() throws Exception
	{
		return (String) call("getSessionId");
	}

	/**
	 * Exports the home of the bean in an RMI registry, under the name of the
	 * process: its create() exports the remote of a new bean instance, each
	 * remote call runs the bean's method of that name in the naming context
	 * of the bean, remove() unexports it.
	 */
	void export(int port) throws Exception
	{
		final Thread owner = Thread.currentThread();
		InvocationHandler home = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if(!m.getName().equals("create"))
					throw new RemoteException(m.getName() + " is not supported by this example");
				ContextBindings.bindThread(owner);
				Thread.currentThread().setContextClassLoader(loader);
				try {
					final Object instance = createBean();
					return UnicastRemoteObject.exportObject((Remote) Proxy.newProxyInstance(loader,
						new Class[] {loader.loadClass("order.OrderEjb")}, new InvocationHandler() {
							public Object invoke(Object remote, Method m, Object[] args) throws Throwable {
								if(m.getName().equals("remove") && args == null) {
									UnicastRemoteObject.unexportObject((Remote) remote, true);
									return null;
								}
								ContextBindings.bindThread(owner);
								Thread.currentThread().setContextClassLoader(loader);
								try {
									return instance.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(instance, args);
								} catch(InvocationTargetException x) {
									throw x.getCause();
								} finally {
									ContextBindings.unbindThread(owner);
								}
							}
						}), 0);
				} finally {
					ContextBindings.unbindThread(owner);
				}
			}
		};
		Remote stub = UnicastRemoteObject.exportObject((Remote) Proxy.newProxyInstance(loader,
			new Class[] {loader.loadClass("order.OrderHome")}, home), 0);
		LocateRegistry.createRegistry(port).rebind("order", stub);
		System.out.println("home of order at rmi://localhost:" + port + "/order");
	}

	public static void main(String[] args) throws Exception
	{
		ProcessHost host = new ProcessHost(new File(args[0]));
		System.out.println("submit A-100: " + host.call("submit", "A-100") + " (session " + host.session() + ")");
		host.call("approve", "A-100");
		System.out.println("approve A-100 (session " + host.session() + ")");
		System.out.println("submit B-200: " + host.call("submit", "B-200") + " (session " + host.session() + ")");
		host.call("refuse", "B-200");
		System.out.println("refuse B-200 (session " + host.session() + ")");
		System.out.println("submit C-300: " + host.call("submit", "C-300") + " (session " + host.session() + ")");
		host.fireAlarm();
		System.out.println("traces in " + new File(args[0], "logs"));
		if(args.length > 1)
			host.export(Integer.parseInt(args[1]));
		else
			System.exit(0);
	}
}

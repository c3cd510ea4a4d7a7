/*
 * Builds the deployment descriptors for a business-process enterprise application from a parsed
 * process model. It writes the standard ejb-jar.xml, MANIFEST.MF, application.xml, ra.xml and
 * webservices.xml files, plus server-specific runtime descriptors and a serialized copy of the
 * process. generate() drives the work, and generateEjbJar() runs first: its configureEjb() call
 * creates the message-driven beans and the single session bean. Both of those call populateRes()
 * once, which collects the resource, EJB and service references, manifest entries, outbound
 * connectors and referenced runtime EJB jars into shared instance lists. Later steps read those
 * lists, so the call order in generate() matters, and setType() must supply the process-type bit
 * mask first.
 */
package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.BiReporter;
import zenvizo.process.bpel.ConfigParameter;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.ReporterDefinition;
import zenvizo.server.deploy.ActivationConfig;
import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.server.deploy.Activationspec;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.AssemblyDescriptor;
import zenvizo.server.deploy.AuthenticationMechanism;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ConnectionDefinition;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EjbMethod;
import zenvizo.server.deploy.EjbRef;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.EnvEntry;
import zenvizo.server.deploy.Handler;
import zenvizo.server.deploy.InboundResourceadapter;
import zenvizo.server.deploy.MessageDriven;
import zenvizo.server.deploy.Messageadapter;
import zenvizo.server.deploy.Messagelistener;
import zenvizo.server.deploy.MethodPermission;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.OutboundResourceadapter;
import zenvizo.server.deploy.PortComponent;
import zenvizo.server.deploy.PortComponentRef;
import zenvizo.server.deploy.ResourceEnvRef;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.Resourceadapter;
import zenvizo.server.deploy.ServiceRef;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.WebserviceDescription;
import zenvizo.server.deploy.Webservices;
import zenvizo.server.deploy.runtime.BusinessProcess;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoEjbJar;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.MailConfig;
import zenvizo.server.deploy.runtime.OutboundConfigProperty;
import zenvizo.server.deploy.runtime.ResourcePrincipal;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtEjbRef;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.RtResourceEnvRef;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.RtServiceRef;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.JarUtility;

/**
 * Stateful generator: every configure step appends to instance lists and populateRes runs once, so
 * one instance serves a single generate() run for one process.
 */
@ClassVersion( date="30/05/2008", reason="Added support for JMS ports : MQSeries, ActiveMQ, Jeefs" )
public class DeploymentGenerator extends GeneratorBase {
	/**
	 * JavaXML format directive that puts the EJB 2.1 schema namespace, schema location and version
	 * attributes on the ejb-jar root element.
	 */
	static final String ejbJarSchema21 = "xsd=xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd\" version=\"2.1\"";
	/**
	 * JavaXML format directive giving the EJB 2.1 DOCTYPE public identifier written into
	 * ejb-jar.xml.
	 */
	static final String ejbJarDtd21 = "dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.1//EN\" \"http://java.sun.com/dtd/ejb-jar_2_1.dtd\"";
	/**
	 * JavaXML format directive giving the application 1.3 DOCTYPE written into application.xml.
	 */
	static final String appDtd13 = "dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\"";
	/**
	 * Bit mask of process kinds, as read in generateApplication: 1 asynchronous JMS, 2
	 * synchronous, 4 asynchronous inbound, 8 timer-triggered, 16 user interaction; bits can
	 * combine.
	 */
	int processType;

	/**
	 * Standard MessageDriven entries, one per JMS or inbound-connector port; rtMdbList holds the
	 * matching runtime entry at the same index.
	 */
	List mdbList = new ArrayList();
	List rtMdbList = new ArrayList();
	/**
	 * The only session bean of the jar; configureSession builds it on its first call and ignores
	 * later calls, and rtSessEjb is its runtime counterpart.
	 */
	Session sessEjb;
	/**
	 * Set only when the session bean is exposed through a websrv port; when non-null,
	 * generateApplication also writes webservices.xml.
	 */
	Webservices wsEjb;
	RtEjb rtSessEjb;
	List rtEjbList;
	/**
	 * Runtime ejb-jar entries read from referenced EJB modules, deduplicated by name and appended
	 * to the application runtime descriptor.
	 */
	List rtEjbJarList;
	/**
	 * Guard so populateRes collects only once, since both configureMdb and configureSession call
	 * it.
	 */
	boolean resOk;
	/**
	 * Reference lists shared by every bean: each standard list (resRef, resEnvRef, ejbRef, srvRef)
	 * has a runtime list filled alongside it, and each stays null until its first entry.
	 */
	List resRef, resEnvRef, ejbRef, rtResRef, rtResEnvRef, rtEjbRef, rtSrvRef,
			srvRef;
	/**
	 * Parallel lists filled by configureOutbound: the ra.xml connector and its runtime descriptor
	 * sit at the same index and are read together by generateOutbound.
	 */
	List raList, zenvizoRaList;
	List manifJar; // Manifest jar reference (with trailing slash or .jar)

	/**
	 * Paths and names such as ejbMetaPath, appMetaPath, appPath, appName and ejbName come from
	 * GeneratorBase.
	 */
	DeploymentGenerator(zenvizo.process.bpel.Process p, String path, String url) {
		super(p, path, url);
	}

	/**
	 * Must be called before generate(), since processType decides which beans, connectors and
	 * runtime flags are produced.
	 */
	void setType(int t) {
		processType = t;
	}

	/**
	 * generateEjbJar must run first because its configureEjb call fills the bean, reference and
	 * connector lists that generateOutbound and generateApplication read; inbound connectors are
	 * written only when bit 4 is set.
	 */
	void generate() throws Exception {
		generateEjbJar();
		if ((processType & 4) == 4)
			generateInbound();
		generateOutbound();
		generateApplication();
	}

	/**
	 * Writes ejb-jar.xml and MANIFEST.MF into ejbMetaPath, creating the directory first. The
	 * manifest is written after configureEjb so that manifJar already holds the libraries found by
	 * populateRes.
	 */
	void generateEjbJar() throws Exception {
		StringBuffer sb = new StringBuffer(ejbMetaPath);
		(new File(ejbMetaPath)).mkdirs();
		sb.append(File.separator).append("ejb-jar.xml");
		PrintWriter out = new PrintWriter(new FileWriter(sb.toString()));
		EjbJar jar = new EjbJar();
		// A process without a description gets a generated one naming the process.
		if (process.getDescription() == null) {
			StringBuffer descr = new StringBuffer("Process ejb-jar for ");
			descr.append(process.getName());
			jar.setDescription(descr.toString());
		} else
			jar.setDescription(process.getDescription());
		jar.setDisplayName(GenUtility.toJavaName(process.getName()) + "BpEjb");
		EnterpriseBeans beans = new EnterpriseBeans();
		jar.setEnterpriseBeans(beans);

		// Fills mdbList, sessEjb and the shared reference lists; everything set on the beans below
		// depends on it.
		configureEjb();
		if (mdbList.size() > 0)
			beans.setMessageDriven((MessageDriven[]) mdbList
					.toArray(new MessageDriven[0]));
		if (sessEjb != null) {
			Session[] ses = new Session[1];
			ses[0] = sessEjb;
			beans.setSession(ses);
		}

		AssemblyDescriptor assembly = new AssemblyDescriptor();
		jar.setAssemblyDescriptor(assembly);
		// One method entry per bean: the session bean, if any, plus each MDB.
		int mpsz = mdbList.size();
		if (sessEjb != null)
			mpsz++;

		// A single unchecked permission covers method "*" of every bean. The session bean takes
		// slot 0 and MDBs follow in list order, with idx tracking the MDB position; e.g. a session
		// bean and two MDBs give mpsz 3 with slots session, mdb 0, mdb 1.
		MethodPermission[] mp = new MethodPermission[1];
		mp[0] = new MethodPermission();
		mp[0].setUnchecked("");
		EjbMethod[] ejbmt = new EjbMethod[mpsz];
		int idx = 0;
		for (int i = 0; i < mpsz; i++) {
			ejbmt[i] = new EjbMethod();
			ejbmt[i].setMethodName("*");
			if (i == 0 && sessEjb != null)
				ejbmt[i].setEjbName(sessEjb.getEjbName());
			else {
				ejbmt[i].setEjbName(((MessageDriven) mdbList.get(idx))
						.getEjbName());
				idx++;
			}
		}
		mp[0].setMethod(ejbmt);
		assembly.setMethodPermission(mp);

		JavaXML jconv = new JavaXML("ejb-jar");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		// The map directive has EjbMethod objects written under the element name method.
		jconv.setFormat("map.ejb-method=method");
		jconv.setFormat(ejbJarDtd21);
		jconv.setFormat(ejbJarSchema21);
		String sxml = (String) jconv.convert(jar);
		out.println(sxml);
		out.close();

		// Reused from the ejb-jar path, so MANIFEST.MF lands in the same META-INF directory.
		sb = new StringBuffer(ejbMetaPath);
		sb.append(File.separator).append("MANIFEST.MF");
		out = new PrintWriter(new FileWriter(sb.toString()));
		out.println("Manifest-Version: 1.0");
		// Class-Path starts with classes/, then each .jar or .zip in the application lib
		// directory, then the manifJar entries; e.g. lib holding a.jar and manifJar holding
		// orders.jar and svc/ give "Class-Path: classes/ lib/a.jar orders.jar svc/".
		sb = new StringBuffer("Class-Path:");
		sb.append(" classes/");
		File libDir = new File(appPath + File.separator + "lib");
		if (libDir.exists()) {
			String[] jars = libDir.list();
			for (int i = 0; jars != null && i < jars.length; i++) {
				if (jars[i].endsWith(".jar") || jars[i].endsWith(".zip"))
					sb.append(" lib/").append(jars[i]);
			}
		}
		if (manifJar != null) {
			int sz = manifJar.size();
			for (int i = 0; i < sz; i++)
				sb.append(" ").append((String) manifJar.get(i));
		}
		out.println(sb.toString());
		out.close();
	}

	/**
	 * Writes one inbound resource adapter, ra.xml plus runtime descriptor, for each port of type
	 * "mdb", into a directory named after the port URI.
	 */
	void generateInbound() throws Exception {
		Port[] pt = process.getDefinitions().getPort();
		Port mdb = null;
		for (int i = 0; i < pt.length; i++) {
			if ("mdb".equals(pt[i].getType()))
				mdb = pt[i];
			else
				continue;
			StringBuffer sb = new StringBuffer(appPath);
			// The URI loses its first four characters and keeps only the part after the last slash
			// as directory and display name; e.g. "mdb:eis/orders" gives "orders".
			String uri = mdb.getUri();
			uri = uri.substring(4);
			int sep = uri.lastIndexOf("/");
			if (sep != -1)
				uri = uri.substring(sep + 1);
			sb.append(File.separatorChar).append(uri);
			sb.append(File.separatorChar).append("META-INF");
			String metaPath = sb.toString();
			(new File(metaPath)).mkdirs();
			Connector con = new Connector();
			if (mdb.getDescription() != null)
				con.setDescription(mdb.getDescription());
			else
				con.setDescription("Inbound connector for " + mdb.getName());
			con.setDisplayName(uri);
			con.setEisType("Zenvizo Socket Connector");
			con.setResourceadapterVersion("1.5");
			// Fixed socket adapter with one RequestReply listener and one outbound connection
			// definition; none of the port's properties are copied into it.
			Resourceadapter ra = new Resourceadapter();
			con.setResourceadapter(ra);
			ra.setResourceadapterClass("zenvizo.connector.in.SocketResourceAdapter");
			InboundResourceadapter in = new InboundResourceadapter();
			ra.setInboundResourceadapter(in);
			Messageadapter ma = new Messageadapter();
			in.setMessageadapter(ma);
			Messagelistener[] ml = new Messagelistener[1];
			ml[0] = new Messagelistener();
			ma.setMessagelistener(ml);
			ml[0].setMessagelistenerType("zenvizo.connector.cci.RequestReply");
			Activationspec as = new Activationspec();
			ml[0].setActivationspec(as);
			as.setActivationspecClass("zenvizo.connector.in.SocketActivationSpec");
			OutboundResourceadapter ob = new OutboundResourceadapter();
			ra.setOutboundResourceadapter(ob);
			ConnectionDefinition[] cd = new ConnectionDefinition[1];
			cd[0] = new ConnectionDefinition();
			cd[0]
					.setManagedconnectionfactoryClass("zenvizo.connector.SocketManagedConnectionFactory");
			cd[0]
					.setConnectionfactoryInterface("javax.resource.cci.ConnectionFactory");
			cd[0]
					.setConnectionfactoryImplClass("zenvizo.connector.SocketConnectionFactory");
			cd[0].setConnectionInterface("javax.resource.cci.Connection");
			cd[0].setConnectionImplClass("zenvizo.connector.SocketConnection");
			ob.setConnectionDefinition(cd);

			// sb still holds metaPath here, so ra.xml is written inside the META-INF directory
			// just created.
			sb.append(File.separator).append("ra.xml");
			PrintWriter out = new PrintWriter(
					new FileWriter(sb.toString()));
			JavaXML jconv = new JavaXML("connector");
			jconv.setFormat("class-comments=false");
			jconv.setFormat("allow-java-encodings=false");
			jconv
					.setFormat("xsd=xmlns=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"http://java.sun.com/xml/ns/j2ee\" xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5\"");
			String sxml = (String) jconv.convert(con);
			out.println(sxml);
			out.close();

			// The runtime entry binds the adapter with direction 1 under the whole URI remainder,
			// e.g. "eis/orders", while its name is the short directory name.
			ZenvizoRa jra = new ZenvizoRa();
			RtConnector[] rtarray = new RtConnector[1];
			RtConnector rt = new RtConnector();
			rtarray[0] = rt;
			jra.setRtConnector(rtarray);
			rt.setDirection(1);
			rt.setJndiName(mdb.getUri().substring(4));
			rt.setName(uri);

			// Restarts from metaPath because sb now ends with ra.xml.
			sb = new StringBuffer(metaPath);
			sb.append(File.separator).append("zenvizo-ra.xml");
			out = new PrintWriter(new FileWriter(sb.toString()));
			jconv = new JavaXML("zenvizo-ra");
			jconv.setFormat("class-comments=false");
			jconv.setFormat("allow-java-encodings=false");
			sxml = (String) jconv.convert(jra);
			out.println(sxml);
			out.close();
		} // for
	}

	/**
	 * Writes ra.xml and a runtime descriptor for each connector that configureOutbound queued
	 * during populateRes; returns at once when none were queued.
	 */
	void generateOutbound() throws Exception {
		if (raList == null)
			return;

		int sz = raList.size();
		for (int i = 0; i < sz; i++) {
			Connector con = (Connector) raList.get(i);
			ZenvizoRa jra = (ZenvizoRa) zenvizoRaList.get(i);
			// The directory is named after the runtime connector name, which configureOutbound
			// sets to the port name.
			StringBuffer sb = new StringBuffer(appPath);
			sb.append(File.separatorChar).append(
					jra.getRtConnector()[0].getName());
			sb.append(File.separatorChar).append("META-INF");
			String metaPath = sb.toString();
			(new File(metaPath)).mkdirs();
			sb.append(File.separator).append("ra.xml");
			PrintWriter out = new PrintWriter(
					new FileWriter(sb.toString()));
			JavaXML jconv = new JavaXML("connector");
			jconv.setFormat("class-comments=false");
			jconv.setFormat("allow-java-encodings=false");
			jconv
					.setFormat("xsd=xmlns=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"http://java.sun.com/xml/ns/j2ee\" xmlns:j2ee=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"1.5\"");
			String sxml = (String) jconv.convert(con);
			out.println(sxml);
			out.close();

			sb = new StringBuffer(metaPath);
			sb.append(File.separator).append("zenvizo-ra.xml");
			out = new PrintWriter(new FileWriter(sb.toString()));
			jconv = new JavaXML("zenvizo-ra");
			jconv.setFormat("class-comments=false");
			jconv.setFormat("allow-java-encodings=false");
			sxml = (String) jconv.convert(jra);
			out.println(sxml);
			out.close();
		} // for
	}

	/**
	 * Writes application.xml, the application runtime descriptor, the ejb runtime descriptor,
	 * webservices.xml when needed and process.xml. It reads sessEjb, wsEjb, rtMdbList, rtSessEjb
	 * and rtEjbJarList, so it must follow generateEjbJar.
	 */
	void generateApplication() throws Exception {
		Application app = new Application();

		if (process.getDescription() == null) {
			StringBuffer descr = new StringBuffer(
					"Process J2ee application for ");
			descr.append(process.getName());
			app.setDescription(descr.toString());
		} else
			app.setDescription(process.getDescription());
		app.setDisplayName(process.getName());

		List mods = new ArrayList();
		// The process's own EJB module is the first module listed.
		Module md = new Module();
		md.setEjb(ejbName + ".jar");
		mods.add(md);

		Port[] port = process.getDefinitions().getPort();
		for (int i = 0; i < port.length; i++) {
			// Inbound jca and mdb ports become connector modules named after the last URI segment
			// plus ".rar", trying "/" before the platform separator; e.g. "jca:eis/stock" gives
			// "stock.rar".
			if ("jca".equals(port[i].getType())
					|| "mdb".equals(port[i].getType())) {
				md = new Module();
				String uri = port[i].getUri();
				uri = uri.substring(4);
				int sep = uri.lastIndexOf("/");
				if (sep == -1)
					sep = uri.lastIndexOf(File.separator);
				if (sep != -1)
					uri = uri.substring(sep + 1);
				md.setConnector(uri + ".rar");
				mods.add(md);
			} else if ("java".equals(port[i].getType())) {
				// A TcpIpConnector port gets a module named after the port, matching the directory
				// generateOutbound writes; another java port counts only if its path ends in .rar,
				// and that path is used as given.
				if (port[i].getUri().endsWith(":zenvizo.process.TcpIpConnector")) {
					md = new Module();
					md.setConnector(port[i].getName() + ".rar");
					mods.add(md);
				} else if (port[i].getPath() != null
						&& port[i].getPath().endsWith(".rar")) {
					md = new Module();
					md.setConnector(port[i].getPath());
					mods.add(md);
				}
			} else if ("ejb".equals(port[i].getType())) {
				// EJB ports whose URI holds a second colon after the first are skipped, as are
				// ports with no path; e.g. "ejb:ejb/Orders" is kept and "ejb:jblocal:ejb/Orders"
				// is not.
				String uri = port[i].getUri();
				int sep = uri.indexOf(":");
				if (sep > 0) {
					uri = uri.substring(sep + 1);
					sep = uri.indexOf(":");
					if (sep != -1)
						continue;
				}
				if (port[i].getPath() == null)
					continue;
				// The module name is the last path segment after "/" or "\", with ".jar" added if
				// missing; e.g. "C:\libs\Orders" becomes "Orders.jar". It is added only if no
				// module already has that EJB name.
				sep = port[i].getPath().lastIndexOf("/");
				String mn = null;
				if (sep == -1)
					sep = port[i].getPath().lastIndexOf("\\");
				if (sep != -1)
					mn = port[i].getPath().substring(sep + 1);
				else
					mn = port[i].getPath();
				if (!mn.endsWith(".jar"))
					mn += ".jar";
				int sz = mods.size();
				boolean found = false;
				for (int j = 0; j < sz; j++) {
					if (mn.equals(((Module) mods.get(j)).getEjb())) {
						found = true;
						break;
					}
				}
				if (!found) {
					md = new Module();
					md.setEjb(mn);
					mods.add(md);
				}
			}
		}

		app.setModule((Module[]) mods.toArray(new Module[0]));

		StringBuffer sb = new StringBuffer(appMetaPath);
		(new File(appMetaPath)).mkdirs();
		sb.append(File.separator).append("application.xml");
		PrintWriter out = new PrintWriter(new FileWriter(sb.toString()));
		JavaXML jconv = new JavaXML("application");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		jconv.setFormat(appDtd13);
		String sxml = (String) jconv.convert(app);
		out.println(sxml);
		out.close();

		// Runtime application descriptor carrying the version and business-process flags derived
		// from the processType bits.
		ZenvizoEa zenvizoEa = new ZenvizoEa();
		zenvizoEa.setVersion(process.getVersion());
		BusinessProcess bp = new BusinessProcess();
		bp.setName(process.getName());
		if ((processType & 16) == 16)
			bp.setUserInteraction(true);
		if ((processType & 8) == 8)
			bp.setTimerTriggered(true);
		if ((processType & 2) == 2)
			bp.setSynchronous(true);
		if ((processType & 1) == 1)
			bp.setAsynchronousJms(true);
		if ((processType & 4) == 4)
			bp.setAsynchronousInbound(true);
		// Startable when timer-triggered, or when user-interaction and some initial port has type
		// "work".
		if ((processType & 8) == 8)
			bp.setStartable(true);
		else if ((processType & 16) == 16) {
			for (int i = 0; i < port.length; i++) {
				if (port[i].isInitial() && "work".equals(port[i].getType())) {
					bp.setStartable(true);
					break;
				}
			}
		}
		// Any BiReporter marks the process as BI-enabled; the same array is scanned again below
		// for schema exclusions.
		ReporterDefinition[] rd = process.getDefinitions()
				.getReporterDefinition();
		if (rd != null) {
			for (int i = 0; i < rd.length; i++) {
				if (rd[i] instanceof BiReporter) {
					bp.setBi(true);
					break;
				}
			}
		}
		// The alert flag follows the process scope.
		if (process.getScope().hasAlert())
			bp.setAlert(true);

		zenvizoEa.setBusinessProcess(bp);
		EnterpriseApplication ea = new EnterpriseApplication();
		EnterpriseApplication[] apps = new EnterpriseApplication[1];
		apps[0] = ea;
		if (process.getDescription() == null) {
			StringBuffer descr = new StringBuffer(
					"Process J2ee application for ");
			descr.append(process.getName());
			apps[0].setDescription(descr.toString());
		} else
			apps[0].setDescription(process.getDescription());
		ea.setAutoEnable(process.getAutoEnable());
		ea.setBusinessProcess(true);
		// Reporters with createSchema false are listed by name as BI schemas to exclude; nothing
		// is set when the list is empty.
		if (rd != null) {
			List excl = new ArrayList();
			for (int i = 0; i < rd.length; i++) {
				if (rd[i] instanceof BiReporter) {
					BiReporter bir = (BiReporter) rd[i];
					if (!bir.getCreateSchema())
						excl.add(bir.getName());
				}
			}
			if (excl.size() > 0)
				apps[0].setExcludeBiSchema((String[]) excl
						.toArray(new String[0]));
		}
		zenvizoEa.setEnterpriseApplication(apps);

		// mods is reused to collect RtEjbJar entries: this process's jar first, then those read
		// from referenced EJB modules.
		mods.clear();
		ea.setApplicationName(process.getName());
		RtEjbJar rtJar = new RtEjbJar();
		mods.add(rtJar);
		// e.g. appName "billing" and ejbName "BillingEjb" give "file:apps/billing/BillingEjb".
		rtJar.setName("file:apps/" + appName + "/" + ejbName);
		List rtHomeList = new ArrayList();
		rtMdbList.size();
		rtJar.setRtMessageDriven((RtMessageDriven[]) rtMdbList
				.toArray(new RtMessageDriven[0]));
		if (rtSessEjb != null) {
			RtEjb[] re = new RtEjb[1];
			re[0] = rtSessEjb;
			rtJar.setRtEjb(re);
		}
		if (rtEjbJarList != null)
			mods.addAll(rtEjbJarList);
		ea.setRtEjbJar((RtEjbJar[]) mods.toArray(new RtEjbJar[0]));

		sb = new StringBuffer(appMetaPath);
		sb.append(File.separator).append("zenvizo-ea.xml");
		out = new PrintWriter(new FileWriter(sb.toString()));
		jconv = new JavaXML("zenvizo-ea");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		sxml = (String) jconv.convert(zenvizoEa);
		out.println(sxml);
		out.close();

		// The ejb runtime descriptor lists only this process's own jar, not the referenced ones.
		ZenvizoEjbJar je = new ZenvizoEjbJar();
		je.setRtEjbJar(new RtEjbJar[1]);
		je.getRtEjbJar()[0] = rtJar;
		sb = new StringBuffer(ejbMetaPath);
		sb.append(File.separator).append("zenvizo-ejb-jar.xml");
		out = new PrintWriter(new FileWriter(sb.toString()));
		jconv = new JavaXML("zenvizo-ejb-jar");
		jconv.setFormat("class-comments=false");
		jconv.setFormat("allow-java-encodings=false");
		sxml = (String) jconv.convert(je);
		out.println(sxml);
		out.close();

		if (wsEjb != null) {
			sb = new StringBuffer(ejbMetaPath);
			sb.append(File.separator).append("webservices.xml");
			out = new PrintWriter(new FileWriter(sb.toString()));
			jconv = new JavaXML("webservices");
			jconv.setFormat("class-comments=false");
			jconv.setFormat("allow-java-encodings=false");
			sxml = (String) jconv.convert(wsEjb);
			out.println(sxml);
			out.close();
		}

		// process.xml holds the serialized process model next to application.xml.
		sb = new StringBuffer(appMetaPath);
		sb.append(File.separator).append("process.xml");
		out = new PrintWriter(new FileWriter(sb.toString()));
		out.println(toXml(process));
		out.close();
	}

	/**
	 * Creates beans from the process's entry activities. Without bit 2 a port-less session bean is
	 * made first, so later configureSession calls from ejb or websrv ports return early.
	 */
	void configureEjb() throws Exception {
		Activity[] input = process.getReceive();
		if ((processType & 2) == 0)
			configureSession(null);
		for (int i = 0; i < input.length; i++) {
			if (input[i] instanceof Receive) {
				Receive rcv = (Receive) input[i];
				Port port = process.getDefinitions()
						.getPort(rcv.getPortName());
				if ("jms".equals(port.getType())
						|| "mdb".equals(port.getType())) {
					// The MDB rule is the complement of populateRes's keep rule: a Receive that
					// does not create an instance and is in memory, by its own flag or the
					// process's, gets no MDB, and populateRes keeps its port as a reference
					// instead.
					if (rcv.getCreateInstance()
							|| (!rcv.getInMemory() && !process.getInMemory()))
						configureMdb(rcv.getPortName(), port.getOperation().length == 1, rcv
								.getOperationName());
				} else if ("ejb".equals(port.getType())
						|| "websrv".equals(port.getType()))
					configureSession(rcv.getPortName());
			} else {
				// Any non-Receive entry is treated as a Pick; each onMessage gets a bean without
				// the in-memory test applied to a Receive.
				Pick pick = (Pick) input[i];
				OnMessage[] om = pick.getOnMessage();
				for (int j = 0; j < om.length; j++) {
					String pn = om[j].getPortName();
					Port port = process.getDefinitions().getPort(pn);
					if ("jms".equals(port.getType())
							|| "mdb".equals(port.getType()))
						configureMdb(om[j].getPortName(), port.getOperation().length == 1, om[j]
								.getOperationName());
					else if ("ejb".equals(port.getType())
							|| "websrv".equals(port.getType()))
						configureSession(om[j].getPortName());
				}
			}
		}
	}

	/**
	 * Adds one MessageDriven bean and its runtime entry for port pn, once per port name.
	 * Concurrency is 1 for an initial port of a strict-order process, else the process max
	 * instances if positive, else -1.
	 */
	void configureMdb(String pn, boolean envRecName, String opName)
			throws Exception {
		Port port = process.getDefinitions().getPort(pn);
		int concur = -1;
		Operation[] ops = port.getOperation();
		int opIndex = 0;
		// opIndex stays 0 when no operation is named opName.
		for (int i = 0; ops != null && i < ops.length; i++)
			if (opName.equals(ops[i].getName())) {
				opIndex = i;
				break;
			}
		// Diagnostic trace to standard error.
		System.err.println("CONFIGURE MDB " + port.getName() + " op " + opName
				+ " opIdx " + opIndex + " order " + process.getStrictOrder()
				+ " initial " + port.isInitial() + " maxInst "
				+ process.getMaxInstances() + " input "
				+ port.getOperation()[opIndex].getBestInput() + " output "
				+ port.getOperation()[opIndex].getBestOutput());
		if (process.getStrictOrder() && port.isInitial())
			concur = 1;
		else if (process.getMaxInstances() > 0)
			concur = process.getMaxInstances();
		// A port already in mdbList returns here, so a port reached from several Receives or
		// onMessages yields one bean.
		Iterator it = mdbList.iterator();
		while (it.hasNext()) {
			MessageDriven b = (MessageDriven) it.next();
			if (b.getDisplayName().equals(port.getName()))
				return;
		}

		// Every type except "mdb" is handled as JMS; configureEjb calls this only for "jms" and
		// "mdb".
		boolean jms = !"mdb".equals(port.getType());
		MessageDriven mdb = new MessageDriven();
		RtMessageDriven rtMdb = new RtMessageDriven();
		ConfigProperty[] cp = port.getConfigProperty();
		mdb.setDisplayName(port.getName());
		// The JNDI name equals the ejb name, which is "ejb/" plus GenUtility.toJavaName of the
		// port name.
		mdb.setEjbName("ejb/" + GenUtility.toJavaName(port.getName()));
		rtMdb.setEjbName(mdb.getEjbName());
		rtMdb.setJndiName(mdb.getEjbName());
		rtMdb.setMaxInstances(concur);
		mdb.setEjbClass(GenUtility.toJavaName(process.getName()) + "."
				+ GenUtility.toJavaClass(process.getName()));
		String uri = port.getUri();
		if (port.getDescription() == null) {
			StringBuffer sb = new StringBuffer("Process ");
			if (jms)
				sb.append("JMS ");
			else
				sb.append(" inbound connector ");
			sb.append("Message Driven Bean for ");
			// JMS URIs hold factory and destination split by "#" after a four-character prefix;
			// e.g. "jms:jms/CF#jms/Q" gives factory "jms/CF" and destination "jms/Q".
			if (jms) {
				int sep = uri.indexOf("#");
				sb.append("factory ").append(uri.substring(4, sep));
				sb.append(" and destination ").append(uri.substring(sep + 1));
			} else
				sb.append(uri.substring(4));
			mdb.setDescription(sb.toString());
		} else
			mdb.setDescription(port.getDescription());

		// Config properties with a value become activation properties; for JMS only
		// acknowledgeMode, destinationType, messageSelector and subscriptionDurability pass
		// through.
		ArrayList acpList = new ArrayList();
		if (cp != null) {
			for (int i = 0; i < cp.length; i++) {
				if (cp[i].getConfigPropertyValue() != null) {
					String cpn = cp[i].getConfigPropertyName();
					if (!jms || "acknowledgeMode".equals(cpn)
							|| "destinationType".equals(cpn)
							|| "messageSelector".equals(cpn)
							|| "subscriptionDurability".equals(cpn)) {
						ActivationConfigProperty acp = new ActivationConfigProperty();
						acp.setActivationConfigPropertyName(cpn);
						String cpv = cp[i].getConfigPropertyValue().toString();
						acp.setActivationConfigPropertyValue(cpv);
						acpList.add(acp);
					}
				}
			}
		}
		if (jms) {
			mdb.setMessagingType("javax.jms.MessageListener");
			if (cp != null) {
				String sel = (String) ConfigProperty.getValue("messageSelector",
						cp);
				if (sel != null && sel.length() > 0)
					mdb.setMessageSelector(sel);
				// acknowledgeMode is forced to Client-acknowledge whether or not the port set it.
				int sz = acpList.size();
				boolean exists = false;
				for (int i = 0; i < sz; i++) {
					ActivationConfigProperty acp = (ActivationConfigProperty) acpList
							.get(i);
					String an = acp.getActivationConfigPropertyName();
					if ("acknowledgeMode".equals(an)) {
						acp
								.setActivationConfigPropertyValue("Client-acknowledge");
						exists = true;
						break;
					}
				}
				if (!exists) {
					ActivationConfigProperty acp = new ActivationConfigProperty();
					acp.setActivationConfigPropertyName("acknowledgeMode");
					acp
							.setActivationConfigPropertyValue("Client-acknowledge");
					acpList.add(acp);
				}
			} else {
				// With no config properties at all the defaults are Client-acknowledge and a Queue
				// destination; with properties but no destinationType, none is added.
				ActivationConfigProperty acp = new ActivationConfigProperty();
				acp.setActivationConfigPropertyName("acknowledgeMode");
				acp.setActivationConfigPropertyValue("Client-acknowledge");
				acpList.add(acp);
				acp = new ActivationConfigProperty();
				acp.setActivationConfigPropertyName("destinationType");
				acp.setActivationConfigPropertyValue("javax.jms.Queue");
				acpList.add(acp);
			}
			int sep = uri.indexOf("#");
			rtMdb.setConnectionFactory(uri.substring(4, sep));
			rtMdb.setDestination(uri.substring(sep + 1));
			// A user property yields a runtime principal; the password is passed through
			// Cipher.crypt with "WL" and stored in both password fields.
			String usr = (String) ConfigProperty.getValue("user", cp);
			System.err.println("USER " + usr);
			if (usr != null) {
				ResourcePrincipal rp = new ResourcePrincipal();
				rp.setUser(usr);
				String pwd = (String) ConfigProperty.getValue("password", cp);
				if (pwd != null)
					pwd = Cipher.crypt("WL", pwd);
				rp.setPassword(pwd);
				rp.setEncryptedPassword(pwd);
				rtMdb.setResourcePrincipal(rp);
			}
		} else {
			// For inbound-connector MDBs the messaging type defaults to RequestReply, but only
			// when the port has config properties; with none, no messaging type is set.
			String mlt = null;
			if (cp != null) {
				mlt = (String) ConfigProperty.getValue("messagingType", cp);
				if (mlt == null)
					mlt = "zenvizo.connector.cci.RequestReply";
				mdb.setMessagingType(mlt);
				mlt = (String) ConfigProperty.getValue("messageSelector", cp);
				if (mlt != null && mlt.length() > 0)
					mdb.setMessageSelector(mlt);
			}
			// e.g. "mdb:orders" becomes "eis/orders", while "mdb:eis/orders" stays "eis/orders".
			String con = uri.substring(4);
			if (!con.startsWith("eis/"))
				con = "eis/" + con;
			rtMdb.setResourceAdapter(con);
		}
		if (acpList.size() > 0) {
			ActivationConfig ac = new ActivationConfig();
			ac.setActivationConfigProperty((ActivationConfigProperty[]) acpList
					.toArray(new ActivationConfigProperty[0]));
			mdb.setActivationConfig(ac);
			rtMdb.setActivationConfigProperty(ac.getActivationConfigProperty());
		}

		// Transacted processes get bean-managed transactions; otherwise no type is set here.
		if (process.getTransacted())
			mdb.setTransactionType("Bean");
		// populateRes collects only once, so every MDB and the session bean get the same reference
		// contents.
		populateRes();
		if (resRef != null) {
			mdb.setResourceRef((ResourceRef[]) resRef
					.toArray(new ResourceRef[0]));
			rtMdb.setRtResourceRef((RtResourceRef[]) rtResRef
					.toArray(new RtResourceRef[0]));
		}
		if (resEnvRef != null) {
			mdb.setResourceEnvRef((ResourceEnvRef[]) resEnvRef
					.toArray(new ResourceEnvRef[0]));
			rtMdb.setRtResourceEnvRef((RtResourceEnvRef[]) rtResEnvRef
					.toArray(new RtResourceEnvRef[0]));
		}
		if (ejbRef != null) {
			mdb.setEjbRef((EjbRef[]) ejbRef.toArray(new EjbRef[0]));
			rtMdb.setRtEjbRef((RtEjbRef[]) rtEjbRef.toArray(new RtEjbRef[0]));
		}
		if (srvRef != null) {
			mdb.setServiceRef((ServiceRef[]) srvRef.toArray(new ServiceRef[0]));
			rtMdb.setRtServiceRef((RtServiceRef[]) rtSrvRef
					.toArray(new RtServiceRef[0]));
		}

		// set in (and out) parameter env-entry's
		ArrayList environment = new ArrayList();
		EnvEntry ee = null;
		// myMessage names the message of the operation's best output: the text after the first
		// colon of its URI, or the message name if that text is empty or the URI starts with
		// "java:"; e.g. URI "urn:OrderMsg" gives "OrderMsg".
		if (envRecName) {
			ee = new EnvEntry();
			ee.setEnvEntryName("myMessage");
			ee.setEnvEntryType("java.lang.String");
			String mn = null;
			mn = port.getOperation()[opIndex].getBestOutput();
			Message msg = process.getDefinitions().getMessage(mn);
			int sep = msg.getUri().indexOf(":");
			String muri = msg.getUri().substring(sep + 1); // sep might be -1 !!!
			if (muri.length() == 0 || msg.getUri().startsWith("java:"))
				muri = mn;
			ee.setEnvEntryValue(muri);
			environment.add(ee);
		}
		// myReply is added only for inbound-connector MDBs whose single operation has a best
		// input.
		if (!jms && envRecName && port.getOperation()[opIndex].getBestInput() != null) {
			ee = new EnvEntry();
			ee.setEnvEntryName("myReply");
			ee.setEnvEntryType("java.lang.String");
			String mn = port.getOperation()[opIndex].getBestInput();
			ee.setEnvEntryValue(mn);
			environment.add(ee);
		}
		// Each process config parameter becomes a String env entry after the message entries.
		if (process.getConfigParameter() != null) {
			ConfigParameter[] cpar = process.getConfigParameter();
			for (int i = 0; i < cpar.length; i++) {
				ee = new EnvEntry();
				ee.setEnvEntryName(cpar[i].getName());
				ee.setEnvEntryType("java.lang.String");
				ee.setEnvEntryValue(cpar[i].getValue());
				environment.add(ee);
			}
		}
		// The runtime and standard beans share the same EnvEntry array.
		if (environment.size() > 0) {
			rtMdb.setEnvEntry((EnvEntry[]) environment
					.toArray(new EnvEntry[0]));
			mdb.setEnvEntry(rtMdb.getEnvEntry());
		}

		// Both lists grow together so their indexes stay aligned.
		mdbList.add(mdb);
		rtMdbList.add(rtMdb);
	}

	/**
	 * Builds the single stateless session bean; pn null means a timer or workflow bean with a
	 * placeholder port. Later calls return at once, so the first caller decides the port, web
	 * service and concurrency.
	 */
	void configureSession(String pn) throws Exception {
		if (sessEjb != null)
			return;
		System.err.println("CONFIGURE SESSION");
		Port port = null;
		int concur = -1;
		if (process.getMaxInstances() > 0)
			concur = process.getMaxInstances();
		if (pn != null) {
			port = process.getDefinitions().getPort(pn);
			if ("websrv".equals(port.getType()))
				wsEjb = new Webservices();
			// With strict order, concurrency drops to 1 if this port is the process's first
			// receive, either directly or as one onMessage of a first Pick.
			if (process.getStrictOrder()) {
				Activity first = process.getFirstReceive();
				if (first != null) {
					if (!(first instanceof Receive)) {
						OnMessage[] om = ((Pick) first).getOnMessage();
						for (int i = 0; om != null && i < om.length; i++) {
							if (om[i].getPortName().equals(port.getName())) {
								concur = 1;
								break;
							}
						}
					} else {
						Receive rcv = (Receive) first;
						if (rcv.getPortName().equals(port.getName()))
							concur = 1;
					}
				}
			}
		} else { // Timer || Work Flow
			// The placeholder port carries only a name, so the default description is used; the
			// name is "Work Flow type ejb" only when processType is exactly 16.
			port = new Port();
			if (processType == 16)
				port.setName("Work Flow type ejb");
			else
				port.setName("Timer type ejb");
		}
		sessEjb = new Session();
		String procName = GenUtility.toJavaName(process.getName());

		rtSessEjb = new RtEjb();
		// The runtime entry is offered over two fixed protocols.
		String[] proto = { "jrmp", "acp" };
		rtSessEjb.setProtocol(proto);
		port.getConfigProperty();

		sessEjb.setDisplayName(port.getName());
		sessEjb.setEjbName("ejb/" + procName);
		rtSessEjb.setEjbName(sessEjb.getEjbName());
		rtSessEjb.setJndiName(sessEjb.getEjbName());
		rtSessEjb.setMaxInstances(concur);
		// Class names come from the process name: package from toJavaName, class from toJavaClass,
		// with Home and Ejb suffixes for the home and remote interfaces.
		sessEjb.setEjbClass(procName
				+ "."
				+ GenUtility.toJavaClass(process.getName()));
		sessEjb.setHome(procName
				+ "."
				+ GenUtility.toJavaClass(process.getName())
				+ "Home");
		sessEjb.setRemote(procName
				+ "."
				+ GenUtility.toJavaClass(process.getName())
				+ "Ejb");
		// Web service exposure reuses the remote interface as endpoint. The service location drops
		// the first three URI characters and anything from "#"; e.g. "ws:OrderService#op" gives
		// "OrderService".
		if (wsEjb != null) {
			sessEjb.setServiceEndpoint(sessEjb.getRemote());
			String uri = port.getUri();
			int sep = uri.indexOf("#");
			if (sep != -1)
				uri = uri.substring(3, sep);
			else
				uri = uri.substring(3);
			rtSessEjb.setServiceLocation(uri);
			wsEjb.setDescription("Process WebService for " + procName);
			wsEjb.setDisplayName(sessEjb.getEjbName());
			WebserviceDescription[] wsd = new WebserviceDescription[1];
			wsEjb.setWebserviceDescription(wsd);
			wsd[0] = new WebserviceDescription();
			wsd[0].setWebserviceDescriptionName(procName);
			wsd[0].setWsdlFile(procName + ".wsdl");
			PortComponent[] pc = new PortComponent[1];
			wsd[0].setPortComponent(pc);
			pc[0] = new PortComponent();
			pc[0].setServiceEndpointInterface(sessEjb.getServiceEndpoint());
			pc[0].setPortComponentName(procName);
			pc[0].setServiceImplBean(sessEjb.getEjbClass());
			Operation[] op = port.getOperation();
			boolean attachment = false;
			// Any operation with an input or output attachment adds the attachment handler to the
			// port component.
			for (int i = 0; i < op.length; i++) {
				if (op[i].getInputAttachment() != null
						|| op[i].getOutputAttachment() != null) {
					attachment = true;
					break;
				}
			}
			if (attachment) {
				Handler[] hand = new Handler[1];
				hand[0] = new Handler();
				hand[0].setHandlerName("AttachmentHandler");
				hand[0].setHandlerClass("zenvizo.process.AttachHandler");
				pc[0].setHandler(hand);
			}
		}
		sessEjb.setSessionType("Stateless");
		if (port.getDescription() == null)
			sessEjb.setDescription("Process Session Ejb "
					+ sessEjb.getEjbName());
		else
			sessEjb.setDescription(port.getDescription());
		sessEjb.setTransactionType("Container");
		// Same shared reference lists as the MDBs.
		populateRes();
		if (resRef != null) {
			sessEjb.setResourceRef((ResourceRef[]) resRef
					.toArray(new ResourceRef[0]));
			rtSessEjb
					.setRtResourceRef((RtResourceRef[]) rtResRef
							.toArray(new RtResourceRef[0]));
		}
		if (resEnvRef != null) {
			sessEjb
					.setResourceEnvRef((ResourceEnvRef[]) resEnvRef
							.toArray(new ResourceEnvRef[0]));
			rtSessEjb
					.setRtResourceEnvRef((RtResourceEnvRef[]) rtResEnvRef
							.toArray(new RtResourceEnvRef[0]));
		}
		if (ejbRef != null) {
			sessEjb.setEjbRef((EjbRef[]) ejbRef.toArray(new EjbRef[0]));
			rtSessEjb.setRtEjbRef((RtEjbRef[]) rtEjbRef.toArray(new RtEjbRef[0]));
		}
		if (srvRef != null) {
			sessEjb
					.setServiceRef((ServiceRef[]) srvRef
							.toArray(new ServiceRef[0]));
			rtSessEjb
					.setRtServiceRef((RtServiceRef[]) rtSrvRef
							.toArray(new RtServiceRef[0]));
		}

		// Config parameters become env entries; standard and runtime beans share the array.
		if (process.getConfigParameter() != null) {
			ConfigParameter[] cpar = process.getConfigParameter();
			EnvEntry[] ee = new EnvEntry[cpar.length];
			for (int i = 0; i < ee.length; i++) {
				ee[i] = new EnvEntry();
				ee[i].setEnvEntryName(cpar[i].getName());
				ee[i].setEnvEntryType("java.lang.String");
				ee[i].setEnvEntryValue(cpar[i].getValue());
			}
			sessEjb.setEnvEntry(ee);
			rtSessEjb.setEnvEntry(ee);
		}
	}

	/**
	 * Queues an outbound socket connector for a java port; ports without config properties get
	 * none. Nothing here checks for duplicates, so each port must be passed once.
	 */
	void configureOutbound(Port port) throws Exception {
		if (port.getConfigProperty() == null)
			return;
		if (raList == null) {
			raList = new ArrayList();
			zenvizoRaList = new ArrayList();
		}
		Connector con = new Connector();
		if (port.getDescription() != null)
			con.setDescription(port.getDescription());
		else
			con.setDescription(port.getName());
		con.setDisplayName(port.getName());
		con.setEisType("Zenvizo Socket Connector");
		con.setResourceadapterVersion("1.5");

		Resourceadapter ra = new Resourceadapter();
		con.setResourceadapter(ra);
		OutboundResourceadapter out = new OutboundResourceadapter();
		ra.setOutboundResourceadapter(out);
		ConnectionDefinition[] def = new ConnectionDefinition[1];
		def[0] = new ConnectionDefinition();
		out.setConnectionDefinition(def);
		def[0]
				.setManagedconnectionfactoryClass("zenvizo.connector.SocketManagedConnectionFactory");
		def[0].setConnectionfactoryInterface("zenvizo.connector.SocketConnectionFactory");
		def[0].setConnectionfactoryImplClass("zenvizo.connector.SocketConnectionFactory");
		def[0].setConnectionImplClass("zenvizo.connector.SocketConnection");

		ConfigProperty[] cp = port.getConfigProperty();
		// Introspects SocketManagedConnectionFactory, so that class must be loadable here; each
		// writable property with a value among the port's properties becomes an ra.xml config
		// property, typed Integer for int or Integer setters and String otherwise.
		Class mcf = Class.forName("zenvizo.connector.SocketManagedConnectionFactory");
		BeanInfo bi = Introspector.getBeanInfo(mcf);
		PropertyDescriptor[] pd = bi.getPropertyDescriptors();
		ArrayList cplist = new ArrayList();
		for (int i = 0; i < pd.length; i++) {
			Method met = pd[i].getWriteMethod();
			if (met != null) {
				String name = pd[i].getName();
				String val = (String) ConfigProperty.getValue(name, cp);
				// waitConnection and readSpacing stay out of ra.xml and are handled in the runtime
				// descriptor below.
				if (name.equals("waitConnection") || name.equals("readSpacing")
						|| val == null)
					continue;
				ConfigProperty racp = new ConfigProperty();
				racp.setConfigPropertyName(name);
				racp.setConfigPropertyValue(val);
				if (met.getParameterTypes()[0].equals(Integer.class)
						|| met.getParameterTypes()[0].equals(Integer.TYPE))
					racp.setConfigPropertyType("java.lang.Integer");
				else
					racp.setConfigPropertyType("java.lang.String");
				cplist.add(racp);
			}
		}
		def[0].setConfigProperty((ConfigProperty[]) cplist
				.toArray(new ConfigProperty[0]));

		AuthenticationMechanism[] am = new AuthenticationMechanism[1];
		am[0] = new AuthenticationMechanism();
		out.setAuthenticationMechanism(am);
		am[0].setAuthenticationMechanismType("BasicPassword");
		am[0]
				.setCredentialInterface("javax.resource.spi.security.PasswordCredential");
		// Container-managed BasicPassword authentication with no reauthentication.
		out.setReauthenticationSupport(false);
		raList.add(con);
		ZenvizoRa jra = new ZenvizoRa();
		RtConnector[] rtcon = new RtConnector[1];
		rtcon[0] = new RtConnector();
		jra.setRtConnector(rtcon);
		rtcon[0].setAsyncTransition(false);
		rtcon[0].setAutoEnable(process.getAutoEnable());
		rtcon[0].setName(port.getName());
		// JNDI "eis/" plus the port name matches the resource reference populateRes adds for
		// TcpIpConnector ports.
		rtcon[0].setJndiName("eis/" + port.getName());
		rtcon[0].setDirection(1);

		// cplist is reused after its ra.xml array was copied, so entries added from here reach
		// only the runtime outbound config, which holds the ra properties plus these.
		OutboundConfigProperty ocp = new OutboundConfigProperty();
		ConfigProperty racp = ConfigProperty.get("waitConnection", cp);
		// waitConnection defaults to 5000; a given value is cloned so retyping it as Integer
		// leaves the port's own property unchanged, and Integer.parseInt throws on a non-numeric
		// value.
		if (racp == null) {
			racp = new ConfigProperty();
			rtcon[0].setWaitConnection(5000);
			racp.setConfigPropertyName("waitConnection");
			racp.setConfigPropertyValue(5000);
		} else {
			racp = (ConfigProperty) racp.clone();
			rtcon[0].setWaitConnection(Integer.parseInt(racp
					.getConfigPropertyValue()));
		}
		racp.setConfigPropertyType("java.lang.Integer");
		cplist.add(racp);
		racp = ConfigProperty.get("readSpacing", cp);
		if (racp != null) {
			racp = (ConfigProperty) racp.clone();
			racp.setConfigPropertyType("java.lang.Integer");
			cplist.add(racp);
		}
		// repositoryURL defaults to "INTERNAL" when the port gives none.
		if (ConfigProperty.getValue("repositoryURL", cp) == null) {
			racp = new ConfigProperty();
			racp.setConfigPropertyName("repositoryURL");
			racp.setConfigPropertyType("java.lang.String");
			racp.setConfigPropertyValue("INTERNAL");
			cplist.add(racp);
		}
		rtcon[0].setOutboundConfigProperty(ocp);
		ocp.setConfigProperty((ConfigProperty[]) cplist
				.toArray(new ConfigProperty[0]));

		zenvizoRaList.add(jra);
	}

	/**
	 * Collects, once per generator, the references every bean gets: JMS factories and
	 * destinations, referenced EJBs, connectors and web services for ports not used as entry
	 * points, plus fixed DataSource, mail and management references. It also fills manifJar,
	 * rtEjbJarList and, through configureOutbound, the outbound connector lists.
	 */
	void populateRes() throws Exception {
		if (resOk)
			return;

		Activity[] in = process.getReceive();
		Port[] port = process.getDefinitions().getPort();
		for (int i = 0; i < port.length; i++) { // add all ports
			String pn = port[i].getName();
			boolean skip = false;
			// A port is skipped when it is an onMessage port of a Pick, or the port of a Receive
			// that creates an instance or is not in memory by its own flag or the process's.
			for (int j = 0; j < in.length; j++) { // exclude initial
				boolean found = false;
				// refs
				if (!(in[j] instanceof Receive)) {
					Pick rcv = (Pick) in[j];
					OnMessage[] om = rcv.getOnMessage();
					for (int k = 0; k < om.length; k++) {
						if (pn.equals(om[k].getPortName())) {
							found = true;
							skip = true;
							break;
						}
					}
					if (found)
						break;
				} else {
					Receive rcv = (Receive) in[j];
					if (pn.equals(rcv.getPortName())) {
						found = true;
						if (!rcv.getCreateInstance()
								&& (rcv.getInMemory() || process.getInMemory()))
							break;
						skip = true;
						break;
					}
				}
			}
			// Applies after the entry-port check and can only undo a skip, and only for JMS ports;
			// other types keep the result above.
			if ("jms".equals(port[i].getType())) {
				// if an operation has an input, keep the reference
				Operation[] op = port[i].getOperation();
				if (op != null) {
					for (int j = 0; j < op.length; j++) {
						if (op[j].getBestInput() != null) {
							skip = false;
							break;
						}
					}
				}
			}
			// Diagnostic trace of each skip decision to standard error.
			System.err.println("SKIP " + skip + " ref " + port[i].getName()
					+ " " + port[i].getType());
			if (skip)
				continue;

			ConfigProperty[] cp = port[i].getConfigProperty();
			if ("jms".equals(port[i].getType())) {
				ResourceRef res = new ResourceRef();
				String type = null;
				if (cp != null)
					type = (String) ConfigProperty.getValue("destinationType",
							cp);
				// The factory type is a Topic factory only when destinationType is exactly
				// "javax.jms.Topic", else a Queue factory.
				if ("javax.jms.Topic".equals(type))
					res.setResType("javax.jms.TopicConnectionFactory");
				else
					res.setResType("javax.jms.QueueConnectionFactory");
				String uri = port[i].getUri();
				int sep = uri.indexOf("#");
				// The ref name is the factory between the four-character prefix and "#"; ports
				// sharing a factory get one reference.
				res.setResRefName(uri.substring(4, sep));
				res.setResAuth("Container");
				if (resRef == null)
					resRef = new ArrayList();
				boolean doit = true;
				String jndi = res.getResRefName();
				for (int k = 0; k < resRef.size(); k++) {
					String rn = ((ResourceRef) resRef.get(k)).getResRefName();
					if (jndi.equals(rn)) {
						doit = false;
						break;
					}
				}
				if (doit) {
					resRef.add(res);
					RtResourceRef rtRes = new RtResourceRef();
					rtRes.setResRefName(res.getResRefName());
					rtRes.setJndiName(res.getResRefName());
					String usr = (String) ConfigProperty.getValue("user", cp);
					if (usr != null) {
						ResourcePrincipal rp = new ResourcePrincipal();
						rp.setUser(usr);
						String pwd = (String) ConfigProperty.getValue(
								"password", cp);
						if (pwd != null)
							pwd = Cipher.crypt("WL", pwd);
						rp.setPassword(pwd);
						rp.setEncryptedPassword(pwd);
						rtRes.setResourcePrincipal(rp);
					}
					if (rtResRef == null)
						rtResRef = new ArrayList();
					rtResRef.add(rtRes);
				}
				// The destination after "#" becomes a resource env ref, also deduplicated by name.
				ResourceEnvRef resEnv = new ResourceEnvRef();
				if ("javax.jms.Topic".equals(type))
					resEnv.setResourceEnvRefType("javax.jms.Topic");
				else
					resEnv.setResourceEnvRefType("javax.jms.Queue");
				resEnv.setResourceEnvRefName(uri.substring(sep + 1));
				if (resEnvRef == null)
					resEnvRef = new ArrayList();
				doit = true;
				jndi = resEnv.getResourceEnvRefName();
				for (int k = 0; k < resEnvRef.size(); k++) {
					String rn = ((ResourceEnvRef) resEnvRef.get(k))
							.getResourceEnvRefName();
					if (jndi.equals(rn)) {
						doit = false;
						break;
					}
				}
				if (doit) {
					resEnvRef.add(resEnv);
					RtResourceEnvRef rtResEnv = new RtResourceEnvRef();
					rtResEnv.setResourceEnvRefName(jndi);
					rtResEnv.setJndiName(jndi);
					if (rtResEnvRef == null)
						rtResEnvRef = new ArrayList();
					rtResEnvRef.add(rtResEnv);
				}
			} else if ("ejb".equals(port[i].getType())) {
				RtEjb rtEjb = null;
				byte[] cont = null;
				// An ejb port whose path exists is inspected for a runtime ejb descriptor, read
				// from the jar if the path ends in .jar, else from the directory.
				if (port[i].getPath() != null
						&& new File(port[i].getPath()).exists()) {
					if (port[i].getPath().endsWith(".jar"))
						cont = JarUtility.getContent(port[i].getPath(),
								"META-INF/zenvizo-ejb-jar.xml");
					else
						cont = FileContent.getContent(port[i].getPath()
								+ File.separator
								+ "META-INF/zenvizo-ejb-jar.xml");
					if (cont != null) {
						XMLJava conv = new XMLJava();
						conv.setFormat("package.1=zenvizo.server.deploy");
						conv
								.setFormat("package.2=zenvizo.server.deploy.runtime");
						ZenvizoEjbJar jar = (ZenvizoEjbJar) conv.convert(cont);
						RtEjbJar[] rt = jar.getRtEjbJar();
						String val = (String) ConfigProperty.getValue(
								"ejbName", cp);
						// With one runtime EJB or no ejbName property the first is used; otherwise
						// the one whose name equals ejbName, leaving rtEjb null if none matches.
						if (rt[0].getRtEjb().length == 1 || val == null)
							rtEjb = rt[0].getRtEjb()[0];
						else {
							RtEjb[] rte = rt[0].getRtEjb();
							for (int k = 0; k < rte.length; k++) {
								if (rte[k].getEjbName().equals(val)) {
									rtEjb = rte[k];
									break;
								}
							}

						}
						if (rtEjbJarList == null)
							rtEjbJarList = new ArrayList();
						// The jar's runtime name is rebased under this application keeping its
						// last segment; e.g. "file:apps/other/OrdersEjb" becomes "file:apps/" plus
						// appName plus "/OrdersEjb".
						String ejbDir = rt[0].getName();
						ejbDir = ejbDir.substring(ejbDir.lastIndexOf("/") + 1);
						rt[0].setName("file:apps/" + appName + "/" + ejbDir);
						boolean exists = false;
						int sz = rtEjbJarList.size();
						for (int k = 0; k < sz; k++) {
							String got = ((RtEjbJar) rtEjbJarList.get(k))
									.getName();
							if (rt[0].getName().equals(got)) {
								exists = true;
								break;
							}
						}
						if (!exists)
							rtEjbJarList.add(rt[0]);
					} // if cont
					else {
						// it is a library, add it to Manifest's Class-Path
						String jn = port[i].getPath().replace(
								File.separatorChar, '/');
						// e.g. path "lib/util" becomes "util/" and "lib/util.jar" stays
						// "util.jar"; this branch adds without a duplicate check.
						int sep = jn.lastIndexOf("/");
						if (sep != -1)
							jn = jn.substring(sep + 1);
						if (!jn.endsWith(".jar") && !jn.endsWith(".zip")
								&& !jn.endsWith("/"))
							jn += "/"; // classes directory
						if (manifJar == null)
							manifJar = new ArrayList();
						manifJar.add(jn);
					}
				} // if path
				// The reference type is Entity only for ejbType "entity"; home and remote come
				// from the port properties and may be null.
				EjbRef er = new EjbRef();
				String tval = (String) ConfigProperty.getValue("ejbType", cp);
				if ("entity".equals(tval))
					er.setEjbRefType("Entity");
				else
					er.setEjbRefType("Session");
				tval = (String) ConfigProperty.getValue("home", cp);
				er.setHome(tval);
				tval = (String) ConfigProperty.getValue("remote", cp);
				er.setRemote(tval);
				if (rtEjb != null)
					er.setEjbRefName(rtEjb.getEjbName());
				else {
					// Without runtime info the ref name is the URI after its second colon, or
					// after the first when there is only one; e.g. "ejb:jblocal:ejb/Orders" and
					// "ejb:ejb/Orders" both give "ejb/Orders".
					String jndi = port[i].getUri();
					jndi = jndi.substring(jndi.indexOf(":") + 1);
					jndi = jndi.substring(jndi.indexOf(":") + 1);
					er.setEjbRefName(jndi);
				}
				if (ejbRef == null)
					ejbRef = new ArrayList();
				// Standard refs are deduplicated by ref name and runtime refs by JNDI name, so the
				// two lists can differ in length.
				boolean doit = true;
				String jndi = er.getEjbRefName();
				for (int k = 0; k < ejbRef.size(); k++) {
					String rn = ((EjbRef) ejbRef.get(k)).getEjbRefName();
					if (jndi.equals(rn)) {
						doit = false;
						break;
					}
				}
				if (doit)
					ejbRef.add(er);
				RtEjbRef rer = new RtEjbRef();
				if (rtEjb != null) {
					rer.setEjbRefName(rtEjb.getEjbName());
					rer.setJndiName(rtEjb.getJndiName());
				} else {
					rer.setEjbRefName(er.getEjbRefName());
					// The runtime JNDI name is the URI after its first colon, with a leading
					// "jblocal:" also dropped.
					jndi = port[i].getUri();
					jndi = jndi.substring(jndi.indexOf(":") + 1);
					if (jndi.startsWith("jblocal:"))
						jndi = jndi.substring(jndi.indexOf(":") + 1);
					rer.setJndiName(jndi);
				}
				if (rtEjbRef == null)
					rtEjbRef = new ArrayList();
				doit = true;
				jndi = rer.getJndiName();
				for (int k = 0; k < rtEjbRef.size(); k++) {
					String rn = ((RtEjbRef) rtEjbRef.get(k)).getJndiName();
					if (jndi.equals(rn)) {
						doit = false;
						break;
					}
				}
				if (doit)
					rtEjbRef.add(rer);
			} else if ("java".equals(port[i].getType())) {
				// the connector jar itself
				String jn = port[i].getPath();
				if (jn != null) {
					int sep = jn.lastIndexOf("/");
					if (sep == -1)
						sep = jn.lastIndexOf(File.separator);
					if (sep != -1)
						jn = jn.substring(sep + 1);
					if (jn.endsWith(".rar")) {
						// e.g. "sock.rar" is cut at its first dot to "sock", then gets "/" as a
						// classes directory.
						jn = jn.substring(0, jn.indexOf("."));
					}
					if (!jn.endsWith(".jar") && !jn.endsWith(".zip")
							&& !jn.endsWith("/"))
						jn += "/"; // classes directory
					if (manifJar == null)
						manifJar = new ArrayList();
					boolean exists = false;
					int sz = manifJar.size();
					for (int k = 0; k < sz; k++) {
						if (jn.equals(manifJar.get(k))) {
							exists = true;
							break;
						}
					}
					if (!exists)
						manifJar.add(jn);
				}
				// A TcpIpConnector port gets an outbound connector and an "eis/" resource
				// reference matching its JNDI name.
				if (port[i].getUri().endsWith(":zenvizo.process.TcpIpConnector")) {
					configureOutbound(port[i]);
					ResourceRef res = new ResourceRef();
					res.setResRefName("eis/" + port[i].getName());
					res.setResType("javax.resource.cci.ConnectionFactory");
					res.setResAuth("Container");
					if (resRef == null)
						resRef = new ArrayList();
					resRef.add(res);
					RtResourceRef rtRes = new RtResourceRef();
					rtRes.setResRefName(res.getResRefName());
					rtRes.setJndiName(res.getResRefName());
					if (rtResRef == null)
						rtResRef = new ArrayList();
					rtResRef.add(rtRes);
				} else if (port[i].getUri().equals(
						"java:zenvizo.process.eics.EICSConnector")) {
					// This fixed connector URI adds two fixed session EJB references with matching
					// runtime JNDI names, without duplicate checks.
					EjbRef er = new EjbRef();
					er.setEjbRefName("librados/Persistance");
					er.setEjbRefType("Session");
					er.setHome("com.librados.eics.component.PersistanceHome");
					er.setRemote("com.librados.eics.component.Persistance");
					if (ejbRef == null)
						ejbRef = new ArrayList();
					ejbRef.add(er);
					er = new EjbRef();
					er.setEjbRefName("librados/IntegrationComponent");
					er.setEjbRefType("Session");
					er
							.setHome("com.librados.eics.component.IntegrationComponentHome");
					er
							.setRemote("com.librados.eics.component.IntegrationComponentRemote");
					ejbRef.add(er);
					RtEjbRef rer = new RtEjbRef();
					rer.setEjbRefName("librados/Persistance");
					rer.setJndiName("librados/Persistance");
					if (rtEjbRef == null)
						rtEjbRef = new ArrayList();
					rtEjbRef.add(rer);
					rer = new RtEjbRef();
					rer.setEjbRefName("librados/IntegrationComponent");
					rer.setJndiName("librados/IntegrationComponent");
					rtEjbRef.add(rer);
				} else if (port[i].getPath() != null
						&& port[i].getPath().endsWith(".rar")) {
					// other connector
					ResourceRef res = new ResourceRef();
					// Any other .rar connector gets a connection factory reference named "eis/"
					// plus the port name.
					res.setResRefName("eis/" + port[i].getName());
					res.setResType("javax.resource.cci.ConnectionFactory");
					res.setResAuth("Container");
					if (resRef == null)
						resRef = new ArrayList();
					resRef.add(res);
					RtResourceRef rtRes = new RtResourceRef();
					rtRes.setResRefName(res.getResRefName());
					rtRes.setJndiName(res.getResRefName());
					if (rtResRef == null)
						rtResRef = new ArrayList();
					rtResRef.add(rtRes);
				}
			} else if ("websrv".equals(port[i].getType())) {
				String jn = port[i].getPath();
				if (jn != null) {
					int sep = jn.lastIndexOf("/");
					if (sep == -1)
						sep = jn.lastIndexOf(File.separator);
					if (sep != -1)
						jn = jn.substring(sep + 1);
					if (!jn.endsWith(".jar") && !jn.endsWith(".zip")
							&& !jn.endsWith("/"))
						jn += "/"; // classes directory
					if (manifJar == null)
						manifJar = new ArrayList();
					boolean exists = false;
					int sz = manifJar.size();
					for (int k = 0; k < sz; k++) {
						if (jn.equals(manifJar.get(k))) {
							exists = true;
							break;
						}
					}
					if (!exists)
						manifJar.add(jn);
				}
				// Service and endpoint interfaces come from the "service" and "port" properties.
				// The ref name drops the first three URI characters and any "#" part; e.g.
				// "ws:svc/Pay#op" gives "svc/Pay".
				ServiceRef ref = new ServiceRef();
				String val = (String) ConfigProperty.getValue("service", cp);
				ref.setServiceInterface(val);
				String jndi = port[i].getUri().substring(3);
				int sep = jndi.indexOf("#");
				if (sep != -1)
					jndi = jndi.substring(0, sep);
				ref.setServiceRefName(jndi);
				PortComponentRef[] pref = new PortComponentRef[1];
				ref.setPortComponentRef(pref);
				val = (String) ConfigProperty.getValue("port", cp);
				pref[0] = new PortComponentRef();
				pref[0].setServiceEndpointInterface(val);
				if (srvRef == null)
					srvRef = new ArrayList();
				boolean doit = true;
				for (int k = 0; k < srvRef.size(); k++) {
					String rn = ((ServiceRef) srvRef.get(k)).getServiceRefName();
					if (jndi.equals(rn)) {
						doit = false;
						break;
					}
				}
				if (doit) {
					srvRef.add(ref);
					RtServiceRef rtRef = new RtServiceRef();
					rtRef.setServiceRefName(jndi);
					// The runtime JNDI name prefixes the process name: process "Billing" gives
					// "Billing_svc/Pay".
					rtRef.setJndiName(process.getName() + "_" + jndi);
					if (rtSrvRef == null)
						rtSrvRef = new ArrayList();
					rtSrvRef.add(rtRef);
				}
			}
		} // ports

		// Every process gets the jdbc/repository DataSource reference, bound under the same JNDI
		// name.
		ResourceRef res = new ResourceRef();
		res.setResType("javax.sql.DataSource");
		res.setResRefName("jdbc/repository");
		res.setResAuth("Container");
		if (resRef == null)
			resRef = new ArrayList();
		resRef.add(res);
		RtResourceRef rtRes = new RtResourceRef();
		rtRes.setResRefName(res.getResRefName());
		rtRes.setJndiName(res.getResRefName());
		if (rtResRef == null)
			rtResRef = new ArrayList();
		rtResRef.add(rtRes);

		ReporterDefinition[] rd = process.getDefinitions()
				.getReporterDefinition();
		// At most one jdbc/bi reference, bound to the process's BI JNDI name if given, else to
		// jdbc/bi.
		if (rd != null) {
			for (int i = 0; i < rd.length; i++) {
				if (rd[i] instanceof BiReporter) {
					res = new ResourceRef();
					res.setResType("javax.sql.DataSource");
					res.setResRefName("jdbc/bi");
					res.setResAuth("Container");
					resRef.add(res);
					rtRes = new RtResourceRef();
					rtRes.setResRefName(res.getResRefName());
					if (process.getBiJdbcJndi() != null)
						rtRes.setJndiName(process.getBiJdbcJndi());
					else
						rtRes.setJndiName(res.getResRefName());
					rtResRef.add(rtRes);
					break;
				}
			}
		}

		// Process resources typed as DataSource add references named by the property name and
		// bound to its value; other types are ignored.
		ConfigProperty[] resConProp = process.getResource();
		if (resConProp != null) {
			for (int i = 0; i < resConProp.length; i++) {
				String cpval = resConProp[i].getConfigPropertyType();
				if ("javax.sql.DataSource".equals(cpval)) {
					res = new ResourceRef();
					res.setResType("javax.sql.DataSource");
					cpval = resConProp[i].getConfigPropertyName();
					res.setResRefName(cpval);
					res.setResAuth("Container");
					resRef.add(res);
					rtRes = new RtResourceRef();
					rtRes.setResRefName(res.getResRefName());
					cpval = resConProp[i].getConfigPropertyValue();
					rtRes.setJndiName(cpval);
					rtResRef.add(rtRes);
				}
			}
		}

		// A mail session reference needs both a notification and an SMTP host; an SMTP user adds a
		// principal with the password as given.
		if (process.getNotification() != null && process.getSmtpHost() != null) {
			res = new ResourceRef();
			res.setResType("javax.mail.Session");
			res.setResRefName("mail/sender");
			res.setResAuth("Container");
			resRef.add(res);
			rtRes = new RtResourceRef();
			rtRes.setResRefName(res.getResRefName());
			MailConfig mc = new MailConfig();
			mc.setMailHost(process.getSmtpHost());
			rtRes.setMailConfig(mc);
			if (process.getSmtpUser() != null) {
				ResourcePrincipal rp = new ResourcePrincipal();
				rp.setUser(process.getSmtpUser());
				rp.setPassword(process.getSmtpPassword());
				rtRes.setResourcePrincipal(rp);
			}
			rtResRef.add(rtRes);
		}

		// management ejb reference
		EjbRef er = new EjbRef();
		er.setEjbRefName("ejb/mgmt/MEJB");
		er.setEjbRefType("Session");
		er.setHome("javax.management.j2ee.ManagementHome");
		er.setRemote("javax.management.j2ee.Management");
		if (ejbRef == null)
			ejbRef = new ArrayList();
		ejbRef.add(er);
		RtEjbRef rer = new RtEjbRef();
		rer.setEjbRefName("ejb/mgmt/MEJB");
		rer.setJndiName("mgmt/MEJB");
		if (rtEjbRef == null)
			rtEjbRef = new ArrayList();
		rtEjbRef.add(rer);

		// Set last; later calls return immediately and reuse the lists.
		resOk = true;
	}
}

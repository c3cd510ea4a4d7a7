/*
 * Turns a parsed BPEL process model into Java sources for an EJB component, writes them under the
 * EJB output directory, compiles them, and then runs a deployment generator. generate sets the
 * order. getPortClasses fills the inherited port lists. printEjb writes the bean class and,
 * through printEjbIntf, its remote and home interfaces. printDeployer and printEngine write the
 * remaining classes, and compile builds every path collected in toCompile on a classpath made from
 * those lists. printEjb returns a bit mask of component kinds, which selects the interfaces
 * written and is passed to the deployment generator. The static configureJms and setTimer helpers
 * print code fragments and keep no state.
 */
package zenvizo.process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.process.bpel.Activity;
import zenvizo.process.bpel.Attachment;
import zenvizo.process.bpel.ConfigParameter;
import zenvizo.process.bpel.Correlation;
import zenvizo.process.bpel.CorrelationMap;
import zenvizo.process.bpel.Definitions;
import zenvizo.process.bpel.Invoke;
import zenvizo.process.bpel.Message;
import zenvizo.process.bpel.Notification;
import zenvizo.process.bpel.OnMessage;
import zenvizo.process.bpel.Operation;
import zenvizo.process.bpel.Pick;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Receive;
import zenvizo.process.bpel.Scope;
import zenvizo.process.bpel.Security;
import zenvizo.process.bpel.Wait;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.tools.Javac5;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

/**Generates a J2ee component for a BPM process commanded by a zenvizo.process.bpel.Process object.
 * The resulting component is made of several classes, the EJB class, EJB interfaces and
 * some helper classes.
 */
@ClassVersion(date={"19/03/2008","19/06/2008","27/06/2008","24/06/2009"},
reason={"Cron expressions for timer port added.",
		"Timers are updated at deplyment time",
		"A L(long) prefix added at the instatiation of TimedActivity to avoid compile error : integer number too large",
		"Syntax error with RestrictionsValidator if the method has 1 parameter"})
public class ProcessGenerator extends GeneratorBase {
	
	static String RMI="rmi://localhost:1099/";
	
	// Built from the same process and paths as this generator; generate gives it the component
	// type mask only after every source has compiled.
	DeploymentGenerator depGen;

	// Absolute paths of the generated sources, in the order they were written. printEjb adds the
	// interface files through printEjbIntf, so the list is only complete once printEngine has run.
	ArrayList toCompile=new ArrayList();
	
	// Messages from the most recent failing compile; compile replaces the list at its start, so it
	// never mixes runs.
	ArrayList<String> compileErrors=new ArrayList<String>();
	
	// Optional loader whose URLs, and those of its parent, start the compile classpath. When it is
	// null the generator's own loader is used; whichever is used must be a URLClassLoader or the
	// cast in compile throws ClassCastException.
	ClassLoader classLoader;
	
	// Passes the process and paths to the base class and builds a deployment generator from the
	// same three arguments.
	public ProcessGenerator(zenvizo.process.bpel.Process p,String path,String url) {
		super(p,path,url);
		depGen=new DeploymentGenerator(p,path,url);
	}
	
	// Must be called before generate to have any effect on the classpath that compile builds.
	public void setClassLoader(ClassLoader cl) {
		this.classLoader=cl;
	}
	
	// Ports are scanned first because printEjb and compile read the lists that scan fills. The
	// mask returned by printEjb is needed by printEngine and by the deployment generator, so the
	// order of steps is fixed.
	public void generate() throws Exception {
		getPortClasses();

		// Output directory ejbPath/<java name of process>; it matches the package statement
		// printed into every file, and ejbPath itself is put on the classpath so the generated
		// classes resolve each other.
		StringBuffer sb=new StringBuffer(ejbPath);
		sb.append(File.separator).append(GenUtility.toJavaName(process.getName()));
		new File(sb.toString()).mkdirs();
		sb.append(File.separator);

		// Overwritten by printEjb; zero would mean no JMS, session, request/reply, timer or
		// human-work features.
		int type=0;
		
		String ejb=GenUtility.toJavaClass(process.getName())+".java";
		// The path is recorded before the file is written, so the bean source is compiled first.
		toCompile.add(sb.toString()+ejb);
		type=printEjb(sb.toString()+ejb);

		// Same directory as sb; Deployer is compiled after the bean, Ejb and Home files that
		// printEjb adds.
		toCompile.add(ejbPath+File.separator+GenUtility.toJavaName(process.getName())+
		File.separator+"Deployer.java");
		printDeployer(ejbPath+File.separator+GenUtility.toJavaName(process.getName())+
				File.separator+"Deployer.java");

		String engine=GenUtility.toJavaClass(process.getName())+"Engine.java";
		toCompile.add(sb.toString()+engine);
		printEngine(type,sb.toString()+engine);

		// Throws on the first source that fails, so the deployment generator below runs only when
		// every file compiled.
		compile(toCompile);
		
		depGen.setType(type);
		depGen.generate();
	}

	/**Get all the classes needed by the process and fills up the appropiate array lists.
	 * It also copies files that may be attached to the ports descriptions. */
	public void getPortClasses() throws Exception {
		// Copies port artifacts into appPath and sorts each port by type into the ejbs, javas,
		// webs and jcas lists.
		Port[] port=process.getDefinitions().getPort();

		// With no ports the lists are left as they are.
		if(port==null) return;

		// Holds bare file names and path-joined relative keys already handled, so the same
		// artifact is copied only once.
		List didit=new ArrayList();

		for(int i=0;i<port.length;i++) {
			// Takes the last path component: for example "/opt/lib/x.jar" gives "x.jar". The
			// platform separator is tried first, then '/', so "lib/x.jar" on Windows still yields
			// "x.jar"; a path with neither is used whole.
			int slash=-1;
			String popath=port[i].getPath();
			String file=null;

			if(popath!=null) {
				slash=popath.lastIndexOf(File.separator);
				if(slash==-1)
					slash=popath.lastIndexOf("/");
				if(slash!=-1) {
					file=popath.substring(slash+1);
				}else
					file=popath;
			}
			// A port with no path has no file and is skipped entirely, including the type sorting
			// below.
			if(file!=null) {
				File fp=new File(popath);
				// Copying happens only for a name not yet seen, a relative key not yet seen, and a
				// path not already inside appPath.
				if(!didit.contains(file) &&
						!didit.contains(path+File.separator+popath) &&
						!popath.startsWith(appPath)) {
					didit.add(file);
					// An absolute path that exists is copied into appPath under its bare name,
					// with directories copied recursively. An absolute path that does not exist is
					// only recorded by name. A relative path is recorded by its path-joined key
					// and is not copied.
					if(fp.isAbsolute() && fp.exists()) {
						if(!fp.isDirectory())
							FileUtility.CopyFile(popath,appPath+File.separator+file);
						else
							FileUtility.CopyDir(	fp,
									new File(appPath+File.separator+file),true,true);
					} else
						if(!fp.isAbsolute()){
							didit.add(path+File.separator+popath);
						}
				}

				// Sorting runs for every port with a path, even a duplicate, so the lists may
				// repeat entries; compile removes repeats for ejbs, javas and webs.
				if("ejb".equals(port[i].getType())) {
					// A relative EJB path is stored as path/popath. An absolute one is stored by
					// its bare name, which compile resolves under appPath, where the copy above
					// placed it.
					if(!fp.isAbsolute())
						ejbs.add(path+File.separator+popath);
					else
						ejbs.add(file);
				}else
					if("java".equals(port[i].getType())) {
						// Everything from the first dot on is cut off: "conn.rar" becomes "conn",
						// and "my.conn.rar" becomes "my". compile then puts appPath/<that name> on
						// the classpath.
						if(file.endsWith(".rar"))
							file=file.substring(0,file.indexOf("."));
						javas.add(file);
					}else
						if("websrv".equals(port[i].getType())) {
							// Web-service paths are kept whole and go onto the classpath as given.
							webs.add(popath);
						}else
							if("jca".equals(port[i].getType())) {
								jcas.add(file);
							}
			}
		}
	}

	// Builds one classpath from the class loaders, the port lists and the application's classes
	// and lib folders, then compiles each file in list order.
	void compile(List toCompile) throws Exception {

		compileErrors=new ArrayList<String>();

		Javac5 comp=new Javac5();

		// The explicit loader wins over the generator's own; both are cast to URLClassLoader.
		URLClassLoader cl=(URLClassLoader) (classLoader!=null ? classLoader : getClass().getClassLoader());
		StringBuilder cp=new StringBuilder();
		
		// Parent URLs come before the loader's own URLs, and earlier classpath entries take
		// precedence when the compiler looks up a class.
		if(cl.getParent() instanceof URLClassLoader) {
			URLClassLoader parent=(URLClassLoader)cl.getParent();
			URL[] urls= parent.getURLs();
			for(int i=0;i<urls.length;i++) {
				if(i>0) cp.append(File.pathSeparator);
				// Drops the first five characters of the URL text; for a file URL such as
				// "file:/opt/a.jar" that leaves "/opt/a.jar".
				cp.append(urls[i].toString().substring(5));
			}
		}
		
		URL[] urls=cl.getURLs();
		for(int i=0;i<urls.length;i++) {
			cp.append(File.pathSeparator);
			cp.append(urls[i].toString().substring(5));
		}
		cp.append(File.pathSeparator).append(ejbPath);

		int sz=ejbs.size();
		List didit=new ArrayList();
		for(int i=0;i<sz;i++) {
			if(!didit.contains(ejbs.get(i))) {
				didit.add(ejbs.get(i));
				// This local shadows the inherited ejbPath field only inside the loop; the field
				// was already added above.
				String ejbPath=(String) ejbs.get(i);
				// Absolute entries are used as they are; relative ones, including bare names of
				// copied files, are resolved under appPath.
				if((new File(ejbPath)).isAbsolute())
					cp.append(File.pathSeparator).append(ejbPath);
				else {
					cp.append(File.pathSeparator).append(appPath);
					cp.append(File.separator).append(ejbPath);
				}
			}
		}

		// The application's compiled classes folder, with a trailing separator.
		cp.append(File.pathSeparator).append(appPath).
		append(File.separator).append("classes").append(File.separator);

		// Adds every .jar or .zip in appPath/lib in the order File.list returns, which is not
		// guaranteed to be sorted; a missing folder adds nothing.
		File libDir=new File(appPath+File.separator+"lib");
		if(libDir.exists()) {
			String [] jars=libDir.list();
			for(int i=0;jars!=null && i<jars.length;i++) {
				if(jars[i].endsWith(".jar") || jars[i].endsWith(".zip")) {
					cp.append(File.pathSeparator).append(appPath).
					append(File.separator).append("lib");
					cp.append(File.separator).append(jars[i]);
				}
			}
		}

		// Java and JCA-style entries are taken as names relative to appPath, with repeats skipped.
		sz=javas.size();
		didit.clear();
		for(int i=0;i<sz;i++) {
			if(!didit.contains(javas.get(i))) {
				didit.add(javas.get(i));
				cp.append(File.pathSeparator).append(appPath);
				cp.append(File.separator).append((String) javas.get(i));
			}
		}

		sz=webs.size();
		didit.clear();
		for(int i=0;i<sz;i++) {
			if(!didit.contains(webs.get(i))) {
				didit.add(webs.get(i));
				cp.append(File.pathSeparator).append((String) webs.get(i));
			}
		}

		comp.setClassPath(cp.toString());

		new HashMap();
		sz=toCompile.size();
		// Stops at the first failing file. Its messages go to compileErrors and stderr, and an
		// IllegalArgumentException naming the file is thrown. When the compiler returns no
		// messages, only a generic line is printed and compileErrors stays empty.
		for(int i=0;i<sz;i++) {
			if(!comp.compile((String)toCompile.get(i))) {
				String []err=comp.getErrors();
				if(err==null)
					System.err.println("Unknown compilation error on "+toCompile.get(i));
				for(int j=0;err!=null && j<err.length;j++) {
					compileErrors.add(err[j]);
					System.err.println(err[j]);
				}	
				throw new IllegalArgumentException("compilation failed on "+toCompile.get(i));
			}
		}
	}
	
	// Returns the live list: empty after a successful compile, or the messages of the last
	// failure.
	public ArrayList<String> getCompileErrors() {
		return compileErrors;
	}

	/**Prints the EJB file.
	 * 
	 * @param fn the file name of the EJB file.
	 * @return returns an integer with value 1 set if one JMS port is indicated, 2 set if
	 * one EJB port is indicated, 4 set if an MDB port is indicated, 8 set if a timer port
	 * is present and 16 set if an human activity is defined.
	 * There should be only one port that starts a process.
	 */
	@SuppressWarnings("unchecked")
	private int printEjb(String fn) throws Exception {
		// Bit 8 comes from the first port typed "timer", bits 1, 2 and 4 from the ports of receive
		// activities, and bit 16 from user work. For example, a timer port, a creating receive on
		// a jms port and one user-work activity give 8|1|16 = 25.
		PrintWriter out=new PrintWriter(new FileWriter(fn));

		int type=0;

		out.println("package "+GenUtility.toJavaName(process.getName())+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import javax.ejb.*;");

		// count sizes receiveMessageDetail: each receive or pick branch adds one for an input
		// message and one for an output message, so a request/reply operation adds 2.
		Activity[] rec=process.getReceive();
		int count=0;
		boolean correl=false;

		// get profile
		boolean inMem=process.getInMemory();
		// Unlike getPortClasses, this assumes the port array is not null.
		Port[] allPorts=process.getDefinitions().getPort();
		Port timerPort=null;
		for(int i=0;i<allPorts.length; i++){
			if("timer".equals(allPorts[i].getType())) {
				type= 8;
				timerPort=allPorts[i];
				break;
			}
		}

		if(rec!=null)
			for(int i=0;i<rec.length;i++) {
				System.err.println("IN "+rec[i].getName());
				if(rec[i] instanceof Receive) {
					Receive rcv=(Receive) rec[i];
					String pn=rcv.getPortName();
					Port start=process.getDefinitions().getPort(pn);
					System.err.println("	port "+pn+" start "+start);
					// A Receive affects the mask only if it creates an instance or neither the
					// process nor the receive is in-memory; pick branches below always affect it.
					// "websrv" ports set the same bit 2 as "ejb".
					if(rcv.getCreateInstance() || (!inMem && !rcv.getInMemory())) {
						if(start.getType().equals("jms"))
							type|=1;
						else if(start.getType().equals("ejb") ||
								start.getType().equals("websrv"))
							type|=2;
						else if(start.getType().equals("mdb"))
						type|=4;
					}
					Correlation [] cor=((Receive) rec[i]).getCorrelation();
					Operation recop=start.getOperation(rcv.getOperationName());
					if(recop.getBestInput()!=null)
						count++;
					if(recop.getBestOutput()!=null)
						count++;
					if(cor!=null) correl=true;
				}else if(rec[i] instanceof Pick) {
					OnMessage [] om=((Pick) rec[i]).getOnMessage();
					for(int j=0;j<om.length;j++) {
						String pn=om[j].getPortName();
						Port start=process.getDefinitions().getPort(pn);
						if(start.getType().equals("jms"))
							type|=1;
						else if(start.getType().equals("ejb") ||
								start.getType().equals("websrv"))
							type|=2;
						else if(start.getType().equals("mdb"))
							type|=4;
						Correlation [] cor=((Pick) rec[i]).getOnMessage()[j].getCorrelation();
						Operation recop=start.getOperation(om[j].getOperationName());
						if(recop.getBestInput()!=null)
							count++;
						if(recop.getBestOutput()!=null)
							count++;
						if(cor!=null) correl=true;
					}
				}
				System.err.println("COUNT "+count);
			}

		// User work is only looked at when receive activities exist.
		if(rec!=null) {
			Activity[] forms=process.getUserWork();
			if(forms!=null && forms.length>0)
				type|=16;
		}

		if((type&1)==1)
			out.println("import javax.jms.*;");
		out.println();
		out.println("import zenvizo.process.*;");
		out.println("import zenvizo.record.cci.DomMappedRecord;");
		out.println("import zenvizo.process.bpel.*;");
		out.println("import zenvizo.process.bpel.trace.*;");
		out.println("import zenvizo.server.system.bpm.backer.*;");
		out.println("import zenvizo.server.TimerServiceImpl;");
		out.println("import zenvizo.util.ParameterRestriction;");
		out.println();

		String className=GenUtility.toJavaClass(process.getName());
		// The declaration grows with the mask. Bit 1 adds the MessageDrivenBean and
		// MessageListener interfaces; SessionBean is always added; bit 4 adds RequestReply, plus
		// MessageDrivenBean only when bit 1 did not already add it; bit 8 adds TimedObject.
		out.print("public class "+className+
		" extends zenvizo.process.Dispatcher implements ");
		boolean fim=true;
		boolean mdb = false;
		if((type&1)==1) {
			out.print("MessageDrivenBean, javax.jms.MessageListener");
			mdb = true;
			fim=false;
		}
		if(!fim) {
			out.print(", ");
		}
		out.print("javax.ejb.SessionBean");
		// After SessionBean every later interface needs a leading comma, so fim stays false from
		// here on.
		fim=false;
		if((type&4)==4) {
			if(!fim) out.print(", ");
			if (! mdb) {
				out.print("MessageDrivenBean, ");
			}
			out.print("zenvizo.connector.cci.RequestReply");
		}
		if((type&8)==8) {
			if(!fim) out.print(", ");
			out.print("javax.ejb.TimedObject");
		}
		System.err.println("TYPE "+type);

		out.println(" {");
		// The generated constructor copies the process settings into Dispatcher fields, printing
		// each value directly as a Java literal.
		out.println("	public "+GenUtility.toJavaClass(process.getName())+
		"() {");
		out.println("		version="+process.getVersion()+";");
		out.println("		trace="+process.getTrace()+";");
		out.println("		tracePerSession="+
				process.getTracePerSession()+";");
		out.println("		transacted="+
				process.getTransacted()+";");
		out.println("		transactionTimeout="+
				process.getTransactionTimeout()+";");

		if(process.getDeleteHistory()!=null)
			out.println("		dropHistory=\""+
					process.getDeleteHistory()+"\";");

		// With no receive messages the array is not allocated at all.
		if(count>0) {
			out.println("		receiveMessageDetail=new "+
					"MessageDetail["+count+"];");
		}
		out.println();

		// From here count is the next free slot; printMessageDetail fills slots from it and
		// returns the advanced index, matching the size computed above.
		count=0;

		if(rec!=null)
			for(int i=0;i<rec.length;i++) {
				System.err.println("REC "+rec[i]+" "+rec[i].getName());
				if(rec[i] instanceof Receive) {
					String pn=((Receive) rec[i]).getPortName();
					Port start=process.getDefinitions().getPort(pn);
					String on=((Receive) rec[i]).getOperationName();
					Operation oper=start.getOperation(on);
					Correlation [] cor=((Receive) rec[i]).getCorrelation();
					boolean create=((Receive) rec[i]).getCreateInstance();
					count=printMessageDetail(out,rec[i].getSequenceNumber(),count,start,oper,cor,true,create);
				}else if(rec[i] instanceof Pick) {
					OnMessage [] om=((Pick) rec[i]).getOnMessage();
					for(int j=0;j<om.length;j++) {
						String pn=om[j].getPortName();
						Port start=process.getDefinitions().getPort(pn);
						String on=om[j].getOperationName();
						Operation oper=start.getOperation(on);
						Correlation [] cor=om[j].getCorrelation();
						// Every branch of a pick uses the pick's own createInstance flag.
						boolean create=((Pick) rec[i]).getCreateInstance();
						count=printMessageDetail(out,om[j].getSequenceNumber(),count,start,oper,cor,true,create);
					}
				}
			}
		System.err.println("REC count "+count);
		// Invokes are only read when the process has a scope. As with receives, one pass sizes
		// invokeMessageDetail and a second pass fills it.
		Invoke [] invoke=null;
		if(process.getScope()!=null)
			invoke=process.getInvoke();
		count=0;
		if(invoke!=null && invoke.length>0) {
			for(int i=0;i<invoke.length;i++) {
				String pn=invoke[i].getPortName();
				Port start=process.getDefinitions().getPort(pn);
				String on=invoke[i].getOperationName();
				Operation oper=start.getOperation(on);
				if(oper.getBestInput()!=null)
					count++;
				if(oper.getBestOutput()!=null)
					count++;
			}
			out.println("		invokeMessageDetail=new "+
					"MessageDetail["+count+"];");
			count=0;
			for(int i=0;i<invoke.length;i++) {
				String pn=invoke[i].getPortName();
				Port start=process.getDefinitions().getPort(pn);
				String on=invoke[i].getOperationName();
				Operation oper=start.getOperation(on);
				Correlation [] cor=invoke[i].getCorrelation();
				count=printMessageDetail(out,invoke[i].getSequenceNumber(),
						count,start,oper,cor,false);
			}
		}

		out.println("		processName=\""+process.getName()+"\";");
		String pdescr=process.getDescription();
		// Without a description a default text built from the process name is used; only the
		// description is escaped, not processName.
		if(pdescr==null) pdescr="Process J2ee application for "+process.getName();
		out.println("		processDescription=\""+
				GenUtility.escapeStringConstant(pdescr)+"\";");
		// Points at the Engine class that printEngine writes into the same package.
		out.println("		engineClass="+
				GenUtility.toJavaName(process.getName())+"."+
				className+"Engine.class;");
		if(process.getDisableOnError()!=null) {
			String [] derr=process.getDisableOnError();
			out.println("		disableOnError=new String["+
					derr.length+"];");
			for(int i=0;i<derr.length;i++) {
				out.println("		disableOnError["+i+"]=\""+
						derr[i]+"\";");
			}
		}

		// A notification with a fault list takes one slot and one with an alert list takes
		// another. Fault slots are filled first, then alert slots. Notifications A (fault) and B
		// (fault and alert) give count 3: slot 0 for A's fault, 1 for B's fault and 2 for B's
		// alert.
		if(process.getNotification()!=null) {
			Notification [] notify=process.getNotification();
			count=0;
			for(int i=0;i<notify.length;i++) {
				if(notify[i].getFault()!=null)
					count++;
				if(notify[i].getAlert()!=null)
					count++;
			}
			if(count>0) {
				out.println("		notifFault=new String["+count+"][];");
				out.println("		notifMail=new String["+count+"];");
				out.println("		notifFrom=new String["+count+"];");
				out.println("		notifSubject=new String["+count+"];");
				out.println("		notifText=new String["+count+"];");
				out.println("		notifInterval=new long["+count+"];");

				count=0;
				for(int i=0;i<notify.length;i++) {
					if(notify[i].getFault()!=null) {
						String [] val=notify[i].getFault();
						out.println("		notifFault["+count+"]=new String["+val.length+"];");
						for(int j=0;j<val.length;j++)
							out.println("		notifFault["+count+"]["+j+"]=\""+val[j]+"\";");
						// The e-mail list is assumed to be present and is joined with commas into
						// one string; the interval gets an L suffix to make a long literal.
						val=notify[i].getEmail();
						out.print("		notifMail["+count+"]=\"");
						for(int j=0;j<val.length;j++) {
							if(j>0) out.print(",");
							out.print(val[j]);
						}
						out.println("\";");
						out.println("		notifFrom["+count+"]=\""+
								notify[i].getFrom()+"\";");
						out.println("		notifSubject["+count+"]=\""+
								notify[i].getSubject()+"\";");
						out.println("		notifText["+count+"]=\""+
								GenUtility.escapeStringConstant(notify[i].getText())+"\";");
						out.println("		notifInterval["+count+"]="+
								notify[i].getInterval()+"L;");
						count++;
					}
				}

				for(int i=0;i<notify.length;i++) {
					if(notify[i].getAlert()!=null) {
						String [] val=notify[i].getAlert();
						// In alert slots notifFault holds the alert names, so faults and alerts
						// share the same arrays.
						out.println("		notifFault["+count+"]=new String["+val.length+"];");
						for(int j=0;j<val.length;j++)
							out.println("		notifFault["+count+"]["+j+"]=\""+val[j]+"\";");
						val=notify[i].getEmail();
						out.print("		notifMail["+count+"]=\"");
						for(int j=0;j<val.length;j++) {
							if(j>0) out.print(",");
							out.print(val[j]);
						}
						out.println("\";");
						out.println("		notifFrom["+count+"]=\""+
								notify[i].getFrom()+"\";");
						out.println("		notifSubject["+count+"]=\""+
								notify[i].getSubject()+"\";");
						out.println("		notifText["+count+"]=\""+
								GenUtility.escapeStringConstant(notify[i].getText())+"\";");
						out.println("		notifInterval["+count+"]="+
								notify[i].getInterval()+"L;");
						count++;
					}
				}

			}

		}

		// Each Scope, Pick or Wait that has a timeout becomes a TimedActivity added to
		// timedActions. The first declares the local tp and later ones reuse it. L suffixes make
		// long literals: sequence 7, until 0 and for 3600000 print as
		// TimedActivity(7,0L,3600000L,"desc").
		Activity[] expirable= process.getExpirable();
		if( expirable != null){
			out.println();
			boolean first = true;
			for(int k =0;k<expirable.length;++k){
				if(expirable[k] instanceof Scope){
					Scope exp=(Scope) expirable[k];
					if( exp.getTimeout() != null ){
						String descr=exp.getDescription();
						if(descr==null)
							descr=exp.getName();
						if( first ){
							out.print("		TimedActivity tp=new ");
							first = false;
						}else
							out.print("		tp=new ");

						out.println("TimedActivity("+
								exp.getSequenceNumber()+","+
								exp.getUntilCondition()+
								("L,"+exp.getForCondition()+"L,")+
								"\""+GenUtility.escapeStringConstant(descr)+	"\");");
						out.println("		tp.setMinSequence("+
								exp.getMinSequence()+");");
						out.println("		tp.setMaxSequence("+
								exp.getMaxSequence()+");");
						out.println("		timedActions.add(tp);");
					}
				}else if(expirable[k] instanceof Pick){
					Pick exp=(Pick) expirable[k];
					// A pick is timed only if it is not the first receive, or it is interactive,
					// and it has an alarm with a timeout. Its description comes from the alarm,
					// then the pick, then the pick's name. Unlike scopes, no min or max sequence
					// is set.
					if( (exp != process.getFirstReceive() || exp.getInteractive()) && exp.getOnAlarm()!= null && exp.getOnAlarm().getTimeout() != null ){
						String descr=exp.getOnAlarm().getDescription();
						if(descr==null)
							descr=exp.getDescription();
						if(descr==null)
							descr=exp.getName();
						if( first ){
							out.print("		TimedActivity tp=new ");
							first = false;
						}else
							out.print("		tp=new ");
						out.println("TimedActivity("+
								exp.getSequenceNumber()+","+
								exp.getUntilCondition()+
								("L,"+exp.getForCondition()+"L,")+
								"\""+
								GenUtility.escapeStringConstant(descr)+	"\");");
						out.println("		timedActions.add(tp);");
					}
				}else if(expirable[k] instanceof Wait) {
					Wait exp=(Wait) expirable[k];
					if(exp.getTimeout() != null){
						String descr=exp.getDescription();
						if(descr==null)
							descr=exp.getName();
						if( first ){
							out.print("		TimedActivity tp=new ");
							first = false;
						}else
							out.print("		tp=new ");
						out.println("TimedActivity("+
								exp.getSequenceNumber()+","+
								exp.getUntilCondition()+
								("L,"+exp.getForCondition()+"L,")+
								"\""+
								GenUtility.escapeStringConstant(descr)+	"\");");
						out.println("		timedActions.add(tp);");
					}
				}
			}
		}

		// Configuration parameters become env entries; names are printed as they are, and values
		// are escaped.
		if(process.getConfigParameter()!=null) {
			ConfigParameter [] cp=process.getConfigParameter();
			out.println("		envEntry=new HashMap();");
			for(int i=0;i<cp.length;i++) {
				out.println("		envEntry.put(\""+
						cp[i].getName()+"\", \""+GenUtility.escapeStringConstant(cp[i].getValue())+"\");");
			}
		}

		// workForms maps "activity/" for a receive, or "activity/branch" for an interactive pick
		// branch, to the output message URI. interactive maps sequence numbers to the same URI,
		// and a pick with any interactive branch also maps its own sequence to "pick".
		if((type&16)==16) {
			out.println();
			Activity [] wrk=process.getUserWork();
			Definitions def=process.getDefinitions();
			for(int i=0;i<wrk.length;i++) {
				if(wrk[i] instanceof Receive) {
					Receive rcv=(Receive)wrk[i];
					Operation op=def.getPort(rcv.getPortName()).
					getOperation(rcv.getOperationName());
					Message msg=def.getMessage(op.getBestOutput());
					out.println("		workForms.put(\""+wrk[i].getName()+"/\",\""+
							msg.getUri()+"\");");
					out.println("		interactive.put(\""+
							wrk[i].getSequenceNumber()+
							"\",\""+msg.getUri()+"\");");
				}else if(wrk[i] instanceof Pick) {
					Pick pick=(Pick) wrk[i];
					OnMessage [] om=pick.getOnMessage();
					boolean human=false;
					for(int j=0;j<om.length;j++) {
						if(om[j].getInteractive()) {
							human=true;
							Operation op=def.getPort(om[j].getPortName()).
							getOperation(om[j].getOperationName());
							Message msg=def.getMessage(op.getBestOutput());
							out.println("		workForms.put(\""+wrk[i].getName()+
									"/"+om[j].getName()+"\",\""+
									msg.getUri()+"\");");
							out.println("		interactive.put(\""+
									om[j].getSequenceNumber()+
									"\",\""+msg.getUri()+"\");");
						}
					}
					if(human)
						out.println("		interactive.put(\""+
								pick.getSequenceNumber()+
								"\",\"pick\");");
					out.println();
				}
			}
		}

		out.println("	}");
		out.println();

		out.println("	public boolean isStartable() {");
		// With a timer the bean is always startable. With user work it is startable only if an
		// initial port has type "work". Otherwise it is not startable.
		if((type&8)==8) {
			out.println("		return true;");
		}else if((type&16)==16) {
			Port [] port=process.getDefinitions().getPort();
			boolean itIs=false;
			for(int i=0;i<port.length;i++) {
				if(port[i].isInitial() && "work".equals(port[i].getType())) {
					itIs=true;
					break;
				}
			}
			if(itIs)
				out.println("		return true;");
			else
				out.println("		return false;");
		}else
			out.println("		return false;");
		out.println("	}");

		out.println();
		out.println("	public void deploy() throws Exception {");
		// The generated deploy always undeploys first, so redeploying replaces earlier
		// registrations.
		out.println("		undeploy();");
		out.println("		deployResources();");
		if((type&8)==8) {
			out.println("		TimerServiceImpl ts=(TimerServiceImpl) ejbContext.getTimerService();");
			// If the timer service already holds timers, deploy returns here; when bit 16 is also
			// set, this return also skips the human-work registration printed below.
			out.println("		if(ts.getTimers().iterator().hasNext())");
			out.println("			return;");
			ConfigProperty [] cp=timerPort.getConfigProperty();
			// A non-blank cronExpression wins. Otherwise initialExpiration (an absolute
			// millisecond date) or else initialDuration sets the first expiry, and
			// intervalDuration the period. These are parsed here, so a missing or non-numeric
			// value throws NumberFormatException during generation.
			String cronExpr=(String)ConfigProperty.getValue("cronExpression",cp);			
			if(cronExpr==null || cronExpr.trim().length()<=0){
				String iniEx=(String)ConfigProperty.getValue("initialExpiration",cp);
				String iniDur=(String)ConfigProperty.getValue("initialDuration",cp);
				String dur=(String)ConfigProperty.getValue("intervalDuration",cp);
				if(iniEx!=null)
					out.println("		ts.createTimer(new Date("+Long.parseLong(iniEx)+"L), "+Long.parseLong(dur) +
							"L, \""+process.getName()+"\");");
				else
					out.println("		ts.createTimer("+Long.parseLong(iniDur)+"L, "+Long.parseLong(dur) +
						"L, \""+process.getName()+"\");");
			}else{
				out.println("		ts.createTimer(\""+cronExpr+"\", \""+process.getName()+"\");");
			}
		}
		if((type&16)==16) {
			out.println("		Security security=null;");
			// The security model is converted to single-line XML at generation time and embedded
			// as a string constant; at deploy time the bean parses it back into a Security object.
			if(process.getDefinitions().getSecurity()!=null) {
				JavaXML conv=new JavaXML();
				conv.setFormat("new-line=false");
				conv.setFormat("class-comments=false");
				conv.setFormat("indent=0");
				Security sec=process.getDefinitions().getSecurity();
				sec.prepare();
				String xml=(String)conv.convert(sec);
				out.println("		workGrant=\""+GenUtility.escapeQuote(xml)+"\";");
				out.println("		zenvizo.convert.XMLJava conv=new zenvizo.convert.XMLJava();");
				out.println("		security=new Security();");
				out.println("		conv.convert(workGrant,security);");
			}
			out.println("		ActivityBacker ab=null;");
			out.println("		List work=new ArrayList();");
			out.println("		AttachmentBacker [] attachment=null;");
			out.println("		getWorkStorage();");
			// Earlier activity definitions of this process are removed before new ones are added.
			out.println("		workStorage.deleteWorkFlow(\""+
					process.getName()+"\");");
			out.println("		FormGenerator formGen=new FormGenerator();");
			out.println();

			Activity [] wrk=process.getUserWork();
			Definitions def=process.getDefinitions();
			for(int i=0;i<wrk.length;i++) {
				if(wrk[i] instanceof Receive) {
					// One ActivityBacker per user-work receive. A null process or activity
					// description is replaced with its name, which changes the model object
					// itself.
					out.println("		ab=new ActivityBacker();");
					out.println("		ab.setProcess(\""+process.getName()+"\");");
					out.println("		ab.setProcessVersion("+process.getVersion()+");");
					if(process.getDescription()==null)
						process.setDescription(process.getName());
					String descr=process.getDescription();
					descr=GenUtility.escapeStringConstant(descr);
					out.println("		ab.setProcessDescription(\""+descr+"\");");
					out.println("		ab.setActivity(\""+wrk[i].getName()+"\");");
					if(wrk[i].getDescription()==null)
						wrk[i].setDescription(wrk[i].getName());
					descr=wrk[i].getDescription();
					descr=GenUtility.escapeStringConstant(descr);
					out.println("		ab.setDescription(\""+descr+"\");");
					out.println("		ab.setSequence("+wrk[i].getSequenceNumber()+");");
					Attachment[] att=null;
					Receive rcv=(Receive) wrk[i];
					if(rcv.getCreateInstance())
						out.println("		ab.setStartable(true);");
					Operation op=def.getPort(rcv.getPortName()).
					getOperation(rcv.getOperationName());
					Message msg=def.getMessage(op.getBestOutput());
					// The attachment array follows the operation's output attachments, naming each
					// after its message; with none, null is stored so the previous backer's array
					// is not carried over.
					att=op.getOutputAttachment();
					if(att!=null) {
						out.println("		attachment=new AttachmentBacker["+att.length+"];");
						for(int j=0;j<att.length;j++) {
							msg=def.getMessage(att[j].getMessageName());
							out.println("		attachment["+j+"]=new AttachmentBacker();");
							out.println("		attachment["+j+"].setName(\""+msg.getName()+"\");");
							if(msg.getDescription()!=null)
								out.println("		attachment["+j+"].setDescription(\""+
										GenUtility.escapeStringConstant(msg.getDescription())+"\");");
							if(att[j].getReadOnly())
								out.println("		attachment["+j+"].setReadOnly(true);");
							if(att[j].getMandatory())
								out.println("		attachment["+j+"].setMandatory(true);");
						}
					}
					else {
						out.println("		attachment=null;");
					}
					out.println("		ab.setAttachment(attachment);");
					out.println("		formGen.generateForm(ab,workForms);");
					out.println("		formGen.generateActHelpForm(ab);");
					out.println("		workStorage.addActivityDef(ab);");
					out.println("		work.add(ab);");
					out.println();
				}
				else if(wrk[i] instanceof Pick) {
					Attachment[] att=null;
					Pick pick=(Pick) wrk[i];
					OnMessage [] om=pick.getOnMessage();
					// Only interactive branches produce a backer; each carries the branch name,
					// and a branch description replaces the activity description set just before.
					for(int j=0;j<om.length;j++) {
						if(om[j].getInteractive()) {
							out.println("		ab=new ActivityBacker();");
							out.println("		ab.setProcess(\""+process.getName()+"\");");
							out.println("		ab.setProcessVersion("+process.getVersion()+");");
							if(process.getDescription()==null)
								process.setDescription(process.getName());
							out.println("		ab.setProcessDescription(\""+
									GenUtility.escapeStringConstant(process.getDescription())+"\");");
							out.println("		ab.setActivity(\""+wrk[i].getName()+"\");");
							if(wrk[i].getDescription()==null)
								wrk[i].setDescription(wrk[i].getName());
							out.println("		ab.setDescription(\""+
									GenUtility.escapeStringConstant(wrk[i].getDescription())+"\");");
							out.println("		ab.setSequence("+wrk[i].getSequenceNumber()+");");
							out.println("		ab.setBranch(\""+om[j].getName()+"\");");
							if(om[j].getDescription()!=null)
								out.println("		ab.setDescription(\""+
										GenUtility.escapeStringConstant
										(om[j].getDescription())+"\");");
							if(pick.getCreateInstance())
								out.println("		ab.setStartable(true);");
							Operation op=def.getPort(om[j].getPortName()).
							getOperation(om[j].getOperationName());
							Message msg=def.getMessage(op.getBestOutput());
							att=op.getOutputAttachment();
							if(att!=null) {
								out.println("		attachment=new AttachmentBacker["+att.length+"];");
								for(int k=0;k<att.length;k++) {
									out.println("		attachment["+k+"]=new AttachmentBacker();");
									msg=def.getMessage(att[k].getMessageName());
									out.println("		attachment["+k+"].setName(\""+msg.getName()+"\");");
									if(msg.getDescription()!=null)
										out.println("		attachment["+k+"].setDescription(\""+
												GenUtility.escapeStringConstant(msg.getDescription())+"\");");
									if(att[k].getReadOnly())
										out.println("		attachment["+k+"].setReadOnly(true);");
									if(att[k].getMandatory())
										out.println("		attachment["+k+"].setMandatory(true);");
								}
							}
							else {
								out.println("		attachment=null;");
							}
							out.println("		ab.setAttachment(attachment);");
							out.println("		formGen.generateForm(ab,workForms);");
							out.println("		formGen.generateActHelpForm(ab);");
							out.println("		workStorage.addActivityDef(ab);");
							out.println("		work.add(ab);");
							out.println();
						}
					}
				}
			}

			// In the generated deploy, each backer's grant is found by activity and branch, and
			// every principal permission is stored. An SQLException for one permission is printed
			// and the loop continues.
			out.println("		if(security!=null) {");
			out.println("			for(Iterator it=work.iterator();it.hasNext();) {");
			out.println("				ab=(ActivityBacker) it.next();");
			out.println("				Grant grant=security.getGrant(ab.getActivity(),ab.getBranch());");
			out.println("				if(grant==null)");
			out.println("					continue;");
			out.println("				PrincipalPermission [] pp=grant.getPrincipalPermission();");
			out.println("				if(pp==null)");
			out.println("					continue;");
			out.println("				for(int i=0;i<pp.length;i++) {");
			out.println("					try {");
			out.println("						workStorage.grantWork(ab.getActivityId(),pp[i].getType(),pp[i].getPrincipal(),pp[i].getPermission());");
			out.println("					} catch (java.sql.SQLException sex) {");
			out.println("						sex.printStackTrace();");
			out.println("						System.err.println(\" id \"+ab.getActivityId()+\" act \"+ab.getActivity()+\" br \"+ab.getBranch()+\" type \"+pp[i].getType()+\" princ \"+pp[i].getPrincipal());");
			out.println("					}");
			out.println("				}");
			out.println("			}");
			out.println("		}");
		}

		out.println("	}");
		out.println();
		out.println("	public void undeploy() throws Exception {");

		// With user work, undeploy removes the workflow definitions before the Dispatcher's own
		// undeploy.
		if((type&16)==16) {
			out.println("		getWorkStorage();");
			out.println("		workStorage.deleteWorkFlow(\""+
					process.getName()+"\");");
		}

		out.println("		super.undeploy();");
		out.println("	}");
		out.println();


		if((type&1)==1) {
			// The generated JMS entry parses the message, picks the engine for its session, writes
			// a start trace record only for a new session, checks mail attachments and runs the
			// engine. Any exception goes to afterExecution with its error flags set.
			out.println("	public void onMessage(javax.jms.Message jmsMessage) {");
			out.println("		ProcessEngineExecution engine=null;");
			out.println("		try {");
			out.println("			cleanup();");
			out.println("			NormalizedMessage nm=parse(jmsMessage);");
			out.println("			String sessionId=getId(nm);");
			out.println("			engine=(ProcessEngineExecution) getProcessEngine(sessionId);");
			out.println("			engine.setDispatcher(this);");
			out.println("			if(traceSession!=null) {");
			out.println("				traceSession.setProcessEngine((ProcessEngine) engine);");
			out.println("				if(sessionCreated) {");
			out.println("					ExecStart exec=(ExecStart) traceSession.createExecRecord(ExecStart.class);");
			out.println("					exec.fill(ExecStart.MESSAGE,lastMessage,null);");
			out.println("					exec.toXml();");
			out.println("				}");
			out.println("			}");
			out.println("			checkMailAttachments(nm,engine.getProcessContext());");
			out.println("			engine.onMessage(nm);");
			out.println("			afterExecution((ProcessEngine) engine,null,false,false);");
			out.println("		} catch (Exception x) {");
			out.println("			try {");
			out.println("				afterExecution((ProcessEngine) engine,x,true,true);");
			out.println("			} catch (FaultException fx) {");
			out.println("				fx.printStackTrace();");
			out.println("			}");
			out.println("		};");
			out.println("	}");
			out.println();

			out.println("	public void setMessageDrivenContext(javax.ejb.MessageDrivenContext ctx) {");
			out.println("		setEJBContext(ctx);");
			out.println("	}");
			out.println();
		}

		if ( (type&4)==4 ) {
			// The generated request/reply entry treats an existing sessionId as a conversation and
			// returns the engine's inbound reply. After a failure it still tries to return a
			// reply, and returns null if that also fails; onRequestMethod is cleared on every
			// path.
			out.println("	public Object onRequest(Object request) {");
			out.println("		ProcessEngineExecution engine=null;");
			out.println("		onRequestMethod=true;");
			out.println("		NormalizedMessage nm=null;");
			out.println("		try {");
			out.println("			nm=parse(request);");
			out.println("			boolean conversation=sessionId!=null;");
			out.println("			String sesId=getId(nm,sessionId);");
			out.println("			engine=(ProcessEngineExecution) getProcessEngine(sesId);");
			out.println("			engine.setDispatcher(this);");
			out.println("			if(traceSession!=null) {");
			out.println("				traceSession.setProcessEngine((ProcessEngine) engine);");
			out.println("				if(sessionCreated) {");
			out.println("					ExecStart exec=(ExecStart) traceSession.createExecRecord(ExecStart.class);");
			out.println("					exec.fill(ExecStart.MESSAGE,nm.getName(),null);");
			out.println("					exec.toXml();");
			out.println("				}");
			out.println("			}");
			out.println("			engine.onMessage(nm);");
			out.println("			nextConversationStep(conversation,(ProcessEngine) engine);");
			out.println("			Object reply=getInboundReply((ProcessEngine) engine,nm);");
			out.println("			afterExecution((ProcessEngine) engine,null,false,false);");
			out.println("			return reply;");
			out.println("		} catch (Exception x) {");
			out.println("			try {");
			out.println("				afterExecution((ProcessEngine) engine,x,true,true);");
			out.println("				try {");
			out.println("					return getInboundReply((ProcessEngine) engine,nm);");
			out.println("				} catch (Exception x2) { x2.printStackTrace(); }");
			out.println("			} catch (FaultException fx) {");
			out.println("				fx.printStackTrace();");
			out.println("			} finally {");
			out.println("				onRequestMethod=false;");
			out.println("			}");
			out.println("		} finally {");
			out.println("			onRequestMethod=false;");
			out.println("		}");
			out.println("		return null;");
			out.println("	}");
			out.println();
			
			// With bit 1 also set, setMessageDrivenContext has already been printed, and printing
			// it again would declare the same method twice.
			if((type&1)!=1) {
				out.println("	public void setMessageDrivenContext(javax.ejb.MessageDrivenContext ctx) {");
				out.println("		setEJBContext(ctx);");
				out.println("	}");
				out.println();
			}
		}

		List ejbPorts=null;

		// Distinct ejb and websrv ports used by receives or pick branches; each also gets its path
		// set to ejbName, and each use prints its own session method.
		ejbPorts=new ArrayList();

		for(int i=0;rec!=null && i<rec.length;i++) {
			if(rec[i] instanceof Receive) {
				Receive rcv=(Receive) rec[i];
				String pn=rcv.getPortName();
				Port start=process.getDefinitions().getPort(pn);

				if(start.getType().equals("ejb") ||
						start.getType().equals("websrv")) {
					start.setPath(ejbName);
					if(!ejbPorts.contains(start))
						ejbPorts.add(start);
					printSessionMethod(out,start,rcv.getCorrelation(),rcv.getOperationName(),
							rcv.getCreateInstance(), rcv.getInteractive());
				}
			}
			else if(rec[i] instanceof Pick) {
				OnMessage [] om=((Pick) rec[i]).getOnMessage();
				for(int j=0;j<om.length;j++) {
					String pn=om[j].getPortName();
					Port start=process.getDefinitions().getPort(pn);
					if(start.getType().equals("ejb") ||
							start.getType().equals("websrv")) {
						start.setPath(ejbName);
						if(!ejbPorts.contains(start))
							ejbPorts.add(start);
						printSessionMethod(out,start,om[j].getCorrelation(),
								om[j].getOperationName(),
								((Pick) rec[i]).getCreateInstance(), om[j].getInteractive());
					}
				}
			}
		}

		out.println();
		out.println("	public void setSessionContext(javax.ejb.SessionContext ctx) {");
		out.println("		setEJBContext(ctx);");
		out.println("	}");
		out.println();
		out.println("	public void ejbActivate() { }");
		out.println();
		out.println("	public void ejbPassivate() { }");
		out.println("}");

		out.close();

		// The interfaces are written after the bean file is closed; they add their own paths to
		// toCompile.
		printEjbIntf(ejbPorts,type);
		return type;
	}

	/** Prints appropiate session method associated with a port,
	 *
	 * @param start the port containing the operation.
	 * @param corr the correlation element for the operation end invocation.
	 * @param opName the name of the operation to be generated
	 */
	@SuppressWarnings("unchecked")
	void printSessionMethod(PrintWriter out,Port start,
			Correlation [] corr,String opName, boolean createInstance, boolean interactive) throws Exception {
		// Prints one public bean method for the first operation of the port named opName. An
		// interactive, non-creating call treats p0 as the session key and leaves it out of the
		// message content.
		String ret=null;
		String mt=null;
		String traceMt =null;
		int startIdx=0;
		if(interactive && !createInstance)
			startIdx=1;  // don't print correlation
		Operation [] op=start.getOperation();
		for(int i=0;i<op.length;i++) {
			if(!op[i].getName().equals(opName)) continue;
			String input=op[i].getBestInput();
			String [] pt=null;
			out.println();
			// Without an input message, the method is the Java name of the operation plus "()",
			// unless the name already contains a parenthesis.
			if(input==null) {
				mt=GenUtility.toJavaName(op[i].getName());
				if(op[i].getName().indexOf("(")==-1)
					mt=mt+"()";
				traceMt = mt;
			}
			else {

				Message msg=process.getDefinitions().getMessage(input);
				String uri=msg.getUri();
				// Input messages must have an "args:" URI; the text after the prefix up to "(" is
				// the method name. If the signature gives types String and int, mt becomes
				// "name(String p0, int p1)" and traceMt "name(String, int)", with any restriction
				// annotation placed before each parameter.
				if(!uri.startsWith("args:"))
					throw new IllegalArgumentException("Session method for "+start.getName()+" "+op[i].getName()+" "+msg.getName()+" "+uri);

				mt=uri.substring(5);
				pt=GenUtility.getParametersType(op[i].getSignature());
				int idx=mt.indexOf("(");
				StringBuilder sb=new StringBuilder(mt.substring(0,idx+1));
				StringBuilder trSb = new StringBuilder(mt.substring(0,idx+1));
				for(int j=0;j<pt.length;j++) {
					if(j>0)
						{sb.append(", "); trSb.append(", ");}

					String anno=getAnnotation(op[i],j);
					if(anno!=null)
						sb.append(anno);

					sb.append(pt[j]).append(" p").append(j);

					trSb.append(pt[j]);
				}
				sb.append(')');
				trSb.append(')');
				mt=sb.toString();
				traceMt =trSb.toString();
			}

			String output=op[i].getBestOutput();
			String retType = null;
			if(output==null) {
				out.print("	public void ");
			}
			else {
				// The return type is the output message URI after its first colon, so "x:Foo"
				// gives "Foo"; a URI without a colon is used whole.
				Message outMsg=process.getDefinitions().getMessage(output);
				retType=outMsg.getUri();
				int sep=retType.indexOf(":");
				if(sep!=-1)
					retType=retType.substring(sep+1);
				out.print("	public "+retType+" ");
			}
			out.println(mt+" throws Exception {");
			out.println("		cleanup();");

			// With no parameters, or only the session-key parameter, the engine runs with a null
			// message.
			if(pt==null || pt.length-startIdx<=0) {
				out.println("		ProcessEngineExecution engine=(ProcessEngineExecution) getProcessEngine(sessionId);");
				out.println("		try {");
				out.println("			String sessionId=getId(null);");
				out.println("			engine=(ProcessEngineExecution) getProcessEngine(sessionId);");
				out.println("			engine.setDispatcher(this);");
				out.println("			if(traceSession!=null) {");
				out.println("				traceSession.setProcessEngine((ProcessEngine) engine);");
				out.println("				if(sessionCreated) {");
				out.println("					ExecStart exec=(ExecStart) traceSession.createExecRecord(ExecStart.class);");
				out.println("					exec.fill(ExecStart.MESSAGE,\""+mt+"\",null);");
				out.println("					exec.toXml();");
				out.println("				}");
				out.println("			}");
				out.println("			engine.onMessage(null);");

				if(!interactive && output!=null)
					out.println("			checkWSOutAttachments(engine.getProcessContext(), \""
							+output+"\");");
			}
			else {
				// One remaining parameter is passed as a single Object and more are packed into an
				// array, with primitives boxed unless they are arrays. With startIdx 1 and three
				// parameters, input[0]=p1 and input[1]=p2.
				if(pt.length-startIdx==1) {
					out.print("		Object input=");
					if(GenUtility.isPrimitive(pt[startIdx]) && !pt[startIdx].endsWith("]"))
						out.println("new "+GenUtility.getWrapType(pt[startIdx])+"(p"+startIdx+");");
					else
						out.println("p"+startIdx+";");
				}
				else {
					out.println("		Object [] input=new Object["+(pt.length-startIdx)+"];");
					for(int j=startIdx;j<pt.length;j++) {
						out.print("		input["+(j-startIdx)+"]=");
						if(GenUtility.isPrimitive(pt[j]) && !pt[j].endsWith("]"))
							out.println("new "+GenUtility.getWrapType(pt[j])+"(p"+j+");");
						else
							out.println("p"+j+";");
					}
				}

				out.println("		ProcessEngineExecution engine=null;");
				out.println("		try {");
				// The input is wrapped in a message named after the input message, carrying the
				// caller's principal; it is added to the engine context and its raw content is
				// cleared.
				out.println("			NormalizedMessage in=new NormalizedMessage();");
				out.println("			in.setName(\""+input+"\");");
				out.println("			in.setContent(input);");
				out.println("			in.setPrincipal(ejbContext.getCallerPrincipal().getName());");
				if (startIdx==0) {
					out.println("			String sessionId=getId(in);");
				} else {
					out.println("			String sessionId=getId(in, p0);");
				}
				out.println("			engine=(ProcessEngineExecution) getProcessEngine(sessionId);");
				out.println("			engine.getProcessContext().addMessage(in);");
				out.println("			in.setRawContent(null);");
				out.println("			lastMessage=in.getName();");
				out.println("			engine.setDispatcher(this);");
				out.println("			if(traceSession!=null) {");
				out.println("				traceSession.setProcessEngine((ProcessEngine) engine);");
				out.println("				if(sessionCreated) {");
				out.println("					ExecStart exec=(ExecStart) traceSession.createExecRecord(ExecStart.class);");
				out.println("					exec.fill(ExecStart.MESSAGE,\""+traceMt+"\",null);");
				out.println("					exec.toXml();");
				out.println("				}");
				out.println("			}");

				if(output!=null) {
					// Records the expected output message name in the Environment record so the
					// process can produce it.
					out.println("			DomMappedRecord env=(DomMappedRecord) engine.getProcessContext().getMessage(\"Environment\").getContent();");
					out.println("			env.put(\"output-message-name\",\""+output+"\");");
				}

				// Interactive calls complete the caller's work item, using StartDescription when
				// they create the instance and WorkDescription otherwise; other calls check
				// web-service input attachments instead.
				if(interactive) {
					if(createInstance) {
						out.println("			StartDescription desc=new StartDescription();");
						out.println("			desc.setUser(ejbContext.getCallerPrincipal().getName());");
						out.println("			desc.setProcess(\""+process.getName()+"\");");
						out.println("			desc.setActivity(\""+start.getName()+"\");");
						out.println("			desc.setProcessVersion("+process.getVersion()+");");
						out.println("			desc.setSessionId(sessionId);");
						out.println("			getWorkStorage().complete(desc);");
					} else {
						out.println("			WorkDescription desc=new WorkDescription();");
						out.println("			desc.setUser(ejbContext.getCallerPrincipal().getName());");
						out.println("			desc.setProcess(\""+process.getName()+"\");");
						out.println("			desc.setActivity(\""+start.getName()+"\");");
						out.println("			desc.setProcessVersion("+process.getVersion()+");");
						out.println("			desc.setSessionId(sessionId);");
						out.println("			getWorkStorage().complete(desc);");
					}
				} else {
					out.println("			checkWSInAttachments(engine.getProcessContext(), \""
							+input+"\");");
				}

				// A single input is wrapped in a one-element array so the validator always
				// receives an array.
				if(op[i].getValidate()){
					out.println("			if(input instanceof Object [])");
					out.println("				RestrictionsValidator.validate(this,\""+traceMt+"\", input);");
					out.println("			else {");
					out.println("				Object [] array=new Object[1];");
					out.println("				array[0]=input;");
					out.println("				RestrictionsValidator.validate(this,\""+traceMt+"\", array);");
					out.println("			}");
				}

				out.println("			engine.onMessage(in);");

				if(!interactive && output!=null)
					out.println("			checkWSOutAttachments(engine.getProcessContext(), \""
							+output+"\");");
			}

			out.println("			afterExecution((ProcessEngine) engine,null,false,false);");
			out.println("		} catch (Exception x) {");
			// Failures go to afterExecution with the exception; the method then goes on to read
			// the output, as in the normal path.
			out.println("			afterExecution((ProcessEngine) engine,x,true,false);");
			out.println("		}");

			if(output!=null) {
				out.println("		NormalizedMessage out=engine.getProcessContext().getMessage(\""+output+"\");");
				// For each correlation with pattern "out", one initializeCorrelation call is
				// printed per matching set in the output message's map, which is assumed to be
				// present.
				if(corr!=null) {
					Message msg=process.getDefinitions().getMessage(output); 
					CorrelationMap [] cm=msg.getCorrelationMap();
					for(int j=0;j<corr.length;j++) {
						if(!"out".equals(corr[j].getPattern())) continue;
						String actCor=corr[j].getCorrelationSetName();
						for(int k=0;k<cm.length;k++) {
							if(actCor.equals(cm[k].getCorrelationSetName())) {
								out.println("		initializeCorrelation(out,false);");
							}
						}
					}
				}
				// Primitive return types are unwrapped from the content. Types that map to a
				// primitive return null when there is no message or no content. Any other type
				// returns null only when the message is missing.
				if(GenUtility.isPrimitive(retType)) {
					out.println("		return "+
							GenUtility.getUnwrapCode(retType,"out.getContent()")+";");
				}else if (GenUtility.getPrimType(retType)!=null) {
					out.println("		if(out==null || out.getContent()==null)");
					out.println("			return null;");
					out.println("		return ("+retType+") out.getContent();");
				}else {
					out.println("		if(out==null)");
					out.println("			return null;");
					out.println("		return ("+retType+") out.getContent();");
				}
			}
			out.println("	}");
			break;
		}
	}

	/** Prints the EJB home and EJB interfaces for the EJB port file name.
	 *
	 * @param ejbPorts ports that are of 'ejb' type and are also initial ports.
	 * @param type the component type flags.
	 */
	@SuppressWarnings("unchecked")
	private void printEjbIntf(List ejbPorts, int type) throws Exception {
		// Writes the remote interface "<Class>Ejb" and the home "<Class>Home" into the package
		// directory and adds both to toCompile.
		StringBuffer sb=new StringBuffer(ejbPath).append(File.separator);
		sb.append(GenUtility.toJavaName(process.getName()));
		sb.append(File.separator);

		String cn=GenUtility.toJavaClass(process.getName())+"Ejb";
		toCompile.add(sb.toString()+cn+".java");
		PrintWriter out=new PrintWriter(new FileWriter(sb.toString()+cn+".java"));
		System.err.println("FILE "+sb.toString()+cn+".java");

		// select correct imports
		out.println("package "+GenUtility.toJavaName(process.getName())+";");
		out.println();
		out.println("import java.rmi.RemoteException;");
		out.println("import javax.ejb.EJBObject;");
		out.println("import java.util.*;");
		out.println();
		out.println("import zenvizo.util.MethodParameterNames;");
		out.println("import zenvizo.util.ParameterRestriction;");
		out.println();

		out.println("public interface "+cn+" extends EJBObject {");
		// Both methods are declared for every process, whatever the mask.
		out.println("\n	public boolean changeState(String sess, int state) throws RemoteException;");
		out.println("\n	public boolean setSuspend(String sess, boolean how, long until) throws RemoteException, Exception;");

		if(ejbPorts!=null) {
			int sz=ejbPorts.size();
			for(int i=0;i<sz;i++) {
				Port start=(Port) ejbPorts.get(i);
				String ret=null;
				String mt=null;

				Operation [] op=start.getOperation();
				// Declares a method for every operation of each collected port, not only the
				// operations named by receives.
				for(int j=0;j<op.length;j++) {
					String input=op[j].getBestInput();
					String [] pt=null;
					String [] pn=null;
					out.println();
					if(input==null) {
						mt=GenUtility.toJavaName(op[j].getName());
						if(op[j].getName().indexOf("(")==-1)
							mt=mt+"()";
					}
					else {

						Message msg=process.getDefinitions().getMessage(input);
						String uri=msg.getUri();
						if(!uri.startsWith("args:"))
							throw new IllegalArgumentException("Session method for "+start.getName()+" "+op[j].getName()+" "+msg.getName()+" "+uri);

						mt=uri.substring(5);
						pt=GenUtility.getParametersType(op[j].getSignature());
						pn=GenUtility.getParameters(op[j].getParametersName());
						// Declared parameter names are listed space-separated in a
						// MethodParameterNames annotation and used in the signature; a parameter
						// without a name falls back to pN.
						if(pn!=null && pn.length>0) {
							out.print("	@MethodParameterNames(\"");
							for(int k=0;k<pn.length;k++) {
								if(k>0) out.print(" ");
								out.print(pn[k]);
							}
							out.println("\")");
						}
						int idx=mt.indexOf("(");
						StringBuilder msb=new StringBuilder(mt.substring(0,idx+1));
						for(int k=0;k<pt.length;k++) {
							if(k>0)
								msb.append(", ");

							String anno=getAnnotation(op[j],k);
							if(anno!=null)
								msb.append(anno);

							String paramName="p"+k;
							if( pn != null && pn.length >= k+1 )
								paramName=pn[k];
							msb.append(pt[k]).append(" ").append(paramName);
						}
						msb.append(')');
						mt=msb.toString();
					}

					String output=op[j].getBestOutput();
					String retType = null;
					if(output==null)
						out.print("	public void ");
					else {
						Message outMsg=process.getDefinitions().getMessage(output);
						retType=outMsg.getUri();
						int sep=retType.indexOf(":");
						if(sep!=-1)
							retType=retType.substring(sep+1);
						out.print("	public "+retType+" ");
					}
					out.println(mt+" throws RemoteException, Exception;");
				}
			}
		}

		out.println("\n	public void deploy() throws RemoteException, Exception;");
		out.println("\n	public void undeploy() throws RemoteException, Exception;");
		// Work methods are declared only with bit 16, and timer accessors only when expirable
		// activities exist.
		if((type&16)==16)	{
			out.println("\n	public String startWork(String user, String perms, List timers) throws RemoteException;");
			out.println("\n	public List getWorkValues(zenvizo.server.system.bpm.backer.ActivityBacker ab) throws RemoteException, Exception;");
			out.println("\n	public boolean setWorkValues(zenvizo.server.system.bpm.backer.ActivityBacker ab, List values) throws RemoteException, Exception;");
		}
		Activity [] expirable=process.getExpirable();
		if(expirable!=null && expirable.length>0) {
			out.println("\n	public java.util.List getTimers(String sess) throws RemoteException, Exception;");
			out.println("\n	public boolean setTimers(String sess, java.util.List timers) throws RemoteException, Exception;");

		}
		out.println("\n	public boolean hasTimers() throws RemoteException;");
		out.println("\n	public boolean isStartable() throws RemoteException;");
		out.println("\n	public boolean replay(String id, int start, int stop, java.util.List skip, int endState) throws RemoteException, Exception;");
		out.println("}");

		out.close();

		// The home declares a single no-argument create returning the remote interface; the
		// generated Deployer relies on it.
		String hn=GenUtility.toJavaClass(process.getName())+"Home";
		toCompile.add(sb.toString()+hn+".java");
		out=new PrintWriter(new FileWriter(sb.toString()+hn+".java"));
		System.err.println("FILE "+sb.toString()+hn+".java");
		out.println("package "+GenUtility.toJavaName(process.getName())+";");
		out.println();
		out.println("import java.rmi.RemoteException;");
		out.println("import javax.ejb.CreateException;");
		out.println("import javax.ejb.EJBHome;");
		out.println();
		out.println("import zenvizo.util.ParameterRestriction;");
		out.println();		
		out.println("public interface "+hn+" extends EJBHome {");
		out.println("	public "+cn+" create() throws CreateException, RemoteException;");
		out.println("}");

		out.close();
	}

	/** Generates the process execution engine.
	 * 
	 * @param type the component type flags.
	 * @param fn the file name of the enginer java file.
	 */
	private void printEngine(int type, String fn) throws Exception {
		// The engine's onMessage stores a non-null message, records its name, lets the dispatcher
		// update the sequence, runs execScope0 and returns the content of the "jeebop-bpm-reply"
		// message, or null.
		PrintWriter out=new PrintWriter(
				new FileWriter(fn));

		out.println("package "+GenUtility.toJavaName(process.getName())+";");
		out.println();
		out.println("import java.util.*;");
		out.println("import java.lang.reflect.Array;");

		out.println("import javax.jms.*;");
		out.println();
		out.println("import zenvizo.process.*;");
		out.println("import zenvizo.process.bpel.trace.*;");
		out.println("import zenvizo.record.cci.*;");
		out.println("import zenvizo.transform.Transformer;");
		out.println("import zenvizo.server.system.bpm.backer.*;");
		out.println();

		String className=GenUtility.toJavaClass(process.getName())+"Engine";
		out.println("public class "+className+
			" extends zenvizo.process.ProcessEngine "+
			"implements zenvizo.process.ProcessEngineExecution {");
		out.println();
		out.println("	public "+className+"(String name) {");
		out.println("		super(name);");
		out.println("	}");
		out.println();

		out.println("	public Object onMessage(NormalizedMessage nm) throws Exception {");

		// The trace level is hard-coded only when positive.
		if(process.getTrace()>0)
			out.println("		trace="+process.getTrace()+";");

		out.println("		if(nm!=null) {");
		out.println("			context.addMessage(nm);");
		out.println("			receivedMessage=nm.getName();");
		out.println("			dispatcher.updateSequence(nm,this);");
		out.println("			if(stderrTrace>0)");
		out.println("				System.err.println(\"onMessage : \"+nm.getName());");
		out.println("		}");
		out.println("		else if(stderrTrace>0)");
		out.println("			System.err.println(\"onMessage null \");");
		// Relies on an execScope0 method being present in the generated class or in ProcessEngine.
		out.println("		execScope0();");
		out.println("		nm=context.getMessage(\"jeebop-bpm-reply\");");
		out.println("		Object reply=null;");
		out.println("		if(nm!=null)");
		out.println("			reply=nm.getContent();");
		out.println("		return reply;");
		out.println("	}");
		out.println();

		// print Scope 
		process.getScope().generate(out,process);

		out.println("}");

		out.close();
	}

	private void printDeployer(String fn) throws Exception {
		// The generated main looks up the home by the process package name, narrows it, creates
		// the bean and calls deploy, or undeploy when isUndeploy reports it from the arguments.
		PrintWriter out=new PrintWriter(
				new FileWriter(fn));

		int type=0;

		out.println("package "+GenUtility.toJavaName(process.getName())+";");
		out.println();
		out.println("public class Deployer extends zenvizo.process.DeployerBase {");
		out.println("	public static void main(String args []) throws Exception {");
		out.println("		Object obj=getHome(args, \""+GenUtility.toJavaName(process.getName())+"\");");
		out.println("		"+GenUtility.toJavaClass(process.getName())+
				"Home home="+
				"("+GenUtility.toJavaClass(process.getName())+"Home)");
		out.println("			javax.rmi.PortableRemoteObject.narrow(obj,"+
				GenUtility.toJavaClass(process.getName()) +"Home.class);");
		out.println("		"+GenUtility.toJavaClass(process.getName())+
				"Ejb ejb="+
				"home.create();");
		out.println("		if(isUndeploy(args)==false)");
		out.println("			ejb.deploy();");
		out.println("		else");
		out.println("			ejb.undeploy();");
		out.println("	}");
		out.println("}");

		out.close();
	}	

	// Prints JMS settings for the variable jmc, prefixing each line with xtab. After the first
	// four characters, the port URI is split at the first "#": "jms:F#Q" gives factory "F" and
	// destination "Q". Without "#", substring(0,-1) throws.
	public static void configureJms(PrintWriter out, Port port, String jmc, String xtab)
	throws Exception {
		String uri=port.getUri();
		uri=uri.substring(4);
		int del=uri.indexOf("#");
		out.println(xtab+jmc+".setFactory(\""+uri.substring(0,del)+"\");");
		out.println(xtab+jmc+".setDestination(\""+uri.substring(del+1)+"\");");

		ConfigProperty [] cp=port.getConfigProperty();
		String val=null;
		String tx=null;
		if(cp!=null) {
			// Selector and durable are printed only when configured; transacted and
			// acknowledgeMode are read here and printed below.
			val=(String) ConfigProperty.getValue("selector",cp);
			if(val!=null) out.println(xtab+jmc+".setSelector(\""+val+"\");");
			val=(String) ConfigProperty.getValue("durable",cp);
			if(val!=null) out.println(xtab+jmc+".setDurable(\""+val+"\");");
			tx=(String) ConfigProperty.getValue("transacted",cp);
			val=(String) ConfigProperty.getValue("acknowledgeMode",cp);
		}

		out.println(xtab+"DomMappedRecord env=(DomMappedRecord) context.getMessage(\"Environment\").getContent();");
		// At run time an "inputMessageSelector" in the Environment record replaces the selector
		// once, since it is removed after use.
		out.println(xtab+"if(env.get(\"inputMessageSelector\")!=null) {");
		out.println(xtab+"\t"+jmc+".setSelector((String) env.getFirstValue(\"inputMessageSelector\"));");
		out.println(xtab+"\tenv.remove(\"inputMessageSelector\");");
		out.println(xtab+"}");

		// Transacted defaults to false. Only CLIENT_ACKNOWLEDGE is honoured; every other value,
		// including none, becomes AUTO_ACKNOWLEDGE.
		if(tx==null)
			tx="false";
		if("CLIENT_ACKNOWLEDGE".equals(val)) 
			val="javax.jms.Session.CLIENT_ACKNOWLEDGE";
		else
			val="javax.jms.Session.AUTO_ACKNOWLEDGE";
		out.println(xtab+jmc+".setJmsParameters("+tx+","+val+");");
	}

	public static void setTimer(PrintWriter out, int seq,boolean check, 
			boolean isScope, String xtab) throws Exception
	{
		// Prints either a scope timeout check or an addTimer call for the given sequence number.
		if(check)
			out.println(xtab+"checkScopeTimeout("+seq+");");
		else
			out.println(xtab+"addTimer("+seq+","+isScope+");");
	}

	// Invokes use this overload, which never marks a slot for instance creation.
	private int printMessageDetail(PrintWriter out, int seq, int count,
			Port port, Operation oper, Correlation [] cor, boolean receive) throws Exception{
		return printMessageDetail(out, seq, count, port, oper, cor, receive, false);
	}

	private int printMessageDetail(PrintWriter out, int seq, int count,
			Port port, Operation oper, Correlation [] cor, boolean receive, boolean create)
	throws Exception
	{
		boolean createInstance=false;
		String mn=null;
		// Pass 0 handles the input side and pass 1 the output side; each side with a message or
		// attachments fills one slot and advances count. procInput is true on the input side of an
		// ejb or websrv receive, on the output side of other receives and on an invoke's output,
		// and false otherwise.
		for(int io=0;io<2;io++) {
			Attachment [] att=null;
			boolean procInput=false;
			if(io==0) {
				if(receive && ( port.getType().equals("ejb") || port.getType().equals("websrv") ) ) {
					procInput=true;
					mn=oper.getBestInput();
					att=oper.getInputAttachment();
				}
				// The input message and attachments are taken for every port type, whatever
				// procInput says.
				mn=oper.getBestInput();
				att=oper.getInputAttachment();
				
			}
			else {
				if(receive) {
					if ( (port.getType().equals("ejb") || port.getType().equals("websrv")) ){
						 procInput=false;
					} else {
						procInput=true;
						// Only the output side of a receive on a non-session port can carry the
						// create flag.
						createInstance=create;
					}
				} else 
					procInput=true;
				mn=oper.getBestOutput();
				att=oper.getOutputAttachment();
			}
			if(mn!=null || att!=null) {
				// Each slot is wrapped in its own block so the repeated local names msgAttach,
				// msgCorr and the others do not clash.
				out.println("		{");
				if(att!=null) {
					out.print("		String [] msgAttach={");
					for(int ia=0;ia<att.length;ia++) {
						if(ia>0) out.print(",");
						Message attMes=process.getDefinitions().getMessage(att[ia].getMessageName());
						out.print("\""+att[ia].getMessageName());
						// An attachment whose message URI starts with "record:" is written as
						// "name:rest": message "att" with URI "record:Invoice" gives
						// "att:Invoice".
						if(attMes.getUri().startsWith("record:"))
							out.print(":"+attMes.getUri().substring(7)+"\"");
						else
							out.print("\"");
					}
					out.println("};");
				}
				if(procInput) {
					if(att!=null) {
						out.print("		boolean [] msgMandat={");
						for(int ia=0;ia<att.length;ia++) {
							if(ia>0) out.print(",");
							out.print(att[ia].getMandatory());
						}
						out.println("};");
					}
				}
				Message msg=null;
				if(mn!=null) msg=process.getDefinitions().getMessage(mn);
				System.err.println("	Message "+(msg!=null ? msg.getName() : null));
				boolean hasCorrelations=false;
				// Correlation arrays are printed only if at least one correlation set name appears
				// in this message's map; the arrays then cover every correlation, matched or not.
				if(cor!=null && msg!=null) {
					for(int j=0;j<cor.length;j++) {
						String csn=cor[j].getCorrelationSetName();
						CorrelationMap [] cm=msg.getCorrelationMap();
						if(cm!=null) {
							for(int k=0;k<cm.length;k++) {
								if(csn.equals(cm[k].getCorrelationSetName())) {
									hasCorrelations=true;
									break;
								}
							}
							if(hasCorrelations) break;
						}
					} 
				}
				if(hasCorrelations) {
					out.print("		String [] msgCorr={");
					for(int j=0;j<cor.length;j++) {
						if(j>0) out.print(",");
						out.print("\""+cor[j].getCorrelationSetName()+"\"");
					}
					out.println("};");
					out.print("		String [] msgCorrPatt={");
					for(int j=0;j<cor.length;j++) {
						if(j>0) out.print(",");
						// Sides that are not processed as input force patterns lacking "out" to
						// "out".
						if(!procInput && (cor[j].getPattern().indexOf("out")==-1))
							out.print("\"out\"");
						else
							out.print("\""+cor[j].getPattern()+"\"");
					}
					out.println("};");
					out.print("		String [] msgCorrTrans={");
					for(int j=0;j<cor.length;j++) {
						if(j>0) out.print(",");
						String csn=cor[j].getCorrelationSetName();
						CorrelationMap [] cm=msg.getCorrelationMap();
						System.err.println("		 Corr "+cor[j].getCorrelationSetName()+
								" pat "+cor[j].getPattern());
						boolean didit=false;
						if(cm!=null) {
							for(int k=0;k<cm.length;k++) {
								System.err.println	("			 CorrMap "+csn+
										" cm "+cm[k].getCorrelationSetName()+
										" trans "+cm[k].getTransformer());
								if(csn.equals(cm[k].getCorrelationSetName())) {
									out.print("\""+cm[k].getTransformer()+"\"");
									didit=true;
									break;
								}
							}
						}
						// A correlation with no transformer in the map gets an empty string,
						// keeping the arrays parallel.
						if(!didit)
							out.print("\"\"");
					}		
					out.println("};");
					out.print("		boolean [] initCorr={");
					for(int j=0;j<cor.length;j++) {
						if(j>0) out.print(",");
						out.print(cor[j].getInitiate());
					}
					out.println("};");
				}
				else {
					out.println("		String [] msgCorr=null;");
					out.println("		String [] msgCorrPatt=null;");
					out.println("		String [] msgCorrTrans=null;");
					out.println("		boolean [] initCorr=null;");
				}
				String uri=null;
				if(msg!=null) 
					uri=msg.getUri();
				if(receive)
					out.print("		receive");
				else
					out.print("		invoke");
				out.print("MessageDetail["+count+"]=new "+
						"MessageDetail(");
				if(msg!=null)
					out.print(seq+",\""+msg.getName()+"\",\""+uri+"\",");
				else
					out.print(seq+",null,null,");
				if(procInput)
					out.print("true,");
				else
					out.print("false,");
				if(oper.getSkipDuplicate() || process.getSkipDuplicate())
					out.print("true,");
				else
					out.print("false,");
				if(procInput) {
					if(att!=null)
						out.print("msgAttach,msgMandat,");
					else
						out.print("null,null,");
				}else {
					if(att!=null)
						out.print("msgAttach,null,");
					else
						out.print("null,null,");
				}
				// When none of the correlations matched, the variables were printed as null, so
				// passing them passes nulls.
				if(cor!=null)
					out.println("msgCorr,msgCorrPatt,msgCorrTrans,initCorr);");
				else
					out.println("null,null,null,null);");
				if ( receive )
					out.print("		receive");
				else
					out.print("		invoke");
				out.println("MessageDetail["+count+"].setStrictParse("+
					oper.getValidate()+");");
				// Validation during parsing is turned on only for creating, validated JMS slots.
				if ( createInstance && oper.getValidate() && "jms".equals(port.getType())) {
					if ( receive )
						out.print("		receive");
					else
						out.print("		invoke");
						out.println("MessageDetail["+count+"].setValidateOnParse(true);");
				}
				out.println("		}");
				count++;
			}
		}
		return count;
	}

	// Builds a ParameterRestriction annotation from the config properties of parameter idx, or
	// returns null when there are none. Types "maxLength" and "pattern" with values "10" and
	// "[A-Z]+" give @ParameterRestriction(type={"maxLength", "pattern"},value={"10", "[A-Z]+"})
	// with a trailing space, so it can go directly before the parameter type.
	String getAnnotation(Operation op, int idx) {
		ConfigProperty [] cp=op.getConfigProperty(idx);
		if(cp==null)
			return null;

		StringBuilder sb=new StringBuilder("@ParameterRestriction(type={");
		for(int i=0;i<cp.length;i++) {
			if(i>0)
				sb.append(", ");
			sb.append("\"").append(cp[i].getConfigPropertyType()).append("\"");
		}
		sb.append("},value={");
		for(int i=0; i<cp.length; i++) {
			if(i>0)
				sb.append(", ");
			sb.append("\"").append(cp[i].getConfigPropertyValue().toString());
			sb.append("\"");
		}
		sb.append("}) ");

		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	public static void main(String [] args) throws Exception {
		
		// Reads the process XML from args[0]; the output path defaults to "bpm" and is replaced
		// only when exactly two arguments are given.
		byte [] content=FileContent.getContent(args[0]);
		String path="bpm";
		if(args.length==2)
			path=args[1];

		// Maps the BPEL packages and maps each activity element name to the activity property, and
		// the reporter elements to reporter-definition, so they bind to the process model classes.
		XMLJava conv=new XMLJava();
		conv.setFormat("package.1=zenvizo.process.bpel");
		conv.setFormat("package.2=zenvizo.server.deploy");
		conv.setFormat("package.2=zenvizo.server.deploy");
		conv.setFormat("ignore-comments=false");
		conv.setFormat("map-all.assign=activity");
		conv.setFormat("map-all.alert=activity");
		conv.setFormat("map-all.call-java=activity");
		conv.setFormat("map-all.compensate=activity");
		conv.setFormat("map-all.empty=activity");
		conv.setFormat("map-all.flow=activity");
		conv.setFormat("map-all.invoke=activity");
		conv.setFormat("map-all.pick=activity");
		conv.setFormat("map-all.receive=activity");
		conv.setFormat("map-all.reply=activity");
		conv.setFormat("map-all.scope=activity");
		conv.setFormat("map-all.sequence=activity");
		conv.setFormat("map-all.switch=activity");
		conv.setFormat("map-all.terminate=activity");
		conv.setFormat("map-all.throw=activity");
		conv.setFormat("map-all.transform=activity");
		conv.setFormat("map-all.wait=activity");
		conv.setFormat("map-all.while=activity");
		conv.setFormat("map-all.bi-reporter=reporter-definition");
		conv.setFormat("map-all.bam-reporter=reporter-definition");
		conv.setFormat("map-all.execution-reporter=reporter-definition");
		conv.setFormat("map-all.re-throw=activity");
		conv.setFormat("map-all.for-each=activity");
		
		conv.setFormat("map-all.if=activity");
		conv.setFormat("map-all.repeat-until=activity");
		
		zenvizo.process.bpel.Process proc=new zenvizo.process.bpel.Process();
		conv.convert(content,proc);
		// The model is sorted and its parent cleared before generation reads it.
		proc.sort();
		proc.setParent(null);

		String [] faults = proc.getScope().getFaultName();
		if ( faults == null)
			System.err.println("FAULTS null"); 
		else {
			System.err.print("FAULTS");
			for(int i=0; i<faults.length; ++i) 
				System.err.println("\t"+faults[i]);
		}
	
		// Prints the scope's fault names and an XML dump of the model to stderr before generating.
		System.err.println(	toXml(proc));
		ProcessGenerator pgen=new ProcessGenerator(proc,path,
				"rmi://localhost:1099/");
		pgen.generate();

	}
}

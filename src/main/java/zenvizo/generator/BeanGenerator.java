/*
 * Builds, as text, the Java sources and XML descriptors for a stateless session bean that has one
 * method, execute: a serializable data class, the remote and home interfaces, the bean class, an
 * ejb-jar descriptor, a web.xml, a test JSP and two application-level descriptors. The generators
 * share one naming scheme: the remote interface is beanName, the home is beanName+"Home" and the
 * class is beanName+"EJB", and the descriptors refer to those names. They therefore must all be
 * called with the same beanName and packageName. The in and out objects matter only through their
 * runtime classes and, for the JSP, their JavaBeans properties. save writes a string to disk;
 * compileClass and generateStub then read what was written, so files must be saved before those
 * two run.
 */
package zenvizo.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.EjbJar;
import zenvizo.tools.Generator;
import zenvizo.tools.Javac;
import zenvizo.util.FileContent;

/**
* Generates the source and deployment files of a session bean.
*/
public class BeanGenerator {
	/**
	 * Date stamp format for every generated header. SimpleDateFormat is not thread-safe, so one
	 * generator instance should not build headers from several threads at once.
	 */
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Separator of the running platform, so generated files use the host's line endings; shared by
	 * all instances.
	 */
	static String nl=System.getProperty("line.separator");
	
	/**
	 * Generate a bean java file (implementing java.io.Serializable).
	 * @param beanName The bean class name.
	 * @param packageName The java class package name.
	 * @param l A list of String[].
	 *        0: Java type full name (example: java.lang.String.class.getName(),int.class.getName() ...) 
	 *        1: Java attribute name.
	 * @return A java file.
	 */
	public String generateBean(String beanName,String packageName,ArrayList l) {
		// Each entry of l must be a String[] with at least two elements; another element type
		// throws ClassCastException when it is cast below.
		StringBuffer sb=new StringBuffer();
		
		// The header goes first so the comment block comes before the package statement.
		generateHeader(sb,beanName);
		// A null or empty packageName puts the class in the default package; every generator below
		// applies the same test.
		if (packageName!=null && packageName.length()!=0)
			sb.append("package ").append(packageName).append(";").append(nl).append(nl);
		sb.append("public class ").append(beanName).append(" implements java.io.Serializable {").append(nl);
		
		// Attributes
		for (int i=0; i<l.size(); i++) {
			String[] t=(String[])l.get(i);
			// The type string is copied verbatim and the field gets no access modifier. An entry
			// {"int","count"} gives the line "int count;".
			sb.append(t[0]).append(" ").append(t[1]).append(";").append(nl);
		}
		sb.append(nl);
		
		// Constructor
		sb.append("\tpublic ").append(beanName).append("() { }").append(nl);
		
		// Accessors
		for (int i=0; i<l.size(); i++) {
			sb.append(nl);
			String[] t=(String[])l.get(i);
			// Only the first character is upper-cased, so an empty attribute name throws here.
			// {"int","count"} yields "public void setCount(int p) { count=p; }" and "public int
			// getCount() { return count; }"; the setter parameter is always named p.
			sb.append("\tpublic void set").append(Character.toUpperCase(t[1].charAt(0)));
			sb.append(t[1].substring(1)).append("(");
			sb.append(t[0]).append(" p) { ").append(t[1]).append("=p; }").append(nl);
			sb.append("\tpublic ").append(t[0]).append(" get");
			sb.append(Character.toUpperCase(t[1].charAt(0))).append(t[1].substring(1)).append("() { return ");
			sb.append(t[1]).append("; }").append(nl);
		}
		
		// The closing brace gets no separator, so the returned text does not end with a newline.
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Generate the EJB Object java interface.
	 * @param beanName The bean class name.
	 * @param packageName The java class package name.
	 * @param in Input object (can be null).
	 * @param out Output object (can be null).
	 * @return The java file.
	 */
	public String generateRemote(String beanName,String packageName,Object in,Object out) {
		// Produces the remote interface, named exactly beanName, with a single execute method. A
		// sample instance of the wanted class is enough for in and out, because only
		// getClass().getName() is read from them.
		StringBuffer sb=new StringBuffer();
		
		generateHeader(sb,beanName);
		if (packageName!=null && packageName.length()!=0)
			sb.append("package ").append(packageName).append(";").append(nl).append(nl);
		sb.append("import java.rmi.RemoteException;").append(nl);
		sb.append("import javax.resource.ResourceException;").append(nl);
		sb.append("import javax.ejb.EJBObject;").append(nl);
		sb.append(nl);
		sb.append("public interface ").append(beanName);
		sb.append(" extends EJBObject {").append(nl);
		sb.append(nl);
		// A null out gives a void return. An out that is a java.lang.String gives "public
		// java.lang.String execute(...)".
		String className="void";
		if (out!=null)
			className=out.getClass().getName();
		sb.append("\tpublic ");
		sb.append(className).append(" ");
		sb.append("execute").append("(");
		// A null in gives a no-argument execute(); otherwise there is one parameter named in,
		// matching the signature generateEJB writes.
		if (in!=null)
			sb.append(in.getClass().getName()).append(" in");
		sb.append(")").append(nl);
		// RemoteException is required on remote interface methods. ResourceException matches the
		// throws clause of the bean's execute.
		sb.append("\tthrows RemoteException, ResourceException;").append(nl);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Generate the EJB Object home java interface.
	 * @param beanName The bean class name.
	 * @param packageName The java class package name.
	 * @return The java file.
	 */
	public String generateHome(String beanName,String packageName) {
		// The header names the file beanName+"Home", which matches the interface declared below.
		StringBuffer sb=new StringBuffer();
		
		generateHeader(sb,beanName+"Home");
		if (packageName!=null && packageName.length()!=0)
			sb.append("package ").append(packageName).append(";").append(nl).append(nl);
		sb.append("import java.rmi.RemoteException;").append(nl);
		sb.append("import javax.ejb.CreateException;").append(nl);
		sb.append("import javax.ejb.EJBHome;").append(nl);
		sb.append(nl);
		sb.append("public interface ").append(beanName).append("Home extends EJBHome {").append(nl);
		sb.append("\t");
		// When a package is given, create() returns the fully qualified remote interface:
		// packageName "a.b" and beanName "Calc" give "a.b.Calc create()".
		if (packageName!=null && packageName.length()!=0)
			sb.append(packageName).append(".");
		sb.append(beanName).append(" create() throws CreateException, RemoteException;").append(nl);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Generate the EJB java class.
	 * @param beanName The bean class name.
	 * @param packageName The java class package name.
	 * @param in Input object (can be null).
	 * @param out Output object (can be null).
	 * @param withJca True to generate the resources needed to use JCA.
	 * @param withJdbc True to generate the datasource for the application servers.
	 * @param withJms True to generate the JMS.
	 * @return The java file.
	 */
	public String generateEJB(String beanName,String packageName,Object in,Object out,boolean withJca,boolean withJdbc,boolean withJms) {
		// Each of the three flags independently adds imports, fields, a JNDI lookup in ejbCreate,
		// acquisition at the start of execute and release before it returns. A flag's parts
		// therefore appear together or not at all, and the generated variables they share must
		// keep the same names.
		StringBuffer sb=new StringBuffer();
		
		generateHeader(sb,beanName+"EJB");
		if (packageName!=null && packageName.length()!=0)
			sb.append("package ").append(packageName).append(";").append(nl).append(nl);
		sb.append("import javax.ejb.*;").append(nl);
		sb.append("import javax.naming.*;").append(nl);
		sb.append("import javax.resource.ResourceException;").append(nl);
		sb.append(nl);
		// Imports must come before the class declaration, so each flag is tested here and then
		// tested again for fields and code.
		if (withJca) {
			sb.append("// for JCA use").append(nl);
			sb.append("import javax.resource.cci.*;").append(nl);
			sb.append("import javax.resource.spi.*;").append(nl);
			sb.append("import zenvizo.connector.SynchroInteractionSpec;").append(nl);
			sb.append("import zenvizo.connector.TerminalRecordUtility;").append(nl);
			sb.append(nl);
		}
		if (withJdbc) {
			sb.append("// for JDBC use").append(nl);
			sb.append("import javax.sql.DataSource;").append(nl);
			sb.append("import java.sql.*;").append(nl);
			sb.append(nl);
		}
		if (withJms) {
			sb.append("// for JMS use").append(nl);
			sb.append("import javax.jms.QueueConnectionFactory;").append(nl);
			sb.append("import javax.jms.QueueConnection;").append(nl);
			sb.append("import javax.jms.QueueSession;").append(nl);
			sb.append("import javax.jms.QueueSender;").append(nl);
			sb.append("import javax.jms.Queue;").append(nl);
			sb.append("import javax.jms.TextMessage;").append(nl);
			sb.append("import javax.jms.JMSException;").append(nl);
			sb.append(nl);
		}
		sb.append("public class ").append(beanName).append("EJB implements SessionBean {").append(nl);
		// These fields keep the factories resolved once in ejbCreate, so each execute call uses
		// them without a new lookup.
		if (withJca) {
			sb.append("// JCA resources").append(nl);
			sb.append("private ConnectionFactory cf;").append(nl);
			sb.append("private RecordFactory rf;").append(nl);
			sb.append("private MappedRecord mr;").append(nl);
			sb.append("private ResourceWarning rw;").append(nl);
			sb.append(nl);
		}
		if (withJdbc) {
			sb.append("// JDBC resources").append(nl);
			sb.append("private DataSource ds;").append(nl);
			sb.append(nl);
		}
		if (withJms) {
			sb.append("// JMS resources").append(nl);
			sb.append("private QueueConnectionFactory qf;").append(nl);
			sb.append("private Queue queue;").append(nl);
			sb.append(nl);
		}
		if (out!=null)
			sb.append("// Result object").append(nl).append("private ").append(out.getClass().getName()).append(" result;").append(nl);
		sb.append(nl);
		// The generated constructor declares NamingException even though its body is empty.
		sb.append("\tpublic ").append(beanName).append("EJB()");
		sb.append(" throws javax.naming.NamingException { }").append(nl);
		sb.append(nl);
		sb.append("\tpublic void ejbCreate() throws CreateException {");
		// The try block and InitialContext are emitted only when at least one flag is set. With no
		// flags, ejbCreate becomes "{}" on the same line.
		if (withJca || withJdbc || withJms) {
			sb.append(nl);
			sb.append("\t\ttry {").append(nl);
			sb.append("\t\t\tContext ctx=new javax.naming.InitialContext();").append(nl);
		}
		if (withJca) {
			// These java:comp/env names must match the res-ref-name entries that generateEjbJar
			// writes for the same flags: eis/connector, jdbc/dataSource, jms/fs-queue-fact and
			// jms/queue. Changing only one side makes the lookup fail at deploy time.
			sb.append("\t\t\tcf=(ConnectionFactory)ctx.lookup(\"java:comp/env/eis/connector");
			sb.append("\");").append(nl);
			sb.append("\t\t\trf=cf.getRecordFactory();").append(nl);
		}
		if (withJdbc) {
			sb.append("\t\t\tds=(DataSource)ctx.lookup(\"java:comp/env/jdbc/dataSource\");").append(nl);
		}
		if (withJms) {
			sb.append("\t\t\tqf=(QueueConnectionFactory)ctx.lookup(\"java:comp/env/jms/fs-queue-fact\");").append(nl);
			sb.append("\t\t\tqueue=(Queue)ctx.lookup(\"java:comp/env/jms/queue\");").append(nl);
		}
		// The ResourceException catch is added only with JCA, because only getRecordFactory can
		// throw it there. A catch for a checked exception that the try block cannot throw would
		// not compile.
		if (withJca)
			sb.append("\t\t} catch (javax.resource.ResourceException e) {").append(nl).append("\t\t\tthrow new CreateException(e.getMessage());").append(nl);
		// The trailing tab indents the closing brace of ejbCreate so it lines up with the method.
		if (withJca || withJdbc || withJms) {
			sb.append("\t\t} catch (javax.naming.NamingException e) {").append(nl);
			sb.append("\t\t\tthrow new CreateException(e.getMessage());").append(nl);
			sb.append("\t\t}").append(nl).append("\t");
		}
		sb.append("}").append(nl);
		sb.append(nl);
		sb.append("\tpublic void ejbActivate() {}").append(nl);
		sb.append("\tpublic void ejbPassivate() {}").append(nl);
		sb.append("\tpublic void ejbRemove() {}").append(nl);
		sb.append("\tpublic void setSessionContext(SessionContext sc) {}").append(nl);
		sb.append(nl);
		// The signature repeats generateRemote's, built from the same in and out, so both methods
		// must receive objects of the same classes.
		sb.append("\tpublic ");
		if (out==null)
			sb.append("void ");
		else
			sb.append(out.getClass().getName()).append(" ");
		sb.append("execute(");
		if (in!=null)
			sb.append(in.getClass().getName()).append(" in");
		sb.append(")").append(nl);
		// Only ResourceException is declared, so the JDBC and JMS blocks below wrap SQLException
		// and JMSException in it.
		sb.append("\tthrows ResourceException {").append(nl);
		sb.append(nl);
		// The generated JCA code first performs a synchronous receive with function name
		// "extractSQ" to read the current record. It then switches the spec to send-receive with
		// no function name and a timeout of 10000, ready for the user's own interactions.
		if (withJca) {
			sb.append("\t\t// Connect to the EIS").append(nl);
			sb.append("\t\tjavax.resource.cci.Connection jcaConn=cf.getConnection();").append(nl);
			sb.append("\t\tInteraction inter=jcaConn.createInteraction();").append(nl);
			sb.append("\t\tSynchroInteractionSpec spec=new SynchroInteractionSpec();").append(nl);
			sb.append("\t\tmr=rf.createMappedRecord(null);").append(nl);
			sb.append(nl);
			sb.append("\t\t// Get the current screen record").append(nl);
			sb.append("\t\tspec.setFunctionName(\"extractSQ");
			sb.append("\");").append(nl);
			sb.append("\t\tspec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);").append(nl);
			// On a null record, the generated loop joins the messages of the linked warning chain,
			// each preceded by a line separator. If there are no warnings it uses a fixed message.
			// It closes the connection before throwing.
			sb.append("\t\tif ((mr=(MappedRecord)inter.execute(spec,mr))==null) {").append(nl);
			sb.append("\t\t\tString s;").append(nl);
			sb.append("\t\t\tif ((rw=inter.getWarnings())!=null) {").append(nl);
			sb.append("\t\t\t\tfor (s=\"\"; rw!=null; rw=rw.getLinkedWarning())").append(nl);
			sb.append("\t\t\t\t\ts=s+System.getProperty(\"line.separator\")+rw.getMessage();").append(nl).append("\t\t\t}").append(nl);
			sb.append("\t\t\telse").append(nl);
			sb.append("\t\t\t\ts=\"Initial ScreenQualifier not found\";").append(nl);
			sb.append("\t\t\tjcaConn.close();").append(nl);
			sb.append("\t\t\tthrow new ResourceException(s);").append(nl);
			sb.append("\t\t}").append(nl).append("\t\t// Remove all spaces in record String").append(nl);
			sb.append("\t\tTerminalRecordUtility.trim(mr);").append(nl).append(nl);
			sb.append("\t\t// Set the connector ready to use").append(nl);
			sb.append("\t\tspec.setFunctionName(null);").append(nl);
			sb.append("\t\tspec.setInteractionVerb(InteractionSpec.SYNC_SEND_RECEIVE);").append(nl);
			sb.append("\t\tspec.setExecutionTimeout(10000);").append(nl).append(nl);
		}
		// The result is built with a no-argument constructor, so out's class needs an accessible
		// one. It is named res and returned at the end.
		if (out!=null) {
			sb.append("\t\t// Create the output object").append(nl).append("\t\t").append(out.getClass().getName());
			sb.append(" res=new ").append(out.getClass().getName()).append("();").append(nl).append(nl);
		}
		// Resources are acquired in JCA, JDBC, JMS order and released in that same order after the
		// placeholder.
		if (withJdbc) {
			sb.append("\t\t// Get the JDBC connection").append(nl);
			sb.append("\t\tjava.sql.Connection jdbcConn;").append(nl);
			sb.append("\t\ttry {").append(nl);
			sb.append("\t\t\tjdbcConn=ds.getConnection();").append(nl);
			sb.append("\t\t} catch (SQLException e) {").append(nl);
			sb.append("\t\t\tthrow new ResourceException(e.getMessage());").append(nl);
			sb.append("\t\t}").append(nl).append(nl);
		}
		if (withJms) {
			sb.append("\t\t// Connect to the JMS queue").append(nl);
			sb.append("\t\tQueueConnection queueConn;").append(nl);
			sb.append("\t\tQueueSession qSess;").append(nl);
			sb.append("\t\tQueueSender qSender;").append(nl);
			sb.append("\t\ttry {").append(nl);
			sb.append("\t\t\tqueueConn=qf.createQueueConnection();").append(nl);
			// The generated session is non-transacted and uses auto-acknowledge.
			sb.append("\t\t\tqSess=queueConn.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);").append(nl);
			sb.append("\t\t\tqSender=qSess.createSender(queue);").append(nl);
			sb.append("\t\t} catch (JMSException ex) {").append(nl);
			sb.append("\t\t\tthrow new ResourceException(ex.getMessage());").append(nl);
			sb.append("\t\t}").append(nl).append(nl);
		}
		// User logic goes at this placeholder, between acquiring and releasing the resources.
		sb.append("\t\t// Add some code here").append(nl).append(nl);
		if (withJca || withJdbc || withJms) {
			sb.append("\t\t// Release used resources").append(nl);
			if (withJca)
				sb.append("\t\tjcaConn.close();").append(nl);
			if (withJdbc) {
				sb.append("\t\ttry {").append(nl);
				sb.append("\t\t\tjdbcConn.close();").append(nl);
				sb.append("\t\t} catch (SQLException e) {").append(nl);
				sb.append("\t\t\tthrow new ResourceException(e.getMessage());").append(nl);
				sb.append("\t\t}").append(nl);
			}
			if (withJms) {
				sb.append("\t\ttry {").append(nl);
				sb.append("\t\t\tqueueConn.close();").append(nl).append("\t\t} catch (JMSException e) {").append(nl);
				sb.append("\t\t\tthrow new ResourceException(e.getMessage());").append(nl).append("\t\t}").append(nl);
			}
		}
		// Without out the method is void and gets no return statement.
		if (out!=null) {
			sb.append(nl).append("\t\t// Send back output object").append(nl).append("\t\treturn res;").append(nl);
		}
		sb.append("\t}").append(nl);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Generate the EJB deployment descriptor.
	 * @param beanName The bean class name.
	 * @param packageName The java class package name.
	 * @param withJca True to generate the resources needed to use JCA.
	 * @param withJdbc True to generate the datasource for the application servers.
	 * @param withJms True to generate the JMS.
	 * @return The xml file.
	 */
	public String generateEjbJar(String beanName,String packageName,boolean withJca,boolean withJdbc,boolean withJms) {
		// Describes one stateless, container-managed session bean. Its home, remote and class
		// entries use the beanName, beanName+"Home" and beanName+"EJB" names, each qualified by
		// packageName when that is non-empty.
		StringBuffer sb=new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(nl);
		sb.append("<ejb-jar>").append(nl);
		sb.append("  <description>").append(beanName).append(" Deployment Descriptor</description>").append(nl);
		sb.append("  <enterprise-beans>").append(nl);
		sb.append("    <session>").append(nl);
		sb.append("      <ejb-name>").append(beanName).append("</ejb-name>").append(nl);
		sb.append("      <display-name>").append(beanName).append("</display-name>").append(nl);
		sb.append("      <home>");
		if (packageName!=null && packageName.length()!=0)
			sb.append(packageName).append(".");
		sb.append(beanName+"Home").append("</home>").append(nl);
		sb.append("      <remote>");
		if (packageName!=null && packageName.length()!=0)
			sb.append(packageName).append(".");
		sb.append(beanName).append("</remote>").append(nl);
		sb.append("      <ejb-class>");
		if (packageName!=null && packageName.length()!=0)
			sb.append(packageName).append(".");
		sb.append(beanName+"EJB").append("</ejb-class>").append(nl);
		sb.append("      <session-type>Stateless</session-type>").append(nl);
		sb.append("      <transaction-type>Container</transaction-type>").append(nl);
		// Each res-ref-name is the name ejbCreate looks up in generateEJB, without the
		// java:comp/env/ prefix.
		if (withJca) {
			sb.append("      <resource-ref>").append(nl);
			sb.append("        <res-ref-name>eis/connector</res-ref-name>").append(nl);
			sb.append("        <res-type>javax.resource.cci.ConnectionFactory</res-type>").append(nl);
			sb.append("        <res-auth>Container</res-auth>").append(nl).append("      </resource-ref>").append(nl);
		}
		if (withJdbc) {
			sb.append("      <resource-ref>").append(nl);
			sb.append("        <res-ref-name>jdbc/dataSource</res-ref-name>").append(nl);
			sb.append("        <res-type>javax.sql.DataSource</res-type>").append(nl);
			sb.append("        <res-auth>Container</res-auth>").append(nl).append("      </resource-ref>").append(nl);
		}
		if (withJms) {
			sb.append("      <resource-ref>").append(nl);
			sb.append("        <res-ref-name>jms/fs-queue-fact</res-ref-name>").append(nl);
			sb.append("        <res-type>javax.jms.QueueConnectionFactory</res-type>").append(nl);
			sb.append("        <res-auth>Container</res-auth>").append(nl).append("      </resource-ref>").append(nl);
			// The queue itself is declared as a resource-env-ref, while its connection factory
			// above is a resource-ref.
			sb.append("      <resource-env-ref>").append(nl);
			sb.append("        <resource-env-ref-name>jms/queue</resource-env-ref-name>").append(nl);
			sb.append("        <resource-env-type>javax.jms.Queue</resource-env-type>").append(nl);
			sb.append("        <res-auth>Container</res-auth>").append(nl).append("      </resource-env-ref>").append(nl);
		}
		sb.append("    </session>").append(nl);
		sb.append("  </enterprise-beans>").append(nl);
		sb.append("  <assembly-descriptor>").append(nl);
		// All methods ("*") are unchecked, so no role is required. Below, they all run with the
		// Supports transaction attribute.
		sb.append("    <method-permission>").append(nl);
		sb.append("      <unchecked>true</unchecked>").append(nl);
		sb.append("      <method>").append(nl);
		sb.append("        <ejb-name>").append(beanName).append("</ejb-name>").append(nl);
		sb.append("        <method-name>*</method-name>").append(nl).append("      </method>").append(nl);
		sb.append("    </method-permission>").append(nl);
		sb.append("    <container-transaction>").append(nl);
		sb.append("      <method>").append(nl);
		sb.append("        <ejb-name>").append(beanName).append("</ejb-name>").append(nl);
		sb.append("        <method-name>*</method-name>").append(nl).append("      </method>").append(nl);
		sb.append("      <trans-attribute>Supports</trans-attribute>").append(nl);
		sb.append("    </container-transaction>").append(nl);
		sb.append("  </assembly-descriptor>").append(nl);
		sb.append("</ejb-jar>");
		return sb.toString();
	}
	
	/**
	 * Replace each non valid Java identifier characters by "_" and 
	 *		prepend "_" for invalid Java identifier start.
	 * @param s The string.
	 * @return The valid java string.
	 */
	String validJavaIdentifier(String s) {
		// String.replace swaps every occurrence of the bad character at once, so "my-bean 2"
		// becomes "my_bean_2".
		for (int i=0; i<s.length(); i++) {
			char c=s.charAt(i);
			if (!Character.isJavaIdentifierPart(c))
				s=s.replace(c,'_');
		}
		// charAt(0) needs a non-empty string: an empty input throws
		// StringIndexOutOfBoundsException. "2x" passes the loop unchanged and becomes "_2x" here.
		if (!Character.isJavaIdentifierStart(s.charAt(0)))
			s="_"+s;
		return s;
	}
	
	/**
	 * Writes a block comment naming name+".java", a fixed "1.0" and today's date as yyyy/MM/dd.
	 */
	private void generateHeader(StringBuffer sb,String name) {
		sb.append("/*").append(nl);
		sb.append(" * @(#)").append(name).append(".java 1.0 ");
		sb.append(dateFormat.format(new Date())).append(nl);
		sb.append(" *").append(nl);
		sb.append(" */").append(nl);
	}
	
	/**
	 * Save a buffer into a file.
	 * @param content The buffer to save.
	 * @param name The file short name.
	 * @param d The file directory.
	 */
	public void save(String content,String name,String d) {
		try {
			// mkdirs creates d and any missing parents; its result is not checked, and an existing
			// file of the same name is overwritten.
			File dir=new File(d);
			dir.mkdirs();
			FileOutputStream fos=new FileOutputStream(new File(dir,name));
			// getBytes uses the platform default charset, so non-ASCII content is encoded
			// according to the host.
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
		} catch (IOException e) {
			// IOException is wrapped in an unchecked exception, so callers need not declare it.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Compile a class in source path. Can produce a file .class.
	 * @param packageName The package name under source path.
	 * @param tmpDirectory The source file directory.
	 * @param src The source file name to use.
	 * @return True if compilation is ok.
	 */
	public boolean compileClass(String src,String packageName,String tmpDirectory) {
		// Note the parameter order src, packageName, tmpDirectory.
		boolean ret=true;
		
		try {
			Javac javac=new Javac();
			
			// Setting the javac options
			String dir=tmpDirectory;
			// Classes compile into tmpDirectory, which is also put on the class path, so classes
			// compiled there earlier can be resolved.
			javac.setDestinationPath(dir);
			javac.setClassPath(File.pathSeparator+dir);
			// packageName is appended as one path segment as given; dots are not turned into
			// separators. tmpDirectory "/tmp/gen", packageName "calc" and src "CalcEJB.java"
			// compile "/tmp/gen/calc/CalcEJB.java".
			if (packageName!=null)
				dir=dir+File.separator+packageName+File.separator;
			javac.setSourcePath(dir);
			
			// Compilation
			if (!javac.compile(dir+src)) {
				// Each compiler error is printed to standard error, and the result becomes false.
				for (int i=0; i<javac.getErrors().length; i++)
					System.err.println(javac.getErrors()[i]);
				ret=false;
			}
		} catch(IOException e) {
			// An IOException also yields false, with nothing printed.
			ret=false;
		}
		return ret;
	}
	
	/**
	 * Generate stub and skeleton classes.
	 * @param ejbJarFile The deployment descriptor.
	 * @param packageName The package name of the interface.
	 * @param tmpDirectory The stub generation path and source file name.
	 */
	public void generateStub(String ejbJarFile,String packageName,String tmpDirectory) {
		// Reads the ejb-jar XML file, converts it to an EjbJar through XMLJava and hands it to a
		// Generator built with "jrmp". Source path, class path and destination are all
		// tmpDirectory, so the compiled interfaces must already be there.
		try {
			Generator generator=new Generator("jrmp");
			generator.setSourcePath(tmpDirectory);
			generator.setClassPath(File.pathSeparator+tmpDirectory);
			generator.setDestinationPath(tmpDirectory);
			// The package name is set only when it is not null.
			if (packageName!=null)
				generator.setPackageName(packageName);
			byte[] buff=FileContent.getContent(ejbJarFile);
			EjbJar ejb=(EjbJar)new XMLJava().convert(buff,new EjbJar());
			generator.setEjbJar(ejb);
			// Any failure of process becomes an IOException, which the outer catch prints; the
			// caller gets no signal of failure.
			try {
				generator.process();
			} catch (Exception e) {
				if (e instanceof IOException)
					throw (IOException)e;
				else
					throw new IOException(e.getMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Generate the <code>web.xml</code> file.
	 * @param beanName The bean class name.
	 * @return The xml file.
	 */
	public String generateWebXml(String beanName) {
		// Declares the ejb-ref "ejb/"+beanName that the test JSP looks up under java:comp/env, and
		// that generateJeeebopEa maps to a JNDI name.
		StringBuffer sb=new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>").append(nl);
		sb.append("<!DOCTYPE web-app").append(nl);
		sb.append("\tPUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN\"").append(nl);
		sb.append("\t\"http://java.sun.com/j2ee/dtds/web-app_2_3.dtd\">").append(nl).append(nl);
		sb.append("<web-app>").append(nl);
		sb.append("  <ejb-ref>").append(nl);
		// Home and remote are written without packageName here.
		sb.append("    <ejb-ref-name>ejb/").append(beanName);
		sb.append("</ejb-ref-name>").append(nl);
		sb.append("    <ejb-ref-type>Session</ejb-ref-type>").append(nl);
		sb.append("    <home>").append(beanName).append("Home");
		sb.append("</home>").append(nl);
		sb.append("    <remote>").append(beanName);
		sb.append("</remote>").append(nl);
		sb.append("  </ejb-ref>").append(nl);
		sb.append("</web-app>").append(nl);
		return sb.toString();
	}
	
	/**
	 * Generate the test jsp file.
	 * @param beanName The bean class name.
	 * @param packageName The java class package name.
	 * @param in Input object (can be null).
	 * @param out Output object (can be null).
	 * @return The jsp file.
	 */
	public String generateJsp(String beanName,String packageName,Object in,Object out) {
		// Builds a test page with two states. With no submitted data it shows a form for in's
		// writable properties. Otherwise it fills an input object, calls execute through the home
		// interface and renders the result.
		Class inClass=null,outClass=null;
		if (in!=null)
			inClass=in.getClass();
		if (out!=null)
			outClass=out.getClass();
		StringBuffer sb=new StringBuffer();
		
		// The body is opened before the page directives, so that markup is part of the output.
		sb.append("<html><body>").append(nl).append(nl);
		sb.append("<%@ page language=\"java\" import=\"java.io.*,java.rmi.*\" %>").append(nl);
		sb.append("<%@ page import=\"javax.naming.*,javax.ejb.*");
		if (packageName!=null && packageName.length()!=0)
			sb.append(",").append(packageName).append(".*");
		sb.append("\" %>").append(nl).append(nl);
		sb.append("<% String s; %>").append(nl).append(nl);
		// The generated escapeHtml replaces < > & " and ' with entities, and every value the page
		// writes back goes through it.
		sb.append("<%! private static String escapeHtml(Object o) {").append(nl);
		sb.append("	String v=String.valueOf(o);").append(nl);
		sb.append("	StringBuffer b=new StringBuffer(v.length());").append(nl);
		sb.append("	for (int i=0; i<v.length(); i++) {").append(nl);
		sb.append("		char c=v.charAt(i);").append(nl);
		sb.append("		switch (c) {").append(nl);
		sb.append("		case '<': b.append(\"&lt;\"); break;").append(nl);
		sb.append("		case '>': b.append(\"&gt;\"); break;").append(nl);
		sb.append("		case '&': b.append(\"&amp;\"); break;").append(nl);
		sb.append("		case '\"': b.append(\"&quot;\"); break;").append(nl);
		sb.append("		case '\\'': b.append(\"&#39;\"); break;").append(nl);
		sb.append("		default: b.append(c);").append(nl);
		sb.append("		}").append(nl);
		sb.append("	}").append(nl);
		sb.append("	return b.toString();").append(nl);
		sb.append("} %>").append(nl).append(nl);
		try {
			// A TreeMap keyed by property name orders the form rows and setter calls
			// alphabetically, so repeated runs give the same page.
			TreeMap map=new TreeMap<>();
			if (in!=null) {
				java.beans.BeanInfo bi=java.beans.Introspector.getBeanInfo(inClass);
				java.beans.PropertyDescriptor[] pd=bi.getPropertyDescriptors();
				
				for (int i=0; i<pd.length; i++) {
					String field=pd[i].getName();
					// "class" is skipped because getClass shows up as a read-only property; only
					// properties with a setter are kept.
					if (field!=null && !"class".equals(field)) {
						java.lang.reflect.Method met=pd[i].getWriteMethod();
						if (met!=null)
							map.put(field,met);
					}
				}
			}
			
			// found tracks whether the form header has been written yet, so it is opened once,
			// before the first row.
			boolean found=false;
			Iterator it=map.keySet().iterator();
			String field;
			while (it.hasNext()) {
				field=(String)it.next();
				java.lang.reflect.Method met=(java.lang.reflect.Method)map.get(field);
				met.getName();
				met.getParameterTypes();
				met.getReturnType();
				// The first property in sorted order decides the state. For properties "name" and
				// "age", the page shows the form while request.getParameter("age") is null.
				if (!found) {
					found=true;
					sb.append("<!-- INPUT DATA FORM -->").append(nl);
					sb.append("<% if (request.getParameter(\"");
					sb.append(field).append("\")==null) { %>").append(nl);
					sb.append("	<form method=post>").append(nl).append("	<table border=1>").append(nl);
				}
				sb.append("	<tr>").append(nl);
				// The label capitalizes the first letter of the property name, so "age" is shown
				// as "Age".
				sb.append("		<th align=right>"+Character.toUpperCase(field.charAt(0))+field.substring(1)+"</th>").append(nl);
				sb.append("		<td><input name='"+field+"' value=''></td>").append(nl);
				sb.append("	</tr>").append(nl);
			}
			// If in is null or has no writable properties, no form is generated and the page calls
			// the bean right away.
			if (found) {
				sb.append("	<tr><th colspan=2><input type=submit></th></tr>").append(nl).append("	</table>").append(nl);
				sb.append("	</form>").append(nl).append("	</body></html>").append(nl);
				// The return ends the page after the form, so the bean call below runs only on
				// submission.
				sb.append("<%	return; %>").append(nl).append("<% } %>").append(nl).append(nl);
			}
			String methodName="execute";
			
			sb.append("<!-- SET INPUT DATA -->").append(nl);
			sb.append("<%").append(nl);
			// input is built with a no-argument constructor, so in's class needs an accessible
			// one.
			if (in!=null) {
				sb.append("	").append(inClass.getName()).append(" ");
				sb.append("input=new ").append(inClass.getName()).append("();").append(nl);
				
				Iterator it1=map.keySet().iterator();
				while (it1.hasNext()) {
					field=(String)it1.next();
					java.lang.reflect.Method met=(java.lang.reflect.Method)map.get(field);
					String name=met.getName();
					Class[] param=met.getParameterTypes();
					met.getReturnType();
					sb.append("	try {").append(nl);
					// Primitive setters parse the parameter with the matching wrapper: an int
					// property "age" gives
					// input.setAge(Integer.parseInt(request.getParameter("age"))). A char takes
					// the first character, and any non-primitive setter receives the raw parameter
					// String.
					if (param[0].isPrimitive())
						sb.append("		// ").append(param[0].getName()).append(nl);
					sb.append("		input.").append(name).append("(");
					if (param[0].isPrimitive()) {
						if ("boolean".equals(param[0].getName()))
							sb.append("(new Boolean(request.getParameter(\"").append(field).append("\"))).booleanValue());").append(nl);
						else if ("byte".equals(param[0].getName()))
							sb.append("Byte.parseByte(request.getParameter(\"").append(field).append("\")));").append(nl);
						else if ("char".equals(param[0].getName()))
							sb.append("request.getParameter(\"").append(field).append("\").charAt(0));").append(nl);
						else if ("short".equals(param[0].getName()))
							sb.append("Short.parseShort(request.getParameter(\"").append(field).append("\")));").append(nl);
						else if ("int".equals(param[0].getName()))
							sb.append("Integer.parseInt(request.getParameter(\"").append(field).append("\")));").append(nl);
						else if ("long".equals(param[0].getName()))
							sb.append("Long.parseLong(request.getParameter(\"").append(field).append("\")));").append(nl);
						else if ("float".equals(param[0].getName()))
							sb.append("Float.parseFloat(request.getParameter(\"").append(field).append("\")));").append(nl);
						else if ("double".equals(param[0].getName()))
							sb.append("Double.parseDouble(request.getParameter(\"").append(field).append("\")));").append(nl);
					} else
						sb.append("request.getParameter(\"").append(field).append("\"));").append(nl);
					// Each setter runs in its own empty catch, so a bad value such as "abc" for an
					// int leaves that property unset without stopping the others.
					sb.append("	} catch (Exception e) { }").append(nl);
				}
			}
			
			sb.append(nl).append("	// EJB CALL ").append(nl);
			if (out!=null)
				sb.append("	").append(outClass.getName()).append(" output=null;").append(nl);
			sb.append("	try {").append(nl);
			sb.append("		Context ctx=new InitialContext();").append(nl);
			// The home is looked up under java:comp/env/ejb/ plus beanName, the ejb-ref from
			// generateWebXml. The generated code then creates the bean, calls execute and removes
			// the bean.
			sb.append("		").append(beanName).append("Home home=(");
			sb.append(beanName).append("Home)ctx.lookup(\"java:comp/env/ejb/");
			sb.append(beanName).append("\");").append(nl);
			sb.append("		").append(beanName).append(" ejb=(").append(beanName);
			sb.append(")home.create();").append(nl);
			sb.append("		");
			if (out!=null)
				sb.append("output=");
			sb.append("ejb.");
			sb.append(methodName);
			sb.append("(");
			if (in!=null)
				sb.append("input");
			sb.append(");").append(nl);
			sb.append("		ejb.remove();").append(nl);
			// Generated handlers, in order: a RemoteException whose detail is a RemoteException
			// wrapping an EJBException shows only that message, and other RemoteExceptions show
			// the stack trace. Then a connector ResourceException shows its message, and any other
			// exception shows its stack trace. Each handler ends the page.
			sb.append("	} catch (RemoteException e) {").append(nl);
			sb.append("		if ((e.detail instanceof RemoteException) &&").append(nl);
			sb.append("			(((RemoteException)e.detail).detail instanceof EJBException)) {").append(nl);
			sb.append("%>").append(nl);
			sb.append("		<center><font size=5 color=red>").append(nl);
			sb.append("			Message from application:<br>").append(nl);
			sb.append("			<i><%=escapeHtml(((RemoteException)e.detail).detail.getMessage())%></i>").append(nl);
			sb.append("		</font></center>").append(nl);
			sb.append("<%").append(nl);
			sb.append("		} else {").append(nl);
			sb.append("			ByteArrayOutputStream bos=new ByteArrayOutputStream();").append(nl);
			sb.append("			e.printStackTrace(new PrintWriter(bos,true));").append(nl);
			sb.append("			String stackTrace=bos.toString();").append(nl);
			sb.append("			%><pre><%=escapeHtml(stackTrace)%></pre><%").append(nl).append("		}").append(nl);
			sb.append("		%><a href='javascript:history.go(-1)'>Back</a><%").append(nl);
			sb.append("		return;").append(nl).append("	} catch (javax.resource.ResourceException e) {").append(nl);
			sb.append("%>").append(nl);
			sb.append("		<center><font size=5 color=red>").append(nl);
			sb.append("			Error in connector use:<br>").append(nl);
			sb.append("			<i><%=escapeHtml(e.getMessage())%></i>").append(nl);
			sb.append("		</font></center>").append(nl);
			sb.append("		<a href='javascript:history.go(-1)'>Back</a>").append(nl);
			sb.append("<%").append(nl);
			sb.append("		return;").append(nl);
			sb.append("	} catch (Exception e) {").append(nl);
			sb.append("		ByteArrayOutputStream bos=new ByteArrayOutputStream();").append(nl);
			sb.append("		e.printStackTrace(new PrintWriter(bos,true));").append(nl);
			sb.append("		String stackTrace=bos.toString();").append(nl);
			sb.append("		%><pre><%=escapeHtml(stackTrace)%></pre><%").append(nl);
			sb.append("		%><a href='javascript:history.go(-1)'>Back</a><%").append(nl);
			sb.append("		return;").append(nl).append("	}").append(nl);
			sb.append("%>").append(nl).append(nl);
			
			// A non-String output is shown as a table of its readable properties; a String output
			// is printed directly below.
			if (out!=null && !(out instanceof String)) {
				map=new TreeMap<>();
				java.beans.BeanInfo bi=java.beans.Introspector.getBeanInfo(outClass);
				java.beans.PropertyDescriptor[] pd=bi.getPropertyDescriptors();
				
				for (int i=0; i<pd.length; i++) {
					field=pd[i].getName();
					if (field!=null && !"class".equals(field)) {
						java.lang.reflect.Method met=pd[i].getReadMethod();
						map.put(field,met);
					}
				}
				sb.append("<!-- OUTPUT DATA FORM -->").append(nl);
				// The generated displayAll is false, so rows whose array is null or whose text is
				// empty are hidden; setting it to true shows every row.
				sb.append("	<% boolean displayAll=false; %>").append(nl);
				sb.append("	<table border=1 width=80%>").append(nl);
				
				Iterator it1=map.keySet().iterator();
				while (it1.hasNext()) {
					field=(String)it1.next();
					java.lang.reflect.Method met=(java.lang.reflect.Method)map.get(field);
					String name=met.getName();
					Class ret=met.getReturnType();
					// An array getter gives a nested table with one row per element. The generated
					// loop calls the getter again for each check and element.
					if (ret.isArray()) {
						// Array
						sb.append("	<% if (displayAll || output."+name+"()!=null) { %>").append(nl);
						sb.append("	<tr>").append(nl);
						sb.append("		<th align=right>"+Character.toUpperCase(field.charAt(0))+field.substring(1)+"</th>").append(nl);
						sb.append("		<td><table>").append(nl);
						sb.append("		<% for (int i=0; output."+name+"()!=null && i<output."+name+"().length; i++) { %>").append(nl);
						sb.append("			<tr><td><%=escapeHtml(output."+name+"()[i])%></td></tr>").append(nl);
						sb.append("		<% } %>").append(nl);
						sb.append("		</table></td>").append(nl);
						sb.append("	</tr>").append(nl);
						sb.append("	<% } %>").append(nl);
					} else {
						// Normal data
						sb.append("	<% s=\"\"+output."+name+"(); if (s==null) s=\"\"; %>").append(nl);
						sb.append("	<% if (displayAll || (s!=null && s.length()>0)) { %>").append(nl);
						sb.append("	<tr>").append(nl);
						sb.append("		<th align=right>"+Character.toUpperCase(field.charAt(0))+field.substring(1)+"</th>").append(nl);
						sb.append("		<td><%=escapeHtml(s)%></td>").append(nl);
						sb.append("	</tr>").append(nl);
						sb.append("	<% } %>").append(nl);
					}
				}
				sb.append("	</table>").append(nl);
			} else if (out!=null && out instanceof String) {
				sb.append("<!-- OUTPUT DATA -->").append(nl);
				sb.append("<%=escapeHtml(output)%>").append(nl);
			}
			
			sb.append(nl);
			sb.append("</body></html>");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Generate the zenvizo deployment file.
	 * @param appName The application name.
	 * @param beanName The bean class name.
	 * @return The xml file.
	 */
	public String generateJeeebopEa(String appName,String beanName) {
		// Writes the server-specific deployment file. Both ejb-name and jndi-name are beanName,
		// the resource ref eis/connector maps to "eis/"+beanName+"EIS", and the web ejb-ref
		// "ejb/"+beanName maps to beanName.
		StringBuffer sb=new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>").append(nl);
		sb.append("<zenvizo-ea>").append(nl);
		sb.append(" <enterprise-application>").append(nl);
		sb.append("  <application-name>"+appName+"</application-name>").append(nl);
		sb.append("  <auto-enable>true</auto-enable>").append(nl);
		sb.append("  <role-map>").append(nl);
		sb.append("   <role-name>public</role-name>").append(nl);
		sb.append("   <user>anonymous</user>").append(nl);
		sb.append("  </role-map>").append(nl);
		sb.append("  <rt-ejb-jar>").append(nl);
		sb.append("   <auto-enable>true</auto-enable>").append(nl);
		// The module name is "apps/"+appName+"/bean"; appName and beanName are inserted without
		// XML escaping.
		sb.append("   <name>apps/"+appName+"/bean</name>").append(nl);
		sb.append("   <rt-ejb>").append(nl);
		sb.append("    <ejb-name>"+beanName+"</ejb-name>").append(nl);
		sb.append("    <jndi-name>"+beanName+"</jndi-name>").append(nl);
		sb.append("    <max-instances>-1</max-instances>").append(nl);
		sb.append("    <persistence>0</persistence>").append(nl);
		sb.append("    <protocol>jrmp</protocol>").append(nl);
		sb.append("    <rt-resource-ref>").append(nl);
		// This maps the eis/connector reference that generateEjbJar declares when JCA is on.
		sb.append("     <jndi-name>eis/"+beanName+"EIS</jndi-name>").append(nl);
		sb.append("     <res-ref-name>eis/connector</res-ref-name>").append(nl);
		sb.append("    </rt-resource-ref>").append(nl);
		sb.append("    <trace>"+beanName+"_?_tr.xml</trace>").append(nl);
		sb.append("    <trace-level>0</trace-level>").append(nl);
		sb.append("    <wait-timeout>-1</wait-timeout>").append(nl);
		sb.append("   </rt-ejb>").append(nl);
		sb.append("  </rt-ejb-jar>").append(nl);
		sb.append("  <rt-web>").append(nl);
		sb.append("   <rt-ejb-ref>").append(nl);
		sb.append("    <ejb-ref-name>ejb/"+beanName+"</ejb-ref-name>").append(nl);
		sb.append("    <jndi-name>"+beanName+"</jndi-name>").append(nl);
		sb.append("   </rt-ejb-ref>").append(nl);
		sb.append("  </rt-web>").append(nl);
		sb.append(" </enterprise-application>").append(nl);
		sb.append("</zenvizo-ea>").append(nl);
		return sb.toString();
	}
	
	/**
	 * Generate the <code>application.xml</code> file.
	 * @param appName The application name.
	 * @param beanName The bean class name.
	 * @return The xml file.
	 */
	public String generateApplicationXml(String appName,String beanName) {
		// Lists three modules with fixed archive names, sets the web context root to "/"+appName
		// and declares the role "public" that generateJeeebopEa maps.
		StringBuffer sb=new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>").append(nl);
		sb.append("<!DOCTYPE application").append(nl);
		sb.append("	PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\"").append(nl);
		sb.append("	\"http://java.sun.com/j2ee/dtds/application_1_3.dtd\">").append(nl);
		sb.append("<application>").append(nl);
		sb.append("  <display-name>").append(appName);
		sb.append("</display-name>").append(nl);
		sb.append("  <module>").append(nl);
		// These archive names are fixed, so the packaged files must use exactly these names.
		sb.append("    <ejb>bean.jar</ejb>").append(nl);
		sb.append("  </module>").append(nl);
		sb.append("  <module>").append(nl);
		sb.append("    <connector>connector.rar</connector>").append(nl);
		sb.append("  </module>").append(nl);
		sb.append("  <module>").append(nl);
		sb.append("    <web>").append(nl);
		sb.append("      <web-uri>jsp.war</web-uri>").append(nl);
		sb.append("      <context-root>").append("/").append(appName);
		sb.append("</context-root>").append(nl);
		sb.append("    </web>").append(nl);
		sb.append("  </module>").append(nl);
		// The role name must match the role-name in generateJeeebopEa's role-map.
		sb.append("  <security-role>").append(nl);
		sb.append("    <role-name>public</role-name>").append(nl);
		sb.append("  </security-role>").append(nl);
		sb.append("</application>").append(nl);
		return sb.toString();
	}
}

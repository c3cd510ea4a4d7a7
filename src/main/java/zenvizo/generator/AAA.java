/*
 * Generates JSP test pages and a web.xml for calling one EJB declared in an ejb-jar descriptor.
 * main reads the descriptor and an optional parameter-description file, applies the optional ejb
 * name and output directory, and hands the bean to process. process loads the bean's home
 * interface (entity) or remote interface (session) by reflection, checks whether it directly
 * implements an interface whose name ends in SqlQueryMap, and takes the return type of
 * findByPrimaryKey. It then calls generateJsp once per declared method while building an index
 * page that links to each page. Each generated page keeps its state in a session-scoped ArrayList:
 * slot 0 holds the bean reference, slot 1 the method name, slot 2 the result or iterator, and slot
 * 3 the current collection element.
 */
package zenvizo.generator;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

import zenvizo.convert.XMLJavaInternal;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EjbRef;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.WebApp;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

/**
 * Generate JSP pages in order to call a remote EJB
 * (help to develop client side of an EJB)
 * 
 * <li> Read an existing ejb-jar deployment descriptor
 * <li> Generate one JSP per declared method, an index page
 *		linking to them, and a web.xml
 */

public class AAA extends BaseGenerator {
	
	/**
	 * Ends every generated line, so the output uses the line endings of the machine running the
	 * generator.
	 */
	static String nl=System.getProperty("line.separator");
	/**
	 * Embedded in each page's SimpleDateFormat, shown to the user as a hint, and used to parse
	 * Date parameters built by convert; main never changes it.
	 */
	String dateFormat="yyyy/MM/dd";
	/**
	 * Output directory for the JSPs; web.xml is written to its WEB-INF subdirectory.
	 */
	String dir=".";
	/**
	 * Used in three places that must agree: the JNDI lookup java:comp/env/ejb/<ejbName> in every
	 * page, and the ejb-ref-name and ejb-link in web.xml.
	 */
	String ejbName="myEjbName";

	public void setDir(String s) {
		this.dir = s;
	}
	public void setDateFormat(String s) {
		this.dateFormat = s;
	}
	public void setEjbName(String s) {
		this.ejbName = s;
	}

	public void process(Bean bean, BeanDescription desc) {
		
		boolean entity=false;
		
		String className;
		
		// Entity pages call the home interface's finder and create methods directly, while session
		// pages look up the home, call create() and then invoke methods of the remote interface.
		if (bean instanceof Entity) {
			className = bean.getHome();
			entity=true;
		} else
			className = bean.getRemote();
		
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head><title>").append(className).append("</title>").append(nl);
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"zenvizo.css\"></head>").append(nl);
		sb.append("<body><center><br>").append(nl);
		sb.append("<table border width=50%>").append(nl);
		sb.append("<tr><th>").append(className).append("</th></tr>").append(nl);
		try {
			// The interface must be on the generator's classpath; if loading fails, the catch
			// below prints the trace and nothing is written, neither the index nor web.xml.
			Class rcl = Class.forName(className);
			
			// Reduces the name to its simple form, e.g. a.b.OrderHome becomes OrderHome, which
			// names the index page OrderHome.jsp and is the target of each page's Index link.
			if (className.lastIndexOf(".") > 0)
				className=className.substring(className.lastIndexOf(".")+1);

			boolean isZenvizo=false;
			// check if bean supports SqlQueryMap
			Class[] inter = rcl.getInterfaces();
			// getInterfaces returns only the directly declared superinterfaces, and the match is
			// on the name suffix alone.
			for (int i=0; inter!=null && i<inter.length; i++) {
				if (inter[i].getName().endsWith("SqlQueryMap")) {
					isZenvizo=true;
					break;
				}
			}
			System.err.println("className="+className+" isZenvizo="+isZenvizo);
			
			// locate method 'findByPrimaryKey()'
			Method[] dmet = rcl.getDeclaredMethods();
			// Stays null when the interface declares no findByPrimaryKey; generateJsp reads it
			// only in the Collection-return and SqlQueryMap branches.
			Class remoteClass=null;
			for (int i=0; dmet!=null && i<dmet.length; i++) {
				if ("findByPrimaryKey".equals(dmet[i].getName())) {
					remoteClass = dmet[i].getReturnType();
					break;
				}
			}

			// getDeclaredMethods omits inherited methods such as those from EJBHome or EJBObject,
			// so only methods declared in this interface get a page and an index link.
			Method[] hmet = rcl.getDeclaredMethods();
			for (int i=0; hmet!=null && i<hmet.length; i++) {

				Class cl = hmet[i].getReturnType();
				String metName = hmet[i].getName();
				Class[] param = hmet[i].getParameterTypes();
				
				// Generate the JSP for the current method
				generateJsp(rcl, hmet[i], desc, isZenvizo, remoteClass, className, entity);
				
				sb.append("<tr height=40><td align=center><a href=").append(metName)
				  .append(".jsp>").append(metName).append("</a></td></tr>").append(nl);
			}
			sb.append("</table>").append(nl);
			sb.append("</center></body></html>").append(nl);
			
			// generate home page
			save(sb.toString(), className+".jsp", dir);
			
			// Generate web.xml
			WebApp wa=new WebApp();
			wa.setDisplayName(bean.getName()+" Zenvizo Application");
			// A single reference whose link and name both use ejbName, matching the lookup string
			// written into every page.
			EjbRef[] er = new EjbRef[1];
			er[0]=new EjbRef();
			er[0].setEjbRefName("ejb/"+ejbName);
			if (bean instanceof Entity)
				er[0].setEjbRefType("Entity");
			else
				er[0].setEjbRefType("Session");
			er[0].setRemote(bean.getRemote());
			er[0].setHome(bean.getHome());
			er[0].setEjbLink(ejbName);
			wa.setEjbRef(er);
			
			save(FileUtility.ToStdXml(wa), "web.xml", dir+"/WEB-INF");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds and saves <method>.jsp; index is the simple name of the index page, used for the back
	 * link, and entity selects direct home use over lookup-and-create.
	 */
	void generateJsp(Class cl, Method met, BeanDescription desc, boolean isZenvizo, Class remoteClass, String index, boolean entity) {
		String beanObj=null;
		Class beanClass=null;
		try {
			int pos;
			String objInstance;
			// Derives the page's variable name from the simple interface name with a lowercased
			// first letter, e.g. a.b.OrderHome gives orderHome.
			if ((pos=cl.getName().lastIndexOf("."))>0)
				objInstance=cl.getName().substring(pos+1);
			else
				objInstance=cl.getName();
			objInstance=Character.toLowerCase(objInstance.charAt(0)) + objInstance.substring(1);

			StringBuffer sb = new StringBuffer("<html><head><title>");
			sb.append(cl.getName()).append(".").append(met.getName()).append("</title>").append(nl);
			sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"zenvizo.css\"></head>").append(nl);
			sb.append("<body>").append(nl);
			sb.append("<a href=").append(index).append(".jsp>Index</a><hr>").append(nl);
			sb.append("<center>").append(nl);
			// java.text supplies SimpleDateFormat and ParsePosition, and java.util supplies
			// Iterator, for code emitted further down.
			sb.append("<%@ page language=\"java\" import=\"java.io.*,java.util.*,java.text.*,java.rmi.*\" %>").append(nl); 
			sb.append("<%@ page import=\"javax.naming.*,javax.ejb.*");
			if (cl.getPackage()!=null) {
				sb.append(",").append(cl.getPackage().getName()).append(".*");
			}
			sb.append("\" %>").append(nl);
			// The session list is shared by every generated page in the same session, which is why
			// slot 1 records which method last used it.
			sb.append("<jsp:useBean id=\"bean\" class=\"java.util.ArrayList\" scope=\"session\"/>").append(nl).append(nl);
			sb.append("<%!").append(nl);
			// Declared once per page and used for all values echoed into HTML; null prints as the
			// text null.
			sb.append("\tprivate static String htmlEscape(Object o) {").append(nl);
			sb.append("\t\tif (o==null) return \"null\";").append(nl);
			sb.append("\t\tString v=o.toString();").append(nl);
			sb.append("\t\tStringBuffer b=new StringBuffer(v.length());").append(nl);
			sb.append("\t\tfor (int i=0; i<v.length(); i++) {").append(nl);
			sb.append("\t\t\tchar c=v.charAt(i);").append(nl);
			sb.append("\t\t\tif (c=='<') b.append(\"&lt;\");").append(nl);
			sb.append("\t\t\telse if (c=='>') b.append(\"&gt;\");").append(nl);
			sb.append("\t\t\telse if (c=='&') b.append(\"&amp;\");").append(nl);
			sb.append("\t\t\telse if (c=='\"') b.append(\"&quot;\");").append(nl);
			sb.append("\t\t\telse if (c=='\\'') b.append(\"&#39;\");").append(nl);
			sb.append("\t\t\telse b.append(c);").append(nl);
			sb.append("\t\t}").append(nl);
			sb.append("\t\treturn b.toString();").append(nl);
			sb.append("\t}").append(nl);
			sb.append("%>").append(nl).append(nl);
			sb.append("<%").append(nl);
			sb.append("\tSimpleDateFormat sdf=new SimpleDateFormat(\"").append(dateFormat).append("\");").append(nl);
			sb.append("\ttry {").append(nl);
			// The first request, without __CALL__, shows only the input form; its hidden __CALL__
			// field makes the submission run the call. The try opened here is closed by the catch
			// clauses emitted near the end.
			sb.append("\tif (request.getParameter(\"__CALL__\")==null) { %>").append(nl);
			sb.append("\t<h2>Fill input data for '");
			sb.append(cl.getName()).append("' bean call (method ");
			sb.append(met.getName()).append(")</h2>").append(nl);
			sb.append("\t<form method=post>").append(nl);
			sb.append("\t<input type=hidden name=__CALL__ value=1>").append(nl);
			sb.append("\t<table border width=50%>").append(nl);
			Class[] param = met.getParameterTypes();
			
			// Locate ParamDescription, if any
			ParamDescription p;
			// Labels come from the description entry for this method name and match parameters by
			// position; missing entries fall back to Param_1, Param_2 and so on.
			if (desc!=null)
				p = desc.getParam(met.getName());
			else
				p = null;
			
			for (int i=0; param!=null && i<param.length; i++) {
				String s="Param_"+(i+1);
				sb.append("\t<tr><td align=center><b>");
				if (p!=null && p.getParam()!=null && i<p.getParam().length)
					sb.append(p.getParam()[i]);
				else
					sb.append(s);
				// input field names are prefixed with an underscore
				sb.append("</b></td><td><input name=\"").append("_").append(s).append("\"></td></tr>").append(nl);
			}
			sb.append("\t<tr><td colspan=2>Date format : ").append(dateFormat).append("</td></tr>").append(nl);
			sb.append("\t<tr height=40><th colspan=2><input type=submit name=CALLMETHOD value=\"")
			  .append(met.getName()).append("\"></th></tr>").append(nl);
			sb.append("\t</table>").append(nl);
			sb.append("\t</form>").append(nl);
			// Ends request handling right after the form, so none of the call code runs on the
			// first visit.
			sb.append("\t<%").append(nl).append("\treturn;").append(nl);
			sb.append("}").append(nl).append(nl);
			
			sb.append("\tString s=null;").append(nl);
			if (!entity)
				sb.append("\t").append(cl.getName()).append("Home ").append(objInstance).append("Home=null;").append(nl);
			sb.append("\t").append(cl.getName()).append(" ").append(objInstance).append("=null;").append(nl);
			sb.append("\tboolean createNewInstance=false;").append(nl);
			// Reuses the stored reference only when slot 1 names this same method; for example,
			// after using findAll, opening findByName sees a different name and performs a fresh
			// lookup.
			sb.append("\tif (bean.size()>1) {").append(nl);
			sb.append("\t\tif (!\"").append(met.getName()).append("\".equals((String)bean.get(1)))").append(nl);		
			sb.append("\t\t\tcreateNewInstance=true;").append(nl);
			sb.append("\t\telse").append(nl);		
			sb.append("\t\t\t").append(objInstance).append("=(").append(cl.getName()).append(")bean.get(0);").append(nl);
			sb.append("\t}").append(nl);
			sb.append("\telse").append(nl);
			sb.append("\t\tcreateNewInstance=true;").append(nl);			
			sb.append("\tif (createNewInstance) {").append(nl);
			sb.append("\t\tContext ctx=new InitialContext();").append(nl);
			if (entity) {
				// For entity beans the lookup result is cast straight to the home interface; for
				// session beans the home class name is the remote name plus Home, e.g. a.b.Cart
				// looks up a.b.CartHome and calls create().
				sb.append("\t\t").append(objInstance).append("=(").append(cl.getName()).append(")ctx.lookup(\"java:comp/env/ejb/").append(ejbName).append("\");").append(nl);
			} else {
				sb.append("\t\t").append(objInstance).append("Home=(").append(cl.getName()).append("Home)ctx.lookup(\"java:comp/env/ejb/").append(ejbName).append("\");").append(nl);
				sb.append("\t\t").append(objInstance).append("=(").append(cl.getName()).append(")").append(objInstance).append("Home.create();").append(nl);
			}
			// Resets the list to exactly two slots, the reference and the method name, before any
			// result is stored.
			sb.append("\t\tbean.clear();").append(nl);
			sb.append("\t\tbean.add(").append(objInstance).append(");").append(nl);
			sb.append("\t\tbean.add(\"").append(met.getName()).append("\");").append(nl);
			sb.append("\t}").append(nl).append(nl);
			
			// Declare the variable holding the return result
			String retObj = met.getReturnType().getName();
			if ((pos=retObj.lastIndexOf("."))>0)
				retObj=retObj.substring(pos+1);
			retObj=Character.toLowerCase(retObj.charAt(0)) + retObj.substring(1);
			sb.append("\t").append(met.getReturnType().getName()).append(" ").append(retObj).append("=null;").append(nl);
			if (met.getReturnType().equals(Collection.class)) {
				if (entity) {
					// get current remote object
					sb.append("\t").append(remoteClass.getName()).append(" ").append("_remote_").append("=null;").append(nl);
				}
				sb.append("\tIterator iterator=null;").append(nl);
			}
			
			// If supports SqlQueryMap, fetch the Bean inside
			if (isZenvizo) {
				// The content class is the return type of getContent(boolean): on the found
				// element class for Collection finders, on the method's return type otherwise; a
				// session bean uses remoteClass itself. A missing getContent throws
				// NoSuchMethodException, which skips saving this page.
				if (entity) {
					Class[] tc = new Class[1];
					tc[0] = boolean.class;
					if (met.getReturnType().equals(Collection.class))
						beanClass = remoteClass.getMethod("getContent", tc).getReturnType();
					else
						beanClass = met.getReturnType().getMethod("getContent", tc).getReturnType();
				} else
					beanClass = remoteClass;
				beanObj=beanClass.getName();
				if ((pos=beanObj.lastIndexOf("."))>0)
					beanObj=beanObj.substring(pos+1);
				beanObj=Character.toLowerCase(beanObj.charAt(0)) + beanObj.substring(1);
			}
			
			
			if (isZenvizo)
				sb.append("\t").append(beanClass.getName()).append(" ").append(beanObj).append("=null;").append(nl);
			
			// Avoid to execute method if user ask for __UPDATE__, __NEXT__ or __DELETE__
			sb.append("\tif (request.getParameter(\"__UPDATE__\")==null &&").append(nl);			
			if (met.getReturnType().equals(Collection.class))
				sb.append("\t\trequest.getParameter(\"__NEXT__\")==null &&").append(nl);
				
			sb.append("\t\trequest.getParameter(\"__DELETE__\")==null) {").append(nl);
			Class[] par = met.getParameterTypes();
			// Each argument reads the field _Param_n written by the form; a conversion failure is
			// swallowed, leaving that argument null, e.g. text abc for an Integer.
			for (int i=0; par!=null && i<par.length; i++) {
				sb.append("\t\t").append(par[i].getName()).append(" _p").append(i+1).append("=null;").append(nl);
				sb.append("\t\ttry {").append(nl);
				sb.append("\t\t\t_p").append(i+1).append("=").append(convert(par[i], "_Param_"+(i+1))).append(";").append(nl);
				sb.append("\t\t} catch (Exception e) { }").append(nl).append(nl);
			}
			sb.append(nl);
			sb.append("\t\t").append(retObj).append("=").append(objInstance).append(".").append(met.getName()).append("(");
			for (int i=0; par!=null && i<par.length; i++) {
				sb.append("_p").append(i+1);
				if (i<par.length-1) { sb.append(","); }
			}
			sb.append(");").append(nl);
			// the new result takes the place of the previous call's
			sb.append("\t\tbean.subList(2,bean.size()).clear();").append(nl).append(nl);

			// A Collection result stores its iterator in slot 2 and the first element in slot 3;
			// the page shows one element at a time.
			if (met.getReturnType().equals(Collection.class)) {
				sb.append("\t\titerator=").append(retObj).append(".iterator();").append(nl);
				sb.append("\t\tbean.add(iterator);").append(nl);
				
				if (entity) {
					sb.append("\t\t_remote_=(").append(remoteClass.getName()).append(")iterator.next();").append(nl);
					sb.append("\t\tbean.add(_remote_);").append(nl);
				} else {
					sb.append("\t\t").append(beanObj).append("=(").append(remoteClass.getName()).append(")iterator.next();").append(nl);
					sb.append("\t\tbean.add(").append(beanObj).append(");").append(nl);
				}
			} else
				sb.append("\t\tbean.add(").append(retObj).append(");").append(nl);

			sb.append("\t}").append(nl);
			sb.append("\telse {").append(nl);
			// Restores the saved iterator; Next advances it and overwrites slot 3, while Update or
			// Delete reuse the element already in slot 3.
			if (met.getReturnType().equals(Collection.class)) {
				sb.append("\t\titerator=(Iterator)bean.get(2);").append(nl);			

				sb.append("\t\tif (request.getParameter(\"__NEXT__\")==null)").append(nl);
				if (entity)
					sb.append("\t\t\t_remote_=(").append(remoteClass.getName()).append(")bean.get(3);").append(nl);
				else
					sb.append("\t\t\t").append(beanObj).append("=(").append(remoteClass.getName()).append(")bean.get(3);").append(nl);
				sb.append("\t\telse {").append(nl);
				if (entity) {
					sb.append("\t\t\t_remote_=(").append(remoteClass.getName()).append(")iterator.next();").append(nl);
					sb.append("\t\t\tbean.set(3,_remote_);").append(nl);
				} else {
					sb.append("\t\t\t").append(beanObj).append("=(").append(remoteClass.getName()).append(")iterator.next();").append(nl);
					sb.append("\t\t\tbean.set(3,").append(beanObj).append(");").append(nl);
				}
				sb.append("\t\t}").append(nl);
				
			} else 
				sb.append("\t\t").append(retObj).append("=(").append(met.getReturnType().getName()).append(")bean.get(2);").append(nl);
			sb.append("\t}").append(nl).append(nl);
			
			// Simulate bean content
			if (isZenvizo) {
				// Entity content is read with getContent(false) from the current element or the
				// single result; the session case already holds the content object.
				if (entity) {
					if (met.getReturnType().equals(Collection.class))
						sb.append("\t").append(beanObj).append("=_remote_.getContent(false);").append(nl);
					else
						sb.append("\t").append(beanObj).append("=").append(retObj).append(".getContent(false);").append(nl);
				}
				sb.append(nl);
				sb.append("\tif (request.getParameter(\"__UPDATE__\")!=null) {").append(nl);
				BeanInfo bi = Introspector.getBeanInfo(beanClass);
				PropertyDescriptor[] pd = bi.getPropertyDescriptors();
				// Every writable property except class and primaryKey is set from the request
				// field of the same name; each setter has its own try, so one bad field does not
				// stop the rest.
				for (int i=0; pd!=null && i<pd.length; i++) {
					if (pd[i].getName()!=null && !"class".equals(pd[i].getName())
						&& !"primaryKey".equals(pd[i].getName())) {
						Method meth = pd[i].getWriteMethod();
						if (meth!=null) {
							sb.append("\t\ttry {").append(nl);
							sb.append("\t\t\t").append(beanObj).append(".").append(meth.getName()).append("(");
							sb.append(convert(meth.getParameterTypes()[0], pd[i].getName()));
							sb.append(");").append(nl);
							sb.append("\t\t} catch (Exception e) { }").append(nl);
						}
					}
				}
				sb.append(nl);
				
				// Pushes the edited content back through setContent on the same object it was read
				// from.
				if (met.getReturnType().equals(Collection.class))
					sb.append("\t\t_remote_.setContent(").append(beanObj).append(");").append(nl);
				else
					sb.append("\t\t").append(retObj).append(".setContent(").append(beanObj).append(");").append(nl);

				sb.append("%>").append(nl);
				sb.append("\t\t<h2>Entry has been updated</h2><br><br>").append(nl);
					
				sb.append("<%").append(nl);
				sb.append("\t}").append(nl);
				sb.append("\telse if (request.getParameter(\"__DELETE__\")!=null) {").append(nl);

				if (met.getReturnType().equals(Collection.class))
					sb.append("\t\t_remote_.remove();").append(nl);
				else
					sb.append("\t\t").append(retObj).append(".remove();").append(nl);
				sb.append("%>").append(nl);
				sb.append("\t\t<h2>Entry has been removed</h2><br><br>").append(nl);
				sb.append("<%").append(nl);
				// Stops after removal, since the removed entry can no longer be displayed.
				sb.append("\t\treturn;").append(nl);
				
				sb.append("\t}").append(nl).append(nl);

				// Display Bean
				sb.append("\t// Display Bean content").append(nl);
				sb.append("%>").append(nl).append(nl);
				
				sb.append("<form method=post>").append(nl);
				sb.append("<input type=hidden name=__CALL__ value=1>").append(nl);
				sb.append("<table border width=80%>").append(nl);
				sb.append("<tr><th colspan=2>Display ").append(beanClass.getName()).append("</th></tr>").append(nl);;
	
				// Each displayed field is named after its property, so the Update button submits
				// exactly the names the update loop reads; primaryKeyName is also hidden here.
				for (int i=0; pd!=null && i<pd.length; i++) {
					if (pd[i].getName()!=null && !"class".equals(pd[i].getName())
					  && !"primaryKey".equals(pd[i].getName()) 
					  && !"primaryKeyName".equals(pd[i].getName()) ) {
						Method meth = pd[i].getReadMethod();
						String s=pd[i].getName();
						
						sb.append("<tr>").append(nl);
						sb.append("\t<th align=right>").append(s).append("</th>").append(nl);
						sb.append("\t<td>").append(nl);
						sb.append("<%").append(nl);
						sb.append("\t\tif (").append(beanObj).append(".").append(pd[i].getReadMethod().getName()).append("()!=null)").append(nl);
						sb.append("\t\t\ts=").append(beanObj).append(".").append(pd[i].getReadMethod().getName()).append("().toString();").append(nl);
						sb.append("\t\telse s=\"\";").append(nl);
						sb.append("%>").append(nl);
						sb.append("\t\t<input name=\"").append(s).append("\" value=\"<%=htmlEscape(s)%>\">").append(nl);
						sb.append("\t</td>").append(nl);
						sb.append("</tr>").append(nl);
					}
				}
				sb.append("<tr><td colspan=2><table width=100%><tr>").append(nl);
				sb.append("\t<td align=left><input type=submit name=__UPDATE__ value=Update></td>").append(nl);
				if (met.getReturnType().equals(Collection.class)) {
					// The Next button is decided at request time and shown only while the iterator
					// has more elements.
					sb.append("\t<% if (iterator.hasNext()) { %>").append(nl);
					sb.append("\t\t<td align=center><input type=submit name=__NEXT__ value=Next></td>").append(nl);
					sb.append("\t<% } %>").append(nl);
				}
				sb.append("\t<td align=right><input type=submit name=__DELETE__ value=Delete></td>").append(nl);
				
				sb.append("</tr></table></td></tr>").append(nl);
				sb.append("</table>").append(nl);
				sb.append("</form>").append(nl).append(nl);
				sb.append("<%").append(nl);
			}


			// Catch clauses cover the method's declared exceptions plus those thrown by the page's
			// own code: the naming lookup, a session home's create, and remove for SqlQueryMap
			// beans.
			Class[] exceptions = met.getExceptionTypes();
			// the page's own lookup, a session home's create and an entry's remove throw theirs too
			List caught = new ArrayList(Arrays.asList(exceptions));
			// NamingException is always covered, either added or already handled by a supertype,
			// so the clause list is never empty and the closing brace below is always written.
			addCatch(caught, NamingException.class);
			if (!entity)
				addCatch(caught, CreateException.class);
			if (isZenvizo)
				addCatch(caught, RemoveException.class);
			exceptions = (Class[])caught.toArray(new Class[0]);
			for (int i=0; exceptions!=null && i<exceptions.length; i++) {
				sb.append("\t} catch (").append(exceptions[i].getName()).append(" e) {").append(nl);
				// Follows getCause past nested RemoteExceptions so the page shows the underlying
				// message rather than the wrapper.
				if (exceptions[i].equals(RemoteException.class)) {
					sb.append("\t\tThrowable t=e.getCause();").append(nl);
					sb.append("\t\twhile (t instanceof java.rmi.RemoteException)").append(nl);
					sb.append("\t\t\tt=t.getCause();").append(nl);
					sb.append("\t\t%> <%=htmlEscape(t.getMessage())%> <%").append(nl);
				} else if (exceptions[i].equals(FinderException.class)) {
					sb.append("\t\t%><h2>Object not found.</h2><%").append(nl);
				} else if (exceptions[i].equals(CreateException.class)) {
					sb.append("\t\t%><h2><%=htmlEscape(e.getMessage())%></h2><%").append(nl);
				} else
					sb.append("\t\t%> <%=htmlEscape(e.toString())%> <%").append(nl);
			}
			
			if (exceptions!=null && exceptions.length!=0)		
				sb.append("\t}").append(nl);

			sb.append("%>").append(nl);
			sb.append("</center></body></html>");
			
			// generate the JSP for current method
			save(sb.toString(), met.getName()+".jsp", dir);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the type only if no listed type is the same or a supertype; e.g. with Exception listed,
	 * NamingException is skipped, which avoids an unreachable catch that would not compile.
	 */
	private static void addCatch(List caught, Class type) {
		for (int i=0; i<caught.size(); i++)
			if (((Class)caught.get(i)).isAssignableFrom(type))
				return;
		caught.add(type);
	}

	/**
	 * Returns a Java source expression that reads and converts one request field; only wrapper
	 * types and Date are converted, and any other type gets the raw String. A Date that fails to
	 * parse with ParsePosition(0) yields null instead of throwing.
	 */
	private String convert(Class type, String param) {
		if (type.equals(java.lang.Boolean.class))
			return "new Boolean(request.getParameter(\"" + param + "\"))";
		else if (type.equals(java.lang.Character.class))
			return "new Character(request.getParameter(\"" + param + "\").charAt(0))";
		else if (type.equals(java.lang.Byte.class))
			return "new Byte(request.getParameter(\"" + param + "\"))";
		else if (type.equals(java.lang.Float.class))
			return "new Float(request.getParameter(\"" + param + "\"))";
		else if (type.equals(java.lang.Double.class))
			return "new Double(request.getParameter(\"" + param + "\"))";
		else if (type.equals(java.lang.Short.class))
			return "new Short(request.getParameter(\"" + param + "\"))";
		else if (type.equals(java.lang.Integer.class))
			return "new Integer(request.getParameter(\"" + param + "\"))";
		else if (type.equals(java.lang.Long.class))
			return "new Long(request.getParameter(\"" + param + "\"))";
		else if (type.equals(Date.class))
			return "sdf.parse(request.getParameter(\"" + param + "\"),new ParsePosition(0))";
		else
			return "request.getParameter(\"" + param + "\")";
	}
	
	/**
	 * Arguments: ejb-jar file, bean name, then optional description file, ejb name and output
	 * directory; a - skips an optional one while still allowing later ones.
	 */
	public static void main(String args[]) throws Exception {
		AAA gen = new AAA();
		BeanDescription desc=null;

		DeployDescriptor.setXCatalog(null);

		EjbJar ejbJar = (EjbJar)FileUtility.ReadFromXml(new File(args[0]), new EjbJar());
		Bean bean = ejbJar.getEjb(args[1]);

		// A description that cannot be read or converted is ignored, leaving desc null so default
		// Param_n labels are used.
		if (args.length>2 && !args[2].equals("-")) {
			try {
				XMLJavaInternal xj = new XMLJavaInternal();
				byte[] buff = FileContent.getContent(args[2]);
				desc = (BeanDescription)xj.convert(buff, new BeanDescription());
			} catch (Exception e) { }
		}
		
		if (args.length>3 && !args[3].equals("-"))
			gen.setEjbName(args[3]);
		if (args.length>4 && !args[4].equals("-"))
			gen.setDir(args[4]);

		gen.process(bean, desc);
	}
}

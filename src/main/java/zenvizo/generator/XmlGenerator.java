/*
 * Builds the deployment descriptors and helper text files for a generated enterprise archive, then
 * packs the temporary tree into a jar. One set of outputs covers a user session bean: its EJB
 * descriptor, web descriptor and HTML index page. A fixed set covers a terminal gateway bean and a
 * print bean, both named with the cfName suffix, plus their web descriptor and a terminal
 * configuration file. The application and runtime descriptors combine both sets according to the
 * inherited generate flags. Most descriptors are object trees serialized with
 * FileUtility.ToStdXml, while the runtime one goes through JavaXML. All methods read state
 * inherited from CodeGenerator, and saveXml and makeArchive work on tmpDirectory.
 */
package zenvizo.generator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import zenvizo.convert.JavaXML;
import zenvizo.server.deploy.Application;
import zenvizo.server.deploy.AssemblyDescriptor;
import zenvizo.server.deploy.ContainerTransaction;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.EjbMethod;
import zenvizo.server.deploy.EjbRef;
import zenvizo.server.deploy.EnterpriseBeans;
import zenvizo.server.deploy.EnvEntry;
import zenvizo.server.deploy.InitParam;
import zenvizo.server.deploy.MethodPermission;
import zenvizo.server.deploy.Module;
import zenvizo.server.deploy.ResourceRef;
import zenvizo.server.deploy.SecurityRole;
import zenvizo.server.deploy.ServletConf;
import zenvizo.server.deploy.ServletMapping;
import zenvizo.server.deploy.Session;
import zenvizo.server.deploy.Web;
import zenvizo.server.deploy.WebApp;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtEjbRef;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.RtWar;
import zenvizo.server.deploy.runtime.RtWeb;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;

/**
 * Generate the different xml files used by Zenvizo struct
 * @see CodeGenerator
 */
public class XmlGenerator extends CodeGenerator
{

  /**
   * Hands both archive files to CodeGenerator, which sets up the inherited paths and names used by
   * every generator here.
   */
  XmlGenerator(File rarFile, File earFile)
  throws IOException
  {
    super(rarFile, earFile);
  }
  @Override
  void makeArchive(String name)
  throws IOException
  {
    // Build the jar, then suppress all temporary files and directories
    ArrayList l = FileUtility.listFiles(tmpDirectory);
    // archDirectory is passed as the jar root, while the file list comes from tmpDirectory.
    String root = archDirectory;
    JarUtility.CreateJar(name, l, root);
    FileUtility.removeFiles(l);
    // The directory list is taken only after the files are deleted, so the removal acts on
    // directories already emptied of the listed files.
    l = FileUtility.listDirs(tmpDirectory);
    FileUtility.removeFiles(l);
  }
  
  /**
   * The target is tmpDirectory + "META-INF" with no separator added, so tmpDirectory must end with
   * one, for example "/work/tmp/" becomes "/work/tmp/META-INF". Any failure is rethrown unchecked
   * with the file name, so callers need no checked handling.
   */
  void saveXml(String xml, String name)
  {
    try
    {
      String dir = tmpDirectory + "META-INF";

      // Save XML java structure in file
      save(xml, name, dir);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Unable to save " + name, e);
    }
  }

  /**
   * Declares one stateless, container-managed session bean whose class names come from beanName
   * with an optional package prefix. For packageName "com.acme" and beanName "Stock" this gives
   * ejb-class com.acme.StockEJB, home com.acme.StockHome and remote com.acme.Stock. With a null
   * package the prefix is dropped.
   */
  String generateAppEjbJar()
  {
    String s   = "";
    EjbJar ejb = new EjbJar();
    ejb.setDescription(beanName + " Deployment Descriptor");
    EnterpriseBeans eb = new EnterpriseBeans();
    Session[] session  = new Session[1];
    
    session[0] = new Session();
    session[0].setSessionType("Stateless");
    session[0].setTransactionType("Container");
    session[0].setEjbName(beanName);
    if (packageName != null)
      s = packageName + ".";
    String w = s + beanName + "EJB";
    session[0].setEjbClass(w);
    w = s + beanName + "Home";
    session[0].setHome(w);
    w = s + beanName;
    // Side effect: the remote interface name is stored in the inherited field remote, so code
    // reading that field sees the value only after this method has run.
    remote = w;
    session[0].setRemote(w);
    
    // The bean gets one unshareable connection-factory reference named eis/connector, with
    // container-managed sign-on.
    ResourceRef[] rr = new ResourceRef[1];
    rr[0] = new ResourceRef();
    rr[0].setResRefName("eis/connector");
    rr[0].setResType("javax.resource.cci.ConnectionFactory");
    rr[0].setResAuth("Container");
    rr[0].setResSharingScope("Unshareable");
    
    session[0].setResourceRef(rr);
    eb.setSession(session);
    
    ejb.setEnterpriseBeans(eb);

    AssemblyDescriptor ad = new AssemblyDescriptor();
    MethodPermission[] mp = new MethodPermission[1];
    mp[0] = new MethodPermission();
    // An empty unchecked marker with no role leaves the methods matched by "*" open to any caller.
    mp[0].setUnchecked("");
    mp[0].setRoleName(null);
    EjbMethod[] em = new EjbMethod[1];
    em[0] = new EjbMethod();
    em[0].setEjbName(beanName);
    em[0].setMethodName("*");
    mp[0].setMethod(em);
    ad.setMethodPermission(mp);
    ContainerTransaction[] ct = new ContainerTransaction[1];
    ct[0] = new ContainerTransaction();
    ct[0].setTransAttribute("Supports");
    // The same EjbMethod array is used for the permission and the transaction, so both rules cover
    // exactly the same bean methods.
    ct[0].setMethod(em);
    ad.setContainerTransaction(ct);
    
    ejb.setAssemblyDescriptor(ad);

    return FileUtility.ToStdXml(ejb);
  }

  /**
   * Declares two beans for the terminal gateway, each named with the cfName suffix. The first is a
   * stateful gateway and the second a stateless print bean, and both use fixed implementation
   * classes. Permissions and transactions are declared once and cover both beans.
   */
  String generateW2hEjbJar()
  {
    EjbJar ejb = new EjbJar();
    ejb.setDescription("TGWBean_" + cfName + " Deployment Descriptor");
    EnterpriseBeans eb  = new EnterpriseBeans();
    Session[] session   = new Session[2];
    
    session[0] = new Session();
    session[0].setSessionType("Stateful");
    session[0].setTransactionType("Container");
    session[0].setEjbName("TGWBean_" + cfName);
    session[0].setEjbClass("zenvizo.web2host.TerminalGWEJB");
    session[0].setHome("zenvizo.cadapter.acp.AcpEjbHome");
    session[0].setRemote("zenvizo.cadapter.acp.AcpEjb");
    

    // The cnxName entry carries the connector's JNDI name, so rtConnector must be non-null before
    // this method runs, or getJndiName fails.
    EnvEntry[] ee = new EnvEntry[1];
    ee[0] = new EnvEntry();
    ee[0].setEnvEntryName("cnxName");
    ee[0].setEnvEntryType("java.lang.String");
    ee[0].setEnvEntryValue(rtConnector.getJndiName());
    
    session[0].setEnvEntry(ee);

    // The gateway needs both the connector and the print data source, so it gets two references.
    // The print bean below gets only the data source.
    ResourceRef[] rr = new ResourceRef[2];
    rr[0] = new ResourceRef();
    rr[0].setResRefName("eis/connector");
    rr[0].setResType("javax.resource.cci.ConnectionFactory");
    rr[0].setResAuth("Container");
    rr[0].setResSharingScope("Unshareable");
    
    rr[1] = new ResourceRef();
    rr[1].setResRefName("jdbc/zenvizoPrint");
    rr[1].setResType("javax.sql.DataSource");
    rr[1].setResAuth("Container");
    rr[1].setResSharingScope("Unshareable");

    session[0].setResourceRef(rr);
    
    session[1] = new Session();
    session[1].setSessionType("Stateless");
    session[1].setTransactionType("Container");
    session[1].setEjbName("PrintBean_" + cfName);
    session[1].setEjbClass("zenvizo.web2host.PrintEJB");
    session[1].setHome("zenvizo.web2host.PrintHome");
    session[1].setRemote("zenvizo.web2host.Print");
    

    // Fresh arrays are built for the second bean, so the two sessions share no descriptor objects.
    ee = new EnvEntry[1];
    ee[0] = new EnvEntry();
    ee[0].setEnvEntryName("cnxName");
    ee[0].setEnvEntryType("java.lang.String");
    ee[0].setEnvEntryValue(rtConnector.getJndiName());
    
    session[1].setEnvEntry(ee);

    rr = new ResourceRef[1];
    rr[0] = new ResourceRef();
    rr[0].setResRefName("jdbc/zenvizoPrint");
    rr[0].setResType("javax.sql.DataSource");
    rr[0].setResAuth("Container");
    rr[0].setResSharingScope("Unshareable");

    session[1].setResourceRef(rr);

  
    eb.setSession(session);
    
    AssemblyDescriptor ad = new AssemblyDescriptor();
    MethodPermission[] mp = new MethodPermission[1];
    mp[0] = new MethodPermission();
    mp[0].setUnchecked("");
    mp[0].setRoleName(null);
    // Both beans are listed with "*", so one unchecked permission and one Supports transaction
    // apply to every method of each.
    EjbMethod[] em = new EjbMethod[2];
    em[0] = new EjbMethod();
    em[0].setEjbName("TGWBean_" + cfName);
    em[0].setMethodName("*");
    em[1] = new EjbMethod();
    em[1].setEjbName("PrintBean_" + cfName);
    em[1].setMethodName("*");
    mp[0].setMethod(em);
    ad.setMethodPermission(mp);
    ContainerTransaction[] ct = new ContainerTransaction[1];
    ct[0] = new ContainerTransaction();
    ct[0].setTransAttribute("Supports");
    ct[0].setMethod(em);
    ad.setContainerTransaction(ct);
     
    ejb.setAssemblyDescriptor(ad);
    ejb.setEnterpriseBeans(eb);
    
    return FileUtility.ToStdXml(ejb);
  }

  /**
   * Builds a plain HTML menu with one row per key of operations. Each link targets the operation
   * name plus ".jsp" and shows the name passed through upperFirst, so "quote" links to quote.jsp.
   * Rows follow the key set's iteration order, and an empty map gives an empty table.
   */
  String generateIndex()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<html><head><title>");
    sb.append(beanName);
    sb.append("</title></head>").append(nl);
    sb.append("<body bgcolor=#4fb7c9>").append(nl);
    sb.append("<center>").append(nl);
    sb.append("<h2>Use the <i>'").append(beanName);
    sb.append("'</i> bean operations</h2>").append(nl);
    sb.append("<table border width=50%>").append(nl);
    Iterator it = operations.keySet().iterator();
    while (it.hasNext())
    {
      String oper = (String)it.next();
      String upperOper = upperFirst(oper);
      sb.append("\t<tr height=40><th><a href=").append(oper).append(".jsp>");
      sb.append(upperOper).append("</a></th></tr>").append(nl);
    }
    sb.append("</table>").append(nl);
    // The Back link uses browser history, so the page does not need to know the URL it was reached
    // from.
    sb.append("<table width=50%><tr><td><a href='javascript:history.go(-1)'>Back</a></td></tr></table>").append(nl);
    sb.append("</center>");
    sb.append("</body></html>");

    return sb.toString();
  }
  
  /**
   * Produces a key-value text file for the terminal CGI, one setting per line ended by nl. Several
   * values are paths under the application's context root, so they depend on appName.
   */
  String generateHwtConf()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("#").append(nl);
    sb.append("# hwt.conf is used by CGI hwt.exe").append(nl);
    sb.append("#").append(nl);
    sb.append("LANG        ");
    // LANG is "fr" only when the JVM's user.language is French (any case), and "C" otherwise.
    String lg = System.getProperty("user.language");
    if ("fr".equalsIgnoreCase(lg))
      sb.append("fr");
    else
      sb.append("C");
    sb.append(nl);
    sb.append("USER        http http").append(nl);
    sb.append("KEYMAP      ../../hwt").append(nl);
    sb.append("APLKMODELS  ../../hwt").append(nl);
    // For appName "bank" this line gives /bank/AcpEjb/ejb. That path lines up with the /AcpEjb
    // servlet mapping in generateW2hWebXml under the context root /bank set in
    // generateApplicationXml.
    sb.append("AcpConverter/APLK   /").append(appName).append("/AcpEjb/ejb").append(nl);
    sb.append("list_print_uri  /").append(appName).append("/hwt/listPrint.jsp").append(nl);
    sb.append("img_baseref  /").append(appName).append("/hwt/images/keyboard").append(nl);
    sb.append("KEYBPOS     r").append(nl);
    sb.append("KEYBOARD    right.3270").append(nl);
    sb.append("BGCOLOR     black").append(nl);
    // %23 is the percent-encoded form of '#'.
    sb.append("FONTCOLOR   %23FFFF00").append(nl);
    sb.append("USEFORM     1").append(nl);
    sb.append("HEADER      Default").append(nl);
    sb.append("FOOTER      Default").append(nl);
    
    return sb.toString();
  }

  /**
   * Declares one EJB reference to the user bean, using the same remote and home naming as
   * generateAppEjbJar. The ejb-link is beanName, which matches the ejb-name declared there.
   */
  String generateWebXml()
  {
    WebApp wa = new WebApp();
    wa.setDisplayName(appName + " Zenvizo Application");
    EjbRef[] er = new EjbRef[1];
    er[0] = new EjbRef();
    er[0].setEjbRefName(beanName);
    er[0].setEjbRefType("Session");
    if (packageName != null)
      er[0].setRemote(packageName + "." + beanName);
    else
      er[0].setRemote(beanName);
    if (packageName != null)
      er[0].setHome(packageName + "." + beanName + "Home");
    else
      er[0].setHome(beanName + "Home");
    er[0].setEjbLink(beanName);
    wa.setEjbRef(er);
    
    return FileUtility.ToStdXml(wa);
  }
  
  /**
   * Declares two servlets, the gateway servlet and the terminal servlet, their URL mappings, and
   * references to the two beans from generateW2hEjbJar.
   */
  String generateW2hWebXml()
  {
    WebApp wa = new WebApp();
    wa.setDisplayName(appName + " Zenvizo WebToHost Application");
    ServletConf[] sc = new ServletConf[2];
    sc[0] = new ServletConf();
    sc[0].setServletName("AcpEjb");
    sc[0].setServletClass("zenvizo.cadapter.acp.AcpGateway");
    InitParam[]  ip  = new InitParam[4];      
    ip[0] = new InitParam();
    ip[0].setParamName("local");
    ip[0].setParamValue("localhost:1099");
    ip[1] = new InitParam();
    ip[1].setParamName("log-level");
    ip[1].setParamValue("0");
    ip[2] = new InitParam();
    ip[2].setParamName("ejb");
    // The lookup name is java:comp/env/ plus the ejb-ref name declared further down, so the two
    // must stay in sync.
    ip[2].setParamValue("java:comp/env/TGWBean_" + cfName);
    ip[3] = new InitParam();
    ip[3].setParamName("session-timeout");
    // Session timeout is set greater than the TerminaGWEJB persistence (in ms and includes 30 sec margin) 
    ip[3].setParamValue("" + (persistence + 30000));
    sc[0].setInitParam(ip);
    
    sc[1] = new ServletConf();
    sc[1].setServletName("hwt");
    sc[1].setServletClass("zenvizo.cadapter.acp.HWTServlet");
    ip    = new InitParam[2];
    ip[0] = new InitParam();
    ip[0].setParamName("iClientInputTimeout");
    ip[0].setParamValue("1000");
    ip[1] = new InitParam();
    ip[1].setParamName("debug");
    ip[1].setParamValue("0");
    sc[1].setInitParam(ip);
    wa.setServlet(sc);
    ServletMapping[] sm = new ServletMapping[2];
    sm[0] = new ServletMapping();
    sm[0].setServletName("AcpEjb");
    sm[0].setUrlPattern("/AcpEjb");
    sm[1] = new ServletMapping();
    sm[1].setServletName("hwt");
    // The terminal servlet takes every path under /hwtcgi/, while the gateway servlet answers only
    // the exact /AcpEjb path.
    sm[1].setUrlPattern("/hwtcgi/*");
    wa.setServletMapping(sm);
    EjbRef[] er = new EjbRef[2];
    er[0] = new EjbRef();
    er[0].setEjbRefName("TGWBean_" + cfName);
    er[0].setEjbRefType("Session");
    er[0].setRemote("zenvizo.cadapter.acp.AcpEjb");
    er[0].setHome("zenvizo.cadapter.acp.AcpEjbHome");
    er[0].setEjbLink("TGWBean_" + cfName);
    er[1] = new EjbRef();
    er[1].setEjbRefName("PrintBean_" + cfName);
    er[1].setEjbRefType("Session");
    er[1].setRemote("zenvizo.web2host.Print");
    er[1].setHome("zenvizo.web2host.PrintHome");
    er[1].setEjbLink("PrintBean_" + cfName);
    wa.setEjbRef(er);
 
    return FileUtility.ToStdXml(wa);
  }

  /**
   * Lists the archive's modules: the connector always, then an EJB jar and a war for each selected
   * part.
   */
  String generateApplicationXml()
  {
    Application app = new Application();
    app.setDisplayName(appName);
    // The size is 1 for the connector plus 2 per selected flag, so with both flags set there are 5
    // modules: connector, app jar, app war, w2hbean.jar and web.war.
    int i = 1;
    // 1 because the connector is included in each application
    if ((generate & GENERATE_APP) == GENERATE_APP) i += 2;
    if ((generate & GENERATE_W2H) == GENERATE_W2H) i += 2;
    Module[] mod = new Module[i];
    mod[0] = new Module();
    // Cutting off the archDirectory prefix leaves a URI relative to the archive, which assumes
    // rarPath, jarName and warName all start with archDirectory.
    mod[0].setConnector(rarPath.substring(archDirectory.length()));
    // The counter is reset and now serves as the next free module slot, starting after the
    // connector.
    i = 1;
    if ((generate & GENERATE_APP) == GENERATE_APP)
    {
      mod[i] = new Module();
      mod[i].setEjb(jarName.substring(archDirectory.length()));
      i++;
      mod[i] = new Module();
      Web web = new Web();
      web.setWebUri(warName.substring(archDirectory.length()));
      web.setContextRoot("/" + appName);
      mod[i].setWeb(web);
      i++;
    }
    if ((generate & GENERATE_W2H) == GENERATE_W2H)
    {
      mod[i] = new Module();
      mod[i].setEjb("w2hbean.jar");
      i++;
      mod[i] = new Module();
      Web web = new Web();
      web.setWebUri("web.war");
      // Both wars use the same context root, "/" + appName.
      web.setContextRoot("/" + appName);
      mod[i].setWeb(web);
      i++;
    }
    app.setModule(mod);
    SecurityRole[] sr = new SecurityRole[1];
    sr[0] = new SecurityRole();
    sr[0].setRoleName("public");
    app.setSecurityRole(sr);
    
    return FileUtility.ToStdXml(app);
  }
  
  /**
   * Builds the server-specific runtime descriptor. It maps the public role to the anonymous user
   * and the others group, binds the connector, and gives each selected part its runtime EJB jar
   * and war entries. The result is wrapped in a ZenvizoEa root and serialized with JavaXML.
   */
  String generZenvizoEAXml()
  {
    EnterpriseApplication ea = new EnterpriseApplication();
    ea.setApplicationName(appName);
    RoleMap[] rm = new RoleMap[1];
    rm[0] = new RoleMap();
    rm[0].setRoleName("public");
    String[] u = new String[1];
    u[0] = "anonymous";
    rm[0].setUser(u);
    String[] g = new String[1];
    g[0] = "others";
    rm[0].setGroup(g);
    ea.setRoleMap(rm);
    RtConnector[] rtcn = new RtConnector[1];
    // An existing rtConnector is reused and its name overwritten in place, so the change is also
    // seen by other code holding that object. Otherwise a connector with fixed defaults and a JNDI
    // name built from jndiName is created.
    if (rtConnector != null)
    {
      rtcn[0] = rtConnector;
      rtcn[0].setName("apps/" + appName + "/" + connDir);
    }
    else
    {
      rtcn[0] = new RtConnector();
      rtcn[0].setName("apps/" + appName + "/" + connDir);
      rtcn[0].setVersion("1.0");
      rtcn[0].setJndiName("eis/" + jndiName + "EIS");
      rtcn[0].setWaitConnection(10000);
      rtcn[0].setPersistence(0);
      rtcn[0].setMaxConnections(10);
    }
    // There are two slots only when generate equals GENERATE_BOTH. With a single part selected,
    // slot 0 is its only entry.
    RtEjbJar[] rtej = new RtEjbJar[generate == GENERATE_BOTH? 2 : 1];
    int i = 0;
    // Slot 0 is created before the flag checks. When only the gateway part is selected, i is still
    // 0 at the second block and this object is replaced there.
    rtej[i] = new RtEjbJar();

    if ((generate & GENERATE_APP) == GENERATE_APP)
    {
      // Failures of the descriptor setters are ignored
      try { 
        rtej[i].setEjbType("screen");
        rtej[i].setName("apps/" + appName + "/" + beanDir); 
        rtej[i].setDisplayName(beanDir + " DeployDesc");
      } catch (Exception e) { }
    
      RtEjb[] rte = new RtEjb[1];
      rte[0]      = new RtEjb();
      rte[0].setEjbName(beanName);
      rte[0].setJndiName(jndiName);
      rte[0].setTrace(beanName + "_?.xml");
      rte[0].setTraceLevel(0);
      String[] proto = new String[1];
      proto[0] = "jrmp";
      rte[0].setProtocol(proto);
      RtResourceRef[] rtrr = new RtResourceRef[1];
      rtrr[0] = new RtResourceRef();
      rtrr[0].setResRefName(resRefName);
      // The resource reference binds to the connector chosen above, whether reused or defaulted.
      rtrr[0].setJndiName(rtcn[0].getJndiName());
      rte[0].setRtResourceRef(rtrr);
   
      rtej[i].setRtEjb(rte);
      
      i++;
    }
    
    if ((generate & GENERATE_W2H) == GENERATE_W2H)
    {
      rtej[i] = new RtEjbJar();    
      try {  
        rtej[i].setEjbType("screen");
        rtej[i].setName("apps/" + appName + "/w2hbean"); 
        rtej[i].setDisplayName("WebToHost DeployDesc");
      } catch (Exception e) { }
          
      RtEjb[] rte = new RtEjb[2];
      rte[0] = new RtEjb();
      rte[0].setEjbName("TGWBean_" + cfName);
      rte[0].setJndiName("TGW_" + cfName);
      rte[0].setTrace("TGW_" + cfName + "_?.xml");
      rte[0].setTraceLevel(0);
      String[] proto = new String[1];
      proto[0] = "jrmp";
      rte[0].setProtocol(proto);
      // The gateway's persistence gets the same 30000 ms margin used for the session-timeout init
      // parameter.
      rte[0].setPersistence(persistence + 30000);
      RtResourceRef[] rtrr = new RtResourceRef[2];
      rtrr[0] = new RtResourceRef();
      rtrr[0].setResRefName(resRefName);
      rtrr[0].setJndiName(rtcn[0].getJndiName());
      rtrr[1] = new RtResourceRef();
      rtrr[1].setResRefName("jdbc/zenvizoPrint");
      rtrr[1].setJndiName("jdbc/repository");
      rte[0].setRtResourceRef(rtrr);
      rte[1] = new RtEjb();
      rte[1].setEjbName("PrintBean_" + cfName);
      rte[1].setJndiName("Print_" + cfName); 
      rte[1].setTrace("Print_" + cfName + "_?.xml");
      rte[1].setTraceLevel(0);
      // The print bean reuses the gateway's protocol array, so both beans list jrmp.
      rte[1].setProtocol(proto);
      rte[1].setPersistence(10000);
      rtrr = new RtResourceRef[1];
      rtrr[0] = new RtResourceRef();
      rtrr[0].setResRefName("jdbc/zenvizoPrint");
      rtrr[0].setJndiName("jdbc/repository");
      rte[1].setRtResourceRef(rtrr);
      
      rtej[i].setRtEjb(rte);    
    }
 
    ea.setRtEjbJar(rtej);
    // Wars follow the same slot rules as the EJB jars: the app war comes first, then the gateway
    // war at the next index.
    RtWar[] rtw = new RtWar[generate == GENERATE_BOTH? 2 : 1];
    i = 0;
    if ((generate & GENERATE_APP) == GENERATE_APP)
    {
      rtw[i] = new RtWar();
      rtw[i].setName("apps/" + appName + "/" + warDir);
      rtw[i].setContextRoot("/" + appName);
      RtEjbRef[] rter = new RtEjbRef[1];
      rter[0] = new RtEjbRef();
      rter[0].setEjbRefName(beanName);
      rter[0].setJndiName(jndiName);
      RtWeb rw = new RtWeb();
      rw.setRtEjbRef(rter);
      rtw[i].setRtWeb(rw);
      
      i++;
    }
    if ((generate & GENERATE_W2H) == GENERATE_W2H)
    {
      rtw[i] = new RtWar();
      rtw[i].setName("apps/" + appName + "/web");
      rtw[i].setContextRoot("/" + appName);
      RtEjbRef[] rter = new RtEjbRef[2];
      rter[0] = new RtEjbRef();
      rter[0].setEjbRefName("TGWBean_" + cfName);
      rter[0].setJndiName("TGW_" + cfName);
      rter[1] = new RtEjbRef();
      rter[1].setEjbRefName("PrintBean_" + cfName);
      rter[1].setJndiName("Print_" + cfName);
      RtWeb rw = new RtWeb();
      rw.setRtEjbRef(rter);
      rtw[i].setRtWeb(rw);
    }
    ea.setRtWar(rtw);
    ZenvizoEa jea = new ZenvizoEa();
    // The root element holds a one-element application array, filled directly through its getter.
    jea.setEnterpriseApplication(new EnterpriseApplication[1]);
    jea.getEnterpriseApplication()[0] = ea;
    JavaXML jx = new JavaXML();
    // The three format settings turn off class comments and Java encodings and set two-space
    // indentation before conversion.
    jx.setFormat("class-comments=false");
    jx.setFormat("allow-java-encodings=false");
    jx.setFormat("indent=2");
      
    String xml = (String)jx.convert(jea, null);
    return xml;
  }
}

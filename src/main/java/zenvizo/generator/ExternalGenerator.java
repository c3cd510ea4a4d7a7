/*
 * Builds application-server deployment descriptors and admin scripts as text. Each static method
 * returns one complete document as a String for the caller to write out. The XML builders fill
 * fixed templates with caller values. The connector-based XML builders walk an RtConnector array,
 * writing per-connector pool settings and each ConfigProperty, and add a default repository
 * property when none is given. The Jacl builders emit Tcl-syntax scripts that take one path
 * argument, install an archive and create J2C connection factories. The only shared state is the
 * line separator, so calls may come in any order.
 */
package zenvizo.generator;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.RtConnector;

public class ExternalGenerator {
	/**
	 * Host line separator, read once at class load and appended after every emitted line, so the
	 * output's line endings follow the platform the generator runs on; methods only read it.
	 */
	static String nl = System.getProperty("line.separator");

	/**
	 * Builds the connector-factories descriptor with one connector-factory element per entry of
	 * rtConns, located at its JNDI name and named by its name. rtConns must be non-null, while an
	 * empty array yields just the root element.
	 */
	public static String generOc4jRaXml(RtConnector[] rtConns){
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>").append(nl);
		sb.append("<!DOCTYPE oc4j-connector-factories").append(nl);
		sb.append("\tPUBLIC \"-//Oracle//DTD Oracle Connector 1.0//EN\"").append(nl);
		sb.append("\t\"http://xmlns.oracle.com/ias/dtds/oc4j-connector-factories.dtd\">").append(nl);
		sb.append(nl);
		sb.append("<oc4j-connector-factories>").append(nl);
		// Connectors are written in array order, and names and values go into attributes as given,
		// so they must already be valid attribute text.
		for (int k = 0; k < rtConns.length; k++) {
			sb.append("  <connector-factory location=\"");
			sb.append(rtConns[k].getJndiName());
			sb.append("\" connector-name=\"");
			sb.append(rtConns[k].getName());
			sb.append("\">").append(nl);
			// A connector whose property array is null is treated as having no properties; the
			// loop condition checks for null before reading the length.
			ConfigProperty[] cf = rtConns[k].getConfigProperty();
			// Records whether the caller supplied a property named exactly "repository"
			// (case-sensitive); e.g. properties host and port leave this false, so a default
			// repository=data entry follows them.
			boolean hasRepository = false;
			for(int i = 0; cf != null && i < cf.length; i++){
				sb.append("    <config-property name=\"");
				sb.append(cf[i].getConfigPropertyName());
				if("repository".equals(cf[i].getConfigPropertyName()))
					hasRepository = true;
				sb.append("\" value=\"");
				// Each property value must be non-null, because toString is called on it.
				sb.append(cf[i].getConfigPropertyValue().toString());
				sb.append("\"/>").append(nl);
			}
			// The default is added only when no property used the exact name, so a caller-supplied
			// repository value is not overridden.
			if(!hasRepository){
				sb.append("    <config-property name=\"repository");
				sb.append("\" value=\"data");
				sb.append("\"/>").append(nl);
			}
			// Pool settings are fixed apart from maxConnections, which is written as given even
			// when zero, unlike the other connector descriptor, which omits a non-positive
			// maximum.
			sb.append("    <connection-pooling>").append(nl);
			sb.append("      <property name=\"waitTimeout\" value=\"10\" />").append(nl);
			sb.append("      <property name=\"scheme\" value=\"fixed_wait\" />").append(nl);
			sb.append("      <property name=\"maxConnections\" value=\"").append(rtConns[k].getMaxConnections()).append("\" />").append(nl);
			sb.append("      <property name=\"minConnections\" value=\"0\" />").append(nl);
			sb.append("    </connection-pooling>").append(nl);
			sb.append("  </connector-factory>").append(nl);
		}
		sb.append("</oc4j-connector-factories>").append(nl);
		return sb.toString();
	}


	/**
	 * Builds the EJB runtime descriptor. beanName serves as the deployment name, location and
	 * persistence filename, and its eis/connector reference maps to eisJndiName. A non-null
	 * prtBean adds the jdbc/zenvizoPrint mapping to that bean and a second session deployment for
	 * prtBean with only that mapping.
	 */
	public static String generOrionEjbJarXml(String beanName, String eisJndiName, String prtBean){
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>").append(nl);
		sb.append("<!DOCTYPE orion-ejb-jar PUBLIC \"-//ORACLE//DTD OC4J Enterprise JavaBeans runtime 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/orion-ejb-jar-9_04.dtd\">").append(nl);
		sb.append("<orion-ejb-jar deployment-version=\"9.0.4.0.0\" >").append(nl);
		sb.append("  <enterprise-beans>").append(nl);
		sb.append("    <session-deployment name=\"").append(beanName)
			.append("\" max-tx-retries=\"0\" location=\"").append(beanName)
			.append("\" persistence-filename=\"").append(beanName)
			.append("\">").append(nl);
		sb.append("      <resource-ref-mapping name=\"eis/connector\" location=\"");
		sb.append(eisJndiName);
		sb.append("\" />").append(nl);
		// prtBean is tested twice because its extra mapping sits inside the first deployment,
		// while prtBean's own deployment must follow the closing tag.
		if(prtBean != null){
			sb.append("      <resource-ref-mapping name=\"jdbc/zenvizoPrint\" location=\"zenvizoWeb2host\" />").append(nl);
		}
		sb.append("    </session-deployment>").append(nl);
		if(prtBean != null){
			sb.append("    <session-deployment name=\"").append(prtBean)
				.append("\" max-tx-retries=\"0\" location=\"").append(prtBean)
				.append("\" persistence-filename=\"").append(prtBean)
				.append("\">").append(nl);
			sb.append("      <resource-ref-mapping name=\"jdbc/zenvizoPrint\" location=\"zenvizoWeb2host\" />").append(nl);
			sb.append("    </session-deployment>").append(nl);
		}
		sb.append("  </enterprise-beans>").append(nl);
		sb.append("  <assembly-descriptor>").append(nl);
		sb.append("    <default-method-access>").append(nl);
		// The role name uses entity escapes so that its angle brackets stay text inside the
		// attribute.
		sb.append("      <security-role-mapping name=\"&lt;default-ejb-caller-role&gt;\" impliesAll=\"true\" />").append(nl);
		sb.append("    </default-method-access>").append(nl);
		sb.append("  </assembly-descriptor>").append(nl);
		sb.append("</orion-ejb-jar>").append(nl);
		return sb.toString();
	}

	/**
	 * Builds the web-app runtime descriptor, whose only mapping binds the EJB reference named
	 * beanName to a location of the same name.
	 */
	public static String generOrionWebXml(String beanName){
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>").append(nl);
		sb.append("<!DOCTYPE orion-web-app PUBLIC \"-//ORACLE//DTD OC4J Web Application 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/orion-web-9_04.dtd\">").append(nl);
		sb.append("<orion-web-app").append(nl);
		sb.append("    deployment-version=\"9.0.4.0.0\"").append(nl);
		sb.append("    jsp-cache-directory=\"./persistence\"").append(nl);
		sb.append("    temporary-directory=\"./temp\"").append(nl);
		sb.append(">").append(nl);
		sb.append("  <web-app-class-loader search-local-classes-first=\"false\"  include-war-manifest-class-path=\"false\" />").append(nl);
		sb.append("  <ejb-ref-mapping name=\"").append(beanName).append("\" location=\"").append(beanName).append("\"/>").append(nl);
		sb.append("</orion-web-app>").append(nl);
		return sb.toString();
	}

	/**
	 * Registers one connector called rarName from the archive rarName + ".rar", e.g. "acp" gives
	 * path acp.rar; both permission grants are written with enabled="false".
	 */
	public static String generOc4jConnectorsXml(String rarName){
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>").append(nl);
		sb.append("<!DOCTYPE oc4j-connectors PUBLIC \"-//Oracle//DTD Connectors configuration 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/oc4j-connectors-9_04.dtd\">").append(nl);
		sb.append("<oc4j-connectors>").append(nl);
		sb.append("  <connector name=\"").append(rarName).append("\" path=\"").append(rarName).append(".rar\">").append(nl);
		sb.append("    <security-permission enabled=\"false\">").append(nl);
		sb.append("      <security-permission-spec>grant {").append(nl);
		sb.append("        permission java.net.SocketPermission \"*:*\", \"listen,connect,resolve\";").append(nl);
		sb.append("        };</security-permission-spec>").append(nl);
		sb.append("    </security-permission>").append(nl);
		sb.append("    <security-permission enabled=\"false\">").append(nl);
		sb.append("      <security-permission-spec>grant {").append(nl);
		sb.append("        permission java.io.FilePermission \".\", \"read, write, delete\";").append(nl);
		sb.append("        };</security-permission-spec>").append(nl);
		sb.append("    </security-permission>").append(nl);
		sb.append("  </connector>").append(nl);
		sb.append("</oc4j-connectors>").append(nl);
		return sb.toString();
	}


	/**
	 * Delegates with isW2H false, so JNDI names are written without a suffix.
	 */
	public static String generWeblogicRaXml(RtConnector[] rtConns){
		return generWeblogicRaXml(rtConns, false);
	}

	/**
	 * Builds the connection-factory descriptor, writing for each connector in order its name, JNDI
	 * name, pool parameters and mapped config properties; rtConns must be non-null.
	 */
	public static String generWeblogicRaXml(RtConnector[] rtConns, boolean isW2H){
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>").append(nl);
		sb.append("<!DOCTYPE weblogic-connection-factory-dd PUBLIC '-//BEA Systems, Inc.//DTD WebLogic 8.1.0 Connector//EN' 'http://www.bea.com/servers/wls810/dtd/weblogic810-ra.dtd'>").append(nl);
		sb.append("<weblogic-connection-factory-dd>").append(nl);
		for (int k = 0; k < rtConns.length; k++) {
			sb.append("  <connection-factory-name>");
			sb.append(rtConns[k].getName());
			sb.append("</connection-factory-name>").append(nl);
			sb.append("  <jndi-name>");
			sb.append(rtConns[k].getJndiName());
			// When isW2H is true, only the jndi-name element gets the _W2H suffix, e.g. eis/acp
			// becomes eis/acp_W2H; the factory name stays unchanged.
			if(isW2H)
				sb.append("_W2H");
			sb.append("</jndi-name>").append(nl);
			sb.append("  <pool-params>").append(nl);
			sb.append("    <initial-capacity>0</initial-capacity>").append(nl);
			int mx = rtConns[k].getMaxConnections();
			// max-capacity is emitted only for a positive maximum; with 0 or less the element is
			// left out of this descriptor.
			if(mx > 0){
				sb.append("    <max-capacity>").append(mx).append("</max-capacity>").append(nl);
			}
			sb.append("    <capacity-increment>1</capacity-increment>").append(nl);
			sb.append("    <shrinking-enabled>true</shrinking-enabled>").append(nl);
			sb.append("    <connection-profiling-enabled>false</connection-profiling-enabled>").append(nl);
			sb.append("    <shrink-frequency-seconds>900</shrink-frequency-seconds>").append(nl);
			sb.append("    <match-connections-supported>true</match-connections-supported>").append(nl);
			sb.append("  </pool-params>").append(nl);
			ConfigProperty[] cf = rtConns[k].getConfigProperty();
			boolean hasRepository = false;
			// Same property walk as the connector-factories builder: a null array means no
			// properties, each value must be non-null, and an exact "repository" name suppresses
			// the default entry.
			for(int i = 0; cf != null && i < cf.length; i++){
				sb.append("  <map-config-property>").append(nl);
				sb.append("    <map-config-property-name>");
				sb.append(cf[i].getConfigPropertyName());
				sb.append("</map-config-property-name>").append(nl);
				sb.append("    <map-config-property-value>");
				sb.append(cf[i].getConfigPropertyValue().toString());
				sb.append("</map-config-property-value>").append(nl);
				sb.append("  </map-config-property>").append(nl);
				if("repository".equals(cf[i].getConfigPropertyName()))
					hasRepository = true;
			}
			// Appends repository=data only when the caller gave no property with that exact name.
			if(!hasRepository){
				sb.append("  <map-config-property>").append(nl);
				sb.append("    <map-config-property-name>repository");
				sb.append("</map-config-property-name>").append(nl);
				sb.append("    <map-config-property-value>data");
				sb.append("</map-config-property-value>").append(nl);
				sb.append("  </map-config-property>").append(nl);
			}
		}
		sb.append("</weblogic-connection-factory-dd>").append(nl);
		return sb.toString();
	}


	/**
	 * Builds a web-app descriptor that sets only the context root; it starts directly with the
	 * DOCTYPE, with no XML declaration before it.
	 */
	public static String generWeblogicXml(String context){
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE weblogic-web-app PUBLIC '-//BEA Systems, Inc.//DTD Web Application 8.1//EN' 'http://www.bea.com/servers/wls810/dtd/weblogic810-web-jar.dtd'>").append(nl);
		sb.append("<weblogic-web-app>").append(nl);
		sb.append("  <context-root>").append(context);
		sb.append("</context-root>").append(nl);
		sb.append("</weblogic-web-app>").append(nl);
		return sb.toString();
	}

	/**
	 * Builds the EJB deployment descriptor. Each bean's JNDI name is ejb/ plus its ejb-name, e.g.
	 * ejb/AcpBean.
	 */
	public static String generWeblogicEjbJarXml(String beanName, String eisJndiName, String prtBean){
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE weblogic-ejb-jar PUBLIC '-//BEA Systems, Inc.//DTD WebLogic 8.1.0 EJB//EN' 'http://www.bea.com/servers/wls810/dtd/weblogic-ejb-jar.dtd'>").append(nl);
		sb.append("<weblogic-ejb-jar>").append(nl);
		sb.append("  <weblogic-enterprise-bean>").append(nl);
		sb.append("    <ejb-name>").append(beanName).append("</ejb-name>").append(nl);
		// The first bean's session type depends on prtBean: stateful when it is present, stateless
		// when it is null. The nested cache, pool and clustering elements are written empty.
		if(prtBean != null){
			sb.append("    <stateful-session-descriptor>").append(nl);
			sb.append("      <stateful-session-cache>").append(nl);
			sb.append("      </stateful-session-cache>").append(nl);
			sb.append("      <stateful-session-clustering>").append(nl);
			sb.append("      </stateful-session-clustering>").append(nl);
			sb.append("    </stateful-session-descriptor>").append(nl);
		}
		else{
			sb.append("    <stateless-session-descriptor>").append(nl);
			sb.append("      <pool>").append(nl);
			sb.append("      </pool>").append(nl);
			sb.append("      <stateless-clustering>").append(nl);
			sb.append("      </stateless-clustering>").append(nl);
			sb.append("    </stateless-session-descriptor>").append(nl);
		}
		sb.append("    <transaction-descriptor>").append(nl);
		sb.append("    </transaction-descriptor>").append(nl);
		sb.append("    <reference-descriptor>").append(nl);
		sb.append("      <resource-description>").append(nl);
		sb.append("        <res-ref-name>eis/connector</res-ref-name>").append(nl);
		sb.append("        <jndi-name>").append(eisJndiName);
		sb.append("</jndi-name>").append(nl);
		sb.append("      </resource-description>").append(nl);
		// The jdbc/zenvizoPrint resource is added to the first bean only when prtBean is present,
		// next to the eis/connector resource.
		if(prtBean != null){
			sb.append("      <resource-description>").append(nl);
			sb.append("        <res-ref-name>jdbc/zenvizoPrint</res-ref-name>").append(nl);
			sb.append("        <jndi-name>zenvizoWeb2host</jndi-name>").append(nl);
			sb.append("      </resource-description>").append(nl);
		}
		sb.append("    </reference-descriptor>").append(nl);
		sb.append("    <enable-call-by-reference>True</enable-call-by-reference>").append(nl);
		sb.append("    <jndi-name>ejb/").append(beanName).append("</jndi-name>").append(nl);
		sb.append("  </weblogic-enterprise-bean>").append(nl);
		// The second bean is written only when prtBean is non-null, and it is always stateless
		// whatever type the first bean has.
		if(prtBean != null){
			sb.append("  <weblogic-enterprise-bean>").append(nl);
			sb.append("    <ejb-name>").append(prtBean).append("</ejb-name>").append(nl);
			sb.append("    <stateless-session-descriptor>").append(nl);
			sb.append("      <pool>").append(nl);
			sb.append("      </pool>").append(nl);
			sb.append("      <stateless-clustering>").append(nl);
			sb.append("      </stateless-clustering>").append(nl);
			sb.append("    </stateless-session-descriptor>").append(nl);
			sb.append("    <transaction-descriptor>").append(nl);
			sb.append("    </transaction-descriptor>").append(nl);
			sb.append("    <reference-descriptor>").append(nl);
			sb.append("      <resource-description>").append(nl);
			sb.append("        <res-ref-name>jdbc/zenvizoPrint</res-ref-name>").append(nl);
			sb.append("        <jndi-name>zenvizoWeb2host</jndi-name>").append(nl);
			sb.append("      </resource-description>").append(nl);
			sb.append("    </reference-descriptor>").append(nl);
			sb.append("    <enable-call-by-reference>True</enable-call-by-reference>").append(nl);
			sb.append("    <jndi-name>ejb/").append(prtBean).append("</jndi-name>").append(nl);
			sb.append("  </weblogic-enterprise-bean>").append(nl);
		}
		sb.append("</weblogic-ejb-jar>").append(nl);
		return sb.toString();
	}

	/**
	 * Returns a constant application descriptor whose ejb, xml and security sections are empty; it
	 * takes no input, so every call yields identical text.
	 */
	public static String generWeblogicAppXml(){
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE weblogic-application PUBLIC '-//BEA Systems, Inc.//DTD WebLogic Application 8.1.0//EN' 'http://www.bea.com/servers/wls810/dtd/weblogic-application_2_0.dtd'>").append(nl);
		sb.append("<weblogic-application>").append(nl);
		sb.append("  <ejb>").append(nl);
		sb.append("  </ejb>").append(nl);
		sb.append("  <xml>").append(nl);
		sb.append("    <parser-factory>").append(nl);
		sb.append("    </parser-factory>").append(nl);
		sb.append("  </xml>").append(nl);
		sb.append("  <security>").append(nl);
		sb.append("  </security>").append(nl);
		sb.append("</weblogic-application>").append(nl);
		return sb.toString();
	}

	/**
	 * Builds a Tcl-syntax admin script that installs a resource adapter archive under the name
	 * rarName on the first listed node. It then creates one J2C connection factory per connector
	 * from the first template matching J2CConnectionFactory. A null or empty rtConns yields a
	 * script that only installs the adapter and saves.
	 */
	public static String generWasJacl(String rarName, RtConnector[] rtConns){
		StringBuffer sb = new StringBuffer();
		// The emitted guard prints usage and exits with status 1 unless exactly one argument, the
		// archive path, is given.
		sb.append("if { !($argc == 1) } {").append(nl);
		sb.append("   puts \"This script requires one parameter, the path to the rar file \"").append(nl);
		sb.append("   exit 1").append(nl);
		sb.append("}").append(nl);
		sb.append("set rarpath  [lindex $argv 0]").append(nl);
		sb.append(nl);
		sb.append("puts \"Installing ").append(rarName).append(" RAR\"").append(nl);
		// The script takes the first node returned by the list, so the adapter is installed on
		// whichever node is listed first.
		sb.append("set nodes [$AdminConfig list Node]").append(nl);
		sb.append("set node [ lindex $nodes 0]").append(nl);
		sb.append("set nodename [$AdminConfig showAttribute $node name]").append(nl);
		sb.append("set option  [list  -rar.name  ").append(rarName).append("]").append(nl);
		sb.append("set ra [$AdminConfig installResourceAdapter $rarpath $nodename $option]").append(nl);
		sb.append(nl);
		sb.append("puts \"Configuring Connection Factory\"").append(nl);
		sb.append("set tlst [$AdminConfig listTemplates J2CConnectionFactory]").append(nl);
		sb.append("foreach temp $tlst { if {[regexp J2CConnectionFactory $temp]} {set template $temp;break}}").append(nl);
		// Every factory block reuses $ra and $template, so the blocks must come after the install
		// and the template lookup in the script.
		for(int i = 0; rtConns != null &&  i < rtConns.length; i++){
			sb.append(nl);
			sb.append("set name_attr     [list name ").append(rtConns[i].getName()).append("]").append(nl);
			sb.append("set jndi_attr     [list jndiName ");
			sb.append(rtConns[i].getJndiName()).append("]").append(nl);
			sb.append("set authmech_attr [list authMechanismPreference BASIC_PASSWORD]").append(nl);
			sb.append("set j2ccfAttrs [list $name_attr $jndi_attr $authmech_attr]").append(nl);
			sb.append("set cf [$AdminConfig createUsingTemplate J2CConnectionFactory $ra $j2ccfAttrs $template]").append(nl);
			sb.append("set conpool [$AdminConfig showAttribute $cf connectionPool]").append(nl);
			// connectionTimeout comes from the connector's waitConnection property and
			// maxConnections from its maximum; minConnections is fixed at 0.
			sb.append("$AdminConfig modify $conpool {{connectionTimeout ");
			sb.append(rtConns[i].getConfigPropertyValue("waitConnection"));
			sb.append("} {maxConnections ").append(rtConns[i].getMaxConnections());
			sb.append("} {minConnections 0} {unusedTimeout ");
			// unusedTimeout is the persistence value and reapTime is five less, floored at zero:
			// persistence 1800 gives 1800 and 1795, and persistence 3 gives 3 and 0.
			int perst = rtConns[i].getPersistence();
			sb.append(perst);
			perst -= 5;
			if(perst < 0)
				perst = 0;
			sb.append("} {reapTime ").append(perst);
			sb.append("}}").append(nl);
			sb.append("set props [$AdminConfig showAttribute $cf propertySet]").append(nl);
			// Only element 0 of the resourceProperties list is kept in rps, which the per-property
			// loops below search.
			sb.append("set rps [lindex [$AdminConfig showAttribute $props resourceProperties] 0]").append(nl); 
			// For each config property the script sets the value of every entry whose text matches
			// the property name as a Tcl regular expression, so a name such as port also matches
			// any entry containing port. Values typed java.lang.String are wrapped in double
			// quotes; other types are written bare.
			for(int j = 0; rtConns[i].getConfigProperty() != null && j<rtConns[i].getConfigProperty().length; j++){
				sb.append("foreach rp $rps { if {[regexp ");
				sb.append(rtConns[i].getConfigProperty()[j].getConfigPropertyName());
				sb.append(" $rp] == 1} { $AdminConfig modify $rp {{value ");
				if("java.lang.String".equals(rtConns[i].getConfigProperty()[j].getConfigPropertyType()))
					sb.append("\"");
				sb.append(rtConns[i].getConfigProperty()[j].getConfigPropertyValue());
				if("java.lang.String".equals(rtConns[i].getConfigProperty()[j].getConfigPropertyType()))
					sb.append("\"");
				sb.append("}} } }").append(nl);
			}
		}
		sb.append(nl);
		// One save at the end commits the adapter install and all factory changes together.
		sb.append("$AdminConfig save").append(nl);
		sb.append("puts \"Installation succeeded\"").append(nl);
		return sb.toString();
	}
	/**
	 * Builds a Tcl-syntax script that installs the application archive named by its only argument.
	 * The install binds beanName in module cfName + "Ejb.jar" under its own name, maps the web
	 * module's reference (interface remote) to that bean, maps eis/connector to rtc's JNDI name,
	 * and attaches the web module to default_host. The script then finds the installed connector
	 * module and creates a J2C factory named cfName. E.g. cfName Acct gives modules AcctEjb.jar
	 * and AcctJsp.war.
	 */
	public static String generWasJacl(String appName, String beanName,
			String cfName, String remote, RtConnector rtc){
		StringBuffer sb = new StringBuffer();
		sb.append("if { !($argc == 1) } {").append(nl);
		sb.append("	puts \"This script requires one parameter, the path to the ear file \"").append(nl);
		sb.append("	exit 1").append(nl);
		sb.append("}").append(nl);
		sb.append("set earpath  [lindex $argv 0]").append(nl);
		sb.append(nl);
		sb.append("puts \"Installing $earpath EAR\"").append(nl);
		sb.append(nl);
		// The four install options sit in one braced Tcl list; the application display name is
		// appName plus a fixed suffix, quoted because it contains spaces.
		sb.append("$AdminApp install $earpath {-BindJndiForEJBNonMessageBinding {{");
		sb.append(cfName).append("Ejb.jar ").append(beanName).append(" ").append(cfName);
		sb.append("Ejb.jar,META-INF/ejb-jar.xml ").append(beanName).append("}} -MapEJBRefToEJB {{\"");
		sb.append(appName).append(" Zenvizo Application\" \"\" ").append(cfName).append("Jsp.war,WEB-INF/web.xml ");
		sb.append(beanName).append(" ").append(remote).append(" ").append(beanName).append("}} -MapResRefToEJB ");
		sb.append("{{").append(cfName).append("Ejb.jar ").append(beanName).append(" ").append(cfName);
		sb.append("Ejb.jar,META-INF/ejb-jar.xml eis/connector javax.resource.cci.ConnectionFactory ");
		sb.append(rtc.getJndiName()).append("}} -MapWebModToVH {{\"");
		sb.append(appName).append(" Zenvizo Application\" ").append(cfName).append("Jsp.war,WEB-INF/web.xml default_host}}}").append(nl);
		// This first save commits the install before the script looks up the deployment it
		// created.
		sb.append("$AdminConfig save").append(nl);
		sb.append(nl);
		sb.append("puts \"Configuring ").append(cfName).append(" Connection Factory\"").append(nl);
		sb.append(nl);
		sb.append("set depls [$AdminConfig list Deployment]").append(nl);
		// The lookup takes the first Deployment whose configuration id matches appName as a
		// regular expression.
		sb.append("foreach dep $depls {if {[regexp ").append(appName).append(" $dep]} {set dobj $dep; break}}").append(nl);
		sb.append("set dobj [$AdminConfig showAttribute $dobj deployedObject]").append(nl);
		sb.append("set mods [$AdminConfig showAttribute $dobj modules]").append(nl);
		// Splitting on parentheses breaks the module list into bare ids, so the matching
		// ConnectorModuleDeployment id is wrapped back in parentheses before it is used as a
		// configuration object.
		sb.append("set modslist [ split $mods {()}]").append(nl);
		sb.append("foreach md $modslist { if {[regexp ConnectorModuleDeployment $md]} {set cm ($md);break}}").append(nl);
		sb.append("set ra [$AdminConfig showAttribute $cm resourceAdapter]").append(nl);
		sb.append("set tlst [$AdminConfig listTemplates J2CConnectionFactory]").append(nl);
		sb.append("foreach temp $tlst { if {[regexp J2CConnectionFactory $temp]} {set template $temp;break}}").append(nl);
		sb.append("").append(nl);
		sb.append("set name_attr     [list name ");
		sb.append(cfName);
		sb.append("]").append(nl);
		sb.append("set jndi_attr     [list jndiName ");
		sb.append(rtc.getJndiName()).append("]").append(nl);
		sb.append("set authmech_attr [list authMechanismPreference BASIC_PASSWORD]").append(nl);
		sb.append("set j2ccfAttrs [list $name_attr $jndi_attr $authmech_attr]").append(nl);
		sb.append("set cf [$AdminConfig createUsingTemplate J2CConnectionFactory $ra $j2ccfAttrs $template]").append(nl);
		sb.append("set conpool [$AdminConfig showAttribute $cf connectionPool]").append(nl);
		// The pool follows the same rules as the archive variant: connectionTimeout from
		// waitConnection, maxConnections from rtc, and minConnections 0.
		sb.append("$AdminConfig modify $conpool {{connectionTimeout ");
		sb.append(rtc.getConfigPropertyValue("waitConnection"));
		sb.append("} {maxConnections ").append(rtc.getMaxConnections());
		sb.append("} {minConnections 0} {unusedTimeout ");
		// For example, persistence 300 gives unusedTimeout 300 and reapTime 295; values below 5
		// give a reapTime of 0.
		int perst = rtc.getPersistence();
		sb.append(perst);
		perst -= 5;
		if(perst < 0)
			perst = 0;
		sb.append("} {reapTime ").append(perst);
		sb.append("}}").append(nl);
		sb.append(nl);
		sb.append("set props [$AdminConfig showAttribute $cf propertySet]").append(nl);
		sb.append("set rps [lindex [$AdminConfig showAttribute $props resourceProperties] 0]").append(nl); 
		// The same regexp-based property update as the archive variant; string-typed values are
		// quoted.
		for(int j = 0; rtc.getConfigProperty() != null && j<rtc.getConfigProperty().length; j++){
			sb.append("foreach rp $rps { if {[regexp ");
			sb.append(rtc.getConfigProperty()[j].getConfigPropertyName());
			sb.append(" $rp] == 1} { $AdminConfig modify $rp {{value ");
			if("java.lang.String".equals(rtc.getConfigProperty()[j].getConfigPropertyType()))
				sb.append("\"");
			sb.append(rtc.getConfigProperty()[j].getConfigPropertyValue());
			if("java.lang.String".equals(rtc.getConfigProperty()[j].getConfigPropertyType()))
				sb.append("\"");
			sb.append("}} } }").append(nl);
		}
		sb.append(nl);
		sb.append("$AdminConfig save").append(nl);
		sb.append(nl);
		sb.append("puts \"Installation succeeded\"").append(nl);
		// The closing message prints the path /appName/index.jsp, e.g. /acct/index.jsp for appName
		// acct.
		sb.append("puts \"The file portion of the corresponding URL is /");
		sb.append(appName).append("/index.jsp\"").append(nl);
		return sb.toString();
	}

	/**
	 * Follows the same flow as the other application-archive script, but the module names are
	 * fixed (w2hbean.jar and web.war). Two EJBs are bound under their own names: beanName and
	 * PrintBean_ + cfName. The web module's references map beanName with interface
	 * zenvizo.cadapter.acp.AcpEjb and the print bean with zenvizo.web2host.Print.
	 */
	public static String generWasJaclW2H(String appName, String beanName,
			String cfName, String remote, RtConnector rtc){
		StringBuffer sb = new StringBuffer();
		sb.append("if { !($argc == 1) } {").append(nl);
		sb.append("    puts \"This script requires one parameter, the path to the ear file \"").append(nl);
		sb.append("    exit 1").append(nl);
		sb.append("}").append(nl);
		sb.append("set earpath  [lindex $argv 0]").append(nl);
		sb.append(nl);
		sb.append("puts \"Installing $earpath EAR\"").append(nl);
		sb.append(nl);
		sb.append("$AdminApp install $earpath {-BindJndiForEJBNonMessageBinding {{w2hbean.jar ").append(beanName);
		sb.append(" w2hbean.jar,META-INF/ejb-jar.xml ").append(beanName).append("} {w2hbean.jar PrintBean_").append(cfName);
		sb.append(" w2hbean.jar,META-INF/ejb-jar.xml PrintBean_").append(cfName).append("}");
		sb.append("} -MapEJBRefToEJB {{\"");
		sb.append(appName).append(" Zenvizo WebToHost Application\" \"\" web.war,WEB-INF/web.xml ");
		sb.append(beanName).append(" zenvizo.cadapter.acp.AcpEjb ").append(beanName).append("} {\"");
		sb.append(appName).append(" Zenvizo WebToHost Application\" \"\" web.war,WEB-INF/web.xml PrintBean_");
		sb.append(cfName).append(" zenvizo.web2host.Print PrintBean_").append(cfName).append("}");
		// beanName's eis/connector goes to rtc's JNDI name, while jdbc/zenvizoPrint maps to
		// zenvizoWeb2host for both TGWBean_ + cfName and PrintBean_ + cfName; e.g. cfName Acct
		// gives TGWBean_Acct and PrintBean_Acct.
		sb.append("} -MapResRefToEJB {{w2hbean.jar ").append(beanName).append(" w2hbean.jar,META-INF/ejb-jar.xml ");
		sb.append( "eis/connector javax.resource.cci.ConnectionFactory ");
		sb.append(rtc.getJndiName()).append("} {w2hbean.jar TGWBean_").append(cfName).append(" w2hbean.jar,META-INF/ejb-jar.xml ");
		sb.append("jdbc/zenvizoPrint javax.sql.DataSource zenvizoWeb2host} {w2hbean.jar PrintBean_").append(cfName).append(" ");
		sb.append("w2hbean.jar,META-INF/ejb-jar.xml jdbc/zenvizoPrint javax.sql.DataSource zenvizoWeb2host}");
		sb.append("} -MapWebModToVH {{\"");
		sb.append(appName).append(" Zenvizo WebToHost Application\" web.war");
		sb.append(",WEB-INF/web.xml default_host}}}").append(nl);
		sb.append("$AdminConfig save").append(nl);
		sb.append(nl);
		sb.append("puts \"Configuring ").append(cfName).append(" Connection Factory\"").append(nl);
		sb.append(nl);
		sb.append("set depls [$AdminConfig list Deployment]").append(nl);
		sb.append("foreach dep $depls {if {[regexp ").append(appName).append(" $dep]} {set dobj $dep; break}}").append(nl);
		sb.append("set dobj [$AdminConfig showAttribute $dobj deployedObject]").append(nl);
		sb.append("set mods [$AdminConfig showAttribute $dobj modules]").append(nl);
		sb.append("set modslist [ split $mods {()}]").append(nl);
		sb.append("foreach md $modslist { if {[regexp ConnectorModuleDeployment $md]} {set cm ($md);break}}").append(nl);
		sb.append("set ra [$AdminConfig showAttribute $cm resourceAdapter]").append(nl);
		sb.append("set tlst [$AdminConfig listTemplates J2CConnectionFactory]").append(nl);
		sb.append("foreach temp $tlst { if {[regexp J2CConnectionFactory $temp]} {set template $temp;break}}").append(nl);
		// The factory is named cfName and bound at rtc's JNDI name exactly as returned, with no
		// _W2H suffix added here.
		sb.append("set name_attr     [list name ").append(cfName);
		sb.append("]").append(nl);
		sb.append("set jndi_attr     [list jndiName ");
		sb.append(rtc.getJndiName()).append("]").append(nl);
		sb.append("set authmech_attr [list authMechanismPreference BASIC_PASSWORD]").append(nl);
		sb.append("set j2ccfAttrs [list $name_attr $jndi_attr $authmech_attr]").append(nl);
		sb.append(nl);
		sb.append("set cf [$AdminConfig createUsingTemplate J2CConnectionFactory $ra $j2ccfAttrs $template]").append(nl);
		sb.append("set conpool [$AdminConfig showAttribute $cf connectionPool]").append(nl);
		sb.append("$AdminConfig modify $conpool {{connectionTimeout ");
		sb.append(rtc.getConfigPropertyValue("waitConnection"));
		sb.append("} {maxConnections ").append(rtc.getMaxConnections());
		sb.append("} {minConnections 0} {unusedTimeout ");
		// unusedTimeout is the persistence value, and reapTime is that value minus five, never
		// below zero.
		int perst = rtc.getPersistence();
		sb.append(perst);
		perst -= 5;
		if(perst < 0)
			perst = 0;
		sb.append("} {reapTime ").append(perst);
		sb.append("}}").append(nl);
		sb.append(nl);
		sb.append("set props [$AdminConfig showAttribute $cf propertySet]").append(nl);
		sb.append("set rps [lindex [$AdminConfig showAttribute $props resourceProperties] 0]").append(nl); 
		// Each config property gets its own regexp-matching update loop over rps, with
		// java.lang.String values quoted.
		for(int j = 0; rtc.getConfigProperty() != null && j<rtc.getConfigProperty().length; j++){
			sb.append("foreach rp $rps { if {[regexp ");
			sb.append(rtc.getConfigProperty()[j].getConfigPropertyName());
			sb.append(" $rp] == 1} { $AdminConfig modify $rp {{value ");
			if("java.lang.String".equals(rtc.getConfigProperty()[j].getConfigPropertyType()))
				sb.append("\"");
			sb.append(rtc.getConfigProperty()[j].getConfigPropertyValue());
			if("java.lang.String".equals(rtc.getConfigProperty()[j].getConfigPropertyType()))
				sb.append("\"");
			sb.append("}} } }").append(nl);
		}
		sb.append(nl);
		sb.append("$AdminConfig save").append(nl);
		sb.append("puts \"Installation succeeded\"").append(nl);
		sb.append("puts \"The file portion of the corresponding URL is /");
		sb.append(appName).append("/index.jsp\"").append(nl);
		return sb.toString();
	}
}

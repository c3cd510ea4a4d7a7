/*
 * Holds the paths and item lists shared by the process code generators, and turns a process model
 * into XML. The constructor derives the layout from the process name: an application directory
 * under the base path with its META-INF, and inside it an EJB module directory with its own
 * META-INF. The module directory is named by toJavaName plus "BpEjb". The four item lists start
 * empty.
 */
package zenvizo.process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zenvizo.convert.JavaXML;

public class GeneratorBase
{   static final int JMS_TYPE = 0x01;
	static final int EJB_TYPE = 0x02;
	static final int MDB_TYPE = 0x04;
	static final int TIMER_TYPE = 0x08;
	static final int FORM_TYPE = 0x10;
	
	zenvizo.process.bpel.Process process;
	String         serverUrl;
	String         path;		// base path
	String         appPath;	// application path
	String         appName;	// application directory name
	String         appMetaPath;
	String 		   ejbPath;
	String         ejbName;
	String         ejbMetaPath;
	List           ejbs;
	List		   javas;
	List		   jcas;
	List           webs;
	
	public GeneratorBase(zenvizo.process.bpel.Process p,String path,String url)
	{   process 	= p;
	    // The field keeps a copy with '/' replaced by the platform separator, while appPath is
	    // built from the path argument as it was passed.
	    this.path 	= path.replace('/',File.separatorChar);
		serverUrl 	= url;
		appName   	= process.getName();
		appPath 	= path+File.separator+appName;
		appMetaPath	= appPath+File.separator+"META-INF";
		ejbName 	= buildEjbName(process);		
		ejbPath 	= appPath+File.separator+ejbName;
		ejbMetaPath = ejbPath+File.separator+"META-INF";
		ejbs 		= new ArrayList();
		javas 		= new ArrayList();
		jcas 		= new ArrayList();
		webs        = new ArrayList();
	}
	
	public static String buildEjbName(zenvizo.process.bpel.Process process)
	{	return buildEjbName(process.getName());
	}
	
	/**
	 * "Order Flow" gives "orderFlowBpEjb".
	 */
	public static String buildEjbName(String nm)
	{	return GenUtility.toJavaName(nm)+"BpEjb";
	}
	
	/**
	 * Null gives null. Otherwise it sets JavaXML so that each listed element kind maps to
	 * "activity" or "reporter-definition", converts the process and casts the result to String.
	 */
	public static String toXml(zenvizo.process.bpel.Process proc)
	{	if(proc==null) return null;
		
		JavaXML toxml = new JavaXML();
		toxml.setFormat("allow-java-encodings=false");
		toxml.setFormat("map-all.assign=activity");
		toxml.setFormat("map-all.alert=activity");
		toxml.setFormat("map-all.call-java=activity");
		toxml.setFormat("map-all.compensate=activity");
		toxml.setFormat("map-all.empty=activity");
		toxml.setFormat("map-all.flow=activity");
		toxml.setFormat("map-all.invoke=activity");
		toxml.setFormat("map-all.pick=activity");
		toxml.setFormat("map-all.receive=activity");
		toxml.setFormat("map-all.reply=activity");
		toxml.setFormat("map-all.scope=activity");
		toxml.setFormat("map-all.sequence=activity");
		toxml.setFormat("map-all.switch=activity");
		toxml.setFormat("map-all.terminate=activity");
		toxml.setFormat("map-all.throw=activity");
		toxml.setFormat("map-all.transform=activity");
		toxml.setFormat("map-all.wait=activity");
		toxml.setFormat("map-all.while=activity");
		toxml.setFormat("map-all.bi-reporter=reporter-definition");
		toxml.setFormat("map-all.bam-reporter=reporter-definition");
		toxml.setFormat("map-all.execution-reporter=reporter-definition");
		toxml.setFormat("map-all.re-throw=activity");
		toxml.setFormat("map-all.for-each=activity");
		toxml.setFormat("map-all.if=activity");
		toxml.setFormat("map-all.repeat-until=activity");
	
		return (String) toxml.convert(proc);
	}

}

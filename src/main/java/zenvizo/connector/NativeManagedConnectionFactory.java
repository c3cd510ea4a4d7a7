/*
 * Configures and creates connection factories and managed connections for a native executable,
 * storing most settings as properties in the inherited conInfo. Creating a connection factory
 * first resolves the message coder class, then loads the message manager once, reading record
 * definitions from a JDBC database, a filesystem repository, or the DelegateRec default. Creating
 * a managed connection stores a license client once per factory, then connects the new connection
 * and destroys it if connecting fails.
 */
package zenvizo.connector;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ResourceAllocationException;
import javax.security.auth.Subject;

import zenvizo.license.client.UncheckedLicenseClient;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomDbManagerRepository;
import zenvizo.record.DomFsManagerRepository;
import zenvizo.record.DomMessageManager;
import zenvizo.util.LogRecord;
import zenvizo.util.URLParser;

public class NativeManagedConnectionFactory extends AbstractManagedConnectionFactory{
  int defaultReadTo,defaultWriteTo,readSpacing;
  String executable;
  Class accessClass;
  transient protected DomMessageManager messageManager;
  /**
   * Parallel arrays: the executable at index i selects the coder class at the same index in
   * coders, so both must keep the same length and order.
   */
  static String[]execs={"hprim-net"};
  static String[]coders={"zenvizo.connector.convert.HprimNetCoder"};
  /**
   * Set under the instance lock after the first managed connection, so license setup runs once per
   * factory.
   */
  boolean createDone=false;
  /**
   * Transient, so a deserialized factory rebuilds its message manager on the next loadDataManager
   * call.
   */
  transient boolean useQualifiersEvaluated=false;

  public void setDefaultReadTo(Integer timeout){
    if(timeout!=null){
    defaultReadTo=timeout.intValue();
    conInfo.putExtraProperty("defaultReadTo",timeout);}
  }

  public void setDefaultWriteTo(Integer timeout){
    if(timeout!=null){
    defaultWriteTo=timeout.intValue();
    conInfo.putExtraProperty("defaultWriteTo",timeout);}
  }

  Class getAccessClass(){ return accessClass; }

  /**
   * After the parent stores the URL, the access class is loaded and published as an extra
   * property; a missing class becomes an IllegalArgumentException because this setter cannot throw
   * checked exceptions.
   */
  public void setConnectionURL(String url){
    super.setConnectionURL(url);
//The access class is always the external client
    String accessClassName="zenvizo.connector.io.ExternalClient";
    try{
      accessClass=Class.forName(accessClassName);
    }catch(ClassNotFoundException ex){
      throw new IllegalArgumentException(accessClassName);
    }
    conInfo.putExtraProperty("accessClass",accessClass);
  }

  public void setExecutable(String exec){
    executable=new String(exec);
    conInfo.putProperty("protocol",exec);
  }
  public String getExecutable(){ return executable; }

  public void setEndPoint(String ep){ conInfo.putProperty("endPoint",ep);}
  public String getEndPoint(){ return conInfo.getProperty("endPoint");}

  public void setMessageProcessorClass(String p){
    conInfo.putProperty("messageProcessorClass",p);}
  public String getMessageProcessorClass(){
    return conInfo.getProperty("messageProcessorClass");}

  public void setConfigProperties(String cp){ conInfo.putProperty("configProperties",cp);}
  public String getConfigProperties(){ return conInfo.getProperty("configProperties");}

  public void setPath(String path){ conInfo.putProperty("path",path);}
  public String getPath(){ return conInfo.getProperty("path");}

  public void setWorkingDir(String wd){ conInfo.putProperty("workingDir",wd);}
  public String getWorkingDir(){ return conInfo.getProperty("workingDir");}

  public Object createConnectionFactory() throws ResourceException{
    prepareCreateConnectionFactory();
    loadCoderClass();
    loadDataManager();
    return new NativeConnectionFactory(cmgr,this);
  }

  /**
   * Failures are printed and rethrown unchanged; loadCoderClass runs outside the try, so its
   * failure skips this block and is printed by loadCoderClass itself.
   */
  public Object createConnectionFactory(ConnectionManager cmgr)throws ResourceException{
    loadCoderClass();
    try{
      loadDataManager();
      return new NativeConnectionFactory(cmgr,this);
    }catch(ResourceException x){
      x.printStackTrace();
      throw x;
    }catch(RuntimeException x){
      x.printStackTrace();
      throw x;
    }catch(Error x){
      x.printStackTrace();
      throw x;
    }
  }

  public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info) throws ResourceException{
    System.err.println("LICENSE:ra."+executable);
    boolean controle=false;
    for(int i=0;i<execs.length;i++){
      if(executable.equals(execs[i])){controle=true;break;}
    }
    //license control is disabled
    controle=false;
    // On the first call per factory, the license key ra.<executable> is stored, and with control
    // off an UncheckedLicenseClient is added unless a license extra property already exists.
    synchronized(this){
      if(!createDone){
	String type="ra."+executable;
	conInfo.putExtraProperty("licenseKey",type);
	if(controle){
	  manageLicense(type,info);
	}else{
	  Object lic=conInfo.getExtraProperty("license");
	  if(lic==null){
	    lic=new UncheckedLicenseClient(type);
	    conInfo.putExtraProperty("license",lic);
	  }
	}
	createDone=true;
      }
    }
    NativeManagedConnection adapt=(NativeManagedConnection)super.createManagedConnection(subject, info);
    // On connect failure the connection is destroyed before rethrowing; a ResourceException
    // propagates as is, and any other exception fails the cast and is wrapped with its message and
    // cause.
    try{ adapt.connect();}catch(Exception cx){
      cx.printStackTrace();
      adapt.destroy();
      try{
	throw (ResourceException)cx;
      }catch(ClassCastException ccx){
	ccx.printStackTrace();
	ResourceException rx=new ResourceException(cx.getMessage());
	rx.initCause(cx);
	throw rx;
      }
    }
    return adapt;
  }

/**
 * Null or blank keys are ignored, so a previously set key is kept; the repository URL and JDBC
 * driver setters follow the same rule.
 */
public void setKey(String s){ if(s!=null&&s.trim().length()>0)conInfo.putProperty("key",s);}
public String getKey(){ return conInfo.getProperty("key");}
public void setRepositoryURL(String s){ if(s!=null&&s.trim().length()>0)conInfo.putProperty("repositoryURL",s);}
public String getRepositoryURL(){ return conInfo.getProperty("repositoryURL");}
public void setJdbcDriver(String s){ if(s!=null&&s.trim().length()>0)
  conInfo.putProperty("jdbcDriver",s);}
public String getJdbcDriver(){
	return conInfo.getProperty("jdbcDriver");}
public void setJdbcUser(String s){ conInfo.putProperty("jdbcUser",s);}
public String getJdbcUser(){ return conInfo.getProperty("jdbcUser");}
public void setJdbcPassword(String s){ conInfo.putProperty("jdbcPassword",s);}
public String getJdbcPassword(){ return conInfo.getProperty("jdbcPassword");}

  /**
   * Synchronized and guarded by useQualifiersEvaluated, so only the first successful call builds
   * the manager. A non-null repositoryURL selects database loading, otherwise a repository path
   * selects filesystem loading, otherwise the DelegateRec manager is used.
   */
  synchronized void loadDataManager()throws ResourceAllocationException{
    if(useQualifiersEvaluated) return;
    boolean useScreenQualifiers=true;
    String repository=conInfo.getProperty("repository");
    String repositoryURL=conInfo.getProperty("repositoryURL");
    if(repositoryURL!=null){
      java.sql.Connection conn=null;
      String zenvizoBase=(String)AccessController.doPrivileged(new PrivilegedAction(){
      public Object run(){return System.getProperty("zenvizo.base");}});
      // INTERNAL gets the connection by reflection, calling getInstance and then getConnection on
      // the returned instance; any reflective failure becomes a ResourceAllocationException.
      // Without a base directory no connection is made.
      if("INTERNAL".equals(repositoryURL)){
	Class manager=null;
	try {
	  manager=Class.forName("zenvizo.server.Manager");
	  if(zenvizoBase!=null){
	    Object[]param=new Object[0];
	    Method method=manager.getDeclaredMethod("getInstance",(Class[]) null);
	    Object managerInstance=method.invoke(null,param);
	    method=manager.getDeclaredMethod("getConnection",(Class[])null);
	    conn=(java.sql.Connection)method.invoke(managerInstance, param);
	  }else useScreenQualifiers=false;
	}catch(ClassNotFoundException e){
	  throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: "+e.getMessage());
	}catch(NoSuchMethodException e){
	  throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: "+e.getMessage());
	}catch(InvocationTargetException e){
	  throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: "+e.getMessage());
	}catch(IllegalAccessException e){
	  throw new ResourceAllocationException("Can't use INTERNAL outside of a Zenvizo Server: "+e.getMessage());
	}
      }else if(repositoryURL.startsWith("jdbc:")){
	try{
	  String jdbcDriver=conInfo.getProperty("jdbcDriver");
	  Class.forName(jdbcDriver).newInstance();
	  String jdbcUser=conInfo.getProperty("jdbcUser");
	  String jdbcPassword=conInfo.getProperty("jdbcPassword");
	  // For the HSQLDB driver, a relative path after the last colon is moved under the base
	  // db/hsql directory: jdbc:hsqldb:file:data with base /srv becomes
	  // jdbc:hsqldb:file:/srv/db/hsql/data.
	  if("org.hsqldb.jdbcDriver".equals(jdbcDriver)&&zenvizoBase!=null){
	    int pos=repositoryURL.lastIndexOf(':');
	    if(pos>0){
	      String d=repositoryURL.substring(0,pos);
	      String e=repositoryURL.substring(pos+1);
	      File f=new File(e);
	      if(!f.isAbsolute())repositoryURL=d+":"+zenvizoBase+File.separator+"db"+File.separator+"hsql"+File.separator+e;
	    }
	  }
	  if(jdbcUser==null||jdbcUser.length()==0)
	    conn=DriverManager.getConnection(repositoryURL);
	  else
	    conn=DriverManager.getConnection(repositoryURL,jdbcUser,jdbcPassword);
	}catch(ClassNotFoundException e){
	  throw new ResourceAllocationException(e.getMessage());
	}catch(InstantiationException e){
	  throw new ResourceAllocationException(e.getMessage());
	}catch(IllegalAccessException e){
	  throw new ResourceAllocationException(e.getMessage());
	}catch(java.sql.SQLException e){
	  throw new ResourceAllocationException(e.getMessage());
	}
      }
      // A null connection, as with INTERNAL and no base directory, leaves messageManager unset.
      if(conn!=null){
	messageManager=new DomMessageManager();
	DomDbManagerRepository mr=new DomDbManagerRepository(conn,repository);
	mr.setConnectionInfo(conInfo);
	messageManager.setManagerRepository(mr);
//DEBUG
    try{
      // The debug level is the numeric anchor of the debugURL extra property; a missing property
      // or non-numeric anchor is ignored here, leaving the level unset.
      URLParser dbg=(URLParser)conInfo.getExtraProperty("debugURL");
      int dlevel=Integer.parseInt(dbg.getAnchor());
      mr.setDebug(dlevel);
      messageManager.setDebug(dlevel);
    }catch(Exception e){
    }

	messageManager.setConnectionInfo(conInfo);
//INDEX
	String key=conInfo.getProperty("key");
	// Starts from the qualifier map of the configured key, then adds, for each repository resource
	// name, the entry that resource's own qualifier map holds under that name.
	Map keyMap=mr.readMessageQualifier(key);
	HashMap resources=mr.getResources();
	for(Iterator it=resources.keySet().iterator();it.hasNext();){
	  String k=(String)it.next();
          Map map=mr.readMessageQualifier(k);
	  keyMap.put(k,map.get(k));
	}
	messageManager.setMap(keyMap);
	try{ conn.close();}catch(java.sql.SQLException e){}
      }else useScreenQualifiers=false;
    }else if(repository!=null){
      messageManager=new DomMessageManager();
      DomFsManagerRepository mr=new DomFsManagerRepository(repository);
      mr.setConnectionInfo(conInfo);
      messageManager.setManagerRepository(mr);
//DEBUG
    try{URLParser dbg=(URLParser)conInfo.getExtraProperty("debugURL");
      int dlevel=Integer.parseInt(dbg.getAnchor());
      mr.setDebug(dlevel);
      messageManager.setDebug(dlevel);
    }catch(Exception e){
      e.printStackTrace();
    }
      messageManager.setConnectionInfo(conInfo);
      String key=conInfo.getProperty("key");
//INDEX
      Map keyMap=mr.readMessageQualifier(key);
      HashMap resources=mr.getResources();
      for(Iterator it=resources.keySet().iterator();it.hasNext();){
	String k=(String)it.next();
	Map map=mr.readMessageQualifier(k);
	keyMap.put(k,map.get(k));
      }
      messageManager.setMap(keyMap);
    }else messageManager=DelegateRec.getMessageManager();
    if(messageManager==null) useScreenQualifiers=false;
    // Set only after every branch succeeds, so a thrown exception leaves it false and the next
    // call tries again.
    useQualifiersEvaluated=true;
  }

  /**
   * The executable is mandatory. The coder class comes first from the execs table, then from the
   * configured messageProcessorClass, then NativeMessageCoder; the choice is written back, so a
   * table match overrides a configured class.
   */
  void loadCoderClass()throws ResourceAllocationException{
    if(executable==null)
      throw new ResourceAllocationException(LogRecord.getConnectorString("config.mandatory")+" : messageProcessorClass");
    String cc=null;
    for(int i=0;i<execs.length;i++){
      if(execs[i].equals(executable)){cc=coders[i];break;}
    }
    if(cc==null) cc=conInfo.getProperty("messageProcessorClass");
    if(cc==null) cc="zenvizo.connector.convert.NativeMessageCoder";
    conInfo.putProperty("messageProcessorClass",cc);
    try{
      // Loads through the thread's context class loader, falling back to this class's loader when
      // that is null; any failure, including a missing class, becomes a
      // ResourceAllocationException with the original cause.
      ClassLoader loader=Thread.currentThread().getContextClassLoader();
      if(loader==null)loader=getClass().getClassLoader();
      Class cl=loader.loadClass(cc);
      conInfo.putExtraProperty("coderClass",cl);
    System.err.println("CODER "+cc+" CODER-CLASS "+cl);
    }catch(Exception x){
      x.printStackTrace();
      ResourceAllocationException rax=new ResourceAllocationException(x.toString());
      rax.initCause(x);
      throw rax;
    }
  }
}

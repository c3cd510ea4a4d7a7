/*
 * Implements a JCA managed connection factory that keeps its configuration in a ConnectionInfo,
 * builds physical connections on request and picks reusable ones from a pool. The bean setters
 * fill the ConnectionInfo. manageLicense must have stored a license client before
 * createManagedConnection runs, unless the request carries $nol. createManagedConnection loads the
 * resource security once, takes a license, and instantiates the connection class named after this
 * factory. It then gives the connection a slot and a subject or identity, and records it in a
 * static map shared by all factories of this class. matchManagedConnections filters a candidate
 * set by mapped subject and by the request's match rules.
 */
package zenvizo.connector;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.security.PasswordCredential;

import zenvizo.connector.manager.AbstractResourceSecurity;
import zenvizo.connector.manager.CredentialsUpdate;
import zenvizo.connector.manager.DefaultManager;
import zenvizo.connector.manager.ResourceSecurity;
import zenvizo.connector.manager.SimplePrincipal;
import zenvizo.connector.manager.Slots;
import zenvizo.connector.manager.SubjectClonage;
import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClient;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.util.DebugTrace;
import zenvizo.util.DebugWriter;
import zenvizo.util.FileContent;
import zenvizo.util.LogRecord;
import zenvizo.util.URLParser;

public abstract class AbstractManagedConnectionFactory
  implements ManagedConnectionFactory, Serializable {

  /**
   * Names accepted by getSpecificProperty; any other name, including license and licenseKey, is
   * rejected there.
   */
  static final String[] specificProperties = {
    "persistence", "asyncTransition", "waitConnection",
    "maxConnections", "classLoader", "jndiName",
    "cleanupTimeout", "destroyTimeout"};
  /**
   * Default timeout passed to the license client when waitConnection is unset, not an Integer, or
   * (in manageLicense only) negative.
   */
  public static final int LICENSE_TIMEOUT = 10000;

  /**
   * Every connection this class creates, keyed by the connection's toString. Being static, it is
   * shared by all factory instances and survives none of them being serialized; entries leave only
   * through removeManagedConnection.
   */
  static transient Map  managedConnections
    = Collections.synchronizedMap(new HashMap());

  protected ConnectionInfo conInfo;
  transient ConnectionManager cmgr;
  transient PrintWriter logWriter;
  /**
   * Set when no connection manager was supplied and the default manager was used; it lets
   * createManagedConnection fall back on the request identity after an AccessControlException.
   */
  boolean standalone = false;
  transient AbstractResourceSecurity resourceSecurity;
  /**
   * Guarded by synchronized(this) in createManagedConnection, so the credential load runs once
   * even if it failed.
   */
  boolean resourceSecurityLoaded = false;
  transient ResourceException resourceSecurityError;
  /**
   * Cleared when a class loader is supplied through putSpecificProperty; the constructor's own
   * entry does not clear it.
   */
  transient boolean switchClassLoaders = true;
  Slots slots;

  protected AbstractManagedConnectionFactory() {
    // Switches the global trace flag off each time a factory is built.
    DebugTrace.debugOn = false;
    DebugTrace.method();
    String type = this.getClass().getName();
    conInfo = new ConnectionInfo(type);
    slots = new Slots();
    // Default loader for the credentials file in loadResourceCredential; it can be replaced by
    // putSpecificProperty("classLoader", ...).
    conInfo.putExtraProperty("classLoader", this.getClass().getClassLoader());
  }

  public void setServerName(String sn) {
    // Blank or null values are ignored, so an earlier value stays in place; the same rule holds
    // for most setters below.
    if (sn == null || sn.trim().length() <= 0) {
      return;
    }
    DebugTrace.method(sn);
    conInfo.putProperty("serverName", sn);
  }
  public String getServerName() {
    return(conInfo.getProperty("serverName"));
  }
  public void setPortNumber(String spn) {
    if (spn == null || spn.trim().length() <= 0) {
      return;
    }
    DebugTrace.method(spn);
    // Only a whole decimal 1 to 65534 (0xFFFE) passes: "8080" is stored, "0", "65535" and " 80"
    // (parseInt rejects spaces) throw IllegalArgumentException and leave the old value.
    try {
      int pn = Integer.parseInt(spn);
      if (pn <= 0 || pn > 0xFFFE) {
        throw new IllegalArgumentException(spn);
      }
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException(spn);
    }
    // The value is kept as the original string, not the parsed int.
    conInfo.putProperty("portNumber", spn);
  }
  public String getPortNumber() {
    return(conInfo.getProperty("portNumber"));
  }
  public void setUserName(String un) {
    if (un == null || un.trim().length() <= 0) {
      return;
    }
    DebugTrace.method(un);
    conInfo.putProperty("userName", un);
  }
  public String getUserName() {
    return(conInfo.getProperty("userName"));
  }
  public void setPassword(String pass) {
    // Unlike the other setters, an empty or blank password is accepted; only null is ignored.
    if (pass == null) {
      return;
    }
    // The password itself is kept out of the trace
    DebugTrace.method();
    conInfo.putProperty("password", new String(pass));
  }
  public String getPassword() {
    return(conInfo.getProperty("password"));
  }
  public void setConnectionURL(String url) {
    if (url == null || url.trim().length() <= 0) {
      return;
    }
    DebugTrace.method(url);
    URLParser parsedURL = null;
    // Parsing happens before anything is stored, so a malformed URL leaves both the raw and the
    // parsed entries unchanged; the parser's exception is kept as the cause.
    try {
      parsedURL = new URLParser(url);
    } catch (java.net.MalformedURLException x) {
      IllegalArgumentException ix = new IllegalArgumentException(x.getMessage());
      ix.initCause(x);
      throw ix;
    }
    conInfo.putProperty("connectionURL", url);
    conInfo.putExtraProperty("parsedURL", parsedURL);
  }
  public String getConnectionURL() {
    return(conInfo.getProperty("connectionURL"));
  }

  public void setDebug(String url) {
    if (url == null || url.trim().length() <= 0) {
      return;
    }
    DebugTrace.method(url);
    // Only the parsed form is stored; getDebug rebuilds the string from it, and
    // createManagedConnection reads its anchor as the debug level.
    try {
      URLParser pars = new URLParser(url);
      conInfo.putExtraProperty("debugURL", pars);
    } catch (java.net.MalformedURLException ex) {
      throw new IllegalArgumentException(url);
    }
  }

  public String getDebug() {
    Object debugURL = conInfo.getExtraProperty("debugURL");
    return(debugURL == null ? null : debugURL.toString());
  }

  public void setWaitConnection(Integer to) {
    if (to != null) {
      conInfo.putExtraProperty("waitConnection", to);
    }
  }
  public Integer getWaitConnection() {
    return((Integer)(conInfo.getExtraProperty("waitConnection")));
  }

  /**
   * Chooses the credential source. An unset property, or one naming the default ResourceSecurity
   * class, reads credentials.properties from the repository (default "data") through the
   * configured loader. Any other value is instantiated as an AbstractResourceSecurity subclass. A
   * missing file leaves resourceSecurity null with no error. Load failures are stored in
   * resourceSecurityError and surface from getAbstractResourceSecurity rather than being thrown
   * here.
   */
  void loadResourceCredential() {
    String s = conInfo.getProperty("resourceSecurity");
    if ("zenvizo.connector.manager.ResourceSecurity".equals(s)) {
      s = null;
    }
    String param = conInfo.getProperty("resourceSecurityParam");
    if (s == null || s.length() == 0) {
      // from file
      ClassLoader cl = (ClassLoader)getSpecificProperty("classLoader");
      if (cl == null) {
        cl = this.getClass().getClassLoader();
      }
      String repository = conInfo.getProperty("repository");
      if (repository == null || repository.length() == 0) {
        repository = "data";
      }
      byte[] buff = FileContent.getResourceContent(
        repository, "credentials.properties", cl);
      if (buff == null) {
        return;
      }
      try {
        resourceSecurity = new ResourceSecurity(
          new java.io.ByteArrayInputStream(buff));
      } catch (java.io.IOException e) {
        e.printStackTrace();
        String msg = LogRecord.getConnectorString("repository.identity-error");
        resourceSecurityError = new ResourceAllocationException(msg + ":" + s);
        resourceSecurityError.setLinkedException(e);
        return;
      }
    } else {
      try {
        resourceSecurity = (AbstractResourceSecurity)
          java.lang.Class.forName(s).newInstance();
      } catch (Exception e) {
        e.printStackTrace();
        String msg = LogRecord.getConnectorString("repository.identity-error");
        resourceSecurityError = new ResourceAllocationException(msg + ":" + s);
        resourceSecurityError.setLinkedException(e);
        return;
      }
    }
    // A failure in create is recorded, but the object is still kept unless it holds no entries.
    try {
      resourceSecurity.create(param);
    } catch (ResourceException e) {
      e.printStackTrace();
      resourceSecurityError = e;
    }
    // An empty security holds nothing to map, so it is dropped and callers see null as "no
    // resource security".
    if (resourceSecurity.size() == 0) {
      resourceSecurity = null;
    }
  }
  
  public void setLicenseServer(String url) {
    if (url == null || url.trim().length() <= 0) {
      return;
    }
    conInfo.putExtraProperty("licenseServer", url);
  }
  public String getLicenseServer() {
    return((String)(conInfo.getExtraProperty("licenseServer")));
  }

  public void setRepository(String s) {
    if (s == null || s.trim().length() <= 0) {
      return;
    }
    conInfo.putProperty("repository", s);
  }
  public String getRepository() {
    return(conInfo.getProperty("repository"));
  }

  public void setResourceSecurity(String s) {
    if (s == null || s.trim().length() <= 0) {
      return;
    }
    conInfo.putProperty("resourceSecurity", s);
  }
  public String getResourceSecurity() {
    return(conInfo.getProperty("resourceSecurity"));
  }
  public void setResourceSecurityParam(String s) {
    if (s == null || s.trim().length() <= 0) {
      return;
    }
    conInfo.putProperty("resourceSecurityParam", s);
  }
  public String getResourceSecurityParam() {
    return(conInfo.getProperty("resourceSecurityParam"));
  }

  /*
    Stores a specific property; the license cannot be set this way
  */
  public void putSpecificProperty(String name, Object value) {
    // The license client can only be placed by manageLicense, so attempts to set it here are
    // ignored.
    if (name.equals("license")) {
      return;
    }
    // The JNDI name is also stored as a plain property so it appears in log output; its value must
    // be a String or the cast throws ClassCastException.
    if (name.equals("jndiName")) {
      conInfo.putProperty(name, (String)value);
    }
    if (name.equals("classLoader")) {
      switchClassLoaders = false;
    }
    conInfo.putExtraProperty(name, value);
  }

  /*
    Returns one of the specific properties, any other name is rejected
  */
  public Object getSpecificProperty(String name) {
    // Linear scan over the eight allowed names; a match returns the stored value, which may be
    // null.
    for (int i = 0; i < specificProperties.length; ++i) {
      if (specificProperties[i].equals(name)) {
        return(conInfo.getExtraProperty(name));
      }
    }
    throw new IllegalArgumentException();
  }
  
  AbstractResourceSecurity getAbstractResourceSecurity()
    throws ResourceException {
    // A stored load error takes precedence over any partly loaded object; a null return means no
    // resource security is configured.
    if (resourceSecurityError != null) {
      throw resourceSecurityError;
    }
    return(resourceSecurity);
  }

 
  void prepareCreateConnectionFactory()
    throws ResourceException {
    DebugTrace.method();
    // Without a container-supplied manager the default singleton is used, and the factory is
    // marked standalone.
    if (cmgr == null) {
      cmgr = DefaultManager.getInstance();
      standalone = true;
    }
  }

  abstract public Object createConnectionFactory()
    throws ResourceException;

  abstract public Object createConnectionFactory(ConnectionManager cm)
    throws ResourceException;

  public ManagedConnection createManagedConnection(
    javax.security.auth.Subject subject,
    ConnectionRequestInfo cri
  ) throws ResourceException {
    int slot = -1;
    DebugTrace.method();
    // Load the resource security once
    synchronized (this) {
      // Holding the monitor makes concurrent first calls wait until the load finishes, and the
      // flag is set even when loading recorded an error.
      if (!resourceSecurityLoaded) {
        loadResourceCredential();
        resourceSecurityLoaded = true;
      }
    }
    // Save caller subject
    javax.security.auth.Subject callerSubject = subject;
    // A request may carry the slot number of a previous connection, which is reused
    if ((cri != null) && (cri instanceof RequestInfo)) {
      RequestInfo ri = (RequestInfo)cri;
      String stateName = ri.getProperty("stateName");
      if (stateName != null && stateName.length() > 0) {
        // A request carrying a non-empty stateName is refused outright.
        throw new javax.resource.spi.IllegalStateException(stateName);
      }
      // remove, not get, so the slot number is consumed by this one creation; a later reuse of the
      // same request gets a fresh slot.
      Integer islot = (Integer)ri.remove("slotNumber");
      if (islot != null) {
        // We have found the previous slot of the connection
        slot = islot.intValue();
      }
    }

    // Request a license unless the request is flagged with $nol
    boolean apilinkClient = false;
    LicenseClient lic = null;
    String licenseString = null;
    if ((cri != null) && (cri instanceof RequestInfo)) {
      apilinkClient = ((RequestInfo)cri).getProperty("$nol") != null;
    }
    // lic comes from manageLicense; if it never stored a client, the call below fails and is
    // reported through the generic license-server-error branch. The waitConnection value is used
    // even if negative.
    if (! apilinkClient) {
      lic = (LicenseClient)conInfo.getExtraProperty("license");
      int to = LICENSE_TIMEOUT;
      try {
        to = ((Integer)(conInfo.getExtraProperty("waitConnection"))).intValue();
      } catch (Exception ex) {
      }
      try {
        licenseString = lic.request(to);
      } catch (LicenseException e) {
        // The LicenseException message is turned into a resource key, so message "busy" looks up
        // "connector.busy", and the license type is appended.
        String key = "connector." + e.getMessage();
        String msg = LogRecord.getConnectorString(key);
        ResourceAllocationException rax = new ResourceAllocationException(msg + " " +
          lic.getType());
        rax.initCause(e);
        throw rax;
      } catch (Exception x) {
        String msg =  LogRecord.getConnectorString("connector.license-server-error");
        ResourceAllocationException rax = new ResourceAllocationException(msg + " " +
          conInfo.getExtraProperty("licenseKey"));
        rax.initCause(x);
        throw rax;
      }
    }
    // Create the physical connection
    String className = this.getClass().getName();
    // The connection class is this class name up to the first "Factory", package included:
    // a.b.FooManagedConnectionFactory gives a.b.FooManagedConnection, which must have a public
    // no-arg constructor.
    int idx = className.indexOf("Factory");
    className = className.substring(0, idx);
    AbstractManagedConnection adapt = null;
    try {
      adapt = (AbstractManagedConnection)
        Class.forName(className).newInstance();
      // Link the connection back to this factory
      adapt.setManagedConnectionFactory(this);
      adapt.setConnectionInfo(conInfo);
      adapt.setConnectionRequestInfo(cri);
      adapt.setLicenseString(licenseString);

      // Determine the slot
      // When previous slot is not present, get a new slot
      if (slot == -1) {
        slot = slots.getEmptySlot();
        
        // Derive the resource subject unless the request supplies its own user name
        if (SubjectClonage.isSubjectValid(subject)
            || (cri == null) 
            || ((cri instanceof RequestInfo) && (((RequestInfo)cri).getProperty("userName") == null))) {
          subject = getResourceAdapterSubject(subject, cri, slot);
        }
      }
      adapt.setSlotNumber(slot);
      adapt.setCallerSubject(callerSubject);
      
      // Set the new local authentication
      if (! SubjectClonage.isSubjectValid(subject)) {
        setIdentity(adapt, cri);
      } else {
        try {
          adapt.setSubject(subject);
        } catch (java.security.AccessControlException x) {
          // Outside the default manager the error is passed on; with it, fall back
          // on the identity in the request
          if (! standalone) {
            throw x;
          }
          setIdentity(adapt, cri);
          adapt.setCallerSubject(null);
        }
      }
      adapt.setLogWriter(getLogWriter());
      // As we know the slot, we can add a debug section, if debugging is to file
      URLParser dbg = (URLParser)(conInfo.getExtraProperty("debugURL"));
      // The debug level is the numeric anchor of the debug URL; a missing URL or non-numeric
      // anchor leaves 0 and no debug writer. An anchor "3" gives level 3 with a per-slot
      // DebugWriter.
      int dlevel = 0;
      try {
        dlevel = Integer.parseInt(dbg.getAnchor());
      } catch (Exception e) {
      }
      if (dlevel > 0) {
        // We have a DebugWriter
        try {
          DebugWriter dw = new DebugWriter(dbg, adapt.getSlotNumber());
          adapt.setDebugWriter(new PrintWriter(dw), dw.getLevel());
        } catch (Exception ex) {
          ex.printStackTrace();
          // fall back on System.err
          adapt.setDebugWriter(new PrintWriter(System.err), dlevel);
        }
      }
    } catch (ClassNotFoundException ex) {
      ex.printStackTrace();
      // The connection class was not found, so nothing else holds the license and it is returned
      // here.
      if (! apilinkClient) {
        lic.free(licenseString);
      }
      String msg = LogRecord.getConnectorString("connector.create-error");
      ResourceAllocationException x = new ResourceAllocationException(msg);
      x.setLinkedException(ex);
      throw x;
    } catch (Exception ex) {
      // Once the connection object exists, the license is not freed here; the connection is
      // destroyed after getting its slot, and any failure in that cleanup is ignored.
      if ((adapt == null) && (! apilinkClient)) {
        lic.free(licenseString);
      }
      try {
        if (slot != -1) {
          adapt.setSlotNumber(slot);
        }
        adapt.destroy();
      } catch (Exception x) {
      }
      String msg = LogRecord.getConnectorString("connector.create-error");
      ResourceAllocationException x = new ResourceAllocationException(msg);
      x.setLinkedException(ex);
      throw x;
    }
    // Registered only after full success, so failed creations never appear in the shared map.
    managedConnections.put(adapt.toString(), adapt);
    return(adapt);
  }
  
  static AbstractManagedConnection getManagedConnection(String name) {
    return((AbstractManagedConnection)(managedConnections.get(name)));
  }

  void removeManagedConnection(String name) {
    managedConnections.remove(name);
  }

  public PrintWriter getLogWriter()
    throws ResourceException {
    return(logWriter);
  }

  public String toString() {
    StringBuffer ret = new StringBuffer(conInfo.toString());
    // Appends Object's identity string so two factories with equal configuration still print
    // differently.
    ret.append("instance=").append(super.toString());
    return(ret.toString());
  }

  public int hashCode() {
    return(conInfo.hashCode());
  }

  /**
   * A shared, non-null jndiName makes two factories equal at once. Otherwise their configurations
   * are compared, and any cast or lookup failure, including a non-factory argument, yields false.
   */
  public boolean equals(Object obj) {
    try {
      AbstractManagedConnectionFactory mcf =
        (AbstractManagedConnectionFactory)obj;
      // We have a jndi name & are free to use it
      String myName = (String)getSpecificProperty("jndiName");
      if (myName != null && myName.equals(mcf.getSpecificProperty("jndiName"))) {
        return(true);
      }
      // We do not have an explicit jndi name to use
      return(mcf.conInfo.equals(conInfo));
    } catch (Exception ex) {
      return(false);
    }
  }

  ConnectionInfo getConnectionInfo() {
    return(conInfo);
  }

  /**
   * Synchronized on the factory, so concurrent matching requests are serialized. A non-RequestInfo
   * request is refused with NotSupportedException, and an empty RequestInfo is treated as null.
   */
  synchronized public ManagedConnection matchManagedConnections(
    java.util.Set set,
    javax.security.auth.Subject s,
    ConnectionRequestInfo cri
  ) throws ResourceException {
    DebugTrace.method(set.toString());
    RequestInfo ri = null;
    try {
      ri = (RequestInfo)cri;
    } catch (Exception x) {
      throw new NotSupportedException(cri.getClass().getName());
    }
    if (ri != null && ri.size() == 0) {
      // No useful information is supplied. May as well be null
      ri = null;
    }
    AbstractManagedConnection best = null;

    // Map the caller subject when the resource security is mapped
    long time = System.currentTimeMillis();
    long idle = 0;
    javax.security.auth.Subject subject = null;
    AbstractResourceSecurity rcred = getAbstractResourceSecurity();
    // With a mapped resource security and a valid caller subject, candidates must carry the mapped
    // subject. An unmappable subject is a SecurityException, not a non-match.
    if (rcred != null && SubjectClonage.isSubjectValid(s) && rcred.isMapped()) {
      try {
        subject = rcred.getSubject(s);
      } catch (IllegalArgumentException x) {
        String msg = new String(LogRecord.getConnectorString("security.no-map")
          + " " + s);
        throw new javax.resource.spi.SecurityException(msg);
      }
    }

    Iterator it = set.iterator();
    while (it.hasNext()) {
      AbstractManagedConnection mc =
        (AbstractManagedConnection)it.next();
      if (SubjectClonage.isSubjectValid(subject)) {
        SubjectComparator sc = new SubjectComparator(subject, mc.getSubject());
        // The comparison runs privileged because it reads subject credentials.
        Boolean eq = (Boolean)java.security.AccessController.doPrivileged(sc);
        if (!eq.booleanValue()) {
          continue;
        }
      }
      // Without request details the match with the largest time minus getIdleTime wins: at time
      // 10000, values 4000 and 7000 give 6000 and 3000, so the first is chosen. A result of 0 or
      // less is never picked.
      if (ri == null) {
        // When we do not have basic reallocation information
        // we favor the slot that was most idle
        long curIdle = time - mc.getIdleTime();
        if (mc.match(ri) && curIdle > idle) {
          idle = curIdle;
          best = mc;
        }
      } else if (mc.match(ri)) {
        best = mc;
        break;
      }
    }
    // Null tells the container that no candidate fits.
    return(best);
  }

  public void setLogWriter(PrintWriter pw)
    throws ResourceException {
    logWriter = pw;
  }

  ConnectionManager getConnectionManager() {
    return(cmgr);
  }

  /*
    Connects the license client once, unless the request is flagged with $nol
    @param type license key
    @param cri request checked for the $nol flag
  */
  synchronized void manageLicense(String type, ConnectionRequestInfo cri) {
    LicenseClient lic = (LicenseClient)(conInfo.getExtraProperty("license"));
    if (lic != null) {
      return;
    }
    if ((cri != null) && (cri instanceof RequestInfo) &&
      (((RequestInfo)cri).getProperty("$nol") != null)) {
      return;
    }
    conInfo.putExtraProperty("licenseKey", type);
    // The license server is either a category or a URL whose anchor is the category
    String srv = (String)conInfo.getExtraProperty("licenseServer");
    String url = null;
    String category = null;
    if (srv != null) {
      if (srv.startsWith("rmi://") || srv.startsWith("http://")) {
        // We have to parse
        try {
          URLParser pars = new URLParser(srv);
          url = pars.getAccessPoint();
          url += pars.getFile();
          category = pars.getAnchor();
        } catch (Exception x) {
          throw new IllegalArgumentException(srv);
        }
      } else {
        // The licence server is not a full url, consider it as the category
        category = srv;
      }
    }
    if (category == null) {
      category = "";
    }
    try {
      // Without a URL the client is built with a timeout
      if (url == null) {
        // Without a URL the client gets a timeout instead; a missing, non-Integer or negative
        // waitConnection gives LICENSE_TIMEOUT.
        int to = LICENSE_TIMEOUT;
        try {
          Object val = conInfo.getExtraProperty("waitConnection");
          to = ((Integer)val).intValue();
        } catch (Exception ex) {
        }
        if (to < 0) {
          to = LICENSE_TIMEOUT;
        }
        lic = new LicenseClientImpl(category, type, to, false);
      } else {
        lic = new LicenseClientImpl(category, type, url, false);
      }
      lic.connect();
      // Stored only after connect succeeds, so a failed attempt is retried on the next call to
      // this method.
      conInfo.putExtraProperty("license", lic);
    } catch (Exception x) {
      // Eat up the error, it will show through the next allocation
      x.printStackTrace();
    }
  }

  protected void finalize() {
    try {
      if (resourceSecurity != null) {
        // Releases the resource security when the factory is collected; errors are ignored.
        resourceSecurity.cleanup();
      }
    } catch (Exception e) {
    }
  }
  
  /*
    From a ConnectionSpec, create a RequestInfo
  */
  ConnectionRequestInfo createConnectionRequestInfo(ConnectionSpec cs) {
    RequestInfo ri = new RequestInfo();
    try {
      java.beans.BeanInfo bi = java.beans.Introspector.getBeanInfo(cs.getClass());
      java.beans.PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for (int j = 0; j < pd.length; ++j) {
        String prop = pd[j].getName();
        if (! prop.equals("class")) {
          java.lang.reflect.Method rmet = pd[j].getReadMethod();
          if (rmet != null) {
            String val = (String) rmet.invoke(cs, (Object[]) null);
            if (val != null) {
              ri.put(prop, val);
            }
          }
        }
      }
    } catch (Exception x) {
    }
    // Adjust for specific attributes as in SessConnectionSpec
    if (cs instanceof zenvizo.connector.cci.SessConnectionSpec) {
      zenvizo.connector.cci.SessConnectionSpec scs = (zenvizo.connector.cci.SessConnectionSpec)cs;
      String ato = scs.getAllocationTimeout();
      if (ato != null) {
        ri.put("allocationTimeout", ato);
      }
    }
    return(ri);
  }

  void setEmptySlot(int s) {
    // Hands a slot back to the slot pool so getEmptySlot can give it out again.
    slots.setEmptySlot(s);
  }

  /*
    Determines the resource subject. Without a subject one is built from the
    user/password of the request or of the configuration; otherwise the resource
    security maps it, or provides one for the slot, or the subject is cloned.
    @param cri gives alternate user/password identification information
    @param slot slot used when the resource security is not mapped
  */
  javax.security.auth.Subject getResourceAdapterSubject(
    javax.security.auth.Subject subject, ConnectionRequestInfo cri, int slot) 
    throws Exception {
    // Without a subject, build one from the request or the configuration
    if (subject == null) {
      // Check if the request provides a user name and password
      String requestedUser = null;
      String requestedPassword = null;
      if ((cri != null) && (cri instanceof RequestInfo)) {
        RequestInfo ri = (RequestInfo)cri;
        requestedUser = ri.getProperty("userName");
        requestedPassword = ri.getProperty("password");
      }
      if (requestedUser != null) {
        // Create an unverified subject
        subject = createSubject(requestedUser, requestedPassword);
      } else {
        // Try with configuration user and password
        requestedUser = conInfo.getProperty("userName");
        requestedPassword = conInfo.getProperty("password");
        subject = createSubject(requestedUser, requestedPassword);
      }
      // A valid built subject is returned at once, after a privileged credentials update, without
      // consulting the resource security.
      if (SubjectClonage.isSubjectValid(subject)) {
        java.security.AccessController.doPrivileged(new CredentialsUpdate(subject, this));
        return(subject);
      }
    }
    // We have to provide static control over the subject
    AbstractResourceSecurity rcred = getAbstractResourceSecurity();
    // With no resource security the subject is returned unchanged, possibly null.
    if (rcred != null) {
      javax.security.auth.Subject s = null;
      // Mapping needs a valid subject; otherwise the slot decides, and slot -1 leaves s null so
      // the subject is cloned instead.
      if (rcred.isMapped() && SubjectClonage.isSubjectValid(subject)) {
        try {
          // The map is (re)constructed from the subject
          s = rcred.getSubject(subject);
        } catch (IllegalArgumentException x) {
          String msg = new String(LogRecord.getConnectorString("security.no-map")
            + " " + subject);
          throw new javax.resource.spi.SecurityException(msg);
        }
      } else {
        try {
          // The map is (re)constructed with the slot
          if (slot != -1) {
            s = rcred.getSubject(slot);
          }
        } catch (IllegalArgumentException x) {
          String msg = new String(LogRecord.getConnectorString("security.no-credential")
            + " " + Integer.toString(slot));
          throw new javax.resource.spi.SecurityException(msg);
        }
      }
      if (s != null) {
        subject = s;
      } else {
        subject = (javax.security.auth.Subject)java.security.AccessController.doPrivileged(
          new SubjectClonage(subject));
      }
      // Runs for mapped, slot-based and cloned subjects alike.
      java.security.AccessController.doPrivileged(new CredentialsUpdate(subject, this));
    }
    return(subject);
  }

  /*
    Builds an unverified subject from a user name and password.
    @param name User name
    @param pass User password
  */
  javax.security.auth.Subject createSubject(String name, String pass) {
    if (name == null) {
      return(null);
    }
    HashSet princ = new HashSet();
    SimplePrincipal p = new SimplePrincipal(name);
    princ.add(p);
    HashSet pubCred = new HashSet();
    HashSet privCred = new HashSet();
    if (pass != null) {
      PasswordCredential pc = new PasswordCredential(name, pass.toCharArray());
      privCred.add(pc);
    }
    try {
      return(new javax.security.auth.Subject(false, princ, pubCred, privCred));
    } catch (Throwable acx) {
      return(null);
    }
  }
  
  void setIdentity(AbstractManagedConnection adapt, ConnectionRequestInfo cri) {
    // A RequestInfo wins even if it lacks userName, passing nulls. Next comes the configured user;
    // with neither, the subject is cleared.
    if ((cri != null) && (cri instanceof RequestInfo)) {
      RequestInfo ri = (RequestInfo)cri;
      adapt.setIdentity(ri.getProperty("userName"), ri.getProperty("password"));
    } else if (conInfo.getProperty("userName") != null) {
      adapt.setIdentity(conInfo.getProperty("userName"), conInfo.getProperty("password"));
    } else {
      adapt.setSubject(null);
    }
  }

  /**
   * Writes every configuration property except the password, and the JNDI name under the caller's
   * label instead of its own key. Object's identity string is added as "instance".
   */
  public void log(String label, LogRecord logRecord) {
    Iterator it = conInfo.keySet().iterator();
    while (it.hasNext()) {
      String title = (String)(it.next());
      if ("password".equals(title)) {
        continue;
      }
      String value = conInfo.getProperty(title);
      if ("jndiName".equals(title)) {
        logRecord.addField(label, value);
      } else {
        logRecord.addField(title, value);
      }
    }
    logRecord.addField("instance", super.toString());
  }
}

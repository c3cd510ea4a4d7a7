package zenvizo.process;

import java.io.File;
import java.rmi.Naming;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.CosObjectRegistry;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.util.URLParser;

public class DeployerBase {
    
    protected static Object getHome(String[] args, String jndi) throws Exception {
        String url = getServerUrl(args);
        Object home = null;
        if(url.startsWith("rmi:")) {
            home = Naming.lookup(url+jndi);
        } else {
            Hashtable env = new Hashtable();
            env.put("java.naming.factory.initial", "com.sun.jndi.cosnaming.CNCtxFactory");
            env.put("java.naming.provider.url", url);
            Context initialNamingContext = new InitialContext(env);
            home = initialNamingContext.lookup(jndi);
        }
        
        return home;
    }
    
    static String getServerUrl(String[] args) throws Exception {
        // server url can be given anywhere on the command line
        String serverUrl = null;
        for(int i=0; i<args.length; i++) {
            if(args[i].startsWith("rmi:") || args[i].startsWith("iiop:")) {
                serverUrl = args[i];
                if(!serverUrl.endsWith("/"))
                    serverUrl += "/";
                break;
            }
        }
        if(serverUrl != null)
            return serverUrl;

        // Without a URL argument this property is required, and its absence throws
        // IllegalStateException. Forward slashes are converted so the path works on any platform.
        String base = System.getProperty("zenvizo.base");
        if(base == null) {
            IllegalStateException ise = new IllegalStateException("zenvizo.base not set, exiting!");
            throw ise;
        }
        base = base.replace('/', File.separatorChar);
        StringBuilder sb = new StringBuilder(base);

        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar).append("server.xml");

        // ZenviZo configuration -> ConfigProperty[] (url and/or portNumber)
        String path = sb.toString();
        // A null RMI result means the RMI registry had no config properties, so the CORBA registry
        // settings are tried next.
        ZenvizoServer server = ZenvizoServer.create(path);
        serverUrl = getRmiUrl(server.getRmiObjectRegistry());
        if(serverUrl==null)
            serverUrl = getCosUrl(server.getCosObjectRegistry());

        if(serverUrl==null)
            serverUrl = "rmi://localhost:1099/";

        return serverUrl;
    }

    /**
     * For example, ["undeploy", "deploy"] returns false, and with neither word present the result
     * is also false.
     */
    protected static boolean isUndeploy(String[] args) {
        // last argument wins!
        boolean deploy = true;
        for(int i=0; i<args.length; i++) {
            if("deploy".equals(args[i]))
                deploy = true;
            else if("undeploy".equals(args[i]))
                deploy = false;
        }
            
        return !deploy;
    }

    /**
     * The loop stops at the first "url" or "portNumber" entry, so whichever appears first decides.
     * A url must use the rmi protocol, otherwise IllegalArgumentException is thrown, and its port
     * replaces 1099 only when positive. Null config properties give null.
     */
    static String getRmiUrl(RmiObjectRegistry rmiConf) throws Exception {
        // this is client side processing, returned is url for client to connect to server
        // url -> host
        // portNumber - port on which server listens
        int port = 1099;
        
        ConfigProperty[] cp = rmiConf.getConfigProperty();
        String regUrl = null;
        
        if(cp != null) {
            String host=null;
            for(int j=0; j<cp.length; j++) {
                String cpn = cp[j].getConfigPropertyName();
                if("url".equals(cpn)) {
                    regUrl = cp[j].getConfigPropertyValue();
                    URLParser url = new URLParser(regUrl);
                    if(!"rmi".equals(url.getProtocol())) {
                        throw new IllegalArgumentException(regUrl);
                    }
                    
                    host = url.getHost();
                    if(url.getPort() > 0)
                        port = url.getPort();
                    break;
                } else if("portNumber".equals(cpn)) {
                    String pn = cp[j].getConfigPropertyValue();
                    port = Integer.parseInt(pn);
                    break;
                }
            }
            
            if(regUrl == null && port!=0) {
                StringBuilder sb = new StringBuilder("rmi://");
                sb.append("localhost:"); // we must use localhost!
                sb.append(Integer.toString(port)).append('/');
                regUrl = sb.toString();
                
                return regUrl;
            }
            
            if(!regUrl.endsWith("/"))
                regUrl += "/";
        }
        return regUrl;
    }

    /**
     * The first url entry is kept and must use iiop, otherwise IllegalArgumentException is thrown.
     * A portNumber is read only while port is still 0, so a "0" value lets a later entry set it.
     * The port matters only when no url was given.
     */
    static String getCosUrl(CosObjectRegistry cosConf) throws Exception {
        int port=0;
        String regUrl=null;
        
        ConfigProperty[] cp = cosConf.getConfigProperty();
        if(cp != null) {
            for(int j=0; j<cp.length; j++) {
                String cpn = cp[j].getConfigPropertyName();
                if(regUrl == null && "url".equals(cpn)) {
                    regUrl = cp[j].getConfigPropertyValue();
                    URLParser url = new URLParser(regUrl);
                    if(!"iiop".equals(url.getProtocol())) {
                        throw new IllegalArgumentException(regUrl);
                    }
                    
                    if(url.getPort() > 0)
                        port = url.getPort();
                } else if(port==0 && "portNumber".equals(cpn)) {
                    String pn = cp[j].getConfigPropertyValue();
                    port = Integer.parseInt(pn);
                } 
            }
            
            if(regUrl == null) {
                if(port==0)
                    port=9000;
                StringBuilder sb = new StringBuilder("iiop://");
                sb.append("localhost:"); // we must use localhost!
                sb.append(Integer.toString(port)).append('/');
                regUrl = sb.toString();
            } else if(!regUrl.endsWith("/"))
                regUrl += "/";
         }
        
        return regUrl;
    }
}

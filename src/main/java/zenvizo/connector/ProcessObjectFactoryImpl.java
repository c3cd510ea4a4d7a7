package zenvizo.connector;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import zenvizo.connector.cci.ProcessObject;
import zenvizo.connector.cci.ProcessObjectFactory;
import zenvizo.util.URLParser;

/**
 * RMI factory that binds itself in a local registry when run and creates
 * exported ProcessObject instances on request.
 */
public class ProcessObjectFactoryImpl extends Thread implements ProcessObjectFactory {
    static Registry registry;

    /** Port number of the registry created by this factory.
     */
    int port = 1099;

    /** JNDI name of this remote factory.
     */
    String jndiName = "ZenvizoObjectFactory";

    /** Flag to send extra debug message.
     */
    boolean debug;

    /**
     * Creates a remote ProcessObjectFactoryImpl and exports its object.
     */
    public ProcessObjectFactoryImpl() throws RemoteException {
        UnicastRemoteObject.exportObject(this);
    }

    /**
     * Set the port used when starting this service.
     *
     * @param port The port used for the registry.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the port used when starting this service.
     *
     * @return The port used for the registry.
     */
    public int getPort() {
        return port;
    }

    /**
     * Set the JNDI name used when starting this service.
     *
     * @param jndiName The name used for registering this service.
     */
    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    /**
     * Returns the JNDI name used when starting this service.
     *
     * @return The name used for registering this service.
     */
    public String getJndiName() {
        return jndiName;
    }

    /**
     * Set debug flag.
     * 
     * @param debug Set to true for debug, false otherwise.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns debug flag.
     *
     * @return true if debug flag is set to true.
     */
    public boolean getDebug() {
        return debug;
    }

    /**
     * Returns a description of the service with its RMI address.
     */
    public String getMessage() {
        return "ProcessObjectFactory rmi://localhost:"+port+"/"+jndiName;
    }

    public void run() {
        if (debug) {
            System.err.println("java.library.path="+System.getProperty("java.library.path"));
        }

        try {
            String registryUrl = "rmi://localhost:"+this.port;
            URLParser urlparser = new URLParser(registryUrl);
            int port = urlparser.getPort();
            if (port<=0)
                port = 1099;
        
            try {
                registry = LocateRegistry.createRegistry(port);
            } catch (Exception ex) {
                registry = LocateRegistry.getRegistry(port);
            }
            registry.bind(jndiName,this);
            System.err.println("ProcessObjectFactory launched at "+registryUrl+"/"+jndiName);
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }    

    public ProcessObject createProcessObject() throws RemoteException {
        ProcessObject po = new ProcessObjectImpl();
        ((ProcessObjectImpl)po).setDebug(debug);
        UnicastRemoteObject.exportObject(po);   
        return po;    
    }
}

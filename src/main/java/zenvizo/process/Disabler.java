/*
 * Stops a deployed process application through its JMX MBean. This runs on a separate daemon
 * thread named Disabler-<process>, which does not keep the JVM alive.
 */
package zenvizo.process;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import zenvizo.server.Manager;

public class Disabler extends Thread {
    String processName;
    
    public Disabler(String pn) {
        processName=pn;
        setDaemon(true);
        setName("Disabler-"+processName);
    }

    public void run() {
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    try {
                        Manager jmgr = Manager.getInstance();
                        // For a process named order, the object name is the server's domain, then
                        // J2EEServer=<server name>, then name=apps/order/order. stop is invoked
                        // with no arguments inside doPrivileged, and failures are only printed.
                        StringBuilder on = new StringBuilder(jmgr.getZenvizoServer().getDomainName());
                        on.append(":j2eeType=J2EEApplication,J2EEServer=");
                        on.append(jmgr.getZenvizoServer().getName());
                        on.append(",name=apps/").append(processName);
                        on.append("/").append(processName);
                        
                        ObjectName proc = new ObjectName(on.toString());
                        MBeanServer mBeanServer = jmgr.getMObjectRegistration().getMBeanServer();
                        mBeanServer.invoke(proc, "stop", (Object[])null, (String[])null);
                    } catch(Exception x) {
                        x.printStackTrace();
                    }
                    return null;
                }
        });
    }
}

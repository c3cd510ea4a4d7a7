/*
 * Command-line tool that connects through JNDI to the remote data manager, exports every enabled
 * qualifier of every enabled key as a serialized file, and writes an index of them. Each key
 * becomes a subdirectory of the root, which is the first argument or FS by default. The index,
 * dataManager.properties in the root, maps key.number to the file name inside that key's
 * directory.
 */
package zenvizo.connector.data;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import zenvizo.server.system.data.DataManagerHome;
import zenvizo.util.Serialization;

public class ExtractData {

  public static void main(String[] args) throws Exception {
    Hashtable env = new Hashtable();
    // The naming factory, provider and credentials are fixed in the code, so using another server
    // means changing these lines.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "zenvizo.client.ClientInitialContextFactory");
    env.put(Context.PROVIDER_URL, "jbrmi://localhost:4001");
    env.put(Context.SECURITY_PRINCIPAL, "admin");
    env.put(Context.SECURITY_CREDENTIALS, "admin");

    // Obtain the initial naming context
    Context initialNamingContext = new InitialContext(env);
    Object obj = initialNamingContext.lookup("dataEngine/DataManager");
    DataManagerHome home = (DataManagerHome)PortableRemoteObject.narrow(obj, DataManagerHome.class);
    zenvizo.server.system.data.DataManager ejb = home.create();
    String root = "FS";
    if(args.length > 0)
      root = args[0];
    File dir = new File(root);
    dir.mkdirs();
    String k, n, fileName, dirName;
    int num;
    
    Map map = ejb.listKeys();
    Map rec;
    MessageQualifier mq;
    Properties p = new Properties();
    for(Iterator it = map.keySet().iterator(); it.hasNext();) {
      k = (String)it.next();
      dirName = root + "/" + k;
      // Slashes are turned into the platform separator, so a key containing '/' creates nested
      // directories.
      dirName = dirName.replace('/', File.separatorChar);
      dir = new File(dirName);
      // The directory is created even for a disabled key, which then stays empty.
      dir.mkdirs();
      boolean b = ((Boolean)map.get(k)).booleanValue();
      if(b) {
        rec = ejb.list(k);
        num = 1;
        // num counts every name, disabled ones included, so index numbers can have gaps. Example:
        // a enabled, b disabled, c enabled gives k.1=a.ser and k.3=c.ser.
        for(Iterator it2 = rec.keySet().iterator(); it2.hasNext();num++) {
          n = (String)it2.next();
          b = ((Boolean)rec.get(n)).booleanValue();
          if(b) {
            mq = (MessageQualifier)ejb.get(k, n);
            fileName = dirName + "/" + n + ".ser";
            fileName = fileName.replace('/', File.separatorChar);
            Serialization.writeObject(mq, fileName);
            System.out.println("writing " + fileName);
            p.put(k + "." + num, n + ".ser");
          }
        }
      }
    }
    fileName = root + "/" + "dataManager.properties";
    fileName = fileName.replace('/', File.separatorChar);
    p.store(new FileOutputStream(fileName), null);
    // Removes the bean instance created at the start once the index has been written.
    ejb.remove();
  }

}

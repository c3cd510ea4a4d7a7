/*
 * Builds a JAAS Subject for a managed connection factory by reading its userName and password bean
 * properties through introspection. The name becomes the one principal and, when a password was
 * read, a PasswordCredential is the only private credential. Returns null when no name is read or
 * the Subject cannot be built.
 */
package zenvizo.connector.manager;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashSet;

import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class Utils  {

    // Creates for this mcf a new subject holding User/Password credentials
    // and a simple principal from the userName property.
    public static Subject createSubject(ManagedConnectionFactory mcf) {
    String name = null;
    String pass = null;
    try {
     BeanInfo bi = Introspector.getBeanInfo(mcf.getClass());
     PropertyDescriptor [] pd = bi.getPropertyDescriptors();
     for (int i=0; i<pd.length; i++) {
      String pname = pd[i].getName();
      if ("userName".equals(pname)) {
      Method met = pd[i].getReadMethod();
      try {
       // A failing getter or a non-String value leaves name null, so the method returns null
       // below.
       name = (String)met.invoke(mcf,(Object [])null);
      } catch (Exception x) {
      }
     } else  if ("password".equals(pname)) {
       Method met = pd[i].getReadMethod();
       try {
        pass = (String)met.invoke(mcf,(Object [])null);
       } catch (Exception x) {
       }
      }
     }
    } catch (Exception x) {}

    if (name == null) {
    return null;
   }
    HashSet princ = new HashSet();
    SimplePrincipal p = new SimplePrincipal(name);
    princ.add(p);
    HashSet pubCred = new HashSet();
    HashSet privCred = new HashSet();
    // A missing password still gives a Subject, with an empty private credential set.
    if (pass != null) {
      PasswordCredential pc = new PasswordCredential (name, pass.toCharArray());
      privCred.add (pc);
    }
    try {
     return new Subject(false,princ,pubCred,privCred);
    } catch (Throwable acx) {
    return null;
   }
    }
}// Utils

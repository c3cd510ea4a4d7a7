/*
 * Privileged action that points every PasswordCredential among a subject's private credentials at
 * one managed connection factory, returning null and swallowing any Exception, including one
 * raised by a null subject.
 */
package zenvizo.connector.manager;

import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class CredentialsUpdate implements PrivilegedAction {
    Subject subject;
    ManagedConnectionFactory mcf;

    public CredentialsUpdate(Subject sub, ManagedConnectionFactory m) {
        subject = sub;
        mcf = m;
    }

    public Object run() {

        try {
            Set priv = subject.getPrivateCredentials(PasswordCredential.class);
            // An exception stops the loop, so credentials after the failing one keep their
            // previous factory.
            for (Iterator it = priv.iterator(); it.hasNext(); ) {
                ((PasswordCredential) it.next()).setManagedConnectionFactory(mcf);
            }
        } catch (Exception ex) {
        }
        return null;
    }
}

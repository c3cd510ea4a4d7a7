/*
 * Defines a store of per-user credential property sets, reachable by user name or by slot
 * position, which subclasses create, edit, persist with commit and release with cleanup. The final
 * methods build on the abstract lookups. They find the property set matching the principals of a
 * JAAS Subject, and they turn a property set's USER and PASS entries into a new Subject holding a
 * SimplePrincipal and a PasswordCredential. ConnectionPool uses this to replace a caller's subject
 * with the mapped resource sign-on.
 */
package zenvizo.connector.manager;

import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public abstract class AbstractResourceSecurity {
    public abstract void create(String name) throws javax.resource.spi.SecurityException;

    //release resources
    public abstract void cleanup() throws javax.resource.spi.SecurityException;

    //get attributes by user name
    public abstract Properties getAttributes(String user) throws javax.resource.spi.SecurityException;

    //get attributes by slot ordinal position
    public abstract Properties getAttributes(int pos) throws javax.resource.spi.SecurityException;

    public abstract Properties[] getAttributes();

    public abstract void setAttributes(Properties[] props);

    public abstract boolean isMapped();

    public abstract int size();

    public abstract boolean isReadOnly();

    public abstract boolean isAlterable();

    public abstract String[] getMetaData();

    public abstract void setMetaData(String[] meta);

    public abstract void setAttributes(int pos, Properties props);

    public abstract void removeAttributes(int pos);

    public abstract void setAttributes(String user, Properties props);

    public abstract void removeAttributes(String user);

    //persist changes
    public abstract void commit() throws javax.resource.spi.SecurityException;

    //get attributes of caller
    public final Properties getAttributes(Subject caller) throws javax.resource.spi.SecurityException {
        // Principals are tried in the set's iteration order and the first name with a property set
        // wins. When none matches, or the subject has no principals, an IllegalArgumentException
        // is thrown, so for a non-null caller this never returns null. A SecurityException from
        // the name lookup propagates.
        if (caller == null)
            return null;

        for (Iterator it = caller.getPrincipals().iterator(); it.hasNext(); ) {
            String key = ((Principal) it.next()).getName();

            Properties p = getAttributes(key);
            if (p != null) {
                return p;
            }
        }
        throw new IllegalArgumentException();
    }

    //construct subjects from any username(s) in resource security
    public final Subject getSubject(Subject sub) {

        if (sub == null)
            return null;

        boolean found = false;
        for (Iterator it = sub.getPrincipals().iterator(); it.hasNext(); ) {
            String key = ((Principal) it.next()).getName();

            Properties p = null;
            //check if any user is defined in resource security
            try {
                // The whole subject is looked up on each pass, so the first iteration either
                // returns a new Subject or lets the IllegalArgumentException from
                // getAttributes(Subject) escape; the found check only comes into play for a
                // subject with no principals.
                p = getAttributes(sub);
            } catch (javax.resource.spi.SecurityException se) {
                throw new IllegalArgumentException();
            }

            if (p != null) {
                found = true;
                return createSubject(p);
            }
        }
        if (!found) {
            //users presented by subject not found on the resource security file
            throw new IllegalArgumentException();
        }
        return null;
    }

    /**
     * A SecurityException from the position lookup becomes IllegalArgumentException; a null
     * property set gives null through createSubject.
     */
    public final Subject getSubject(int pos) {
        try {
            return createSubject(getAttributes(pos));
        } catch (javax.resource.spi.SecurityException se) {
            throw new IllegalArgumentException();
        }
    }

    public final Subject createSubject(Properties cred) {
        if (cred == null)
            return null;

        // The property set must hold a PASS entry, since its value is turned into a char array;
        // USER names both the principal and the password credential, and the public credential set
        // stays empty.
        HashSet princ = new HashSet();
        // Map to principals from credential properties
        String user = cred.getProperty("USER");
        String pass = cred.getProperty("PASS");
        SimplePrincipal p = new SimplePrincipal(user);
        princ.add(p);
        //Map to public credentials
        HashSet pubCred = new HashSet();

        //Map to private credentials
        HashSet privCred = new HashSet();
        PasswordCredential pc = new PasswordCredential(user, pass.toCharArray());
        privCred.add(pc);

        Subject sub = null;
        // the Subject constructor may throw, return null then
        try {
            sub = new Subject(false, princ, pubCred, privCred);
        } catch (Throwable e) {
            return null;
        }
        return sub;
    }
}

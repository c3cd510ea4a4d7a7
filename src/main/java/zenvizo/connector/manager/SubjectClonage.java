package zenvizo.connector.manager;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Simply clones a Subject.
 */
public class SubjectClonage implements PrivilegedExceptionAction {
    Subject s;

    public SubjectClonage (Subject sub) {
        s = sub;
    }

    @Override
    public Object run () throws Exception {
        if ( s == null || (s.getPrincipals() == null) || s.getPrincipals().isEmpty())
              return null;
        HashSet princ = new HashSet (s.getPrincipals());
        HashSet pubCred = new HashSet (s.getPublicCredentials());
        HashSet privCred = new HashSet ();
        Iterator it = s.getPrivateCredentials().iterator();
        while (it.hasNext()) {
          Object priv = it.next();
          if (priv instanceof PasswordCredential) {
            PasswordCredential pc = (PasswordCredential)priv;
            PasswordCredential newPc = new PasswordCredential (pc.getUserName(), pc.getPassword());
            privCred.add (newPc);
          } else {
            privCred.add (priv);
          }
        }
        try {
          return new Subject(false,princ,pubCred,privCred);
        } catch (Throwable applet) {
          return null;
        }
    }

/**
 * A subject is not valid if it hasn't got at least one principal with a name.
 *
 * @param subj Check this subject
 * @return true if and only if this subject is valid.
 */
public static boolean isSubjectValid (Subject subj) {
  if (subj == null)
      return false;

  Set prs = subj.getPrincipals ();

  if ( (prs == null) || prs.isEmpty())
      return false;

  Iterator it = prs.iterator();

  while (it.hasNext()) {
      Principal p = (Principal) it.next();

      if ( (p != null) && (p.getName() != null))
          return true;
  }

  return false;
}

}// SubjectClonage

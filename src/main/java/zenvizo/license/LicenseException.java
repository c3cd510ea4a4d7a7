package zenvizo.license;

import java.security.GeneralSecurityException;

/** To be invoked by a the initialisation of the object base in
 * case a control does not pass.
 */
public class LicenseException extends GeneralSecurityException {
public LicenseException () { super (); }
public LicenseException (String error) { super (error); }
}

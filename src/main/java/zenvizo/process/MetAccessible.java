package zenvizo.process;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

/**
 * this is a simple class with the only purpose of setting accessibility for a
 * method. Otherwise the reflexion mechanism is not enough to use private and
 * protected methods.
 *
 */
class MetAccessible implements PrivilegedExceptionAction {

  Method mt;

  MetAccessible(Method m) {
	  mt = m;
  }

  @Override
  public Object run() throws Exception {
	  mt.setAccessible(true);
	  return null;
  }
}

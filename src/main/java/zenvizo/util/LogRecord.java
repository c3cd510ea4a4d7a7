/*
 * Extends SimpleLogRecord with a lookup of the exception nested inside an error, following each
 * exception type's own chaining accessor.
 */
package zenvizo.util;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.resource.ResourceException;

/**
 * The LogRecord version with linkedException
 */
public class LogRecord extends SimpleLogRecord
{
  /**
   * extracts exceptions from complex ones, overridden for our own classes
   */
  Throwable getLinkedException(Throwable error)
  {
    if (error == null)
    {
      return null;
    }
    Throwable linked = null;

    // A set targetError wins over any type-specific lookup. Otherwise the first matching type
    // decides: for example, an SQLException yields its next exception, unknown types fall back to
    // getCause, and a null error gives null.
    if (targetError != null)
    {
      linked = targetError;
    }
    else if (error instanceof ResourceException)
    {
      linked = ((ResourceException) error).getLinkedException();
    }
    else if (error instanceof DeploymentException)
    {
      linked = ((DeploymentException) error).getLinkedException();
    }
    else if (error instanceof EJBException)
    {
      linked = ((EJBException) error).getCausedByException();
    }
    else if (error instanceof RemoteException)
    {
      linked = ((RemoteException) error).detail;
    }
    else if (error instanceof SQLException)
    {
      linked = ((SQLException) error).getNextException();
    }
    else
    {
      linked = error.getCause();
    }
    return linked;
  }
}

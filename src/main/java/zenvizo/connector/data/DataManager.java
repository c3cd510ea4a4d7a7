/*
 * Declares a manager that takes a managed connection factory, connection info, a debug flag and a
 * debug writer, can be enabled, and serves screen qualifiers and terminal records. Lookups go by
 * board text, optionally with a cursor position or a connection, or by options and screen size,
 * and a qualifier can be checked against a connection. Qualifiers can be added or removed by
 * screen name, and added as an instance.
 */
package zenvizo.connector.data;

import java.io.PrintWriter;

import javax.resource.ResourceException;
import javax.resource.spi.ResourceAllocationException;

import zenvizo.connector.AbstractManagedConnectionFactory;
import zenvizo.connector.ConnectionInfo;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalManagedConnection;

public interface DataManager {

  public void enable() throws ResourceAllocationException;
  
  public void setAbstractManagedConnectionFactory(AbstractManagedConnectionFactory mcf);
    
  public void setConnectionInfo(ConnectionInfo ci);
  
  public void setDebug(boolean b);
  
  public void setDebugWriter(PrintWriter pw);

  public ScreenQualifier get(int options, int screenSize);

  public ScreenQualifier verify(TerminalManagedConnection mc, ScreenQualifier sq);

  public TerminalIndexedRecord getRecord(String board);

  public TerminalIndexedRecord getRecord(String board, int cursorPos);

  public ScreenQualifier getScreenQualifier(String board);

  public ScreenQualifier getScreenQualifier(TerminalManagedConnection mc, String board);

  public boolean hasScreenQualifier(int event);
  
  public boolean addScreenQualifier(String screenName) throws ResourceException;
  
  public boolean removeScreenQualifier(String screenName) throws ResourceException;
  
  void addScreenQualifier(ScreenQualifier sq);
  
}

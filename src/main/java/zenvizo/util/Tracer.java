/*
 * Contract for a named trace sink: callers check whether tracing or a given level is enabled,
 * write caller-tagged messages or exceptions, and can rename, delete or end it.
 */
package zenvizo.util;

public interface Tracer {
public boolean isTraced();

public void trace(String caller, String message);

public void trace(String caller, Exception x);


public boolean isEnabled(int level);

public void setEnabled(int level);

public String getName();

public boolean delete();

public boolean renameTo(String newName);

public void end();
}

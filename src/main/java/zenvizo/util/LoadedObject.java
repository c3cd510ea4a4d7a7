package zenvizo.util;

/**
 * The listener used to keep track of loaded datas
 */
public interface LoadedObject
{
  public void setLoadTime(long l);

  public long getLoadTime();

  public void setLastModified(long l);

  public long getLastModified();

}

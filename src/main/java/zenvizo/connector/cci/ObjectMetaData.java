package zenvizo.connector.cci;

/**
 * The description of an object record.
 */
public interface ObjectMetaData extends java.util.List, Cloneable
{
  public String getName(int index);
  public Object clone();
}

package zenvizo.connector.cci;

/**
 * A field of a property record.
 */
public interface PropertyField
{
  public String getName();
  public void setName(String s);
  public String getJavaType();
  public void setJavaType(String s);
}

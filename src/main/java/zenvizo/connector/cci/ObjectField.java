package zenvizo.connector.cci;

/**
 * A field of an object record: a bean property and its accessors.
 */
public interface ObjectField
{
  public String getName();
  public void setName(String s);
  public String getJavaType();
  public void setJavaType(String s);
  public String getGetterName();
  public String getSetterName();
  public boolean isByReference();
}

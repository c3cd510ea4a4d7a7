package zenvizo.transform;

/**
 * A source or destination argument of a transformer: its name, its class,
 * its index among the arguments, and its type (bean, record or primitive)
 * with the type name of the definition.
 */
public class Argument
{
  String name;
  Class argClass;
  int argIndex;
  int argType;
  String argTypeName;

  public Argument(String name, Class argClass, int argIndex)
  {
    this.name = name;
    this.argClass = argClass;
    this.argIndex = argIndex;
  }

  public Class getArgClass() { return argClass; }
  public int getArgIndex() { return argIndex; }
  public void setArgType(int t) { argType = t; }
  public int getArgType() { return argType; }
  public void setArgTypeName(String n) { argTypeName = n; }
  public String getArgTypeName() { return argTypeName; }

  public String toString()
  {
    return name + "(" + argIndex + ":" + argClass + ")";
  }
}

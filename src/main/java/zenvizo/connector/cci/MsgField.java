package zenvizo.connector.cci;

/**
 * A field of a message record: name, Java type, position and length.
 */
public interface MsgField
{
  public String getName();
  public void setName(String name);
  public String getJavaType();
  public void setJavaType(String javaType);
  public int getPosition();
  public void setPosition(int position);
  public int getLength();
  public void setLength(int length);
  public char getPadding();
  public int getJustify();
}

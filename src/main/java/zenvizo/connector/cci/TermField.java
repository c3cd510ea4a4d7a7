/*
 * Declares one field of a terminal screen: name, type, position and length, whether it is modified
 * or transmitable, its justification and its display attributes such as blink, reverse and
 * underline.
 */
package zenvizo.connector.cci;

/**
 * A field of a terminal screen.
 */
public interface TermField
{
  public String getName();
  public int getType();
  public void setType(int t);
  public int getPosition();
  public void setPosition(int p);
  public int getLength();
  public void setLength(int l);
  public boolean isModified();
  public boolean isTransmitable();
  public int getJustify();
  public boolean isBlink();
  public boolean isReverse();
  public boolean isUnderline();
  public boolean isDim();
  public boolean isBright();
  public boolean isInvisible();
  public Object clone();
}

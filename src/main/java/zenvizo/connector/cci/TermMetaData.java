package zenvizo.connector.cci;

/**
 * The description of a terminal screen: its size, keys and fields.
 */
public interface TermMetaData extends Cloneable
{
  public int getLines();
  public int getColumns();
  public int getMode();
  public int getType();
  public int getCursorPosition();
  public String getKeyTransmit();
  public void setKeyTransmit(String k);
  public String getKeyNext();
  public String getKeyBack();
  public String getKeyEraseScreen();
  public String getKeyEraseField();
  public int getType(int i);
  public String getName(int i);
  public int getPosition(int i);
  public int getLength(int i);
  public int getColor(int i);
  public int getBgcolor(int i);
  public boolean isTransmitable(int i);
  public TermField getField(int i);
  public void addField(TermField f);
  public int size();
}

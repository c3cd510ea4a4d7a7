/*
 * Describes a terminal screen by its lines, columns, mode, type, cursor position and the keys that
 * transmit, move and erase, and holds its fields by index. The indexed getters each read one
 * attribute of field i.
 */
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
  public void setCursorPosition(int p);
  public String getKeyTransmit();
  public void setKeyTransmit(String k);
  public String getKeyNext();
  public void setKeyNext(String k);
  public String getKeyBack();
  public String getKeyEraseScreen();
  public void setKeyEraseScreen(String k);
  public String getKeyEraseField();
  public int getType(int i);
  public String getName(int i);
  /**
   * TerminalRecordUtility.getScreen writes field i's value from this offset into a flat
   * lines*columns buffer, so positions count from 0 across the whole screen.
   */
  public int getPosition(int i);
  public int getLength(int i);
  public int getColor(int i);
  public int getBgcolor(int i);
  public boolean isTransmitable(int i);
  public TermField getField(int i);
  public void addField(TermField f);
  public TermField addField();
  public int size();
}

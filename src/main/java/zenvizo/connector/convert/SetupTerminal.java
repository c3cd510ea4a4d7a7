/*
 * Holds terminal settings as boolean flags, integer values, an erase character and a non-display
 * string, each read by a getter and replaced by a setter that does nothing else. No setter
 * validates or derives anything, so every value, including a negative number or a null string, is
 * kept exactly as given. The class does no work of its own; it is Serializable, so a filled-in
 * instance can be stored and restored with its values as set.
 */
package zenvizo.connector.convert;

import java.io.Serializable;

public class
SetupTerminal implements Serializable
{
  /**
   * Every flag starts false, so a new instance reports each one off until its setter is called.
   */
  private boolean  bw = false;
  private boolean  am = false;
  private boolean  xhp = false;
  private boolean  xenl = false;
  private boolean  nlm = false;
  private boolean  eo = false;
  private boolean  km = false;
  private boolean  hs = false;
  private boolean  in = false;
  private boolean  da = false;
  private boolean  db = false;
  private boolean  mir = false;
  private boolean  msgr = false;
  private boolean  os = false;
  private boolean  eslok = false;
  private boolean  xt = false;
  private boolean  hz = false;
  private boolean  ul = false;
  private boolean  mc5i = false;
  private boolean  nrrmc = false;
  private boolean  ndscr = false;
  private boolean  bce = false;
  private boolean  sam = false;
  private boolean  page = false;
  private boolean  fld = false;
  private boolean  flc = false;
  private boolean  aba = false;
  private boolean  wlf = false;
  /**
   * Numeric values start at 0, and nothing here tells an unset value apart from a real 0.
   */
  private int  maxCtrlValue = 0;
  private int  cols = 0;
  private int  it = 0;
  private int  lines = 0;
  private int  lm = 0;
  private int  xmc = 0;
  private int  vt = 0;
  private int  wsl = 0;
  private int  nlab = 0;
  private int  lh = 0;
  private int  lw = 0;
  private int  ma = 0;
  private int  wnum = 0;
  private int  ncv = 0;
  private int  color = 0;
  /**
   * Starts as the zero char, which getEraseChar returns until setEraseChar is called.
   */
  private char eraseChar = (char)0;
  /**
   * Starts null, so callers of getNonDisplayValue must handle null when it was never set.
   */
  private String nonDisplayValue = null;

  /**
   * Leaves every field at its default, so an instance is filled in only through the setters.
   */
  public
  SetupTerminal()
  {
  }

  /**
   * Each setter below replaces its field with no check, and each getter returns the current value
   * with no side effects; boolean reads use the get prefix rather than is.
   */
  public
  void
  setBw(final boolean val)
  {
    bw = val;
  }

  public
  boolean
  getBw()
  {
    return bw;
  }

  public
  void
  setAm(final boolean val)
  {
    am = val;
  }

  public
  boolean
  getAm()
  {
    return am;
  }

  public
  void
  setXhp(final boolean val)
  {
    xhp = val;
  }

  public
  boolean
  getXhp()
  {
    return xhp;
  }

  public
  void
  setXenl(final boolean val)
  {
    xenl = val;
  }

  public
  boolean
  getXenl()
  {
    return xenl;
  }

  public
  void
  setNlm(final boolean val)
  {
    nlm = val;
  }

  public
  boolean
  getNlm()
  {
    return nlm;
  }

  public
  void
  setEo(final boolean val)
  {
    eo = val;
  }

  public
  boolean
  getEo()
  {
    return eo;
  }

  public
  void
  setKm(final boolean val)
  {
    km = val;
  }

  public
  boolean
  getKm()
  {
    return km;
  }

  public
  void
  setHs(final boolean val)
  {
    hs = val;
  }

  public
  boolean
  getHs()
  {
    return hs;
  }

  public
  void
  setIn(final boolean val)
  {
    in = val;
  }

  public
  boolean
  getIn()
  {
    return in;
  }

  public
  void
  setDa(final boolean val)
  {
    da = val;
  }

  public
  boolean
  getDa()
  {
    return da;
  }

  public
  void
  setDb(final boolean val)
  {
    db = val;
  }

  public
  boolean
  getDb()
  {
    return db;
  }

  public
  void
  setMir(final boolean val)
  {
    mir = val;
  }

  public
  boolean
  getMir()
  {
    return mir;
  }

  public
  void
  setMsgr(final boolean val)
  {
    msgr = val;
  }

  public
  boolean
  getMsgr()
  {
    return msgr;
  }

  public
  void
  setOs(final boolean val)
  {
    os = val;
  }

  public
  boolean
  getOs()
  {
    return os;
  }

  public
  void
  setEslok(final boolean val)
  {
    eslok = val;
  }

  public
  boolean
  getEslok()
  {
    return eslok;
  }

  public
  void
  setXt(final boolean val)
  {
    xt = val;
  }

  public
  boolean
  getXt()
  {
    return xt;
  }

  public
  void
  setHz(final boolean val)
  {
    hz = val;
  }

  public
  boolean
  getHz()
  {
    return hz;
  }

  public
  void
  setUl(final boolean val)
  {
    ul = val;
  }

  public
  boolean
  getUl()
  {
    return ul;
  }

  public
  void
  setMc5i(final boolean val)
  {
    mc5i = val;
  }

  public
  boolean
  getMc5i()
  {
    return mc5i;
  }

  public
  void
  setNrrmc(final boolean val)
  {
    nrrmc = val;
  }

  public
  boolean
  getNrrmc()
  {
    return nrrmc;
  }

  public
  void
  setNdscr(final boolean val)
  {
    ndscr = val;
  }

  public
  boolean
  getNdscr()
  {
    return ndscr;
  }

  public
  void
  setBce(final boolean val)
  {
    bce = val;
  }

  public
  boolean
  getBce()
  {
    return bce;
  }

  public
  void
  setSam(final boolean val)
  {
    sam = val;
  }

  public
  boolean
  getSam()
  {
    return sam;
  }

  public
  void
  setPage(final boolean val)
  {
    page = val;
  }

  public
  boolean
  getPage()
  {
    return page;
  }

  public
  void
  setFld(final boolean val)
  {
    fld = val;
  }

  public
  boolean
  getFld()
  {
    return fld;
  }

  public
  void
  setFlc(final boolean val)
  {
    flc = val;
  }

  public
  boolean
  getFlc()
  {
    return flc;
  }

  public
  void
  setAba(final boolean val)
  {
    aba = val;
  }

  public
  boolean
  getAba()
  {
    return aba;
  }

  public
  void
  setWlf(final boolean val)
  {
    wlf = val;
  }

  public
  boolean
  getWlf()
  {
    return wlf;
  }

  /**
   * Stored as given; no range is enforced, so a zero or negative value comes back unchanged.
   */
  public
  void
  setMaxCtrlValue(final int val)
  {
    maxCtrlValue = val;
  }

  public
  int
  getMaxCtrlValue()
  {
    return maxCtrlValue;
  }

  /**
   * cols and lines each accept any int, including 0 or negative, and no check ties them to each
   * other or to any other field.
   */
  public
  void
  setCols(final int val)
  {
    cols = val;
  }

  public
  int
  getCols()
  {
    return cols;
  }

  public
  void
  setIt(final int val)
  {
    it = val;
  }

  public
  int
  getIt()
  {
    return it;
  }

  public
  void
  setLines(final int val)
  {
    lines = val;
  }

  public
  int
  getLines()
  {
    return lines;
  }

  public
  void
  setLm(final int val)
  {
    lm = val;
  }

  public
  int
  getLm()
  {
    return lm;
  }

  public
  void
  setXmc(final int val)
  {
    xmc = val;
  }

  public
  int
  getXmc()
  {
    return xmc;
  }

  public
  void
  setVt(final int val)
  {
    vt = val;
  }

  public
  int
  getVt()
  {
    return vt;
  }

  public
  void
  setWsl(final int val)
  {
    wsl = val;
  }

  public
  int
  getWsl()
  {
    return wsl;
  }

  public
  void
  setNlab(final int val)
  {
    nlab = val;
  }

  public
  int
  getNlab()
  {
    return nlab;
  }

  public
  void
  setLh(final int val)
  {
    lh = val;
  }

  public
  int
  getLh()
  {
    return lh;
  }

  public
  void
  setLw(final int val)
  {
    lw = val;
  }

  public
  int
  getLw()
  {
    return lw;
  }

  public
  void
  setMa(final int val)
  {
    ma = val;
  }

  public
  int
  getMa()
  {
    return ma;
  }

  public
  void
  setWnum(final int val)
  {
    wnum = val;
  }

  public
  int
  getWnum()
  {
    return wnum;
  }

  public
  void
  setNcv(final int val)
  {
    ncv = val;
  }

  public
  int
  getNcv()
  {
    return ncv;
  }

  public
  void
  setColor(final int val)
  {
    color = val;
  }

  public
  int
  getColor()
  {
    return color;
  }

  /**
   * A null argument is stored and later returned as null.
   */
  public
  void
  setNonDisplayValue(final String val)
  {
    nonDisplayValue = val;
  }

  public
  String
  getNonDisplayValue()
  {
    return nonDisplayValue;
  }

  /**
   * Any char is accepted, including the zero char that is also the default, so a stored zero
   * cannot be told apart from never having been set.
   */
  public
  void
  setEraseChar(final char val)
  {
    eraseChar = val;
  }

  public
  char
  getEraseChar()
  {
    return eraseChar;
  }
}

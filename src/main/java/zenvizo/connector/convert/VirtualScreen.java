/*
 * Keeps an in-memory model of a character terminal. The main screen is a flat grid of
 * nbLines*nbCols cells, with an optional status line and a buffer of printer rows beside it.
 * Package callers move the cursor, write with putChar, insert, delete and erase, and declare input
 * fields through addField and the setField methods. Callers then fill unprotected fields with
 * fillField and read the state back through extract, videoExtract, getMetaData, getWholeScreen,
 * getModifiedScreen and getPrinterScreen, which turn the grid into indexed records. Drawing, field
 * navigation and field filling all move the same curPos and curField. initScreen, which the
 * constructor runs, must size every array before any cell is touched.
 */
package zenvizo.connector.convert;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.ResourceWarning;

import zenvizo.connector.DebugLevel;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.PrinterIndexedRecord;
import zenvizo.connector.ScreenField;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.TerminalMetaData;
import zenvizo.connector.cci.TerminalDefine;
import zenvizo.util.Formatter;
import zenvizo.util.StringParser;

public class VirtualScreen implements InternalTerminalDefine, TerminalDefine, DebugLevel {
  /**
   * Character written into every erased or blank cell. It comes from the setup. When it is zero
   * the constructor sets isZeroInit, and readers then swap '\0' for a space.
   */
  char ERASE_CHAR = 0;
  /**
   * Gates every debugWriter trace in the class. It is set from the constructor's dbg flag and from
   * setDebugFlag.
   */
  private boolean _debug_ = false;
  private boolean _time_ = false;

  private PrintWriter logWriter;
  private PrintWriter debugWriter;

  /**
   * Scratch pair filled by getCursor as [line, column]. The cursor movement methods reuse it, so a
   * value read from it is only good until the next getCursor call.
   */
  private int[] coord;
  long gfdTime = 0;
  
  // main
  char[] screenData;
  /**
   * Buffer that getWholeScreen refills and returns. The same array comes back on every call, so a
   * caller that keeps it sees later refreshes.
   */
  char[] wholeScreen;
  /**
   * Attribute bits as this class reads them. 0x400 is set where addField starts a field. 0x2000
   * and 0x4000 mark cells where a new video segment may begin. The sign bit (0x8000) marks the
   * start of a transmitable field. 0x200 is added for alternate-charset mode 2.
   */
  short[] screenAttributes;
  /**
   * Each color byte packs the foreground in its low nibble and the background in its high nibble,
   * as setFgColor, setBgColor and getColor treat it.
   */
  byte[] screenColor;
  /**
   * Per-cell change flags. Writes OR in 1 and erasing a non-blank cell stores 7. getModifiedScreen
   * reports any non-zero cell, and resetModifiedScreen clears the whole array.
   */
  byte[] screenModified;
  /**
   * Row that putChar writes into in printer mode. cursorDown allocates a fresh row and adds it to
   * prtData at once, so later writes land in a row that is already queued.
   */
  char[] printLine;
  ArrayList prtData;
  /**
   * Entries are Object[] {Integer position, text}, listed by printScreen level 0x200.
   * resetModifiedScreen clears it.
   */
  ArrayList lastFields = new ArrayList();
  int      maxLastFields = 10;
  // status line
  char[] slData;
  /**
   * Status line storage exists only when hasStatusLine is set. These arrays stay null otherwise,
   * so every access sits behind hasStatusLine or inStatusLine.
   */
  short[] slAttributes;
  byte[] slColor;
  byte[] slModified;

  int nbLines = 0;
  int nbCols  = 0;
  /**
   * Printer row width. It starts as the setup column count and the constructor falls back to 80
   * when that is zero.
   */
  int nbPrtCols  = 0;
  int nbStatusCols = 0;
  int linesOfMemory = 0;

  /**
   * screenSize counts only the main grid (nbLines*nbCols). The main arrays carry nbStatusCols
   * extra slots after it, which getWholeScreen and getModifiedScreen fill from the sl* arrays.
   */
  int screenSize= 0;
  /**
   * Linear cursor index y*nbCols+x into the main grid. curSlPos and curPrtPos are plain column
   * indexes into the status line and the printer row.
   */
  int curPos    = 0;
  int curSlPos  = 0;
  int curPrtPos  = 0;
  
  /**
   * Pen color and attribute applied by putChar and insertChar when attrByAddress is false.
   */
  byte  curColor;
  short  curAttr;
  /**
   * Index into fields of the field that field navigation, setField and fillField work on.
   */
  int   curField  = 0;
  
  /**
   * One stop flag per column, built by initScreen from tabSize and read by putTab.
   */
  boolean[] tabs;
  int       tabSize  = 0;   /* default la valeur du Terminal Parameter */
  char    lastChar = ERASE_CHAR;
  byte    screenMode = 0;
  boolean  inAcs    = false;
  boolean  insertMode   = false;
  boolean  deleteMode   = false;
  boolean  newLineMode  = false;
  /**
   * Pending-wrap flag that putChar uses when both autoMargin and xenl are set. Every cursor move
   * clears it.
   */
  boolean  endLineIndicator = false;
  boolean  inStatusLine   = false;
  boolean  inPrinterScreen   = false;
  boolean  inAlternateSize   = false;
  boolean  soundAlarm     = false;
  boolean  inputInhibited = false;
  /**
   * When true, attribute and color calls change the cell under the cursor instead of the pen, and
   * erased cells get color 0 instead of defaultColor.
   */
  boolean  attrByAddress  = false;
  boolean  wrapLastField  = false;
  /**
   * topScroll and bottomScroll are 1-based line numbers, which is why code compares them minus one
   * with 0-based lines. The soft margins are 0-based columns.
   */
  int    topScroll      = 0;
  int    bottomScroll   = 0;
  int    leftSoftMargin = 0;
  int    rightSoftMargin = 0;
     
  int mlin      = 0;
  int mcol      = 0;
  /**
   * Line and column stored by saveCursor and read back by restoreCursor.
   */
  int slin      = 0;
  int scol      = 0;
  boolean autoLeftMargin = false;   /* bw */
  boolean autoMargin = false;       /* am */
  boolean xenl  = false;            /* xn */
  boolean xt    = false;            /* xt */
  boolean mir   = false;            /* mir */
  boolean msgr  = false;            /* msgr */
  boolean hasStatusLine = false;    /* hs */
  boolean insertNullGlitch = false; /* in */
  boolean wrapAround= false;        /* sam */
  boolean xhp       = false;        /* xhp */
  boolean eo        = false;        /* eo */
  boolean da        = false;        /* da */
  boolean db        = false;        /* db */
  boolean fieldLeftChar = false;    /* flc */
  
  int   nlab        = 0;            /* nlab */
  int   lh          = 0;            /* lh */
  int   lw          = 0;            /* lw */

  int   xmc         = 0;            /* xmc */
  int   virtualTerminalNumber = 0;  /* vt */
  int   maxCtrlValue = 0;

  /**
   * Copied from the setup. When false, addField does nothing, so fields stays null and every field
   * method returns early.
   */
  boolean hasField      = false;    /* fld */
  /**
   * Field list, null until the first addField. addField keeps it ordered by start position, and
   * lengths come from setFieldLength or from the next field's start.
   */
  ArrayList fields      = null;
  int     cursorPosition= -1;
  boolean lastActionWasOrder = false;
  boolean errorOnTooLongData = false;
  int     transmitKey = 0;
  byte[]  functionKey;
  String  localKey;
  public boolean localKeyOnly = false;
  /**
   * Text given to fillField(String) while no fields exist. It is created on the first such call
   * and appended to after that.
   */
  StringBuffer unformatedData = null;
  
  /**
   * Copy made by setReplyQuery. initScreen resets it to null.
   */
  byte[]  replyQuery;
  boolean hasToReply = false;
  int     replyMode;
  String  accessName;
  boolean isBlink = false;
  boolean isBlank = false;
  boolean move80 = false;
  boolean cursorVisible = true;
  boolean firstBS = false;
  boolean sendDsr = false;
  boolean gotEscO = false;
  boolean inFS = false;
  boolean inGS = false;
  boolean vipMode = false;
  boolean c101Mode = false;
  boolean colorMode = false;
  int     nbColors  = 0;
  boolean extendedCharSet = false;
  int     etx       = 0;
  int     stx       = 0;
  boolean has81Cols = false;
  /**
   * Character last written into the final column of each line, with nbLines+1 entries. It is
   * allocated only when has81Cols is set before initScreen runs.
   */
  char[]  col81;
  boolean isRealSpace = true;
  boolean verifyFieldBeforeFill = false;
  boolean screenUpdate = false;
  boolean forcedScreenUpdate = false;
  boolean hasSendSomething = false;
  boolean hasPrintSomething = false;
  /**
   * Display table indexed by character code (0..255), read by isPrintable. Every entry starts true
   * and fillCanBeDisplay clears the listed codes.
   */
  boolean[] canBeDisplay;
  boolean forcePrintValue = false;
  /**
   * Color that blank cells get when attrByAddress is false.
   */
  byte    defaultColor = 7;
  /**
   * Alternate-charset handling in putChar. 0 turns each such character into a space. Any other
   * value maps it through process.getAcsChar, and 2 also tags the cell with 0x200, which
   * createSgrField then keeps.
   */
  int     processAcs;
  /**
   * Overrides the line count in metadata and in printer extraction. getMetaData, getVideoMetaData
   * and videoExtract put it back to 0 after use, while extract leaves it set.
   */
  int     forceLineNumber = 0;
  /**
   * When set, the next printer extract emits zero lines and clears the flag.
   */
  boolean endOfJob = false;
  
  AbstractProcess process;

  /**
   * Reused buffer returned by getModifiedScreen. It grows when the screen plus status line no
   * longer fits.
   */
  char[] externalModifiedScreen;
  int externalModifiedScreenSize;
  boolean reset = false;
  boolean addFirstField = false;
  boolean computeFieldLength = false;
  int currentPrinterLine = 0;
  /**
   * Page size. A non-forced getPrinterScreen returns at most this many rows per call.
   */
  int maxPrinterLine = 66;
  boolean printerFormFeed = false;
  boolean supportMultiPrint = false;
  boolean isZeroInit = false;
  boolean doNotTranslate = false;
  
  /**
   * Raw printer bytes. When it is non-empty, getPrinterScreen returns its contents as a single
   * byte[] entry instead of text rows.
   */
  ByteArrayOutputStream telnetPrinter;
  byte[] endPrintSeq;
  
  /**
   * With a null setup every capability stays false and every count stays 0, so initScreen builds
   * zero-length grids and only the 80-column printer fallback applies.
   */
  public VirtualScreen(SetupTerminal setup, PrintWriter debugWriter, PrintWriter logWriter, boolean dbg) {
    
    this.debugWriter = debugWriter;
    this.logWriter = logWriter;
    
    // Every code is displayable until fillCanBeDisplay runs, so this table must exist before that
    // call below.
    canBeDisplay = new boolean[256];
    for (int i = 0 ; i < 256 ; i++) {
      canBeDisplay[i] = true;
    }

    if (setup != null) {
      ERASE_CHAR          = setup.getEraseChar();
      autoLeftMargin      = setup.getBw();
      autoMargin          = setup.getAm();
      xenl                = setup.getXenl();
      xt                  = setup.getXt();
      mir                 = setup.getMir();
      msgr                = setup.getMsgr();
      wrapAround          = setup.getSam();
      newLineMode         = setup.getNlm();
      xhp                 = setup.getXhp();
      eo                  = setup.getEo();
      da                  = setup.getDa();
      db                  = setup.getDb();
      hasStatusLine       = setup.getHs();
      insertNullGlitch    = setup.getIn();
      // A page flag of false selects mode 1 (scroll at the bottom). True selects mode 0 (wrap to
      // the top).
      screenMode          = !setup.getPage() ? (byte) 1 : (byte) 0;
      hasField            = setup.getFld();
      attrByAddress       = setup.getAba();
      wrapLastField       = setup.getWlf();
      fieldLeftChar       = setup.getFlc();
      maxCtrlValue        = setup.getMaxCtrlValue();

      fillCanBeDisplay(setup.getNonDisplayValue());

      nbLines             = setup.getLines();
      nbCols              = setup.getCols();
      nbPrtCols           = setup.getCols();
      tabSize             = setup.getIt();
      nbStatusCols        = setup.getWsl();
      linesOfMemory       = setup.getLm();
      nlab                = setup.getNlab();
      lh                  = setup.getLh();
      lw                  = setup.getLw();
      xmc                 = setup.getXmc();
      virtualTerminalNumber           = setup.getVt();
    }
    // With a NUL erase character, blank cells hold '\0'. Readers such as extract and
    // getFieldContent then replace it with a space.
    if (ERASE_CHAR == 0) {
      isZeroInit = true;
    }

    if (nbPrtCols == 0) {
      nbPrtCols = 80;
    }
    _debug_           = dbg;
    coord             = new int[2];
    lastChar          = ERASE_CHAR;
    // The starting pen matches the color that initScreen gives blank cells, so new text looks like
    // the background until a color call changes it.
    curColor          = (attrByAddress) ? (byte) 0 : defaultColor;
    curAttr           = 0;
    
    initScreen();
  }
  
  /**
   * Resizes the grid and rebuilds every array, which drops all cell content. The fields list and
   * curField are left as they are.
   */
  public void initScreen(int lines, int cols) {
    nbLines = lines;
    nbCols = cols;
    initScreen();
  }
  
  /**
   * Resets the scroll region to the full screen and the margins to the full width. It then
   * allocates and blanks the main, status and printer buffers, homes the cursor and rebuilds the
   * tab stops.
   */
  private void initScreen() {
    topScroll         = 1;
    bottomScroll      = nbLines;
    leftSoftMargin    = 0;
    rightSoftMargin   = nbCols-1;

    // Without a status line the width is forced to 0, so each main array is exactly screenSize
    // long.
    if (!hasStatusLine) nbStatusCols = 0;

    screenSize        = nbLines*nbCols;
    screenData        = new char[screenSize+nbStatusCols];
    wholeScreen        = new char[screenSize+nbStatusCols];
    prtData           = new ArrayList();
    printLine         = new char[nbPrtCols];

    for (int i = 0 ; i < nbPrtCols ; i++) printLine[i] = ' ';

    screenAttributes  = new short[screenSize+nbStatusCols];
    screenColor       = new byte[screenSize+nbStatusCols];
    screenModified    = new byte[screenSize+nbStatusCols];
    replyQuery        = null;

    // For example, 24 lines of 80 columns plus an 80-column status line gives 1920+80 = 2000 cells
    // to blank.
    int j = screenSize+nbStatusCols;
    for (int i = 0 ; i < j ; i++) {
      screenData[i]       = ERASE_CHAR;
      screenAttributes[i] = 0;
      screenColor[i]      = (attrByAddress) ? (byte) 0 : defaultColor;
      screenModified[i]   = 0;
    }
    if (hasStatusLine) {
      slData            = new char[nbStatusCols];
      slAttributes      = new short[nbStatusCols];
      slColor           = new byte[nbStatusCols];
      slModified        = new byte[nbStatusCols];
      for (int i = 0 ; i < nbStatusCols ; i++) {
        slData[i]       = ERASE_CHAR;
        slAttributes[i] = 0;
        slColor[i]      = (attrByAddress) ? (byte) 0 : defaultColor;
        slModified[i]   = 0;
      }
      curSlPos = 0;
    }

    curPos        = 0;
    tabs          = new boolean[nbCols];

    // For example, tabSize 8 on 80 columns sets stops at 8, 16, … 72. Column 0 is never a stop.
    if (tabSize != 0) {
      for (int i = 0 ; i < nbCols ; i++) {
        tabs[i] = (i != 0) && ((i % tabSize) == 0);
      }
    } else {
      for (int i = 0 ; i < nbCols ; i++) {
        tabs[i] = false;
      }
    }

    endLineIndicator = false;
    
    // Sized for the main grid only. getModifiedScreen grows it when a status line adds more cells.
    externalModifiedScreenSize = screenSize;
    externalModifiedScreen = new char[externalModifiedScreenSize];

    if (has81Cols) {
      col81 = new char[nbLines+1];
      Arrays.fill(col81, ERASE_CHAR);
    }
  }

  public void setTimerFlag(boolean val) { _time_ = val; }
  public void setDebugFlag(boolean val) { _debug_ = val; }

  public void setAccessName(String name) {
    accessName = name;
  }

  void setScreenUpdate() {
    screenUpdate = true;
  }

  void resetScreenUpdate() {
    screenUpdate = false;
  }
  
  boolean isScreenUpdate(){
    return screenUpdate;
  }

  boolean isForcedScreenUpdate() {
    return forcedScreenUpdate;
  }

  void setProcess (AbstractProcess p) {
    process = p;
  }

  /**
   * Keeps a copy of the first length bytes. System.arraycopy throws if buffer is shorter than
   * length.
   */
  public void setReplyQuery(byte[] buffer, int length) {
    replyQuery = new byte[length];
    System.arraycopy(buffer, 0, replyQuery, 0, length);
  }

  /**
   * Clears every change flag on the main grid and the status line, and drops the recent-string
   * history, so the next getModifiedScreen only reports later writes.
   */
  public void resetModifiedScreen() {
    int j = screenSize+nbStatusCols;
    for (int i = 0 ; i < j ; i++) {
      screenModified[i] = 0;
    }
    if (hasStatusLine) {
      for (int i = 0 ; i < nbStatusCols ; i++) {
        slModified[i] = 0;
      }
    }
    lastFields.clear();
  }

  /**
   * Drains printer output into a record. Raw telnetPrinter bytes win over text rows. With force
   * set, every text row is returned at once. Otherwise at most maxPrinterLine rows come back per
   * call, and end of job is flagged once the buffer is empty. For example, with 150 rows and 66
   * per page, the calls return 66, 66 and 18 rows, and only the third carries end of job.
   */
  public PrinterIndexedRecord getPrinterScreen(boolean force) {
    if (_debug_) debugWriter.println("<convert-VS>getPrinterScreen() begins here : size=" + prtData.size() + "/" + maxPrinterLine + " </convert-VS>");
    PrinterIndexedRecord pir = new PrinterIndexedRecord();
    // The description is chosen before any content is taken, so it tells the reader whether the
    // entries are byte arrays or strings.
    if ((telnetPrinter != null) && (telnetPrinter.size() != 0)) {
      pir.setRecordShortDescription("byte[]");
    } else {
      pir.setRecordShortDescription("String");
    }
    if (force) {
      if ((telnetPrinter != null) && (telnetPrinter.size() != 0)) {
        pir.add(telnetPrinter.toByteArray());
        telnetPrinter.reset();
      } else {
        for (int i = 0 ; i < prtData.size() ; i++) {
          String s = new String((char[])(prtData.get(i)));
          pir.add(trimRight(s));
        }
        prtData.clear();
      }
      hasPrintSomething = true;
    } else {
      if ((telnetPrinter != null) && (telnetPrinter.size() != 0)) {
        pir.add(telnetPrinter.toByteArray());
        telnetPrinter.reset();
        hasPrintSomething = true;
      } else {
        // The head row is removed on each pass, so a later call continues with the next unread
        // row.
        for (int i = 0 ; (prtData.size() != 0) && (i < maxPrinterLine) ; i++) {
          String s = new String((char[])(prtData.get(0)));
          pir.add(trimRight(s));
          prtData.remove(0);
        }
        if (prtData.size() == 0) {
          pir.setEndOfJob(true);
        }
        // When less than a full page is left, hasPrintSomething is cleared. A later extract of a
        // printer record then does not mark end of job for these rows.
        if (prtData.size() < maxPrinterLine) {
          hasPrintSomething = false;
        }
      }
    }
    // Any pending form feed is cleared on every call, whichever branch ran.
    printerFormFeed = false;
    if (_debug_) debugWriter.println("<convert-VS>getPrinterScreen() ends here : remaining size=" + prtData.size() + "/" + maxPrinterLine + " hasPrintSomething=" + hasPrintSomething + " pir.size=" + pir.size() + "</convert-VS>");

    return pir;
  }

  public void print() {
    if (_debug_) debugWriter.println("<convert-VS>print()</convert-VS>");
  }

  /* ================================== getSnapShot ================================== */
  public PrinterIndexedRecord getSnapShot() {
    if (_debug_) debugWriter.println("<convert-VS>getSnapShot()</convert-VS>");
    PrinterIndexedRecord pir = new PrinterIndexedRecord();
    int i = 0;
    for (int j = 0 ; j < nbLines ; j++) {
      StringBuffer sb = new StringBuffer();
      for (i = 0 ; i < nbCols ; i++) {
        if (screenData[j*nbCols+i] == 0) {
          sb.append(' ');
        } else {
          sb.append(screenData[j*nbCols+i]);
        }
      }
      pir.add(trimRight(sb.toString()));
    }
    if (hasStatusLine) {
      StringBuffer sb = new StringBuffer();
      for (int i1 = 0 ; i1 < nbStatusCols ; i1++) {
        sb.append((slData[i1] == '\0') ? ' ' : slData[i1]);
      }
      pir.add(trimRight(sb.toString()));
    }
    return pir;
  }

  /**
   * True while paged printer rows are still waiting for getPrinterScreen.
   */
  boolean remainsPrinting() {
    return (prtData.size() != 0);
  }

  /**
   * Refreshes the shared wholeScreen buffer with the main grid followed by the status line, with
   * NUL shown as a space. Slots past screenSize are filled only when a status line exists.
   */
  public char[] getWholeScreen() {
    for (int i = 0 ; i < screenSize ; i++) {
      wholeScreen[i] = (screenData[i] == '\0') ? ' ' : screenData[i];
    }
    if (hasStatusLine) {
      for (int i = 0 ; i < nbStatusCols ; i++) {
        wholeScreen[screenSize+i] = (slData[i] == '\0') ? ' ' : slData[i];
      }
    }
    return wholeScreen;
  }

  /**
   * Returns a grid-sized view in which unmodified cells are '\0' and modified cells hold their
   * character, with NUL shown as a space, so a caller can tell changed cells from blank ones.
   */
  public char[] getModifiedScreen() {
    if (externalModifiedScreenSize < (screenSize+nbStatusCols)) {
      externalModifiedScreenSize = screenSize+nbStatusCols;
      externalModifiedScreen = new char[externalModifiedScreenSize];
    }
    Arrays.fill(externalModifiedScreen, '\0');
    for (int i = 0 ; i < screenSize ; i++) {
      if (screenModified[i] != 0) {
        externalModifiedScreen[i] = (screenData[i] == '\0') ? ' ' : screenData[i];
      }
    }
    if (hasStatusLine) {
      for (int i = 0 ; i < nbStatusCols ; i++) {
        if (slModified[i] != 0) {
          externalModifiedScreen[screenSize+i] = (slData[i] == '\0') ? ' ' : slData[i];
        }
      }
    }
    return externalModifiedScreen;
  }
  /**
   * Returns {position, length} pairs for unprotected fields in list order. It returns null when no
   * field list exists and an empty array when every field is protected.
   */
  public int[][] getUnprotectedFields() {
    if (fields == null) {
      return null;
    } 
    int len = 0;
    for (int i = 0, j = fields.size(); i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (!fld.isProtected()) len++;
    }
    
    // Counted in a first pass so the array is exactly as long as the number of unprotected fields.
    int[][] tab = new int[len][2];
    for (int i = 0, k = 0, j = fields.size() ; i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (!fld.isProtected()) {
        tab[k][0] = fld.getPosition();
        tab[k][1] = fld.getLength();
        k++;
      }
    }
    return tab;
  }
  
  /**
   * Stores the region as given, with no range check. The values are 1-based lines, as cursorDown
   * and cursorUp compare them minus one.
   */
  public void setScrollRegion(int begin, int end) {
    topScroll   = begin;
    bottomScroll= end;
  }
  
  public int getCursorPosition() {
    return curPos;
  }
  
  /**
   * The line always comes from curPos, while the column comes from curSlPos when the status line
   * is active.
   */
  public void getCursor(int[] yx) {
    yx[0] = curPos/nbCols;
    
    if (inStatusLine) {
      yx[1] = (curSlPos % nbStatusCols);
    } else {
      yx[1] = (curPos % nbCols);
    }
  }
  
  public void getScreenSize(int[] yx) {
    yx[0] = nbLines;
    yx[1] = nbCols;
  }

  /**
   * Returns the character under the active cursor. When attr is not null, it must have at least
   * two slots: attr[0] gets the attribute and attr[1] the color byte.
   */
  public char getChar(short[] attr) {
    if (inStatusLine) {
      if (attr != null) {
        attr[0] = slAttributes[curSlPos];
        attr[1] = slColor[curSlPos];
      }
      return slData[curSlPos];
    } else {
      if (attr != null) {
        attr[0] = screenAttributes[curPos];
        attr[1] = screenColor[curPos];
      }
      return screenData[curPos];
    }
  }
 
  public int getCol() {
    if (inStatusLine) {
      return curSlPos % nbStatusCols;
    } else {
      return curPos % nbCols;
    }
  }
  
  public int getLine() {
    return curPos/nbCols;
  }
 
  /**
   * Splits the color byte under the cursor into foreground (col[0]) and background (col[1]). For
   * example, 0x47 gives 7 and 4.
   */
  public void getColor(byte[] col) {
    if (inStatusLine) {
      col[0]=(byte)(slColor[curSlPos] & 0xf);
      col[1]=(byte)((slColor[curSlPos] & ~0xf) >> 4);
    } else {
      col[0]=(byte)(screenColor[curPos] & 0xf);
      col[1]=(byte)((screenColor[curPos] & ~0xf) >> 4);
    }
  }

  public int getTerminalType() {
    return virtualTerminalNumber;
  }
  
  public int getAttr() {
    if (inStatusLine) {
      return slAttributes[curSlPos];
    } else {
      return screenAttributes[curPos];
    }
  }
 
  
  /**
   * Does nothing in printer mode. Without xt the cursor jumps to the next tab stop on the line, or
   * to the last column if none is left. With xt, ERASE_CHAR is written through putChar up to the
   * next stop, which marks those cells modified and advances the cursor.
   */
  void putTab()        {
    if (!inPrinterScreen) {
      getCursor(coord);
      if (!xt) {
        boolean found = false;
        for (int i = getCol() + 1 ; i < nbCols ; i++) {
          if (tabs[i]) {
            moveCursor(getLine(), i);
            found = true;
            break;
          }
        }
        if (!found) {
          moveCursor(getLine(), nbCols-1);
        }
      } else {
        for (int i = getCol() + 1 ; i < nbCols ; i++) {
          if (tabs[i]) break;
          putChar(ERASE_CHAR);
        }
      }
    }
  }

  void moveCursor(int y, int x) {
    if (inStatusLine) {
      if      (x < 0)          x = 0;
      else if (x >= nbStatusCols) x = nbStatusCols-1;
      curSlPos     = x;
    } else if (inPrinterScreen) {
      if      (x < 0)          x = 0;
      else if (x >= nbPrtCols) x = nbPrtCols-1;
      curPrtPos    = x;      
    } else {
      if      (x < 0)          x = 0;
      else if (x >= nbCols)    x = nbCols-1;
      if      (y < 0)          y = 0;
      else if (y >= nbLines)   y = nbLines-1;
      curPos = y*nbCols+x;
    }
    endLineIndicator = false;
  }

  /**
   * Keeps the line and moves to a clamped column. In printer mode it only clears the pending-wrap
   * flag.
   */
  void setHorizontalPos(int x) {
    if (inStatusLine) {
      if      (x < 0)          x = 0;
      else if (x >= nbStatusCols) x = nbStatusCols-1;
      curSlPos     = x;
    } else if (!inPrinterScreen) {
      if      (x < 0)          x = 0;
      else if (x >= nbCols)    x = nbCols-1;
      curPos = getLine()*nbCols+x;
    }
    endLineIndicator = false;
  }

  /**
   * Keeps the column and moves to a clamped line. It has no effect on the status line.
   */
  void setVerticalPos(int y) {
    if (!inStatusLine) {
      if      (y < 0)          y = 0;
      else if (y >= nbLines)   y = nbLines-1;
      curPos = y*nbCols+getCol();
    }
    endLineIndicator = false;
  }

  public void cursorDown() {
    cursorDown(true);
  }

  void cursorDown(boolean stopAtMargin) {
    if (inPrinterScreen) {
      printLine         = new char[nbPrtCols];
      for (int i = 0 ; i < nbPrtCols ; i++) printLine[i] = ' ';
      prtData.add(printLine);
      currentPrinterLine++;
    } else {
      getCursor(coord);
      if (coord[0] < bottomScroll-1) {
        moveCursor(coord[0]+1, coord[1]);
      } else if (!stopAtMargin) {
        if (screenMode == 1) {
          scrollLines(1);
        } else if (screenMode == 0) {
          moveCursor(0, coord[1]);
        }
      }
      endLineIndicator = false;
    }
  }

  public void cursorUp() {
    cursorUp(true);
  }

  /**
   * Moves up until the top of the scroll region. There, with stopAtMargin false in mode 1, it
   * hands over to scrollLines(-1).
   */
  void cursorUp(boolean stopAtMargin) {
    getCursor(coord);
    if (coord[0] > topScroll-1) {
      moveCursor(coord[0]-1, coord[1]);
    } else if (!stopAtMargin && screenMode == 1) {
      scrollLines(-1);
    }
    endLineIndicator = false;
  }

  public void cursorLeft() {
    cursorLeft(true);
  }

  /**
   * Steps one column left while still at or right of the left margin. Past it, with autoLeftMargin
   * and below the top scroll line, the cursor goes to the right margin of the previous line.
   * Otherwise it stays put.
   */
  void cursorLeft(boolean stopAtMargin) {
    getCursor(coord);
    coord[1]--;
    if (coord[1] >= leftSoftMargin) {
      moveCursor(coord[0], coord[1]);
    } else if (autoLeftMargin && (coord[0] > topScroll-1)) {
      moveCursor(coord[0]-1, rightSoftMargin);
    }
    endLineIndicator = false;
  }

  public void cursorRight() {
    cursorRight(true);    
  }

  /**
   * Past the right margin it moves to column 0 of the next line, but only when stopAtMargin is
   * false and the cursor is above the last scroll line.
   */
  void cursorRight(boolean stopAtMargin) {
    getCursor(coord);
    if (coord[1] < rightSoftMargin) {
      moveCursor(coord[0], coord[1]+1);
    } else if (!stopAtMargin && (coord[0] < (bottomScroll-1))) {
      moveCursor(coord[0]+1, 0);
    }
    endLineIndicator = false;
  }

  void scrollLines(int lin) {
    if (screenMode == 1) {
      getCursor(coord);
      if (lin > 0) {
        moveCursor(0, 0);
        for (int i = 0 ; i < lin ; i++) deleteLine();
      }
      moveCursor(coord[0], coord[1]);
    }
  }

  /**
   * Saves and restores only main-grid positions. While the status line is active, both calls are
   * ignored.
   */
  void saveCursor()  {
    if (!inStatusLine) { slin = curPos / nbCols; scol = curPos % nbCols; }
  }

  void restoreCursor() {
    if (!inStatusLine) moveCursor(slin, scol);
  }

  /**
   * The next three methods change the pen attribute, or the attribute of the cell under the cursor
   * when attrByAddress is set. attrSet replaces it, attrOn ORs bits in and attrOff clears them.
   */
  void attrSet(int attr) {
    if (!attrByAddress) { 
      curAttr = (short) attr; 
    } else if (inStatusLine) {
      slAttributes[curSlPos] = (short) attr;
    } else {
      screenAttributes[curPos] = (short) attr;
    }
  }

  void attrOn(int attr) {
    if (!attrByAddress) { 
      curAttr |= (short) attr; 
    } else if (inStatusLine) {
      slAttributes[curSlPos] |= (short) attr;
    } else {
      screenAttributes[curPos] |= (short) attr;
    }
  }

  void attrOff(int attr) {
    if (!attrByAddress) { 
      curAttr &=  ~(short) attr; 
    } else if (inStatusLine) {
      slAttributes[curSlPos] &=  ~(short) attr;
    } else {
      screenAttributes[curPos] &=  ~(short) attr;
    }
  }

  /**
   * Keeps the foreground nibble and replaces the background nibble. For example, a current color
   * of 0x07 with color 4 becomes 0x47.
   */
  void setBgColor(int color) {
    if (!attrByAddress) { 
      byte fg = (byte)(curColor & 0xf);
      curColor =  (byte)((fg & 0xf) + ((color & 0xf) << 4));
      if (_debug_) debugWriter.print(" curColor=" + curColor + " ");
    } else if (inStatusLine) {
      byte fg = (byte)(slColor[curSlPos] & 0xf);
      slColor[curSlPos] =  (byte)((fg & 0xf) + ((color & 0xf) << 4));
    } else {
      byte fg = (byte)(screenColor[curPos] & 0xf);
      screenColor[curPos] =  (byte)((fg & 0xf) + ((color & 0xf) << 4));
    }
  }

  /**
   * Keeps the background nibble and replaces the foreground nibble. For example, 0x47 with color 2
   * becomes 0x42.
   */
  void setFgColor(int color) {
    if (!attrByAddress) { 
      byte bg = (byte)((curColor & ~0xf) >> 4);
      curColor =  (byte)((color & 0xf) + ((bg) << 4));
      if (_debug_) debugWriter.print(" curColor=" + curColor + " ");
    } else if (inStatusLine) {
      byte bg = (byte)((slColor[curSlPos] & ~0xf) >> 4);
      slColor[curSlPos] =  (byte)((color & 0xf) + (bg << 4));
    } else {
      byte bg = (byte)((screenColor[curPos] & ~0xf) >> 4);
      screenColor[curPos] =  (byte)((color & 0xf) + (bg << 4));
    }
  }

  /**
   * Sets both nibbles at once. Bits above the low four of each argument are dropped.
   */
  void setColor(int fg, int bg) {
    if (!attrByAddress) { 
      curColor =  (byte)((fg & 0xf) + ((bg & 0xf) << 4));
    } else if (inStatusLine) {
      slColor[curSlPos] =  (byte)((fg & 0xf) + ((bg & 0xf) << 4));
    } else {  
      screenColor[curPos] =  (byte)((fg & 0xf) + ((bg & 0xf) << 4));
    }
  }

  void setCharSet(int chs) {
  }

  /**
   * Erases a span chosen by two codes. from is 0 (start of screen), 2 (start of line) or 6
   * (cursor). to is 1 (end of screen), 3 (end of line) or 6 (cursor). Cells that held something
   * other than ERASE_CHAR are flagged 7. For example, at curPos 165 on 80 columns, (2,3) clears
   * cells 160 to 239.
   */
  void eraseScreen(int from, int to) {
    int begin=0, end=0;
    
    // eraseOperations comes from an implemented interface and supplies the labels for the debug
    // trace.
    if (_debug_) debugWriter.print("<convert-VS>eraseScreen(" + eraseOperations[from] + "," + eraseOperations[to] + ") with cursor L=" + getLine() + ":C=" + getCol());

    if (inStatusLine) {
      switch (from) {
        case 0                   :
        case 2                   : begin = 0;         break;
        case 6                   : begin = curSlPos;  break;
        default                  : break;
      }
      switch (to) {
        case 1                   :
        case 3                   : end   = nbStatusCols;         break;
        case 6                   : end   = curSlPos;  break;
        default                  : break;
      }

      if (_debug_) debugWriter.println(" from " + begin + " to " + end + " </convert-VS>");
      // On the status line, an end code of 6 stops before the cursor cell, while the main-grid
      // branch below includes it.
      for (int i = begin ; i < end ; i++) {
        if (slData[i] != ERASE_CHAR) {
          slModified[i] = 7;
        }
        slData[i]       = ERASE_CHAR;
        slAttributes[i] = 0;
        slColor[i]      = (attrByAddress) ? (byte) 0 : defaultColor;
      }
    } else {
      switch (from) {
        case 0                   : begin = 0;         break;
        case 2                   : begin = curPos - curPos % nbCols; break;
        case 6                   : begin = curPos;    break;
        default                  : break;
      }
      switch (to) {
        case 1                   : end   = nbCols*nbLines;       
                                   // A full-screen erase also blanks the column-81 copies from the
                                   // current line down.
                                   if (has81Cols) {
                                     for (int ii = getLine() ; ii < col81.length ; ii++) {
                                       col81[ii] = ERASE_CHAR;
                                     }
                                   }
                                   break;

        case 3                   : end = curPos + nbCols - curPos % nbCols; 
                                   if (has81Cols) {
                                     col81[getLine()] = ERASE_CHAR;
                                   }
                                   break;
        case 6                   : end = curPos + 1;      break;
        default                  : break;
      }
      if (_debug_) debugWriter.println(" from " + begin + " to " + end + " </convert-VS>");
      for (int i = begin ; i < end ; i++) {
        if (screenData[i] != ERASE_CHAR) {
          screenModified[i] = 7;
        }
        screenData[i]       = ERASE_CHAR;
        screenAttributes[i] = 0;
        screenColor[i]      = (attrByAddress) ? (byte) 0 : defaultColor;
      }
    }
    screenUpdate=true;
  }
  

  /**
   * Shifts the rest of the current line one cell right and drops the last cell. It then writes car
   * with the pen and advances the cursor without wrapping. For example, at column 77 of 80 the
   * cells 77 and 78 move to 78 and 79, and the old content of 79 is lost. All four arrays move
   * together so cell data stays aligned.
   */
  void insertChar(char car) {
    int len = 0;
    int curColumn = getCol();
    if (inStatusLine) {
      len = nbStatusCols-curColumn-1;
      if (curColumn < (nbStatusCols-1)) {
        System.arraycopy(slData, curSlPos, slData, curSlPos+1, len);
        System.arraycopy(slAttributes, curSlPos, slAttributes, curSlPos+1, len);
        System.arraycopy(slColor, curSlPos, slColor, curSlPos+1, len);
        System.arraycopy(slModified, curSlPos, slModified, curSlPos+1, len);
      }    
      slData[curSlPos]    = car;
      slModified[curSlPos] |= 1;
      if (!attrByAddress) {
        slAttributes[curSlPos]  = curAttr;
        slColor[curSlPos]   = curColor;
      }
      curSlPos++;
    } else {
      len = nbCols-curColumn-1;
      if (curColumn < (nbCols-1)) {
        System.arraycopy(screenData, curPos, screenData, curPos+1, len);
        System.arraycopy(screenAttributes, curPos, screenAttributes, curPos+1, len);
        System.arraycopy(screenColor, curPos, screenColor, curPos+1, len);
        System.arraycopy(screenModified, curPos, screenModified, curPos+1, len);
      }    
      screenData[curPos]    = car;
      screenModified[curPos] |= 1;
      if (!attrByAddress) {
        screenAttributes[curPos]  = curAttr;
        screenColor[curPos]   = curColor;
      }
      curPos++;
    }
    lastChar = car;
  }

  /**
   * Moves every line from the cursor line down by one and drops the last screen line. It then
   * blanks the cursor line and flags it modified.
   */
  void insertLine()  {
    if (!inStatusLine) {
      int begin = curPos - getCol();
      if (getLine() < nbLines) {
        System.arraycopy(screenData, begin, screenData, begin+nbCols, ((nbLines-1)*nbCols)-begin);
        System.arraycopy(screenAttributes, begin, screenAttributes, begin+nbCols, ((nbLines-1)*nbCols)-begin);
        System.arraycopy(screenColor, begin, screenColor, begin+nbCols, ((nbLines-1)*nbCols)-begin);
        System.arraycopy(screenModified, begin, screenModified, begin+nbCols, ((nbLines-1)*nbCols)-begin);
      }
      for (int i = 0 ; i < nbCols ; i++) {
        screenData[begin+i]     = ERASE_CHAR;
        screenAttributes[begin+i] = 0;
        screenColor[begin+i]    = attrByAddress ? (byte) 0 : defaultColor;
        screenModified[begin+i] |= 1;
      }
    }
  }
  
  /**
   * Shifts the rest of the line one cell left and blanks the freed last cell. Arrays move
   * together, so modified flags follow their characters.
   */
  void deleteChar()  {
    int len = 0;
    int curColumn = getCol();
    if (inStatusLine) {
      len = nbStatusCols-curColumn-1;
      if (curColumn < (nbStatusCols-1)) {
        System.arraycopy(slData, curSlPos+1, slData, curSlPos, len);
        System.arraycopy(slAttributes, curSlPos+1, slAttributes, curSlPos, len);
        System.arraycopy(slColor, curSlPos+1, slColor, curSlPos, len);
        System.arraycopy(slModified, curSlPos+1, slModified, curSlPos, len);
      }    
      slData[curSlPos+len]    = ERASE_CHAR;
      slModified[curSlPos+len] |= 1;
    } else {
      len = nbCols-curColumn-1;
      if (curColumn < (nbCols-1)) {
        System.arraycopy(screenData, curPos+1, screenData, curPos, len);
        System.arraycopy(screenAttributes, curPos+1, screenAttributes, curPos, len);
        System.arraycopy(screenColor, curPos+1, screenColor, curPos, len);
        System.arraycopy(screenModified, curPos+1, screenModified, curPos, len);
      }    
      screenData[curPos+len]    = ERASE_CHAR;
      screenModified[curPos+len] |= 1;
    }
  }

  /**
   * Moves every line below the cursor up by one and blanks the last line with a modified flag of
   * 0. On the status line it clears the whole line instead.
   */
  void deleteLine()  {
    if (!inStatusLine) {
      int begin = curPos - getCol();
      int srcPos = begin+nbCols;
      int len = ((nbLines-1)*nbCols)-begin;
      System.arraycopy(screenData, srcPos, screenData, begin, len);
      System.arraycopy(screenAttributes, srcPos, screenAttributes, begin, len);
      System.arraycopy(screenColor, srcPos, screenColor, begin, len);
      System.arraycopy(screenModified, srcPos, screenModified, begin, len);
      int j = (nbLines-1)*nbCols;
      for (int i = 0 ; i < nbCols ; i++) {
        screenData[i+j]     = ERASE_CHAR;
        screenAttributes[i+j] = 0;
        screenColor[i+j]    = attrByAddress ? (byte) 0 : defaultColor;
        screenModified[i+j] = 0;
      }
    } else {
      for (int i = 0 ; i < nbStatusCols ; i++) {
        slData[i]     = ERASE_CHAR;
        slAttributes[i] = 0;
        slColor[i]    = attrByAddress ? (byte) 0 : defaultColor;
        slModified[i] = 0;
      }
    }
  }
  
  void putChar(char car) {
    putChar(car, false);
  }
  
  /**
   * Writes one character at the cursor and advances it. Alternate-charset mapping comes first,
   * then insert mode, then the display filter. After that the character is routed to the status
   * line, the printer row or the main grid. When eraseField is set and the cell carries the
   * field-start bit, the field whose position is the next cell is removed from the list.
   */
  void putChar(char car, boolean eraseField) {
    boolean oldIsRealSpace = isRealSpace;
    int curColumn = getCol();
    screenUpdate = true;
    
    // NUL is left unmapped. Mode 0 turns the character into a non-real space, and isRealSpace is
    // restored at the end.
    if (inAcs && (car != 0)) {
      if (processAcs == 0) {
        isRealSpace = false;
        car = 0x20;
      } else {
        car = process.getAcsChar(car, processAcs);
      }
    }
    // Insert mode returns right after inserting, so the display filter, wrap handling and field
    // removal below do not run for it.
    if (insertMode) {
      insertChar(car);
      isRealSpace = oldIsRealSpace;
      return;
    }
    // With forcePrintValue false, codes cleared in canBeDisplay are dropped silently and the
    // cursor does not move.
    if (!forcePrintValue) {
      if (!isPrintable(car)) return;
    }
    if (inStatusLine) {
      slData[curSlPos] = car;
      slModified[curSlPos] |= 1;
      if (!attrByAddress) {
        slAttributes[curSlPos] = curAttr;
        if (inAcs && (processAcs == 2)) {
          slAttributes[curSlPos] |= 0x200;
        }
        slColor[curSlPos]  = curColor;
      }
      // The status line cursor stops on the last column instead of wrapping.
      if (curColumn < (nbStatusCols-1)) {
        curSlPos++;
      }
    } else if (inPrinterScreen) {
      printLine[curPrtPos]  = car;
      if (curPrtPos < (nbPrtCols-1)) {
        curPrtPos++;
      }
    } else {
      // Only the last column needs wrap handling. Elsewhere the pending-wrap flag is cleared.
      if (curColumn == (nbCols -1) ) {
        if (has81Cols) {
          col81[getLine()] = car;
        }
        // With both autoMargin and xenl, the first character at the last column only sets the
        // pending flag and is written there. The next character at that column first moves to the
        // next line, scrolls the region in mode 1 at its bottom, or returns to cell 0 in mode 0.
        if (autoMargin && xenl) {
          if (endLineIndicator) {
            if (getLine() < bottomScroll-1) {
              curPos++;
            } else if (screenMode == 1) {
              int begin = 0, end = 0, len = 0; 
              begin = nbCols*(topScroll-1);
              end  = nbCols*(bottomScroll-1);
              len   = end-begin;
              System.arraycopy(screenData, begin+nbCols, screenData, begin, len);
              System.arraycopy(screenAttributes, begin+nbCols, screenAttributes, begin, len);
              System.arraycopy(screenColor, begin+nbCols, screenColor, begin, len);
              for (int i = begin ; i < end ; i++) {
                screenModified[i] = 7;
              }
              for (int i = 0 ; i < nbCols ; i++) {
                screenData[end+i]       = ERASE_CHAR;
                screenAttributes[end+i]   = 0;
                screenColor[end+i]      = attrByAddress ? (byte) 0 : defaultColor;
                screenModified[end+i]   = 0;
              }
              curPos = end;
            } else {
              curPos = 0;
            }
            endLineIndicator = false;
          } else {
            endLineIndicator = true;
          }
        }
      } else {
        endLineIndicator = false;
      }
      screenData[curPos] = car;
      screenModified[curPos] |= 1;

      if (!attrByAddress) {
        screenAttributes[curPos] = curAttr;
        if (inAcs && (processAcs == 2)) {
          screenAttributes[curPos] |= 0x200;
        }
        screenColor[curPos]  = curColor;
      } else {
        // In mode 0 with attrByAddress, a real space marks the following cell with 0x4000, so
        // video segments can split after it.
        if (((car == 0x20) && isRealSpace) && (screenMode == 0)) {
          if (curPos < (screenSize-1)) {
            screenAttributes[curPos+1] |= 0x4000;
          }
        }
      }

      if (eraseField && (fields != null) && ((screenAttributes[curPos]&0x400) == 0x400)) {
        int poscur = curPos+1;
        for (int i = 0, j = fields.size() ; i < j ; i++) {
          if (((ScreenField) fields.get(i)).getPosition() == poscur) {
            if (_debug_) debugWriter.println("<convert-VS> putChar() : remove i=" + i + "</convert-VS>");
            fields.remove(i);
            break;
          }
        }
      }
      
      // The else branch below covers the last column. On the bottom scroll line in mode 0 the
      // cursor returns to cell 0, and in any other case it stays on the last column.
      if ((curColumn < nbCols-1) ||
        // if not at the end of the line, always increment
          ((getLine()<bottomScroll-1) &&
        // otherwise, inside the scrollable screen,
        // increment if (am && !xenl) or wrapAround
           ((autoMargin && !xenl) ||
           wrapAround))) {
        curPos++;
      } else if (getLine() == bottomScroll-1) {
        if (screenMode == 0) {
          curPos = 0;
        }
      }
    }
    lastChar = car;
    lastActionWasOrder = false;
    // Restores the flag the alternate-charset mapping may have cleared, so it only applies to this
    // character.
    isRealSpace = oldIsRealSpace;
  }

  void addField()  {
    addField(0);
  }
  
  /**
   * Does nothing unless hasField is set. Otherwise it declares a field at the cursor, keeps the
   * list in position order, sets curField to it and marks the start cell with 0x400. A field
   * already at that position only gets its type replaced.
   */
  void addField(int type)  {
    if (_debug_) debugWriter.print("<convert-VS> addField(" + type + ") at " + curPos + " (L:" + getLine() + " C:" + getCol() + ") (hasField=" + hasField + ")");
    if (!hasField) return;
    if (fields != null) {
      ScreenField fld = null, newField;
      int i = 0, j = fields.size();
      boolean found = false;
      for (; i < j ; i++) {
        fld = (ScreenField) fields.get(i);
        if (fld.getPosition() == curPos) {
          if (_debug_) debugWriter.println(" change (" + i + "/" + fields.size() + ")</convert-VS>");
          fld.setType(type);
          curField = i;
          found = true;
          if (!inStatusLine) {
            screenAttributes[curPos] |= 0x400;
          } else {
            slAttributes[curSlPos] |= 0x400;
          }
          break;
        } else if (fld.getPosition() > curPos) {
          newField = new ScreenField(curPos, type, 0);
          if (_debug_) debugWriter.println(" add(" + i + ")</convert-VS>");
          fields.add(i, newField);
          curField = i;
          found = true;
          screenAttributes[curPos] |= 0x400;
          break;
        }
      }
      if (!found) {
        if (_debug_) debugWriter.println(" add (" + i + "/" + fields.size() + ")</convert-VS>");
        // When the new field goes at the end, the previous last field is sized to reach it. For
        // example, a last field at 100 with the cursor at 160 gets length 60.
        if (fld != null) {
          fld.setLength(curPos - fld.getPosition());
        }
        fields.add(new ScreenField(curPos, type, 0));
        curField = i;
        screenAttributes[curPos] |= 0x400;
      }
    } else {
      if (_debug_) debugWriter.print(" new ArrayList");
      fields = new ArrayList();
      // With addFirstField set and the cursor not at 0, a filler field of type 8192 is placed at
      // position 0. curField then points at index 1.
      if ((curPos != 0) && (addFirstField)) {
        if (_debug_) debugWriter.print(" (field 0 added)");
        fields.add(new ScreenField(0, 8192, 0));
      }
      fields.add(new ScreenField(curPos, type, 0));
      if ((curPos != 0) && (addFirstField)) {
        curField = 1;
      } else {
        curField = 0;
      }
      if (!inStatusLine) {
        screenAttributes[curPos] |= 0x400;
      } else {
        slAttributes[curSlPos] |= 0x400;
      }
      if (_debug_) debugWriter.println("</convert-VS>");
    }
  }

  /**
   * Copies the fields on the cursor line that are protected or have type bit 0x1000, nb times,
   * each copy one more line down. Copies go in after the last matching field, and each
   * predecessor's length is stretched to reach its copy. For example, matches at indexes 4 and 5
   * with nb 2 give copies at indexes 6 and 7 (next line) and 8 and 9 (the line after).
   */
  void repeatFields(int nb, boolean changeAttr) {
    int insertPos = 0, l = 0;
    if (fields == null) return;
    if (_debug_) debugWriter.println("<convert-VS> repeatFields(" + nb + ") begins here</convert-VS>");
    ArrayList dup = new ArrayList();
    for (int i = 0, j = fields.size(); i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      l = fld.getPosition()/nbCols;
      if ((l == getLine()) &&
          (fld.isProtected() || ((fld.getType() & 0x1000) != 0))) {
        if (_debug_) debugWriter.println("<convert-VS>ADDING field at " + fld.getPosition() + "</convert-VS>");
        insertPos = i;
        dup.add(fld);
      }
    }
    // insertPos now points just past the last matching field, which is where the first copy goes.
    insertPos++;
    if (dup.size() == 0) return;
    if (_debug_) debugWriter.println("<convert-VS> dup.size=" + dup.size() + "</convert-VS>");
    for (int i = 0 ; i < nb; i++) {
      for (int j = 0 ; j < dup.size() ; j++) {
        ScreenField fld = (ScreenField) dup.get(j);
        ScreenField copy = (ScreenField) fld.clone();
        copy.setPosition(copy.getPosition() + nbCols*(i+1));
        int x = insertPos + j + (i * dup.size());
        fld = (ScreenField) fields.get(x-1);
        fld.setLength(copy.getPosition() - fld.getPosition());
        fields.add(x, copy);
        if (changeAttr) {
          screenAttributes[copy.getPosition()] |= 0x400;
          // 0xffff8000 narrowed to short sets the sign bit, which sgrFieldNumber and setSgrFields
          // read as the start of a transmitable field.
          if (copy.isTransmitable()) screenAttributes[copy.getPosition()] |= 0xffff8000;
        }
        if (_debug_) debugWriter.println("<convert-VS> addField(" + x + ")</convert-VS>");
      }
    }
    if (_debug_) debugWriter.println("<convert-VS> repeatFields ends here</convert-VS>");
  }

  /**
   * Applies only the non-zero arguments to the current field, so 0 means leave that property
   * alone. curField must be a valid index once fields exist.
   */
  void setField(int type, int color, int access,
                 int video, int charSet, int justify) {
    if (fields == null) return;
    if (type != 0) {
      ((ScreenField) fields.get(curField)).setType(type);
    }
    if (color != 0) {
      ((ScreenField) fields.get(curField)).setColor(color);
    }
    if (access != 0) {
      ((ScreenField) fields.get(curField)).setAccess(access);
    }
    if (video != 0) {
      ((ScreenField) fields.get(curField)).setVideo(video);
    }
    if (charSet != 0) {
      ((ScreenField) fields.get(curField)).setCharSet(charSet);
    }
    if (justify != 0) {
      ((ScreenField) fields.get(curField)).setJustify(justify);
    }
  }

  /**
   * The single-property setters below change the current field and, like setField, expect curField
   * to be in range.
   */
  void setFieldColor(int color) {
    if (fields == null) return;
    ((ScreenField) fields.get(curField)).setColor(color);
  }

  void setFieldType(int t) {
    if (fields == null) return;
    ((ScreenField) fields.get(curField)).setType(t);
  }

  void setFieldAccess(int a) {
    if (fields == null) return;
    ((ScreenField) fields.get(curField)).setAccess(a);
  }

  void setFieldVideo(int v) {
    if (fields == null) return;
    ((ScreenField) fields.get(curField)).setVideo(v);
  }

  void setFieldJustify(int j) {
    if (fields == null) return;
    ((ScreenField) fields.get(curField)).setJustify(j);
  }

  /**
   * Sets each field's length to the distance to the next field's start. The last field wraps
   * around to the first. For example, on 1920 cells with fields at 100, 500 and 1800, the lengths
   * are 400, 1300 and (1920-1800)+100 = 220. With fieldLeftChar, a field whose start cell has
   * 0x400 loses one cell. Throws on an empty list.
   */
  void setFieldLength() {
    if (_debug_) debugWriter.println("<convert-VS>setFieldLength begins here</convert-VS>");
    if (fields == null) return;
    int first = 0;
    int old   = 0;
    for (int i=0, max=fields.size(); i < max; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (i == 0) {
        first = fld.getPosition();
        old = fld.getPosition();
      } else {      
        ScreenField fld2 = (ScreenField) fields.get(i-1);
        fld2.setLength(fld.getPosition()-old);
        if (fieldLeftChar && ((screenAttributes[old] & 0x400) != 0)) {
          fld2.setLength(fld2.getLength() - 1);
        }
        old = fld.getPosition();
      }
    }
    ScreenField fld = (ScreenField) fields.get(fields.size()-1);
    fld.setLength((nbLines*nbCols-fld.getPosition()) + first);
    if (fieldLeftChar && ((screenAttributes[fld.getPosition()] & 0x400) != 0)) {
      fld.setLength(fld.getLength() - 1);
    }
    if (_debug_) debugWriter.println("<convert-VS>setFieldLength ends here</convert-VS>");
    computeFieldLength = true;
  }

  /**
   * Gives each field's cells the field color and video attribute, but only where the cell's color
   * or attribute is still 0. Cells past the end of the grid continue from cell 0.
   */
  void applyFieldAttributes() {
    if (fields == null) return;
    for (int i=0, j=fields.size(); i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      int l = 0;
      for (int k = 0 ; k < fld.getLength() ; k++) {
        if (fld.getPosition()+k < screenSize) {
          if (screenColor[fld.getPosition()+k] == 0) {
            screenColor[fld.getPosition()+k] = (byte) fld.getColor();
          }
          if (screenAttributes[fld.getPosition()+k] == 0) {
            screenAttributes[fld.getPosition()+k] = (short) fld.getVideo();
          }
        } else {
          if (screenColor[l] == 0) {
            screenColor[l] = (byte) fld.getColor();
          }
          if (screenAttributes[l] == 0) {
            screenAttributes[l] = (short) fld.getVideo();
          }
          l++;
        }
      }
    }
  }
  
  /**
   * Clears the modified mark on unprotected fields only. Protected fields keep theirs.
   */
  void resetModifiedUnprotectedField() {
    if (_debug_) debugWriter.println("<convert-VS>resetModifiedUnprotectedField()</convert-VS>");
    if (fields == null) return;
    for (int i=0, j=fields.size(); i < j ; i++) {
      ScreenField f = (ScreenField) fields.get(i);
      if (!f.isProtected()) {
        ((ScreenField) fields.get(i)).setModify(false);
      }
    }
  }
  
  void resetModifiedField() {
    if (_debug_) debugWriter.println("<convert-VS>resetModifiedField()</convert-VS>");
    if (fields == null) return;
    for (int i=0, j=fields.size(); i < j ; i++) {
      ((ScreenField) fields.get(i)).setModify(false);
    }
  }

  /**
   * Erases every unprotected field from its own start (code 4) over its full length.
   */
  public void eraseUnprotectedField() {
    if (_debug_) debugWriter.println("<convert-VS> eraseUnprotectedField() begins here</convert-VS>");
    if (fields == null) return;
    for (int i = 0, j = fields.size() ; i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (!fld.isProtected()) eraseField(i, 4, 5);     
    }  
    if (_debug_) debugWriter.println("<convert-VS> eraseUnprotectedField() ends here</convert-VS>");
  }

  /**
   * Erases unprotected fields that start before pos. The list is in position order, so the loop
   * stops at the first field at or past it.
   */
  void eraseUnprotectedField(int pos) {
    if (_debug_) debugWriter.println("<convert-VS> eraseUnprotectedField(" + pos + ") begins here</convert-VS>");
    if (fields == null) return;
    for (int i = 0, j = fields.size() ; i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (fld.getPosition() >= pos) break;
      if (!fld.isProtected()) eraseField(i, 4, 5);     
    }  
  }

  void eraseField(int from, int to) {
    if (_debug_) debugWriter.println("<convert-VS> eraseField(" + from + "," + to + ") begins here</convert-VS>");
    eraseField(curField, from, to);
    if (_debug_) debugWriter.println("<convert-VS> eraseField(" + from + "," + to + ") ends here</convert-VS>");
  }

  /**
   * Blanks length cells from either the field start (from 4) or the cursor. The count is always
   * the full field length, even when starting mid-field. Cells past the grid wrap to the top only
   * with wrapLastField. Attributes are cleared only when attrByAddress is false, and change flags
   * are left alone.
   */
  void eraseField(int field, int from, int to) {
    if (_debug_) debugWriter.println("<convert-VS> eraseField(" + field + "," + from + "," + to + ") begins here</convert-VS>");
    if (fields == null) return;
    ScreenField next = null;
    ScreenField fld = (ScreenField) fields.get(field);
    if (field < fields.size()-1) {
      next = (ScreenField) fields.get(field+1);
    } else if (wrapLastField) {
      next = (ScreenField) fields.get(0);
    }
    int length = fld.getLength();
    int begin = (from == 4) ? fld.getPosition() : curPos;
    if (_debug_) {
      debugWriter.println("\tbegin=" + begin + " (" + (begin/80) + "," + (begin%80) + ") length=" + length);
    }
    for (int i = 0 ; i < length ; i++) {
      if ((begin+i) < screenSize) {
        screenData[begin+i] = ERASE_CHAR;
        if (!attrByAddress) {
          screenAttributes[begin+i] = 0;
        }
      } else if (wrapLastField) {
        screenData[(begin+i)%screenSize] = ERASE_CHAR;
        if (!attrByAddress) {
          screenAttributes[(begin+i)%screenSize] = 0;
        }
      }
    }
    if (_debug_) debugWriter.println("<convert-VS> eraseField(" + field + "," + from + "," + to + ") ends here</convert-VS>");
  }

  /**
   * Clears from the cursor to the end of the current field, unless that field is protected.
   */
  public void eraseEndOfField() {
    if (fields == null) return;
    ScreenField fld = (ScreenField) fields.get(curField);
    if (!fld.isProtected()) eraseCurrentField(curPos, 5);
  }
  
  /**
   * begin is the field start for from 4 and the cursor otherwise. end is the field end for to 5
   * and the cursor otherwise. For example, a field at 200 of length 10 with the cursor at 204 and
   * (6,5) clears 204 to 209. In vipMode the attributes are cleared as well.
   */
  void eraseCurrentField(int from, int to) {
    if (_debug_) debugWriter.println("<convert-VS> eraseCurrentField(" + from + "," + to + ") begins here</convert-VS>");
    if (fields == null) return;
    ScreenField fld = (ScreenField) fields.get(curField);
    int begin, end;
    begin = (from == 4) ? fld.getPosition() : curPos;
    end = (to == 5) ? fld.getPosition()+fld.getLength() : curPos;
    for (int i = begin ; i < end ; i++) {
      screenData[i] = ERASE_CHAR;
      if (vipMode) {
        screenAttributes[i] = 0;
      }
    }
    if (_debug_) debugWriter.println("<convert-VS> eraseCurrentField(" + from + "," + to + ") ends here</convert-VS>");
  }

  void eraseAllFields() {
    if (_debug_) debugWriter.println("<convert-VS> eraseAllFields() begins here</convert-VS>");
    eraseAllFields(0, 1);
    if (_debug_) debugWriter.println("<convert-VS> eraseAllFields() ends here</convert-VS>");
  }
  
  void eraseAllFields(int from, int to) {
    if (_debug_) debugWriter.println("<convert-VS> eraseAllFields(" + from + "," + to + ") begins here</convert-VS>");
    if (fields == null) return;
    if (_debug_) debugWriter.println("<convert-VS> eraseAllFields ends here</convert-VS>");
  }
  
  /**
   * Selects the field that starts exactly at the cursor. If none does, curField is left unchanged.
   */
  void moveToField()  {
    if (_debug_) debugWriter.println("<convert-VS> moveToField()</convert-VS>");
    if (fields == null) return;
    for (int i = 0, j = fields.size() ; i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (fld.getPosition() == curPos) {
        curField = i;
        break;
      }
    }
  }
  
  public void moveBeginOfField() {
    if (_debug_) debugWriter.println("<convert-VS> moveBeginOfField()</convert-VS>");
    if (fields == null) return;
    ScreenField fld = (ScreenField) fields.get(curField);
    curPos = fld.getPosition();
  }

  /**
   * Puts the cursor on the last cell of the current field, which is position plus length minus
   * one.
   */
  public void moveEndOfField() {
    if (_debug_) debugWriter.println("<convert-VS> moveEndOfField()</convert-VS>");
    if (fields == null) return;
    ScreenField fld = (ScreenField) fields.get(curField);
    curPos = fld.getPosition() + fld.getLength() - 1;
  }
  
  /**
   * Looks at the field after the current one, wrapping to field 0 after the last.
   */
  boolean nextFieldIsAutoSkip()  {
    if (fields == null) return false;
    if (_debug_) debugWriter.print("<convert-VS> nextFieldIsAutoSkip() (Field=" + curField + "/" + (fields.size()-1) + ")");
    ScreenField fld;
    if (curField < fields.size()-1) {
      fld = (ScreenField) fields.get(curField+1);
    } else {
      fld = (ScreenField) fields.get(0);
    }
    if (_debug_) debugWriter.println(" = " + fld.isAutoSkip() + "</convert-VS>");
    return fld.isAutoSkip();
  }

  boolean fieldIsAutoSkip()  {
    if (fields == null) return false;
    boolean ret = ((ScreenField) fields.get(curField)).isAutoSkip();
    if (_debug_) debugWriter.print("<convert-VS> fieldIsAutoSkip() (Field=" + curField + "/" + (fields.size()-1) + ")=" 
                                   + ret + "</convert-VS>");
    return ret;
  }
  
  /**
   * With no fields the cursor goes to cell 0. If every field is protected, nothing changes.
   */
  public void moveFirstUnprotectedField()  {
    if (_debug_) debugWriter.println("<convert-VS> moveFirstUnprotectedField()</convert-VS>");
    if (fields == null) {
      curPos = 0;
      return;
    }
    for (int i = 0, j = fields.size() ; i < j ; i++) {
      if (!((ScreenField) fields.get(i)).isProtected()) {
        curField = i;
        curPos = ((ScreenField) fields.get(curField)).getPosition();
        if (_debug_) debugWriter.println("<convert-VS> moveFirstUnprotectedField now curField=" + curField + " curPos=" + curPos + "</convert-VS>");
        return;
      }
    }
  }
  
  /**
   * Steps to the next field, wrapping to 0, and puts the cursor on its start whether or not it is
   * protected.
   */
  public void moveNextField() {
    if (_debug_) debugWriter.println("<convert-VS> moveNextField()</convert-VS>");
    if (fields == null) return;
    if (curField < fields.size()-1) {
      curField++;
    } else {
      curField = 0;
    }
    curPos = ((ScreenField) fields.get(curField)).getPosition();
    if (_debug_) debugWriter.println("<convert-VS> moveNextField now curField=" + curField + "</convert-VS>");
  }
  
  /**
   * Searches forward from the field after the current one. If that finds nothing it searches again
   * from 0, which can land back on the current field. When no field is unprotected, curField and
   * curPos stay as they are.
   */
  public void moveNextUnprotectedField()  {
    if (_debug_) debugWriter.println("<convert-VS> moveNextUnprotectedField()</convert-VS>");
    if (fields == null) return;
    int i = curField+1;
    int j = fields.size();
    boolean found = false;
    for (; i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (!fld.isProtected()) {
        found = true;
        break;
      }
    }
    if (!found) {
      i = 0;
      j = fields.size();
      found = false;
      for (; i < j ; i++) {
        ScreenField fld = (ScreenField) fields.get(i);
        if (!fld.isProtected()) {
          found = true;
          break;
        }
      }
      if (found) {
        curField = i;
        curPos = ((ScreenField) fields.get(curField)).getPosition();
      }
    } else {
      curField = i;
      curPos = ((ScreenField) fields.get(curField)).getPosition();
    }
    if (_debug_) debugWriter.println("<convert-VS> moveNextUnprotectedField now curField=" + curField + "</convert-VS>");
  }
  
  /**
   * Searches backward from the previous field, or from the last one when at field 0. If that finds
   * nothing, it searches from the end down to the current field. With a single field it returns at
   * once.
   */
  public void movePreviousUnprotectedField()  {
    if (_debug_) debugWriter.println("<convert-VS> movePreviousUnprotectedField()</convert-VS>");
    if (fields == null) return;
    int i;
    if (curField == 0) {
      if (fields.size() == 1) return;
      i = fields.size()-1;
    } else {
      i = curField-1;
    }
    boolean found = false;
    for (; i >= 0 ; i--) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (!fld.isProtected()) {
        found = true;
        break;
      }
    }
    if (!found) {
      i = fields.size()-1;
      found = false;
      for (; i >= curField ; i--) {
        ScreenField fld = (ScreenField) fields.get(i);
        if (!fld.isProtected()) {
          found = true;
          break;
        }
      }
      if (found) {
        curField = i;
        curPos = ((ScreenField) fields.get(curField)).getPosition();
      }
    } else {
      curField = i;
      curPos = ((ScreenField) fields.get(curField)).getPosition();
    }
  }

  void fillField(int num, String value) throws ResourceWarning {
    fillField(num, value, "");
  }
  
  /**
   * Writes value into field num after checks. Out-of-range num or no fields is ignored. A
   * protected field throws. A value equal to the stripped current content is skipped. With
   * verifyFieldBeforeFill, the mandatory, full, numeric and sign rules are checked. Justify 4
   * writes left-aligned and 2 right-aligned. The field is then marked modified, which also happens
   * for other justify values even though nothing is written.
   */
  void fillField(int num, String value, String name)  throws ResourceWarning {
    if (_debug_) debugWriter.println("<convert-VS> fillField(" + num + ",\"" + value + "\") begins here</convert-VS>");
    if ((fields == null) || (num < 0) || (num >= fields.size())) {
      if (_debug_) debugWriter.println("<convert-VS> fillField Error: fields=" + fields + " num=" + num + "</convert-VS>");
      return;
    }
    ScreenField fld = (ScreenField) fields.get(num);
    if (fld.isProtected()) {
      throw new ResourceWarning("" + name + " (" + num + ") : Protected field");
    } else {
      // The comparison uses the stripped content, so a value with trailing spaces, such as "AB "
      // against "AB", still counts as a change and is rewritten.
      String v = getFieldContent(num, true);
      if (value.equals(v)) {
        if (_debug_) debugWriter.println("<convert-VS> fillField " + num + ": nothing changed - ignore</convert-VS>");
        return;
      }
      if (verifyFieldBeforeFill) {
        // check mandatory
        if (fld.isMandatory()) {
          if (value.length() == 0) {
            throw new ResourceWarning(num + ": Mandatory field");
          }
        }
        // check full
        if (fld.isFull()) {
          // A full field accepts either an empty value or exactly its length.
          if ((value.length() != 0) && (value.length() != fld.getLength())) {
            throw new ResourceWarning("" + name + " (" + num + ") : Full field");
          }
        }
        if (fld.isNumeric()) {
          if (fld.isSigned()) {
            for (int i = 0; i < value.length(); i++) {
              char c = value.charAt(i);
              // signed numeric : accept characters from ' ' to '?'
              if ((c < 0x20 ) || (c > 0x3f)) {
                // Signed numeric values may only hold characters from ' ' to '?', which covers
                // digits and a few signs.
                throw new ResourceWarning("" + name + " (" + num + ") : Signed numeric field");
              }
            }
          } else {
            for (int i = 0; i < value.length(); i++) {
              char c = value.charAt(i);
              // Unsigned numeric values allow digits, spaces and NUL.
              if (((c < 0x30) || (c > 0x39)) && (c != ' ') && (c != 0)) {
                throw new ResourceWarning("" + name + " (" + num + ") : Numeric field");
              }
            }
          }
        }
        // check signed
        if (fld.isSigned() && (value.length() > 0)) {
          // A signed field's value must begin with '+' or '-'.
          char c = value.charAt(0);
          if ((c != '+') && (c != '-')) {
            throw new ResourceWarning("" + name + " (" + num + ") : Signed field");
          }
        }
      }

      // Left-aligned: characters go in from the field start, wrapping past the grid only with
      // wrapLastField, and the cursor follows the last cell written.
      if (fld.getJustify() == 4) {
        int j = 0;
        String s = null;
        for (; (j < fld.getLength()) && (j < value.length()) ; j++) {
          if ((fld.getPosition()+j) < screenSize) {
            screenData[fld.getPosition()+j] = value.charAt(j);
            screenModified[fld.getPosition()+j] |= 1;
            curPos = fld.getPosition()+j;
          } else if (wrapLastField) {
            screenData[fld.getPosition()+j-screenSize] = value.charAt(j);
            screenModified[fld.getPosition()+j-screenSize] |= 1;
            curPos = fld.getPosition()+j-screenSize;
          }
        }
        // A too-long value throws only after the part that fits is written. For example, length 5
        // with "ABCDEFG" leaves "ABCDE" on screen.
        if (j < value.length()) {
          if (_debug_) debugWriter.println("<convert-VS> fillField : length=" + j + " value.length=" + value.length() + "</convert-VS>");
          s = "";
          if (name != null) {
            s = "(" + name + ") ";
          }
          throw new ResourceWarning(s + "Max length field is " + fld.getLength() + ", got " 
                                    + value.length() + " ('" + value + "')");
        }
        // Pads the rest with ERASE_CHAR and flags only cells whose content actually changes.
        for (;j < fld.getLength(); j++) {
          if ((fld.getPosition()+j) < screenSize) {
            if (screenData[fld.getPosition()+j] != ERASE_CHAR) {
              screenModified[fld.getPosition()+j] |= 1;
              screenData[fld.getPosition()+j] = ERASE_CHAR;
            }
          } else if (wrapLastField) {
            if (screenData[fld.getPosition()+j-screenSize] != ERASE_CHAR) {
              screenModified[fld.getPosition()+j-screenSize] |= 1;
            }
            screenData[fld.getPosition()+j-screenSize] = ERASE_CHAR;
          }
        }
      } else if (fld.getJustify() == 2) {
        // Right-aligned: leading cells are padded so the value ends at the field end. For example,
        // length 6 with "42" puts four blanks and then "4" and "2" in cells 4 and 5. A signed
        // value keeps its sign in the first cell.
        int j = 0;
        if (fld.isSigned() && value.length() > 0) {
          screenData[fld.getPosition()] = value.charAt(0);
          j = 1;
        }
        int jj = (fld.getLength() - value.length());
        for (int i = j ; i < jj; i++) {
          screenModified[fld.getPosition()+j] |= 1;
          screenData[fld.getPosition()+j++] = ERASE_CHAR;
        }
        int i;
        for (i = (fld.isSigned()) ? 1 : 0 ; (i < value.length()) && (j < fld.getLength()); i++) {
          screenData[fld.getPosition()+j] = value.charAt(i);
          screenModified[fld.getPosition()+j] |= 1;
          curPos = fld.getPosition() + j++;
        }
        if (i < value.length()) {
          if (_debug_) debugWriter.println("<convert-VS> fillField : i=" + i + " value.length=" + value.length() + "</convert-VS>");
          throw new ResourceWarning("" + name + " (" + num + ") : Max length is " + fld.getLength() + " (" + value.length() + ")");
        }
      }
      fld.setModify(true);
      if (_debug_) debugWriter.println("<convert-VS>fillField() ends here</convert-VS>");
    }
  }
  
  /**
   * Types text at the cursor. With no fields, the text is appended to unformatedData and sent
   * through putChar. With fields, it fills the current field from the cursor offset and spills
   * into following fields, skipping autoskip ones. A protected field throws. For example, with the
   * cursor at offset 3 of a 5-cell field, "ABCD" puts "AB" in cells 3 and 4 and "CD" at the start
   * of the next field.
   */
  void fillField(String value) throws ResourceWarning {
    if (_debug_) debugWriter.println("<convert-VS> fillField(" + value + ") at L:" + getLine() + " C:" + getCol() + " Field=" + curField + "</convert-VS>");
    if (fields == null) {
      if (unformatedData == null) {
        unformatedData = new StringBuffer(value);
      } else {
        unformatedData.append(value);
      }
      for (int i = 0 ; i < value.length() ; i++) {
        putChar(value.charAt(i));
      }
      return;
    } else {
      // An empty or null value is ignored only when fields exist. The no-field branch above would
      // call value.length() on it first.
      if ((value == null) || (value.length() == 0)) {
        return;
      }
    }   
    int  i = 0, j = 0, k = 0;

    ScreenField fld;
    try {
      fld = (ScreenField) fields.get(curField);
    } catch (IndexOutOfBoundsException ioobe) {
      return;
    }
    // k is the cursor offset within the current field. Only the first field uses it, since later
    // fields restart at offset 0.
    k = curPos-fld.getPosition();
    while (j < value.length()) {
      fld = (ScreenField) fields.get(curField);
      if (fld.isProtected()) {
        throw new ResourceWarning("Protected field (" + curField + ") at pos " + curPos + " (L:" + getLine() + " C:" + getCol() + ")");
      } else {
        for (;k < fld.getLength() && j < value.length(); j++, k++) {
          if (fld.getPosition()+k < screenSize) {
            screenData[fld.getPosition()+k] = value.charAt(j);
            screenModified[fld.getPosition()+k] |= 1;
            // The cursor ends one cell past the last character written. Cells past the grid wrap
            // to the top.
            curPos = fld.getPosition()+k+1;
          } else {
            screenData[fld.getPosition()+k-screenSize] = value.charAt(j);
            screenModified[fld.getPosition()+k-screenSize] |= 1;
            curPos = fld.getPosition()+k-screenSize+1;
          }
        }
        fld.setModify(true);
        // Once a field fills up, the cursor moves to the next field that is not autoskip.
        if (k == fld.getLength()) {
          moveNextField();
          while (fieldIsAutoSkip()) {
            moveNextField();
          }
          k=0;
        }
      }
      i++;
    }
  }
  
  /**
   * Lookups by field index. Out of range or no fields gives null, -1 or 0 instead of throwing.
   */
  ScreenField getField(int num) {
    if ((fields == null) || (num < 0) || (num >= fields.size())) {
      return null;
    }
    return (ScreenField) fields.get(num);
  }

  int getFieldPosition(int num) {
    if ((fields == null) || (num < 0) || (num >= fields.size())) {
      return -1;
    }
    return ((ScreenField) fields.get(num)).getPosition();
  }

  /**
   * Returns the index of the field starting exactly at pos, or -1.
   */
  int getFieldByPos(int pos) {
    if (fields == null) return -1;
    for (int i=0, j=fields.size(); i < j ; i++) {
      if (pos == ((ScreenField) fields.get(i)).getPosition()) {
        return i;
      }
    }
    return -1;
  }
  
  int getFieldLength(int num) {
    if ((fields == null) || (num < 0) || (num >= fields.size())) {
      return 0;
    }
    return ((ScreenField) fields.get(num)).getLength();
  }
  
  /**
   * These three predicates catch any exception, a null list or a bad index alike, and return
   * false.
   */
  boolean isTransmitable(int num) {
    try {
      return ((ScreenField) fields.get(num)).isTransmitable();
    } catch (Exception e) {
      return false;
    }
  }

  boolean isProtected(int num) {
    try {
      return ((ScreenField) fields.get(num)).isProtected();
    } catch (Exception e) {
      return false;
    }
  }
  
  boolean isModified(int num) {
    try {
      return ((ScreenField) fields.get(num)).isModified();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the whole field length when the field is marked modified and holds at least one
   * non-NUL cell. Otherwise it returns 0.
   */
  int getModifiedFieldSize(int num) {
    if ((fields == null) || (num < 0) || (num >= fields.size())) {
      return 0;
    }
    ScreenField fld = (ScreenField) fields.get(num);
    if (!fld.isModified()) return 0;
    boolean found = false;
    for (int i = 0 ; i < fld.getLength() ; i++) {
      if (screenData[fld.getPosition()+i] != 0) {
        found = true;
        break;
      }
    }
    if (found) {
      return fld.getLength();
    } else {
      return 0;
    }
  }

  /**
   * True only for a modified field that holds at least one non-NUL cell.
   */
  boolean isModifiedFieldNotNull(int num) {
    if ((fields == null) || (num < 0) || (num >= fields.size())) {
      return false;
    }
    ScreenField fld = (ScreenField) fields.get(num);
    if (fld.isModified()) {
      for (int i = 0 ; i < fld.getLength() ; i++) {
        if (screenData[fld.getPosition()+i] != 0) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns the unstripped content of a modified field, or null when the field is unmodified or
   * out of range.
   */
  String getModifiedField(int num) {
    if ((fields == null) || (num < 0) || (num >= fields.size())) {
      return null;
    }
    if (((ScreenField) fields.get(num)).isModified()) {
      return getFieldContent(num, false);
    }
    return null;
  }
  
  /**
   * Reads field num. With strip, trailing spaces and NULs are dropped. For example, a field at 10
   * of length 5 holding "AB   " gives "AB", and an all-blank field gives "". A field that reaches
   * the end of the grid is read on, wrapping back to cell 0, and there NUL always becomes a space.
   */
  String getFieldContent(int num, boolean strip) {
    int i = 0;
    if ((fields == null) || (num < 0) || (num >= fields.size())) {
      return null;
    }
    ScreenField fld = (ScreenField) fields.get(num);
    // get whole field
    if (fld.getPosition()+fld.getLength() < screenSize) {
      if (strip) {
        // Walks back from the last cell to the last one that is neither space nor NUL, stopping
        // one before the start if the whole field is blank.
        for (i = fld.getPosition()+fld.getLength()-1 ; 
             !((i < fld.getPosition()) || ((screenData[i] != ' ') && (screenData[i] != 0))) ; 
             i--);
        i -= fld.getPosition();
      }  else {
        i = fld.getLength()-1;
      }
      String tmp = new String(screenData, fld.getPosition(), ++i);
      if (isZeroInit) {
        return tmp.replace('\0', ' ');
      } else {
        return tmp;
      }
    } else {
      char[] tmp = new char[fld.getLength()];
      for (int k = 0, l=0 ; k < fld.getLength() ;  k++) {
        if (fld.getPosition()+k < screenSize) {
          if (screenData[fld.getPosition()+k] == 0) {
            tmp[k] = ' ';
          } else {
            tmp[k] = screenData[fld.getPosition()+k];
          }
        } else {
          if (screenData[l] == 0) {
            tmp[k] = ' ';
            l++;
          } else {
            tmp[k] = screenData[l++];
          }
        }
      }
      if (strip) {
        for (i = fld.getLength()-1; i >= 0 && (tmp[i] == ' '); i--);
      }  else {
        i = fld.getLength()-1;
      }
      return new String(tmp, 0, ++i);
    }
  }
  
  /**
   * Reads length cells from pos with no stripping. Past the grid it continues at cell 0 and shows
   * NUL as a space.
   */
  String getFieldContent(int pos, int length) {
    if (pos + length < screenSize) {
      String tmp = new String(screenData, pos, length);
      if (isZeroInit) {
        return tmp.replace('\0', ' ');
      } else {
        return tmp;
      }
    } else {
      char[] tmp = new char[length];
      for (int k = 0, l=0 ; k < length ;  k++) {
        if (pos+k < screenSize) {
          if (screenData[pos+k] == 0) {
            tmp[k] = ' ';
          } else {
            tmp[k] = screenData[pos+k];
          }
        } else {
          if (screenData[l] == 0) {
            tmp[k] = ' ';
            l++;
          } else {
            tmp[k] = screenData[l++];
          }
        }
      }
      return new String(tmp, 0, length);
    }
  }
  
  /**
   * Drops the list entirely, so later field calls take their no-field paths and curField restarts
   * at 0.
   */
  void deleteAllFields()  {
    if (fields != null) { fields.clear(); fields = null; curField = 0; }
  }

  int getFirstUnprotectedField() {
    if (_debug_) debugWriter.println("<convert-VS> getFirstUnprotectedField </convert-VS>");
    if (fields == null) return -1;
    for (int i = 0, j = fields.size() ; i < j ; i++) {
      if (!((ScreenField) fields.get(i)).isProtected()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Searches only forward from start+1 and returns -1 instead of wrapping.
   */
  int getNextUnprotectedField(int start) {
    if (_debug_) debugWriter.println("<convert-VS> getNextUnprotectedField </convert-VS>");
    if (fields == null) return -1;
    for (int i = start+1, j = fields.size() ; i < j ; i++) {
      if (!((ScreenField) fields.get(i)).isProtected()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Length of the transmitable field starting exactly at pos, or 0 when there is none.
   */
  private int getTransmitableFieldLength(int pos) {  
    if (fields == null) return 0;
    for (int i = 0, j = fields.size() ; i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if ((fld.getPosition() == pos) && fld.isTransmitable()) {
        return fld.getLength();
      }
    }
    return 0;
  }

  /**
   * Clears the transmitable mark on every field starting at or after cursor, and clears the sign
   * bit on its start cell so video extraction no longer treats it as transmitable.
   */
  void changeToNotTransmitable(int cursor) {
    if (_debug_) debugWriter.println("<convert-VS>changeToNotTransmitable(" + cursor + ")</convert-VS>");
    if (fields == null) return;
    for (int i = 0, j = fields.size() ; i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if ((fld.getPosition() >= cursor) && fld.isTransmitable()) {
        fld.setTransmitable(false);
        screenAttributes[fld.getPosition()] &= 0x7fff;
      }
    }
  }
  
  /**
   * Type of the field starting exactly at pos, or 0 when there is none.
   */
  private int getFieldType(int pos) { 
    if (fields == null) return 0;
    for (int i = 0, j = fields.size() ; i < j ; i++) {
      ScreenField fld = (ScreenField) fields.get(i);
      if (fld.getPosition() == pos) {
        return fld.getType();
      }
    }
    return 0;
  } 

  /**
   * Fills rec from the screen according to its kind. A terminal record named "zenvizoScreen" gets
   * the grid as one string, and one named "zenvizoLines" gets one string per line. A record that
   * already has metadata gets each entry refreshed from its stored position and length. Otherwise
   * it gets one entry per field, or the trimmed screen when there are no fields. A printer record
   * gets screen lines. Any other type is only traced.
   */
  public void extract(IndexedRecord rec) {
    if (_debug_) {
      debugWriter.print("<convert-VS> extract begins here (res is ");
      if (rec != null) {
        debugWriter.print(rec.getClass().getName());
      } else {
        debugWriter.print("NULL");
      }
      debugWriter.println(") </convert-VS>");
    }

    /* === TerminalIndexedRecord === */
    if (rec instanceof TerminalIndexedRecord) {
      TerminalIndexedRecord sir = (TerminalIndexedRecord) rec;
      TerminalMetaData      smd = (TerminalMetaData) sir.getMetaData();

      if ((DelegateCon.getRecordRealName(rec) != null) && 
          DelegateCon.getRecordRealName(rec).equals("zenvizoScreen")) {
        sir.clear();
        // The grid without the status line, described by one field named "screen" covering all of
        // it.
        int    i = screenSize;
        if (isZeroInit) {
          sir.add(new String(getWholeScreen(), 0, i).replace('\0', ' ')); 
        } else {
          sir.add(new String(getWholeScreen(), 0, i)); 
        }
        smd.setCursorPosition(curPos);
        smd.setLines(hasStatusLine ? nbLines + 1 : nbLines);
        smd.setColumns(nbCols);
        smd.setMode((fields != null) ? 1 : 0);
        ScreenField sf = new ScreenField(0, 8192, i);
        sf.setName("screen");
        smd.addField(sf);
      
      } else if ((DelegateCon.getRecordRealName(rec) != null) && 
          DelegateCon.getRecordRealName(rec).equals("zenvizoLines")) {
        sir.clear();
        for (int j = 0 ; j < nbLines ; j++) {
          StringBuffer sb = new StringBuffer();
          for (int i = 0 ; i < nbCols ; i++) {
            if (screenData[j*nbCols+i] == 0) {
              // NUL cells show as '·' here so blank-by-erase can be told from real spaces. Each
              // line gets a field named by its index.
              sb.append('·');
            } else {
              sb.append(screenData[j*nbCols+i]);
            }
          }
          sir.add(sb.toString());
          ScreenField sf = new ScreenField(j*nbCols, 8192, nbCols);
          sf.setName("line." + j);
          smd.addField(sf);
        }
        if (hasStatusLine) {
          StringBuffer sb = new StringBuffer();
          for (int i = 0 ; i < nbStatusCols ; i++) {
            sb.append((slData[i] == '\0') ? '·' : slData[i]);
          }
          sir.add(sb.toString());
        }
        smd.setCursorPosition(curPos);
        smd.setLines(hasStatusLine ? nbLines + 1 : nbLines);
        smd.setColumns(nbCols);
        smd.setMode((fields != null) ? 1 : 0);
      } else if (!sir.isEmpty() && sir.hasMetaData()) { 
        // Refreshes at most as many entries as both the record and its metadata hold.
        for (int i = 0, j = sir.size() ; (i < j) && (i < smd.size()) ; i++) {
          sir.set(i, getFieldContent(smd.getPosition(i), smd.getLength(i)));
        }
      } else if (fields != null) {
        String str = null;
        sir.clear();
        for (int i = 0, j = fields.size() ; i < j ; i++) {
          // Unprotected fields come back stripped and protected ones whole, with the raw status
          // line appended last.
          if (!((ScreenField) fields.get(i)).isProtected()) {
            str = getFieldContent(i, true);
          } else {
            str = getFieldContent(i, false);
          }
          sir.add(str);
        }
        if (hasStatusLine) {
          if (isZeroInit) {
            sir.add(new String(slData).replace('\0', ' '));
          } else {
            sir.add(new String(slData));
          }
        }
      } else {
        // The screen only up to its last non-blank cell, followed by the status line.
        int    i = strippedScreenSize();
        sir.clear();
        if (isZeroInit) {
          sir.add(new String(getWholeScreen(), 0, i).replace('\0', ' ')); 
        } else {
          sir.add(new String(getWholeScreen(), 0, i)); 
        }
        if (hasStatusLine) {
          if (isZeroInit) {
            sir.add(new String(slData).replace('\0', ' '));
          } else {
            sir.add(new String(slData));
          }
        }        
      } 

    /* === PrinterIndexedRecord === */
    } else if (rec instanceof PrinterIndexedRecord) {
      PrinterIndexedRecord pir = (PrinterIndexedRecord) rec;
      pir.clear();
      // Emits nbLines rows, or forceLineNumber rows when it is set, which extract does not reset.
      // After end of job, one call emits no rows.
      int lin = nbLines;
      if (forceLineNumber != 0) {
        lin = forceLineNumber;
      }
      if (endOfJob) {
        lin = 0;
        endOfJob = false;
      }
      for (int i = 0 ; i < lin ; i++) {
        String s = new String(screenData, nbCols*i, nbCols);
        if (isZeroInit) {
          s = s.replace('\0', ' ');
        }
        s = trimRight(s);
        pir.add(s);
      }
      if (_debug_) debugWriter.println("<convert-VS>extract: " + lin + " lines added - hasPrintSomething=" + hasPrintSomething + "</convert-VS>");
      // A pending print marks this record as end of job, once.
      if (hasPrintSomething) {
        pir.setEndOfJob(true);
        hasPrintSomething = false;
      }
    } else {
      if (_debug_) {
        debugWriter.print("<convert-VS>");
        if (rec == null) {
          debugWriter.print("rec null");
        } else {
          debugWriter.print(rec.getClass().getName());
        }
        debugWriter.println(" not supported</convert-VS>");
      }
    }
    if (_debug_) debugWriter.println("<convert-VS> extract ends here</convert-VS>");
  }


  /**
   * Prepares attributes for video segmentation. Every line start except the first gets 0x4000.
   * Then each 0x4000 cell met after a 0x2000 cell with a non-zero low attribute (bits 0x1ff)
   * becomes a segment start itself, with those low bits cleared. This splits a highlighted run at
   * line starts and at marked spaces.
   */
  void finalizeVideoAttribute() {
    // mark the beginning of each line as an attribute change
    for (int i = 1 ; i < nbLines ; i++) {
      screenAttributes[i*nbCols] |= 0x4000;
    }

    int attr = 0;
    for (int i = 0 ; i < screenSize ; i++) {
      if ((screenAttributes[i]&0x2000) == 0x2000) {
        attr = screenAttributes[i]&0x1ff;
      }
      if (((screenAttributes[i]&0x4000) == 0x4000) && (attr != 0)) {
        screenAttributes[i] |= 0x2000;
        screenAttributes[i] &= ~0x1ff;
      }
    }
  }
  
  /**
   * Builds a record of video segments with matching metadata when the record is empty or has no
   * positioned fields. attrByAddress screens split on change markers and transmitable fields, and
   * others split on runs of equal attribute and color. Each strategy counts segments first and
   * fills second, so the two must agree. Records that already have metadata go to extract.
   * Exceptions are printed and swallowed.
   */
  public void videoExtract(IndexedRecord rec) {
    int num = 0;

    try {
      long t = System.currentTimeMillis();

      if (_debug_) {
        debugWriter.print("<convert-VS> videoExtract begins here (res is ");
        if (rec != null) {
          debugWriter.print(rec.getClass().getName());
        } else {
          debugWriter.print("NULL");
        }
        debugWriter.println(") attrByAddress=" + attrByAddress + " </convert-VS>");
      }

      if (rec instanceof TerminalIndexedRecord) {
        TerminalIndexedRecord sir = (TerminalIndexedRecord) rec;
        TerminalMetaData      smd = (sir.hasMetaData()) ? (TerminalMetaData) sir.getMetaData() : null;

        // A first position of -1 in the metadata means it has no real field layout, so the record
        // is rebuilt from the screen.
        if (sir.isEmpty() == true || smd == null || smd.size() == 0 || smd.getPosition(0) == -1) {
          // determine whether we have to use sgr or attr
          if (attrByAddress) {
            num = sgrFieldNumber();
          } else {
            num = attrFieldNumber();
          }

          if (_debug_) debugWriter.println("VIDEO-EXTRACT : FieldNumber=" + num);
          // set metaData
          TerminalMetaData md = new TerminalMetaData();

          if (forceLineNumber != 0) {
            md.setLines(forceLineNumber);
            forceLineNumber = 0;
          } else if (hasStatusLine) {
            md.setLines(nbLines + 1);
          } else {
            md.setLines(nbLines);
          }
          md.setColumns(nbCols);
          md.setMode((fields != null) ? 1 : 0);

          // On terminal type 5 with no fields and isBlank set, the screen is reported as
          // formatted, to match the extra field that setSgrFields adds.
          if (virtualTerminalNumber == 5) {
            if (fields == null) {
              if (isBlank) {
                md.setMode(1);
              }
            }
          }

          if (virtualTerminalNumber == 3) {
            int i = screenSize - 1;
            while ((i > curPos) && ((screenData[i] == ' ') || (screenData[i] == 0))) {
              i--;
            }
            int col = i % nbCols;
            if (col == rightSoftMargin) {
              i++;
            }
            md.setCursorPosition(curPos);
          } else {
            md.setCursorPosition(curPos);
          }

          ScreenField[] fld;
          if (attrByAddress) {
            fld = setSgrFields(num, sir);
          } else {
            fld = setAttrFields(num, sir);
          }

          // ajoute le status line si necessaire
          if (hasStatusLine) {
            if (isZeroInit) {
              sir.add(trimRight(new String(slData).replace('\0', ' ')));
            } else {
              sir.add(trimRight(new String(slData)));
            }
            // The last slot, which both counting methods reserve, describes the status line as
            // field "SL".
            fld[num - 1] = new ScreenField(screenSize, 8192, 0);
            fld[num - 1].setLength(nbStatusCols);
            fld[num - 1].setName("SL");
            if (_debug_) debugWriter.println(new StringBuilder().append("\tcreateSgrField SL(").append(screenSize).append(",").append(8192).append(",").append(nbStatusCols).append(",").append(0).append(",").append(num - 1).append(") [").append(trimRight(new String(slData).replace('\0', ' '))).append("]").toString());
          }
          md.setField(fld);
          DelegateCon.setMetaData(sir, md);
        } else {
          extract(rec);
          return;
        }
      
      } else {
        extract(rec);
      }

      if (_debug_) debugWriter.println("<convert-VS> videoExtract ends here in " + (System.currentTimeMillis() - t) + " ms</convert-VS>");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Counts the segments setSgrFields will produce and has to follow its walk step for step. A
   * transmitable start counts one, skips the field's length (at least 1) and forces the next cell
   * to open a segment. A 0x2000 cell, or a forced start, counts one and skips the run of cells
   * with equal attribute and color. One more is added for the segment still open at the end, one
   * for the type 5 blank field and one for the status line.
   */
  private int sgrFieldNumber() {
    int num  = 0;
    int kk, k;
    int i = 1;
    boolean forceNewField = false;
    while (i < screenSize) {
      // If the actual position is a transmitable field
      if ((screenAttributes[i] & ~0x7fff) == -32768) {
        // New Field
        num++;
        // Skip Transmitable field length
        k = getTransmitableFieldLength(i);
        if (k == 0) {
          k++;
          if (_debug_) debugWriter.println("<convert-VS>sgrFieldNumber: field in pos " + i + " has 0 length size !!!</convert-VS>");
        }
        i += k;
        forceNewField = true;

      } else if (((screenAttributes[i]&0x2000) != 0x2000) &&
                (!forceNewField)) {
        i++;
      } else {
        num++;
        kk = screenSize-i; 
        for (k =  1; (k < kk) && ((screenAttributes[i] == screenAttributes[i+k])) &&
                                 (screenColor[i] == screenColor[i+k]); k++);
        i+=k;
        forceNewField = false;
      }
    }
    num++;
    if (virtualTerminalNumber == 5) {
      if (fields == null) {
        if (isBlank) {
          num ++;
        }
      }
    }
    if (hasStatusLine) num++;
    return num;
  }




  /**
   * Splits the grid into segments as sgrFieldNumber counts them. Each time a new segment starts,
   * the previous one [pos, i) is added to sir as right-trimmed text and described by a ScreenField
   * at the same index. A segment that starts at a transmitable field takes that field's type, and
   * a plain segment takes type 8192.
   */
  private ScreenField[] setSgrFields(int num, TerminalIndexedRecord sir) {
    ScreenField[] fld = new ScreenField[num];
    int attr, couleur, kk, pos, k;
    int i = 0;
    boolean forceNewField = false;
    // The first segment opens at cell 0. Its type comes from the field list if cell 0 carries the
    // field-start bit.
    attr = screenAttributes[pos = i++];
    couleur = screenColor[pos];
    int type = 0;
    if ((attr & 0x400) == 0x400) {
      type = getFieldType(pos);
    } else {
      type = 8192;
    }
    String str;
    int j = 0;
    while (i < screenSize) {
      // If the actual position is a transmitable field
      if ((screenAttributes[i] & ~0x7fff) == -32768) {
        // Extract last field
        if (isZeroInit) {
          str = trimRight(new String(screenData, pos, i-pos).replace('\0', ' '));
        } else {
          str = trimRight(new String(screenData, pos, i-pos));
        }
        sir.add(str);  
        fld[j] = createSgrField(pos, type, i-pos, attr, couleur, j, str); 
        j++;
        pos = i;
        type = getFieldType(pos);
        attr = screenAttributes[pos];
        couleur = screenColor[pos];
        // Skip transmitable field length
        k = getTransmitableFieldLength(i);
        if (k == 0) k++;
        i += k;
        forceNewField = true;
      } else if (((screenAttributes[i]&0x2000) != 0x2000) &&
                (!forceNewField)) {
        i++;
      } else {
        // Extract last field
        if (isZeroInit) {
          str = trimRight(new String(screenData, pos, i-pos).replace('\0', ' '));
        } else {
          str = trimRight(new String(screenData, pos, i-pos));
        }
        sir.add(str);  
        fld[j] = createSgrField(pos, type, i-pos, attr, couleur, j, str); 
        j++;
        pos = i;
        type = 8192;
        attr = screenAttributes[pos];
        couleur = screenColor[pos];
        kk = screenSize-i; 
        for (k =  1; (k < kk) && (screenAttributes[i] == screenAttributes[i+k]) &&
                                 (screenColor[i] == screenColor[i+k]); k++);
        i += k;
        forceNewField = false;
      }
    }
    if (isZeroInit) {
      str = trimRight(new String(screenData, pos, i-pos).replace('\0', ' '));
    } else {
      str = trimRight(new String(screenData, pos, i-pos));
    }
    sir.add(str);  
    fld[j] = createSgrField(pos, type, i-pos, screenAttributes[pos], screenColor[pos], j, str); 
    j++;
    // add a field of type 256 after the last non blank character
    if (virtualTerminalNumber == 5) {
      if (fields == null) {
        if (isBlank) {
          pos = screenSize-1;
          i = pos;
          while ((i > 0) && ((screenData[i] == ' ') || (screenData[i] == 0))) {
            i--;
          }
          // +1 car la dernière boucle décrémente (inclusion du dernier char trouvé)
          pos = i+1;
          fld[j-1].setLength(pos-fld[j-1].getPosition());
          int  l = nbCols - (pos%nbCols);
          sir.add("");  
          fld[j] = createSgrField(pos, 256, l, 32, 0, j, "");
          j++;
        }
      }
    }
    return fld;
  }  

  /**
   * Counts runs of cells with equal attribute and color across the grid, plus one slot for the
   * status line. For example, attributes AAABBBBAAA give two changes plus one, which is three
   * runs.
   */
  private int attrFieldNumber() {
    int num = 0;
    int attr = screenAttributes[0];
    int couleur = screenColor[0];

    for (int i = 1 ; i < screenSize ; i++) {
      if ((attr != screenAttributes[i]) || (couleur != screenColor[i])) {
        num++;
        attr = screenAttributes[i];
        couleur = screenColor[i];
      }   
    }
    num++;
    // si statuline alors ajout d'un champ
    if (hasStatusLine) {
      num++;
    }
    return num;
  }

  /**
   * Emits one right-trimmed string and one type-8192 field per run counted by attrFieldNumber. The
   * status slot is left for videoExtract to fill.
   */
  private ScreenField[] setAttrFields(int num, TerminalIndexedRecord sir) {
    ScreenField[] fld = new ScreenField[num];
    int attr = screenAttributes[0];
    int couleur = screenColor[0];
    int pos  = 0;
    int type = 8192;
    int i = 1;
    int j = 0;
    for (; i < screenSize ; i++) {
      if ((attr != screenAttributes[i]) || (couleur != screenColor[i])) {
        if (isZeroInit) {
          sir.add(trimRight(new String(screenData, pos, i-pos).replace('\0', ' ')));
        } else {
          sir.add(trimRight(new String(screenData, pos, i-pos)));
        }
        fld[j] = createSgrField(pos, type, i-pos, attr, couleur, j, null); 
        j++;
        pos = i;
        attr = screenAttributes[i];
        couleur = screenColor[i];
      }
    }
    if (isZeroInit) {
      sir.add(trimRight(new String(screenData, pos, i-pos).replace('\0', ' ')));
    } else {
      sir.add(trimRight(new String(screenData, pos, i-pos)));
    }
    fld[j] = createSgrField(pos, type, i-pos, attr, couleur, j, null); 
    return fld;
  }

  /**
   * Removes the 0x2000 and 0x400 marker bits from the video value, and 0x200 too unless processAcs
   * is 2. The field is named P or U plus its one-based index, depending on type bit 0x2000 (8192).
   * Access is 1, plus 2 when the field counts as unprotected and transmitable.
   */
  private ScreenField createSgrField(int pos, int type, int length, int attr, int couleur, int num, String str) {
    attr &= ~0x2000;
    attr &= ~0x400;
    if (processAcs != 2){
      attr &= ~0x200;
    }
    if (_debug_) {
      debugWriter.print("\tcreateSgrField(" + pos + "," + type + "," + length + "," + attr + "," + couleur + "," + num + ")");
      if (str != null) {
        debugWriter.print(" [" + str + "]");
      }
      debugWriter.println();
    }
    ScreenField fld = new ScreenField(pos, type, length);
    if ((type & 0x2000) == 0x2000) {
      fld.setName("P"+(num+1));
    } else {
      fld.setName("U"+(num+1));
    }
    fld.setVideo(attr);
    fld.setColor(couleur);
    int access = 1;
    if (!fld.isProtected() && fld.isTransmitable()) {
      access|=2;
    }
    fld.setAccess(access);
    return fld;
  }

  /**
   * Fills md, or a new one, with geometry, mode and cursor, and consumes any forceLineNumber. With
   * fields it lists copies of them, naming unnamed ones P or U plus their one-based index, then an
   * "SL" status field. Without fields it lists one "P1" field up to the last non-blank cell.
   */
  public TerminalMetaData getMetaData(TerminalMetaData md) {
    if (_debug_) debugWriter.println("<convert-VS>" + " getMetaData begins here</convert-VS>");
    if (md == null) {
      md = new TerminalMetaData();
    }
    if (forceLineNumber != 0) {
      md.setLines(forceLineNumber);
      forceLineNumber = 0;
    } else if (hasStatusLine) {
      md.setLines(nbLines + 1);
    } else {
      md.setLines(nbLines);
    }
    md.setColumns(nbCols);
    md.setMode((fields != null) ? 1 : 0);
    md.setCursorPosition(curPos);
    if (fields != null) {
      ScreenField[] fld;
      int   sz = (hasStatusLine) ? fields.size()+1 : fields.size();
      fld = new ScreenField[sz];
      int i = 0;
      for (i = 0; i < fields.size(); i++) {
        fld[i] = new ScreenField((ScreenField) fields.get(i));
        if (fld[i].getName() == null) {
          StringBuffer sb;
          if (fld[i].isProtected()) {
            sb = new StringBuffer("P");
          } else {
            sb = new StringBuffer("U");
          }
          sb.append(i+1);
          fld[i].setName(sb.toString());
          fld[i].setName(fld[i].isProtected() ? "P"+(i+1) : "U"+(i+1));
        }
      }
      // ajout du soft status line si necessaire
      if (hasStatusLine) {
        fld[i] = new ScreenField(screenSize, 8192, 0);
        fld[i].setLength(nbStatusCols);
        fld[i].setName("SL");
        fld[i].setColor(defaultColor);
      }
      md.setField(fld);
    } else {
      ScreenField[] fld;
      fld = new ScreenField[hasStatusLine ? 2 :  1];
      fld[0] = new ScreenField(0, 8192, 0);
      fld[0].setLength(strippedScreenSize());
      fld[0].setName("P1");
      fld[0].setColor(defaultColor);
      if (hasStatusLine) {
        fld[1] = new ScreenField(screenSize, 8192, 0);
        fld[1].setLength(nbStatusCols);
        fld[1].setName("SL");
        fld[1].setColor(defaultColor);
      }
      md.setField(fld);
    }
    if (_debug_) debugWriter.println("<convert-VS>" + " getMetaData ends here</convert-VS>");
    return md;
  }

  /**
   * Sets only line count, columns, mode and cursor, with no field list. Like getMetaData it
   * consumes forceLineNumber.
   */
  public TerminalMetaData getVideoMetaData(TerminalMetaData md) {
    if (_debug_) debugWriter.println("<convert-VS>" + " getVideoMetaData begins here</convert-VS>");
    if (md == null) {
      md = new TerminalMetaData();
    }
    if (forceLineNumber != 0) {
      md.setLines(forceLineNumber);
      forceLineNumber = 0;
    } else if (hasStatusLine) {
      md.setLines(nbLines + 1);
    } else {
      md.setLines(nbLines);
    }
    md.setColumns(nbCols);
    md.setMode((fields != null) ? 1 : 0);
    md.setCursorPosition(curPos);
    if (_debug_) debugWriter.println("<convert-VS>" + " getVideoMetaData ends here</convert-VS>");
    return md;
  }
  
  /**
   * Index of the lowest set bit among bits 0 to 14, or -1 if none is set. For example, 0x28 gives
   * 3.
   */
  int wichBit(int x) {
    for (int i = 0 ; i < 15 ; i++) {
      if ((x & (1 << i)) != 0) return i;
    }
    return -1;
  }
  
  /**
   * Number of cells up to and including the last one that is neither space nor NUL. A blank screen
   * gives 0.
   */
  int strippedScreenSize() {
    int i;
    for (i = screenSize-1 ; (i >= 0) && !((screenData[i] != ' ') && (screenData[i] != '\0')) ; i--);
    i++;
    return i;
  }
  
  public int getFieldsNumber() {
    return (fields == null) ? 0 : fields.size();
  }
  
  /**
   * Strips trailing spaces only, so NUL characters at the end are kept.
   */
  String trimRight(String str) {
    if (str == null) {
      return null;
    }
    int i;
    for (i = str.length()-1 ; (i >= 0) && (str.charAt(i) == ' ') ; i--);
    i++;
    return str.substring(0, i);
  }

  /**
   * Parses a comma list of decimal codes or "min-max" ranges and marks them not displayable. For
   * example, "0-31,127" clears 0 to 31 and 127. A bad token or a value outside 0..255 is printed
   * and skipped, though a range that overflows keeps the part already applied.
   */
  void fillCanBeDisplay(String s) {

    if (s == null) return;
    int i;
    StringParser tk = new StringParser(s, ",");
    while (tk.hasMoreTokens()) {
      String str = tk.nextToken();
      try {
        int pos;
        if ((pos = str.indexOf('-')) > 0) {
          int min = Integer.parseInt(str.substring(0, pos));
          int max = Integer.parseInt(str.substring(pos+1));
          for (i = min ; i <= max ; i++) {
            canBeDisplay[i] = false;
          }
        } else {
          int max = Integer.parseInt(str);
          canBeDisplay[max] = false;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * ch must be within 0..255, the size of the table.
   */
  boolean isPrintable(int ch) {
    return canBeDisplay[ch];
  }

  public void printScreen() {
    printScreen(1);
  }

  public void printScreen(int level) {
    printScreen(level, true);
  }

  /**
   * Appends a readable dump to sb. It shows a header with the cursor's 1-based line and column, a
   * column ruler, the cursor cell as '¶' and NUL cells as '·', then the status line.
   */
  public void printScreen(StringBuffer sb) {
    String line = "1----^----10---^----20---^----30---^----40---^----50---^----60---^----70---^----";
    String nl = System.getProperty("line.separator");

    int numFields = (fields == null) ? 0 : fields.size();
    sb.append("\t").append("########## SCREEN: Cursor at pos ");
    sb.append(curPos).append(" (L=");
    sb.append(getLine()+1).append(" C=");
    sb.append(getCol()+1).append(") ##########").append(nl);
    sb.append(line).append(nl);
    for (int j = 0 ; j < nbLines ; j++) {
      for (int i = 0 ; i < nbCols ; i++) {
        if (j*nbCols+i == curPos) {
          sb.append("¶");
        } else {
          if (screenData[j*nbCols+i] == '\0') {
            sb.append('·');
          } else {
            sb.append(screenData[j*nbCols+i]);
          }
        }
      }
      sb.append(nl);
    }
    if (hasStatusLine) {
      for (int i = 0 ; i < nbStatusCols ; i++) {
        sb.append((slData[i] == '\0') ? '·' : slData[i]);
      }
      sb.append(nl);
    }
  }
  
  /**
   * Writes debug sections chosen by bits of level: 0x80 the text grid, 0x800 an attribute map,
   * 0x200 the modified cells and recent strings, 0x100 the field list, 0x400 the printer buffer.
   * Level 1, which printScreen() uses, selects none of them. Exceptions are printed only when
   * verbose.
   */
  public void printScreen(int level, boolean verbose) {
    String line = "1----^----10---^----20---^----30---^----40---^----50---^----60---^----70---^----";
    if (verbose) debugWriter.println("<convert-VS> printScreen(" + level + ")");
    try {
      if ((level & 0x80) == 0x80) {
        int numFields = (fields == null) ? 0 : fields.size();
        debugWriter.println("##### Curs=" + curPos + " (L=" + getLine() + " C=" + getCol() + ")" +
                            " Mode=" + debugModeString[screenMode] + 
                            " [" + topScroll + "," + bottomScroll + "," + leftSoftMargin + "," + rightSoftMargin + "]" +
                            " field=" + curField + "/" + numFields + " #############");
        debugWriter.println(line);
        for (int j = 0 ; j < nbLines ; j++) {
          for (int i = 0 ; i < nbCols ; i++) {
            if (j*nbCols+i == curPos) {
              debugWriter.print("¶");
            } else {
              if (screenData[j*nbCols+i] == '\0') {
                debugWriter.print('·');
              } else {
                debugWriter.print(screenData[j*nbCols+i]);
              }
            }
          }
          debugWriter.println("");
        }
        debugWriter.println(line);
        if (hasStatusLine) {
          for (int i = 0 ; i < nbStatusCols ; i++) {
            debugWriter.print((slData[i] == '\0') ? '·' : slData[i]);
          }
          debugWriter.println();
        }
      }
      if ((level & 0x800) == 0x800) {
        debugWriter.println("Video Screen (attrByAddress=" + attrByAddress + ") ============================================");
        debugWriter.println(line);
        for (int j = 0 ; j < nbLines ; j++) {
          for (int i = 0 ; i < nbCols ; i++) {
            int x = screenAttributes[j*nbCols+i];
            // Map legend: field-start cells print 'F' for transmitable, digits for ACS, reverse,
            // underline, dim or line-start marks, and 'f' otherwise. Change-point cells use
            // lowercase letters, and other cells use uppercase letters or '.'.
            if ((x&0x400) == 0x400) {
              if ((x&~0x7fff) == -32768) {
                debugWriter.print('F');
              } else if ((x&0x200) == 0x200) {
                debugWriter.print('0');
              } else if ((x&2) == 2) {
                debugWriter.print('1');
              } else if ((x&4) == 4) {
                debugWriter.print('2');
              } else if ((x&8) == 8) {
                debugWriter.print('3');
              } else if ((x&0x4000) == 0x4000) {
                debugWriter.print('4');
              } else {
                debugWriter.print('f');
              }
            } else if ((x&0x2000) == 0x2000) {
              if ((x&0x200) == 0x200) {
                debugWriter.print('g');
              } else if ((x&2) == 2) {
                debugWriter.print('r');
              } else if ((x&4) == 4) {
                debugWriter.print('u');
              } else if ((x&8) == 8) {
                debugWriter.print('d');
              } else if ((x&0x4000) == 0x4000) {
                debugWriter.print(' ');
              } else {
                debugWriter.print('S');
              }
            } else {
              if ((x&0x4000) == 0x4000) {
                debugWriter.print(' ');
              } else if ((x&0x200) == 0x200) {
                debugWriter.print('G');
              } else if ((x&2) == 2) {
                debugWriter.print('R');
              } else if ((x&4) == 4) {
                debugWriter.print('U');
              } else if ((x&0x20) == 0x20) {
                debugWriter.print('I');
              } else {
                debugWriter.print('.');
              }
            }
          }
          debugWriter.println("");
        }
        debugWriter.println(line);
      }
      if ((level & 0x200) == 0x200) {
        boolean ch = false;
        debugWriter.println("Screen Modified ================================================================");
        for (int j = 0 ; j < nbLines ; j++) {
          for (int i = 0 ; i < nbCols ; i++) {
            if ((screenModified[j*nbCols+i] & 1) != 0) {
              ch = true;
            } else {
              ch = false;
            }
            char c = screenData[j*nbCols+i];
            if (c == ' ') c = '+'; /* space shown as '+', to differentiate blank field */
            debugWriter.print(ch ? c : ' ');
          }
          debugWriter.println();
        }
        if (lastFields.size() > 0) {
          debugWriter.println("Last received String ===========================================================");
          for (int ii = lastFields.size()-1 ; ii >= 0 ; ii--) {
            Object[] o = (Object[]) lastFields.get(ii);
            // Entries store the position as an Integer, unboxed here for the line and column
            // split.
            int jj = (Integer) o[0];
            debugWriter.println("\tPos=" + Formatter.printf(jj, "%04d") + " (L=" + 
                                (jj/nbCols) + " C=" + (jj%nbCols) + ") [" + o[1] + "]");
          }
        }
      }
      if ((level & 0x100) == 0x100) {
        debugWriter.println("Fields (" + (fields != null ? fields.size() : 0) + ") (L:C Pos Length Acces Type Protected Transmitable Autoskip) ====");
        if (fields != null) {
          for (int i = 0 ; i < fields.size() ; i++) {
            if (i < 10) debugWriter.print(" ");
            debugWriter.println(i + " " + ((ScreenField) fields.get(i)).toDetailString());
          }
        }
      }
      if ((level & 0x400) == 0x400) {
        debugWriter.println("Printer (" + prtData.size() + "/" + maxPrinterLine + ") ==========================================================");
        for (int i = 0 ; i < prtData.size() ; i++) {
          debugWriter.println(new String((char[])(prtData.get(i))));
        }
      }
    } catch (Exception e) {
      if (verbose) e.printStackTrace(debugWriter);
    }
    if (verbose) debugWriter.println("</convert-VS>");
  }

  /**
   * Only raises the reset flag. No buffer is changed here.
   */
  public void reset() {
    reset = true;
  }

  /**
   * In mode 2 it calls eraseAllFields and moves to the first unprotected field. Otherwise it
   * erases the whole grid and homes the cursor.
   */
  public void clearScreen() {
    if (screenMode == 2) {
      eraseAllFields();
      moveFirstUnprotectedField();
    } else {
      eraseScreen(0, 1);
      moveCursor(0, 0);
    }

  }

}

package zenvizo.connector.convert;

import java.util.HashMap;

/**
 * The DEC VT100/VT220 terminal (telnet): 24x80, scrolling, ISO-8859-1.
 */
public class DecVt extends ScreenCoder
{
  /**
   * @return the setup of a VT100: 24 lines of 80 columns, automatic margins
   */
  public static SetupTerminal getDefaultSetupTerminal()
  {
    SetupTerminal setup = new SetupTerminal();
    setup.setLines(24);
    setup.setCols(80);
    setup.setAm(true);
    setup.setXenl(true);
    setup.setIt(8);
    setup.setEraseChar(' ');
    return setup;
  }

  /**
   * @return the VT100 control sequences, each the ProcessDEC action of the
   * terminfo capability of the same name
   */
  public static SequenceTree getDefaultTerminalDescription()
  {
    SequenceTree root = new SequenceTree();
    String[][] simple = {
      {"cr", "\\r"}, {"newl", "\\n"}, {"ht", "\\t"}, {"cub1", "\\b"},
      {"sc", "\\e7"}, {"rc", "\\e8"}, {"ind", "\\eD"}, {"nel", "\\eE"}, {"ri", "\\eM"},
      {"smacs", "\\e(0"}, {"rmacs", "\\e(B"}, {"home", "\\e[H"}, {"clear", "\\e[2J"}
    };
    for (int i = 0; i < simple.length; i++)
      root.addLeaf(new Leaf(simple[i][0], false, simple[i][1], null, 0, null));
    String[][] csi = { // ESC [ parameters final
      {"cup", "H", "yes"}, {"ed", "J", "no"}, {"el", "K", "no"}, {"sgr", "m", "yes"},
      {"cuu", "A", "yes"}, {"cud", "B", "yes"}, {"cuf", "C", "yes"}, {"cub", "D", "yes"},
      {"csr", "r", "yes"}, {"smsm", "h", "yes"}, {"rmsm", "l", "yes"}
    };
    for (int i = 0; i < csi.length; i++)
      root.addLeaf(new Leaf(csi[i][0], "yes".equals(csi[i][2]), "\\e[", null, 16, csi[i][1]));
    return root;
  }

  /**
   * @return the sequences sent for the keys, escaped as in a key map file
   */
  public static HashMap getDefaultKeys()
  {
    HashMap keys = new HashMap();
    keys.put("[enter]", "\\r");
    keys.put("[tab]", "\\t");
    keys.put("[backtab]", "\\e[Z");
    keys.put("[up]", "\\e[A");
    keys.put("[down]", "\\e[B");
    keys.put("[right]", "\\e[C");
    keys.put("[left]", "\\e[D");
    for (int i = 1; i <= 4; i++)
      keys.put("[pf" + i + "]", "\\eO" + (char)('O' + i));
    return keys;
  }
}

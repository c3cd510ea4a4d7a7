package zenvizo.connector.convert;

import java.util.HashMap;

/**
 * The Bull VIP7700 (DKU7) terminal (TNVIP): 24x80, ISO-8859-1.
 */
public class Vip7700 extends ScreenCoder
{
  public static SetupTerminal getDefaultSetupTerminal()
  {
    SetupTerminal setup = new SetupTerminal();
    setup.setLines(24);
    setup.setCols(80);
    setup.setEraseChar(' ');
    return setup;
  }

  /**
   * @return the VIP control sequences, each the ProcessVIP action of the same name
   */
  public static SequenceTree getDefaultTerminalDescription()
  {
    SequenceTree root = new SequenceTree();
    String[][] simple = {
      {"cr", "\\r"}, {"lf", "\\n"}, {"bs", "\\b"}, {"tab", "\\t"}, {"ff", "\\f"},
      {"home", "\\eH"}, {"ed0", "\\eJ"}, {"el0", "\\eK"}
    };
    for (int i = 0; i < simple.length; i++)
      root.addLeaf(new Leaf(simple[i][0], false, simple[i][1], null, 0, null));
    root.addLeaf(new Leaf("adr", true, "\\ef", "2", 0, null));
    return root;
  }

  /**
   * @return the sequences sent for the function keys, escaped as in a key map file
   */
  public static HashMap getDefaultKeys()
  {
    HashMap keys = new HashMap();
    for (int i = 1; i <= 12; i++)
      keys.put("[pf" + i + "]", "\\e" + (char)('0' + i - 1));
    return keys;
  }
}

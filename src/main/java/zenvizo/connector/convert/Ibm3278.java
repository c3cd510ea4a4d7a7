package zenvizo.connector.convert;

/**
 * The IBM 3278 display station (TN3270): 24x80, fields, EBCDIC.
 */
public class Ibm3278 extends ScreenCoder
{
  public Ibm3278()
  {
    defaultCharacterSet = "EbcdicAscii";
  }

  /**
   * @return the setup of a 3278 model 2: 24 lines of 80 columns of fields
   */
  public static SetupTerminal getDefaultSetupTerminal()
  {
    SetupTerminal setup = new SetupTerminal();
    setup.setLines(24);
    setup.setCols(80);
    setup.setFld(true);
    setup.setAba(true);
    setup.setPage(true);
    return setup;
  }

  /**
   * @return the 3270 orders and format controls, each the Process3270
   * action of the same name
   */
  public static SequenceTree getDefaultTerminalDescription()
  {
    SequenceTree root = new SequenceTree();
    String[][] orders = {
      {"sf", "0x1d"}, {"sba", "0x11"}, {"ra", "0x3c"}, {"eua", "0x12"}, {"sa", "0x28"},
      {"sfe", "0x29"}, {"mf", "0x2c"}, {"ge", "0x08"}
    };
    for (int i = 0; i < orders.length; i++)
      root.addLeaf(new Leaf(orders[i][0], true, orders[i][1], null, 0, null));
    String[][] controls = {
      {"ic", "0x13"}, {"pt", "0x05"}, {"ff", "0x0c"}, {"cr", "0x0d"}, {"newl", "0x15"},
      {"em", "0x19"}, {"dup", "0x1c"}, {"fm", "0x1e"}, {"subs", "0x3f"}
    };
    for (int i = 0; i < controls.length; i++)
      root.addLeaf(new Leaf(controls[i][0], false, controls[i][1], null, 0, null));
    return root;
  }
}

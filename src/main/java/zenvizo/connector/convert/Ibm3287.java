package zenvizo.connector.convert;

/**
 * The IBM 3287 printer (TN3270E printer session): the 3270 data stream of
 * Ibm3278 printed into PrinterIndexedRecords.
 */
public class Ibm3287 extends PrinterCoder
{
  public Ibm3287()
  {
    defaultCharacterSet = "EbcdicAscii";
  }

  public static SetupTerminal getDefaultSetupTerminal()
  {
    SetupTerminal setup = Ibm3278.getDefaultSetupTerminal();
    setup.setLines(66);
    setup.setCols(132);
    return setup;
  }

  public static SequenceTree getDefaultTerminalDescription()
  {
    return Ibm3278.getDefaultTerminalDescription();
  }
}

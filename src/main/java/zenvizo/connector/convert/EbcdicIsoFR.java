package zenvizo.connector.convert;

/**
 * EBCDIC (IBM297, France) to ISO-8859-1 character set of the 3270 terminals.
 */
public class EbcdicIsoFR extends EbcdicAscii
{
  public EbcdicIsoFR()
  {
    super("IBM297");
  }
}

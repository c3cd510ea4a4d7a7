package zenvizo.connector.convert;

/**
 * EBCDIC (IBM037, United States) to ISO-8859-1 character set of the 3270 terminals.
 */
public class EbcdicIsoUS extends EbcdicAscii
{
  public EbcdicIsoUS()
  {
    super("IBM037");
  }
}

package zenvizo.connector.convert;

/**
 * EBCDIC (IBM285, United Kingdom) to ISO-8859-1 character set of the 3270 terminals.
 */
public class EbcdicIsoGB extends EbcdicAscii
{
  public EbcdicIsoGB()
  {
    super("IBM285");
  }
}

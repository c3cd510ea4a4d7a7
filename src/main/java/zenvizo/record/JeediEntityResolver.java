package zenvizo.record;

import java.io.ByteArrayInputStream;

import zenvizo.convert.LocalEntityResolver;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The entity resolver of the XML records of the message repository: the
 * DTDs are looked up locally (LocalEntityResolver); a DTD found nowhere
 * reads as empty, since the records are parsed without failing on
 * validation. The message manager of the repository registers itself.
 */
public class JeediEntityResolver extends LocalEntityResolver
{
  static DomMessageManager messageManager;

  static void setMessageManager(DomMessageManager mm)
  {
    messageManager = mm;
  }

  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException
  {
    try
    {
      return super.resolveEntity(publicId, systemId);
    }
    catch (SAXException x)
    {
      InputSource is = new InputSource(new ByteArrayInputStream(new byte[0]));
      is.setSystemId(systemId);
      is.setPublicId(publicId);
      return is;
    }
  }
}

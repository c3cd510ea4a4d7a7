package zenvizo.convert;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Properties;

import javax.resource.cci.Record;
import javax.xml.parsers.DocumentBuilderFactory;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Extracts an XML message into an XML record, the inverse of XMLFormatter:
 * the root element names the NDList of the record, each element is an entry,
 * an element holding elements a nested NDList, and attributes are the
 * properties of their entry or list.
 */
public class XMLExtractor implements Extractor
{
  public boolean extract(Object raw, Record rec, Properties props)
    throws ParseException
  {
    InputSource is;
    if (raw instanceof byte[])
      is = new InputSource(new ByteArrayInputStream((byte[])raw));
    else if (raw instanceof String)
      is = new InputSource(new StringReader((String)raw));
    else
      return false;
    Element root;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      root = f.newDocumentBuilder().parse(is).getDocumentElement();
    }
    catch (Exception x)
    {
      ParseException px = new ParseException(x.toString(), 0);
      px.initCause(x);
      throw px;
    }
    if (rec instanceof XmlMappedRecord)
      rec = ((XmlMappedRecord)rec).getIndexedRecord();
    ((MessageRecordBuilder)rec).setRaw(toList(root));
    return true;
  }

  static Properties attributes(Element e)
  {
    NamedNodeMap atts = e.getAttributes();
    if (atts.getLength() == 0)
      return null;
    Properties p = new Properties();
    for (int i = 0; i < atts.getLength(); i++)
      p.setProperty(((Attr)atts.item(i)).getName(), ((Attr)atts.item(i)).getValue());
    return p;
  }

  static boolean hasElements(Element e)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        return true;
    return false;
  }

  static NDList toList(Element e)
  {
    NDList l = new NDList();
    l.setName(e.getNodeName());
    Properties p = attributes(e);
    if (p != null)
      l.setProperties(p);
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element))
        continue;
      Element ch = (Element)n;
      if (hasElements(ch))
        l.add(new NDEntry(ch.getNodeName(), toList(ch)));
      else
        l.add(new NDEntry(ch.getNodeName(), ch.getTextContent(), attributes(ch)));
    }
    return l;
  }
}

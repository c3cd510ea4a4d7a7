/*
 * Parses XML supplied as a string, byte array, input stream or reader into a DOM tree and attaches
 * that tree to a record. The public parse first turns the input into an InputSource. The
 * package-level parse then builds a validating, namespace-aware DOM parser, parses the input, and
 * records any doctype identifiers in the properties. Back in the public parse, the properties are
 * copied into the record's metadata if they are non-empty. SAX and I/O failures reach the caller
 * as a ParseException at offset 0.
 */
package zenvizo.record;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser implements RecordParser
{
  static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  static final String W3C_XML_SCHEMA       = "http://www.w3.org/2001/XMLSchema";
  /*
   *  RecordParser interface.
   */
  public boolean parse(Object data, DomRecord record,
                       Properties prop)
    throws MissingResourceException, ParseException
  {
    DomRecord    xrec     = record;
    InputSource  source   = null;
    if (data instanceof  String)
    {
      try
      {
        // A leading U+FEFF character encodes to the bytes EF BB BF, so the string is encoded to
        // UTF-8 only to detect it. If found, the string is decoded again from byte 3 onward.
        byte[] header = ((String) data).getBytes("UTF-8");
        // strip a leading UTF-8 byte order mark
        if ((header.length >= 3) &&
            ((header[0]&0xFF) == 0xEF) &&
            ((header[1]&0xFF) == 0xBB) &&
            ((header[2]&0xFF) == 0xBF))
                        data = new String(header, 3, header.length -3, "UTF-8") ;
      }
      catch (UnsupportedEncodingException x)
      {
      }
      source = new InputSource(new StringReader((String)data));
    }
    else if (data instanceof  byte[]) {
                  source = new InputSource(new ByteArrayInputStream((byte[])data));
    }
    else if (data instanceof  InputStream) {
                  source = new InputSource((InputStream)data);
    }
    else if (data instanceof  Reader) {
                  source = new InputSource((Reader)data);
    }
    else
    // error
      return  false;
    try
    {
      // A null prop is replaced by a scratch Properties so the inner parse always has somewhere to
      // record the "dtd" entry. Entries the caller passes in are also copied into metadata below.
      Properties        md     = prop;
      if (md == null) md = new Properties();
      Node node = parse(source, md);
      ((DomElementImpl)xrec).setRaw(node);
      if (!md.isEmpty())
      {
        // Metadata is created only when the record has none, and it is touched only when md ended
        // up non-empty.
        DomMetaDataImpl    xmd  = (DomMetaDataImpl)xrec.getMetaData();
        if (xmd == null)
        {
          xmd = new DomMetaDataImpl();
          xrec.setMetaData(xmd);
        }
        xmd.putAll(md);
      }
      return  true;
    }
    catch (SAXException x)
    {
      // The SAX error's position is not carried into the offset, so 0 is used. The original
      // exception is kept as the cause.
      ParseException    pex          = new ParseException(x.toString(), 0);
      pex.initCause(x);
      throw pex;
    }
  }
  /*
   *  Returns a DOM tree for some XML data.
   */
  Node parse(InputSource source, Properties props)
    throws SAXException
  {
    // Validation is on and the schema language is W3C XML Schema. Comments are dropped, and CDATA
    // sections are merged into the surrounding text.
    DocumentBuilderFactory fact        = DocumentBuilderFactory.newInstance();
    fact.setIgnoringElementContentWhitespace(true);
    fact.setValidating(true);
    fact.setNamespaceAware(true);
    // XInclude stays on unless the property is exactly the string "false". An absent property or
    // any other value keeps it enabled.
    if(! "false".equals(props.getProperty("XIncludeAware")))
      fact.setXIncludeAware(true);
    fact.setIgnoringComments(true);
    fact.setCoalescing(true);
    fact.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
    DocumentBuilder    parser       = null;
    try
    {
      parser = fact.newDocumentBuilder();
    }
    catch (ParserConfigurationException x)
    {
      throw  new SAXException(x);
    }
    {
      // Validation errors and warnings are discarded, so a well-formed but invalid document still
      // produces a tree. Fatal errors are only reported to standard error here.
      parser.setErrorHandler(new DefaultHandler() {
        public  void error(SAXParseException e)
          throws SAXException
        {
        }
        public  void warning(SAXParseException e)
          throws SAXException {}
        public  void fatalError(SAXParseException e)
          throws SAXException
        {
                        System.err.println("FATAL ERROR:"+e+" pid "+e.getPublicId()+" sid "+e.getSystemId()+" embed "+e.getException() +" line "+e.getLineNumber() +" col "+e.getColumnNumber());
        }
      }
      );
    }
    /*
     *  Install the resolver so we can find the DTD.
     */
    parser.setEntityResolver(new JeediEntityResolver());
    Document    document     = null;
    try
    {
      document = parser.parse(source);
    }
    catch (IOException x)
    {
      throw  new SAXException(x);
    }
    Node        node         = document.getDocumentElement();
    DocumentType dt = document.getDoctype();
    if (dt != null)
    {
      // For public id "-//X//DTD" and system id "a.dtd" this builds "PUBLIC '-//X//DTD' 'a.dtd'".
      // A system id alone gives "SYSTEM 'a.dtd'". XmlUtility.parseDTD reads this format back.
      StringBuffer sb = new StringBuffer();
      if (dt.getPublicId()!=null)
                        sb.append("PUBLIC '").append(dt.getPublicId()).append("'");
      if (dt.getSystemId()!=null)
      {
                        if (dt.getPublicId()==null)
                          sb.append("SYSTEM");
                        sb.append(" '").append(dt.getSystemId()).append("'");
      }
      if (sb.length()>0)
                      props.put("dtd", sb.toString());
    }
    return  node;
  }
}

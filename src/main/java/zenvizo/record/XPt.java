/*
 * Reads an XML file named by the first argument, echoes it to stderr, and parses it into a DOM
 * Document. The Document is serialized to dom.ser, then a fixed XPath expression is evaluated and
 * each matched node's name, type and value are printed. The parser is namespace-aware and
 * XInclude-aware, drops comments and merges CDATA into text. Fatal parse errors abort the run,
 * while recoverable errors and warnings are only printed.
 */
package zenvizo.record;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import zenvizo.convert.LocalEntityResolver;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XPt
{


  public static void main(String[] argv)  throws Exception
  {
    // argv[0] is required; running with no arguments throws ArrayIndexOutOfBoundsException.
    byte[] xml = FileContent.getContent(argv[0]);
    System.err.println(new String(xml));
                       
    // The reader decodes the bytes with the platform default charset, so the encoding declared in
    // the XML prolog does not choose how the bytes are decoded.
    InputSource source = new InputSource(
            new InputStreamReader(new ByteArrayInputStream(xml)));

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setIgnoringComments(true);
    factory.setCoalescing(true);
    factory.setXIncludeAware(true);
    DocumentBuilder parser = factory.newDocumentBuilder();
    // Only fatalError rethrows, which stops the parse. error and warning print and let parsing
    // continue.
    parser.setErrorHandler(new DefaultHandler() {
          public void fatalError(SAXParseException exception)
               throws SAXException
          {
            System.err.println("FATAL ERROR:" + exception);
            throw exception;
          }

          public void error(SAXParseException e) throws SAXException
          {
            System.err.println("RECOVERABLE ERROR:" + e);
          }

          public void warning(SAXParseException e) throws SAXException
          {
            System.err.println("WARNING:" + e);
          }
        });
    parser.setEntityResolver(new LocalEntityResolver());
    Document document = parser.parse(source);

    File ser = new File("dom.ser");
    // The path is relative, so dom.ser lands in the current working directory.
    FileUtility.WriteSerialized(ser, document);

       // Evaluate XPath 1.0 expression

    XPath xpath = XPathFactory.newInstance().newXPath();
    // The expression selects attribute nodes named toto, so the printed values are attribute
    // values. The element branch below is taken only for expressions that select elements.
    String expression="/Process/definitions/port/@toto";
    NodeList nodes = (NodeList) xpath.evaluate(
           expression,
           document, XPathConstants.NODESET);
    int len = nodes.getLength();
    System.err.println("LEN " + nodes.getLength());
      for(int i = 0; i < len; i++)
      {
        Node node = nodes.item(i);
        short type = node.getNodeType();
        System.err.println(node.getNodeName() + " TYPE:" + type + " " + node.getNodeValue() );
        if (type == Node.ELEMENT_NODE)
        {
          Node ch = node.getFirstChild();
          System.err.println("\t" + ch.getNodeName() + " TYPE:" + ch.getNodeType() + " " + ch.getNodeValue() );
        }
      }
    if (len != -1) return;
    
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty("indent","yes");
    Source ds = new DOMSource(document);
    Result output = new StreamResult(System.out);
    transformer.transform(ds,output);

  }
}

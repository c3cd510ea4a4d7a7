/*
 * Reads a DTD's element declarations into this map, from element name to content model. The
 * constructor builds a one-element XML document declaring the DTD and parses it with SAX, with
 * itself registered as declaration handler so each element declaration is stored here. getElement
 * then wraps a stored model in an iterator over its child names. Document events go to a plain
 * DefaultHandler and entity lookups to LocalEntityResolver.
 */
package zenvizo.convert;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.helpers.DefaultHandler;

public class DTDContent extends HashMap implements DeclHandler {
    HashMap elements = new HashMap();

    /**
     * Parses an empty document of the given tag against the DTD and
     * collects its element declarations.
     */
    public DTDContent(String tag, String dtd) throws SAXException {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        // A bare DTD reference is wrapped into a DOCTYPE: tag "a" with SYSTEM "a.dtd" gives
        // <!DOCTYPE a SYSTEM "a.dtd">. Text already starting with "<!DOCTYPE" is used unchanged.
        if (!dtd.startsWith("<!DOCTYPE")) {
            sb.append("<!DOCTYPE ").append(tag).append(' ');
            sb.append(dtd).append('>');
        } else
            sb.append(dtd);
            
        // An empty root element with the given tag gives the parser a complete document.
        sb.append('\n').append('<').append(tag).append(">\n");
        sb.append("</").append(tag).append(">\n");

        SAXParserFactory factory;
        SAXParser parser;
        InputSource source;

        try {
            source = new InputSource(new StringReader(sb.toString()));
            parser = null;
            factory = SAXParserFactory.newInstance();
            // now use the factory to create a SAXParser object
            parser = factory.newSAXParser();

            // set DeclHandler
            parser.setProperty("http://xml.org/sax/properties/declaration-handler", this);
            // Content, error and DTD events go to a default handler, so only declarations are
            // collected.
            DefaultHandler dh = new DefaultHandler();
            parser.getXMLReader().setContentHandler(dh);
            parser.getXMLReader().setErrorHandler(dh);
            parser.getXMLReader().setDTDHandler(dh);
            parser.getXMLReader().setEntityResolver(new LocalEntityResolver());

            parser.parse(source, (DefaultHandler)null);
        } catch (ParserConfigurationException x) {
            throw new SAXException(x.toString());
        } catch (IOException x) {
            throw new SAXException(x.toString());
        }
    }

    public void attributeDecl(String eName, String aName, String type, String valueDefault, String value) throws SAXException {
    }

    public void internalEntityDecl(String name, String value) throws SAXException {
    }

    public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
        System.err.println("EXTERNAL-ENTITY:" + publicId + ":" + systemId);
    }

    /**
     * A later declaration of the same name overwrites the earlier one.
     */
    public void elementDecl(String name, String model) throws SAXException {
        put(name, model);
    }

    public Element getElement(String name) {
        String model = (String)get(name);

        // Returns null for names with no element declaration.
        if (model == null)
            return null;

        return new Element(model);
    }

    public class Element implements Iterator {
        public static final String tokens = "(?,+|*)";
        StringTokenizer st;

        Element(String model) {
            // Text-only content has no child names. Any other model, "EMPTY" included, is split on
            // the model punctuation, so "(b,c*)" yields "b" then "c".
            if ("(#PCDATA)".equals(model)) {
                st = new StringTokenizer("");
            } else {
                st = new StringTokenizer(model, "(?,+|*)");
            }
        }

        public boolean hasNext() {
            return st.hasMoreTokens();
        }

        public Object next() {
            return st.nextToken();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public static void main(String args[]) throws Exception {
        new DTDContent("ejb-jar", "PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\"");
    }
}

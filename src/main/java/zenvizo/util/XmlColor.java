/*
 * Renders an XML string as indented, colour-coded HTML text. The string is parsed into a DOM, and
 * a recursive walk from the root element appends to one shared buffer. Each node gets
 * non-breaking-space indentation, a coloured tag name and its attributes. Its children are then
 * either nested one level deeper or, for a single value, written inline before the closing tag.
 * Only `<` and `>` in values are turned into entities.
 */
package zenvizo.util;

import zenvizo.convert.XMLJava;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Colorizer, renders an XML document as colored HTML.
 */
public class XmlColor {
    static final String nl = System.getProperty( "line.separator" );
    static final String commentColor = "<font color=lightblue>";
    static final String attrColor = "<font color=blue>";
    static final String tagColor = "<font color=green>";
    static final String endFont = "</font>";
    /**
     * Non-breaking spaces per nesting level; level 2 gives 8.
     */
    static int tab = 4;

    public static String convert(String xml) {
        StringBuffer sb = new StringBuffer();
        Document doc = (new XMLJava()).parse(xml);
        Element root = doc.getDocumentElement();
        // The walk starts at depth 0, so the root gets no indentation.
        display(root,sb,0);
        return sb.toString();
    }

    /**
     * Appends one node and, recursively, its element and comment children to sb. The three
     * child-count branches decide between block layout, inline value and empty or comment output.
     */
    static void display(Node node, StringBuffer sb, int indent) {
        for(int ii=0; ii<(tab*indent); ii++) sb.append("&nbsp;");
        if( node.getNodeType() == Node.COMMENT_NODE ) {
            // For a comment, the font opened here stays open until the trailing " --&gt;" in the
            // no-children branch.
            sb.append(commentColor).append("&lt;!-- ");
        } else {
            sb.append("&lt;").append(tagColor).append(node.getNodeName()).append(endFont);
        }
        NamedNodeMap al=node.getAttributes();
        for (int i=0; (al!=null && i<al.getLength());i++) {
            Node attr = al.item(i);
            sb.append(" <b>").append(attr.getNodeName()).append("</b>=");
            sb.append(attrColor).append("\"");
            // Quotes inside the value are left as they are.
            String s = attr.getNodeValue().replaceAll("<","&lt;");
            s = s.replaceAll(">","&gt;");
            sb.append(s);
            sb.append("\"").append(endFont);
        }
        // display data
        NodeList nodeList=node.getChildNodes();
        // Block layout is used for two or more children, or for exactly one child with no node
        // value, such as a lone element. For `<a><b/>x</a>`, the text "x" is one of two children,
        // so the block form is chosen and "x" is skipped below.
        if (nodeList.getLength()>1 || (nodeList.getLength()==1 && node.getFirstChild().getNodeValue()==null)) {
            sb.append("&gt;");
            sb.append("<br>").append(nl);
            for(int i = 0; i < nodeList.getLength(); i++) {
                Node n=nodeList.item(i);
                // Text and CDATA children are dropped in block layout, including whitespace
                // between tags, so mixed content loses its text.
                if (n.getNodeType()==Node.CDATA_SECTION_NODE) continue;
                if (n.getNodeType()==Node.TEXT_NODE) continue;
                // go deeper
                display(n,sb,indent+1);
            }
            // closing tag
            for(int ii=0; ii<(tab*indent); ii++) sb.append("&nbsp;");
            sb.append("&lt;/").append(tagColor).append(node.getNodeName());
            sb.append(endFont).append("&gt;<br>").append(nl);
        } else if (nodeList.getLength()==1) {
            // one child, a value (a leaf child is displayed above)
            Node nd = node.getFirstChild();
            // A single text child is shown inline, so `<n>5</n>` stays on one line.
            sb.append("&gt;");
            String s = nd.getNodeValue().replaceAll("<","&lt;");
            s = s.replaceAll(">","&gt;");
            sb.append(s);
            sb.append("&lt;/").append(tagColor).append(node.getNodeName());
            sb.append(endFont).append("&gt;<br>").append(nl);
        } else if (nodeList.getLength()==0) {
            // no child, will reach here only if node
            // itself irrelevant or has value
            if(node.getNodeValue() != null) {
                // Comment nodes have no children but do have a value, so they land here and get no
                // closing tag.
                if( node.getNodeType() != Node.COMMENT_NODE ) sb.append("&gt;");
                sb.append(node.getNodeValue().replaceAll("<","&lt;").replaceAll(">","&gt;"));
                if( node.getNodeType() != Node.COMMENT_NODE ) {
                    sb.append("&lt;/").append(tagColor);
                    sb.append(node.getNodeName());
                    sb.append(endFont).append("&gt;<br>").append(nl);
                } else sb.append(" --&gt;").append(endFont).append("<br>").append(nl);
            } else sb.append("/&gt;<br>").append(nl);
        }
    } // display

    public static final void main(String args[]) throws Exception {
       // args[0] is the path of the XML file to colourise. The HTML goes to standard output.
       String xml = new String(FileContent.getContent(args[0]));
       System.out.println( convert(xml) );
    }
}

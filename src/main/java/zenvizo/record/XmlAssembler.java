/*
 * Serializes a DOM-backed record's raw node as XML text, with an optional XML declaration, DOCTYPE
 * or schema attributes, indentation and character-entity conversion. assemble reads the formatting
 * options from the record metadata into instance fields and writes the prolog. It then hands the
 * node to printNode, which recurses over elements and consults checkEmpty and isPadding to leave
 * out elements and whitespace that carry no data. The option flags are only ever set to true here,
 * so they carry over to later calls on the same instance.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.convert.CharEntity;
import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.DTDContent;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <B>XmlAssembler</B> class writes a record as XML text.
 *
 */

@SuppressWarnings("deprecation")
public class XmlAssembler implements RecordAssembler
{
  DTDContent dtdContent;
  private String nl = System.getProperty("line.separator");
  boolean indent = false;
  boolean cdataEncoding = false;
  boolean generateAll;
  CharEntity charEntity;
  /**
   * One indent step; it is replaced by n spaces when the tab property is a number.
   */
  String tab = " ";
  String initialIndent = "";
  boolean omitXmlns;
  boolean omitNoXml;
  boolean identityAttr = false;
  /**
   * Returns the XML string; any failure while building the prolog is rethrown as
   * IllegalArgumentException with the cause attached.
   */
  public Object assemble(DomRecord record, Properties p, Object container)
                  throws IllegalArgumentException
  {
    dtdContent = null;
    StringBuffer sb = new StringBuffer();
    Node node = (Node) ((DomElementImpl) record).getRaw();
    
    try
    {
      boolean isDoc = false;
      Node which = node;
      // A node that is a document's root element may receive schema attributes; any other node is
      // written as standalone.
      if (node.getParentNode() instanceof Document)
      {
        which = node.getParentNode();
        isDoc = true;
      }
      DomMetaDataImpl md = (DomMetaDataImpl) record.getMetaData();
      if (md != null) md.addAttributes(node);
      String dtd = null;
      Properties schema = null;
      String omitHeader = "no";
      String standalone = "no";
      String encoding = null;
      if (md != null)
      {
        if (md.getProperty("indent") != null)
        {
          indent = true;
          String ii = md.getProperty("initial-indent");
          if (ii != null) initialIndent = ii;
        }
        try
        {
          if (md.getProperty("tab") != null)
          {
             // A non-numeric tab value is ignored and the one-space default stays.
             int t = Integer.parseInt(md.getProperty("tab"));
             StringBuffer ssbb = new StringBuffer();
             for (int i = 0; i < t; i++) ssbb.append(" ");
             tab = ssbb.toString();
          }
        }
        catch(Exception ignore) {}
        if (md.getProperty("generate-all") != null) generateAll = true;
        if ("false".equals(md.getProperty("xmlns"))) omitXmlns = true;
        if ("false".equals(md.getProperty("noxml"))) omitNoXml = true;
        if ("false".equals(md.getProperty("header"))) omitHeader = "yes";
        encoding = md.getProperty("encoding");
        if(md.getProperty("cdata-encoding") != null) cdataEncoding = true; // uses CDATA section for character encoding
        if (encoding != null)
        {
          try
          {
            // If the CharacterSetMap class cannot be loaded, the property text itself is used as
            // the encoding name; with no property, ISO-8859-1 is used.
            CharacterSetMap csm = (CharacterSetMap) Class.forName(encoding).newInstance();
            encoding = csm.getCharsetName();
          }
          catch(Exception e) {}
        }
        else encoding = "ISO-8859-1";
        if ("true".equals(md.getProperty("identity-attr"))) identityAttr = true;
        
        if (md.getProperty("dtd") != null)
        {
          String sdtd = md.getProperty("dtd");
          if (sdtd != null)
          {
            // "internal" only marks the declaration standalone; any other value becomes a DOCTYPE
            // line, so "SYSTEM 'r.dtd'" for record r gives <!DOCTYPE r SYSTEM 'r.dtd'>. A schema
            // is consulted only when no dtd is set.
            if(sdtd.equals("internal"))
            {
              standalone = "yes";
            }
            else
            {
              StringBuffer sbDtd = new StringBuffer();
              sbDtd.append("<!DOCTYPE ");
              sbDtd.append(record.getRecordName());
              sbDtd.append(' ').append(sdtd).append('>');
              dtd = sbDtd.toString();
            }
          }
        }
        else if (md.getProperty("schema") != null)
        {
          String s = md.getProperty("schema");
          schema = XmlUtility.getSchemaAttr(s);
        }
      }
      else encoding = "ISO-8859-1";
      charEntity = new CharEntity(encoding);
      if (isDoc)
      {
        // Existing xmlns or xmlns:xsi attributes take precedence over the schema.
        if (schema != null && record.getAttribute("xmlns") == null && record.getAttribute("xmlns:xsi") == null) record.setAttributes(schema);
      }
      else standalone = "yes";

      if ("no".equals(omitHeader))
      {
        sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding);
        sb.append("\"");
        if ("yes".equals(standalone)) sb.append(" standalone=\"yes\" ?>");
        else sb.append("?>");
      }
      if (dtd != null)
      {
        if (!"no".equals(omitHeader) && indent) sb.append(nl);
        sb.append(dtd);
      }
    }
    catch(Exception x)
    {
      x.printStackTrace();
      IllegalArgumentException iax = new IllegalArgumentException(x.toString());
      iax.initCause(x);
      throw iax;
    }
    // A null indent string turns off all newlines and indentation in printNode.
    if (indent) printNode(node, sb, initialIndent);
    else printNode(node, sb, null);

    return sb.toString();
  }


  /**
   * Appends the node to sb and returns true only when an element tag was written, which the caller
   * uses to decide whether its closing tag goes on a new line. tor is the current indent, or null
   * for compact output.
   */
  private boolean printNode(Node node, StringBuffer sb, String tor)
  {
    int type = node.getNodeType();
    if (type == Node.COMMENT_NODE) return false;
    
    if (type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE)
    {
      
      String val = node.getNodeValue();
      if (!isPadding(val))
      {
        String converted = (String) charEntity.convert(val);

        // With cdata-encoding, text that entity conversion would change is written raw inside
        // CDATA instead.
        if(cdataEncoding && !val.equals(converted))
        {
          sb.append("<![CDATA[");
          sb.append(val);
          sb.append("]]>");
        }
        else  sb.append(converted);
      }
      return false;
    }

    int alen = 0;
    NamedNodeMap attrs = node.getAttributes();
    if (attrs != null) alen = attrs.getLength();
    
    int nlen = 0;
    NodeList chl = node.getChildNodes();
    if (chl != null) nlen = chl.getLength();
    // An element marked xmd-touched="true" is written even when it has no data.
    boolean empty = !"true".equals(((Element)node).getAttribute("xmd-touched")) &&
                    checkEmpty(attrs, chl);
    if (empty) return false;

    if(tor != null)sb.append(nl);
    if (tor != null) sb.append(tor);
    sb.append('<').append(node.getNodeName());
    for(int i = 0; i < alen; i++)
    {
      Attr at = (Attr) attrs.item(i);
      String an = at.getName();
      // Internal xmd- attributes are never written, except the record key and name when
      // identity-attr is true.
      if (an.startsWith("xmd-") &&
     !(identityAttr && ("xmd-recordKey".equals(an) || "xmd-recordName".equals(an))))
      {
        continue;
      }
      if (omitXmlns && (an.equals("xmlns:xi") || an.equals("xmlns:xsi"))) continue;
      if (omitNoXml && (an.equals("length") || an.equals("position") || an.equals("xml:base"))) continue;
      String val = at.getValue();
      if (val != null && val.length() != 0)
      {
        sb.append(" ");
        sb.append(an).append("=\"");
        sb.append(StringUtility.escapeXml(false, val)).append("\"");
            
      }
    }
    // nlen counts comments too, so an element whose only child is a comment prints as <a></a>, not
    // <a/>.
    if (nlen > 0) sb.append(">");
    String newtor = tor;
    if (tor != null) newtor += tab;
    boolean addNl = false;
    for (int i = 0; i < nlen; i++)
    {
      Node ch = chl.item(i);
      type = ch.getNodeType();
      if (type == Node.COMMENT_NODE) continue;
      
      // Text is written only when it is the element's sole child; in mixed content it is dropped.
      if (nlen > 1 && (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)) continue;
      if (printNode(ch, sb, newtor)) addNl = true;
    }
    
    if (nlen == 0) sb.append("/>");
    else
    { 
      // Elements holding only text keep the closing tag on the same line, as in <a>1</a>.
      if (tor != null && addNl)
      {
        sb.append(nl);
        sb.append(tor);
      }
      sb.append("</").append(node.getNodeName()).append(">");
    }
    return true;
  }  

  /**
   * An element is empty when it has no non-xmd attribute with a non-empty value and all its
   * children are comments, whitespace text, or elements that are empty by the same test.
   * generate-all turns the test off.
   */
  private boolean checkEmpty( NamedNodeMap attrs,  NodeList chl)
  {
    if (generateAll) return false;
    
    int alen = 0;
    if (attrs != null) alen = attrs.getLength();
    
    int usefulAtt = 0;
    for(int i = 0; i < alen; i++)
    {
      Attr at = (Attr) attrs.item(i);
      if (at.getName().startsWith("xmd-")) continue;
      String val = at.getValue();
      if (val != null && val.length() != 0) usefulAtt++;
    }
    
    int nlen = 0;
    if (chl != null) nlen = chl.getLength();

    if (usefulAtt == 0)
      {
        if (nlen == 0) return true;
        for (int i = 0; i < nlen; i++)
        {
         Node ch = chl.item(i);
         int type = ch.getNodeType();
         if (type == Node.COMMENT_NODE) continue;
            
         if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
         {
           if (!isPadding(ch.getNodeValue())) return false;
         }
         else
         {
           boolean ret = checkEmpty(ch.getAttributes(), ch.getChildNodes());
           if (!ret) return false;
         }
       }
       return true;
    }

    return false;
  }  

 private boolean isPadding(String val)
 {
   // Whitespace here means only space, tab, LF and CR.
   if (val == null) return true;
   int sz = val.length();
   if (sz == 0) return true;
   for (int i = 0; i < sz; i++)
   {
     char ch = val.charAt(i);
     if(ch != ' ' && ch != '\t' &&
        ch != 0x0A && ch != 0x0D) return false;
   }
   return true;
 }

  /**
   * Manual test: parses the file named by args[0] into a mapped record, adds a field holding one
   * space, and prints the XML to stderr; generate-all keeps elements without data.
   */
  public static void main(String[] args) throws Exception
  {
    byte[] cont = FileContent.getContent(args[0]);
    DomRecord rec = DelegateRec.createMappedRecord();
    rec.setMetaData(new DomMetaDataImpl());
    rec.getMetaData().putProperty("indent", "yes");
    
    rec.getMetaData().putProperty("generate-all", "yes");
    rec.parse(new String(cont));
    DomData dd = rec.addData("titi");
    dd.setValue(" ");
    RecordAssembler ass = new XmlAssembler();
    System.err.println(ass.assemble(rec, null, null));
  }
}

/*
 * Turns a Java value into XML text, or into a DOM Document when the output subtype is x-dom.
 * setFormat reads a property string into instance fields that steer both building and printing.
 * Each convert call builds an empty DOM Document and fills it. generateJOXML picks a writer by
 * runtime type (array, NDList, DOM record, Map, List, Set, plain text value or bean), and these
 * writers call back into it for nested values. toXML then prints the tree by hand into a
 * StringBuffer. Instance fields such as tab, toRight, dtd and dtdContent are rewritten on every
 * call, so all calls on one instance share them.
 */
package zenvizo.convert;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.MimeType;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converts Java objects and NDList data into XML text.
 **/
public class JavaXML extends AbstractConverter implements Converter {
    /**
     * Input types offered through setAccepted: any Object, or an NDList, which takes its own
     * conversion path.
     */
    static final String[] inType={"java.lang.Object","zenvizo.data.NDList"};
    static final String[] outType={"java.lang.String"};
    /**
     * Output mime types registered by both constructors; the x-dom subtype is checked separately
     * in convert.
     */
    static final String[] outMime={"application/xml","text/xml"};

    // Terminal fields excluded from the generated XML
    static final String[] screenField={
        "zenvizo.connector.ScreenField.dim",
        "zenvizo.connector.ScreenField.bold",
        "zenvizo.connector.ScreenField.blink",
        "zenvizo.connector.ScreenField.printable",
        "zenvizo.connector.ScreenField.signed",
        "zenvizo.connector.ScreenField.transmitable",
        "zenvizo.connector.ScreenField.graphic",
        "zenvizo.connector.ScreenField.repeatable",
        "zenvizo.connector.ScreenField.writable",
        "zenvizo.connector.ScreenField.readable",
        "zenvizo.connector.ScreenField.protected",
        "zenvizo.connector.ScreenField.modified",
        "zenvizo.connector.ScreenField.bright",
        "zenvizo.connector.ScreenField.autoSkip",
        "zenvizo.connector.ScreenField.doubleWidth",
        "zenvizo.connector.ScreenField.doubleHeight",
        "zenvizo.connector.ScreenField.mandatory",
        "zenvizo.connector.ScreenField.reverse",
        "zenvizo.connector.ScreenField.numeric",
        "zenvizo.connector.ScreenField.invisible",
        "zenvizo.connector.ScreenField.underline",
        "zenvizo.connector.ScreenField.blocking",
        "zenvizo.connector.ScreenField.full",
        "zenvizo.connector.ScreenField.BGColor",
        "zenvizo.connector.TerminalIndexedRecord.embededMetaData",
        "zenvizo.connector.TerminalIndexedRecord.empty",
        "java.util.ArrayList.empty",
        "java.util.LinkedList.last",
        "java.util.LinkedList.first"
    };

    /**
     * When set, replaces the root element name and the DOCTYPE name that would otherwise come from
     * the class name or the NDList name.
     */
    String rootName=null;
    /**
     * Property renames read from "map.<property>" keys; only generateBean looks them up, and
     * exclude/visible filtering sees the new name.
     */
    HashMap maps;
    /**
     * Keys are lower-case, hyphenated simple class names taken from "map-all.<name>"; only a key's
     * presence is tested, never its value.
     */
    HashMap allMaps;
    /**
     * Both tables map a class name (or " " for any class) to a list of field names; see
     * addConstraint and hasConstraint.
     */
    HashMap visible;
    HashMap exclude;
    /**
     * Nothing in this class sets it back to false, so once a mime type requests it, later calls on
     * the same instance keep ignoring XMLSerializableClass.
     */
    boolean ignoreXMLSer=false; // set when the mime type asks to ignore XMLSerializableClass

    public boolean _debug_=false;

    /**
     * When true, toXML omits the XML header, expands entity references, and normalize writes CR
     * and LF as numeric character references.
     */
    boolean canonical;

    /**
     * setFormat clears it for an external or inline DTD; an xsd setting also suppresses the
     * standalone flag at print time.
     */
    boolean standalone=true;  // default: no external DTD referenced
    /**
     * One indentation unit of `indent` spaces, or null when formatting is off; every convert call
     * rebuilds it before printing.
     */
    String tab=null;

    boolean allowJavaEncodingName=true;
    boolean xmlHeader=true;
    String encoding="ISO-8859-1";
    boolean generateAll=false;
    boolean format=true;
    boolean newLine=true;
    /**
     * Spaces per nesting level; 0 or less turns formatting off in setFormat.
     */
    int indent=1;
    int initialIndent=0;
    /**
     * Prefix written at the start of every printed line; built from initial-indent.
     */
    String initialTab="";
    boolean condensed=false;
    boolean alignParams=false;
    boolean addComments=true;

    /**
     * Current nesting depth while toXML runs: the root element prints at depth 0, and each nested
     * element or comment moves one level right.
     */
    int toRight=0;

    /**
     * dtd holds the text printed after the XML header; dtdFormat holds the raw "dtd" option that
     * decides how dtd is built.
     */
    String dtd;
    String dtdFormat;
    String xsd;
    String xsdFormat;
    /**
     * When non-null, toXML writes an element's children grouped in the order its DTD declaration
     * names them.
     */
    DTDContent dtdContent;

    /**
     * When true, normalize returns values unchanged, so markup characters inside text and
     * attributes are written without escaping.
     */
    boolean allowNoNormalize;


    // the list FVS contains the name of all the classes
    // which do not need to be decomposed into a DOM.
    // In fact, it contains all the final classes
    // which have no interest to be decomposed into
    // for example, a String is a reference to a Char array
    static HashMap finalVals=new HashMap();

    /**
     * Classes written as a single text node with toString instead of being introspected as beans;
     * lookup uses the exact class name.
     */
    static final String[] fvn={"java.lang.String",
                               "java.lang.Double",
                               "java.lang.Float",
                               "java.lang.Integer",
                               "java.lang.Long",
                               "java.lang.Boolean",
                               "java.lang.Byte",
                               "java.lang.Character",
                               "java.lang.Short",
                               "java.lang.Class"};

    // attributes internal to the DOM data model
    static HashMap domInternalAtts= new HashMap();

    /**
     * Attribute names that generateDomRecord never copies into the output.
     */
    static final String[] dia={"assembler","extractor","formatter","parser","padding","javaType","record-position","record-length",
                               "xmlns:xi","xmlns:xsi","length","position","justify","touched","indent","noxml"};
    /**
     * nlc is the last character of the line separator, '\n' for both "\n" and "\r\n"; toXML
     * compares the buffer's last character to it to tell whether a line has just ended.
     */
    private String nl=System.getProperty("line.separator");
    private char nlc   =System.getProperty("line.separator").charAt(System.getProperty("line.separator").length()-1);

    static{
        // Fill the finalVals collection
        for(int i=0;i<fvn.length;i++)
            finalVals.put(fvn[i],"");
        // Only the keys matter; the empty-string values just make get() non-null.
        for(int i=0;i<dia.length;i++)
            domInternalAtts.put(dia[i],"");
    }
    // Constructors

    public JavaXML() {
        // Registration is the same as in the named constructor, which also fixes the root name.
        setAccepted("in","type",inType);
        setAccepted("out","type",outType);
        setAccepted("out","mime",outMime);
    }

    public JavaXML(String name) {
        setAccepted("in","type",inType);
        setAccepted("out","type",outType);
        setAccepted("out","mime",outMime);
        // A non-null name overrides every derived root and DOCTYPE name.
        rootName=name;
    }

    @Override
    public void setFormat(String f){
        // Keys that are not listed below are ignored. Boolean keys change only on an exact "true"
        // or "false"; any other text keeps the current value.
        Properties p=NDList.ParseProperties(f);
        Enumeration e=p.keys();
        while(e.hasMoreElements()){
            String key=(String)e.nextElement();
            if(key.equals("allow-java-encodings")){
                if(p.getProperty(key).equals("true"))
                    allowJavaEncodingName=true;
                else if(p.getProperty(key).equals("false"))
                    allowJavaEncodingName=false;
            }
            else if(key.equals("generate-all")){
                if(p.getProperty(key).equals("true"))
                    generateAll=true;
                else if(p.getProperty(key).equals("false"))
                    generateAll=false;
            }
            else if(key.equals("new-line")){
                // Only "false" has an effect, so line breaks can be turned off but never turned
                // back on here.
                if(p.getProperty(key).equals("false"))
                    newLine=false;
            }
            else if(key.equals("indent")){
                // An unparsable value keeps the previous indent, which is then checked again
                // below.
                try{
                    indent=Integer.parseInt(p.getProperty(key));
                }
                catch(Exception ex){};
                // Zero or a negative value switches off all layout in toXML, not just indentation.
                // Because initial-indent also writes format and Properties are enumerated in hash
                // order, when both keys are given the one enumerated last decides format.
                if(indent<=0){
                    indent=0;
                    format=false;
                }
                else
                    format=true;
            }
            else if(key.equals("initial-indent")){
                try{
                    initialIndent=Integer.parseInt(p.getProperty(key));
                }
                catch(Exception ex){};
                // For example, initial-indent=3 gives initialTab "   " and turns formatting on; 0
                // or less leaves initialTab unchanged.
                if(initialIndent<=0){
                    initialIndent=0;
                    format=false;
                }
                else{
                    format=true;
                    StringBuilder isb=new StringBuilder();
                    for(int ii=0;ii<initialIndent;ii++)
                        isb.append(' ');
                    initialTab=isb.toString();
                }
            }
            else if(key.equals("dtd")){
                // Accepted forms: "false" clears it, "internal", an external id beginning "SYSTEM
                // " or "PUBLIC ", or literal markup beginning "<!".
                dtdFormat=p.getProperty(key);
                if(dtdFormat.equals("false")){
                    dtdFormat=null;
                    dtd=null;
                }
                else if(dtdFormat.equals("internal")){
                    // generated at conversion time
                }
                else if(dtdFormat.startsWith("SYSTEM ")
                        ||dtdFormat.startsWith("PUBLIC ")){
                    // With an external id the document is no longer standalone; the DOCTYPE line
                    // itself is built in convert, where the root name is known.
                    standalone=false;
                }
                else if(dtdFormat.startsWith("<!")){
                    standalone=false;
                }
                else
                    throw new IllegalArgumentException("dtd="+dtdFormat);
            }
            else if(key.equals("class-comments")){
                if(p.getProperty(key).equals("true"))
                    addComments=true;
                else if(p.getProperty(key).equals("false"))
                    addComments=false;
            }
            else if(key.startsWith("map.")){
                if(maps==null)
                    maps=new HashMap();
                // For example, "map.firstName=name" stores firstName→name, so generateBean writes
                // the firstName property as an element called name.
                maps.put(key.substring("map.".length()),p.get(key));
            }
            else if(key.equals("xml-header")){
                if(p.getProperty(key).equals("true"))
                    xmlHeader=true;
                else if(p.getProperty(key).equals("false"))
                    xmlHeader=false;
            }
            else if(key.equals("encoding")){
                encoding=p.getProperty(key);
            }
            else if(key.equals("condensed")){
                if(p.getProperty(key).equals("true"))
                    condensed=true;
                else if(p.getProperty(key).equals("false"))
                    condensed=false;
            }
            else if(key.equals("align-param")){
                if(p.getProperty(key).equals("true"))
                    alignParams=true;
                else if(p.getProperty(key).equals("false"))
                    alignParams=false;
            }
            else if(key.equals("exclude")){
                // Each value is one dotted path such as "pkg.Cls.field"; see addConstraint for how
                // it is split.
                addExclude(p.getProperty(key));
            }
            else if(key.equals("xsd")){
                // Any value other than "false" is printed verbatim inside the root start tag, and
                // it stops the standalone flag and the DOCTYPE from being printed.
                xsdFormat=p.getProperty(key);
                if(xsdFormat.equals("false")){
                    xsdFormat=null;
                    xsd=null;
                }
            }
            else if(key.startsWith("map-all.")){
                if(allMaps==null)
                    allMaps=new HashMap();
                allMaps.put(key.substring("map-all.".length()),p.get(key));
            }
            else if(key.equals("allow-unnormalize")){
                if(p.getProperty(key).equals("true"))
                    allowNoNormalize=true;
                else if(p.getProperty(key).equals("false"))
                    allowNoNormalize=false;
            }
        }
        // Same tab construction as in convert, which repeats it anyway, so the value built here is
        // only a preview.
        if(format&&indent>0){
            StringBuffer stab=new StringBuffer();
            for(int i=0;i<indent;i++)
                stab.append(' ');
            tab=stab.toString();
            // Depth restarts at 0 so a new document does not inherit indentation from an earlier
            // one.
            toRight=0;
        }
        else
            tab=null;
    }

    void resetExclude(){
        exclude=null;
    }

    void addExclude(String what){
        if(exclude==null)
            exclude=new HashMap();
        // Debug trace of each exclusion as it is added.
        if (_debug_) { System.err.println("EXL " + what); }
        addConstraint(exclude,what);
    }

    void resetVisible(){
        visible=null;
    }

    void addVisible(String what){
        if(visible==null)
            visible=new HashMap();
        addConstraint(visible,what);
    }

    /**
     * Splits at the last dot: "java.util.LinkedList.first" gives class "java.util.LinkedList" and
     * field "first". A value with no dot is stored under the key " ", which hasConstraint treats
     * as matching any class. Duplicate field names are stored once.
     */
    private void addConstraint(HashMap tbl, String what){
        String cn=" ";
        String val=what;
        int ind=what.lastIndexOf('.');
        if(ind!=-1){
            cn=what.substring(0,ind);
            val=what.substring(ind+1);
        }
        ArrayList vals=(ArrayList)tbl.get(cn);
        if(vals==null){
            vals=new ArrayList();
            vals.add(val);
            tbl.put(cn,vals);
        }
        else if(!vals.contains(val)){
            vals.add(val);
        }
        return;
    }

    /**
     * Looks in the class-specific list first, then in the " " list that applies to every class. A
     * null table yields false, which is why callers test for null themselves to tell "no filter"
     * apart from "not listed".
     */
    private boolean hasConstraint(HashMap tbl, String cn, String what){
        if(tbl!=null){
            ArrayList constr=(ArrayList)tbl.get(cn);
            if(constr!=null&&constr.contains(what))
                return true;
            constr=(ArrayList)tbl.get(" ");
            if(constr!=null&&constr.contains(what))
                return true;
        }
        return false;
    }

    /**
     * Path for NDList input: the document itself is passed as parent, so the list's element
     * becomes the document element, named after the list since no token is given.
     */
    Object convert(NDList in, String mi, Object oo, String mimeout) {
        if(format&&indent>0){
            StringBuffer stab=new StringBuffer();
            for(int i=0;i<indent;i++)
                stab.append(' ');
            tab=stab.toString();
            toRight=0;
        }
        else
            tab=null;

        // Only an empty document is created here, so the parser settings below do not affect
        // output built by hand.
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();

        // Create the builder and an empty document
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(true);
        factory.setCoalescing(true);
        Document doc=null;
        try{
            DocumentBuilder parser=factory.newDocumentBuilder();
            doc=parser.newDocument();
        }
        catch(Exception x){
            // Builder configuration failures surface as IllegalArgumentException carrying the
            // cause's text.
            throw new IllegalArgumentException(x.toString());
        }
        generateXML(in,doc,doc,null);
        // Cleared so toXML prints children in tree order for NDList output.
        dtdContent=null;
        if(dtdFormat!=null){
            // "internal" inlines DTD text that JavaDTD produces from the same list.
            if(dtdFormat.equals("internal")){
                JavaDTD dtdConv=new JavaDTD();
                dtd=(String)dtdConv.convert(in,null);
            }
            else if(dtdFormat.startsWith("SYSTEM ")
                    ||dtdFormat.startsWith("PUBLIC ")){
                // The DOCTYPE name comes from rootName first, then the list's name, then the fixed
                // default also used for the root element.
                String name=null;
                if(rootName!=null)
                    name=rootName;
                else if(in.getName()!=null)
                    name=in.getName();
                else
                    name="ZenvizoData";
                StringBuffer sbDtd=new StringBuffer("<!DOCTYPE ");
                // For example, "OrderList" becomes "order-list", matching how element names are
                // hyphenated elsewhere.
                if(!allowJavaEncodingName)
                    name=toXMLEncodingName(name).toLowerCase();
                sbDtd.append(name)
                    .append(' ')
                    .append(dtdFormat)
                    .append('>');
                // The external id is copied verbatim after the name and a space, then the
                // declaration is closed with '>'.
                dtd=sbDtd.toString();
            }
        }
        StringBuffer sb=new StringBuffer();
        // Printing reads dtd, standalone and xsdFormat, so every value above must be set before
        // this call.
        toXML(doc,sb);
        String xml=sb.toString();
        return xml;
    }

    @Override
    public Object convert(Object in, Object oo) {
        // The two-argument form always asks for application/xml.
        return convert(in,null,oo,"application/xml");
    }

    @Override
    public Object convert(Object in, String mi,Object oo, String mimeout) {

        // Rejected at once, because the root name is derived from the input's class.
        if(in==null)throw new NullPointerException("input");
        if(format&&indent>0){
            StringBuffer stab=new StringBuffer();
            for(int i=0;i<indent;i++)
                stab.append(' ');
            tab=stab.toString();
            toRight=0;
        }
        else
            tab=null;

        // NDList input takes the list path; the input and output mime arguments are not passed on.
        if(in instanceof NDList){
            return(convert((NDList)in,null,null,mimeout));
        }

        boolean returnDocument=false;
        try{
            // Both mime checks share one try, and any failure is swallowed, so if the
            // XMLSerializableClass test throws (for example when the parameter is absent), the
            // x-dom test is skipped and text is returned.
            MimeType mt=new MimeType(mimeout);
            if(mt.getParameter("XMLSerializableClass").equals("ignore"))
                ignoreXMLSer=true;
            if("x-dom".equals(mt.getSubType())){
                returnDocument=true;
            }
        }
        catch(Throwable mex){};
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();

        // Create the builder and an empty document
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(true);
        factory.setCoalescing(true);
        Document doc=null;
        try{
            DocumentBuilder parser=factory.newDocumentBuilder();
            doc=parser.newDocument();
        }
        catch(Exception x){
            throw new IllegalArgumentException(x.toString());
        }

        // A class may name a substitute through a public static String field XMLSerializableClass;
        // if the field is missing or unreadable, the real class name is used.
        String cn=null;
        if(ignoreXMLSer){
            cn=in.getClass().getName();
        }
        else{
            try{
                cn=(String)in.getClass().getField("XMLSerializableClass").get(null);
            }
            catch(Throwable fex){  // fex can be NoSuchField or IllegalAccess..
                cn=in.getClass().getName();
            }
        }

        // Without rootName the simple name is used: "[Lcom.x.Foo;" becomes "Foo;", then "Foo". A
        // primitive array such as "[I" has no dot and keeps its whole name.
        String rn=rootName;
        if(rn==null){
            rn=cn.substring(cn.lastIndexOf('.')+1);
            if(rn.endsWith(";")) // handles array class names
                rn=rn.substring(0,rn.length()-1);
        }
        // For example, "MyBean" becomes "My-bean", then "my-bean".
        if(!allowJavaEncodingName){
            rn=toXMLEncodingName(rn);
            rn=rn.toLowerCase();
        }
        Element data = doc.createElement(rn);
        doc.appendChild(data);
        // Added on every call; addConstraint skips duplicates, so repeated conversions do not grow
        // the lists.
        for(int idx=0;idx<screenField.length;idx++){
            addExclude(screenField[idx]);
        }
        // Fills the root element that was just attached.
        generateJOXML(in,doc,data,rn,mimeout);

        // The Document is returned before any DTD handling, so DOCTYPE options have no effect on
        // x-dom output.
        if (returnDocument) {
          return doc;
        }

        // No DOCTYPE is printed for "internal" here, since object input has no generated DTD.
        dtdContent=null;
        if(dtdFormat!=null)
            if(dtdFormat.equals("internal")){
                dtd=null;
            }
            else if(dtdFormat.startsWith("SYSTEM ")
                    ||dtdFormat.startsWith("PUBLIC ")){
                // Unlike the root element, this uses the real simple class name even when
                // XMLSerializableClass names another class.
                String name=null;
                if(rootName!=null)
                    name=rootName;
                else{
                    name=in.getClass().getName();
                    int idx=name.lastIndexOf('.');
                    name=name.substring(idx+1);
                };

                StringBuffer sbDtd=new StringBuffer("<!DOCTYPE ");
                if(!allowJavaEncodingName)
                    name=toXMLEncodingName(name).toLowerCase();
                sbDtd.append(name)
                    .append(' ')
                    .append(dtdFormat)
                    .append('>');
                try{
                    // Builds the DTD content model that toXML uses to order child elements; a
                    // parse error becomes IllegalArgumentException.
                    dtdContent=new DTDContent(name,dtdFormat);
                }
                catch(SAXException sex){
                    throw new IllegalArgumentException(sex.toString());
                }
                dtd=sbDtd.toString();
            }

        // At this step, doc contains the full document
        StringBuffer sb=new StringBuffer();
        toXML(doc,sb);
        String xml=sb.toString();
        return xml;
    }


    /**
     * The first matching branch wins, so branch order sets precedence: arrays come first, then
     * NDList, then DOM records, then Map, List and Set, then the text-only classes, with bean
     * introspection as the fallback. The tok argument names the elements the writers create.
     */
    void generateJOXML(Object in, Document doc, Element parent, String tok, String m){
        Element data=null;
        if(_debug_){
            System.err.println("INNN "+in.getClass()+" array "+in.getClass().isArray());
        }
        Class inClass=in.getClass();
        if(inClass.isArray()){
            generateArray(in,doc,parent,tok,m);
        }
        else{
        String cn=in.getClass().getName();
        if(in instanceof NDList) {
            generateXML((NDList)in,doc,parent,tok);
        }
        else if(in instanceof DomMappedRecord){
            // A mapped record is turned into an indexed record, and its record name replaces the
            // caller's token.
            in=DelegateRec.createIndexedRecord((DomMappedRecord)in);
            tok=((DomIndexedRecord)in).getRecordName();
            generateDomRecord((DomIndexedRecord)in,doc,parent,tok);
        }
        else if(in instanceof DomIndexedRecord){
            tok=((DomIndexedRecord)in).getRecordName();
            generateDomRecord((DomIndexedRecord)in,doc,parent,tok);
        }
        else if(in instanceof Map){
            // Collections write their entries and then their bean properties into the same parent
            // element.
            generateMap((Map)in,doc,parent,tok,m);
            generateBean(in,doc,parent,tok,m);
        }
        else if(in instanceof List){
            generateList((List)in,doc,parent,tok,m);
            generateBean(in,doc,parent,tok,m);
        }
        else if(in instanceof Set){
            generateSet((Set)in,doc,parent,tok,m);
            generateBean(in,doc,parent,tok,m);
        }
        else if(finalVals.get(cn)!=null){
            // Values such as Strings and boxed numbers become a single text node inside the
            // parent.
            parent.appendChild(doc.createTextNode(in.toString()));
        }
        else
            generateBean(in,doc,parent,tok,m);
        }
    }


    /**
     * Builds one element named defTok, or the list's name, or "ZenvizoData", copies the list's
     * properties as attributes, writes one child per entry, and appends the element to parent
     * last.
     */
    void generateXML(NDList in, Document doc, Node parent, String defTok){
        if(_debug_)System.err.println("generateXML "+defTok+" size "+in.size());
        String tok=defTok;
        if(tok==null||tok.length()==0){
            tok=in.getName();
            if(tok==null||tok.length()==0){
                tok=new String("ZenvizoData");
            }
        }
        if(_debug_)System.err.println("generateXML "+tok+" size "+in.size());
        Element data= doc.createElement(tok);
        // The class comment comes first among the element's children.
        if(addComments)
            data.appendChild(doc.createComment("JavaClass "+in.getClass().getName()));
        // A list without properties makes propertyNames throw, which the catch below absorbs, so
        // the element simply has no attributes.
        Properties p=in.getProperties();
        try{
            Enumeration e=p.propertyNames();
            while(e.hasMoreElements()){
                String name=(String)e.nextElement();
                data.setAttribute(name,p.getProperty(name));
            }

        }
        catch(java.lang.NullPointerException pnull){}

        // Filtering uses the list's runtime class name with each entry key.
        String cn=in.getClass().getName();
        int j=in.size();
        for(int ind=0;ind<j;ind++){
            String name=(String)((NDEntry)in.get(ind)).getKey();
            // A null key is given the placeholder name so it can still be filtered and used as an
            // element name.
            if(name==null)name="N-u-l-l";
            // An entry is skipped if it is excluded, or if a visible table exists and does not
            // list it.
            if((exclude==null||!hasConstraint(exclude,cn,name))
                    &&(visible==null||hasConstraint(visible,cn,name))){
                NDEntry ent=(NDEntry)in.get(ind);
                if(ent!=null){
                    Object val=ent.getValue();
                    Properties att=ent.getProperties();
                    // An entry is written if it has a value or at least one property; otherwise
                    // only generateAll keeps it as an empty element.
                    boolean generate=generateAll;
                    if(val!=null){
                        generate=true;
                    }
                    else if(att!=null&&att.size()>0)
                        generate=true;
                    if(generate){
                        if(_debug_&&val!=null)System.err.println("generateXML "+defTok+" elem "+val.getClass().getName());
                        // A nested list becomes its own element, named after the key, directly
                        // under data, with no extra wrapper.
                        if(val instanceof NDList){
                            generateXML((NDList)val,doc,data,name);
                        }
                        else{
                            Element field=doc.createElement(name);
                            if(att!=null){
                                Enumeration fe=att.propertyNames();
                                while(fe.hasMoreElements()){
                                    String fname=(String)fe.nextElement();
                                    field.setAttribute(fname,att.getProperty(fname));
                                }
                            }
                            if(val!=null){
                                // Strings become text; byte arrays become Base64 text marked with
                                // content-type="base64"; other arrays and objects recurse.
                                if(val instanceof String)
                                    field.appendChild(doc.createTextNode((String)val));
                                else if(val instanceof byte[]){
                                    Base64Encoder b64=new Base64Encoder((byte[])val);
                                    field.appendChild(doc.createTextNode(b64.processString()));
                                    field.setAttribute("content-type","base64");
                                }
                                else if(val.getClass().isArray()){
                                    if(addComments)
                                        field.appendChild(doc.createComment("JavaClass "+val.getClass().getName()));
                                    // For example, key "items" holding a String[] gives an items
                                    // element that contains one "items-e" element per string.
                                    generateJOXML(val,doc,field,name+"-e",null);
                                }
                                else
                                    generateJOXML(val,doc,field,name,null);
                            }
                            data.appendChild(field);

                        }
                    }
                }
            }
        }
        // Attached only after all children are built.
        parent.appendChild(data);
    }

    //---generateDomRecord

     /** @param in a DomIndexedRecord
         @param doc   a Document
         @param parent a parent node
         @param defTok  the node name
        */    
    void generateDomRecord(DomIndexedRecord in, Document doc, Node parent, String defTok){
        if(_debug_)System.err.println("generateDomRecord "+defTok+" size "+in.size());
        String tok=defTok;
        if(tok==null||tok.length()==0){
            tok=in.getRecordName();
            if(tok==null||tok.length()==0){
                tok=new String("ZenvizoData");
            }
        }
        if(_debug_)System.err.println("generateDomRecord "+tok+" size "+in.size());
        Element data= doc.createElement(tok);
        Properties p=in.getAttributes();

        try{
            Enumeration e=p.propertyNames();
            while(e.hasMoreElements()){
                String name=(String)e.nextElement();
                // A null attribute set makes propertyNames throw, which the catch below absorbs.
                if (p.getProperty(name).length()>0 && domInternalAtts.get(name)==null) {
                   data.setAttribute(name,p.getProperty(name));
                }
            }

        }
        catch(java.lang.NullPointerException pnull){}

        String cn=in.getClass().getName();
        int j=in.size();
        for(int ind=0;ind<j;ind++){
            DomElement elem=(DomElement)in.get(ind);
            String name=elem.getElementName();
            if(name==null)name="N-u-l-l";
            if((exclude==null||!hasConstraint(exclude,cn,name))
                    &&(visible==null||hasConstraint(visible,cn,name))){

               if(_debug_)System.err.println("generateDomRecord "+defTok+" elem "+elem.getClass().getName());
               // A nested record recurses under the element's own name.
               if(elem instanceof DomIndexedRecord){
                    generateDomRecord((DomIndexedRecord)elem,doc,data,name);
               }
               else {
            
                  Properties att=elem.getAttributes();
                  // Any element that is not a record is expected to be DomData with a String
                  // value; anything else throws ClassCastException.
                  String val=(String)((DomData) elem).getValue();
                  boolean generate=generateAll;
                  // Written if the value is non-empty, or if at least one attribute would actually
                  // be printed; empty or internal-only attributes do not count.
                  if(val!=null&&val.length()>0){
                        generate=true;
                  }
                  else if(att!=null&&att.size()>0){
                        Enumeration fe=att.propertyNames();
                        while(fe.hasMoreElements()){
                            String fname=(String)fe.nextElement();
                            // skip empty and DOM-internal attributes
                            if(att.getProperty(fname).length()>0 && domInternalAtts.get(fname)==null){
                              generate=true;
                              break;
                            }
                        }
                  }
                  if(generate){
                        Element field=doc.createElement(name);
                        if(att!=null){
                              Enumeration fe=att.propertyNames();
                              while(fe.hasMoreElements()){
                                   String fname=(String)fe.nextElement();
                              // skip empty and DOM-internal attributes
                                    if(att.getProperty(fname).length()>0 && domInternalAtts.get(fname)==null)
                                        field.setAttribute(fname,att.getProperty(fname));
                              }
                        }
                        // The value is always added as a text node, after the filtered attributes.
                        field.appendChild(doc.createTextNode(val));
                        data.appendChild(field);
                  }
               }  
            } 
        }
        parent.appendChild(data);
     }


    /**
     * Prints node and its subtree recursively. Element, comment and closing-tag handling move
     * toRight up and down so that every tag lines up with its depth. Output goes straight into sb.
     */
    public void toXML(final Node node, final StringBuffer sb) {

        boolean root=false;

        // is there anything to do?
        if(node==null){
            // A null node still steps the depth back when formatting.
            if(format)
                toRight--;
            return;
        }

        boolean tagClosed=false;
        int type=node.getNodeType();
        switch(type){
        // print document
            case Node.DOCUMENT_NODE: {
                // The document prints initialTab, the optional header, the optional DOCTYPE, then
                // recurses into the root element.
                sb.append(initialTab);
                if(!canonical){
                    if(xmlHeader){
                        sb.append("<?xml version=\"1.0\" encoding=\"")
                               .append(encoding)
                               .append("\"");

                        // standalone="yes" is written only when no DTD reference and no xsd
                        // setting is present.
                        if(standalone&&xsdFormat==null){
                            sb.append(" standalone=\"yes\" ?>");
                        }else{
                            sb.append("?>");
                        }
                    }
                }
                // An xsd setting suppresses the DOCTYPE even when dtd is set.
                if(dtd!=null&&xsdFormat==null){
                    sb.append(nl)
                           .append(dtd);
                }
                toXML(((Document)node).getDocumentElement(),sb);
                break;
            }

                // print element with attributes
            case Node.ELEMENT_NODE: {
                // Children of the document (the root) stay at depth 0 and are flagged as root;
                // every other element is one level deeper.
                if(format){
                    if(node.getParentNode().getNodeType()!=Node.DOCUMENT_NODE)
                        toRight++;
                    else
                        root=true;
                    // Starts the tag on a new line unless the buffer is empty or already ends with
                    // one.
                    if(newLine&&sb.length()>=1&&sb.charAt(sb.length()-1)!=nlc)
                        sb.append(nl);
                    sb.append(initialTab);
                    if(tab!=null)
                        for(int i=0;i<toRight;i++)
                            sb.append(tab);
                }
                sb.append('<');
                String nodeName=node.getNodeName();
                sb.append(nodeName);
                // Attributes are copied in the order the NamedNodeMap returns them; no reordering
                // takes place.
                Attr attrs[]=sortAttributes(node.getAttributes());
                String mytab="";
                // Pads later attributes to the column just after the tag name. For example, if the
                // current line is "  <item", nbsp is 7, so the second attribute starts under the
                // space after "item".
                if(alignParams&&attrs.length>0){
                    int lastNl=sb.lastIndexOf(nl);
                    int nbsp=sb.length()-lastNl-1;
                    StringBuffer mysb=new StringBuffer();
                    for(int i=0;i<nbsp;i++)
                        mysb.append(" ");
                    mytab=mysb.toString();
                }
                for(int i=0;i<attrs.length;i++){
                    Attr attr=attrs[i];
                    sb.append(' ');
                    sb.append(attr.getNodeName());
                    sb.append("=\"");
                    sb.append(normalize(attr.getNodeValue()));
                    sb.append('"');
                    if(alignParams&&i<attrs.length-1){
                        sb.append(nl).append(mytab);
                    }
                }
                // xsd text is added only to the root start tag.
                if(root&&xsdFormat!=null)
                    sb.append(' ').append(xsdFormat);
                // An empty element in condensed mode closes itself, so the depth is stepped back
                // here, since the closing-tag code below is skipped.
                if(condensed&&node.getChildNodes().getLength()==0){
                    sb.append("/>");
                    tagClosed=true;
                    toRight--;
                    if(format&&toRight>=0)
                        sb.append(nl);
                }
                else{
                    sb.append('>');
                    tagClosed=false;
                }

                NodeList children=node.getChildNodes();
                if(children!=null){
                    int len=children.getLength();
                    // Ordering applies only when there is a declaration model and more than one
                    // child. Children are then printed grouped by the order of names in the
                    // element's declaration.
                    if(dtdContent!=null
                       &&len>1){
                        // The lookup uses the hyphenated form of the name, while the printed tag
                        // keeps its original spelling.
                        if(!allowJavaEncodingName)
                            nodeName=toXMLEncodingName(nodeName);
                        DTDContent.Element elem=dtdContent.getElement(nodeName);
                        if(elem!=null){
                            while(elem.hasNext()){
                                String ename=(String)elem.next();
                                for(int i=0;i<len;i++){
                                    Node cld=children.item(i);
                                    if(cld.getNodeName().equals(ename))
                                        toXML(cld,sb);
                                }
                            }
                        }
                    }
                    else
                        for(int i=0;i<len;i++)
                            toXML(children.item(i),sb);
                }
                break;
            }

                // handle entity reference nodes
            case Node.ENTITY_REFERENCE_NODE: {
                // Canonical output expands the reference's children; otherwise the reference is
                // written as &name;.
                if(canonical){
                    NodeList children=node.getChildNodes();
                    if(children!=null){
                        int len=children.getLength();
                        for(int i=0;i<len;i++){
                            toXML(children.item(i),sb);
                        }
                    }
                }
                else{
                    sb.append('&');
                    sb.append(node.getNodeName());
                    sb.append(';');
                }
                break;
            }

                // print cdata sections
            case Node.CDATA_SECTION_NODE: {
                // CDATA is printed as escaped text, without CDATA markers.
                sb.append(normalize(node.getNodeValue()));
                break;
            }

                // print text
            case Node.TEXT_NODE: {
                sb.append(normalize(node.getNodeValue()));
                break;
            }

                // print processing instruction
            case Node.PROCESSING_INSTRUCTION_NODE: {
                // Processing instructions start on their own line at the current depth and end
                // with a line break.
                if(format){
                    if(sb.charAt(sb.length()-1)!=nlc)
                        sb.append(nl);
                    sb.append(initialTab);
                    if(tab!=null)
                        for(int i=0;i<toRight;i++)
                            sb.append(tab);
                }
                sb.append("<?");
                sb.append(node.getNodeName());
                String data=node.getNodeValue();
                if(data!=null&&data.length()>0){
                    sb.append(' ');
                    sb.append(data);
                }
                sb.append("?>");
                if(format)
                    sb.append(nl);
                break;
            }

            // Comments are indented one level deeper than the current depth, which is restored
            // after the comment.
            case Node.COMMENT_NODE: {
                if(format){
                    toRight++;
                    if(sb.charAt(sb.length()-1)!=nlc)
                        sb.append(nl);
                    sb.append(initialTab);
                    if(tab!=null)
                        for(int i=0;i<toRight;i++)
                            sb.append(tab);
                }
                sb.append("<!--");
                sb.append(((Comment)node).getData());
                sb.append("-->");
                if(format){
                    sb.append(nl);
                    toRight--;
                }
                break;
            }

            default:
                // Any other node type, such as a document type or attribute node, is rejected.
                throw new IllegalArgumentException(node.toString());
        }

        // After the children: if the last character ends a line (the children were elements), the
        // closing tag is indented to the opening tag's depth. Text-only content keeps it on the
        // same line. The depth then drops, so the root falls to -1 and gets no trailing line
        // break, while a child at depth 1 drops to 0 and does.
        if(type==Node.ELEMENT_NODE&&!tagClosed){
            if(format){
                if(sb.charAt(sb.length()-1)==nlc){
                    sb.append(initialTab);
                    if(tab!=null)
                        for(int i=0;i<toRight;i++)
                            sb.append(tab);
                }
                toRight--;
            }
            sb.append("</");
            String nodeName=node.getNodeName();
            sb.append(nodeName);
            sb.append('>');
            if(format&&toRight>=0)
                sb.append(nl);
        }
    } // toXML(Node)

    /**
     * Puts a hyphen before each uppercase letter after the first and lowercases it: "XMLData"
     * gives "X-m-l-data". Callers lowercase the result when they need all lower case. The loop
     * ends when charAt throws past the last character.
     */
    private String toXMLEncodingName(String tag){
        StringBuffer sb=new StringBuffer();
        char c;
        int i=0;
        try{
            for(;;){
                c=tag.charAt(i);
                if(i>0 && Character.isUpperCase(c)){
                    sb.append('-')
                        .append(Character.toLowerCase(c));
                }
                else
                    sb.append(c);
                i++;
            }
        }
        catch(IndexOutOfBoundsException e){
            //end of String reached
        };
        return sb.toString();
    }

    /** Normalizes the given string. */
    private String normalize(String s){
        // With allow-unnormalize set, text and attribute values are written unchanged.
        if(allowNoNormalize)
            return s;
        StringBuffer str=new StringBuffer();
        // A null value prints as an empty string.
        int len=(s!=null)?s.length():0;
        for(int i=0; i<len; i++){
            char ch=s.charAt(i);
            switch(ch){
                case '<': {
                    str.append("&lt;");
                    break;
                }
                case '>': {
                    str.append("&gt;");
                    break;
                }
                case '&': {
                    str.append("&amp;");
                    break;
                }
                // Double quotes are escaped because attribute values are always wrapped in them;
                // apostrophes pass through.
                case '"': {
                    str.append("&quot;");
                    break;
                }
                case '\n':
                case '\r': {
                    // In canonical mode LF and CR become "&#10;" and "&#13;".
                    if(canonical)
                        str.append("&#")
                               .append(Integer.toString(ch))
                               .append(';');
                    else
                        str.append(ch);
                    break;
                }
                default: {
                    str.append(ch);
                }
            }
        }
        return str.toString();
    }

    /**
     * Copies the attributes into an array in map order; a null map gives an empty array.
     */
    private Attr[] sortAttributes(NamedNodeMap attrs){
        int len=(attrs!=null)?attrs.getLength():0;
        Attr array[]=new Attr[len];
        for(int i=0;i<len;i++)
            array[i]=(Attr)attrs.item(i);
        return array;
    }

    /** Generates the array tok contained in in. */
    void generateArray(Object in, Document doc, Element parent, String tok, String m){
        Element data=null;
        if(_debug_)System.err.println("generate array:"+tok);
        Class inClass=in.getClass();
        if(in instanceof byte[]){
            data=doc.createElement(tok);
            parent.appendChild(data);
            Base64Encoder b64=new Base64Encoder((byte[])in);
            data.appendChild(doc.createTextNode(b64.processString()));
            data.setAttribute("content-type","base64");
            return;
        }

        String cn=inClass.getName();
        char comp=cn.charAt(1);
        Object[] arg=null;
        // Primitive items are boxed and turned into Strings, so int[]{1,2} yields "1" and "2",
        // which later become text nodes.
        if(inClass.getComponentType().isPrimitive()){
            int size=Array.getLength(in);
            arg=new String[size];
            for(int i=0;i<arg.length;i++){
                arg[i]=Array.get(in,i).toString();
            }
        }
        else
            arg=(Object[])in;
        for(int i=0;i<arg.length;i++){
            if(_debug_) System.err.println("\t<"+tok+">");
            data=null;
            // For example, an item of class com.x.OrderLine maps to "order-line"; if allMaps has
            // that key, the element is named order-line instead of tok.
            if(allMaps!=null&&arg[i]!=null){
                String compName=arg[i].getClass().getName();
                int dot=compName.lastIndexOf(".");
                if(dot>0){
                    compName=toXMLEncodingName(compName.substring(dot+1)).toLowerCase();
                }
                if(allMaps.get(compName)!=null){
                    data=doc.createElement(compName);
                }
            }
            // Null items still produce an empty element, which keeps item positions.
            if(data==null)
                data=doc.createElement(tok);
            if(arg[i]!=null){
                if(arg[i].getClass().isArray()){
                    if(addComments)
                        data.appendChild(doc.createComment("JavaClass "+arg[i].getClass().getName()));
                    // Nested arrays name their inner items tok+"-e".
                    generateJOXML(arg[i],doc,data,tok+"-e",m);
                }
                else
                    generateJOXML(arg[i],doc,data,tok,m);
            };
            parent.appendChild(data);
        }
    }

    /** Generates the map tok contained in in. */
    void generateMap(Map in, Document doc, Element parent, String tok, String m){
        Element data=null;
        Class inClass=in.getClass();
        String cn=inClass.getName();
        Iterator e=in.keySet().iterator();
        while(e.hasNext()){
            try{
                String key=(String)e.next();
                if((exclude!=null&&hasConstraint(exclude,cn,key))
                        ||(visible!=null&&!hasConstraint(visible,cn,key)))
                    continue;
                Object val=in.get(key);
                // Array values get a container element named by the key, with items named
                // key+"-e".
                if(val.getClass().isArray()){
                    Element container=doc.createElement(key);
                    if(addComments)
                        container.appendChild(doc.createComment("JavaClass "+val.getClass().getName()));
                    generateJOXML(val,doc,container,key+"-e",m);
                    parent.appendChild(container);
                }
                else{
                    data=doc.createElement(key);
                    generateJOXML(val,doc,data,key,m);
                    // A non-array entry is attached only if writing it produced children, so
                    // values that write nothing leave no trace.
                    if(data.hasChildNodes())
                        parent.appendChild(data);
                }
            }
            catch(Exception x){}
        }
        // The class comment follows the entries.
        if(addComments)
            parent.appendChild(doc.createComment("JavaClass "+inClass.getName()));
    }

    /** Generates the list tok contained in in. */
    void generateList(List in, Document doc, Element parent, String tok, String m){
        Element data=null;
        Class inClass=in.getClass();
        String cn=inClass.getName();
        tok=tok.substring(tok.lastIndexOf('.')+1);
        Iterator e=in.iterator();
        while(e.hasNext()){
            try{
                Object val=e.next();
                data=doc.createElement(tok+"-e");
                if(val!=null){
                    if(val.getClass().isArray()){
                        Element container=doc.createElement(tok+"-e");
                        if(addComments)
                            container.appendChild(doc.createComment("JavaClass "+val.getClass().getName()));
                        // Array elements name their inner items tok+"-e-e", written inside data.
                        generateJOXML(val,doc,data,tok+"-e-e",m);
                    }
                    else{
                        generateJOXML(val,doc,data,tok+"-e",m);
                    }
                }
                parent.appendChild(data);
            }
            catch(Exception x){}
        }
        if(addComments)
            parent.appendChild(doc.createComment("JavaClass "+inClass.getName()));
    }

    /** Generates the set tok contained in in. */
    void generateSet(Set in, Document doc, Element parent, String tok, String m){
        Element data=null;
        Class inClass=in.getClass();
        String cn=inClass.getName();
        tok=tok.substring(tok.lastIndexOf('.')+1);
        Iterator e=in.iterator();
        while(e.hasNext()){
            try{
                Object val=e.next();
                data=doc.createElement(tok+"-e");
                if(val!=null){
                    if(val.getClass().isArray()){
                        Element container=doc.createElement(tok+"-e");
                        if(addComments)
                            container.appendChild(doc.createComment("JavaClass "+val.getClass().getName()));
                        generateJOXML(val,doc,data,tok+"-e-e",m);
                    }
                    else{
                        generateJOXML(val,doc,data,tok+"-e",m);
                    }
                }
                parent.appendChild(data);
            }
            catch(Exception x){}
        }
        if(addComments)
            parent.appendChild(doc.createComment("JavaClass "+inClass.getName()));
    }

    /** Generates the Java Bean tok contained in in. */
    void generateBean(Object in, Document doc, Element parent, String tok, String m){
        Element data=null;
        Class inClass=in.getClass();

        // File matches only by exact class, not by subclass.
        if(File.class.equals(inClass)){
            parent.appendChild(doc.createTextNode(in.toString()));
            return;
        }

        String cn=inClass.getName();
        if(_debug_)System.err.println("1. inClass="+inClass+" cn="+cn);
        // If a substitute class is named, its properties are introspected and filters use its
        // name. If Class.forName fails, the filter name changes but the introspected class does
        // not.
        if(!ignoreXMLSer){
            try{
                cn=(String)inClass.getField("XMLSerializableClass").get(null);
                inClass=Class.forName(cn);
            }
            catch(Throwable fex){};// fex can be NoSuchField or IllegalAccess..
        }
        if(_debug_)System.err.println("2. inClass="+inClass+" cn="+cn);
        try{
            // Introspector reports "class" for every object, so a single descriptor means there is
            // nothing else to write.
            BeanInfo bi=Introspector.getBeanInfo(inClass);
            PropertyDescriptor[] pd=bi.getPropertyDescriptors();
            if(_debug_)System.err.println("PD "+pd+" "+pd.length);
            if(pd.length==1){ // we obtain only the 'class' property
                return;
            }
            for(int i=0;i<pd.length;i++){
                Method met=pd[i].getReadMethod();
                if(_debug_)System.err.println("FLD "+pd[i].getName()+" : "+(met==null?"Method nulle...":met.getName()));
                if(met!=null){
                    String pName=pd[i].getName();

                    // Renaming happens before filtering and element naming, so exclude and visible
                    // entries must use the mapped name.
                    if(maps!=null){
                        String mappedName=(String)maps.get(pName);
                        if(mappedName!=null)
                            pName=mappedName;
                    }
                    if((exclude==null||!hasConstraint(exclude,cn,pName))
                            &&(visible==null||hasConstraint(visible,cn,pName))){
                        try{
                            // getField finds only public fields, so only a public transient field
                            // with the property's exact name suppresses the property.
                            Field fld=inClass.getField(pName);
                            if(Modifier.isTransient(fld.getModifiers())){
                                continue; // transient field
                            }
                        }
                        catch(Throwable nsf){
                            // nothing : keep going...
                        }

                        Class propType=pd[i].getPropertyType();
                        // The class property adds only a class comment.
                        if(met.getName().equals("getClass")){
                            if(addComments)
                                parent.appendChild(doc.createComment("JavaClass "+cn));
                        }
                        else{
                            // For collections, a getSize property is left out.
                            if(in instanceof Collection&&met.getName().equals("getSize")) // reject size extra methods
                                continue;
                            if(_debug_){
                                System.err.println("invoking:"+met.getName()+" on:"+in);
                            };
                            // An exception from the getter reaches the outer catch, which ends
                            // this whole bean, so the remaining properties are not written.
                            Object pv=met.invoke(in); 
                            if(_debug_){
                                System.err.println("pName:"+pName+" pv:"+pv);
                            };
                            // A null value is written, as an empty element, only with
                            // generate-all.
                            if((pv!=null)||generateAll){
                                if(!allowJavaEncodingName){
                                    pName=toXMLEncodingName(pName);
                                }
                                if(pv==null){
                                    data=doc.createElement(pName);
                                    parent.appendChild(data);
                                }
                                else if(pv instanceof Properties){
                                    Enumeration e=((Properties)pv).propertyNames();
                                    while(e.hasMoreElements()){
                                        String n=(String)e.nextElement();
                                        String v=((Properties)pv).getProperty(n);
                                        parent.setAttribute(n,v);
                                    }
                                }
                                else if(pv instanceof NDList){
                                    // An NDList value becomes an element named after the property.
                                    generateXML((NDList)pv,doc,parent,pName);
                                }
                                else{
                                    Object[] apv=null;
                                    if(pv.getClass().isArray()){
                                        try{
                                            // Casting a primitive array to Object[] fails, so it
                                            // goes through generateArray under the property name.
                                            apv=(Object[])pv;
                                        }
                                        catch(ClassCastException ccx){
                                            // Handle array of primitive types
                                            generateJOXML(pv,doc,parent,pName,m);
                                            continue;
                                        }
                                    }
                                    else{
                                        // A single value is wrapped so it can share the array
                                        // loop.
                                        apv=new Object[1];
                                        apv[0]=pv;
                                    }
                                    // Each item becomes a sibling element with no wrapper: a
                                    // getLines() returning three items yields three "lines"
                                    // elements in parent.
                                    for(int ind=0;ind<apv.length;ind++){
                                        data=null;
                                        if(allMaps!=null&&apv[ind]!=null){
                                            String compName=apv[ind].getClass().getName();
                                            int dot=compName.lastIndexOf(".");
                                            if(dot>0){
                                                compName=toXMLEncodingName(compName.substring(dot+1)).toLowerCase();
                                            }
                                            if(allMaps.get(compName)!=null){
                                                data=doc.createElement(compName);
                                            }
                                        }
                                        if(data==null){
                                            data=doc.createElement(pName);
                                        }
                                        if(apv[ind]!=null){
                                            if(apv[ind].getClass().isArray()){
                                                if(addComments)
                                                    data.appendChild(doc.createComment("JavaClass "+apv[ind].getClass().getName()));
                                                generateJOXML(apv[ind],doc,data,pName+"-e",m);
                                            }
                                            else{
                                                generateJOXML(apv[ind],doc,data,pName,m);
                                            }
                                        };
                                        parent.appendChild(data);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e){
            // Introspection and getter failures are printed and stop output for this bean; the
            // conversion itself continues.
            e.printStackTrace();
        }
    } // generateBean

}

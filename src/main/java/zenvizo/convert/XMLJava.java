package zenvizo.convert;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zenvizo.data.NDList;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Converts XML text into Java objects: the inverse of JavaXML.
 * Elements and attributes are set on the bean through its setters
 * (element "config-property" or "configProperty" -> setConfigProperty),
 * repeated elements fill arrays, and the class of an element is found
 * through the package.N= directives when no target object is given.
 * Both the Java names and their XML encodings are read, so the
 * allow-java-encodings and class-comments directives of JavaXML need
 * nothing here.
 **/
public class XMLJava extends AbstractConverter implements Converter {
    static final String[] inType={"java.lang.String","[B","java.io.InputStream","java.io.File"};
    static final String[] inMime={"application/xml","text/xml"};
    static final String[] outType={"java.lang.Object"};

    public boolean _debug_=false;

    TreeMap packages=new TreeMap();     // package.N=name
    HashMap maps;                       // map.property=element
    HashMap allMaps;                    // map-all.element=property
    boolean ignoreComments=true;        // when false, "JavaClass x" comments give the class

    public XMLJava() {
        setAccepted("in","type",inType);
        setAccepted("in","mime",inMime);
        setAccepted("out","type",outType);
    }

    @Override
    public void setFormat(String f){
        super.setFormat(f);
        Properties p=NDList.ParseProperties(f);
        if(p==null)
            throw new IllegalArgumentException(f);
        Enumeration e=p.keys();
        while(e.hasMoreElements()){
            String key=(String)e.nextElement();
            String val=p.getProperty(key).trim();
            if(key.startsWith("package.")){
                packages.put(key.substring("package.".length()),val);
            }
            else if(key.startsWith("map.")){
                if(maps==null)
                    maps=new HashMap();
                maps.put(val,key.substring("map.".length()));
            }
            else if(key.startsWith("map-all.")){
                if(allMaps==null)
                    allMaps=new HashMap();
                allMaps.put(key.substring("map-all.".length()),val);
            }
            else if(key.equals("ignore-comments")){
                ignoreComments=!val.equals("false");
            }
        }
    }

    /**
     * Parses an XML text into a DOM document.
     * @throws IllegalArgumentException if the text is not well formed
     */
    public Document parse(String xml){
        return parse(new InputSource(new StringReader(xml)));
    }

    Document parse(InputSource is){
        try{
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setCoalescing(true);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            DocumentBuilder parser=factory.newDocumentBuilder();
            parser.setErrorHandler(new ErrorHandler(false){
                public void fatalError(org.xml.sax.SAXParseException x) throws org.xml.sax.SAXException{
                    throw x;
                }
            });
            return parser.parse(is);
        }
        catch(Exception x){
            throw new IllegalArgumentException(x.toString());
        }
    }

    @Override
    public Object convert(Object in, Object out){
        InputSource is;
        if(in==null)
            throw new NullPointerException("input");
        else if(in instanceof byte[])
            is=new InputSource(new ByteArrayInputStream((byte[])in));
        else if(in instanceof InputStream)
            is=new InputSource((InputStream)in);
        else if(in instanceof File)
            is=new InputSource(((File)in).toURI().toString());
        else
            is=new InputSource(new StringReader(in.toString()));
        Element root=parse(is).getDocumentElement();
        try{
            if(out==null){
                Class cl=classOf(root,Object.class);
                if(cl==null)
                    throw new IllegalArgumentException("no class for element "+name(root)+" in "+packages.values());
                return value(root,cl);
            }
            fill(out,root);
            return out;
        }
        catch(IllegalArgumentException x){
            throw x;
        }
        catch(Exception x){
            if(_debug_)x.printStackTrace();
            throw new IllegalArgumentException(x.toString());
        }
    }

    static String name(Node n){
        return n.getLocalName()!=null?n.getLocalName():n.getNodeName();
    }

    /** "config-property" and "ConfigProperty" both give "configproperty" */
    static String key(String name){
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<name.length();i++){
            char c=name.charAt(i);
            if(c!='-')
                sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    static String className(String name){
        StringBuilder sb=new StringBuilder();
        boolean up=true;
        for(int i=0;i<name.length();i++){
            char c=name.charAt(i);
            if(c=='-')
                up=true;
            else{
                sb.append(up?Character.toUpperCase(c):c);
                up=false;
            }
        }
        return sb.toString();
    }

    Class load(String cn){
        try{
            return Class.forName(cn);
        }
        catch(Throwable t){
            try{
                return Class.forName(cn,true,Thread.currentThread().getContextClassLoader());
            }
            catch(Throwable t2){
                return null;
            }
        }
    }

    /** The class of an element: its JavaClass comment, else its name in the packages */
    Class classOf(Element elem, Class declared){
        if(!ignoreComments){
            for(Node n=elem.getFirstChild();n!=null;n=n.getNextSibling()){
                if(n instanceof Comment){
                    String c=((Comment)n).getData().trim();
                    if(c.startsWith("JavaClass ")){
                        Class cl=load(c.substring("JavaClass ".length()).trim());
                        if(cl!=null&&!cl.isArray()&&declared.isAssignableFrom(cl))
                            return cl;
                    }
                }
            }
        }
        String cn=className(name(elem));
        for(java.util.Iterator it=packages.values().iterator();it.hasNext();){
            Class cl=load(it.next()+"."+cn);
            if(cl!=null&&declared.isAssignableFrom(cl))
                return cl;
        }
        if(declared!=Object.class&&!declared.isInterface()&&!Modifier.isAbstract(declared.getModifiers()))
            return declared;
        return null;
    }

    static String text(Element elem){
        StringBuilder sb=new StringBuilder();
        for(Node n=elem.getFirstChild();n!=null;n=n.getNextSibling()){
            if(n.getNodeType()==Node.TEXT_NODE||n.getNodeType()==Node.CDATA_SECTION_NODE)
                sb.append(n.getNodeValue());
        }
        return sb.toString();
    }

    static List children(Element elem){
        ArrayList l=new ArrayList();
        for(Node n=elem.getFirstChild();n!=null;n=n.getNextSibling()){
            if(n instanceof Element)
                l.add(n);
        }
        return l;
    }

    static boolean base64(Element elem){
        return "base64".equals(elem.getAttribute("content-type"));
    }

    static byte[] decode(String s){
        return Base64.getMimeDecoder().decode(s.trim());
    }

    /** The value of an element for a property of the given type */
    Object value(Element elem, Class type) throws Exception{
        if(type.isPrimitive()||JavaLang.finalVals.get(type.getName())!=null){
            String cn=type.isPrimitive()?wrapper(type).getName():type.getName();
            String t=text(elem);
            Object v=JavaLang.javaLangVal(type==String.class?t:t.trim(),cn);
            if(v==null)
                throw new IllegalArgumentException(name(elem)+": "+t+" is not a "+type.getName());
            return v;
        }
        if(type==byte[].class)
            return decode(text(elem));
        if(type==File.class)
            return new File(text(elem).trim());
        if(type.isArray()){
            List l=children(elem);
            Object arr=Array.newInstance(type.getComponentType(),l.size());
            for(int i=0;i<l.size();i++)
                Array.set(arr,i,value((Element)l.get(i),type.getComponentType()));
            return arr;
        }
        List kids=children(elem);
        Class cl=classOf(elem,type);
        if(cl==null){
            if(Map.class.isAssignableFrom(type))
                cl=HashMap.class;
            else if(Collection.class.isAssignableFrom(type))
                cl=ArrayList.class;
            else if(kids.isEmpty())
                return base64(elem)?(Object)decode(text(elem)):text(elem);
            else
                throw new IllegalArgumentException("no class for element "+name(elem));
        }
        if(JavaLang.finalVals.get(cl.getName())!=null)
            return value(elem,cl);
        Object bean=cl.newInstance();
        fill(bean,elem);
        return bean;
    }

    static Class wrapper(Class c){
        if(c==int.class) return Integer.class;
        if(c==long.class) return Long.class;
        if(c==boolean.class) return Boolean.class;
        if(c==double.class) return Double.class;
        if(c==float.class) return Float.class;
        if(c==short.class) return Short.class;
        if(c==byte.class) return Byte.class;
        if(c==char.class) return Character.class;
        return c;
    }

    /** Sets the attributes and child elements of elem on the bean */
    void fill(Object bean, Element elem) throws Exception{
        HashMap props=new HashMap();
        PropertyDescriptor propsHolder=null;
        BeanInfo bi=Introspector.getBeanInfo(bean.getClass());
        PropertyDescriptor[] pd=bi.getPropertyDescriptors();
        for(int i=0;i<pd.length;i++){
            if(pd[i].getWriteMethod()!=null){
                props.put(key(pd[i].getName()),pd[i]);
                if(pd[i].getPropertyType()==Properties.class)
                    propsHolder=pd[i];
            }
        }

        // attributes
        NamedNodeMap atts=elem.getAttributes();
        for(int i=0;i<atts.getLength();i++){
            Attr att=(Attr)atts.item(i);
            String an=att.getName();
            if(an.startsWith("xmlns")||an.startsWith("xsi:")||an.equals("content-type"))
                continue;
            PropertyDescriptor p=(PropertyDescriptor)props.get(key(name(att)));
            if(p!=null&&(p.getPropertyType().isPrimitive()||JavaLang.finalVals.get(p.getPropertyType().getName())!=null)){
                String cn=p.getPropertyType().isPrimitive()?wrapper(p.getPropertyType()).getName():p.getPropertyType().getName();
                set(bean,p.getWriteMethod(),JavaLang.javaLangVal(att.getValue(),cn));
            }
            else if(propsHolder!=null){
                Properties pr=(Properties)propsHolder.getReadMethod().invoke(bean);
                if(pr==null){
                    pr=new Properties();
                    set(bean,propsHolder.getWriteMethod(),pr);
                }
                pr.setProperty(an,att.getValue());
            }
        }

        // child elements, grouped by property
        List kids=children(elem);
        ArrayList order=new ArrayList();
        HashMap groups=new HashMap();
        for(int i=0;i<kids.size();i++){
            Element kid=(Element)kids.get(i);
            String en=name(kid);
            String pn=en;
            if(maps!=null&&maps.get(en)!=null)
                pn=(String)maps.get(en);
            else if(allMaps!=null&&allMaps.get(en)!=null)
                pn=(String)allMaps.get(en);
            PropertyDescriptor p=(PropertyDescriptor)props.get(key(pn));
            // a mapped element keeps its own property where the bean has no mapped one
            if(p==null)
                p=(PropertyDescriptor)props.get(key(en));
            if(p==null){
                if(bean instanceof Map){
                    Map m=(Map)bean;
                    m.put(en,value(kid,Object.class));
                }
                else if(bean instanceof Collection){
                    ((Collection)bean).add(value(kid,Object.class));
                }
                else if(_debug_)
                    System.err.println("XMLJava: no property for "+en+" in "+bean.getClass().getName());
                continue;
            }
            ArrayList group=(ArrayList)groups.get(p);
            if(group==null){
                group=new ArrayList();
                groups.put(p,group);
                order.add(p);
            }
            group.add(kid);
        }
        for(int i=0;i<order.size();i++){
            PropertyDescriptor p=(PropertyDescriptor)order.get(i);
            ArrayList group=(ArrayList)groups.get(p);
            Class type=p.getPropertyType();
            Object val;
            if(type==byte[].class){
                Element kid=(Element)group.get(0);
                // JavaXML puts the content of a byte[] property in its parent
                val=decode(base64(kid)||!base64(elem)?text(kid):text(elem));
            }
            else if(type.isArray()&&!(group.size()==1&&nested((Element)group.get(0)))){
                val=Array.newInstance(type.getComponentType(),group.size());
                for(int j=0;j<group.size();j++)
                    Array.set(val,j,value((Element)group.get(j),type.getComponentType()));
            }
            else
                val=value((Element)group.get(group.size()-1),type);
            set(bean,p.getWriteMethod(),val);
        }
    }

    /** an array of arrays, written as one element holding its "-e" components */
    static boolean nested(Element elem){
        List l=children(elem);
        return !l.isEmpty()&&name((Element)l.get(0)).endsWith("-e");
    }

    static void set(Object bean, Method m, Object val) throws Exception{
        try{
            m.invoke(bean,new Object[]{val});
        }
        catch(java.lang.reflect.InvocationTargetException x){
            Throwable t=x.getTargetException();
            throw (t instanceof Exception)?(Exception)t:x;
        }
    }
}

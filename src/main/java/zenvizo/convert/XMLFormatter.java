package zenvizo.convert;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.XmlIndexedRecord;
import zenvizo.connector.cci.XmlMappedRecord;
import zenvizo.connector.cci.XmlMetaData;
import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.util.FileContent;

import org.xml.sax.SAXException;

/**
 * Formatter <code>NDList</code> as XML String
 * from {@link zenvizo.connector.cci.XmlIndexedRecord XmlIndexedRecord} or {@link zenvizo.connector.cci.XmlMappedRecord XmlMappedRecord}
 * containing a {@link zenvizo.data.NDList NDList}. The name of the list is the XML root element name
 * ("ZenvizoData" if null). Each entry of the list is a sub-node; an <code>NDList</code> value
 * is represented as nested nodes. Properties of the entry (or of a nested <code>NDList</code>)
 * become attributes of the node.
 *
 * MetaData properties:
 *	<ul>
 *	<li>dtd: "dtd=..." prefix removed, "xsd=..." ignored, "internal" (generated DTD),
 *	"SYSTEM ..." / "PUBLIC ..." (external DTD) or "&lt;!..." (DTD content, fixes element order)</li>
 *	<li>generateAll</li>
 *	<li>xmlHeader: include an XML header in XML</li>
 *	<li>indent: number of spaces to indent child nodes (0 or less = no indent)</li>
 *	<li>CharacterSetMap: Java class name for Character Set Map, gives the encoding name</li>
 *	</ul>
 *
 * Properties given to <code>format</code>: ascii, indent, allow-java-encodings, generate-all,
 * xml-header, allow-short-null.
 */
public class XMLFormatter implements Formatter {
	
	private String nl=System.getProperty("line.separator");
	
	/* last char of the line separator */
	private char nlc=System.getProperty("line.separator").charAt(System.getProperty("line.separator").length()-1);

	/* facäde XML/XSD DTD */
	String dtd;
	/* tag with null value */
	boolean generateAll;
	/* has xml header */
	boolean xmlHeader=true;
	/* indentation (0 no indentation) */
	int indent=1;
	/* allow Java encodings on XML encoding */
	boolean allowJavaEncodings=false;
	/** format output with indentation and line breaks */
	boolean format;
	int toRight=0;
	boolean newLine=true;
	boolean shortNull=true;
	
	/* original "encoding" name */
	String encoding="ISO-8859-1";
	/* indentation character(s) == to indent */
	String tab;
	
	/* standalone declaration in header (false with an external or inline DTD) */
	boolean standalone=true;
	
	/* DTD represented as XMLContent for order elements encoding */
	DTDContent dtdContent;
	
	
	/** convert "structure" to XML compliant document stored into StringBuffer
	 * @param record XmlIndexedRecord or XmlMappedRecord holding the NDList
	 * @param property Properties overriding the formatting options (can be null)
	 * @param obj Object as container (expected a StringBuffer, reset before use)
	 * @return Object the XML as String
	 * @exception force an IllegalArgumentException if bad arguments
	 */
	public Object  format (Record  record, 
							Properties property,
							Object obj) throws IllegalArgumentException {
						

		/* META */						
		XmlIndexedRecord xir;
		/* strict ascii? */
		boolean ascii=true;

		if (record instanceof XmlMappedRecord) {
			xir=((XmlMappedRecord)record).getIndexedRecord();
		}
		else
			xir=(XmlIndexedRecord)record;

		String s;
		if (property!=null && (s=property.getProperty("ascii"))!=null) {
			try{
				ascii=new Boolean(s).booleanValue();
			}catch(Exception x){
			}
		}
		xir.escape(ascii);

		/* reset all temporary data */
		dtd=null;
		generateAll=false;
		xmlHeader=true;
		indent=1; newLine=true; format=true; toRight=0;
		encoding="ISO-8859-1";
		standalone=true;

		XmlMetaData md;
		if ((md=xir.getMetaData()) != null) {
	
			dtd=md.getDtd();
			/* have facäde(s) for XML/XSD */
			if (dtd!=null) {
				if (dtd.startsWith("dtd=")) 
					dtd=dtd.substring(4);
				else
				if (dtd.startsWith("xsd="))
					dtd=null;
			}
			if (dtd!=null && !dtd.equals("internal")) {
				/* external DTD: PUBLIC/SYSTEM/internal */
				if (dtd.startsWith("SYSTEM ") || 
						dtd.startsWith("PUBLIC ")) 
					standalone=false;
				else		
				if (dtd.startsWith("<!")) {
					// is an specific anonymous DTD content
					standalone=false;
				}
				else
					throw new IllegalArgumentException("dtd="+dtd);
				 
			}
			
			generateAll=md.getGenerateAll();
			xmlHeader= md.getXmlHeader();
			indent=md.getIndent();
			if (indent<=0) {
				indent=0; format=false; newLine=false;
			}
			
			if (xir.getMetaData().getCharacterSetMap()!=null) {
				// read the character set map from current java definition
				try {
					CharacterSetMap csm=(CharacterSetMap)(Class.forName(xir.getMetaData().getCharacterSetMap()).newInstance());
					encoding=csm.getCharsetName();
				}catch(Exception x) {
				}
					
			}
		}
		if (property!=null) {
				String s1;
				/* indentation (0 or less: no indentation) */
				if ((s1=property.getProperty("indent"))!=null) {
					try{
						indent=Integer.parseInt(s1);
						
						if (indent<=0) {
							indent=0; format=false; newLine=false;
						}
						else {
							format=true; newLine=true;
						}
					}catch(Exception x){
					}
				}
				if ((s1=property.getProperty("allow-java-encodings"))!=null) {
					try{
						allowJavaEncodings=new Boolean(s1).booleanValue();
					}catch(Exception x){
					}
				}
				if ((s1=property.getProperty("generate-all"))!=null) {
					try{
						generateAll=new Boolean(s1).booleanValue();
					}catch(Exception x){
					}
				}
				if ((s1=property.getProperty("xml-header"))!=null) {
					try{
						xmlHeader=new Boolean(s1).booleanValue();
					}catch(Exception x){
					}
				}
				if ((s1=property.getProperty("allow-short-null"))!=null) {
					try{
						shortNull=new Boolean(s1).booleanValue();
					}catch(Exception x){
					}
				}
		}
		
		/* construct dynamic tabulation string */
		if (format && indent>0) {
			StringBuffer stab=new StringBuffer();
			for (int i=0; i < indent; i++)
				stab.append(' ');
			tab=stab.toString();	
			
			toRight=0;
		}
		else
			tab=null;
			
		
		dtdContent=null;
			
			
		NDList ndl;
		
		String name;
		ndl=(NDList)((MessageRecordBuilder)xir).getRaw();
		name=ndl.getName();
		if (name==null)
			name="ZenvizoData";
		
		name=toXMLEncodingName(name);


		/* sanitize output */
		StringBuffer sb=null;
		if (obj!=null) {
			sb=(StringBuffer)obj;
			sb.setLength(0);
		}
		else
			sb=new StringBuffer();



		/** ADD DTD/XSD facäde if defined */
		if (dtd!=null) {
			/* if defined, add the dtd facäde */
			boolean noDtd=false;
			if (dtd.equals("internal")) {
				JavaDTD dtdConv=new JavaDTD();
				dtd=(String)dtdConv.convert ((Object)ndl,null) ;
				noDtd=true;
			}
			else
			if (dtd.startsWith("SYSTEM ") || 
					dtd.startsWith("PUBLIC ")) {
				// is an external DTD: build the DOCTYPE declaration
				StringBuffer sbDtd=new StringBuffer();
				sbDtd.append("<!DOCTYPE ");
				sbDtd.append(name).append(' ').append(dtd).append('>');
				dtd=sbDtd.toString();
				noDtd=true;
			}
			if (!noDtd) {
				// DTD content
				try {
					dtdContent=new DTDContent(name,dtd);
				}catch (SAXException sex) {
					IllegalArgumentException iax=new IllegalArgumentException(sex.toString());
					iax.initCause(sex);
					throw iax;
				}
			}
		}
		
		/* inject XML header first */
		if (xmlHeader) {
			sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"");
			if (standalone) 
				sb.append(" standalone=\"yes\" ?>");
			else
				sb.append("?>");	
			if (dtd!=null) {
				sb.append(nl);
				sb.append(dtd);
			}
		}
		
		toXML ((Object)ndl,name, xir.getAttributes(), sb,true);
		
		/* return a new String object */
		return sb.toString();
	}
	
	/** main point to convert Object into string with attributes and result with append string in StringBuffer 
	 * result is an [openTag+value+closeTag]
	 *<br>obj==null && shortNull=true ---> <tag/>
	 *<br>obj==null && shortNull=false --> <tag></tag>
	 *<br>obj not a list ---> <tag>obj</tag>
	 *<br>obj is NDList ---> <tag>element(s)</tag> (<tag/> if empty)
	 */
	void toXML(Object obj, String name, Properties at, StringBuffer buf,boolean root){
		boolean endDone=false;
		/* open tag */
		if (format) {
		 	if (!root)
		 		toRight++;
		 	if (newLine && buf.length()>=1 && buf.charAt(buf.length()-1)!=nlc)
		 		buf.append(nl);
			if (tab!=null) {
				for (int i=0; i < toRight; i++)
		 			buf.append(tab); 	
			}
		}
	 	buf.append('<').append(name);


		
		/* attributes */
	 	if (at!=null) {
	 		for (Iterator it=at.entrySet().iterator(); it.hasNext();) {

				Map.Entry ent=(Map.Entry)it.next();
				String an=(String)(ent.getKey());
				String av=(String)(ent.getValue());
				// add attributes
				buf.append(' '); buf.append(an); buf.append("=\"").append(normalize(av)).append('"');
			}
	 	}
	 	/* if obj is not NDList, must have content! */
	 	if (obj!=null && obj instanceof NDList ||
	 				obj instanceof XmlIndexedRecord ||  
	 				obj instanceof XmlMappedRecord) {
	 				
	 		NDList ndl;
	 		if (obj instanceof NDList)
	 			ndl=(NDList)obj;
	 		else
	 		if (obj instanceof XmlIndexedRecord)
	 			ndl=(NDList)((MessageRecordBuilder)obj).getRaw();
	 		else
	 			ndl=(NDList)((MessageRecordBuilder)((XmlMappedRecord)obj).getIndexedRecord()).getRaw();

		 	int sz=ndl.size();
		 	if (sz==0) {
		 		buf.append("/>");
		 		return;
		 	}

		 	buf.append('>');
		 			 
		 	/* can iterate the list, but format output is not the same */
		 	if (dtdContent!=null) {
		 		NDEntry ent;
		 		Object val;
		 		Properties p;
		 		/* node encoding list order is fixed */
		 		name=toXMLEncodingName(name);
		 		DTDContent.Element elem=dtdContent.getElement(name); 
		 		if (elem!=null) {
		 			while (elem.hasNext()) {
		 				String ename=(String)elem.next();
						ename=toXMLEncodingName(ename);
						// DOES NOT ASSUME THAT ALL ELEMENT EXIST AND MARE ONLY ONE
						for (int i=0; i < sz; i++) {
				 			ent=(NDEntry)ndl.get(i);
				 			// simple strict utf-8 ident compare
				 		
				 			if (ent.getName().equals(ename)) {
	 		 					val=ent.getValue();
			 					p=null;
			 					if (val instanceof NDList)
			 						p=((NDList)val).getProperties();
			 					if (p==null)
			 						p=ent.getProperties();
				 			// to XML with dynamic indentation "buf" (attributes can be generated)
	 				 			toXML(val,ename,p,buf,false);
				 			}
				 		}
			 		}
		 		}
		 	}
		 	else {
		 		NDEntry ent;
		 		Object val;
		 		Properties p;
		 		for (int i=0; i < sz; i++) {
		 			// get entry and get name (handle (should be rule) is a strict utf-8 string)
		 			ent=(NDEntry)ndl.get(i);
		 			String ename=(String)ent.getKey();
					/* get eventually the java encoding */
					ename=toXMLEncodingName(ename);
		 				
		 			val=ent.getValue();
					p=null;
					if (val instanceof NDList) {
						/* properties CAN BE in NDList */
						p=((NDList)val).getProperties();
					}
					if (p==null) {
						/* properties can be in NDEntry */
						p=ent.getProperties();
					}
		 			// here dynamic indentation "buf" can be generate attributes
			 			toXML(val,ename,p,buf,false);
					}
				}
			
			 	/* indent the closing tag after a line break */
			if (format && buf.charAt(buf.length()-1)==nlc && tab!=null) {	
				 				for (int i=0; i < toRight; i++)
							 		buf.append(tab); 	
			}
		}
		else {
			if (obj==null && shortNull) {
				/* if simple tag null, add the union to factorized the tag */
				buf.append("/>");
				endDone=true;
			}
			else {
			 	buf.append(">");
			 	if (obj!=null)
			 		buf.append(obj.toString());
			}	
		}

	 	/* close the tag */
	 	if (!endDone) {
		 	buf.append("</"); buf.append(name); buf.append('>');
		}
		
		if (format && toRight>=0) {
			buf.append(nl);
			toRight--;
		}

	}
	
	/* converts mixed-case Java names to lower-case hyphenated XML names */
	private String toXMLEncodingName(String tag) {
		if (allowJavaEncodings) 
			return tag;
		else {
			/* to be XML encoding compliant, if tag are not totally
			 * Upper or Lower, expect a Java Encoding with uppper/lower
			 * and need to convert on XML view
			 */
			 int len=tag.length();
			 boolean upper=false, lower=false;
			 char ch;
			 for (int i=0; i < len; i++) {
			 	ch=tag.charAt(i);
					
			 	if (Character.isUpperCase(ch))
			 		upper=true;
			 	else
			 	if (Character.isLowerCase(ch))
			 		lower=true;
			 }
			 
			 if (upper&&lower) {
			 	/* '-' before each upper-case letter after the first, which is set to lower */
			 	StringBuffer sb=new StringBuffer();
			 	for (int i=0; i < len; i++) {
			 		ch=tag.charAt(i);
			 		if (i>0 && Character.isUpperCase(ch)) {
			 				sb.append('-');
			 				sb.append(Character.toLowerCase(ch));
			 		}
			 		else
			 			sb.append(ch);
			 	}
			 	return sb.toString();
			 }
			return tag;
		}
	}
	
	private String normalize (String s){
		StringBuffer out = new StringBuffer();
		char ch;

		int len=s!=null ? s.length() : 0;
		for (int i=0; i < len; i++) {
			ch=s.charAt(i);
			switch(ch) {
			case '<':
				out.append("&lt;"); 
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append (ch);
			}
		}

		return out.toString();
	} 

	
	public static void main (String [] args) throws Exception {
		byte [] xml = FileContent.getContent( args[0]);

		XMLExtractor conv=new XMLExtractor();

		XmlIndexedRecord xir=(XmlIndexedRecord)DelegateCon.createXMLIndexedRecord();
		XmlMetaData md=xir.getMetaData();
		md.setValidator("");
		conv.extract(xml,xir,null);


		NDList ndl=(NDList)((MessageRecordBuilder)xir).getRaw();
		
		System.err.println("DTD:"+md.getDtd());
		
		XMLFormatter form=new XMLFormatter();
		String output=(String)form.format(xir,null,null);
		System.err.println(output);
	}


}

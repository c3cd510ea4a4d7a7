/*
 * Static helpers for generating and running process code. They turn free-form labels into Java
 * identifiers and parse signature strings like "prefix:name(type a, type b)" into tokens. They map
 * primitive type names to wrapper names, emit Java source for boxing and unboxing, and escape text
 * into Java string literals. They also find and invoke constructors and methods by matching a
 * signature against the parenthesised part of their toString(). Each use of the four shared static
 * date formatters locks that formatter. getWorkForm and setWorkForm copy values between a
 * message's DomMappedRecord content and a list of WorkData entries, matched by label.
 */
package zenvizo.process;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.rpc.holders.Holder;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.resource.AxisStub;
import zenvizo.server.system.bpm.backer.WorkData;
import zenvizo.transform.BaseTransformer;
import zenvizo.util.StringUtility;

public class GenUtility {

	/**
	 * Line separator that errorToString puts after each line it writes.
	 */
	static String nl = System.getProperty("line.separator");
	/**
	 * These formatters are shared by all threads, and SimpleDateFormat keeps internal state, so
	 * every format or parse call locks the formatter it uses.
	 */
	static SimpleDateFormat frSdf = new SimpleDateFormat("dd/MM/yyyy");
	static SimpleDateFormat usSdf = new SimpleDateFormat("yyyy/MM/dd");
	static SimpleDateFormat usTime = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss:SSS");
	static SimpleDateFormat frTime = new SimpleDateFormat("dd:MM:yyyy kk:mm:ss:SSS");
	
	/**
	 * Each of these characters is dropped by toJavaName, and the next character that is kept is
	 * upper-cased.
	 */
	static final String  badChar = " /|-*\\{}[]!$%&<>;:\"'~`@,.\t\r\n";
	
	/**
	 * primTypes and wrapTypes are parallel: index i in one matches index i in the other.
	 * getWrapType and getPrimType depend on this, so reordering one array breaks both.
	 */
	static final String[] primTypes = { 
	    "int", "short", "long", "char", "boolean", "float", "double", "byte" 
	};
	static final String[] wrapTypes = { 
	    "java.lang.Integer", "java.lang.Short",   "java.lang.Long", "java.lang.Character",
		"java.lang.Boolean", "java.lang.Float", "java.lang.Double", "java.lang.Byte" 
	};
	/**
	 * Any of these substrings appearing anywhere in a text makes isXpathExpression treat the text
	 * as code rather than a literal.
	 */
	static final String[] xpathExpr = {  
    	"getMessageStringValue(",    "getMessageIntValue(",
  		"getMessageCharValue(",      "getMessageLongValue(",
  		"getMessageFloatValue(",     "getMessageDoubleValue(",
    	"getVariableStringValue(",   "getVariableIntValue(", 
  		"getVariableCharValue(",     "getVariableLongValue(",
  		"getVariableFloatValue(",    "getVariableDoubleValue(",
    	"getMessageStringProperty(",   "getMessageIntProperty(", 
  		"getMessageCharProperty(",     "getMessageLongProperty(",
  		"getMessageFloatProperty(",    "getMessageDoubleProperty(",
    	"getVariableStringProperty(",  "getVariableIntProperty(", 
  		"getVariableCharProperty(",    "getVariableLongProperty(",
  		"getVariableFloatProperty(",   "getVariableDoubleProperty(",
    	"getMessageValue(", 		    "getVariableValue(", 
    	"getMessageProperty(", 		  "getVariableProperty(", 
    	"currentTimeMillis()",				"Date()" 
	};
			
	/**
	 * Upper-cases only the first character, so "order" becomes "Order". An empty string throws
	 * from charAt(0).
	 */
	public static String toJavaClass(String cl)
	{	StringBuffer sb = new StringBuffer();
		sb.append(Character.toUpperCase(cl.charAt(0)));
		sb.append(cl.substring(1));
		return sb.toString();
	}

	/**
	 * Example: "my-order id" keeps "my", the '-' sets up so 'o' becomes 'O', and the space does
	 * the same for 'i', giving "myOrderId". An input made only of badChar characters leaves the
	 * buffer empty, and setCharAt(0) throws.
	 */
	public static String toJavaName(String n)
	{	StringBuffer sb = new StringBuffer();
		int len = n.length();
		boolean up = false;
  		for(int i=0; i<len; i++)
  		{	char c = n.charAt(i);
  			if(badChar.indexOf(Character.toString(c))!=-1) up = true;
  			else
  			{	if(up)
  	  			{	sb.append(Character.toUpperCase(c));
  	  				up = false;
  	  			}
  				else sb.append(c);
  			}
  		}
  		// Forces a lowercase start, so "Order Line" becomes "orderLine".
  		sb.setCharAt(0,Character.toLowerCase(sb.charAt(0)));
		return sb.toString();
	}
	

	
  /**
   * Returns every token between the first "(" and the final character, splitting on spaces, tabs
   * and commas. Types and names come out interleaved: "svc:call(java.lang.String a, int b)" gives
   * [java.lang.String, a, int, b]. Returns null for a null or blank signature, or for empty
   * parentheses.
   */
  public static String[] getParameters(String signature)
  {
	  if(signature==null || signature.trim().length()==0) return null;
	  
	  // Drops the prefix up to and including the first colon.
	  if(signature.indexOf(":")!=-1) signature = signature.substring(signature.indexOf(":")+1);
	  String pars = signature;
	  int br = signature.indexOf("(");
	  // Assumes the last character is ")". That character is cut off together with everything up
	  // to the "(".
	  if(br>0) pars = signature.substring(br+1,signature.length()-1);
	  pars = pars.trim();
	  if(pars.length()==0) return null;
	  
	  StringTokenizer st = new StringTokenizer(pars," \t,");
	  ArrayList lst = new ArrayList();
	  int sz = st.countTokens();
	  for(int i=0; i<sz; i++)
	  {	String tok = st.nextToken();
	    lst.add(tok);
	  }
		return (String[]) lst.toArray(new String[0]);
  }
  
  /**
   * Tokenises like getParameters but has no null guard and always cuts at "(" + 1, so "calc(int,
   * long)" gives [int, long]. simplifySignature uses it to rebuild signatures.
   */
  public static String[] getParametersType(String signature)
  {   if(signature.indexOf(":")!=-1) signature = signature.substring(signature.indexOf(":")+1);
  
  	  int br = signature.indexOf("(");
	  String pars = signature.substring(br+1,signature.length()-1);
	  pars = pars.trim();
	  if(pars.length()==0) return null;
		
      StringTokenizer st = new StringTokenizer(pars," \t,");
      ArrayList lst = new ArrayList();
      int sz = st.countTokens();
      for(int i=0; i<sz; i++)
      {	String tok = st.nextToken();
        lst.add(tok);
      }
		return (String[]) lst.toArray(new String[0]);
  }
	
  /**
   * Compares by prefix, not by equality, so both "bool" and "boolean" return true.
   */
  public static boolean isPrimitive(String type)
  {	for(int i=0; i<primTypes.length; i++)
  		if(primTypes[i].startsWith(type)) return true;
  				
  	return false;
  }
  
  public static boolean isPrimitiveWrap(String type)
  {	for(int i=0; i<wrapTypes.length; i++)
  		if(wrapTypes[i].equals(type)) return true;
  				
  	return false;
  }
  
  /**
   * Uses the same prefix test and returns the wrapper at the same index, so "int" gives
   * "java.lang.Integer". Names that do not match come back unchanged.
   */
  public static String getWrapType(String type)
  {	for(int i=0; i<primTypes.length; i++)
  		if(primTypes[i].startsWith(type)) return wrapTypes[i];
  				
  	return type;
  }
  
  /**
   * Exact-match reverse of getWrapType. Anything that is not a listed wrapper name is returned as
   * given.
   */
  public static String getPrimType(String type)
  {	for(int i=0; i<wrapTypes.length; i++)
  		if(wrapTypes[i].equals(type)) return primTypes[i];
  				
  	return type;
  }
	
  /**
   * Returns a zero or false boxed value for an exact primitive name and null for anything else.
   * Each call also prints the type to standard error.
   */
  public static Object getWrapInstance(String type)
  {	System.err.println("type : ["+type+"]");
	if("int".equals(type)) return new Integer(0);
  	if("short".equals(type)) return new Short((short)0);
  	if("long".equals(type)) return new Long(0);
  	if("char".equals(type)) return new Character((char)0);
  	if("boolean".equals(type)) return new Boolean(false);
  	if("float".equals(type)) return new Float(0);
  	if("double".equals(type)) return new Double(0);
  	if("byte".equals(type)) return new Byte((byte)0);

	return null;  			
  }
  
  /**
   * Emits Java source rather than running any conversion. For type "int" and name "p0" it yields
   * "p0!=null?((Integer) p0).intValue():0", so a null becomes the primitive default. Non-primitive
   * types get a plain cast such as "(java.util.Date) p0".
   */
  public static String getUnwrapCode(String type,String name)
  {	if("int".equals(type)) return name+"!=null?((Integer) "+name+").intValue():0";
  	if("short".equals(type)) return name+"!=null?((Short) "+name+").shortValue():0";
  	if("long".equals(type)) return name+"!=null?((Long) "+name+").longValue():0L";
  	if("char".equals(type)) return name+"!=null?((Character) "+name+").charValue():'\\0'";
  	if("boolean".equals(type)) return name+"!=null?((Boolean) "+name+").booleanValue():false";
  	if("float".equals(type)) return name+"!=null?((Float) "+name+").floatValue():0.0f";
  	if("double".equals(type)) return name+"!=null?((Double) "+name+").doubleValue():0.0";
  	if("byte".equals(type)) return name+"!=null?((Byte) "+name+").byteValue():(byte) 0";
  	
  	return "("+type+") "+name;
  }
  
  /**
   * Emits class-literal source text. A primitive and its wrapper both map to the wrapper literal,
   * byte arrays are the only primitive literal kept, and any other type gives null.
   */
  public static String getClass(String type)
  {	if("java.lang.String".equals(type)) return "String.class";
  	if("int".equals(type) 	 || "java.lang.Integer".equals(type)) 	 return "Integer.class";
  	if("short".equals(type)  || "java.lang.Short".equals(type)) 	return "Short.class";
  	if("long".equals(type)	 || "java.lang.Long".equals(type)) 	   return "Long.class";
  	if("char".equals(type) 	 || "java.lang.Character".equals(type)) return "Character.class";
  	if("boolean".equals(type)|| "java.lang.Boolean".equals(type)) return "Boolean.class";
  	if("float".equals(type)  || "java.lang.Float".equals(type)) 	return "Float.class";
  	if("double".equals(type) || "java.lang.Double".equals(type)) return "Double.class";
  	if("byte".equals(type)   || "java.lang.Byte".equals(type)) 	return "Byte.class";
  	if("byte[]".equals(type) || "byte []".equals(type)) 			    return "byte[].class";
  	
    return null;  
  }
  
  /**
   * Rebuilds "name(t1,t2)" with commas and no spaces, the same layout that Method.toString() uses
   * for parameters. Example: "x:call(int, long)" becomes "call(int,long)". A signature that
   * includes parameter names keeps those names as extra tokens.
   */
  public static String simplifySignature(String sign)
  {	if(sign.indexOf(":")!=-1) sign = sign.substring(sign.indexOf(":")+1);
  	int sep = sign.indexOf("(");
  	String mn = sign.substring(0,sep+1);
  	StringBuffer sb = new StringBuffer(mn);
  
  	String pt[] = getParametersType(sign);
  	for(int i=0; pt!=null && i<pt.length; i++)
  	{	if(i>0) sb.append(',');
  		sb.append(pt[i]);
  	}
  	sb.append(")");
  	return sb.toString();
  }

  /**
   * Handles only "java:" URIs; the class name starts after those five characters. Matches the
   * simplified parameter list against the public constructors and returns null when nothing
   * matches or any exception occurs.
   */
  public static Constructor getConstructor(String uri, String sign,ClassLoader cl)
  {	if(!uri.startsWith("java:")) return null;
  
  	try
  	{	sign = simplifySignature(sign);
  		int sep = sign.indexOf("(");
  		// Keeps only "(...)", so class and package names are left out of the comparison.
  		sign = sign.substring(sep);

  		Class target = cl.loadClass(uri.substring(5));
  		Constructor[] mt = target.getConstructors();
	
  		for(int i=0; i<mt.length; i++)
  		{	String cn = mt[i].toString();
  			sep = cn.indexOf("(");
  			// lastIndexOf(")") stops before any throws clause that toString() prints after the
  			// parameters.
  			if(sign.equals(cn.substring(sep,cn.lastIndexOf(")")+1))) return mt[i];
  		}
	
  		return null;
  	}
    catch(Exception x)
	{	return null;
	}
  }

  /**
   * Accepts either an instance or a Class. For each public method it builds "name(params)" from
   * toString() and returns the first exact match, so parameter types must be fully qualified, e.g.
   * "call(int,java.lang.String)". Returns null when nothing matches.
   */
  public static Method getMethod(Object target, String sign)
  {	if(!(target instanceof Class)) target = target.getClass();
	Method[] mt = ((Class) target).getMethods();
	
	StringBuffer sb = new StringBuffer();
	for(int i=0; i<mt.length; i++)
	{	sb.setLength(0);
	    String ms = mt[i].toString();
	    int fb = ms.indexOf("(");
	    int lb = ms.lastIndexOf(")");
	    sb.append(mt[i].getName()).append(ms.substring(fb,lb+1));
	    if(sign.equals(sb.toString())) return mt[i];
	}	
	
	return null;
  }
  
  /**
   * Arrays are indexed directly. Any other non-null value counts as a one-element list: index 0
   * returns the value and any other index throws. A null input gives null for every index.
   */
  public static Object getAtIndex(Object pars, int idx)
  {	if(pars==null) return null;
  	
  	if(pars.getClass().isArray()) 	return Array.get(pars,idx);
  	
  	if(idx==0)	return pars;
  	
  	throw new IndexOutOfBoundsException(Integer.toString(idx));
  }
  
  /**
   * A time of zero or less prints "-". Otherwise frSdf (day first) is used when the default
   * locale's display language equals "fr", and usSdf (year first) in all other cases.
   */
  public static String formatDate(long time)
  {   if(time<=0) return "-";
  
      Locale loc = Locale.getDefault();
      if(loc!=null && "fr".equals(loc.getDisplayLanguage())) synchronized(frSdf) { return frSdf.format(new Date(time)); }
  			
      synchronized(usSdf) { return usSdf.format(new Date(time)); }
  }
  
  public static String formatTime()
  {	 return formatTime(System.currentTimeMillis());}
  
  /**
   * Chooses between the two timestamp formats with the same locale test as formatDate. The kk
   * pattern prints hours as 1 to 24.
   */
  public static String formatTime(long time)
  {  Locale loc = Locale.getDefault();
     if(loc!=null && "fr".equals(loc.getDisplayLanguage())) synchronized(frTime) { return frTime.format(new Date(time)); }
       			
     synchronized(usTime) { return usTime.format(new Date(time)); }
  }
  
  /**
   * Picks the pattern from where the first colon falls. A colon at position 2 means a two-digit
   * day comes first (frTime); any other position means year first (usTime). A null input gives 0.
   */
  public static long parseTime(String val)
   { if(val==null) return 0;
   
      int sep = val.indexOf(":");
      if(sep==2) 
		synchronized(frTime) { return frTime.parse(val,new ParsePosition(0)).getTime(); }
  			
      synchronized(usTime) { return usTime.parse(val,new ParsePosition(0)).getTime(); }
  }
  
  /**
   * Builds one WorkData per top-level element, in the record's iteration order, with index holding
   * that position. The name comes from the "name" attribute or falls back to the element name. The
   * label is always the element name, which setWorkForm uses to find the element again. Content
   * that is not a DomMappedRecord gives an empty list.
   */
  public static List getWorkForm(NormalizedMessage nm)
  {    Object content = nm.getContent();
  		 List form = new ArrayList();
  
  		 if(content instanceof DomMappedRecord)
  		 {	DomMappedRecord rec = (DomMappedRecord) content;
  		    
  		    int index = 0;
  			Iterator it = rec.values().iterator();
  			while(it.hasNext())
  			{   DomElement de = (DomElement) it.next();
  				String name   = de.getAttribute("name");

  				WorkData  wd  = new WorkData();
  				
  				wd.setInput("true".equals(de.getAttribute("input")));
  				wd.setRequired("true".equals(de.getAttribute("required")));
  				wd.setTypeName(de.getAttribute("type"));
  				wd.setIndex(index);

				if(de instanceof DomData)
  				{	if(name==null) name = ((DomData) de).getName(); 				
  					wd.setName(name);
  					wd.setLabel(((DomData) de).getName());
    				// Type codes 7 and 8 store the value through setStringValue; all other types
    				// use setValue.
    				if(wd.getType()==7 || wd.getType()==8)
    				   wd.setStringValue((String) ((DomData) de).getValue());
    				else
    				  wd.setValue((String) ((DomData) de).getValue());
  				}
  				else
  				{	DomMappedRecord subrec = (DomMappedRecord) de;
  					// The array is sized to all children, but only DomData children fill it, in
  					// order. Slots for nested-record children stay null at the end.
  					String  vals[] = new String[subrec.size()];
  					
  					if(name==null) name = subrec.getRecordName(); 				
  					wd.setName(name);
  					wd.setLabel(subrec.getRecordName());
  					
  					Iterator   subit = subrec.values().iterator();
  					int        i = 0;
  					while(subit.hasNext())
  					{   DomElement subde = (DomElement) subit.next();
  						if(subde instanceof DomData)
  							vals[i++] = (String) ((DomData) subde).getValue();
  					}
  					
  					wd.setValue(vals);
  				}
  				
  				form.add(wd);
  				index++;
  			}
  		 }
  		 
  		 return form;
   }
   
   /**
    * Writes each entry back to the element found by getFirst(label). Entries whose value is null
    * are removed from the caller's list, so the list must support Iterator.remove().
    */
   public static void setWorkForm(List values,NormalizedMessage nm)
   {	Object content = nm.getContent();

  		 if(content instanceof DomMappedRecord)
  		 {	DomMappedRecord rec = (DomMappedRecord) content;

  			Iterator it = values.iterator();
 			while(it.hasNext())
  			{   WorkData  wd  = (WorkData) it.next();
  				Object    val = wd.getValue();
  				if(val==null) 
  				{	it.remove();
  					continue;
  				}
    				
  				String label = wd.getLabel();
				DomElement de = (DomElement) rec.getFirst(label);
  				
				if(de instanceof DomData)
  				{	if(wd.getType()==7 || wd.getType()==8)
    					((DomData) de).setValue(wd.getStringValue());
    				else
			  			((DomData) de).setValue(val);
  				}
  				else
  				{	DomMappedRecord dr = (DomMappedRecord) de;
  					
  					// Clearing first makes the new values replace the old children instead of
  					// adding to them.
  					DelegateRec.clearContent(dr);
    				
    				// A String is stored under the label directly. An array adds one data child
    				// per element, skipping null or empty ones, so ["a","","b"] creates two
    				// children.
    				if(val instanceof String)
    					dr.put(label,val);
    				else
    				{	int sz = Array.getLength(val);
    					for(int i=0; i<sz; i++)
    					{	Object subval = Array.get(val,i);
    						if(subval==null || subval.toString().length()==0) continue;
    						DomData dd = dr.addData(label); 						
    						dd.setValue(subval.toString()); 						
    					}
    				}
    			}
  			}	
  		}
  		
   }
  
  /**
   * Puts a backslash before every double quote and leaves all other characters alone: say "hi"
   * becomes say \"hi\".
   */
  public static String escapeQuote(String src)
  {	StringBuilder sb = new StringBuilder();
	for(int i=0; i<src.length(); i++)
  	{	char c = src.charAt(i);
  		if(c=='"') sb.append('\\');
  		sb.append(c);
  	}
  
  	return sb.toString();
  }

  /**
   * Returns Java literal source. Text already wrapped in quotes with exactly two quote characters
   * (the outer pair) is returned as is. Anything else has every quote escaped (all=true) and is
   * then wrapped. Null or empty text gives the two-character literal "".
   */
  public static String escapeExpression2String(String src)
  {	if(src==null || src.length()==0) return "\"\"";
  
	// Check if we have got a full string
	  if(src.charAt(0)=='"' && src.charAt(src.length()-1)=='"')
	  {	// Strings should be unescaped.. Let's check it
	  	int len = src.length();
	  	int quote = 0;
	  	for(int i=0; i<len; i++)
	  	{	if(src.charAt(i)=='"') quote++;
	  	}
	  	
	  	// Unescaped string should only have 2 quote left
	  	if(quote==2) return src;
	  }
	  
	// Escape
    return "\""+escapeStringConstant(src,true)+"\"";

  }

  /**
   * Text containing an accessor call is returned untouched as code. Text starting with a quote is
   * escaped in place, keeping its first and last quote. Other text is escaped and wrapped in
   * quotes.
   */
  public static String escapeExpression(String src)
  {	if(src==null || src.length()==0) return "\"\"";
  
  	if(isXpathExpression(src)) return src;
  
  	if(src.startsWith("\""))
    	return escapeStringConstant(src);
  	
    return "\""+escapeStringConstant(src)+"\"";
  }
  
  public static String escapeStringConstant(String src)
  {	return escapeStringConstant(src,false);
  }
  
  /**
   * @param all	Flag indicating that String is not enclosed in double-quotes and that all double-quotes should be escaped.
   */
  public static String escapeStringConstant(String src, boolean all)
  {   if(src==null) return "";
  
  	// With all false, a quote at the first or last position stays unescaped and interior quotes
  	// are escaped. Newline, CR and tab become escape sequences. A lone backslash gains a second
  	// one (a\b becomes a\\b); in a run of backslashes only the last one gains an extra.
  	StringBuilder sb = new StringBuilder();
  	for(int i=0; i<src.length(); i++)
  	{	char c = src.charAt(i);
        if(c=='"')
        { 	if(all || (i>0 && i<src.length()-1)) sb.append('\\');
    		sb.append('"');
        }
        else if(c=='\n')	sb.append("\\n");
  		else if(c=='\r')	sb.append("\\r");
  		else if(c=='\t')	sb.append("\\t");
		else if(c=='\\' && (i==src.length()-1 || src.charAt(i+1)!='\\')) sb.append(c).append('\\');
  		else sb.append(c);
  	}
  	
  	return sb.toString();
  }
  
  /**
   * A null expression counts as an expression. Otherwise any listed substring, at any position, is
   * enough.
   */
  public static boolean isXpathExpression(String expr)
  {	if(expr==null) return true;
  	
  	for(int i=0; i<xpathExpr.length; i++)
  		if(expr.indexOf(xpathExpr[i])!=-1) return true;
  	
  	return false;
  }
  
  /**
   * For AxisStub targets, the package is toString() up to the last "@" with the final dotted
   * segment removed, so "p.q.Stub@1a" gives "p.q". Null parameters whose declared token loads as a
   * Holder class get a new holder. Load or instantiation failures are ignored and leave that
   * parameter null.
   */
  public static Object invoke(Object target,String signature,Object[] pars) throws Exception
  {
	ClassLoader loader = Thread.currentThread().getContextClassLoader();
	String pkg = null;

	if(target instanceof AxisStub)
	{	pkg = target.toString();
		int sep = pkg.lastIndexOf("@");
		pkg = pkg.substring(0,sep);
		sep = pkg.lastIndexOf(".");
		pkg = pkg.substring(0,sep);

		// Check for Holder parameter.. 
		String[] pc = GenUtility.getParameters(signature);
		if(pc!=null)
		{	for(int i=0; i<pc.length; i++)
			{	if(pars[i]==null)
				try
				{	Class holder = loader.loadClass(pc[i]);
					if(Holder.class.isAssignableFrom(holder))	pars[i] = holder.newInstance();					
				}
				catch(Exception x) {}				
			}
		}
	}
	
	// Looks the method up by its simplified "name(types)" form, using getMethod's exact string
	// match.
	Method met = GenUtility.getMethod(target,GenUtility.simplifySignature(signature));
	Object ret = met.invoke(target,pars);

	// Results from targets that are not stubs are returned as they are.
	if(!(target instanceof AxisStub))  return ret;

	// The bean class is the package plus the capitalised method name plus "Bean", so getQuote in
	// p.q gives p.q.GetQuoteBean. Its fill(Object, Object[]) receives the result and the
	// parameters (holders included), and the bean then replaces the result. On any failure the
	// error is printed and the raw result is returned.
	StringBuilder sb = new StringBuilder(pkg);
	String name = met.getName();
	sb.append('.').append(Character.toUpperCase(name.charAt(0)));
	sb.append(name.substring(1)).append("Bean");

	try
	{   Object bean = loader.loadClass(sb.toString()).newInstance();

		Class[] pc = { Object.class, Object[].class };
		met = bean.getClass().getMethod("fill",pc);
		Object[] args = new Object[2];
		args[0] = ret; 	args[1] = pars;
		met.invoke(bean,args);

		ret = bean;
	}
	catch(Exception x)
	{	System.err.println("GenUtility.invoke():"+x);
	}
	
	return ret;  
  }
  
  /**
   * For a class named XSess, loads XSqlQueryMap from the same package and returns whether the Sess
   * class is assignable to it. Example: a.b.OrderSess checks a.b.OrderSqlQueryMap. A name without
   * the Sess suffix, or a class that cannot be loaded, gives false.
   */
  public static boolean isSqlQueryMap(Class rem)
  {	String remName = rem.getName();
  	int sep = remName.lastIndexOf(".");
  	String pkg = remName.substring(0,sep+1);
  	remName = remName.substring(sep+1);
  	
  	if(remName.endsWith("Sess"))
  	{	remName = remName.substring(0,remName.length()-4);
  		StringBuilder sb = new StringBuilder(pkg);
  		sb.append(remName).append("SqlQueryMap");
  		try
  		{   ClassLoader cl = Thread.currentThread().getContextClassLoader();  		
  			Class sql = cl.loadClass(sb.toString());
  			if(!sql.isAssignableFrom(rem)) return false;
  			
  			return true;
  		}
  		catch(Exception x)
  		{	return false;
  		}
  	}
  	
  	return false;
  }
  
  /**
   * Passes the throwable to StringUtility.CleanThrowable before reading its frames. Output is
   * two-space indented with one "  - " line per frame, and each cause follows under "Caused by".
   * Causes with an empty stack trace are left out completely. A null argument gives null.
   */
  public static String errorToString(Throwable executionError)
  {	if(executionError!=null)
    {	StringUtility.CleanThrowable(executionError);
        StringBuilder sb = new StringBuilder("  ");
        sb.append(executionError.toString()).append(GenUtility.nl);

        StackTraceElement[] ste = executionError.getStackTrace();
  		for(int i=0; i<ste.length; i++)
  			sb.append("  - ").append(ste[i].toString()).append(GenUtility.nl);

	   // Print cause traces if any appears
  		  Throwable t = executionError;
          while((t = t.getCause())!=null)
          {	ste = t.getStackTrace();
  			if(ste.length>0)
  			{	sb.append("  Caused by : ").append(t.toString()).append(GenUtility.nl);
  				for(int i=0; i<ste.length; i++)
  					sb.append("  - ").append(ste[i].toString()).append(GenUtility.nl);
  			}
  		}
  		
        return sb.toString();
    }
    
    return null;
  }
  
  /**
   * Sets properties by name through bean introspection, pairing prop[i] with val[i], so val must
   * be at least as long as prop. Each text value is converted to the property's type by
   * BaseTransformer._convertDefault_. Unknown or read-only properties are skipped silently.
   */
  public static void configure(Object target,String[] prop,String[] val) throws Exception
  {   if(prop==null || prop.length==0) return;

	  Class objClass = target.getClass();
	
	  BeanInfo bi = Introspector.getBeanInfo(objClass);
	  PropertyDescriptor[] pd = bi.getPropertyDescriptors();
	  Object[] pa = new Object[1];
	
	  Class propClass = null;
	
	  for(int i=0; i<prop.length; i++)
	  {	Method wr = null;
	
		// Find the correct method
		for(int j=0; j<pd.length; j++)
		   if(pd[j].getName().equals(prop[i]))
		   {	wr = pd[j].getWriteMethod();
			   	propClass = pd[j].getPropertyType();
			   	break;
		   }
	
	    // Set the property
		if(wr!=null)
		{	pa[0] = BaseTransformer._convertDefault_(val[i],propClass,null);
	       	wr.invoke(target,pa);
		}
	  }
  }
  
  /**
   * Turns the process name into a package prefix with toJavaName, e.g. "Order Flow" gives
   * "orderFlow.". Returns the first stack frame inside that package as text, or the process name
   * when no frame matches or err is null.
   */
  public static String getCalledMethod(Throwable err,String process)
  {	if(err!=null)
  	{	String pkg = GenUtility.toJavaName(process)+".";
  		StackTraceElement[] ste = err.getStackTrace();
  		for(int i=0; i<ste.length; i++)
  			if(ste[i].getClassName().startsWith(pkg)) return ste[i].toString();
  	}
  		
    return process;
  }

}

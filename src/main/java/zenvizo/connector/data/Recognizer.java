package zenvizo.connector.data;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.convert.TDF;
import zenvizo.util.FileContent;

/**
 * Searches and verifies objects content.
 * Search types are :<br/>
 * <ul>
 * <li>About String : contains, containsAt, contains All, contains all at, startsWith, endsWith, equals
 * <li>About Byte : length, position
 * <li>About xml : isXml, xpath
 * <li>About attributes : class, id (identifier object for upper layers), mime, name, hash
 * <li>6 relations : 0:&lt;, 1:&le;, 2:=, 3:&ne;, 4:&ge;, 5:&gt;
 * <li>2 objects : terminal object types and ors coding of internal brothers of this object
 * </ul>
 * @see	Formula
 * @see Search Search
 */
public class Recognizer {
	 static final int LEFT=0;
	 static final int RIGHT=1;
	 /* Tests */
/**
 * Recognizer joker test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static String JOKER="*";
/**
 * Recognizer joker test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_JOKER	=0;
/**
 * Recognizer name test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_NAME	=1;
/**
 * Recognizer id test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_ID		=2;
/**
 * Recognizer class test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_CLASS =3;
/**
 * Recognizer mime test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_MIME		=4;
/**
 * Recognizer length test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_LENGTH		=5;
/**
 * Recognizer position test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_POSITION	=6;
/**
 * Recognizer hash code test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_HASH	=7;
/**
 * Recognizer contains test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_CONTAINS		=8;
/**
 * Recognizer contains all test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_CONTAINS_ALL		=9;
/**
 * Recognizer contains at test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_CONTAINS_AT		=10;
/**
 * Recognizer contains all at test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_CONTAINS_ALL_AT		=11;

/**
 * Recognizer change test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_CHANGE		=12;
/**
 * Recognizer change all test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_CHANGE_ALL		=13;

/**
 * Recognizer receives test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_RECEIVES		=14;
/**
 * Recognizer receives all test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_RECEIVES_ALL		=15;
/**
 * Recognizer receives at test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_RECEIVES_AT		=16;
/**
 * Recognizer receives all at test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_RECEIVES_ALL_AT		=17;
/**
 * Recognizer starts with test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_STARTS_WITH		=18;
/**
 * Recognizer ends with test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_ENDS_WITH		=19;
/**
 * Recognizer equals test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_EQUALS		=20;
// fields operations
/**
 * Recognizer fields contains test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_FIELDS_CONTAINS	=21;
/**
 * Recognizer fields equals test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_FIELDS_EQUALS		=22;
/**
 * Recognizer fields starts with test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_FIELDS_STARTS_WITH	=23;
/**
 * Recognizer fields ends with test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_FIELDS_ENDS_WITH	=24;
/**
 * Recognizer fields contains all test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_FIELDS_CONTAINS_ALL	=25;
/**
 * Recognizer fields equals all test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_FIELDS_EQUALS_ALL	=26;
/**
 * Recognizer fields starts with all test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_FIELDS_STARTS_WITH_ALL		=27;
/**
 * Recognizer fields ends with all test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_FIELDS_ENDS_WITH_ALL	=28;
/**
 * Recognizer is xml test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_ISXML	=29;
/**
 * Recognizer xpath test type
 * @see Recognizer#GetOrsSyntax()
 */
	public final static int T_XPATH =30;
	public final static String[] constraintString={
		Recognizer.JOKER,
		"name",
		"id",
		"class",
		"mime",
		"length",
		"position",
		"hash",
		"contains",
		"containsAll",
		"containsAt",
		"containsAllAt",
		"change",
		"changeAll",
		"receives",
		"receivesAll",
		"receivesAt",
		"receivesAllAt",
		"startsWith",
		"endsWith",
		"equals",
		"fieldContains",
		"fieldEquals",
		"fieldStartsWith",
		"fieldEndsWith",
		"fieldContainsAll",
		"fieldEqualsAll",
		"fieldStartsWithAll",
		"fieldEndsWithAll",
		"isXml",
		"xpath"
	};
	public final static int DUMMY=15;
	public final static String[] targetName={
		"JOKER",	// 0
		"FCALL",
		"FCALL_RAW",
		"FCALL_DATA",
	  "FCALL_ORS",
		"TEX",			// 5
		"TEX_RAW",
		"TEX_DATA",
		"FEX",
		"FEX_RAW",
		"FEX_DATA",			// 10
		"TCALL",
		"TCALL_EXT",
		"TCALL_DATA",
		"TCALL_ORS",
		"DUMMY"
	};
	private Search search;
	private PrintWriter debugWriter,logWriter;
	private boolean _debug_ = false;
	public static HashMap arbo = getOrsSyntax();

/**
 * Default constructor of recognizer class.
 */

	public Recognizer() {
		search = new Search();
	}

	public void setDebugWriter(PrintWriter pw) {
		debugWriter = pw;
		search.setDebugWriter(pw);
	}

	public void setLogWriter(PrintWriter pw) {
		logWriter = pw;
		search.setLogWriter(pw);
	}

	public void setDebugLevel(int dbg) {
	  // bit 4 of the level switches debug on
	  _debug_ = (dbg & 4) == 4;
		search.setDebug(_debug_);
	}

	/**
	 * Sets debug on or off.
	 *
	 * @param dbg	true  : debug flag on- false : debug flag off
	 */
	public void setDebug(boolean dbg) {
		_debug_ = dbg;
		search.setDebug(_debug_);
		search.setReduceDebug(true);
	}

	/**
	 * Recognizes a specific content according to a given target type.
	 *
	 * @param  form   A <code>Formula</code> or a <code>String</code> containing an OCL expression.
	 * @param  target   Data object to search.
	 * @return search result, negative when not recognized
	 *
	 * @see TDF
	 * @see #GetOrsSyntax()
	 */
	public int verify(Object form,Object target) {
    int res=-1,x,tst,pos=0;
    boolean ret=false;
    Formula formula;
    ArrayList test;
    int testType;
    Object obj;
    Object third=null,fourth=null;

		if(form==null)
			return -1;
    if(_debug_) {
			String t="";
			if(target instanceof TDF)
				t="on TDF";
			else if(target instanceof TerminalIndexedRecord)
				t="on TIR";
			else if(target instanceof char[]) 
				t="on char[]";
			else if(target instanceof byte[]) 
				t="on byte[]";
			else if(target instanceof String) 
				t="on String";
			debugWriter.println("<data-recognizer>Verify "+form.toString()+" "+t);
		}

    if(	!(target instanceof TDF) && !(target instanceof char[]) &&
			!(target instanceof TerminalIndexedRecord) &&
			!(target instanceof String) && !(target instanceof byte[])) {
			if(_debug_) {
				debugWriter.println("	Verify Error: Target is "+(target==null ? "null":target.getClass().getName()));
				debugWriter.println("</data-recognizer>");
			}
    	return(-1);
    }

		Object first,second;
		if(target instanceof TDF) {
			TerminalIndexedRecord sir=DelegateCon.createTerminalIndexedRecord();
			((TDF)target).getConverted(sir,"ors");
			// get(2)=internal indexes  get(3)=position
			first=sir.get(0);
			second=sir.get(1);
			third=sir.get(2);
			fourth=sir.get(3);
		}
		else if(target instanceof TerminalIndexedRecord) {
			first=((TerminalIndexedRecord)target).get(0);
			second=((TerminalIndexedRecord)target).get(1);
			third=((TerminalIndexedRecord)target).get(2);
			fourth=((TerminalIndexedRecord)target).get(3);
			if(_debug_) {
				search.setReduceDebug(true);
			}
		}
		else {
			first=target;
			second=target;
		}
    try {
			if(form instanceof Formula)
				formula=(Formula)form;
			else if(form instanceof String)
				formula=new Formula((String)form);
			else
				throw new IllegalArgumentException(form.getClass().getName());
			testType=formula.getTestType();
      test=formula.getTest();

	    if(testType==T_JOKER) {
				if(_debug_) {
					search.setReduceDebug(false);
				}
				if(_debug_) {
					debugWriter.println("	Verify is always true with JOKER");
					debugWriter.println("</data-recognizer>");
				}
  	    return(0);
    	}

			tst=((OclExpression)test.get(0)).getTest();
			try {
				x=Integer.parseInt(((OclExpression)test.get(0)).getName(1));
			}
			catch(NumberFormatException e) {
				x=0;
			}
    	switch(testType) {
	      case T_LENGTH :
					pos=(fourth!=null ? ((Integer)fourth).intValue():0);
					if(first instanceof char[])
			    	x=((char[])first).length;
					else if(first instanceof byte[]) 
							x=((byte[])first).length;
					else if(first instanceof String) 
	     	  		x=((String)first).length();
					res=search.searchLength(formula.getTestType(),
						((OclExpression)formula.getTest().get(0)).getParameters(0),
						x);
					ret=getResult(res,test);
					if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	searchLength returns "+res+" ("+ret+")");
					}
	      break;
	      case T_POSITION :
					pos=(fourth!=null ? ((Integer)fourth).intValue():0);
					res=search.searchPosition(formula.getTestType(),
						((OclExpression)formula.getTest().get(0)).getParameters(0),pos);
					ret=getResult(res,test);
					if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	searchPosition returns "+res+" ("+ret+")");
					}
		    break;
	      case T_HASH:
	    		String id=search.computeHash(((OclExpression)test.get(0)).getParameters(0),(char[])first,(int[][])third);
    			String idRef=((OclExpression)test.get(0)).getName(1);
					if(_debug_) 
						debugWriter.println("	compute() : id ("+id+") equals ("+idRef+") is "+id.equals(idRef));
					if(id.equals(idRef)) {
						res=0;
						ret=true;
					}
					else 
						res=-1;
	      break;
    	  case T_CONTAINS :
      	case T_RECEIVES : 
	      case T_STARTS_WITH :
	      case T_ENDS_WITH :
	      case T_EQUALS :
					obj=(testType==T_RECEIVES ? second : first);
					res=search.searchString(testType,
		    	  		(OclExpression)test.get(0),obj);
					ret=res>=0;
					if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	searchString returns "+res+" ("+ret+")");
					}
        break;
	      case T_CONTAINS_ALL : 
	      case T_RECEIVES_ALL : 
					obj=(testType==T_RECEIVES_ALL ? second : first);
					res=search.searchString(testType,
		    	  	(OclExpression)test.get(0),
							obj);
		    	if(tst==2 && x==0) {	// ==
		    	  res++; res*=-1;
		    	}
		    	ret=res>=0;
          if(_debug_ && !search.getReduceDebug())
	      	  debugWriter.println("	searchAllString returns "+res+" ("+ret+")");
		    break;
	      case T_CONTAINS_AT : 
	      case T_RECEIVES_AT : 
					obj=(testType==T_RECEIVES_AT ? second : first);
					pos=(fourth!=null ? ((Integer)fourth).intValue():0);
					res=search.searchStringAt(testType,
		    	  		(OclExpression)test.get(0),obj,pos);
		    	ret=res>=0;
		    	if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	searchStringAt returns "+res+" ("+ret+")");
		    	}
        break;
	      case T_CONTAINS_ALL_AT : 
	      case T_RECEIVES_ALL_AT : 
					obj=(testType==T_RECEIVES_ALL_AT ? second : first);
					pos=(fourth!=null ? ((Integer)fourth).intValue():0);
					res=search.searchStringAt(testType,
		    	  		(OclExpression)test.get(0),obj,pos);
		    	if(tst==2 && x==0) {	// ==
		    	  res++; res*=-1;
		    	}
		    	ret=res>=0;
		    	if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	searchAllStringAt returns "+res+" ("+ret+")");
		    	}
        break;
	      case T_FIELDS_CONTAINS : 
	      case T_FIELDS_EQUALS : 
	      case T_FIELDS_STARTS_WITH :
	      case T_FIELDS_ENDS_WITH :
					obj=first;
					pos=(fourth!=null ? ((Integer)fourth).intValue():0);
					res=search.searchStringInFieldAt(testType,
		    	  		(OclExpression)test.get(0),obj,pos);
		    	ret=res>=0;
		    	if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	searchStringInFieldAt returns "+res+" ("+ret+")");
		    	}
        break;
	      case T_FIELDS_CONTAINS_ALL : 
	      case T_FIELDS_EQUALS_ALL : 
	      case T_FIELDS_STARTS_WITH_ALL :
	      case T_FIELDS_ENDS_WITH_ALL :
					obj=first;
					pos=(fourth!=null ? ((Integer)fourth).intValue():0);
					res=search.searchStringInFieldAt(testType,
		    	  		(OclExpression)test.get(0),obj,pos);
		    	if(tst==2 && x==0) {	// ==
		    	  res++; res*=-1;
		    	}
		    	ret=res>=0;
		    	if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	searchAllStringAt returns "+res+" ("+ret+")");
		    	}
        break;
		   	case T_ISXML :
					obj=first;
					res=search.isXml(testType, 
		    	  		(OclExpression)test.get(0),obj);
					ret=res>=0;
					if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	isXml returns "+res+" ("+ret+")");
					}
        break;
		   	case T_XPATH :
					obj=first;
					res=search.xpath(testType, 
		    	  		(OclExpression)test.get(0),obj);
					ret=res>=0;
					if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	xpath returns "+res+" ("+ret+")");
					}
        break;
	      case T_CHANGE : 
	      case T_CHANGE_ALL :
					pos=(fourth!=null ? ((Integer)fourth).intValue():0);
					res=search.searchChanges(formula.getTestType(),
		    		((OclExpression)formula.getTest().get(0)).getParameters(0),
		    		(char[])second,pos);
					ret=getResult(res,test);
					res--;
					if(_debug_ && !search.getReduceDebug()) {
						debugWriter.println("	searchPosition returns "+res+" ("+ret+")");
					}
	      break;
      }
			if(_debug_) {
      	debugWriter.println("	Verify() "+ret+" returns "+res);
			}
		}
		catch(IllegalArgumentException e) {
			if(_debug_) {
				search.setReduceDebug(false);
			}
			e.printStackTrace(debugWriter);
			throw e;
		}
		catch(Exception e) {
			if(_debug_) {
				search.setReduceDebug(false);
			}
			if(_debug_)
				e.printStackTrace(debugWriter);
    	return(-1);
		}
		if(_debug_) {
			search.setReduceDebug(false);
		}
		if(_debug_)
			debugWriter.println("</data-recognizer>");
    return(res);
	}

	boolean getResult(int res,ArrayList test) {
  	boolean b=false;
		int x;
		try {
			x=Integer.parseInt(((OclExpression)test.get(0)).getName(1));
  	}
  	catch(NumberFormatException e) {
   		x=0;
  	}
		b=search.testOperation(res,x,((OclExpression)test.get(0)).getTest());
		return b;
	}

	/**
	 * Contains recognizer syntax.
	 * . Key1 : target type
	 * . Key2 : target encoding
	 * . Key3 : test type (name, id, class...)
	 * . Value : formula encoding to verify test
	 *
	 * @see #GetOrsSyntax
	 */
	public static HashMap getOrsSyntax() {
	  int[] t=null;
	  HashMap h=null;
		arbo=new HashMap();
		arbo.put("",new HashMap());
		HashMap subType=(HashMap)arbo.get("");
		subType.put("",new HashMap());
      h=(HashMap)((HashMap)arbo.get("")).get("");
			h.put(constraintString[T_LENGTH],Recognizer.mkInt(2,1,4,T_LENGTH,DUMMY));
			h.put(constraintString[T_POSITION],Recognizer.mkInt(2,1,4,T_POSITION,DUMMY));
			h.put(constraintString[T_HASH],Recognizer.mkInt(2,2,3,T_HASH,DUMMY));
			h.put(constraintString[T_CONTAINS],Recognizer.mkInt(2,12,4,T_CONTAINS,DUMMY));
			h.put(constraintString[T_CONTAINS_ALL],Recognizer.mkInt(2,12,4,T_CONTAINS_ALL,DUMMY));
			h.put(constraintString[T_CONTAINS_AT],Recognizer.mkInt(2,16,4,T_CONTAINS_AT,DUMMY));
			h.put(constraintString[T_CONTAINS_ALL_AT],Recognizer.mkInt(2,16,4,T_CONTAINS_ALL_AT,DUMMY));
			h.put(constraintString[T_CHANGE],Recognizer.mkInt(2,2,4,T_CHANGE,DUMMY));
			h.put(constraintString[T_CHANGE_ALL],Recognizer.mkInt(2,2,4,T_CHANGE_ALL,DUMMY));
			h.put(constraintString[T_RECEIVES],Recognizer.mkInt(2,12,4,T_RECEIVES,DUMMY));
			h.put(constraintString[T_RECEIVES_ALL],Recognizer.mkInt(2,12,4,T_RECEIVES_ALL,DUMMY));
			h.put(constraintString[T_RECEIVES_AT],Recognizer.mkInt(2,16,4,T_RECEIVES_AT,DUMMY));
			h.put(constraintString[T_RECEIVES_ALL_AT],Recognizer.mkInt(2,16,4,T_RECEIVES_ALL_AT,DUMMY));
			h.put(constraintString[T_STARTS_WITH],Recognizer.mkInt(2,12,4,T_STARTS_WITH,DUMMY));
			h.put(constraintString[T_ENDS_WITH],Recognizer.mkInt(2,12,4,T_ENDS_WITH,DUMMY));
			h.put(constraintString[T_EQUALS],Recognizer.mkInt(2,12,4,T_EQUALS,DUMMY));
			h.put(constraintString[T_FIELDS_CONTAINS],Recognizer.mkInt(2,64,4,T_FIELDS_CONTAINS,DUMMY));
			h.put(constraintString[T_FIELDS_EQUALS],Recognizer.mkInt(2,64,4,T_FIELDS_EQUALS,DUMMY));
			h.put(constraintString[T_FIELDS_STARTS_WITH],Recognizer.mkInt(2,64,4,T_FIELDS_STARTS_WITH,DUMMY));
			h.put(constraintString[T_FIELDS_ENDS_WITH],Recognizer.mkInt(2,64,4,T_FIELDS_ENDS_WITH,DUMMY));
			h.put(constraintString[T_FIELDS_CONTAINS_ALL],Recognizer.mkInt(2,64,4,T_FIELDS_CONTAINS_ALL,DUMMY));
			h.put(constraintString[T_FIELDS_EQUALS_ALL],Recognizer.mkInt(2,64,4,T_FIELDS_EQUALS_ALL,DUMMY));
			h.put(constraintString[T_FIELDS_STARTS_WITH_ALL],Recognizer.mkInt(2,64,4,T_FIELDS_STARTS_WITH_ALL,DUMMY));
			h.put(constraintString[T_FIELDS_ENDS_WITH_ALL],Recognizer.mkInt(2,64,4,T_FIELDS_ENDS_WITH_ALL,DUMMY));
			h.put(constraintString[T_ISXML],Recognizer.mkInt(1,32,4,T_ISXML,DUMMY));
			h.put(constraintString[T_XPATH],Recognizer.mkInt(2,4,4,T_XPATH,DUMMY));
		return arbo;
	}

	// internal syntax format : left type, parameter, right type, test, target
	static int [] mkInt(int obj,int par,int rightExpr,int test,int target) {
		int [] t={obj,par,rightExpr,test,target};
		return t;
	}

	/**
	 * Returns the formula encoding of a recognizer configuration.
	 *
	 * @param target	Target type
	 * @param subType	Optional data encoding, "" when null
	 * @param name	Test (name, id, class...)
	 * @return formula encoding to verify test, or null when unknown
	 *
	 * @see #GetOrsSyntax
	 */
	public static int[] GetOrsSyntax(String target,String subType,String name) {
		HashMap targetMap=null;
		targetMap=(HashMap)arbo.get(target);

    if(targetMap==null)    
      return null;

		subType=(subType==null ? "":subType);
		HashMap subTypeMap=null;
    subTypeMap=(HashMap)targetMap.get(subType);
    if(subTypeMap==null)
      return null;
    return (int[])subTypeMap.get(name);
	}

	public static HashMap GetOrsSyntax() {
		return arbo==null ? getOrsSyntax():arbo;
	}

	public void print() {
		HashMap arbo=getOrsSyntax();
		debugWriter.println("Recognizer Formula syntax : L_type  R_type  TEST  TARGET ==========");
		for(Iterator e=arbo.keySet().iterator();e.hasNext();) {
			String k1=((String)e.next());
			HashMap subType=(HashMap)arbo.get(k1);
			for(Iterator e2=subType.keySet().iterator();e2.hasNext();) {
				String k2=((String)e2.next());
				HashMap content=(HashMap)subType.get(k2);
				for(Iterator e3=content.keySet().iterator();e3.hasNext();) {
					String k3=((String)e3.next());
					int [] o=(int[])content.get(k3);
					debugWriter.print(k1+"."+k2+"."+k3+" :   L:"+OclExpression.typeName[o[0]].substring(2));
					if(o[0]==2)
						debugWriter.print(" (Par="+o[1]+")");
					debugWriter.println( " R:"+OclExpression.typeName[o[2]].substring(2));
				}
			}
			debugWriter.println();
		}
	}

  public static void main(String[] args) throws Exception {
		Recognizer r=new Recognizer();
		r.setLogWriter(new PrintWriter(System.err,true));
		r.setDebugWriter(new PrintWriter(System.err,true));
		r.setDebugLevel(4);
		if(args.length==0) {
			r.print();
		}
		else {
			String content=new String(FileContent.getContent(args[0]));
			int res=r.verify(args[1],content);
			System.err.println("res="+res);
		}
  }
}

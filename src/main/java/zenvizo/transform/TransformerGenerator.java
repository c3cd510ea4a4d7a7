/*
 * Generates the Java source of a transformer class from a TransformerDefinition, then compiles it.
 * generate turns each source and destination into an Argument that holds its index, class and kind
 * (primitive, record or bean). It then writes a class extending BaseTransformer whose transform
 * method hands off to a generated _transform_ method. _transform_ is written in two passes over
 * the mapping tree. First addDeclare emits an Object declaration for every path variable. Then
 * printMapping walks each mapping recursively and emits count loops, reads (printSources),
 * container creation (printDestination) and stores (printDataMapping, printAssignNode). The
 * instance collections carry names between these passes and are only ever added to, so they keep
 * their contents if generate runs again on the same instance.
 */
package zenvizo.transform;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import zenvizo.convert.XMLJava;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.tools.Javac5;
import zenvizo.util.FileContent;

/** Transformer generator.
    This class implements the transformer generation for a Transformer object
    given its definition.
    @see Transformer
  */
public class TransformerGenerator {
 /**
  * Argument kinds, chosen from the type prefix primitive@, record@ or bean@; a prefix matching
  * none of these leaves the kind at -1.
  */
 final static int PRIMITIVE=1,RECORD=2,BEAN=3;

 /**
  * Map each argument name to its Argument and are rebuilt by every generate call; lookups go
  * through TransUtility.getArg.
  */
 HashMap sources,destinations;

 /**
  * Names of consumed counters already declared with int in the generated code; printDestination
  * adds a counter to a container's capacity only when its name is listed here.
  */
 List consumed=new ArrayList();
 /**
  * Names of Object variables already declared at the top of _transform_ by addDeclare;
  * getParentTarget also reads it to find the deepest declared ancestor of a path.
  */
 List declared=new ArrayList();
 /**
  * Size variables (sz...) already declared, so later assignments to the same name are emitted
  * without the int keyword.
  */
 List declaredSize=new ArrayList();

 /**
  * Maps a generated target expression to the array index expression first chosen for it, so every
  * later step that reads or grows the same container uses that index; entries persist across all
  * mappings.
  */
 HashMap loops=new HashMap();
 /**
  * Conversion code blocks already written by printMethod, keyed by their full text, so code shared
  * by several mappings appears once in the class.
  */
 HashMap methods=new HashMap();

 /**
  * Resolves bean classes and is the first loader of the chain whose URLs form the classpath in
  * compile.
  */
 ClassLoader classLoader;

 private transient boolean debug;

 /**
  * When false, bean properties are read and written through generated typed getter and setter
  * calls; when true, by property name through _getBeanValue_ and _setBeanValue_.
  */
 boolean reflection=true;

 /** Print additional information */
 public void setDebug(boolean val) {
	debug=val;
 }

 public boolean getDebug() {
	return debug;
 }

 /** Java Code generator. Generates java class implementing
     the effective transformation. The java code is written below
     the given path and compiled. The method can either use reflection 
     or invoke get/set methods depending on the input.

     @param def transformer definition
     @param path path where generated java code is compiled
     @param ucl class loader used to load the argument classes (may be null)
     @return compile errors (if any)
  */
 public String [] generate(TransformerDefinition def,String path,ClassLoader ucl) throws Exception {
	setDebug(def.getDebug());

	// TransUtility's debug flag is set from the definition here and switched back off once the
	// source file has been written.
	TransUtility.setDebug(def.getDebug());
	reflection=!def.getNoReflection();

        // Without an explicit loader, this class's own loader resolves bean classes and starts the
        // classpath chain used by compile.
        if(ucl==null)
         classLoader=getClass().getClassLoader();
	else
         classLoader=ucl;

	// create transformer name
	if(def.getTransformerClassName()==null) {
	 // Default class name in package usermap, e.g. key "orders" and name "line-item" give
	 // usermap.OrdersLineItem.
	 StringBuffer sb=new StringBuffer("usermap.");
	 sb.append(toJavaClass(def.getKey())); 
	 sb.append(toJavaClass(def.getName())); 
	 def.setTransformerClassName(sb.toString());
	}

	// generate java class
	StringBuffer sb=new StringBuffer();
	
	if(path!=null)
	 sb.append(path).append('/');

	// Every dotted segment except the last becomes a directory below path; e.g. path "mapper" and
	// class usermap.OrdersLineItem give directory mapper/usermap and file OrdersLineItem.java.
	StringTokenizer st=new StringTokenizer(def.getTransformerClassName(),".");

	int nt=st.countTokens()-1;
	for(int i=0; i<nt ; i++) {
	 if(i>0)
	  sb.append("/");
	 sb.append(st.nextToken());	
	}

	String name=st.nextToken();
	String packageName=null;

	// A package clause is emitted only for a dotted class name; an undotted name puts the class in
	// the default package.
	if(nt>0)
	 packageName=def.getTransformerClassName().substring(0,def.getTransformerClassName().lastIndexOf("."));
	
	path=sb.toString().replace('/', File.separatorChar);

	File file=new File(path);
	
	file.mkdirs();
	
	sb=new StringBuffer(path);
	sb.append(File.separator).append(name).append(".java");

	// Printed on every run, not only in debug mode.
	System.err.println("FILE "+sb.toString());

	String sourcePath=sb.toString();
	
	PrintWriter out=new PrintWriter(new FileWriter(sb.toString()));
	
	if(packageName!=null) {
	 out.println("package "+packageName+";");
 	 out.println();
 	}

	out.println("import java.util.*;");
	out.println("import java.lang.reflect.*;");
	out.println();
	out.println("import zenvizo.record.cci.*;"); 
	out.println("import zenvizo.transform.*;"); 
	out.println();
	out.println("public class "+name+" extends BaseTransformer {");

	// sourceTypes is filled in a generated constructor only when there are several sources and
	// none is primitive@; otherwise the generated class does not assign it.
	if(def.getSourceType().length>1) {
	 String[] types=def.getSourceType();
	 boolean setTypes=true;
	 for(int i=0; i<types.length ; i++)
  	  if(types[i].startsWith("primitive@")) {
	   setTypes=false;
	   break;
  	  }

	 if(setTypes) {
	  out.println(" public "+name+"() {");
	  out.println("  sourceTypes=new String["+types.length+"];");
	  for(int i=0; i<types.length ; i++)
	   out.println("  sourceTypes["+i+"]=\""+types[i]+"\";");
	  out.println(" }");
	  out.println();
	 }
 	}

	// The generated transform passes both arguments through prepareArgs, runs _transform_, then an
	// optional post processor loaded by class name, then _validate_. Any Throwable is rethrown as
	// an IllegalArgumentException whose cause is the original.
	out.println(" public Object transform(Object input, Object output) {");
	out.println("  try {");
	out.println("   _transform_(prepareArgs(input),prepareArgs(output));");

	if(def.getPostProcessor()!=null) {
	 out.println("   PostProcessor proc=(PostProcessor) getClass().forName(\""+def.getPostProcessor()+"\").newInstance();");
	 out.println("   proc.postProcess(input,output);");
	}

	// If the passed output object is not the this.output field itself, the value returned is
	// this.output[0].
	out.println("   if(output!=this.output)");
	out.println("    output=this.output[0];");
	out.println("   _validate_(output);");
	out.println("  } catch (Throwable x) {");
	out.println("   IllegalArgumentException iax=new IllegalArgumentException(x.toString());");
	out.println("   iax.initCause(x);");
	out.println("   throw iax;");
	out.println("  }");
	out.println("  return output;");
	out.println(" }");
	out.println();

	Mapping[] mapping=def.getMapping();

	String[] targ=def.getSource();
	String[] targType=def.getSourceType();

	// Each source becomes an Argument keyed by its name. For record and primitive sources any
	// "{..." suffix is removed first, so "in{x}" is registered as "in"; a name that starts with
	// "{" is kept whole because the check needs the brace after position 0.
	sources=new HashMap();
	for(int i=0; i<targ.length ; i++) {
	 if(getDebug())
	  System.err.println("SOURCE["+i+"]:<"+targ[i]+">");
	 out.println("// in  "+i+" - "+targ[i]);

	 Class cls=null;
	 int at=-1;
	 if(targType[i].startsWith("bean@")) {
	  String tt=targType[i].substring(5);
	  // A bean type "[Lname;" denotes an array. The element class is loaded and a zero-length
	  // array instance supplies the array class, because ClassLoader.loadClass does not resolve
	  // array descriptors.
	  if(tt.startsWith("[L"))
	   cls=(Array.newInstance(classLoader.loadClass(tt.substring(2,tt.length()-1)),0)).getClass();
	  else
	   cls=classLoader.loadClass(targType[i].substring(5));
	  at=BEAN;
	 } else if(targType[i].startsWith("record@")) {
	  cls=DomMappedRecord.class;

	  int idx=targ[i].indexOf("{");
	  if(idx>0)
	   targ[i]=targ[i].substring(0,idx);	
	  at=RECORD;
	 } else if(targType[i].startsWith("primitive@")) {
	  // Primitive types are loaded with Class.forName rather than the supplied loader, so they
	  // must be visible to this class's own loader.
	  cls=Class.forName(targType[i].substring(10));
	  int idx=targ[i].indexOf("{");
	  if(idx>0)
	   targ[i]=targ[i].substring(0,idx);	
	  at=PRIMITIVE;
	 }

	 // An unrecognised type prefix still registers the source, with a null class and kind -1.
	 Argument arg=new Argument(targ[i],cls,i);
	 arg.setArgType(at);
	 sources.put(targ[i],arg);
	}

	targ=def.getDestination();
	targType=def.getDestinationType();

	destinations=new HashMap();
	for(int i=0; i<targ.length ; i++) {
	 out.println("// out "+i+" - "+targ[i]);

	 Class cls=null;
	 int at=-1;
	 if(targType[i].startsWith("bean@")) {
	  String tt=targType[i].substring(5);
	  if(tt.startsWith("[L"))
	   cls=(Array.newInstance(classLoader.loadClass(tt.substring(2,tt.length()-1)),0)).getClass();
	  else
	   cls=classLoader.loadClass(targType[i].substring(5));
	  at=BEAN;
	 } else if(targType[i].startsWith("record@")) {
	  cls=DomMappedRecord.class;
	  at=RECORD;
	 } else if(targType[i].startsWith("primitive@")) {
	  cls=Class.forName(targType[i].substring(10));
	  at=PRIMITIVE;
	 }

	 if(getDebug())
	  System.err.println("DESTINATION "+i+":"+targ[i]+" TYPE:"+targType[i]+" CLASS:"+cls);

	 // Destinations with no recognised prefix are not registered. The full type string is kept on
	 // the Argument because _newDestination_ receives it later.
	 if(cls!=null) {
  	  Argument arg=new Argument(targ[i],cls,i);
  	  arg.setArgType(at);
	  arg.setArgTypeName(targType[i]);
  	  destinations.put(targ[i],arg);
 	 }
	}

	// All mapping trees are declared before any is printed, because printMapping looks up the
	// declared list and expects the Object variables to be in scope from the start of _transform_.
	out.println(" void _transform_(Object [] source, Object [] destination) throws Throwable {");

	int i=0;
	try {
	 for( ; i < mapping.length ; i++) { 
 	  addDeclare(mapping[i],out,declared);
	 }

	 for(int i1=0 ; i1 < mapping.length ; i1++) { 
  	  printMapping(mapping[i1],out,"  ");
	 }

	 out.println(" }");

	 // Conversion code is emitted as class members after _transform_ has been closed.
	 for(int i1=0 ; i1 < mapping.length ; i1++)
  	  printMethod(mapping[i1],out);

	 out.println("}");
	} finally {
	 out.close();
	}

	TransUtility.setDebug(false);
	// Returns null when compilation succeeds, otherwise the compiler's messages.
	return compile(path,sourcePath);
 }

 /**
  * Emits one mapping and, recursively, its nested mappings, each nested level indented one more
  * space. Data mappings read, convert and store one value. Loop mappings get a count pass and an
  * iteration loop. Sub-transformer mappings delegate to another Transformer. Other mappings with
  * no children copy a node through printAssignNode. data maps each source label (name:xpath) to
  * the Java expression that holds its value and is filled by printSources.
  */
 void printMapping(Mapping map,PrintWriter out,String indent) throws Exception {
	Map data=new HashMap();
	Mapping parent=map.getParent();

	String parentMaxCount="1";

	if(getDebug())
 	 System.err.println("PRINT-MAPPING "+map.getName()+" --------------------------");

	out.println(indent+"// Mapping "+map.getName()+" "+map.getIndex());

	// A top-level mapping declares the consumed counters of its whole subtree. A child of a loop
	// resets them unless it writes exactly the parent's destinations, in which case it keeps
	// adding to the parent's offsets.
	if(parent==null) {
	 addConsumedLine(map,out);
	} else if(parent.getLoop()) {
	 if(sameDestinations(map,parent)==false)
	  resetConsumedLine(map,out,indent);

	 parentMaxCount="maxLoop"+parent.getIndex();
	}

	String maxCount="1", loopCount=null;

	// A "/" inside a constant such as "{a/b}" would be cut as a path step by the tokenizers, so it
	// is replaced by a marker character that unescapeChar turns back into "/".
	if(map.getDataMapping()) {
	 String[] xpath=map.getSrcRelXpath();
	 if(xpath!=null) {
	  for(int j=0; j<xpath.length ; j++) {
	   String constValue=null;
	   if(xpath[j]!=null && xpath[j].indexOf("{")!=-1) {
	    int sep=xpath[j].indexOf("{");
	    constValue=xpath[j].substring(sep);
	    if(constValue.indexOf("/")!=-1) {
	     constValue=escapeChar(constValue,'/');
	     xpath[j]=xpath[j].substring(0,sep)+constValue;
	    }
	   }
	  }
	 }
	}

	printSources(data,map,out,indent);

	if(map.getDataMapping()) {
	 // Only a top-level data mapping creates its own destination containers here; a nested one
	 // writes into containers its ancestors created.
	 if(parent==null) 
	  printDestination(map,"1",out,indent);

	 printDataMapping(data,map,out,indent);

	 out.println(indent+"// End Mapping "+map.getName()+" "+map.getIndex());
	 return;
	}
	
	// The count pass computes maxLoopN before anything is written, so containers can be sized in
	// one go. Without a global stopNoMore it runs while some source still has more than maxLoopN
	// elements, so sources of sizes 3 and 5 give 5. A stopNoMore source of size 3 ends it at 3. It
	// is skipped when the input is a collection, which the main loop reads through an iterator.
	if(map.getLoop()) {
	 loopCount="count"+map.getIndex();
	 maxCount="maxLoop"+map.getIndex();

	 String[] name=map.getSrcRelName();
	 String[] xpath=map.getSrcRelXpath();
	 String[] absXpath=map.getSrcXpath();
	 String[] absName=map.getSrcName();

	 out.println(indent+"// count maximum number of loops");
	 out.println(indent+"int "+maxCount+"=0;");

	 out.println(indent+"if(collectionIn"+map.getIndex()+"==false) {");
	 out.println(indent+" for( ; ; "+maxCount+"++) {");

	 if(!map.getStopNoMore())
	  out.println(indent+"  boolean set=false;");

	 String[] behave=map.getSrcBehaviour();

	 for(int i=0; i<name.length ; i++) {
	  int argIdx=getArgIndex(sources,name[i]);
	  if("stopNoMore".equals(behave[i])) {
	  
	   String szname=getObjectName(name[i],xpath[i]);
	   out.println(indent+"  if(sz"+argIdx+szname+" <= "+maxCount+")");
	   out.println(indent+"   break;");
	  } else if(!map.getStopNoMore()) {
	   if(!behave[i].startsWith("[")) {
	    out.println(indent+"  if(sz"+argIdx+getObjectName(name[i],xpath[i])+" > "+maxCount+")");
	    out.println(indent+"   set=true;");
	   } else 
	    out.println(indent+"  set=true;");
	  }
	 }

	 if(!map.getStopNoMore()) {
	  out.println(indent+"  if(set==false)");
	  out.println(indent+"   break;");
	 }

	 out.println(indent+" }");

	 out.println(indent+"}");
	}

	// Containers are created before the loop with room for maxCount elements, which is maxLoopN
	// for a loop and "1" otherwise.
	printDestination(map,maxCount,out,indent);

	boolean subTrans=map.getTransformer()!=null; 
	
	if(map.getLoop()) {
	 if(subTrans) {
	  printSubTransformInit(map,out,indent);
	 }

	 // countN is the current element index; nested mappings pick it up through getParentLoopCount.
	 out.println(indent+"for(int "+loopCount+"=0 ; ; "+loopCount+"++) {");

	 // With collection inputs the loop ends from inside. Each source either takes its next element
	 // through _getNext_ or checks its index against its size. A stopNoMore source breaks at once;
	 // the others increment nullIn.
	 if(map.hasCollectionInput()) {
	  out.println(indent+" if(collectionIn"+map.getIndex()+" == false && "+loopCount+" == "+maxCount+")");
	  out.println(indent+"  break;");
	  out.println(indent+" else if(collectionIn"+map.getIndex()+") {");
	  out.println(indent+"  boolean insure=false;");
	  out.println(indent+"  int nullIn=0;");

	  String[] name=map.getSrcRelName();
	  String[] behave=map.getSrcBehaviour();

	  for(int i=0; i<name.length ; i++) {
	   int argIdx=getArgIndex(sources,name[i]);

	   if(map.isCollectionInput(i)) {

	    out.println(indent+"  if(source["+argIdx+"]!=null && source["+argIdx+"] instanceof java.util.Collection) {");
	    out.println(indent+"   insure=true;");

	    out.println(indent+"   in"+argIdx+"=_getNext_(\"in"+argIdx+"\");");
	    out.println(indent+"   if(in"+argIdx+"==null)");

	    if("stopNoMore".equals(behave[i]))
	     out.println(indent+"    break;");
	    else if(!behave[i].startsWith("["))
	     out.println(indent+"    nullIn++;");

	    out.println(indent+"  }");
	    out.println(indent+"  else if(source["+argIdx+"]==null)");

	    if("stopNoMore".equals(behave[i]))
	     out.println(indent+"   break;");
	    else if(!behave[i].startsWith("["))
	     out.println(indent+"   nullIn++;");

	    out.println(indent+"  else {");
	    out.println(indent+"   if("+loopCount+">=sz"+argIdx+")");

	    if("stopNoMore".equals(behave[i]))
	     out.println(indent+"   break;");
	    else if(!behave[i].startsWith("["))
	     out.println(indent+"   nullIn++;");

	    out.println(indent+"  }");
	   } else {
	    out.println(indent+"  if("+loopCount+">=sz"+argIdx+getObjectName(name[i],null)+")");
	    if("stopNoMore".equals(behave[i]))
	     out.println(indent+"  break;");
	    else if(!behave[i].startsWith("["))
	     out.println(indent+"  nullIn++;");
	   }
	  }

	  // The loop ends only when every source is exhausted, because nullIn is compared with the
	  // number of sources; one empty source does not stop the others.
	  out.println(indent+"  if(nullIn=="+map.getSrcXpath().length+")");
	  out.println(indent+"   break;");
	  out.println(indent+"  if(insure)");

	  String dst=map.getDstRelName()[0];
	  int argIdx=getArgIndex(destinations,dst);
	  String xp=map.getDstRelXpath()[0];

	  // Only the first destination is grown here, from index countN to countN+1, one element per
	  // pass, since no maxLoop count was made for a Collection input.
	  String ins="out"+argIdx+getObjectName(dst,xp);
	  
	  int slash=xp.indexOf("/");

	  String cur=xp;

	  if(slash!=-1)
	   cur=xp.substring(slash+1);

	  out.print(indent+"   "+ins+"=_insureCapacity_(");
	  boolean containerArray=false;

	  int type=getArgType(destinations,dst);

	  // For records, the node grown here sits in an array whenever the path has a parent step. For
	  // beans this is decided by the class of the parent step.
	  if(type==RECORD) {
	   cur=toXmlTag(cur);
	   if(slash!=-1)
	    containerArray=true;
	  } else {
	   if(slash!=-1) {
	    Class sdClass=getArgClass(destinations,dst);
	    int ls=xp.lastIndexOf("/");
	    containerArray=getTargetClass(sdClass,xp.substring(0,ls)).isArray();
	   }
	  }
		  
	  String target="destination[0]";
	  if(slash!=-1) {
	   String par=xp.substring(0,slash);
	   target="out"+argIdx+getObjectName(dst,par);
	  }

	  if(containerArray==false)
	   out.print(target);
 	  else
	   out.print("Array.get("+target+",0)");

	  out.println(",\""+cur+"\","+loopCount+","+loopCount+"+1);");

	  out.println(indent+" }");
	 } else {
	  out.println(indent+" if("+loopCount+" == "+maxCount+")");
	  out.println(indent+"  break;");

	  // Collection outputs get a fresh destination object on every pass through _newDestination_.
	  // Otherwise each bean destination whose path ends in a java.util.Collection gets one slot
	  // through _insureCapacity_(target, path, 0, 1), because printDestination emits nothing for
	  // collection-typed steps.
	  if(map.hasCollectionOutput()) {
	   String[] dstName=map.getDstName();
	   for(int i=0; i<dstName.length ; i++) {
	    if(map.isCollectionOutput(i)) {
	     int argIdx=getArgIndex(destinations,map.getDstRelName()[i]);
	     out.println(indent+" out"+argIdx+"=_newDestination_(\""+getArg(destinations,dstName[i]).getArgTypeName()+"\","+argIdx+");");
	    }
	   }
	  } else {
	   String[] name=map.getDstRelName();
	   String[] xpath=map.getDstRelXpath();

	   for(int j=0; j<xpath.length ; j++) {
	    if(!"".equals(map.getDstXpath()[j])) {
	     int type=getArgType(destinations,name[j]);
	     
	     boolean collection=false;
	     if(type==BEAN) {
	      Class sdClass=getArgClass(destinations,name[j]);
	      Class tc=getTargetClass(sdClass,xpath[j]);
	      collection=Collection.class.isAssignableFrom(tc);
	     }

	     if(collection) {
	      int argIdx=getArgIndex(destinations,name[j]);
	      String target=null;
	
	      StringTokenizer st=new StringTokenizer(xpath[j],"/");
	      int tokens=st.countTokens();

	      // Target choice as in printDestination. Inside a parent, a named destination uses the
	      // parent's iterated output, the variable for its name, or, when the relative path is
	      // empty, the variable for the name's parent path. Otherwise it uses the root slot
	      // destination[idx].
	      if(parent!=null && name[j].indexOf(":")!=-1) {
	       if(isParentOutputCollection(parent,map.getDstName()[j]))
	        target="out"+argIdx;
	       else if(tokens>0)
	        target="out"+argIdx+getObjectName(name[j],null);
	       else {
	        String pn=name[j].substring(0,name[j].lastIndexOf("/"));
	        target="out"+argIdx+toJavaClass(getPath(pn));
	       }
	      } else
	       target="destination["+argIdx+"]";

	      String ins="out"+argIdx+getObjectName(name[j],xpath[j]);

	      out.print(indent+" "+ins+"=_insureCapacity_(");

	      out.print(target);

	      out.println(",\""+xpath[j]+"\",0,1);");
	     }
	    }
	   }
	  }
	 } 

	 if(subTrans)
	  printSubTransform(map,out,indent+" ");

	 // Nested mappings are printed inside the loop body so they can use countN; when a
	 // sub-transformer is set they are not printed.
	 Mapping [][] next=map.getNext();

	 if(next==null && !subTrans) {
	  if(getDebug())
 	   System.err.println("END-PRINT-MAPPING "+map.getName()+" --------------------------");
	  out.println(indent+"// End Mapping "+map.getName()+" "+map.getIndex());
	  return;
	 }

	 if(!subTrans)
	  for(int i=0; i<next.length ; i++)
	   for(int j=0; j<next[i].length ; j++)
	    printMapping(next[i][j],out,indent+" ");

	 out.println(indent+"}");
	 
	 // free up iterator instances
	 for(int i=0; next!=null && i<next.length ; i++)
	  for(int j=0; j<next[i].length ; j++) {
	   // For each nested data mapping that has a method, the entry named after that method is
	   // removed from getIterInstances() after the loop. The name drops the parameter list and one
	   // leading underscore, so "_join(Object[])" becomes "join".
	   if(next[i][j].getDataMapping() && next[i][j].getMethod()!=null) {
	    String mt=next[i][j].getMethod();
	    int brack=mt.indexOf("(");
	    if(brack>0)
	     mt=mt.substring(0,brack);
	    if(mt.charAt(0)=='_')
	     mt=mt.substring(1);

	    out.println(indent+"getIterInstances().remove(\""+mt+"\");");
	   }
	  }

	 // Each consumed counter is advanced by this loop's element count, so a later mapping writing
	 // the same destination continues after these elements; loops of 2 and then 3 items leave it
	 // at 5.
	 String[] dx=map.getDstXpath();
	 for(int i=0; i<dx.length ; i++) {
	  if(!"".equals(dx[i]))
	   out.println(indent+"consumed"+getObjectName(map.getDstName()[i],dx[i])+"+="+maxCount+";");
	 }
	} else if(subTrans) {
	 printSubTransformInit(map,out,indent);
	 printSubTransform(map,out,indent);
	} else {
	 // A plain mapping has children only if next holds some non-null entry; a null, empty or
	 // all-null next leads to a direct node copy.
	 boolean hasNext=false;
	 if(map.getNext()!=null) {
	  Mapping [][] next=map.getNext();
	  for(int i=0; i<next.length ; i++) {
	   if(next[i]!=null) {
	    for(int j=0; j<next[i].length ; j++) {
	     if(next[i][j]!=null) {
	      hasNext=true;
	      break;
	     }
	    }
	   }
	   if(hasNext)
	    break;
	  }
	 }

	 // no nested mappings: assign the node directly
	 if(!hasNext)
	  printAssignNode(map,out,indent);
	}
 	
	if(getDebug())
 	 System.err.println("END-PRINT-MAPPING "+map.getName()+" --------------------------");
	out.println(indent+"// End Mapping "+map.getName()+" "+map.getIndex());
 }

 /**
  * Emits the reads that load each source path into its in-variables and, for data mappings,
  * records in data which expression holds each final value. A path is walked one step at a time,
  * each step reading from the previous step's variable. The first target is the source slot, the
  * parent's iterated element or an ancestor's named variable. got stops a variable from being read
  * twice within one mapping.
  */
 void printSources(Map data,Mapping map,PrintWriter out,String indent) throws Exception {
	HashMap got=new HashMap();
	Mapping parent=map.getParent();

	String[] name=map.getSrcRelName();
	String[] absName=map.getSrcName();
	
	if(name==null)
	 return;

	String[] xpath=map.getSrcRelXpath(); 
	String[] absXpath=map.getSrcXpath();

	String parentLoopCount=getParentLoopCount(map,parent);
 	String lastSize=null;
	
	boolean coldec=false;

	// collectionInN starts false and is set further down when, at run time, a loop's source turns
	// out to be a java.util.Collection.
	if(map.getLoop())
	 out.println(indent+"boolean collectionIn"+map.getIndex()+"=false;");

	for(int j=0; j<name.length ; j++) {
	 int argIdx=getArgIndex(sources,name[j]);

	 if(xpath[j]==null)
	  continue;

	 // An alien path "deb#fin" is looked up by fin among the parent's sources. In a data mapping
	 // whose parent marks that entry as a leaf no read is emitted, and the value is the parent's
	 // variable for fin without any "@attribute" part. Equal halves count as a leaf too and also
	 // set the parent's leaf flag. Other paths starting with "/" emit nothing.
	 if(isAlien(absXpath[j])) {
	  int sharp=absXpath[j].indexOf("#");
	  String deb=absXpath[j].substring(0,sharp);
	  String fin=absXpath[j].substring(sharp+1);

	  String dname=null;

	  if(map.getDataMapping() && parent!=null) {
	   boolean leaf=false;
	   int pi=parent.getSrcParent(absName[j],fin);

	   if(pi!=-1)
 	    leaf=parent.getSrcLeaf()[pi];

	   if((leaf==false || pi==-1) && deb.equals(fin)) {
	    if(pi!=-1)
	     parent.getSrcLeaf()[pi]=true;
	    leaf=true;
	   }

	   if(leaf) {
	    int at=fin.indexOf("@");
	    if(at==-1)
	     dname="in"+argIdx+getObjectName(fin,null);
	    else
	     dname="in"+argIdx+getObjectName(fin.substring(0,at),null);

	    data.put(getSrcLabel(map,j),dname);
	    continue;
	   }
	  }
	 } else if(absXpath[j].startsWith("/"))
	  continue;

	 int type=getArgType(sources,name[j]);
	 Class sdClass=getArgClass(sources,name[j]);

	 String cast=sdClass.getName(); 

	 boolean attribute=xpath[j].indexOf("@")!=-1;

	 StringTokenizer st=null;
	 // Leaf paths are split on "/" only, so "a/@id" keeps "@id" as one step. Other paths split on
	 // "/" and "@", which makes an attribute its own step; _getRecordValue_ later gets its "@"
	 // back.
	 boolean leaf=map.getSrcLeaf()[j];

	 if(leaf)
	  st=new StringTokenizer(xpath[j],"/");
	 else
	  st=new StringTokenizer(xpath[j],"/@");

	 int tokens=st.countTokens();
	 StringBuffer sb=new StringBuffer();
	 String target=null;

	 if(getDebug()) {
	  System.err.println("PROCESS "+name[j]+" path ["+xpath[j]+"] count "+tokens+" sdClass "+sdClass+" map "+map.getIndex()+" ("+map.getName()+") ");
	  if(parent!=null)
	   System.err.println("\tPARENT "+parent.getIndex()+" ("+parent.getName()+") ");
	 }

	 // Decides where the first step reads from. Top-level mappings read source[idx]. A
	 // single-element absolute path reads the parent's iterated element in<idx> when the parent
	 // loops over that source as a collection, else source[idx]. Named paths read the variable an
	 // ancestor declared for the name.
	 if(parent==null)
	  target="source["+argIdx+"]";
	 else if(absXpath[j]!=null && absXpath[j].length()>0 &&
			 absXpath[j].indexOf("/")==-1 && absXpath[j].indexOf("@")==-1) {

	  if(isParentInputCollection(parent,map.getSrcName()[j]))
	   target="in"+argIdx;
	  else
	   target="source["+argIdx+"]";
	 } else if(isAlien(absXpath[j])) {
	  // could be an alien 

	  Mapping sp=findSourceParent(map,j);
	  if(sp==null)
	   target="source["+argIdx+"]";
	  else {
	   if(isParentInputCollection(parent,map.getSrcName()[j]))
	    target="in"+argIdx;
	   else
	    target="in"+argIdx+getObjectName(name[j],(String)null);
	  }
	 } else {
	  if(isParentInputCollection(parent,map.getSrcName()[j]))
	   target="in"+argIdx;
	  else if(name[j].indexOf(":")!=-1)
	   target="in"+argIdx+getObjectName(name[j],(String)null);
	  else
	   target="source["+argIdx+"]";
	 }

	 if(debug)
	  System.err.println("TARGET "+target);

	 String res=null;

	 // The first step indexes into its container only when the argument class is an array and the
	 // target is not already the iterated element.
	 boolean containerArray=target.equals("in"+argIdx)==false && isArgClassArray(sources,name[j]);

	 int tokenNum=0;
	 while(st.hasMoreTokens()) {
	  String cur=null;

	  String lastCur=sb.toString();
	  if(sb.length()>0)
	   sb.append("/");

	  cur=st.nextToken();
	  sb.append(cur);

	  String oldRes=res;
	  if(debug)
	   System.err.println("CUR "+cur+" data "+map.getDataMapping()+" more "+st.hasMoreTokens());

	  // res is the variable-name suffix for the current step: empty for primitives, the whole path
	  // when it holds a constant, otherwise getObjectName of the name and the path so far. With
	  // name "in:order" and index 0, steps "line" then "qty" give in0OrderLine and
	  // in0OrderLineQty.
	  if(type==PRIMITIVE)
	   res="";
	  else if(xpath[j].indexOf("{")==-1) 
	   res=getObjectName(name[j],sb.toString());
	  else
	   res=xpath[j];

	  if(oldRes!=null)
	   target="in"+argIdx+oldRes;

	  // An explicit "[n]" in the step wins. Otherwise an array container reuses the index already
	  // stored for this target in loops. Failing that it takes 0, or the parent's loop counter on
	  // the first step, and stores it.
	  int index=getIndex(sb.toString());

	  String arrayIndex=null;

	  boolean array=false;

	  if(type==RECORD)
	   array=true;
	  else {
	   Class tc=getTargetClass(sdClass,sb.toString());
	   if(tc!=null)
	    array=tc.isArray();
	  }

	  if(index==-1) {
	   if(containerArray) {
	    arrayIndex=(String) loops.get(target);
	    if(arrayIndex==null) {
	     index=0;
	     arrayIndex="0";

	     if(parentLoopCount!=null && tokenNum==0)
	      arrayIndex=parentLoopCount;

	     loops.put(target,arrayIndex);
	    }
	   }
	  } else
	   arrayIndex=Integer.toString(index);

	  if(debug)
  	   System.err.println("SRC map "+map.getIndex()+" ("+map.getName()+") "+target+" name "+name[j]+" on "+getObjectName(name[j],(String)null)+
				" RES ["+res+"] CAST "+cast+" index "+index+" arrayIdx "+arrayIndex+" array "+array+
				" container-array "+containerArray+" isArgClassArray "+isArgClassArray(sources,name[j])+
				" parent-loop "+parentLoopCount+" current path-elem "+cur+" type "+type);

	  switch(type) {
	   case PRIMITIVE:
	    if(xpath[j].indexOf("{")!=-1) {
	     String constValue=unescapeChar(xpath[j].substring(xpath[j].indexOf("{")),'/');
	     constValue=escapeStringConstant(constValue);

	     // Constants become quoted Java string literals after escaped slashes are restored and
	     // quotes and control characters are escaped.
	     data.put(getSrcLabel(map,j),"\""+constValue+"\"");
	    } else {
	     if(data.get("in"+argIdx)==null) {
	      out.println(indent+"in"+argIdx+"="+target+";");
	      data.put(getSrcLabel(map,j),"in"+argIdx);
	     }
	    }
	    break;

	   case RECORD:
	    
	    if(res.indexOf("{")!=-1) {
	     String constValue=unescapeChar(res.substring(res.indexOf("{")),'/');
	     constValue=escapeStringConstant(constValue);

	     data.put(getSrcLabel(map,j),"\""+constValue+"\"");
	    } else if(res.length()>0 && res.charAt(0)=='(') {
	     String func=res.substring(1,res.length()-1);
	     if(func.indexOf("(")==-1)
	      func+="()";

	     data.put(getSrcLabel(map,j),func);
	    } else {
	     if(got.get("in"+argIdx+res)!=null)
	      break;

	     String arrayGet="Array.get(";

	     if(data.get("in"+argIdx+res)==null) {
	      // Inside a parent, a non-zero index is checked against the container's size variable
	      // before the read. When the read is skipped, the else branch breaks the loop for a
	      // stopNoMore parent source, or sets the variable to null.
	      if(arrayIndex!=null && "0".equals(arrayIndex)==false && parent!=null) {
	       out.println(new StringBuilder().append(indent).append("if(").append(target).append("!=null && ").append(arrayIndex).append("<")
				.append("sz").append(argIdx).append(getObjectName(name[j],lastCur)).append(")").toString());
	      } else
 	       out.println(indent+"if("+target+"!=null)");

 	      out.print(indent+" in"+argIdx+res+"=");
	      if(arrayIndex==null) { // single element
	       // The last step of a data mapping reads the value through _getRecordValue_; earlier
	       // steps fetch the child record with get(name) on the cast record.
	       if(!st.hasMoreTokens() && map.getDataMapping()) {
	        out.print("_getRecordValue_("+target+",\"");
		if(attribute && !leaf)
		 out.print("@");

		out.println(cur+"\");");
	       } else {
	        out.print("((" +cast+") ");
	        out.println(target+").get(\""+cur+"\");");
	       }
	      } else {
	       // array element
	       if(!st.hasMoreTokens() && map.getDataMapping()) {
	        out.print("_getRecordValue_("+arrayGet+target+","+arrayIndex+"),\"");
		if(attribute && !leaf)
		 out.print("@");

		out.println(cur+"\");");
	       } else {
	        out.print("((" +cast+") ");
	        out.println(arrayGet+target+","+arrayIndex+")).get(\""+cur+"\");");
	       }
 
 	       if(parent!=null) {
                out.println(indent+"else");

		String []behaviour=parent.getSrcBehaviour();
		int pi=parent.getSrcParent(absName[j],absXpath[j]);
		if(pi==-1)
		 pi=0;

		if("stopNoMore".equals(behaviour[pi]))
	         out.println(indent+" break;");
		else
	         out.println(indent+" in"+argIdx+res+"=null;");
	       }
	      }

	      // On the first step under a parent that iterates this source as a collection, the length
	      // goes into szN... for bounds checks; only the first declaration of that name carries
	      // the int keyword.
	      if(tokenNum==0 && isParentInputCollection(parent,map.getSrcName()[j])) {
	       String sizeName="sz"+argIdx+res;

	       if(declaredSize.contains(sizeName)==false) {
	        declaredSize.add(sizeName);

   	        out.print(indent+"int ");
	       } else
	        out.print(indent);

	       out.println(sizeName+"=_getArrayLength_(in"+argIdx+res+");");
	      }

	      if(!st.hasMoreTokens() && map.getDataMapping())
	       data.put(getSrcLabel(map,j),"in"+argIdx+res);
	     }

	     got.put("in"+argIdx+res,new Boolean(true));
	    }

	    break;

	   case BEAN:

	    if(res.indexOf("{")!=-1) {
	     String constValue=unescapeChar(res.substring(res.indexOf("{")),'/');
	     constValue=escapeStringConstant(constValue);
	     data.put(getSrcLabel(map,j),"\""+constValue+"\"");
	    } else if(res.length()>0 && res.charAt(0)=='(') {
	     String func=res.substring(1,res.length()-1);
	     if(func.indexOf("(")==-1)
	      func+="()";

	     data.put(getSrcLabel(map,j),func);
	    } else {
	     if(got.get("in"+argIdx+res)!=null)
	      break;
	     got.put("in"+argIdx+res,new Boolean(true));

	     String arrayGet="Array.get(";

	     String arrayIdx=arrayIndex;

	     if(data.get("in"+argIdx+res)==null) {
	      if(arrayIdx!=null && "0".equals(arrayIdx)==false && parent!=null) {
	       out.println(new StringBuilder().append(indent).append("if(").append(target).append("!=null && ").append(arrayIdx).append("<")
				.append("sz").append(argIdx).append(getObjectName(name[j],lastCur)).append(")").toString());
	      } else
	       out.println(indent+"if("+target+"!=null)");

	      // Without reflection the getter is "get" plus the capitalised last step, so
	      // "order/lineItem" calls getLineItem() on the cast class.
	      if(reflection==false) { 
       	       out.print(indent+" in"+argIdx+res+"=((" +cast+") ");

	       if(arrayIdx==null) // single element
  	        out.println(target+").get"+toJavaClass(getLastName(sb.toString()))+"();");
	       else { // array element
	        out.println(arrayGet+target+","+arrayIdx+")).get"+toJavaClass(getLastName(sb.toString()))+"();");

		if(parent!=null) {
		 out.println(indent+"else");

		 String []behaviour=parent.getSrcBehaviour();
		 int pi=parent.getSrcParent(absName[j],absXpath[j]);
		 if(pi==-1)
		  pi=0;

		 if("stopNoMore".equals(behaviour[pi]))
	          out.println(indent+" break;");
		 else
	          out.println(indent+" in"+argIdx+res+"=null;");
	        }
	       }
	      } else { // uses reflection
 	       out.print(indent+" in"+argIdx+res+"=_getBeanValue_(");

	       if(arrayIdx==null) // single element
	        out.println(target+",\""+getLastName(sb.toString())+"\");");
	       else { // array element
	        out.println(arrayGet+target+","+arrayIdx+"),\""+getLastName(sb.toString())+"\");");

		if(parent!=null) {
		 out.println(indent+"else");

		 String []behaviour=parent.getSrcBehaviour();
		 int pi=parent.getSrcParent(absName[j],absXpath[j]);
		 if(pi==-1)
		  pi=0;

		 if("stopNoMore".equals(behaviour[pi]))
 	          out.println(indent+" break;");
		 else
		  out.println(indent+" in"+argIdx+res+"=null;");
		}
 	       }
	      }

	      if(tokenNum==0 && isParentInputCollection(parent,map.getSrcName()[j])) {
	       String sizeName="sz"+argIdx+res;

	       if(declaredSize.contains(sizeName)==false) {
	        declaredSize.add(sizeName);

   	        out.print(indent+"int ");
	       } else
	        out.print(indent);
	       out.println(sizeName+"=_getArrayLength_(in"+argIdx+res+");");
	      }

	      if(!st.hasMoreTokens() && map.getDataMapping()) {
	       data.put(getSrcLabel(map,j),"in"+argIdx+res);
	      }
	     }
	    }


	    break;
	  }

  	  // Primitive sources have no path to walk and stop after one step. For each further step the
  	  // cast becomes DomMappedRecord for records, or for beans the class reached so far (its
  	  // element class for arrays).
  	  if(type==PRIMITIVE)
	   break;
	  if(st.hasMoreTokens()) {
	   if(type==RECORD)
	    cast="zenvizo.record.cci.DomMappedRecord";
	   else
	    cast=getTargetFullClassName(sdClass,sb.toString());
	  }
	  containerArray=array;
	  tokenNum++;
	 }

	 // Loop mappings, and plain mappings with a non-constant path, also store the size of the
	 // final variable. With an empty path the whole source is measured. If it is a Collection at
	 // run time, an iterator named in<idx> is started and collectionInN set.
	 if(!map.getDataMapping() && 
			(map.getLoop() || (xpath[j].length()>0 && xpath[j].indexOf("}")==-1))) {
	  lastSize="sz"+argIdx+res;

	  if(res!=null) {
	   String sizeName="sz"+argIdx+res;
 	   if(declaredSize.contains(sizeName)==false) {
  	    declaredSize.add(sizeName);
 	    out.print(indent+"int ");
 	   } else
	    out.print(indent);

	   out.println(sizeName+"=_getArrayLength_(in"+argIdx+res+");");
	  } else {
	   out.println(indent+"int sz"+argIdx+"=_getArrayLength_(source["+argIdx+"]);");
	   out.println(indent+"if(source["+argIdx+"] instanceof java.util.Collection) {");
	   out.println(indent+" _initIterator_(\"in"+argIdx+"\",source["+argIdx+"]);");
	   out.println(indent+" collectionIn"+map.getIndex()+"=true;");
	   out.println(indent+"}");
	  }
 	 } 
	}
 }

 /**
  * Emits one statement copying a whole source node into the destination. Only the first source and
  * the first destination are used.
  */
 void printAssignNode(Mapping map,PrintWriter out,String indent) throws Exception {
	Mapping parent=map.getParent();

	String parentLoopCount=getParentLoopCount(map,parent);
	
	String[] srn=map.getSrcRelName();
	String[] srxp=map.getSrcRelXpath();
	String[] sabsXp=map.getSrcXpath();
	String[] sabsNa=map.getSrcName();
	String[] drn=map.getDstRelName();
	String[] drxp=map.getDstRelXpath();
	String[] dabsXp=map.getDstXpath();
	String[] dabsNa=map.getDstName();
	String method=map.getMethod();

	int srcIdx=getArgIndex(sources,srn[0]);
	int dstIdx=getArgIndex(destinations,drn[0]);

	String arrayIndex=null;
	// Under a looping parent the element index is the parent counter plus the destination's
	// consumed offset, e.g. count2+consumedItems, and the source is read at that index.
	if(parentLoopCount!=null) {
	 String consName="consumed"+getObjectName(drn[0],null);
	 if(isParentOutputCollection(parent,map.getDstName()[0]))
	  consName="consumed"+dstIdx;

	 arrayIndex=parentLoopCount+"+"+consName;
	}

	String srcNode=null;

	if(sabsXp[0]==null || sabsXp[0].length()==0)
	 srcNode="in"+srcIdx;
	else
	 srcNode="in"+srcIdx+getObjectName(sabsXp[0],(String)null);


	if(arrayIndex!=null)
	 srcNode="Array.get("+srcNode+","+arrayIndex+")";

	String dstNode=null;	
	String dstNodeName=null;

	// An empty destination path assigns the root slot directly. Otherwise _setNode_ gets the part
	// after the first "/", so "orders/item" gives "item", and index -1 outside a loop.
	if(dabsXp[0]==null || dabsXp[0].length()==0) {
	 dstNode="destination["+dstIdx+"]";
	 dstNodeName="";
	} else {
	 dstNode="out"+dstIdx+getObjectName(dabsXp[0],(String)null);

         int slash=dabsXp[0].indexOf("/");

         if(slash!=-1)
          dstNodeName=dabsXp[0].substring(slash+1);
	 else
	  dstNodeName=dabsXp[0];
	}

	if(arrayIndex==null)
	 arrayIndex="-1";	

	if(dstNodeName.length()==0) {
	 Class dstClass=getArgClass(destinations,drn[0]);

	 out.println(indent+dstNode+"="+srcNode+";"); 
	} else
	 out.println(indent+"_setNode_("+dstNode+",\""+dstNodeName+"\","+srcNode+","+arrayIndex+");"); 
 }

 /**
  * Emits the conversion and store for a data mapping, using the source expressions printSources
  * put into data. Without a method the first source is converted with _convertDefault_ and stored
  * into the first destination. With a method the sources are packed into an Object[] argument, and
  * the result is converted and stored for each destination.
  */
 void printDataMapping(Map data,Mapping map,PrintWriter out,String indent) throws Exception {
	Mapping parent=map.getParent();

	String parentLoopCount=getParentLoopCount(map,parent);
	String[] rn=map.getDstRelName();
	String[] xp=map.getDstRelXpath();
	String[] absXp=map.getDstXpath();
	String[] absNa=map.getDstName();

	int type=getArgType(destinations,rn[0]);
	int argIdx=getArgIndex(destinations,rn[0]);

	String className="java.lang.String";
	Class sdClass=getArgClass(destinations,rn[0]);
	String method=map.getMethod();

	String convParam=map.getConvParam();

	// With several destinations and no method, _duplicateValue_ is used with the destination count
	// as its parameter, e.g. "3", and the store loop then takes one element of its result per
	// destination.
	if(method==null && rn.length>1) {
	 method="_duplicateValue_(Object,String)";
	 convParam=Integer.toString(rn.length);
	}

	String arrayIndex="0", consName=null;

	if(parentLoopCount!=null) {
	 consName="consumed"+getObjectName(rn[0],null);
	 if(isParentOutputCollection(parent,map.getDstName()[0]))
	  consName="consumed"+argIdx;

	 arrayIndex=parentLoopCount+"+"+consName;
	}

	if(getDebug())
	 System.err.println("PRINT-DATA-MAPPING---------------------"+map.getName()+" "+map.getIndex()+" xp "+xp[0]+" arrayIndex "+arrayIndex+" consName "+consName+" sdClass "+sdClass+" method "+method+" data "+data); 

	// Conversion target class: the bean property's class, the primitive argument's class, or
	// String for records.
	if(type==BEAN)
	 className=TransUtility.getTargetClassName(sdClass,xp[0]);
	else if(type==PRIMITIVE)
	 className=getArgClassName(destinations,rn[0]);
	else if(type==RECORD)
	 className="java.lang.String";

	if(method==null) {

	 String sx=map.getSrcXpath()[0];

	 String src=(String) data.get(getSrcLabel(map,0));

	 boolean decl=false;

	 String beh=null;

	 // An alien source that resolves to an array is read one element at a time. The index comes
	 // from a parent behaviour starting with "[" (its first character and last two dropped), else
	 // the loop counter of the source's parent mapping, else 0. stopNoMore breaks the loop on a
	 // null element.
	 if(isAlien(sx)) {
	  String sn=map.getSrcName()[0];

	  int sharp=sx.indexOf("#");

	  int pi=parent.getSrcParent(sn,sx);

	  if(pi==-1)
	   pi=0;

	  beh=parent.getSrcBehaviour()[pi];

	  
	  String index=null;

	  if(isArgClassArray(sources,sn+":"+sx.substring(sharp+1))) {

	   if(beh.startsWith("["))
	    index=beh.substring(1,beh.length()-2);
	   else {
	    Mapping sp=findSourceParent(map,0);
	    if(sp!=null)
	     index="count"+sp.getIndex();
	    else
	     index="0";
	   }
          }

	  if(index!=null) {
	   decl=true;	
	   if(map.getSrcLeaf()[pi] && (sx.indexOf("@")!=-1))
	    out.println(indent+"Object result"+map.getIndex()+"=_getArrayAttribute("+data.get(getSrcLabel(map,0))
									+", "+index+", \""+sx.substring(sx.indexOf("@")+1)+"\");");
	   else {
	    out.println(indent+"Object result"+map.getIndex()+"=_getArrayValue_("+data.get(getSrcLabel(map,0))
									+", "+index+");");

	    if("stopNoMore".equals(beh)) {
	     out.println(indent+"if(result"+map.getIndex()+"==null)");
	     out.println(indent+" break;");
	    }
	   }

	   src="result"+map.getIndex();
	  }
	 } else {
	  String srn=map.getSrcRelName()[0];
	  if(src==null && sx.length()==0 && getArgType(sources,srn)==BEAN)
	   src="source["+getArgIndex(sources,srn)+"]";
	 }

	 if(decl==false)
	  out.print(indent+"Object result"+map.getIndex());
	 else
	  out.print(indent+"result"+map.getIndex());
	 // The conversion parameter is pasted in as Java source text, without quotes.
	 out.println("=_convertDefault_("+src+","+className+".class,"+map.getConvParam()+");");

	 boolean leaf=false;
	 String target=null;

	 // Bean store: the index is dropped when the property's container is not an array. Inside a
	 // parent the target is the parent's iterated output, the root slot for a single step not
	 // found in the parent, or this name's variable. When the parent does not hold the path, the
	 // index is the destination ancestor's counter plus the consumed offset.
	 if(type==BEAN) {

	  if(!getContainerClass(sdClass,xp[0]).isArray())
	   arrayIndex=null;

	  if(sdClass.isArray())
	   sdClass=sdClass.getComponentType();

	  if(parent==null) {
	   // At top level, a multi-step path stores on the variable of its parent path: "order/total"
	   // sets total on out0Order for destination 0.
	   if(xp[0].length()!=0 && xp[0].equals(getLastName(xp[0]))==false)
	    target="out"+argIdx+toJavaClass(xp[0].substring(0,xp[0].length()-getLastName(xp[0]).length()));
	   else {
	    target="destination["+argIdx+"]";
	    arrayIndex=null;
	   }
	  } else {
	   if(isParentOutputCollection(parent,map.getDstName()[0])) {
	    target="out"+argIdx;
	    arrayIndex=null;
	   } else if(parent.getDstParent(absNa[0],absXp[0])==-1 && absXp[0].indexOf("/")==-1) {
	    target="destination["+argIdx+"]";
	    arrayIndex=null;
	   } else {
	    target="out"+argIdx+getObjectName(rn[0],null);

	    int pi=parent.getDstParent(absNa[0],absXp[0]);
	    if(pi==-1)
	     arrayIndex="count"+(findDestinationParent(map,0).getIndex())+"+"+consName;
	    else {
	     if(xp[0].indexOf("@")==-1 && parent.getDstLeaf()[pi])
	      leaf=true;	
	    }
	   }
	  }
		 
	  out.println(indent+"if(result"+map.getIndex()+"!=null)");

	  if(reflection==false) {
	   if(arrayIndex==null) 
	    out.println(indent+" (("+sdClass.getName()+") "+target+").set"+toJavaClass(getLastName(xp[0]))+"(("+className+") result"+map.getIndex()+");");
	   else
	    out.println(indent+" (("+sdClass.getName()+") Array.get("+target+","+arrayIndex+")).set"+toJavaClass(getLastName(xp[0]))+"(("+className+") result"+map.getIndex()+");");
	  } else {
	   // When the target is a root slot, the value returned by _setBeanValue_ is assigned back to
	   // the slot and the root class name is passed along.
	   String rootClass=null;
	   // set destination

	   if(target.startsWith("destination["))
 	    rootClass=getArgClassName(destinations,absNa[0]);

	   // A leaf destination gives the element index to _setBeanValue_ itself; otherwise Array.get
	   // picks the containing element first.
	   if(leaf==false) {
	    if(arrayIndex==null) {
	     if(xp[0].length()==0)
	      out.println(indent+" "+target+"=result"+map.getIndex()+";");
	     else {
	      if(rootClass!=null)
	       out.print(indent+" "+target+"=");
	      else
	       out.print(indent+" ");

	      out.print("_setBeanValue_("+target+",\""+getLastName(xp[0])+"\", result"+map.getIndex());

	      if(rootClass!=null)
 	       out.println(",\""+rootClass+"\");");
	      else
	       out.println(");");
	     }
	    } else {
	     if(rootClass!=null)
	      out.print(indent+" "+target+"=");
	     else
	      out.print(indent+" ");

	     out.print("_setBeanValue_(Array.get("+target+","+arrayIndex+"),\""+getLastName(xp[0])+"\", result"+map.getIndex());

	     if(rootClass!=null)
	      out.println(",\""+rootClass+"\");");
	     else
	      out.println(");");
	    }
 	   } else {
	    if(rootClass!=null)
	     out.print(indent+" "+target+"=");
	    else
	     out.print(indent+" ");

	    out.print("_setBeanValue_("+target+",\""+getLastName(xp[0])+"\", result"+map.getIndex()+", "+arrayIndex);

	    if(rootClass!=null)
	     out.println(",\""+rootClass+"\");");
	    else
	     out.println(");");
	   }
	  }
	 } else if(type==RECORD) {
	  // Record targets follow the bean rules, with two additions. A path with no declared ancestor
	  // variable (see getParentTarget) goes to the root slot. A leaf in the parent redirects to
	  // the variable for the destination ancestor's path.
	  if(parent==null) {
	   if(rn[0].indexOf(":")==-1) {
	    target="destination["+argIdx+"]";
	    arrayIndex=null;
	   } else
	    target="out"+argIdx+toJavaClass(xp[0].substring(0,xp[0].length()-getLastName(xp[0]).length()));
	  } else {
	   if(isParentOutputCollection(parent,map.getDstName()[0])) {
	    target="out"+argIdx;
	    arrayIndex=null;
	   } else if(parent.getDstParent(absNa[0],absXp[0])==-1 &&
		 ((absXp[0].indexOf("/")==-1 && absXp[0].indexOf("@")==-1) || 
				getParentTarget("out"+argIdx,absXp[0])==null)) {

	    target="destination["+argIdx+"]";
	    arrayIndex=null;
	   } else {
	    target="out"+argIdx+getObjectName(rn[0],(String)null);

	    int pi=parent.getDstParent(absNa[0],absXp[0]);
	    if(pi==-1)
	     arrayIndex="count"+(findDestinationParent(map,0).getIndex())+"+"+consName;
	    else {
	     if(xp[0].indexOf("@")==-1 && parent.getDstLeaf()[pi]) {
	      leaf=true;

	      Mapping dp=findDestinationParent(parent,pi);
	      if(dp==null)
	       target="destination["+argIdx+"]";
	      else {
	       pi=dp.getDstParent(absNa[0],absXp[0]);
	       target="out"+argIdx+toJavaClass(dp.getDstXpath()[pi]);
	      }
	     }	
	    }
	   }
	  }


	  if(getDebug()) {
	   System.err.println("RECORD parent "+(parent!=null?parent.getName():"NULL")+" rn "+rn[0]+
		" target "+target+" slash "+ new StringTokenizer(rn[0],"/").countTokens()+" xp "+xp[0]);
	   System.err.println("SET-REC-VAL no method "+xp[0]+" idx "+arrayIndex+" targ "+target
		+" dst-parent "+(parent==null?"":Integer.toString(parent.getDstParent(absNa[0],absXp[0]))));
	  }

	  out.println(indent+"if(result"+map.getIndex()+"!=null)");
	  if(leaf)
	   out.print(indent+" _setRecordValue_("+target+",\""+xp[0]+"\", result"+map.getIndex()+", "+arrayIndex+");");
	  else if(arrayIndex==null)
	   out.print(indent+" _setRecordValue_("+target+",\""+xp[0]+"\", result"+map.getIndex()+");");
	  else
	   out.println(indent+" _setRecordValue_(Array.get("+target+","+arrayIndex+"),\""+xp[0]+"\", result"+map.getIndex()+");");

	 } else if(type==PRIMITIVE) {
	  // Primitive results are converted again with the parameter and placed into their destination
	  // slot with Array.set.
	  out.println(indent+"if(result"+map.getIndex()+"!=null)");
	  out.println(indent+" result"+map.getIndex()+"=_convertDefault_(result"+map.getIndex()+","+className+".class,"+map.getConvParam()+");");

	  out.println(indent+" Array.set(destination,"+argIdx+",result"+map.getIndex()+");");
	 }
	} else {
	 // npars counts the comma-separated parts of the declared signature; only above one is the
	 // conversion parameter (or null) passed as a second argument. "concat(Object[],String)" gives
	 // 2, and a bare name with no source values gives 0.
	 int bra=method.indexOf("(");
	 int npars=1;

	 if(method.indexOf("()")!=-1 || (bra==-1 && data.size()==0))
	  npars=0;

	 if(bra!=-1) {
	  npars=new StringTokenizer(method,",").countTokens();
	  method=method.substring(0,bra);
	 }

	 // Each source value goes into argN[j]; alien array sources are read at an index chosen as in
	 // the no-method case.
	 if(map.getSrcXpath()!=null && map.getSrcXpath().length>0) {
	  String[] sx=map.getSrcXpath();
	  String[] sn=map.getSrcName();

	  out.println(indent+"Object [] arg"+map.getIndex()+"= new Object["+sx.length+"];");
	  for(int j=0; j<sx.length ; j++) {
		String index=null;
	
		String beh=null;
		int pi=-1;

		if(isAlien(sx[j])) {
		
	 	 pi=parent.getSrcParent(sn[j],sx[j]);

	 	 if(pi==-1)
		  pi=0;

		 beh=parent.getSrcBehaviour()[pi];

		 if(isArgClassArray(sources,sn[j]+":"+sx[j].substring(sx[j].indexOf("#")+1))) {

		  if(beh.startsWith("["))
	           index=beh.substring(1,beh.length()-2);
		  else {
		   Mapping sp=findSourceParent(map,j);
		   if(sp!=null)
		    index="count"+sp.getIndex();
		   else
		    index="0";
		  }
		 }
		}

		if(index!=null) {
		 out.print(indent+"arg"+map.getIndex()+"["+j+"]=");
		 if(pi!=-1 && map.getSrcLeaf()[pi] && (sx[j].indexOf("@")!=-1))
	          out.println("_getArrayAttribute("+((String)data.get(getSrcLabel(map,j)))+", "+index+", \""+sx[j].substring(sx[j].indexOf("@")+1)+"\");");
		 else {
	          out.println("_getArrayValue_("+((String)data.get(getSrcLabel(map,j)))+", "+index+");");
		  if("stopNoMore".equals(beh)) {
		   out.println(indent+"if(arg"+map.getIndex()+"["+j+"]==null)");
		   out.println(indent+" break;");
		  }
		 }
	        } else {
		 String src=(String) data.get(getSrcLabel(map,j));

		 String srn=map.getSrcRelName()[j];
		 if(src==null && sx[j].length()==0 && getArgType(sources,srn)==BEAN)
		  src="source["+getArgIndex(sources,srn)+"]";

		 out.println(indent+"arg"+map.getIndex()+"["+j+"]="+src+";");
		}
	  }

	  // E.g. method "concat(Object[],String)" with parameter "-" on mapping 3 emits
	  // result3=concat(arg3,"-").
	  out.print(indent+"Object result"+map.getIndex()+"="+method+"(arg"+map.getIndex());

	  if(npars>1) { // includes convParam argument
	   if(convParam!=null)
	    out.print(",\""+convParam+"\"");
	   else
	    out.print(",null");
	  }
	  out.println(");");
	 } else if(map.getSrcXpath()!=null && map.getSrcXpath().length==1) {
	  out.println(indent+"Object result"+map.getIndex()+"=null;");
	  if(data.get(getSrcLabel(map,0))!=null && ((String)data.get(getSrcLabel(map,0))).charAt(0)!='"') {
	   out.println(indent+"if("+data.get(getSrcLabel(map,0))+"==null || "+data.get(getSrcLabel(map,0))+" instanceof Object []) {");
	   out.print(indent+" result"+map.getIndex()+"="+method+"((Object []) "+data.get(getSrcLabel(map,0)));
	   if(npars>1) { // includes convParam argument
	    if(convParam!=null)
	     out.print(",\""+convParam+"\"");
	    else
	     out.print(",null");
 	   }
	   out.println(");");
	   out.println(indent+"}");
	   out.println(indent+"else {");
	   out.println(indent+" Object [] arg"+map.getIndex()+"=new Object[1];");

	   String sx=map.getSrcXpath()[0];
	   String index=null;

	   String beh=null;

	   if(isAlien(sx)) {
	    String sn=map.getSrcName()[0];

	    int pi=parent.getSrcParent(sn,sx);
	    if(pi==-1)
	     pi=0;

	    beh=parent.getSrcBehaviour()[pi];
	    
	    if(isArgClassArray(sources,sn+":"+sx.substring(sx.indexOf("#")+1))) {
	     if(beh.startsWith("["))
	      index=beh.substring(1,beh.length()-2);
	     else
	      index=parentLoopCount;
	    }
	   }

	   if(index!=null) {
    	    out.println(indent+" arg"+map.getIndex()+"[0]="+"_getArrayValue_("+((String)data.get(getSrcLabel(map,0)))+", "+index+");");
	    if("stopNoMore".equals(beh)) {
	     out.println(indent+" if(arg"+map.getIndex()+"[0]==null)");
	     out.println(indent+"  break;");
	    }
	   } else
 	    out.println(indent+" arg"+map.getIndex()+"[0]="+((String)data.get(getSrcLabel(map,0)))+";");
	   out.print(indent+" result"+map.getIndex()+"="+method+"(arg"+map.getIndex());

	   if(npars>1) { // includes convParam argument
	    if(convParam!=null)
	     out.print(",\""+convParam+"\"");
	    else
	     out.print(",null");
 	   }

	   out.println(");");
 	   out.println(indent+"}");
	  } else {
	   out.println(indent+"Object [] arg"+map.getIndex()+"=new Object[1];");
	   out.println(indent+"arg"+map.getIndex()+"[0]="+((String)data.get(getSrcLabel(map,0)))+";");
	   out.print(indent+"result"+map.getIndex()+"="+method+"(arg"+map.getIndex());

	   if(npars>1) { // includes convParam argument
	    if(convParam!=null)
	     out.print(",\""+convParam+"\"");
	    else
	     out.print(",null");
 	   }

	   out.println(");");
	  }
	 } else {
	  // Without sources the method is called with no argument, or with only the conversion
	  // parameter when npars is 1.
	  out.print(indent+"Object result"+map.getIndex()+"="+method+"(");
	  if(npars==1) { // includes convParam argument
	   if(convParam!=null)
	    out.print("\""+convParam+"\"");
	   else
	    out.print("null");
	  }
	  out.println(");");
	 }

	 out.println(indent+"if(result"+map.getIndex()+"!=null) {");
	 
	 // dst-param
	 for(int i=0; i<xp.length ; i++) { 
 	  // With one destination the whole result is converted. With several, element i of the result
 	  // is converted in place, so the method must return an array holding one element per
 	  // destination.
 	  boolean leaf=false;
	  type=getArgType(destinations,rn[i]);
	  argIdx=getArgIndex(destinations,rn[i]);

	  className="java.lang.String";

	  arrayIndex="0";
	  if(parentLoopCount!=null) {
	   consName="consumed"+getObjectName(rn[i],null);
	   arrayIndex=parentLoopCount+"+"+consName;
	  }

	  sdClass=getArgClass(destinations,rn[i]);

	  if(type==BEAN) {

	   if(!getContainerClass(sdClass,xp[i]).isArray())
	    arrayIndex=null;

	   if(sdClass.isArray())
	    sdClass=sdClass.getComponentType();

	   className=TransUtility.getTargetClassName(sdClass,xp[i]);

	   if(xp.length==1) // result can be bean or convert default
	    out.println(indent+" result"+map.getIndex()+"=_convertDefault_(result"+map.getIndex()+","+className+".class,null);");
	   else
	    out.println(indent+" Array.set(result"+map.getIndex()+","+i+",_convertDefault_(_getArrayElement_(result"+map.getIndex()+","+i+"),"+className+".class,null));");

	   String target=null;

	   if(parent==null) {
	    if(xp[i].length()!=0 && xp[i].equals(getLastName(xp[i]))==false)
	     target="out"+argIdx+toJavaClass(xp[i].substring(0,xp[i].length()-getLastName(xp[i]).length()));
	    else {
	     target="destination["+argIdx+"]";
	     arrayIndex=null;
	    }
	   } else {
	    if(isParentOutputCollection(parent,map.getDstName()[i])) {
	     target="out"+argIdx;
	     arrayIndex=null;
	    } else if(parent.getDstParent(absNa[i],absXp[i])==-1 && absXp[i].indexOf("/")==-1) {
	     target="destination["+argIdx+"]";
	     arrayIndex=null;
	    } else {
	     target="out"+argIdx+getObjectName(rn[i],(String)null);

	     int pi=parent.getDstParent(absNa[i],absXp[i]);
	     if(pi==-1)
	      arrayIndex="count"+(findDestinationParent(map,i).getIndex())+"+"+consName;
	     else {
	      if(xp[i].indexOf("@")==-1 && parent.getDstLeaf()[pi])
	       leaf=true;	
	     }
	    }
	   }
		 
	   // The typed-setter form mirrors the no-method case; with several destinations a null
	   // element skips its setter.
	   if(reflection==false) {
	    if(arrayIndex==null) {
	     out.print(indent+" (("+sdClass.getName()+") "+target+").set"+toJavaClass(getLastName(xp[i]))+"(("+className+") ");
	    } else {
	     if(xp.length>1) { // check if null
	      out.println(indent+" if(Array.get(result"+map.getIndex()+","+i+")!=null)");
	     }
	     out.print(indent+"  (("+sdClass.getName()+") Array.get("+target+","+arrayIndex+")).set"+toJavaClass(getLastName(xp[i]))+"(("+className+") ");
	    }

	    if(xp.length==1) // single item
	     out.println("result"+map.getIndex()+");");
	    else
	     out.println("Array.get(result"+map.getIndex()+","+i+"));");
	   } else {
	    // set destination
	    String rootClass=null;
	    if(target.startsWith("destination["))
	     rootClass=getArgClassName(destinations,absNa[i]);

            boolean root=false;
	    if(arrayIndex==null) {
 	     if(xp[i].length()==0)
	      out.print(indent+" "+target+"=(");
	     else {
	      if(rootClass!=null) {
               out.print(indent+" "+target+"=");
	       root=true;
	      } else
	       out.print(indent+" ");

	      out.print("_setBeanValue_("+target+", \""+getLastName(xp[i])+"\", ");
	     }
	    } else {
	     if(xp.length>1)
	      out.println(indent+" if(Array.get(result"+map.getIndex()+","+i+")!=null)");

	     if(rootClass!=null) {
              out.print(indent+" "+target+"=");
              root=true;
	     } else
	       out.print(indent+" ");

	     out.print("_setBeanValue_(Array.get("+target+","+arrayIndex+"), \""+getLastName(xp[i])+"\", ");
	    }

	    if(leaf==false) {
	     if(xp.length==1)
  	      out.print("result"+map.getIndex());
	     else
  	      out.print("Array.get(result"+map.getIndex()+","+i+")");

	     if(root)
 	      out.println(",\""+rootClass+"\");");
	     else
	      out.println(");");
	    } else {
	     if(xp.length==1)
  	      out.print("result"+map.getIndex()+", "+arrayIndex);
	     else
  	      out.print("Array.get(result"+map.getIndex()+","+i+"), "+arrayIndex);

	     if(root)
 	      out.println(",\""+rootClass+"\");");
	     else
	      out.println(");");
	    }
	   }
	  } else if(type==RECORD) {

	   className="java.lang.String";

	   if(xp.length==1) // result can be bean or convert default
	    out.println(indent+" result"+map.getIndex()+"=_convertDefault_(result"+map.getIndex()+","+className+".class,null);");
	   else
	    out.println(indent+" Array.set(result"+map.getIndex()+","+i+",_convertDefault_(_getArrayElement_(result"+map.getIndex()+","+i+"),"+className+".class,null));");

	   String target=null;

	   if(parent==null) {
	    if(rn[i].indexOf(":")==-1) {
	     target="destination["+argIdx+"]";
	     arrayIndex=null;
	    } else
	     target="out"+argIdx+toJavaClass(xp[i].substring(0,xp[i].length()-getLastName(xp[i]).length()));
	   } else {
	    if(isParentOutputCollection(parent,map.getDstName()[i])) {
	     target="out"+argIdx;
	     arrayIndex=null;
	    } else if(parent.getDstParent(absNa[i],absXp[i])==-1 &&
		 ((absXp[i].indexOf("/")==-1 && absXp[i].indexOf("@")==-1) || 
				getParentTarget("out"+argIdx,absXp[i])==null)) {

	     target="destination["+argIdx+"]";
	     arrayIndex=null;
	    } else {
	     target="out"+argIdx+getObjectName(rn[i],(String)null);

	     int pi=parent.getDstParent(absNa[i],absXp[i]);
	     if(pi==-1)
	      arrayIndex="count"+(findDestinationParent(map,i).getIndex())+"+"+consName;
	     else {
	      if(xp[i].indexOf("@")==-1 && parent.getDstLeaf()[pi]) {
	       leaf=true;

	       Mapping dp=findDestinationParent(parent,pi);
	       if(dp==null)
	        target="destination["+argIdx+"]";
	       else {
	        pi=dp.getDstParent(absNa[i],absXp[i]);
	        target="out"+argIdx+toJavaClass(dp.getDstXpath()[pi]);
	       }
	      }	
	     }
	    }
	   }

	   if(getDebug())
	    System.err.println("SET-REC-VAL method "+method+" "+xp[i]+" idx "+arrayIndex+" targ "+target
	 	+" dst-parent "+(parent==null?"":Integer.toString(parent.getDstParent(absNa[i],absXp[i]))) +" data "+data);

	   if(arrayIndex==null || leaf) {
	    out.print(indent+" _setRecordValue_("+target+",\""+xp[i]+"\",");
	   } else {
	    if(xp.length>1) // check if null
	     out.println(indent+" if(Array.get(result"+map.getIndex()+","+i+")!=null)");

	    out.print(new StringBuilder().append(indent).append("  _setRecordValue_(").append("Array.get(").append(target).append(",")
							.append(arrayIndex).append("),\"").append(xp[i]).append("\",").toString());
	   }

	   if(leaf==false) {
	    if(xp.length==1) // single item
	     out.println("result"+map.getIndex()+");");
	    else
	     out.println("Array.get(result"+map.getIndex()+","+i+"));");
 	   } else if (xp.length==1) 
	     out.println("result"+map.getIndex()+", "+arrayIndex+");");
	     else 
	      out.println("Array.get(result"+map.getIndex()+","+i+"), "+arrayIndex+");");

	  } else if(type==PRIMITIVE) {

	   className=getArgClassName(destinations,rn[i]);

	   if(xp.length==1) { // result can be bean or convert default
	    out.println(indent+" result"+map.getIndex()+"=_convertDefault_(result"+map.getIndex()+","+className+".class,"+map.getConvParam()+");");
	    out.println(indent+" Array.set(destination,"+argIdx+",result"+map.getIndex()+");");
	   } else 
	    out.println(indent+" Array.set(destination,"+argIdx+",_convertDefault_(_getArrayElement_(result"+map.getIndex()+","+i+"),"+className+".class,null));");
	  
	  }
	 }

	 out.println(indent+"}");
	}
 }

 /**
  * Emits _insureCapacity_ calls that create or grow every container along each destination path,
  * so later writes find their objects. Steps are walked like source paths, and targets come from
  * the root slot, the parent's output or ancestor variables. The last step is sized for maxCount
  * elements plus any consumed offset.
  */
 void printDestination(Mapping map,String maxCount,PrintWriter out,String indent) throws Exception {
	Mapping parent=map.getParent();

	String parentLoopCount=getParentLoopCount(map,parent);

	String[] name=map.getDstRelName();
	String[] xpath=map.getDstRelXpath();

	for(int j=0; j<xpath.length ; j++) {
	 if(!"".equals(map.getDstXpath()[j])) {

	  StringTokenizer st=new StringTokenizer(xpath[j],"/");
	  int tokens=st.countTokens();
	  
	  StringBuffer sb=new StringBuffer();

	  Class sdClass=getArgClass(destinations,name[j]);

	  int type=getArgType(destinations,name[j]);
	  if(getDebug())
	   System.err.println("DST ["+name[j]+"] ["+xpath[j]+"] type "+type+" tokens "+tokens+" has parent "+(parent!=null));

	  int argIdx=getArgIndex(destinations,name[j]);
	  
	  String cast=sdClass.getName(); 

	  String target=null;
	  if(parent!=null && name[j].indexOf(":")!=-1) {

	   if(isParentOutputCollection(parent,map.getDstName()[j]))
	    target="out"+argIdx;
	   else if(tokens>0)
	    target="out"+argIdx+getObjectName(name[j],(String)null);
	   else {
	    String pn=name[j].substring(0,name[j].lastIndexOf("/"));
	    target="out"+argIdx+toJavaClass(getPath(pn));
	   }
	  } else
	   target="destination["+argIdx+"]";

	  // loop in tree and create intermediate objects as necessary
	  String res=null;

	  String start="0";

	  int tokenNum=0;
	  // With an empty relative path the body runs once, for the name's last segment; setting
	  // tokens to -1 afterwards lets st end the loop.
	  while(tokens==0 || st.hasMoreTokens()) {
 
	   boolean containerArray=false;
	   if(res!=null) {
	    if(type==RECORD)
	     containerArray=true;
	    else
	     containerArray=getTargetClass(sdClass,sb.toString()).isArray();
	   } else {
	    if(tokens!=0) 
	     containerArray=isArgClassArray(destinations,name[j]);
	    else {
	     String pn=name[j].substring(0,name[j].lastIndexOf("/"));
	     containerArray=isArgClassArray(destinations,pn);
	    }
	   }

	   if(sb.length()>0)
	    sb.append("/");

	   String cur=null;

	   if(tokens!=0) {
	    cur=st.nextToken();
	    sb.append(cur);
	   } else
	    cur=getLastName(name[j]);

	   String oldRes=res;

	   if(type==PRIMITIVE)
	    res="";
	   else {
	    if(tokens!=0) 
	     res=getObjectName(name[j],sb.toString());
	    else
	     res=toJavaClass(getPath(name[j]));
	   }

	   if(oldRes!=null)
	    target="out"+argIdx+oldRes;

	   int index=getIndex(sb.toString());

	   boolean array=false,collection=false;

	   if(type==BEAN) {
	    Class tc=getTargetClass(sdClass,sb.toString());
	    array=tc.isArray();
	    collection=Collection.class.isAssignableFrom(tc);
	   } else if(type==RECORD) 
	    array=true;

	   String arrayIndex=null;

	   if(index==-1) {
	    if(containerArray) {
	     arrayIndex=(String) loops.get(target);
	     if(arrayIndex==null) {
	      index=0;
	      arrayIndex="0";

	      if(parentLoopCount!=null && tokenNum==0)
	       arrayIndex=parentLoopCount;

	      loops.put(target,arrayIndex);
	     }
	    }
	   } else
	    arrayIndex=Integer.toString(index);

	   // Only the last step is sized by count. With consumedItems declared and maxCount maxLoop2
	   // the capacity is consumedItems+maxLoop2, which keeps elements written earlier;
	   // intermediate steps get 1. The start argument is always 0.
	   String capacity="1";
	   if(st.hasMoreTokens()==false) {
	    String consName=null;

	    if(tokens!=0) 
	     consName="consumed"+getObjectName(name[j],sb.toString());
	    else
	     consName="consumed"+getObjectName(name[j],null);

	    if(consumed.contains(consName))
	     capacity=consName+"+"+maxCount;
	    else
	     capacity=maxCount;
	   }

	   boolean insure=true;
	   Mapping [][] next=map.getNext();

	   // No call is emitted for collection-typed steps, for any record step or final bean step of
	   // a data mapping, or for the final step when a nested mapping writes the same destinations
	   // and sizes it itself.
	   switch(type) {
	    case BEAN:
	    case RECORD:
	     if(collection==true) // this is a collection, do not insure capacity
	      insure=false;
	     else if(map.getDataMapping() && (type==RECORD || st.hasMoreTokens()==false))
	      insure=false;
	     else if(next!=null && st.hasMoreTokens()==false) {
	      for(int k=0; k<next.length ; k++) {
	       for(int i=0; i<next[k].length ; i++) {
	        if(sameDestinations(map,next[k][i])) {
	         insure=false;
	         break;
	        }
	       }
	       if(insure==false)
	        break;
	      }
	     }

	     if(insure) {
	      // A loop's final container is sized here only when the input is not a Collection at run
	      // time; collection inputs grow it pass by pass in printMapping.
	      if(map.getLoop() && st.hasMoreTokens()==false)
	       out.println(indent+"if(collectionIn"+map.getIndex()+"==false)");

	      String ins="out"+argIdx+res;

	      out.print(indent+" "+ins+"=_insureCapacity_(");

	      if(type==RECORD)
	       cur=toXmlTag(cur);

	      if(containerArray==false)
	       out.print(target);
 	      else
	       out.print("Array.get("+target+","+arrayIndex+")");

	      out.println(",\""+cur+"\","+start+","+capacity+");");
	     }
	     
	     break;
	   }

	   tokens=-1;
	   tokenNum++;

	  }
	 } // if dst xpath > ""
	} // out of j (xpath array)
 }

 /**
  * A reference "key/name" is looked up through dataEngine.getTransformer(key, name), so
  * "orders/invoice" gives ("orders","invoice"). A reference with no "/", or with "/" first, is
  * instantiated by class name.
  */
 void printSubTransformInit(Mapping map,PrintWriter out,String indent) throws Exception {
	if(map.getTransformer()==null)
	 return;

	String trans=map.getTransformer();
	int slash=trans.indexOf("/");
	if(slash>0)
	 out.println(indent+"zenvizo.transform.Transformer transformer"+map.getIndex()+" = dataEngine.getTransformer(\""+trans.substring(0,slash)+"\",\""+trans.substring(slash+1)+"\");");
	else
	 out.println(indent+"zenvizo.transform.Transformer transformer"+map.getIndex()+" = (zenvizo.transform.Transformer) getClass().forName(\""+trans+"\").newInstance();");
 }

 /**
  * Passes the mapping's source variables as input and its destination variables as output: one
  * name passes the object itself, several pass an Object[]. Array containers are indexed by countN
  * inside a loop and by 0 otherwise. A last step "{text}" is passed as the literal text.
  */
 void printSubTransform(Mapping map,PrintWriter out,String indent) throws Exception {
	String [] absname=map.getSrcName();
	String [] name=map.getSrcRelName();
	String [] xpath=map.getSrcRelXpath();

	if(name.length==1) {
	 out.print(indent+"Object arg"+map.getIndex()+"=");
	 int argIdx=getArgIndex(sources,name[0]);
	 boolean containerArray=isArgClassArray(sources,absname[0]+":"+xpath[0]);
	 String arrayIndex=null;
	 if(containerArray) {
	  if(!map.getLoop())
	   arrayIndex="0";
	  else
	   arrayIndex="count"+map.getIndex();
	 }
	 if(!getLastName(xpath[0]).startsWith("{")) {
	  if(arrayIndex==null)
	   out.println("in"+argIdx+getObjectName(name[0],xpath[0])+";");
	  else
	   out.println("Array.get(in"+argIdx+getObjectName(name[0],xpath[0])+","+arrayIndex+");");
	 } else { //const
	  String cst=getLastName(xpath[0]);
	  cst=cst.substring(1,cst.length()-1);

	  out.println("\""+cst+"\";");
	 }
	} else {
	 out.println(indent+"Object [] arg"+map.getIndex()+"=new Object["+name.length+"];");
	 for(int i=0; i<name.length ; i++) {
	  out.print(indent+"arg"+map.getIndex()+"["+i+"]=");
	  int argIdx=getArgIndex(sources,name[i]);
	  boolean containerArray=isArgClassArray(sources,absname[i]+":"+xpath[i]);
	  String arrayIndex=null;
	  if(containerArray) {
	   if(!map.getLoop())
	    arrayIndex="0";
	   else
	    arrayIndex="count"+map.getIndex();
	  }

	  if(!getLastName(xpath[i]).startsWith("{")) {
	   if(arrayIndex==null)
	    out.println("in"+argIdx+getObjectName(name[i],xpath[i])+";");
	   else
	    out.println("Array.get(in"+argIdx+getObjectName(name[i],xpath[i])+","+arrayIndex+");");
	  } else {
	   String cst=getLastName(xpath[i]);
	   cst=cst.substring(1,cst.length()-1);

	   out.println("\""+cst+"\";");
	  }
	 }
	}

	absname=map.getDstName();
	name=map.getDstRelName();
	xpath=map.getDstRelXpath();
	if(name.length==1) {
         out.print(indent+"Object res"+map.getIndex()+"=");
	 int argIdx=getArgIndex(destinations,name[0]);
	 boolean containerArray=isArgClassArray(destinations,absname[0]+":"+xpath[0]);
	 String arrayIndex=null;
	 if(containerArray) {
	  if(!map.getLoop())
	   arrayIndex="0";
	  else
	   arrayIndex="count"+map.getIndex();
	 }
	 if(!getLastName(xpath[0]).startsWith("{")) {
	  if(arrayIndex==null)
	   out.println("out"+argIdx+getObjectName(name[0],xpath[0])+";");
	  else
	   out.println("Array.get(out"+argIdx+getObjectName(name[0],xpath[0])+","+arrayIndex+");");
	 } else { //const
	  String cst=getLastName(xpath[0]);
	  cst=cst.substring(1,cst.length()-1);

	  out.println("\""+cst+"\";");
	 }
	} else {
	 out.println(indent+"Object [] res"+map.getIndex()+"=new Object["+name.length+"];");
	 for(int i=0; i<name.length ; i++) {
	  out.print(indent+"res"+map.getIndex()+"["+i+"]=");
	  int argIdx=getArgIndex(destinations,name[i]);
	  boolean containerArray=isArgClassArray(destinations,absname[i]+":"+xpath[i]);
	  String arrayIndex=null;
	  if(containerArray) {
	   if(!map.getLoop())
	    arrayIndex="0";
	   else
	    arrayIndex="count"+map.getIndex();
	  }
	  if(!getLastName(xpath[i]).startsWith("{")) {
	   if(arrayIndex==null)
	    out.println("out"+argIdx+getObjectName(name[i],xpath[i])+";");
	   else
	    out.println("Array.get(out"+argIdx+getObjectName(name[i],xpath[i])+","+arrayIndex+");");
	  } else { // const
	   String cst=getLastName(xpath[i]);
	   cst=cst.substring(1,cst.length()-1);

	   out.println("\""+cst+"\";");
	  }
	 }
	}
		
	out.println(indent+"transformer"+map.getIndex()+".transform(arg"+map.getIndex()+",res"+map.getIndex()+");");
 }

 void printMethod(Mapping map,PrintWriter out) throws Exception {
	// Walks the mapping tree and writes each distinct conversion code block once.
	if(map.getConvCode()!=null) {
	 if(methods.get(map.getConvCode())==null) {
 	  out.println(map.getConvCode());
 	  methods.put(map.getConvCode(),Boolean.TRUE);
 	 }
	}

	Mapping [][] next=map.getNext();
	if(next!=null)
	 for(int i=0; i<next.length ; i++)
	  for(int j=0; j<next[i].length ; j++)
	   printMethod(next[i][j],out);
 }

 int getArgIndex(Map args,String name) {
	 int idx=getArg(args,name).getArgIndex();
	 return idx;
 }

 Argument getArg(Map args,String name) {
	return TransUtility.getArg(args,name);
 }

 Class getArgClass(Map args,String name) {
	if(getDebug())
	 System.err.println("\tgetArgClass for "+name+" in "+args);
	return TransUtility.getArgClass(args,name);
 }

 String getArgClassName(Map args,String name) {
	return TransUtility.getArgClassName(args,name);
 }

 boolean isArgClassArray(Map args,String name) {
	// For "name:path" the class at path is checked, except for records; a lookup failure leaves it
	// unresolved. An unresolved record counts as an array, matching how record steps are walked
	// elsewhere.
	Argument a=getArg(args,name);
	Class cls=null;

	if(name.indexOf(":")==-1)
	 cls=a.getArgClass();
	else {
	 if(a.getArgType()!=RECORD) {
	  name=name.substring(name.indexOf(":")+1);
	  try {
	   cls=getTargetClass(a.getArgClass(),name);
	  } catch(Exception x) {
	   // class stays unresolved
	  }
	 }
	}

	if(cls==null && a.getArgType()==RECORD) // always a collection of records
	 return true;

	return cls.isArray();
 }

 int getArgType(Map args,String name) {
	return getArg(args,name).getArgType();
 }

 String getTargetClassName(Class src,String name) throws Exception {
	// Simple class name of the path's type, using the element type for arrays: java.lang.String[]
	// gives String.
	Class cl=getTargetClass(src,name);
	if(cl.isArray())
	 cl=cl.getComponentType();

	String full=cl.getName();
	int dot=full.lastIndexOf(".");
	if(dot==-1)
	 return full;

	return full.substring(dot+1);
 }

 String getTargetFullClassName(Class src,String name) throws Exception {
	// Fully qualified class name of the path's type, using the element class for arrays.
	Class cl=getTargetClass(src,name);
	boolean array=false;
	if(cl.isArray()) {
	 array=true;
	 cl=cl.getComponentType();
	}

	return cl.getName();
 }

 Class getContainerClass(Class src,String name) throws Exception {
	// Class that holds the last step: "a/b/c" gives the class reached by "a/b"; a single step or a
	// constant gives src itself.
	if(name.startsWith("{"))
         return src;

	int slash=name.lastIndexOf("/");
	if(slash==-1)	
	 return src;

	Class ret=getTargetClass(src,name.substring(0,slash));
	return ret;
 }

 Class getTargetClass(Class src,String name) throws Exception {

	if(getDebug())
	 System.err.println("\tgetTargetClass for "+src+" name "+name);

	Class tc=TransUtility.getTargetClass(src,name);

	if(getDebug())
	 System.err.println("\t\tgetTargetClass returns "+tc);

	return tc;
 }

 int getIndex(String path) {
	// Reads an explicit index from the last step: "items/item[2]" gives 2, and no bracket gives
	// -1. A non-numeric index throws NumberFormatException.
	StringTokenizer st=new StringTokenizer(path,"/");
	String name=null;
	while(st.hasMoreTokens())
	 name=st.nextToken();

	if(name==null)
	 return -1;

	int bracket=name.indexOf("[");
	if(bracket==-1)
	 return -1;

	name=name.substring(bracket+1);
	bracket=name.indexOf("]");

	if(bracket==-1)
	 return -1;

	return Integer.parseInt(name.substring(0,bracket));
 }

 String getParentLoopCount(Mapping map,Mapping parent) { 
	// Names the counter of a looping parent, e.g. count4. When getAddLoops is true, a map in the
	// parent's second next group gets count4_1. Returns null outside a parent loop.
	if(parent!=null && parent.getLoop()) {

	 if(getAddLoops(parent)) {
	  Mapping[][] pnext=parent.getNext();
	  for(int i=0; i<pnext.length ; i++)
	   for(int j=0; j<pnext[i].length ; j++)
	    if(pnext[i][j]==map)
	     return "count"+parent.getIndex()+"_"+i;
	 }

	 return "count"+parent.getIndex();
	}
	return null;
 }

 // to be overridden
 boolean getAddLoops(Mapping map) {
	// Subclass hook; returning true gives each group of a loop's nested mappings its own counter
	// name.
	return false;
 }

 /**
  * Drops any prefix up to the first ":" and joins the parts split on "/", "-" and "@",
  * upper-casing each first letter: "ns:order/line-item@id" gives OrderLineItemId. Variable and
  * class names are built from it.
  */
 static String toJavaClass(String cl) {
	StringBuffer sb=new StringBuffer();

	int col=cl.indexOf(":");
	if(col!=-1)
	 cl=cl.substring(col+1);

	StringTokenizer st=new StringTokenizer(cl,"/-@");
	while(st.hasMoreTokens()) {
	 cl=st.nextToken();
	 sb.append(Character.toUpperCase(cl.charAt(0)));
	 sb.append(cl.substring(1));
	}

	return sb.toString();
 }

 void addConsumedLine(Mapping map,PrintWriter out) {
	// Declares an int consumed counter, starting at 0, for each destination of every loop in the
	// tree, once per name. A destination with an empty path is named by argument index, e.g.
	// consumed1. Recursion stops at data mappings.
	if(map==null)
	 return;

	if(map.getLoop()) {
	 String[] dst=map.getDstXpath();
	 for(int i=0; i<dst.length ; i++) {
	  String consName="consumed"+toJavaClass(dst[i]);

	  if("".equals(dst[i]))
	   consName="consumed"+getArgIndex(destinations,map.getDstName()[i]);

	  if(consumed.contains(consName)==false) {
	   out.println("  int "+consName+"=0;");
	   consumed.add(consName);
	  }
	 }
	}

	if(map.getDataMapping())
	 return;

	Mapping [][] next=map.getNext();
	if(next!=null)
	 for(int i=0; i<next.length ; i++)
	  for(int j=0; j<next[i].length ; j++)
	   addConsumedLine(next[i][j],out);
 }

 void addDeclare(Mapping map,PrintWriter out,List declared) {
	// Emits Object declarations, initialised to null, for every variable the mapping tree uses.
	// That is in<idx> plus one per prefix of each source path ("order/line" declares in0Order and
	// in0OrderLine), and out-variables per prefix of each destination path. declared keeps names
	// unique across mappings.
	if(debug)
	 System.err.println("ADD-DECLARE mapping "+map.getName()+" idx "+map.getIndex());

	String[] name=map.getSrcRelName();
	String[] absName=map.getSrcName();
	String[] xpath=map.getSrcRelXpath();

	if(xpath==null)
	 return;

	String[] absXpath=map.getSrcXpath();
	for(int i=0; i<xpath.length ; i++) {
	 // Constants and paths starting with "/" need no variable.
	 if(xpath[i]!=null && xpath[i].indexOf("{")==-1 && xpath[i].startsWith("/")==false) { // normal source
	  if(name[i].startsWith("primitive@")) {
 	   String decl="in"+getArgIndex(sources,name[i]);
	   if(declared.contains(decl)==false) {
	    out.println("  Object "+decl+"=null;");
 	    declared.add(decl);
	    continue;
	   }
	  }

	  String path=absXpath[i];

	  // Alien paths declare the part after "#". When the two parts differ, name[i] is replaced by
	  // the absolute name, plus the source parent's relative path when such a parent exists, and
	  // the argument lookup below uses that form.
	  if(isAlien(absXpath[i])) {
	   int sharp=absXpath[i].indexOf("#");
	   String deb=absXpath[i].substring(0,sharp);
	   String fin=absXpath[i].substring(sharp+1);
	   path=fin;

	   if(deb.equals(fin)==false) {
	    Mapping sp=findSourceParent(map,i);
	    if(sp==null)
	     name[i]=absName[i];
	    else {
	     int spi=sp.getSrcParent(absName[i],fin);
	     name[i]=absName[i]+":"+sp.getSrcRelXpath()[spi];
	    }
	   }
	  }

	  StringTokenizer st=new StringTokenizer(path,"/@");
	  int tokens=st.countTokens();

	  if(debug)
	   System.err.println("\tADD-DECLARE in "+xpath[i]+" tokens "+tokens);
	  int idx=getArgIndex(sources,name[i]);

	  StringBuffer sb=new StringBuffer();
	  if(tokens==0) {
	   String decl="in"+idx;
	   if(declared.contains(decl)==false) {
	    out.println("  Object "+decl+"=null;");
	    declared.add(decl);
	   }
	  } else
	   for(int j=0; st.hasMoreTokens() ; j++) {

	    String tok=st.nextToken();

	    if(j>0)
	     sb.append("/");
	    sb.append(tok);

	    String decl=null;
	    decl="in"+idx+getObjectName(sb.toString(),(String)null);

	    if(declared.contains(decl)==false) {
	     out.println("  Object "+decl+"=null;");
	     declared.add(decl);
	    }
	   } 
	 }
	}


	xpath=map.getDstRelXpath();
	name=map.getDstRelName();

	for(int i=0; i<xpath.length ; i++) {
	 int type=getArgType(destinations,name[i]);

	 // Record destinations of data mappings and primitive destinations are written in place and
	 // get no out-variable; the last step of a data mapping's path is also set directly.
	 if(map.getDataMapping() && type==RECORD)
	  continue;

	 if(type==PRIMITIVE)
	  continue;

	 StringTokenizer st=new StringTokenizer(xpath[i],"/");
	 int idx=getArgIndex(destinations,name[i]);
	 int tokens=st.countTokens();

	 StringBuffer sb=new StringBuffer();
	 if(tokens==0) { // destination
	  String decl="out"+idx;
	  if(declared.contains(decl)==false) {
	   out.println("  Object "+decl+"=null;");
	   declared.add(decl);
	  }
	 } else
	  for(int j=0; st.hasMoreTokens() ; j++) {
	   if(map.getDataMapping() && j==tokens-1) // this is handled directly
	    return;

	   String tok=st.nextToken();

	   if(j>0)
	    sb.append("/");
	   sb.append(tok);

	   String decl=null;
	    decl="out"+idx+getObjectName(name[i],sb.toString());
	   
	   if(declared.contains(decl)==false) {
	    out.println("  Object "+decl+"=null;");
	    declared.add(decl);
	   }
	  } 
 	}

	Mapping [][] next=map.getNext();
	if(next!=null)
	 for(int i=0; i<next.length ; i++)
	  for(int j=0; j<next[i].length ; j++)
	   addDeclare(next[i][j],out,declared);
 }

 void resetConsumedLine(Mapping map,PrintWriter out,String indent) {
	// For a loop mapping, emits resets to 0 of its declared consumed counters, unless a nested
	// mapping writes the same destinations and must keep adding to them. Plain mappings pass the
	// reset down to their children.
	if(map.getLoop()) {
	 String[] dst=map.getDstXpath();
	 for(int i=0; i<dst.length ; i++) {
	  String consName="consumed"+toJavaClass(dst[i]);
	  if(consumed.contains(consName)) {
	   Mapping[][] next=map.getNext();
	   boolean reset=true;

	   if(next!=null) {
	    for(int k=0; k<next.length ; k++) {
	     for(int j=0; j<next[k].length ; j++) {
	      if(sameDestinations(map,next[k][j])) {
	       reset=false;
 	       break;
	      }
	     }
	     if(reset==false)
	      break;
	    }
	   }

	   if(reset)
	    out.println(indent+consName+"=0;");
	  }
	 }
	 return;
	}

	if(map.getDataMapping())
	 return;

	String[] srcName=map.getSrcName();
	Mapping[][] next=map.getNext();
	for(int i=0; next!=null && i<next.length ; i++) {
	 for(int j=0; j<next[i].length ; j++) 
	  resetConsumedLine(next[i][j],out,indent);
	}
 }

 boolean sameSources(Mapping m1,Mapping m2) {
	// Same sources means the same count and, position by position, equal names and absolute paths.
	String[] sn1=m1.getSrcName();
	String[] sx1=m1.getSrcXpath();

	String[] sn2=m2.getSrcName();
	String[] sx2=m2.getSrcXpath();

	if(sn1.length!=sn2.length)
	 return false;

	for(int i=0; i<sn1.length ; i++) {
	 if(sn1[i].equals(sn2[i])==false || sx1[i].equals(sx2[i])==false)
	  return false;
 	}
	return true;
 }

 boolean sameDestinations(Mapping m1,Mapping m2) {
	// Same destinations means the same count and, position by position, equal names and absolute
	// paths.
	String[] dn1=m1.getDstName();
	String[] dx1=m1.getDstXpath();

	String[] dn2=m2.getDstName();
	String[] dx2=m2.getDstXpath();

	if(dn1.length!=dn2.length)
	 return false;

	for(int i=0; i<dn1.length ; i++) {
	 if(dn1[i].equals(dn2[i])==false || dx1[i].equals(dx2[i])==false)
	  return false;
 	}
	return true;
 }

 boolean sameNextDestinations(Mapping m) {
	// True if any nested mapping writes exactly the same destinations as m.
	Mapping[][] next=m.getNext();
	if(next==null)
	 return false;

	for(int i=0; i<next.length ; i++) 
	 for(int j=0; j<next[i].length ; j++) {
	  if(sameDestinations(next[i][j],m)) 
	   return true;
	}
	return false;
 }

 String getLastName(String path) {
	// Last path step without prefix or index: "ns:a/b[3]" gives "b".
	int column=path.indexOf(":");
	if(column!=-1)
	 path=path.substring(column+1);

	StringTokenizer st=new StringTokenizer(path,"/");
	String name=null;
	while(st.hasMoreTokens())
	 name=st.nextToken();

	int bracket=name.indexOf("[");
	if(bracket!=-1)
	 name=name.substring(0,bracket);

	return name;
 }

 String getPath(String path) {
	// Path with any "name:" prefix removed.
	int column=path.indexOf(":");
	if(column!=-1)
	 path=path.substring(column+1);

	return path;
 }

 // get unique object name
 String getObjectName(String name,String xp) {
	// Builds a variable suffix from the name's path alone, from xp alone when the name has no ":",
	// or from both: ("src:order","line/@id") gives OrderLineId.
	if(xp==null) 
	 return toJavaClass(getPath(name));

	if(name.indexOf(":")==-1) 
	 return toJavaClass(xp);
	else 
	 return toJavaClass(getPath(name)+"/"+xp);
 }
	
 String toXmlTag(String name) {
	// Identity hook for turning a path step into a record tag name.
	return name;
 }

 boolean isParentInputCollection(Mapping parent,String name) {
	// Collection flag of the parent's first source with exactly this name; false with no parent or
	// no match.
	if(parent==null)
	 return false;

	String[] sn=parent.getSrcName();
	if(sn==null || name==null)
	 return false;

	boolean ret=false;

	for(int i=0; i<sn.length ; i++) {
	 if(name.equals(sn[i])) {
	  ret=parent.isCollectionInput(i);
	  break;	
	 }
	}

	return ret;
 }

 boolean isParentOutputCollection(Mapping parent,String name) {
	// Collection flag of the parent's first destination with exactly this name; false with no
	// parent or no match.
	if(parent==null)
	 return false;

	String[] dn=parent.getDstName();
	if(dn==null || name==null)
	 return false;

	boolean ret=false;

	for(int i=0; i<dn.length ; i++) {
	 if(name.equals(dn[i])) {
	  ret=parent.isCollectionOutput(i);
	  break;	
	 }
	}

	return ret;
 }

 static Mapping findSourceParent(Mapping map,int idx) {
	// Finds the mapping that reads the parent path of source idx. If the relative path begins the
	// absolute one, and for aliens both halves match, it is the direct parent. Otherwise the part
	// before the relative path is searched in each ancestor in turn: "order/line/qty" with
	// relative "qty" looks for "order/line". Returns null if none is found.
	String dn=map.getSrcName()[idx];
	String dp=map.getSrcXpath()[idx];

	int sharp=dp.indexOf("#");
	if(sharp!=-1)
	 dp=dp.substring(sharp+1);

	String rdp=map.getSrcRelXpath()[idx];
	int i=dp.indexOf(rdp);
	String pp=dp;

	if(i==0 && (sharp==-1 || dp.equals(map.getSrcXpath()[idx].substring(0,sharp))))
	 return map.getParent();

	if(i>0)
	 pp=dp.substring(0,i-1);

	Mapping par=map;

	while((par=par.getParent())!=null) {
	 int sp=par.getSrcParent(dn,pp);
	 if(sp!=-1)
	  return par;
	}
	return null;
 }

 static Mapping findDestinationParent(Mapping map,int idx) {
	// Same search for destinations, also handling an attribute written straight after its element:
	// "order/line@id" with relative "@id" looks for "order/line". Falls back to the direct parent.
	String dn=map.getDstName()[idx];
	String dp=map.getDstXpath()[idx];

	String rdp=map.getDstRelXpath()[idx];
	int i=dp.indexOf(rdp);

	if(i==0)
	 return map.getParent();

	if(rdp.charAt(0)=='@')
	 i++;

	String pp=dp.substring(0,i-1);

	Mapping par=map;

	while((par=par.getParent())!=null) {
	 String[] pna=par.getDstName();
	 String[] pxp=par.getDstXpath();

	for(i=0; i<pna.length ; i++)
	 if(pna[i].equals(dn) && pxp[i].equals(pp))
	  return par;
	}
	return map.getParent();
 }

 public String [] compile(String path,String src) throws Exception {
	// The classpath is the URLs of every URLClassLoader from classLoader up the parent chain, each
	// with its first five characters (a "file:" scheme) removed, followed by the output path.
	// Returns Javac5's errors, or null on success.
	Javac5 comp=new Javac5();

	ClassLoader cl=classLoader;
	StringBuffer cp=new StringBuffer();
	while(cl!=null) {
	 if(cl instanceof URLClassLoader) {
	  URL[] urls=((URLClassLoader)cl).getURLs();
	  for(int i=0; i<urls.length ; i++)
	   cp.append(urls[i].toString().substring(5)).append(File.pathSeparator);
	 }
	 cl=cl.getParent();
	}

	cp.append(path);

	comp.setClassPath(cp.toString());

	Map compClasses=new HashMap();
	if(comp.compile(src)==false)
	 return comp.getErrors();

	return null;
 }

 String getParentTarget(String pref,String xpath) {
	// Returns the deepest proper prefix of xpath whose pref-prefixed form is in declared: pref
	// "out1" with "a/b/c" checks "out1a" and "out1a/b". Returns null when neither is declared.
	StringBuffer sb=new StringBuffer(pref);
	StringBuffer sbp=new StringBuffer();
	StringTokenizer st=new StringTokenizer(xpath,"/");
	int count=st.countTokens();
	String found=null;

	for(int i=0; i<(count-1) ; i++) {
	 if(i>0) {
	  sb.append('/');
	  sbp.append('/');
	 }
	 String tok=st.nextToken();
	 sb.append(tok);
	 sbp.append(tok);

	 if(declared.contains(sb.toString()))
	  found=sbp.toString();
	}
	return found;
 }

 String escapeChar(String constant,char ch) {
	// Replaces each ch with the first character code below 127 that does not occur in constant,
	// and writes that code over the last character (normally "}") so unescapeChar can find it.
	// "{a/b}" becomes "{a", NUL, "b", NUL. Returns constant unchanged if ch is absent, and null if
	// all 127 codes occur.
	int sep=constant.indexOf(Character.toString(ch));
  	if(sep==-1)
	 return constant;

	for(int i=0; i<127 ; i++) {
	 String esc=Character.toString((char)i);

	 if(constant.indexOf(esc)==-1) {
  	  char [] cc=constant.toCharArray();
	  for(int j=0; j<cc.length ; j++)
	   if(cc[j]==ch)
	    cc[j]=(char)i;

	  cc[cc.length-1]=(char)i;

	  return new String(cc);
	 }
	}

	return null;
 }

 String unescapeChar(String constant,char ch) {
	// Undoes escapeChar and strips the delimiters: the escaped "{a/b}" above gives a/b, and a
	// plain "{x}" gives x.
	String unescaped=null;

	if(constant.endsWith("}")==false) {
	 char [] cc=constant.toCharArray();
	 char old=cc[cc.length-1];

	 for(int i=1; i<cc.length ; i++)
	  if(cc[i]==old)
	   cc[i]=ch;

	 unescaped=new String(cc,1,cc.length-2);
	} else
	 unescaped=constant.substring(1,constant.length()-1);

	return unescaped;
 }

 String escapeStringConstant(String src) {
	// Escapes text for a generated Java string literal: quotes, newline, CR and tab are escaped,
	// and a backslash not followed by another is doubled, so a\b becomes a\\b. null gives an empty
	// result.
	if(src==null)
	 return "";

	StringBuilder sb=new StringBuilder();

	for(int i=0; i<src.length() ; i++) {
	 char c=src.charAt(i);
	 if(c=='"') {
	  sb.append('\\');
	  sb.append('"');
	 } else if(c=='\n') {
	  sb.append("\\n");
         } else if(c=='\r') {
          sb.append("\\r");
         } else if(c=='\t') {
          sb.append("\\t");
	 } else if(c=='\\' && (i==src.length()-1 || src.charAt(i+1)!='\\')) {
 	  sb.append(c).append('\\');
	 } else
	  sb.append(c);
	}

	return sb.toString();
 }

 String getSrcLabel(Mapping map,int idx) {
	// Key under which printSources records a source value in data, e.g. "in:order/line".
	return map.getSrcName()[idx]+":"+map.getSrcXpath()[idx];
 }

 String getDstLabel(Mapping map,int idx) {
	// Destination counterpart of getSrcLabel, built as name:xpath.
	return map.getDstName()[idx]+":"+map.getDstXpath()[idx];
 }

 // checks if the path is an alien
 private boolean isAlien(String path) {
	// An alien path is non-empty, contains "#" and does not start with a constant "{".
	if(path==null || path.length()==0)
	 return false;

	return path.charAt(0)!='{' && path.indexOf("#")!=-1;
 }

 // test
 public static void main(String [] args) throws Exception {
	// Converts the XML definition file named by args[0], prints its mappings, generates the class
	// below directory mapper and prints any compile errors.
	TransformerDefinition  tdef=new TransformerDefinition();
	XMLJava inconv=new XMLJava();
	inconv.setFormat("package.1=zenvizo.transform");
	inconv.setFormat("package.2=zenvizo.server.deploy");

	inconv.convert(FileContent.getContent(args[0]),tdef);

	TransformerGenerator gen=new TransformerGenerator();

	Mapping [] m=tdef.getMapping();
	for(int i=0; i<m.length ; i++)
	 System.err.println(m[i]);

	String [] errs=gen.generate(tdef,"mapper",null);
	if(errs!=null)
	 for(int i=0; i<errs.length ; i++)
 	  System.err.println(errs[i]);
 }
}

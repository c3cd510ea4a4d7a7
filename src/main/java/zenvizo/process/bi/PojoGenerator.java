/*
 * Turns a parsed DOM record tree into Hibernate-annotated JavaBean sources, compiles them, and
 * runs XDoclet to produce the mapping files. process() drives the sequence: it settles the package
 * name, then generateBean writes one class per record and recurses into nested records, then
 * compile builds the sources, then generateHbm runs the Hibernate doclet, then generateHbmContent
 * lists the mapping file names. generateBean and generateCompositeId add each generated path to
 * toCompile and each bean's mapping file name to hbmContent. Neither list is ever cleared, so both
 * keep growing across calls. generateBean also writes type, association and inverse attributes
 * back into the DOM elements it reads.
 */
package zenvizo.process.bi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenvizo.process.GenUtility;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.tools.Javac5;
import zenvizo.util.FileContent;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xdoclet.modules.hibernate.HibernateDocletTask;
import xdoclet.modules.hibernate.HibernateSubTask;
import xdoclet.template.TemplateEngine;

public class PojoGenerator {
    
    /**
     * Root record of the tree. generateBean's parameter of the same name shadows it, so only
     * process, generateHbm and the constructor read this field directly.
     */
    DomIndexedRecord  record;
    /**
     * Root of the generated source tree and destination of the XDoclet mapping files. It defaults
     * to the current directory.
     */
    String            outputDir = ".";
    String            packageName;
    String            processName;
    /**
     * Used as the length attribute for String properties and String key columns that carry no
     * explicit length attribute.
     */
    int               defaultStringLength = 64;
    int               defaultNumLength = 7;
    
    /**
     * Full paths of the generated .java files, in the order they were written. A composite id
     * class is added before the bean that uses it, because generateCompositeId runs before the
     * bean's own path is added.
     */
    List              toCompile = new ArrayList();
    /**
     * Mapping file names, one per generated bean. The root bean comes first, then the children
     * depth-first, because each bean adds its name before it recurses.
     */
    List              hbmContent = new ArrayList();
     
    /**
     * Takes the package from the root record's package attribute when one is present. Otherwise
     * getPackageName derives it later.
     */
    public PojoGenerator(DomIndexedRecord rec) {
        
        record = rec;
        String pn = rec.getAttribute("package");
        if(pn!=null)
            setPackageName(pn);
    }
    
    public void setPackageName(String s) {
        packageName = s;
    }
    
    /**
     * Derives the package lazily from processName when none was set, and caches the result in
     * packageName. A later setProcessName call therefore no longer changes the package. Returns
     * null if neither value is available.
     */
    public String getPackageName() {
        if(packageName==null && processName!=null) 
            packageName = GenUtility.toJavaName(processName);
        return packageName;
    }
    
    public void setProcessName(String s) {
        processName = s;
    }
    
    public String getProcessName() {
        return processName;
    }
    
    public void setOutputDir(String s) {
        outputDir = s;
    }
    
    public String getOutputDir() {
        return outputDir;
    }
    
    public void setDefaultStringLength(int i) {
        defaultStringLength = i;
    }
    
    public int getDefaultStringLength() {
        return defaultStringLength;
    }
    
    public void setDefaultNumLength(int i) {
        defaultNumLength = i;
    }
    
    public int getDefaultNumLength() {
        return defaultNumLength;
    }
    
    /**
     * The order matters: compile needs the files generateBean wrote, and generateHbm scans those
     * same sources. The boolean from compile is not consulted, so generateHbm runs regardless of
     * its result. When neither a package nor a process name exists, the package comes from the
     * root record name, e.g. "Order" through getJavaName.
     */
    public void process() throws Exception {
        if(getPackageName()==null)
            packageName = GenUtility.toJavaName(record.getRecordName());
        generateBean(record,true);
        compile(toCompile);
        generateHbm();
        generateHbmContent(record.getRecordName());
    }
    
    /**
     * Writes <RecordName>.java for one record, then recurses into every child that is not DomData,
     * passing highest=false. Only the root call has highest=true. That call makes the class extend
     * Pojo, emits the touched bookkeeping and adds the IdMark annotations. Returns silently on a
     * null record.
     */
    public void generateBean(DomIndexedRecord record, boolean highest) throws IOException {
        
        if(record==null)
            return;
        
        System.err.println("Generate bean for "+record.getRecordName()+" highest "+highest);
        
        // Creates the output directory on demand and fails fast if the path exists but is a file.
        // Without this, the FileOutputStream below would fail with a less clear error.
        File dir = new File(outputDir);
        if(!dir.exists() && !dir.mkdirs())
            throw new IOException("can't create "+outputDir+" directory");
        if(!dir.isDirectory())
            throw new IllegalArgumentException(outputDir+" is not a directory");
        
        System.err.println("\tWhere "+outputDir+" package "+getPackageName().replace('.',File.separatorChar));
        
        // The package path becomes nested directories, e.g. "a.b" becomes outputDir/a/b. The
        // result of mkdirs is not checked, so a failure only surfaces when the file is opened.
        File pkg = new File(outputDir,getPackageName().replace('.',File.separatorChar));
        pkg.mkdirs();
        
        // Collects the elements marked key="true". Their count selects the id strategy: zero keys
        // give a synthetic long <name>_id with a native generator, one key makes that property an
        // assigned id, and two or more keys give a composite id class.
        int size = record.size();
        List keys = new ArrayList();
        for(int i=0;i<size;i++) {
	    DomElement de = (DomElement)record.get(i);
	    String key = de.getAttribute("key");
	    if("true".equals(key))
		keys.add(de);
	}        
	String compositeKeyClass = null;
	if(keys.size()>1)
	    compositeKeyClass = generateCompositeId(pkg,keys,record.getRecordName());
	     
        // The file name applies upperFirst to the raw record name, e.g. "order" becomes
        // Order.java. Names of one character are left unchanged.
        PrintWriter out = new PrintWriter(new FileOutputStream(new File(pkg,upperFirst(record.getRecordName())+".java")));
	
	// The name recorded here must match the mapping file name that XDoclet later produces for this
	// class.
	hbmContent.add(upperFirst(record.getRecordName())+".hbm.xml");
	
        out.println("package "+getPackageName()+";");
        out.println();
        out.println("import java.util.Set;");
	out.println("import java.util.HashSet;");
        out.println();
        out.println("import zenvizo.util.JavaElementTypeMeta;");
	out.println("import zenvizo.util.MethodInvisible;");
	out.println("import zenvizo.process.bi.IdMark;");
        out.println();
        out.println("/**");
        out.println(" * A business entity class representing a "+record.getRecordName());
	// The default table name is the lowercased record name, prefixed by the process name when one
	// is set. For example, record "Order" with process "demoConsolidation" gives
	// "democonsolidation_order".
	String val = record.getAttribute("table");
	if(val==null) {
	    val = record.getRecordName().toLowerCase();
	    if(processName!=null)
		val = processName.toLowerCase()+"_"+val;
	}
	System.err.println("TABLE 0 "+val);    
        out.println(" * @hibernate.class  table=\""+val+"\" dynamic-update=\"true\" select-before-update=\"true\"");
        out.println(" */");
	
	toCompile.add(outputDir+File.separator+getPackageName().replace('.',
	    File.separatorChar)+File.separator+upperFirst(record.getRecordName())+".java");
        
	// The root extends Pojo. A nested record with unique="true" extends UniqueRow. Any other
	// record has no explicit superclass.
	out.print("public class "+upperFirst(record.getRecordName()));
	if(highest)
	    out.print(" extends zenvizo.process.bi.Pojo");
	else if("true".equals(record.getAttribute("unique")))
	    out.print(" extends zenvizo.process.bi.UniqueRow");
	out.println(" implements java.io.Serializable {");
	// A single key declares no separate id field, because the key property itself is mapped as the
	// id further down.
	if(keys.size()==0)
	    out.println("long "+lowerFirst(record.getRecordName())+"_id;");
	else if(keys.size()>1)
	    out.println(compositeKeyClass+" "+lowerFirst(record.getRecordName())+"_id;");
        String parentAsso = record.getAttribute("association");
	String parent = null;
	String parentTable = null;
	DomIndexedRecord parentRecord = null;
	List parentKeys = new ArrayList();
	// Setting inverse to "true" just before the test means the condition reduces to "not the root
	// and an association is present". The attribute also stays on the DOM element after this call.
	record.setAttribute("inverse","true");
	System.err.println("PARENT-ASSO "+parentAsso+" inverse "+record.getAttribute("inverse"));
	// Turns the parent's view of the link into the child's view: one-to-one stays one-to-one,
	// one-to-many becomes many-to-one, and any other value becomes many-to-many.
	if(highest==false && parentAsso!=null  &&
		( "one-to-one".equals(parentAsso) ||   "true".equals(record.getAttribute("inverse")) ) ) {
	    if("one-to-one".equals(parentAsso))
		parentAsso = "one-to-one";
	    else if("one-to-many".equals(parentAsso))
		parentAsso = "many-to-one";
	    else
		parentAsso = "many-to-many";
	    // The parent is taken from the raw DOM parent node, so its element name becomes the parent
	    // class and property name.
	    Node root = DelegateRec.getRaw(record);
	    Element pn = (Element)(root.getParentNode());
	    parent = pn.getNodeName();
	    parentRecord = DelegateRec.createIndexedRecord(pn);
	    int psz = parentRecord.size();
	    for(int i=0;i<psz;i++) {
		DomElement de = (DomElement)parentRecord.get(i);
		if("true".equals(de.getAttribute("key")))
		    parentKeys.add(de);
	    }
	    // W3C DOM getAttribute returns an empty string for a missing attribute, so an empty value
	    // is treated as absent before the default table name is built.
	    parentTable = pn.getAttribute("table");
	    if(parentTable!=null && parentTable.length()==0)
		parentTable = null;
	    if(parentTable==null) {
		parentTable = parent.toLowerCase();
		if(processName!=null)
		    parentTable = processName.toLowerCase()+"_"+parentTable;   
	    }
	    // A many-to-many back reference is held as a Set of parents. The other kinds hold a single
	    // parent object.
	    if("many-to-many".equals(parentAsso))
		out.println("Set "+lowerFirst(getJavaName(parent))+"=new HashSet();");
	    else
		out.println(upperFirst(parent)+" "+lowerFirst(getJavaName(parent))+";");
	    System.err.println("Parent "+parent+" asso "+parentAsso+" parentTable "+parentTable);	    
	} else 
	    parentAsso = null;
	System.err.println("PARENT-TABLE "+parentTable);    
	// First pass: declares one field per child element. It resolves each type and writes it back
	// with setAttribute, so the accessor pass below can read it. A nested record with no
	// association defaults to one-to-one and is typed as the child class.
	for(int i=0;i<size;i++) {
	    DomElement elem = record.getXml(i);
	    String name = elem.getElementName();
	    String type = elem.getAttribute("type");
	    String asso = elem.getAttribute("association");
	    System.err.println("	Element "+name+" type "+type+" asso "+asso);
	    String initialize = "";
	    if(elem instanceof DomRecord) {
		asso = elem.getAttribute("association");
		if(asso==null)
		    asso = "one-to-one";
		System.err.println("ASSOCIATION "+asso);
		if("one-to-one".equals(asso))
		    type = getPackageName()+"."+upperFirst(name);
		else if("many-to-many".equals(asso) ||
			"one-to-many".equals(asso)) {
		    type = "Set";
		    // one-to-many and many-to-many children start as a BidirectionalSet built from this
		    // object and the lowerFirst record name. Any other association value gets a plain
		    // HashSet.
		    initialize = "=new zenvizo.process.bi.BidirectionalSet(this,\""+lowerFirst(record.getRecordName())+"\")";
		} else {
		    type = "Set";
		    initialize = "=new HashSet()";
		}
		elem.setAttribute("type",type);
		elem.setAttribute("association",asso);
	    } else {
	        // A plain element that carries an association becomes a Set field. One with neither a
	        // type nor an association defaults to String.
	        if(asso!=null) {
		    type = "Set";
		    elem.setAttribute("type",type);
		    initialize = "=new HashSet()";
	        } else
		if(type==null) {
		    type = "java.lang.String";
		    elem.setAttribute("type",type);	
	        }
	    }
	    out.println(type+" "+lowerFirst(getJavaName(name))+initialize+";");
	}
	// Every generated bean carries a timestamp, mapped below to column cdate.
	out.println("java.util.Date timestamp;");
	out.println();
	out.println("	public "+upperFirst(record.getRecordName())+"() { }");
	out.println();
	// Id accessors are generated only for the synthetic id and the composite id. A single key
	// reuses its own property setter and getter, which are mapped as the id in the second pass.
	if(keys.size()==0 || keys.size()>1) {
	    String ktype = "long";
	    if(keys.size()>1)
		ktype = compositeKeyClass;
	    if(keys.size()==0 || keys.size()>1)
		out.println("	@MethodInvisible(\"true\")");
	    out.println("	public void set"+upperFirst(record.getRecordName())+"_id("+ktype+" x) { ");
	    out.println("		"+lowerFirst(record.getRecordName())+"_id=x;");
	    if(highest)
		out.println("		touched=true;");
	    out.println("	}");
	    out.println("	/**");
	    // With no keys the database generates the id natively. On the root this is marked
	    // @IdMark("generated").
	    if(keys.size()==0) {
		if("one-to-one".equals(parentAsso)==false) {
		    out.println("	 * @hibernate.id  generator-class=\"native\"");
		    out.println("	 */");
		    if(highest)
			out.println("	@IdMark(\"generated\")");
		} else {
		     out.println("	 * @hibernate.id  generator-class=\"native\"");
	             out.println("	 */");
		     if(highest)
			out.println("	@IdMark(\"generated\")");   
		}
	    } else {
		// A composite id uses unsaved-value any, and on the root it is marked as assigned.
		out.println("	 * @hibernate.id  unsaved-value=\"any\"");
		out.println("	 */");
		if(highest)
		    out.println("	@IdMark(\"assigned\")");
	    }
	    if(keys.size()==0 || keys.size()>1)
		out.println("	@MethodInvisible(\"true\")");
	    out.println("	public "+ktype+" get"+upperFirst(record.getRecordName())+"_id() { return "+lowerFirst(record.getRecordName())
		+"_id; }");
	}
	out.println("	@MethodInvisible(\"true\")");
	out.println("	public void setTimestamp(java.util.Date x) { timestamp=x; }");
	out.println("	/**");
	out.println("	 * @hibernate.property  column=\"cdate\"");
	out.println("	 */");
	out.println("	@MethodInvisible(\"true\")");
	// The generated getter fills in the current time on first read, so a new object always has a
	// value to persist.
	out.println("	public java.util.Date getTimestamp() {");
	out.println("		if(timestamp==null)");
	out.println("			timestamp=new java.util.Date();");
	out.println("		return timestamp;");
	out.println("	}");
	// Emits accessors and mapping tags for the back reference to the parent. This happens only for
	// nested records where a parent association was derived above.
	if(parentAsso!=null) {
	    out.println();
	    if("many-to-many".equals(parentAsso)) {
		out.println("	@MethodInvisible(\"true\")");
		out.println("	public void set"+upperFirst(parent)+"(Set x) {");
		out.println("		"+lowerFirst(getJavaName(parent))+"=x;");
		if(highest)
		    out.println("		touched=true;");
		out.println("	}");	    
	        out.println("	/**");
		// Join table name: the parent table plus "_" plus this record's table or lowercased name,
		// without the process prefix. For example, "democonsolidation_customer" and "Order" give
		// "democonsolidation_customer_order".
		String tn = record.getAttribute("table");
	        if(tn==null)
		    tn = record.getRecordName().toLowerCase();
		tn = parentTable+"_"+tn;
		System.err.println("TABLE 1 "+tn);
	        out.print("	 * @hibernate.set table=\""+tn+"\" cascade=\"save-update\" inverse=\"true\"");
	        out.println();
		// Key columns of this record: <record>_id when it has no keys, the key name for one key,
		// and one collection-key-column per key for a composite key.
		if(keys.size()==0)
		    out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(record.getRecordName())+"_id\"");
		else if(keys.size()==1) {
		    DomElement de = (DomElement)keys.get(0);
		    out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(de.getElementName())+"\"");
		} else {
		    out.println("	 * @hibernate.collection-key");
		    int sz = keys.size();
		    for(int j=0;j<sz;j++) {
			DomElement de = (DomElement)keys.get(j);
			out.println("	 * @hibernate.collection-key-column name=\""+lowerFirst(de.getElementName())+"\"");
		    }
		}
		// Columns on the parent side follow the same zero, one or many rule, using the parent's
		// key elements.
		if(parentKeys.size()==0)
		    out.println("	 * @hibernate.collection-many-to-many class=\""+getPackageName()+
			"."+upperFirst(parent)+"\""+" column=\""+lowerFirst(parent)+"_id\"");
		else if(parentKeys.size()==1) {
		    DomElement de = (DomElement)parentKeys.get(0);
		    out.println("	 * @hibernate.collection-many-to-many class=\""+getPackageName()+
			"."+upperFirst(parent)+"\""+" column=\""+lowerFirst(de.getElementName())+"\"");
		} else {
		    int sz = parentKeys.size();
		    out.println("	 * @hibernate.collection-many-to-many class=\""+getPackageName()+
			"."+upperFirst(parent)+"\"");
		    for(int j=0;j<sz;j++) {
			DomElement de = (DomElement)parentKeys.get(j);
		        out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
		    }
		}
		out.println("	*/");
		out.println("	@MethodInvisible(\"true\")");
		out.println("	public Set get"+upperFirst(parent)+"() { return "+lowerFirst(getJavaName(parent))+"; }"); 
	    
	    } else
	    if("many-to-one".equals(parentAsso)) {
	        out.println("	@MethodInvisible(\"true\")");
		out.println("	public void set"+upperFirst(parent)+"("+upperFirst(parent)+" x) {");
		out.println("		"+lowerFirst(getJavaName(parent))+"=x;");
		if(highest)
		out.println("		touched=true;");
		out.println("	}");    

	        out.println("	/**");
		// For many-to-one, zero or one parent key yields a single not-null column in the parent
		// table. More keys yield one column tag each.
		if(parentKeys.size()==0 && "many-to-one".equals(parentAsso))
		    out.println("	 * @hibernate.many-to-one class=\""+getPackageName()+
			"."+upperFirst(parent)+
			"\" column=\""+lowerFirst(parent)+"_id\" table=\""+parentTable+"\" not-null=\"true\"");
		else if(parentKeys.size()==1 && "many-to-one".equals(parentAsso)) {
		    DomElement de = (DomElement)parentKeys.get(0);
		    out.print("	 * @hibernate.many-to-one class=\""+getPackageName()+
			"."+upperFirst(parent)+"\""+
			" column=\""+lowerFirst(de.getElementName())+
			"\" table=\""+parentTable+"\" not-null=\"true\"");
		    out.println();
		} else {
		    out.println("	 * @hibernate.many-to-one  class=\""+getPackageName()+
			"."+upperFirst(parent)+"\"");
		    int sz = parentKeys.size();
		    for(int j=0;j<sz;j++) {
			DomElement de = (DomElement)parentKeys.get(j);
			out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
		    }
		}
		out.println("	*/");
		out.println("	@MethodInvisible(\"true\")");
		out.println("	public "+upperFirst(parent)+" get"+upperFirst(parent)+"() { return "+lowerFirst(getJavaName(parent))+"; }");   
	    } else
	    if("one-to-one".equals(parentAsso)) {
	        out.println("	@MethodInvisible(\"true\")");
		out.println("	public void set"+upperFirst(parent)+"("+upperFirst(parent)+" x) {");
		out.println("		"+lowerFirst(getJavaName(parent))+"=x;");
		if(highest)
		    out.println("		touched=true;");
		out.println("	}");    
	        out.println("	/**");
		
		// For one-to-one, a mapping tag is written only when the parent has a composite key.
		// Otherwise the doc comment stays empty.
		if(parentKeys.size()>1) {
		    out.println("	 * @hibernate.many-to-one  class=\""+getPackageName()+
			"."+upperFirst(parent)+"\"");
		    int sz = parentKeys.size();
		    for(int j=0;j<sz;j++) {
			DomElement de = (DomElement)parentKeys.get(j);
			out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
		    }
		}
		out.println("	*/");
		out.println("	@MethodInvisible(\"true\")");
		out.println("	public "+upperFirst(parent)+" get"+upperFirst(parent)+"() { return "+lowerFirst(getJavaName(parent))+"; }");  
	    }
	}
	// Second pass: writes a setter, mapping tags and a getter for each child. It relies on the
	// type attribute written back by the first pass.
	for(int i=0;i<record.size();i++) {
	    DomElement elem = record.getXml(i);
	    String name = elem.getElementName();
	    String type = elem.getAttribute("type");
	    System.err.println("TYPE "+type);
	    String asso = elem.getAttribute("association");
	    String key = elem.getAttribute("key");
	    if("true".equals(key)==false)
	        key = null;
	    boolean inverse = true;
	    
	    out.println();
	     
	    if((elem instanceof DomRecord)==true && "one-to-one".equals(asso)==false) { 
	        out.println("	@JavaElementTypeMeta(\""+getPackageName()+"."+
			    upperFirst(name)+"\")");
	    }
	    out.println("	public void set"+upperFirst(getJavaName(name))+"("+type+" x) {");
	    out.println("		"+lowerFirst(getJavaName(name))+"=x;");
	    // For a key that belongs to a composite id, the generated setter also copies the value
	    // into the <Record>Id object, creating that object on first use.
	    if(key!=null && compositeKeyClass!=null) {
		out.println("		if("+lowerFirst(record.getRecordName())+"_id==null)");
		out.println("			"+lowerFirst(record.getRecordName())+"_id="+
		    "new "+upperFirst(record.getRecordName())+"Id();");
		out.println("		"+lowerFirst(record.getRecordName())+"_id.set"+upperFirst(getJavaName(name))+"(x);");
	    }
	    // A one-to-one setter also sets the back reference on the child by calling its setter with
	    // this. The generated code therefore throws a NullPointerException if it is passed null.
	    if((elem instanceof DomRecord) && "one-to-one".equals(asso)  && inverse)
		out.println("		"+lowerFirst(getJavaName(name))+".set"+upperFirst(record.getRecordName())+"(this);");
	    if(highest)
	        out.println("		touched=true;");
	    out.println("	}");
	    out.println("	/**");
	    if((elem instanceof DomRecord)==false) {
		if(type==null)
		    type = "java.lang.String";
		if(key==null) {
	            out.print("	 * @hibernate.property type=\""+type+"\"");
	            val = elem.getAttribute("length");
	            // Only String properties get the default length. Other types receive a length only
	            // when the element declares one.
	            if(val==null &&  "java.lang.String".equals(type))
	    	        val = ""+defaultStringLength;
	            if(val!=null)
		        out.print(" length=\""+val+"\"");
	            val = elem.getAttribute("not-null");
	            if(val!=null)
    		        out.print(" not-null=\""+val+"\"");
	            val = elem.getAttribute("unique");
	            if(val!=null)
    		        out.print(" unique=\""+val+"\"");
		    out.println("\n	 */");
		} else {
		    // A single key becomes an assigned id. The type attribute is written only for
		    // non-String types.
		    if(compositeKeyClass==null) {
	                out.print("	 * @hibernate.id  generator-class=\"assigned\"");
			if("java.lang.String".equals(type)==false)
			    out.print(" type=\""+type+"\"");
			val = elem.getAttribute("length");
	                if(val==null &&  "java.lang.String".equals(type))
			    val = ""+defaultStringLength;
	                if(val!=null)
		            out.print(" length=\""+val+"\"");
	                out.println("\n	 */");
		        if(highest)
			    out.println("	@IdMark(\"assigned\")");
		    } else
			out.println("\n	 */");
		}	
	     
	    } else {
		// parentTable is reassigned here to this record's own table. It serves as the prefix of
		// the many-to-many join table built below.
		parentTable = record.getAttribute("table");
		if(parentTable==null) {
		    parentTable = record.getRecordName().toLowerCase();
		    if(processName!=null)
			parentTable = processName.toLowerCase()+"_"+parentTable;
		}  
		System.err.println("PARENT-TABLE boucle "+parentTable);   
		// The child's own keys decide which columns reference it: <child>_id, the single key name,
		// or one column per key.
		List subKeys = new ArrayList();
		DomIndexedRecord sub = (DomIndexedRecord)elem;
		int subSz = sub.size();
		for(int j=0;j<subSz;j++) {
		    DomElement de = (DomElement)sub.get(j);
		    if("true".equals(de.getAttribute("key")))
			subKeys.add(de);
		}
		    
		// A one-to-one child is mapped as many-to-one with cascade all, so saving this object also
		// saves the child.
		if("one-to-one".equals(asso)) {
		    String col = name;
		    if(subKeys.size()==0)
			col = lowerFirst(col)+"_id";
		    else if(subKeys.size()==1) {
			DomElement de = (DomElement)(subKeys.get(0));
			col = lowerFirst(de.getElementName());
		    }
		    if(subKeys.size()<=1)  
			out.println("	 * @hibernate.many-to-one  class=\""+getPackageName()+
			    "."+upperFirst(name)+"\""+" column=\""+
			    lowerFirst(col)+"\" cascade=\"all\"");
		    else {
			out.println("	 * @hibernate.many-to-one  class=\""+getPackageName()+
			    "."+upperFirst(name)+"\""+" cascade=\"all\"");
			int sz = subKeys.size();
			for(int j=0;j<sz;j++) {
			    DomElement de = (DomElement)subKeys.get(j);
			    out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
			}
		    }
		    out.println("	 */");
		    out.println("	@JavaElementTypeMeta(\""+getPackageName()+"."+
			    upperFirst(name)+"\")");
		} else
		if("one-to-many".equals(asso)) {
		    
		    // The table for a one-to-many set defaults to the child's lowercased name, with the
		    // process name as prefix when one is set.
		    val = elem.getAttribute("table");
		    if(val==null) {
			val = name.toLowerCase();
			if(processName!=null)
			    val = processName.toLowerCase()+"_"+val;
		    }
		    System.err.println("TABLE 2 "+val);
	            out.print("	 * @hibernate.set table=\""+val+"\" cascade=\"all\"");
		    System.err.println("INVERSE "+name+" "+inverse);
		    if(inverse)
		        out.println(" inverse=\"true\"");
		    else
			out.println();
		    if(keys.size()==0)
			out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(record.getRecordName())+"_id\"");
		    else if(keys.size()==1) {
			DomElement de = (DomElement)keys.get(0);
			out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(de.getElementName())+"\"");
		    } else {
			out.println("	 * @hibernate.collection-key");
			int sz = keys.size();
			for(int j=0;j<sz;j++) {
			    DomElement de = (DomElement)keys.get(j);
			    out.println("	 * @hibernate.collection-key-column name=\""+lowerFirst(de.getElementName())+"\"");
			}
		    }
		    String className = getPackageName()+"."+upperFirst(name);
	            out.println("	 * @hibernate.collection-one-to-many  class=\""+className+"\"");
		    out.println("	 */");
		    out.println("	@JavaElementTypeMeta(\""+getPackageName()+"."+
			    upperFirst(name)+"\")");
		} else if("many-to-many".equals(asso)) {
		    val = name.toLowerCase();
		    String tn = elem.getAttribute("table");
		    if(tn==null)
			tn = name.toLowerCase();
		    // The join table is this record's table plus "_" plus the child's table attribute or
		    // lowercased name.
		    tn = parentTable+"_"+tn;
		    System.err.println("TABLE 3 "+tn);
	            out.println("	 * @hibernate.set table=\""+tn+"\" cascade=\"save-update\"");
		    // Unlike the other branches, this column lowercases the whole record name, so
		    // "OrderLine" gives "orderline_id" instead of "orderLine_id".
		    if(keys.size()==0)
			out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(record.getRecordName().toLowerCase())+"_id\"");
		    else if(keys.size()==1) {
			DomElement de = (DomElement)keys.get(0);
			out.println("	 * @hibernate.collection-key  column=\""+lowerFirst(de.getElementName())+"\"");
		    } else {
			out.println("	 * @hibernate.collection-key");
			int sz = keys.size();
			for(int j=0;j<sz;j++) {
			    DomElement de = (DomElement)keys.get(j);
			    out.println("	 * @hibernate.collection-key-column name=\""+lowerFirst(de.getElementName())+"\"");
			}
		    }
		    String className = getPackageName()+"."+upperFirst(name);
		    sub.size();
		    if(subKeys.size()==0) {
	        	out.println("	 * @hibernate.collection-many-to-many class=\""+
			    className+"\""+" column=\""+lowerFirst(name)+"_id\"");
		    } else if(subKeys.size()==1) {
			DomElement de = (DomElement)subKeys.get(0);
			out.println("	 * @hibernate.collection-many-to-many class=\""+
			    className+"\""+" column=\""+lowerFirst(de.getElementName())+"\"");
		    } else { 
			out.println("	 * @hibernate.collection-many-to-many class=\""+
			    className+"\"");
			int sz = subKeys.size();
			for(int j=0;j<sz;j++) {
			    DomElement de = (DomElement)subKeys.get(j);
			    out.println("	 * @hibernate.column name=\""+lowerFirst(de.getElementName())+"\"");
			}
		    }
		    out.println("	 */");
		    out.println("	@JavaElementTypeMeta(\""+getPackageName()+"."+
			    upperFirst(name)+"\")");
		}	
	    }
	    System.err.println("RECORD type "+type);
	    // Set getters wrap any collection that is not already a BidirectionalSet, such as one
	    // assigned through the setter, into a BidirectionalSet on access.
	    if("Set".equals(type)==false)
	        out.println("	public "+type+" get"+upperFirst(getJavaName(name))+"() { return "+lowerFirst(getJavaName(name))+"; }"); 
	    else {
		out.println("	public "+type+" get"+upperFirst(getJavaName(name))+"() {");
		out.println("		if("+lowerFirst(getJavaName(name))+"!=null && "+
			lowerFirst(getJavaName(name))+".getClass().equals("+
			"zenvizo.process.bi.BidirectionalSet.class)==false)");
		out.println("			"+lowerFirst(getJavaName(name))+"=new "+
				"zenvizo.process.bi.BidirectionalSet(this,\""+lowerFirst(record.getRecordName())+
				"\", "+lowerFirst(getJavaName(name))+");");
		out.println("		return "+lowerFirst(getJavaName(name))+";");
		out.println("	}");
	    }
	     
	     out.println();
	}
	out.println();
	// The generated class declares no touched field, so these root-only accessors depend on the
	// superclass Pojo providing it.
	if(highest) {
	    out.println("	@MethodInvisible(\"true\")");
	    out.println("	public void setTouched(boolean how) { touched=how; }");
	    out.println("	@MethodInvisible(\"true\")");
	    out.println("	public boolean getTouched() { return touched; }");
	}
	out.println();
        out.println("	@MethodInvisible(\"true\")");	
	// Builds a space-separated list of "name=value" pairs. The synthetic id comes first when there
	// are no keys, then every child field.
	out.println("	public String toString() {");
	out.print("		return ");
	if(keys.size()==0) 
	    out.println("\""+lowerFirst(record.getRecordName())+"_id=\"+"+lowerFirst(record.getRecordName())+"_id+");
	for(int i=0;i<record.size();i++) {
	    DomElement elem = record.getXml(i);
	    String name = elem.getElementName();
	    out.print("			\" "+lowerFirst(getJavaName(name))+"=\"+"+lowerFirst(getJavaName(name)));
	    if(i<record.size()-1)
		out.println("+");
	    else out.println(";");
	}
	out.println("	}");
        out.println("}");
	out.flush();
	out.close();
	
	// Recursion happens only after this file is closed, which gives the depth-first order seen in
	// toCompile and hbmContent.
	for(int i=0;i<record.size();i++) {
	    DomElement elem = record.getXml(i);
	    if((elem instanceof DomData)==false)
	        generateBean((DomIndexedRecord)elem,false);
	}
    }
    
    /**
     * Writes <Parent>Id.java, which holds the key fields as properties with length defaults, and
     * returns the simple class name to use as the id type.
     */
    public String generateCompositeId(File pkg, List keys, String parent) throws IOException {
	String className = upperFirst(parent)+"Id";
        PrintWriter out = new PrintWriter(new FileOutputStream(new File(pkg,className+".java")));
        out.println("package "+getPackageName()+";");
        out.println();
	out.println("public class "+className+" extends zenvizo.process.bi.CompositeId\n"+
	    "implements java.io.Serializable {");
	int size = keys.size();
	for(int i=0;i<size;i++) {
	    DomElement elem = (DomElement)keys.get(i);
	    String name = elem.getElementName();
	     
	    String type = elem.getAttribute("type");
	    if(type==null)
		type = "java.lang.String";
	    out.println(type+" "+lowerFirst(getJavaName(name))+";");
	}
	out.println();
	for(int i=0;i<size;i++) {
	    DomElement elem = (DomElement)keys.get(i);
	    String name = elem.getElementName();
	    String type = elem.getAttribute("type");
	    if(type==null)
		type = "java.lang.String";
	    out.println("	public void set"+upperFirst(getJavaName(name))+"("+type+" x) {");
	    out.println("		"+lowerFirst(getJavaName(name))+"=x;");
	    out.println("	}");
	    out.println("	/**");
	    out.print("	 * @hibernate.property type=\""+type+"\"");
	    String val = elem.getAttribute("length");
            if(val==null &&  "java.lang.String".equals(type))
	        val = ""+defaultStringLength;
            if(val!=null)
		out.print(" length=\""+val+"\""); 
	    out.println();
	    out.println("	 */");
	    out.println("	public "+type+" get"+upperFirst(getJavaName(name))+"() { return "+lowerFirst(getJavaName(name))+"; }"); 
	    out.println();
	}
	// The generated class declares no toString, so equals and hashCode compare the string form
	// inherited through CompositeId.
	out.println("	public boolean equals(Object o) {");
	out.println("		if(o == null || o.getClass().equals(getClass())==false)");
	out.println("			return false;");
	out.println("		return toString().equals(o.toString());");
	out.println("	}");
	out.println("	public int hashCode() {");
	out.println("		return toString().hashCode();");
	out.println("	}");
	out.println("}");
	out.close();
	// Added to toCompile before the owning bean, so the id class is compiled first.
	toCompile.add(outputDir+File.separator+getPackageName().replace('.',
	    File.separatorChar)+File.separator+className+".java");
	return className;
    }
   
    /**
     * Compiles each path in toCompile one at a time with Javac5 and returns false if any file
     * reports errors. An IOException is printed, and the method then returns whatever ret holds at
     * that point.
     */
    public boolean compile(List toCompile) { 
	boolean ret = true;
	try {
	    Javac5 javac = new Javac5();
            
	    // class path built from the loader URLs, dropping the "file:" prefix
	    ClassLoader ld = this.getClass().getClassLoader();
	    StringBuilder cp = new StringBuilder();
	    // URLs from the parent loader come first, then this loader's own URLs. For example,
	    // "file:/opt/lib/a.jar" becomes "/opt/lib/a.jar". Loaders of any other type fall back to
	    // java.class.path.
	    if(ld instanceof URLClassLoader) {
	    URLClassLoader cl = (URLClassLoader)ld;
            if(cl.getParent() instanceof URLClassLoader) {
                 URLClassLoader parent = (URLClassLoader)(cl.getParent());
                 URL urls[] = parent.getURLs();
                 for(int i=0;i<urls.length;i++) {
                     if(i>0)
    		         cp.append(File.pathSeparator);
    		     cp.append(urls[i].toString().substring(5));
    		 }
            }
	    URL urls[] = cl.getURLs();
	    for(int i=0;i<urls.length;i++) {

		cp.append(File.pathSeparator);
		cp.append(urls[i].toString().substring(5));
	    }
	    } else
		cp.append(System.getProperty("java.class.path"));
            // outputDir is appended so that classes already generated in the package, such as a
            // composite id, can be resolved.
            cp.append(File.pathSeparator).append(outputDir);
	    javac.setClassPath(cp.toString());
            // The same class path is published for the XDoclet run in generateHbm, so compile has
            // to run first.
            System.setProperty("xdoclet.class.path",cp.toString());    
	    int sz = toCompile.size();
	    for(int i=0;i<sz;i++)  {
		String fileName = (String)toCompile.get(i);
		System.err.println("Compile ["+fileName+"]");
		if(javac.compile(fileName,null)==false && javac.getErrors()!=null) {
		    for(int j=0;j<javac.getErrors().length;j++)
			System.err.println(javac.getErrors()[j]);
		    ret = false;
		}
	    }
	} catch(IOException e) {
	    e.printStackTrace();
	}
	return ret;
    }
    
     
    
    /**
     * Runs the XDoclet Hibernate task in-process over every .java file in the package directory.
     * It writes Hibernate 3.0 mapping files into outputDir.
     */
    public void generateHbm() throws Exception {
	
	 if(record==null)
            return;
        
        File dir = new File(outputDir);
        if(!dir.exists() && !dir.mkdirs())
            throw new IOException("can't create "+outputDir+" directory");
        if(!dir.isDirectory())
            throw new IllegalArgumentException(outputDir+" is not a directory");
	
	// The task needs an initialised Ant project before it is configured and executed.
	Project project = new Project();
	HibernateDocletTask task = new HibernateDocletTask();
	task.setProject(project);
	project.init();
	task.setDestDir(dir);
	task.setExcludedTags("@version,@author,@todo");
	task.setForce(true);
	task.setVerbose(true);
	FileSet fs = new FileSet();
	fs.setDir(dir);
	// Ant include patterns use "/" on every platform, unlike the File.separatorChar paths used
	// elsewhere.
	fs.setIncludes(getPackageName().replace('.','/')+"/*.java");
	task.addFileset(fs);
	HibernateSubTask hibernate = new HibernateSubTask();
	HibernateSubTask.HibernateVersion version = new HibernateSubTask.HibernateVersion();
	version.setValue("3.0");
	hibernate.setVersion(version);
	hibernate.setEngine(TemplateEngine.getEngineInstance());
	task.addSubTask(hibernate);
	task.init();
	task.execute();
    }
    
    /**
     * Writes <name>.content in the package directory, one mapping file name per line, in
     * hbmContent order.
     */
    public void generateHbmContent(String name) throws Exception {
	
	File pkg = new File(outputDir,getPackageName().replace('.',File.separatorChar));
	File cont = new File(pkg,name+".content");
	PrintWriter out = new PrintWriter(new FileOutputStream(cont));
	
	System.err.println("HBM-CONTENT "+cont.getAbsolutePath());
	
	Iterator it = hbmContent.iterator();
	while(it.hasNext()) {
	    String fn = (String)it.next();
	    out.println(fn);
	}
	
	out.close();
    }
    
    /**
     * Replaces every character that is not valid in a Java identifier with "_", and prefixes "_"
     * when the first character cannot start an identifier. For example, "order-line" becomes
     * "order_line" and "2nd" becomes "_2nd". An empty string throws at charAt(0).
     */
    public static String getJavaName(String s) {
	
	for(int i=0;i<s.length();i++) {
	    char c = s.charAt(i);
	    if(Character.isJavaIdentifierPart(c)==false)
		s = s.replace(c,'_');
	}
	if(Character.isJavaIdentifierStart(s.charAt(0))==false)
	    s = "_"+s;
	return s;
    }
   
    /**
     * Strings shorter than two characters, and null, are returned unchanged, so "a" stays "a".
     */
    public static String upperFirst(String s) {
	if(s==null || s.length()<2)
	    return s;
	return Character.toUpperCase(s.charAt(0))+s.substring(1);
    }
    
    public static String lowerFirst(String s) {
	if(s==null || s.length()<2)
	    return s;
	return Character.toLowerCase(s.charAt(0))+s.substring(1);
    }
    
    /**
     * Parses the XML file named by args[0] into a record and runs the full pipeline with a fixed
     * process name and output directory.
     */
    public static final void main(String args[]) throws Throwable {
    
        
        String xml = new String(FileContent.getContent(args[0]));
        DomIndexedRecord rec = DelegateRec.createIndexedRecord();
        rec.parse(xml);
	
	PojoGenerator bg = new PojoGenerator(rec);
	
	String process = "demoConsolidation";
	String output = "/home/builder/NEXT/repository/apps/hprimHl7/bi";
	
	bg.setProcessName(process);
	bg.setOutputDir(output);
        bg.process();     
    }
}

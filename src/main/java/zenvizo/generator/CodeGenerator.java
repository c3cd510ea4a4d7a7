package zenvizo.generator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.tools.DocumentationTool;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import zenvizo.connector.cci.TermIndexedRecord;
import zenvizo.connector.cci.TermMetaData;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.process.GenUtility;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ConnectionDefinition;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.runtime.RtConnector;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.tools.Generator;
import zenvizo.tools.Javac;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.Serialization;

/**
 * The EJB code generator of the connectors. It reads a connector archive
 * (its META-INF/ra.xml and zenvizo-ra.xml, and the operations of the
 * repository that it holds: operations.properties, whose entries
 * operation.N=screen.ser name the screens of execute/ that each operation
 * goes through) and writes the classes of a stateless session bean over the
 * operations (remote, home, EJB, client, description, one output record
 * for each operation with more than one output field), their JSP pages, or
 * a Java port class; it compiles them with the class path given.
 * XmlGenerator writes the descriptors, AppGenerator and PortGenerator pack
 * the archives.
 * <p>
 * The fields of a screen are those of its grid record: the fields that
 * take input are the parameters of the operation, the others its output; a
 * screen without grid record gives its text as one output field. A name
 * that several screens of an operation give is an array.
 */
public abstract class CodeGenerator extends BaseGenerator
{
  public static final int GENERATE_APP  = 1;
  public static final int GENERATE_W2H  = 2;
  public static final int GENERATE_BOTH = 3;
  public static final int GENERATE_PORT = 4;

  static String nl = System.getProperty("line.separator");

  int     generate = GENERATE_APP;
  File    earFile;
  boolean explodeEar;
  String  srcRar;
  String  rarName;
  String  rarPath;
  String  connDir;
  String  rarDirectory;
  String  tmpDirectory;
  String  archDirectory;
  String  outputDirectory;
  String  jarName;
  String  warName;
  String  beanDir;
  String  warDir;

  String  cfName;
  String  beanName;
  String  appName;
  String  packageName;
  String  jndiName;
  String  resRefName = "eis/connector";
  String  methodName;
  String  outputClassName;
  String  remote;
  int     executionTimeOut = 10000;
  int     persistence;
  boolean fullName;
  boolean sortDisplay;
  boolean displayEmptyFields = true;
  boolean displaySqName = true;
  boolean debug;

  String[] requiredOperations;
  boolean  hasOperations;
  /** the operations, each with the list of its screens */
  TreeMap  operations = new TreeMap();
  /** the input fields of each operation: {screen, field index, java name} */
  HashMap  operInput = new HashMap();
  /** the output fields of each operation: {screen, field index, java name}, index -1 for the text of the screen */
  HashMap  operOutput = new HashMap();
  /** the output fields of each operation that are arrays: java name to their number */
  HashMap  mapArray = new HashMap();
  /** the sources written, to compile */
  ArrayList sources = new ArrayList();

  Connector    connector;
  RtConnector  rtConnector;
  XMLJava      xj = new XMLJava();

  CodeGenerator(File rarFile, File earFile)
  throws IOException
  {
    if (!rarFile.isFile())
      throw new FileNotFoundException(rarFile.getPath());
    this.earFile = earFile;
    srcRar = rarFile.getPath();
    rarName = rarFile.getName();
    connDir = rarName.endsWith(".rar") ? rarName.substring(0, rarName.length() - 4) : rarName;
    rarDirectory = Files.createTempDirectory("rar").toString() + File.separator;
    tmpDirectory = Files.createTempDirectory("generator").toString() + File.separator;
    archDirectory = Files.createTempDirectory("archive").toString() + File.separator;
    rarPath = archDirectory + rarName;
    if (earFile != null)
    {
      explodeEar = earFile.isDirectory();
      outputDirectory = earFile.getAbsoluteFile().getParent() + File.separator;
    }
  }

  /**
   * Unpacks the connector archive (a copy of it is kept beside it, as .save),
   * reads its descriptors and the operations of its repository.
   */
  void load()
  throws IOException
  {
    FileUtility.CopyFile(srcRar, srcRar + ".save");
    JarUtility.ExplodeJar(srcRar, rarDirectory, false);
    File meta = new File(rarDirectory, "META-INF");
    connector = (Connector)xj.convert(FileContent.getContent(new File(meta, "ra.xml")), new Connector());
    File jra = new File(meta, "zenvizo-ra.xml");
    if (jra.exists())
    {
      ZenvizoRa zra = (ZenvizoRa)xj.convert(FileContent.getContent(jra), new ZenvizoRa());
      RtConnector[] rtc = zra.getRtConnector();
      if (rtc != null && rtc.length > 0)
      {
        rtConnector = rtc[0];
        persistence = rtConnector.getPersistence();
      }
    }
    if (cfName == null)
      cfName = connDir;

    String repository = "data";
    ConnectionDefinition cd = connector.getResourceadapter().getOutboundResourceadapter().getConnectionDefinition()[0];
    ConfigProperty[] cp = cd.getConfigProperty();
    for (int i = 0; cp != null && i < cp.length; i++)
    {
      if ("repository".equals(cp[i].getConfigPropertyName()) && cp[i].getConfigPropertyValue() != null)
        repository = cp[i].getConfigPropertyValue().toString();
    }
    File rep = new File(rarDirectory, repository);
    Properties screens = properties(new File(rep, "dataManager.properties"));
    Properties oper = properties(new File(rep, "operations.properties"));
    hasOperations = oper != null;
    if (!hasOperations)
    {
      // one operation over all the screens of the execute cycle
      oper = new Properties();
      if (screens != null)
      {
        for (Iterator it = screens.keySet().iterator(); it.hasNext(); )
        {
          String k = (String)it.next();
          if (k.startsWith("execute."))
            oper.put("." + k.substring(8), screens.get(k));
        }
      }
    }
    // the screen files of each operation, in the order of their numbers
    TreeMap files = new TreeMap();
    for (Iterator it = oper.keySet().iterator(); it.hasNext(); )
    {
      String k = (String)it.next();
      int dot = k.lastIndexOf('.');
      TreeMap f = (TreeMap)files.get(k.substring(0, dot));
      if (f == null)
        files.put(k.substring(0, dot), f = new TreeMap());
      f.put(Integer.valueOf(k.substring(dot + 1)), oper.get(k));
    }
    for (Iterator it = files.keySet().iterator(); it.hasNext(); )
    {
      String name = (String)it.next();
      ArrayList l = new ArrayList();
      for (Iterator f = ((TreeMap)files.get(name)).values().iterator(); f.hasNext(); )
      {
        try
        {
          l.add(Serialization.readObject(new File(new File(rep, "execute"), (String)f.next())));
        }
        catch (Exception x)
        {
          throw new IOException(x.toString());
        }
      }
      operations.put(name, l);
    }
  }

  static Properties properties(File f)
  throws IOException
  {
    if (!f.exists())
      return null;
    Properties p = new Properties();
    p.load(new ByteArrayInputStream(FileContent.getContent(f)));
    return p;
  }

  /**
   * Keeps the operations asked (all of them by default) and sorts their
   * fields into the input and the output of each; without operations in
   * the repository, the one operation is the method methodName returning
   * outputClassName.
   * @exception IllegalArgumentException an operation asked that the
   * repository does not hold, or a duplicate field in a screen
   */
  void setInOut()
  {
    if (!hasOperations)
    {
      if (methodName == null)
        methodName = "execute";
      if (outputClassName == null)
        outputClassName = upperFirst(validJavaIdentifier(cfName)) + "Record";
      operations.put(methodName, operations.remove(""));
    }
    if (requiredOperations != null)
    {
      TreeMap kept = new TreeMap();
      for (int i = 0; i < requiredOperations.length; i++)
      {
        Object screens = operations.get(requiredOperations[i]);
        if (screens == null)
          throw new IllegalArgumentException(requiredOperations[i] + ": no such operation in " + rarName);
        kept.put(requiredOperations[i], screens);
      }
      operations = kept;
    }
    for (Iterator it = operations.keySet().iterator(); it.hasNext(); )
    {
      String oper = (String)it.next();
      ArrayList in = new ArrayList();
      ArrayList out = new ArrayList();
      HashMap arrays = new HashMap();
      ArrayList screens = (ArrayList)operations.get(oper);
      for (int s = 0; s < screens.size(); s++)
      {
        ScreenQualifier sq = (ScreenQualifier)screens.get(s);
        ArrayList names = new ArrayList();
        if (!hasGrid(sq))
        {
          addField(out, arrays, new String[] {sq.getName(), "-1", javaName(sq.getName(), null)});
          continue;
        }
        TermMetaData md = sq.getGridRecord().getMetaData();
        for (int i = 0; i < md.size(); i++)
        {
          if (md.getName(i) == null || md.getName(i).length() == 0)
            continue;
          String jn = javaName(sq.getName(), md.getName(i));
          if (names.contains(jn))
            throw new IllegalArgumentException(oper + ": duplicate field " + jn + " in screen " + sq.getName());
          names.add(jn);
          String[] f = {sq.getName(), Integer.toString(i), jn};
          if (md.isTransmitable(i))
            in.add(f);
          else
            addField(out, arrays, f);
        }
      }
      operInput.put(oper, in);
      operOutput.put(oper, out);
      mapArray.put(oper, arrays);
    }
  }

  /** adds an output field, or counts it as an array when the name is there */
  static void addField(ArrayList out, HashMap arrays, String[] f)
  {
    for (int i = 0; i < out.size(); i++)
    {
      if (((String[])out.get(i))[2].equals(f[2]))
      {
        Integer n = (Integer)arrays.get(f[2]);
        arrays.put(f[2], Integer.valueOf(n == null ? 2 : n.intValue() + 1));
        return;
      }
    }
    out.add(f);
  }

  String javaName(String screen, String field)
  {
    String s = (field == null) ? screen : (fullName ? screen + "_" + field : field);
    return validJavaIdentifier(lowerFirst(s));
  }

  /** @return the Java type of an output field of the operation */
  String fieldType(String oper, String[] f)
  {
    return ((HashMap)mapArray.get(oper)).containsKey(f[2]) ? "String[]" : "String";
  }

  /** @return the type that the method of the operation returns */
  String returnType(String oper)
  {
    ArrayList out = (ArrayList)operOutput.get(oper);
    if (out.size() == 0)
      return "void";
    if (out.size() == 1)
      return fieldType(oper, (String[])out.get(0));
    return hasOperations ? upperFirst(oper) + "Record" : outputClassName;
  }

  /** @return the parameters of the method of the operation */
  String parameters(String oper)
  {
    ArrayList in = (ArrayList)operInput.get(oper);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < in.size(); i++)
      sb.append(i == 0 ? "" : ", ").append("String ").append(((String[])in.get(i))[2]);
    return sb.toString();
  }

  // ---------------------------------------------------------------- archives

  /** packs the work folder into an archive, then empties it */
  void makeArchive(String name)
  throws IOException
  {
    JarUtility.CreateJar(name, FileUtility.listFiles(tmpDirectory), tmpDirectory);
    clearDirectory(tmpDirectory);
  }

  /** removes the content of a folder */
  void clearDirectory(String dir)
  {
    FileUtility.RemoveDirectory(dir, false);
    new File(dir).mkdirs();
  }

  /** @return the folder of the package of the bean in the work folder */
  String packageDirectory()
  {
    return tmpDirectory + (packageName == null ? "" : packageName.replace('.', File.separatorChar));
  }

  void saveCode(String code, String className)
  {
    String dir = packageDirectory();
    try
    {
      save(code, className + ".java", dir);
      sources.add(dir + File.separator + className + ".java");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /** serializes the description of the bean beside its classes */
  void saveDescription(String name)
  {
    String dir = packageDirectory();
    try
    {
      new File(dir).mkdirs();
      Serialization.writeObject(description(), dir + File.separator + name);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Saves a descriptor in META-INF of the work folder.
   * @param standard true for the J2EE ejb-jar.xml, written again in the
   * order of its DTD, with its DOCTYPE; the vendor descriptors come whole
   */
  void saveXml(String xml, String name, boolean standard)
  {
    if (standard && "ejb-jar.xml".equals(name))
    {
      JavaXML jx = new JavaXML("ejb-jar");
      jx.setFormat("class-comments=false");
      jx.setFormat("allow-java-encodings=false");
      jx.setFormat("dtd=PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.1//EN\" \"http://java.sun.com/dtd/ejb-jar_2_1.dtd\"");
      xml = (String)jx.convert(xj.convert(xml, new EjbJar()));
    }
    try
    {
      save(xml, name, tmpDirectory + "META-INF");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  // ---------------------------------------------------------------- compilation

  String classPath(String classPath)
  {
    return (classPath == null ? System.getProperty("java.class.path") : classPath) + File.pathSeparator + tmpDirectory;
  }

  boolean compileClass(String classPath)
  {
    return compileClass(classPath, false);
  }

  /**
   * Compiles the sources written into the work folder.
   * @param removeSources leave only the classes in the work folder
   * @return false if a source does not compile (its errors are printed)
   */
  boolean compileClass(String classPath, boolean removeSources)
  {
    Javac javac = new Javac();
    javac.setClassPath(classPath(classPath));
    javac.setSourcePath(tmpDirectory);
    javac.setDestinationPath(tmpDirectory);
    try
    {
      for (int i = 0; i < sources.size(); i++)
      {
        if (!javac.compile((String)sources.get(i)))
        {
          for (int j = 0; j < javac.getErrors().length; j++)
            System.err.println(javac.getErrors()[j]);
          return false;
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    if (removeSources)
    {
      for (int i = 0; i < sources.size(); i++)
        FileUtility.DeleteFile((String)sources.get(i));
    }
    return true;
  }

  /** writes the javadoc of the remote interface and of the output records into doc/ */
  void generateJavadoc()
  {
    DocumentationTool tool = ToolProvider.getSystemDocumentationTool();
    if (tool == null)
      return;
    ArrayList files = new ArrayList();
    for (int i = 0; i < sources.size(); i++)
    {
      String s = (String)sources.get(i);
      if (!s.endsWith("EJB.java") && !s.endsWith("Home.java") && !s.endsWith("Client.java") && !s.endsWith("Description.java"))
        files.add(new File(s));
    }
    try
    {
      StandardJavaFileManager fm = tool.getStandardFileManager(null, null, null);
      ArrayList options = new ArrayList();
      options.add("-quiet");
      options.add("-Xdoclint:none");
      options.add("-d");
      options.add(tmpDirectory + "doc");
      options.add("-classpath");
      options.add(classPath(null));
      tool.getTask(null, fm, null, null, options, fm.getJavaFileObjectsFromFiles(files)).call();
      fm.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /** has the stubs and skeletons of the bean made by the JRMP generator of the container */
  void generateStub(String classPath)
  {
    try
    {
      Generator generator = new Generator("jrmp");
      generator.setSourcePath(tmpDirectory);
      generator.setClassPath(classPath(classPath));
      generator.setDestinationPath(tmpDirectory);
      if (packageName != null)
        generator.setPackageName(packageName);
      byte[] buff = FileContent.getContent(tmpDirectory + "META-INF" + File.separator + "ejb-jar.xml");
      generator.setEjbJar((EjbJar)new XMLJava().convert(buff, new EjbJar()));
      generator.process();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // ---------------------------------------------------------------- code

  void header(StringBuffer sb)
  {
    if (packageName != null)
      sb.append("package ").append(packageName).append(";").append(nl).append(nl);
  }

  String generateOutputClass(String className, ArrayList out, HashMap arrays)
  {
    StringBuffer sb = new StringBuffer();
    header(sb);
    sb.append("/** The output of an operation of the connector ").append(cfName).append(" */").append(nl);
    sb.append("public class ").append(className).append(" implements java.io.Serializable").append(nl);
    sb.append("{").append(nl);
    for (int i = 0; i < out.size(); i++)
    {
      String jn = ((String[])out.get(i))[2];
      sb.append("  ").append(arrays.containsKey(jn) ? "String[] " : "String ").append(jn).append(";").append(nl);
    }
    for (int i = 0; i < out.size(); i++)
    {
      String jn = ((String[])out.get(i))[2];
      String type = arrays.containsKey(jn) ? "String[]" : "String";
      sb.append(nl);
      sb.append("  public ").append(type).append(" get").append(upperFirst(jn)).append("() { return ").append(jn).append("; }").append(nl);
      sb.append("  public void set").append(upperFirst(jn)).append("(").append(type).append(" v) { ").append(jn).append(" = v; }").append(nl);
    }
    sb.append(nl).append("  public String toString()").append(nl).append("  {").append(nl);
    sb.append("    StringBuffer sb = new StringBuffer();").append(nl);
    for (int i = 0; i < out.size(); i++)
    {
      String jn = ((String[])out.get(i))[2];
      String value = arrays.containsKey(jn) ? "java.util.Arrays.toString(" + jn + ")" : jn;
      sb.append("    sb.append(\"").append(jn).append("=\").append(").append(value).append(").append('\\n');").append(nl);
    }
    sb.append("    return sb.toString();").append(nl).append("  }").append(nl);
    sb.append("}").append(nl);
    return sb.toString();
  }

  String generateRemote()
  {
    StringBuffer sb = new StringBuffer();
    header(sb);
    sb.append("import java.rmi.RemoteException;").append(nl);
    sb.append("import javax.ejb.EJBObject;").append(nl);
    sb.append("import javax.resource.ResourceException;").append(nl).append(nl);
    sb.append("/** The operations of the connector ").append(cfName).append(" */").append(nl);
    sb.append("public interface ").append(beanName).append(" extends EJBObject").append(nl).append("{").append(nl);
    for (Iterator it = operations.keySet().iterator(); it.hasNext(); )
    {
      String oper = (String)it.next();
      sb.append("  public ").append(returnType(oper)).append(" ").append(oper).append("(").append(parameters(oper)).append(")");
      sb.append(nl).append("    throws RemoteException, ResourceException;").append(nl);
    }
    sb.append("}").append(nl);
    return sb.toString();
  }

  String generateHome()
  {
    StringBuffer sb = new StringBuffer();
    header(sb);
    sb.append("import java.rmi.RemoteException;").append(nl);
    sb.append("import javax.ejb.CreateException;").append(nl);
    sb.append("import javax.ejb.EJBHome;").append(nl).append(nl);
    sb.append("public interface ").append(beanName).append("Home extends EJBHome").append(nl).append("{").append(nl);
    sb.append("  public ").append(beanName).append(" create() throws CreateException, RemoteException;").append(nl);
    sb.append("}").append(nl);
    return sb.toString();
  }

  /** the imports of the classes that run the operations */
  void operationImports(StringBuffer sb)
  {
    sb.append("import javax.resource.ResourceException;").append(nl);
    sb.append("import javax.resource.cci.*;").append(nl);
    sb.append("import zenvizo.connector.cci.SynchroInteractionSpec;").append(nl);
    sb.append("import zenvizo.connector.cci.TermIndexedRecord;").append(nl);
    sb.append("import zenvizo.connector.cci.TerminalRecordUtility;").append(nl).append(nl);
  }

  /**
   * The methods that run the operations as interactions of the connection
   * factory cf: each screen is awaited by its formula and read, its output
   * fields kept, its input fields filled and sent with Enter, or its reply
   * keys sent.
   */
  void operationMethods(StringBuffer sb, String exceptions)
  {
    sb.append("  ConnectionFactory cf;").append(nl);
    sb.append("  RecordFactory rf;").append(nl).append(nl);
    sb.append("  /** waits for a screen and reads it into its record (its grid, or its fields) */").append(nl);
    sb.append("  IndexedRecord screen(Interaction ix, SynchroInteractionSpec spec, String name, String formula, boolean grid)").append(nl);
    sb.append("    throws ResourceException").append(nl).append("  {").append(nl);
    sb.append("    spec.setInteractionVerb(InteractionSpec.SYNC_RECEIVE);").append(nl);
    sb.append("    spec.setFunctionName(null);").append(nl);
    sb.append("    spec.setSynchroConstraint(formula);").append(nl);
    sb.append("    IndexedRecord rec = rf.createIndexedRecord(grid ? name : \"\");").append(nl);
    sb.append("    if (!ix.execute(spec, null, rec))").append(nl);
    sb.append("      throw new ResourceException(name + \": screen not received\");").append(nl);
    sb.append("    return rec;").append(nl).append("  }").append(nl);
    for (Iterator it = operations.keySet().iterator(); it.hasNext(); )
    {
      String oper = (String)it.next();
      String type = returnType(oper);
      ArrayList in = (ArrayList)operInput.get(oper);
      ArrayList out = (ArrayList)operOutput.get(oper);
      HashMap arrays = (HashMap)mapArray.get(oper);
      sb.append(nl).append("  public ").append(type).append(" ").append(oper).append("(").append(parameters(oper)).append(")");
      sb.append(nl).append("    throws ").append(exceptions).append(nl).append("  {").append(nl);
      sb.append("    Connection con = cf.getConnection();").append(nl);
      sb.append("    try").append(nl).append("    {").append(nl);
      sb.append("      Interaction ix = con.createInteraction();").append(nl);
      sb.append("      SynchroInteractionSpec spec = new SynchroInteractionSpec();").append(nl);
      sb.append("      spec.setExecutionTimeout(").append(executionTimeOut).append(");").append(nl);
      sb.append("      IndexedRecord rec;").append(nl);
      for (int i = 0; i < out.size(); i++)
      {
        String jn = ((String[])out.get(i))[2];
        if (arrays.containsKey(jn))
          sb.append("      String[] ").append(jn).append(" = new String[").append(arrays.get(jn)).append("];").append(nl);
        else
          sb.append("      String ").append(jn).append(" = null;").append(nl);
      }
      HashMap count = new HashMap();
      ArrayList screens = (ArrayList)operations.get(oper);
      for (int s = 0; s < screens.size(); s++)
      {
        ScreenQualifier sq = (ScreenQualifier)screens.get(s);
        boolean grid = hasGrid(sq);
        sb.append("      // screen ").append(sq.getName()).append(nl);
        sb.append("      rec = screen(ix, spec, \"").append(GenUtility.escapeStringConstant(sq.getName(), true)).append("\", ");
        sb.append(sq.getFormula() == null ? "null" : "\"" + GenUtility.escapeStringConstant(sq.getFormula(), true) + "\"").append(", ").append(grid).append(");").append(nl);
        // the output fields that the screen gives (a second screen of a name, the next cell of its array)
        for (int i = 0; i < out.size(); i++)
        {
          String jn = ((String[])out.get(i))[2];
          int index = fieldIndex(sq, jn);
          if (index == -2)
            continue;
          sb.append("      ").append(jn);
          if (arrays.containsKey(jn))
          {
            Integer n = (Integer)count.get(jn);
            count.put(jn, n = Integer.valueOf(n == null ? 0 : n.intValue() + 1));
            sb.append("[").append(n).append("]");
          }
          sb.append(" = ").append(index == -1 ? "TerminalRecordUtility.getScreen((TermIndexedRecord) rec)" : "(String) rec.get(" + index + ")");
          sb.append(";").append(nl);
        }
        boolean input = false;
        for (int i = 0; i < in.size(); i++)
        {
          String[] f = (String[])in.get(i);
          if (f[0].equals(sq.getName()))
          {
            sb.append("      rec.set(").append(f[1]).append(", ").append(f[2]).append(");").append(nl);
            input = true;
          }
        }
        if (input)
        {
          sb.append("      ((TermIndexedRecord) rec).getMetaData().setKeyTransmit(\"[enter]\");").append(nl);
          sb.append("      spec.setInteractionVerb(InteractionSpec.SYNC_SEND);").append(nl);
          sb.append("      spec.setSynchroConstraint(null);").append(nl);
          sb.append("      ix.execute(spec, rec);").append(nl);
        }
        else if (sq.getReplyString() != null)
        {
          sb.append("      spec.setInteractionVerb(InteractionSpec.SYNC_SEND);").append(nl);
          sb.append("      spec.setSynchroConstraint(null);").append(nl);
          sb.append("      spec.setFunctionName(\"keys=").append(GenUtility.escapeStringConstant(sq.getReplyString(), true)).append("\");").append(nl);
          sb.append("      ix.execute(spec, null);").append(nl);
        }
      }
      if (out.size() == 1)
        sb.append("      return ").append(((String[])out.get(0))[2]).append(";").append(nl);
      else if (out.size() > 1)
      {
        sb.append("      ").append(type).append(" res = new ").append(type).append("();").append(nl);
        for (int i = 0; i < out.size(); i++)
        {
          String jn = ((String[])out.get(i))[2];
          sb.append("      res.set").append(upperFirst(jn)).append("(").append(jn).append(");").append(nl);
        }
        sb.append("      return res;").append(nl);
      }
      sb.append("    }").append(nl).append("    finally").append(nl).append("    {").append(nl);
      sb.append("      con.close();").append(nl).append("    }").append(nl).append("  }").append(nl);
    }
  }

  /** @return true when the screen has a grid record with fields */
  static boolean hasGrid(ScreenQualifier sq)
  {
    TermIndexedRecord grid = sq.getGridRecord();
    return grid != null && grid.getMetaData() != null && grid.getMetaData().size() > 0;
  }

  /** @return the index of the field of that java name in the screen, -1 for its text, -2 if none */
  int fieldIndex(ScreenQualifier sq, String jn)
  {
    if (!hasGrid(sq))
      return jn.equals(javaName(sq.getName(), null)) ? -1 : -2;
    TermMetaData md = sq.getGridRecord().getMetaData();
    for (int i = 0; i < md.size(); i++)
    {
      if (md.getName(i) != null && jn.equals(javaName(sq.getName(), md.getName(i))))
        return i;
    }
    return -2;
  }

  String generateEJB()
  {
    StringBuffer sb = new StringBuffer();
    header(sb);
    sb.append("import javax.ejb.CreateException;").append(nl);
    sb.append("import javax.ejb.SessionBean;").append(nl);
    sb.append("import javax.ejb.SessionContext;").append(nl);
    sb.append("import javax.naming.InitialContext;").append(nl);
    sb.append("import javax.naming.NamingException;").append(nl);
    operationImports(sb);
    sb.append("/** The session bean of the operations of the connector ").append(cfName);
    sb.append(", found at java:comp/env/").append(resRefName).append(" */").append(nl);
    sb.append("public class ").append(beanName).append("EJB implements SessionBean").append(nl).append("{").append(nl);
    sb.append("  public void ejbCreate() throws CreateException").append(nl).append("  {").append(nl);
    sb.append("    try").append(nl).append("    {").append(nl);
    sb.append("      cf = (ConnectionFactory) new InitialContext().lookup(\"java:comp/env/").append(resRefName).append("\");").append(nl);
    sb.append("      rf = cf.getRecordFactory();").append(nl);
    sb.append("    }").append(nl).append("    catch (NamingException x)").append(nl).append("    {").append(nl);
    sb.append("      throw new CreateException(x.getMessage());").append(nl).append("    }").append(nl);
    sb.append("    catch (ResourceException x)").append(nl).append("    {").append(nl);
    sb.append("      throw new CreateException(x.getMessage());").append(nl).append("    }").append(nl).append("  }").append(nl).append(nl);
    sb.append("  public void ejbActivate() { }").append(nl);
    sb.append("  public void ejbPassivate() { }").append(nl);
    sb.append("  public void ejbRemove() { }").append(nl);
    sb.append("  public void setSessionContext(SessionContext ctx) { }").append(nl).append(nl);
    operationMethods(sb, "ResourceException");
    sb.append("}").append(nl);
    return sb.toString();
  }

  /** a Java class that runs the operations on a connection factory, outside a container */
  String generateJavaPort()
  {
    StringBuffer sb = new StringBuffer();
    header(sb);
    operationImports(sb);
    sb.append("/** The operations of the connector ").append(cfName).append(" on its connection factory */").append(nl);
    sb.append("public class ").append(beanName).append("Port").append(nl).append("{").append(nl);
    sb.append("  public ").append(beanName).append("Port(ConnectionFactory cf) throws ResourceException").append(nl).append("  {").append(nl);
    sb.append("    this.cf = cf;").append(nl);
    sb.append("    rf = cf.getRecordFactory();").append(nl).append("  }").append(nl).append(nl);
    operationMethods(sb, "ResourceException");
    sb.append("}").append(nl);
    return sb.toString();
  }

  /** a command that finds the bean at its JNDI name and runs an operation: Client operation [arguments] */
  String generateClient()
  {
    StringBuffer sb = new StringBuffer();
    header(sb);
    sb.append("import javax.naming.InitialContext;").append(nl);
    sb.append("import javax.rmi.PortableRemoteObject;").append(nl).append(nl);
    sb.append("public class ").append(beanName).append("Client").append(nl).append("{").append(nl);
    sb.append("  public static void main(String[] args) throws Exception").append(nl).append("  {").append(nl);
    sb.append("    Object o = new InitialContext().lookup(\"").append(jndiName).append("\");").append(nl);
    sb.append("    ").append(beanName).append(" bean = ((").append(beanName).append("Home) PortableRemoteObject.narrow(o, ");
    sb.append(beanName).append("Home.class)).create();").append(nl);
    for (Iterator it = operations.keySet().iterator(); it.hasNext(); )
    {
      String oper = (String)it.next();
      ArrayList in = (ArrayList)operInput.get(oper);
      sb.append("    if (\"").append(oper).append("\".equals(args[0]))").append(nl);
      StringBuffer call = new StringBuffer("bean.").append(oper).append("(");
      for (int i = 0; i < in.size(); i++)
        call.append(i == 0 ? "" : ", ").append("args[").append(i + 1).append("]");
      call.append(")");
      if ("void".equals(returnType(oper)))
        sb.append("      ").append(call).append(";").append(nl);
      else
        sb.append("      System.out.println(").append(call).append(");").append(nl);
    }
    sb.append("    bean.remove();").append(nl).append("  }").append(nl).append("}").append(nl);
    return sb.toString();
  }

  /** @return the description of the methods of the bean: their parameters and what they return */
  BeanDescription description()
  {
    BeanDescription bd = new BeanDescription();
    bd.setEjbName(beanName);
    ParamDescription[] pd = new ParamDescription[operations.size()];
    int i = 0;
    for (Iterator it = operations.keySet().iterator(); it.hasNext(); i++)
    {
      String oper = (String)it.next();
      ArrayList in = (ArrayList)operInput.get(oper);
      String[] p = new String[in.size()];
      for (int j = 0; j < p.length; j++)
        p[j] = ((String[])in.get(j))[2];
      pd[i] = new ParamDescription();
      pd[i].setMethod(oper);
      pd[i].setParam(p);
      pd[i].setReturnedName(returnType(oper));
    }
    bd.setParamDescription(pd);
    return bd;
  }

  /** the description as a class that builds it */
  String generateDescription()
  {
    BeanDescription bd = description();
    StringBuffer sb = new StringBuffer();
    header(sb);
    sb.append("import zenvizo.generator.ParamDescription;").append(nl).append(nl);
    sb.append("public class ").append(beanName).append("Description extends zenvizo.generator.BeanDescription").append(nl).append("{").append(nl);
    sb.append("  public ").append(beanName).append("Description()").append(nl).append("  {").append(nl);
    sb.append("    setEjbName(\"").append(beanName).append("\");").append(nl);
    sb.append("    ParamDescription[] pd = new ParamDescription[").append(bd.getParamDescription().length).append("];").append(nl);
    for (int i = 0; i < bd.getParamDescription().length; i++)
    {
      ParamDescription p = bd.getParamDescription()[i];
      sb.append("    pd[").append(i).append("] = new ParamDescription();").append(nl);
      sb.append("    pd[").append(i).append("].setMethod(\"").append(p.getMethod()).append("\");").append(nl);
      sb.append("    pd[").append(i).append("].setParam(new String[] {");
      for (int j = 0; j < p.getParam().length; j++)
        sb.append(j == 0 ? "\"" : ", \"").append(p.getParam()[j]).append("\"");
      sb.append("});").append(nl);
      sb.append("    pd[").append(i).append("].setReturnedName(\"").append(p.getReturnedName()).append("\");").append(nl);
    }
    sb.append("    setParamDescription(pd);").append(nl).append("  }").append(nl).append("}").append(nl);
    return sb.toString();
  }

  // ---------------------------------------------------------------- web

  /** the page of an operation: a form of its parameters, the output of the call */
  String generateJsp(String oper)
  {
    ArrayList in = (ArrayList)operInput.get(oper);
    ArrayList out = new ArrayList((ArrayList)operOutput.get(oper));
    if (sortDisplay)
    {
      Collections.sort(out, new java.util.Comparator() {
        public int compare(Object a, Object b) {
          return ((String[])a)[2].compareTo(((String[])b)[2]);
        }
      });
    }
    String type = returnType(oper);
    String pkg = packageName == null ? "" : packageName + ".";
    StringBuffer sb = new StringBuffer();
    sb.append("<%@ page import=\"javax.naming.*,javax.rmi.PortableRemoteObject\" %>").append(nl);
    sb.append("<html><head><title>").append(upperFirst(oper)).append("</title></head>").append(nl);
    sb.append("<body bgcolor=#4fb7c9><center>").append(nl);
    sb.append("<h2>").append(upperFirst(oper)).append("</h2>").append(nl);
    sb.append("<form method=post><table border width=50%>").append(nl);
    for (int i = 0; i < in.size(); i++)
    {
      String jn = ((String[])in.get(i))[2];
      sb.append("<tr><th>").append(jn).append("</th><td><input name=\"").append(jn).append("\" value=\"<%= request.getParameter(\"");
      sb.append(jn).append("\") == null ? \"\" : request.getParameter(\"").append(jn).append("\") %>\"></td></tr>").append(nl);
    }
    sb.append("<tr><td colspan=2 align=center><input type=submit name=\"_run\" value=\"").append(upperFirst(oper)).append("\"></td></tr>").append(nl);
    sb.append("</table></form>").append(nl);
    sb.append("<%").append(nl);
    sb.append("  if (request.getParameter(\"_run\") != null)").append(nl).append("  {").append(nl);
    sb.append("    Object o = new InitialContext().lookup(\"java:comp/env/").append(beanName).append("\");").append(nl);
    sb.append("    ").append(pkg).append(beanName).append(" bean = ((").append(pkg).append(beanName).append("Home) PortableRemoteObject.narrow(o, ");
    sb.append(pkg).append(beanName).append("Home.class)).create();").append(nl);
    StringBuffer call = new StringBuffer("bean.").append(oper).append("(");
    for (int i = 0; i < in.size(); i++)
      call.append(i == 0 ? "" : ", ").append("request.getParameter(\"").append(((String[])in.get(i))[2]).append("\")");
    call.append(")");
    if ("void".equals(type))
      sb.append("    ").append(call).append(";").append(nl);
    else
    {
      String t = type.startsWith("String") ? type : pkg + type;
      sb.append("    ").append(t).append(" res = ").append(call).append(";").append(nl);
    }
    sb.append("    bean.remove();").append(nl);
    sb.append("%>").append(nl).append("<table border width=50%>").append(nl);
    for (int i = 0; i < out.size(); i++)
    {
      String[] f = (String[])out.get(i);
      String value = out.size() == 1 ? "res" : "res.get" + upperFirst(f[2]) + "()";
      if (((HashMap)mapArray.get(oper)).containsKey(f[2]))
        value = "java.util.Arrays.toString(" + value + ")";
      String label = displaySqName ? f[0] + "." + f[2] : f[2];
      sb.append("<% if (").append(value).append(" != null");
      if (!displayEmptyFields)
        sb.append(" && String.valueOf(").append(value).append(").trim().length() > 0");
      sb.append(") { %><tr><th>").append(label).append("</th><td><pre><%= ").append(value).append(" %></pre></td></tr><% } %>").append(nl);
    }
    sb.append("</table>").append(nl).append("<% } %>").append(nl);
    sb.append("<table width=50%><tr><td><a href=index.jsp>Back</a></td></tr></table>").append(nl);
    sb.append("</center></body></html>").append(nl);
    return sb.toString();
  }

  /** the page of the prints of the terminal gateway, kept by its print bean */
  String generateListPrintJsp(String cf)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<%@ page import=\"javax.naming.*,javax.rmi.PortableRemoteObject\" %>").append(nl);
    sb.append("<html><head><title>Prints of ").append(cf).append("</title></head>").append(nl);
    sb.append("<body><center><h2>Prints of ").append(cf).append("</h2><pre>").append(nl);
    sb.append("<%").append(nl);
    sb.append("  Object o = new InitialContext().lookup(\"java:comp/env/PrintBean_").append(cf).append("\");").append(nl);
    sb.append("  zenvizo.web2host.Print prints = ((zenvizo.web2host.PrintHome) PortableRemoteObject.narrow(o, zenvizo.web2host.PrintHome.class)).create();").append(nl);
    sb.append("  String[] l = prints.list(request.getParameter(\"token\"), request.getParameter(\"user\"), request.getParameter(\"device\"));").append(nl);
    sb.append("  for (int i = 0; l != null && i < l.length; i++)").append(nl);
    sb.append("    out.println(l[i]);").append(nl);
    sb.append("  prints.remove();").append(nl);
    sb.append("%>").append(nl).append("</pre></center></body></html>").append(nl);
    return sb.toString();
  }

  // ---------------------------------------------------------------- names

  static String upperFirst(String s)
  {
    if (s == null || s.length() == 0)
      return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  static String lowerFirst(String s)
  {
    if (s == null || s.length() == 0)
      return s;
    return Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Replaces each character that a Java identifier (or package name) cannot
   * hold by "_", and prepends "_" to a name that cannot start one.
   */
  static String validJavaIdentifier(String s)
  {
    StringBuffer sb = new StringBuffer();
    StringTokenizer st = new StringTokenizer(s, ".", true);
    while (st.hasMoreTokens())
    {
      String t = st.nextToken();
      if (t.equals("."))
      {
        sb.append(t);
        continue;
      }
      for (int i = 0; i < t.length(); i++)
        sb.append(Character.isJavaIdentifierPart(t.charAt(i)) ? t.charAt(i) : '_');
      if (t.length() == 0 || !Character.isJavaIdentifierStart(t.charAt(0)))
        sb.insert(sb.length() - t.length(), '_');
    }
    return sb.toString();
  }
}

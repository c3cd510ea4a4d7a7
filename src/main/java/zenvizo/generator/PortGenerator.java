package zenvizo.generator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.StringParser;

public class PortGenerator  extends XmlGenerator
{
  private String earName;

  public static void main(String[] args) throws Exception
  {

    DeployDescriptor.setXCatalog(null);
    if( args.length == 0) { usage(); return; }
    System.err.println("args.length:<" + args.length + ">");
    System.err.println("args[args.length-1]:<" + args[args.length-1] + ">");
    PortGenerator generate=new PortGenerator(new File(args[args.length-1]),null);
    for(int i= 0;i<args.length-1;i++)
    {
      if( args[i].equals("-b") && i < args.length-2)
      {
        generate.setBeanName(args[++i]);
      }
      else if(args[i].equals("-c") && i < args.length-2)
      {
        generate.setConnectionFactoryName(args[++i]);
      }
      else if(args[i].equals("-cn") && i < args.length-2)
      {
        generate.setOutputClassName(args[++i]);
      }
      else if(args[i].equals("-m") && i < args.length-2)
      {
        generate.setMethodName(args[++i]);
      }
      else if(args[i].equals("-p") && i < args.length-2)
      {
        generate.setPackageName(args[++i]);
      }
      else if(args[i].equals("-j") && i < args.length-2)
      {
        generate.setJndiName(args[++i]);
      }
      else if(args[i].equals("-o") && i < args.length-2)
      {
        generate.setOperation(args[++i]);
      }
      else if(args[i].equals("-to") && i < args.length-2)
      {
        generate.setExecutionTimeOut(Integer.parseInt(args[++i]));
      }
      else if(args[i].equals("-t") && i < args.length-2)
      {
        generate.setGenerate(Integer.parseInt(args[++i]));
      }
      else if(args[i].equals("-f"))
      {
        generate.setFullName(true);
      }
      else if( args[i].equals("-d"))
      {
          generate.setDebug( true);
      }
      else if( args[i].equals("-nsq"))
      {
          generate.setDisplaySqName(false);
      }
      else if( args[i].equals("-O"))
        i++;
      else
      {
        System.err.println(":<" + args[i] + ">");
        usage();
        return;
      }
    } // boucle sur les args

    try
    {
        // Build the class path from the class loaders' URLs
        StringBuffer classPathBuilder = new StringBuffer();
        URLClassLoader cl = (URLClassLoader) Thread.currentThread().getContextClassLoader();
        
        if( cl.getParent() instanceof URLClassLoader)
        {
            URLClassLoader ucl = (URLClassLoader) cl.getParent();
            URL [] urls = ucl.getURLs();
            
            for( int i=0; i < urls.length; i++)
            {
                if( i > 0)
                    classPathBuilder.append( File.pathSeparator);
                classPathBuilder.append( urls[i].toString().substring(5));
            }
        }
        
        URL [] urls = cl.getURLs();
        
        for( int i=0; i < urls.length; i++)
        {
            classPathBuilder.append( File.pathSeparator);
            classPathBuilder.append( urls[i].toString().substring(5));
        }
        
        generate.process( classPathBuilder.toString() );
    }
    catch( IllegalArgumentException e)
    {
        if( e.getMessage().indexOf("duplicate field") > 0)
        {
            System.err.println( e.getMessage());
            System.err.println("Try with -f option");

        }
        else
            e.printStackTrace();
    }
  }

  static void usage()
  {
    System.err.println("usage: PortGenerator [OPTION] rar_file");
    System.err.println("where options are :");
    System.err.println("  -c <connectionFactoryName>");
    System.err.println("  -j <jndiName>");
    System.err.println("  -b <beanName>");
    System.err.println("  -o <operation[,operation]>");
    System.err.println("  -p <packageName>");
    System.err.println("  -to <Execution TimeOut>");
    System.err.println();
    System.err.println("  -cn <output ClassName> (if no operation)");
    System.err.println("  -m <methodName> (if no operation)");
    System.err.println("  -f (fullName)");
    System.err.println("  -nsq (Do not Display SQ Name)");
    System.err.println("  -d (debug)");
  }

  public PortGenerator( File rarFile, File earFile) throws IOException
  {
    super( rarFile, earFile);
    generate = GENERATE_PORT;
  }

  /**
   * Set the package name for the generated classes
   * @param pkg Package name
   * @exception java.lang.IllegalArgumentException Invalid package name
   */
  public void setPackageName(String pkg)
  { String pck = validJavaIdentifier(pkg);
    if( !pck.equals(pkg)) throw new IllegalArgumentException(pkg + ": invalid package name");
    packageName = pkg;
  }

  public String getPackageName()
  { return packageName;
  }

  /**
   * Set the connection factory name
   * @param name Name of the connection factory as defined in the .rar file
   */
  public void setConnectionFactoryName(String name)
  { cfName = name;
  }

  /**
   * Set the name of the Bean to generate
   * @param name Name of the bean
   */
  public void setBeanName(String name)
  { beanName = name;
  }

  /**
   * Set the method name (used if no operation)
   * @param method Method name
   */
  public void setMethodName( String method)
  {
    methodName = method;
  }

  /**
   * Set the Message class name
   * @param name Name of the output class
   */
  public void setOutputClassName(String name)
  { outputClassName = name;
  }

  public String getOutputClassName( )
  { return outputClassName;
  }
  /**
   * Set what should be generated
   * @param value What should be generated
   */
  public void setGenerate(int value)
  { generate = value;
  }

  public void setExecutionTimeOut(int timeOut)
  {
    executionTimeOut = timeOut;
  }

  /**
   * Set the name of the resources to use for the application generation
   * @param name Name of the resource reference
   * (default is eis/<connectionfactoryname>)
   * <br/> example: eis/Myresource
   */
  public void setResRefName(String name)
  { resRefName = name;
  }

  /**
   * Set the JNDI name to use for specified connection factory name
   * @param name JNDI name
   */
  public void setJndiName(String name)
  { jndiName = name;
  }

  /**
   * Set whether or not to use full names
   * @param value If true, full names are used
   */
  public void setFullName(boolean value)
  { fullName = value;
  }

  /**
   * Set whether or not to sort the record display
   * @param value If true, record display is sorted
   * If false, record display follows the order of the record fields.
   */
  public void setSortDisplay(boolean value)
  { sortDisplay = value;
  }

  /**
   * Set whether or not to display empty field
   * @param value If true, display empty field
   * If false, does not display empty field.
   */
  public void setDisplayEmptyFields(boolean value)
  { displayEmptyFields = value;
  }

  /**
   * Set whether or not to display one field sequence (array) name
   * @param value If true, display the sequence name
   * If false, does not display the sequence name.
   */
  public void setDisplaySqName(boolean value)
  { displaySqName = value;
  }

  /**
   * Set whether or not to put some debug messages
   * @param value If true, will so some debug
   * If false, will not do debug.
   */
  public void setDebug(boolean value)
  {
    debug = value;
  }

  /**
   * Set the directory where to place the generated bean
   * in the application server. Default is the connection factory name
   * with a lower case first letter
   * @param dir Directory name
   */
  public void setBeanDir( String dir)
  {
    beanDir = dir;
  }

  /**
   * Set the list of operations separated by comma like: Operation1, Operation2
   * @param operation List of operation
   */
  public void setOperation(String operation)
  {
    StringParser st= new StringParser(operation,",");
    ArrayList list= new ArrayList();
    while(st.hasMoreTokens())
    {
      list.add(st.nextToken());
    }
    requiredOperations=(String[])list.toArray(new String[list.size()]);
  }

  /**
   * Set the output directory for the jar
   * @param dir Output directory for the jar
   */
  public void setOutputDirectory(String dir)
  {
      outputDirectory = dir;
      if( !outputDirectory.endsWith( File.separator))
        outputDirectory += File.separator;

      File outDir = new File( outputDirectory);
      outDir.mkdirs();
  }

  public boolean process( )
      throws IOException
  {
      return process(null);
  }

  /**
   * Process the rar file to get the list of operations and the records defined
   * @param classPath Java classpath to set
   * @exception java.io.IOException Issue with the input/output
     @return Return false if error in the compilation
   */
  public boolean process( String classPath)
      throws IOException
  {
    // The resource reference name is derived from the connection factory name
    resRefName = "eis/" + cfName;
    load();
    enable();
    if( debug) System.err.println("generateBean...");
    generateBean();
    if( debug) System.err.println("compileClass...");
    if( !compileClass(classPath, true))
        return false;
    // Extract the rar content
    JarUtility.ExplodeJar( srcRar, tmpDirectory, false);
    String metaPath = tmpDirectory + "META-INF" ;
    File meta = new File(metaPath.replace( '/', File.separatorChar));


    // Remove some unnecessary descriptors
    File file = new File(meta,"oc4j-ra.xml");
    if( file.exists()) file.delete();
    file = new File(meta,"weblogic-ra.xml");
    if( file.exists()) file.delete();

    file = new File( meta, "wasjbinst.jacl");
    if( file.exists()) file.delete();

    // Need to set the right display name
    file = new File( meta, "ra.xml");
    byte [] buffer = FileContent.getContent( file);

    Connector conn = (Connector) xj.convert(buffer,new Connector());
    conn.setDisplayName( upperFirst(cfName));

    String xml = FileUtility.ToStdXml(conn);
    saveXml( xml, "ra.xml", false);

    // Create the jar with new descriptors
    makeJar( jarName);

    // Clean up
    FileUtility.RemoveDirectory(tmpDirectory, true);
    FileUtility.RemoveDirectory(archDirectory, true);
    return true;
  }

  public String getEarName()
  { return earName;
  }

  public String getJarName()
  { return jarName;
  }

  void enable()
  { if( debug) System.err.println("enable...");
    setInOut();
    if( appName == null)
    { if( beanName == null)
        appName = "App" + upperFirst(cfName);
      else
        appName = "App" + upperFirst(beanName);
    }

    if( beanName == null)
    {  beanName = upperFirst(cfName);
       if( beanDir == null)
         beanDir = lowerFirst(cfName);

       if( packageName == null)
         setPackageName(validJavaIdentifier(lowerFirst(cfName)));
    }
    if( jndiName == null)
    {  jndiName = cfName;
    }

    if( packageName == null)
      setPackageName(validJavaIdentifier(lowerFirst(beanName)));

    if( beanDir == null)
      beanDir = lowerFirst(cfName);

    jarName = upperFirst(cfName) + ".rar";
  }

  void generateBean()
  { Iterator it = operations.keySet().iterator();
    while( it.hasNext())
    { String oper = (String) it.next();
      ArrayList out=(ArrayList)operOutput.get(oper);
      HashMap mapping = (HashMap) mapArray.get(oper);
      if( out.size() > 1)
      {
          String className;
          
          if( !hasOperations)
            className = outputClassName;
          else
            className = upperFirst(oper) + "Record";
            
        String code = generateOutputClass(className, out, mapping);
        saveCode(code,className);
      }
    }
    String code = generateJavaPort();
    saveCode(code,beanName + "Port");
  }

  void makeJar( String jar)
      throws IOException
  {
     String jarPath = makeArchive(tmpDirectory, jar);

     if( jarPath != null && outputDirectory != null)
     {
       File srcFile = new File( jarPath);
       File outputDir = new File( outputDirectory);

       boolean doMove = true;

       if( outputDir.exists() == false)
          doMove = outputDir.mkdirs();
       else if( outputDir.isFile())
          doMove = false;
       else if( srcFile.getParentFile() != null &&
                srcFile.getParentFile().getAbsoluteFile().equals(outputDir.getAbsoluteFile()))
          doMove = false;
       
       if( doMove)
       {
           try
           {
               FileUtility.CopyFile( srcFile, outputDir, true);
               FileUtility.DeleteFile( srcFile, false);
           } catch (Exception x) { }
           // no need to raise it up
           
       }
     }
     clearDirectory(tmpDirectory);
  }

  String makeArchive( String srcDir, String name)
      throws IOException
  { ArrayList files = FileUtility.listFiles(srcDir);
    return JarUtility.CreateJar(name, files, srcDir);
  }
}

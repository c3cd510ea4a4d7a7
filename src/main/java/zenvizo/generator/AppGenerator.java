/*
 * Builds an enterprise archive from a resource adapter archive, either from the command line
 * through main or through the setters followed by process. main reads the options, builds the
 * generator for the rar and output file, applies the options through setters and then calls
 * process. process runs load and then enable to fill default names. It then stages generated
 * sources, classes and web content in tmpDirectory, packs each into a jar or war under
 * archDirectory and clears the staging area. Last, it writes the META-INF descriptors and packs
 * archDirectory into the EAR. Which branches run depends on the GENERATE_APP and GENERATE_W2H bits
 * of generate, so all settings must be made before process is called.
 */
package zenvizo.generator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.tools.ExplodeEar;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.StringParser;

public class AppGenerator extends XmlGenerator {

   /**
    * Holds the path returned by makeArchive in makeEar; main prints its own path built from
    * outputDirectory and appName instead.
    */
   private String earName;

   public static void main(String args[]) throws Exception {

      DeployDescriptor.setXCatalog(null);

      // With no arguments only usage is printed; otherwise the last argument is always taken as
      // the rar file and is never parsed as an option.
      if (args.length == 0) {
        usage();
        return;
      }

      // Default output name, e.g. "conn.rar" becomes "Appconn.ear" and "conn" becomes
      // "Appconn.ear".
      String name = "App" + args[(args.length -1)];
      if (name.endsWith(".rar")) {
          name = name.substring(0, name.length() -4) + ".ear";
      } else {
          name += ".ear";
      }
      // pre-scan for the generation type and an explicit output name
      boolean setName = false;
      int type = 0;
      // This pre-scan runs before construction because the output File is a constructor argument.
      // The bound i < length-2 keeps an option's value from being the rar file. The break at -O
      // means a -t placed after -O is not seen here, though the second pass still applies it.
      for (int i=0; i<(args.length -1) ; i++) {
          if (args[i].equals("-t") && i<(args.length -2)) {
              type = Integer.parseInt(args[++i]);
          }
          if (args[i].equals("-O") && i<(args.length -2)) {
              name = args[++i];
              setName = true;
              break;
          }
      }
      // Without -O, type 2 changes the default name, e.g. "conn.rar" becomes "AppconnW2H.ear".
      if (type == 2 && !setName) {
          name = "App" + args[(args.length -1)];
          if (name.endsWith(".rar")) {
              name = name.substring(0, name.length() -4);
          }
          name += "W2H.ear";
      }
      AppGenerator ag = new AppGenerator(new File(args[args.length-1]), new File(name));

      boolean explode = false;
      // The second pass applies every option to the generator. A value-taking option placed just
      // before the rar fails its bound check and falls through to usage, and so does any unknown
      // flag. -O and its value are skipped here because the pre-scan already used them.
      for (int i=0; i<(args.length -1) ; i++) {
          if (args[i].equals("-b") && i<(args.length -2)) {
              ag.setBeanName(args[++i]);
          } else if (args[i].equals("-c") && i<(args.length -2)) {
              ag.setConnectionFactoryName(args[++i]);
          } else if (args[i].equals("-cn") && i<(args.length -2)) {
              ag.setOutputClassName(args[++i]);
          } else if (args[i].equals("-m") && i<(args.length -2)) {
              ag.setMethodName(args[++i]);
          } else if (args[i].equals("-p") && i<(args.length -2)) {
              ag.setPackageName(args[++i]);
          } else if (args[i].equals("-a") && i<(args.length -2)) {
              ag.setAppName(args[++i]);
          } else if (args[i].equals("-j") && i<(args.length -2)) {
              ag.setJndiName(args[++i]);
          } else if (args[i].equals("-o") && i<(args.length -2)) {
              ag.setOperation(args[++i]);
          } else if (args[i].equals("-to") && i<(args.length -2)) {
              ag.setExecutionTimeOut(Integer.parseInt(args[++i]));
          } else if (args[i].equals("-t") && i<(args.length -2)) {
              ag.setGenerate(Integer.parseInt(args[++i]));
          } else if (args[i].equals("-f")) {
              ag.setFullName(true);
          } else if (args[i].equals("-d")) {
              ag.setDebug(true);
          } else if (args[i].equals("-e")) {
              explode = true;
          } else if (args[i].equals("-nsq")) {
              ag.setDisplaySqName(false);
          } else if (!args[i].equals("-O")) {
              usage();
              return;
          } else {
        	  i++;
          }
      }

      // Only IllegalArgumentException is handled here; IOException and any other exception
      // propagate out of main.
      try {
         ag.process();
         String earName = ag.outputDirectory + ag.appName + ".ear";
         System.out.println("Application " + ag.appName + " generated in " + earName);
         // Bit tests, so generate value 3 reports both the APP and the W2H contents.
         if ((ag.generate & GENERATE_APP) == GENERATE_APP) {
            System.out.println("\tBean    : " + ag.beanName);
            System.out.println("\tJndi    : " + ag.jndiName);
            System.out.println("\tPackage : " + ag.packageName);
         }
         System.out.println("Content of " + earName + " : ");
         System.out.println("\tRAR : " + ag.rarName);
         if ((ag.generate & GENERATE_APP) == GENERATE_APP) {
            System.out.println("\tJAR : " + ag.beanDir + ".jar");
            System.out.println("\tWAR : " + ag.warDir + ".war");
         }
         if ((ag.generate & GENERATE_W2H) == GENERATE_W2H) {
            System.out.println("\tJAR : w2hbean.jar");
            System.out.println("\tWAR : web.war");
         }
         // Exploding happens from main after the EAR is written, using the local -e flag rather
         // than the explodeEar field read in makeEar.
         if (explode) {
            String dirName = ag.outputDirectory + ag.appName;
            ExplodeEar.process(earName, dirName);
            System.out.println("EAR exploded in " + dirName + " directory");
         }
      } catch (IllegalArgumentException e) {
    	  // A message containing "duplicate field" after its first character gets a hint to retry
    	  // with -f; any other message gets a stack trace.
    	  if (e.getMessage().indexOf("duplicate field") > 0) {
    		  System.err.println(e.getMessage());
    		  System.err.println("Try with -f option");
    	  } else {
              e.printStackTrace();
    	  }
      }
   }

   static void usage() {
      System.err.println("usage: AppGenerator [OPTION] rar_file");
      System.err.println("where options are :");
      System.err.println("  -c <connectionFactoryName>");
      System.err.println("  -a <applicationName>");
      System.err.println("  -t <type> (1=APP 2=W2H)");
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
      System.err.println("  -e (explode ear)");
      System.err.println("  -d (debug)");
   }

   /**
    * All file setup is inherited; the setters below only fill fields declared in XmlGenerator.
    */
   public AppGenerator(File rarFile, File earFile) throws IOException {
      super(rarFile, earFile);
   }

   /**
    * Rejects any name that validJavaIdentifier would alter, so an accepted package name is stored
    * unchanged.
    */
   public void setPackageName(String pkg) {
      String s = validJavaIdentifier(pkg);
      if (!s.equals(pkg)) {
         throw new IllegalArgumentException(pkg +": invalid package name");
      }
      packageName = pkg;
   }

   public void setConnectionFactoryName(String b) {
      cfName = b;
   }

   public void setBeanName(String b) {
      beanName = b;
   }

   public void setMethodName(String m) {
      methodName = m;
   }

   public void setOutputClassName(String c) {
      outputClassName = c;
   }

   public void setGenerate(int i) {
      generate = i;
   }

   public void setExecutionTimeOut(int i) {
      executionTimeOut = i;
   }

   public void setResRefName(String c) {
      resRefName = c;
   }

   public void setAppName(String c) {
      appName = c;
   }

   public void setJndiName(String c) {
      jndiName = c;
   }

   public void setFullName(boolean b) {
      fullName = b;
   }

   public void setSortDisplay(boolean b) {
      sortDisplay = b;
   }

   public void setDisplayEmptyFields(boolean b) {
      displayEmptyFields = b;
   }

   public void setDisplaySqName(boolean b) {
      displaySqName = b;
   }

   public void setDebug(boolean b) {
      debug = b;
   }

   public void setBeanDir(String s) {
      beanDir = s;
   }

   public void setWarDir(String s) {
      warDir = s;
   }

   /**
    * Splits on commas, e.g. "read,write" gives {"read", "write"}, and replaces any earlier list.
    */
   public void setOperation(String s) {
      StringParser sp = new StringParser(s, ",");
      ArrayList l = new ArrayList();
      while (sp.hasMoreTokens()) {
         l.add(sp.nextToken());
      }
      requiredOperations = (String[]) l.toArray(new String[l.size()]);
   }

   /**
    * Appends a separator when missing so that later concatenations such as outputDirectory +
    * appName + ".ear" form a path. mkdirs creates parents, and its result is not checked.
    */
   public void setOutputDirectory(String d) {
      outputDirectory = d;
      if (!outputDirectory.endsWith(File.separator)) outputDirectory += File.separator;
      File tmp = new File(outputDirectory);
      tmp.mkdirs();
   }

   public boolean process() throws IOException {
      return process(null);
   }

   /**
    * Returns false only when compilation fails. In that case the method returns at once, so no
    * archive is written and the directory cleanup and rar restore at the end are skipped.
    */
   public boolean process(String classPath) throws IOException {

      load();
      // enable must run after load so that its defaults fill only names still null, and before any
      // generation that reads beanName, jarName or warName.
      enable();

      if ((generate & GENERATE_APP) == GENERATE_APP) {
         if (debug) System.err.println("generateBean...");
         generateBean();
         if (debug) System.err.println("compileClass...");
         if (!compileClass(classPath)) return false;
         if (debug) System.err.println("generate Javadoc...");
         generateJavadoc();
         if (debug) System.err.println("generateStub...");
         generateStub(classPath);
         // Connector classes are staged beside the compiled bean classes so that they go into the
         // same jar.
         copyClasses("connector-classes.lst", tmpDirectory);

         // makeJar must come before makeWar, which extracts the .class entries of this jar into
         // the war's WEB-INF/classes.
         makeJar(jarName);

         if (debug) System.err.println("generateWeb...");
         generateAppWeb();
         makeWar();
      }

      if ((generate & GENERATE_W2H) == GENERATE_W2H) {
         if (debug) System.err.println("generateWeb2Host...");
         saveXml(generateW2hEjbJar(), "ejb-jar.xml", true);
         // Falls back to "eis/connector" when no rtConnector is present; the same fallback is used
         // in generateBean.
         String eisJndiName = "eis/connector";
         if (rtConnector != null) {
            eisJndiName = rtConnector.getJndiName();
         }
         // The W2H bean names are built from cfName, e.g. cfName "conn" gives "TGWBean_conn" and
         // "PrintBean_conn".
         saveXml(ExternalGenerator.generWeblogicEjbJarXml("TGWBean_" + cfName, eisJndiName, "PrintBean_" + cfName),
                      "weblogic-ejb-jar.xml", false);
         saveXml(ExternalGenerator.generOrionEjbJarXml("TGWBean_" + cfName, eisJndiName, "PrintBean_" + cfName),
                      "orion-ejb-jar.xml", false);
         copyClasses("w2hbean-classes.lst", tmpDirectory);
         copyClasses("connector-classes.lst", tmpDirectory);

         makeJar(archDirectory + "w2hbean.jar");

         // tmpDirectory was cleared by makeJar, so the war staging starts empty apart from these
         // classes.
         copyClasses("w2hwar-classes.lst", tmpDirectory+"WEB-INF"+File.separator+"classes"+File.separator);
         generateW2hWeb();
         makeArchive(tmpDirectory, archDirectory + "web.war");
         clearDirectory(tmpDirectory);

      }
      if (debug) System.err.println("makeApplication...");
      // makeApplication writes its descriptors into archDirectory next to the jars and wars built
      // above, and makeEar then packs that whole directory.
      makeApplication();
      makeEar();

      // Removes both working directories, then copies srcRar + ".save" back over srcRar and
      // deletes the ".save" file.
      FileUtility.RemoveDirectory(tmpDirectory, true);
      FileUtility.RemoveDirectory(archDirectory, true);
      FileUtility.CopyFile(srcRar + ".save", srcRar);
      FileUtility.DeleteFile(srcRar + ".save");

      return true;
   }

   public String getEarName() {
      return earName;
   }

   /**
    * Fills defaults in order. appName comes from the explicit value, else from beanName, else from
    * cfName. When beanName is null, the bean, directory and package names all come from cfName,
    * which makes the later beanName-based defaults no-ops. jarName and warName are always placed
    * under archDirectory so they become entries of the EAR. For example, beanName "Acct" with
    * nothing else set gives "AcctEjb.jar" and "AcctJsp.war".
    */
   void enable() {
      if (debug) System.err.println("enable...");
      if ((generate & GENERATE_APP) == GENERATE_APP) {
         setInOut();
      }
      // Runs before beanName is defaulted, so an unset bean name makes appName use cfName.
      if (appName == null) {
			if (beanName == null) {
				appName = "App" + upperFirst(cfName);
			} else {
				appName = "App" + upperFirst(beanName);
			}
      }
      if (beanName == null) {
         beanName = upperFirst(cfName) + "Bean";
         if (beanDir == null) beanDir = upperFirst(cfName) + "Ejb";
         if (warDir == null) warDir = upperFirst(cfName) + "Jsp";
         if (packageName == null) setPackageName(validJavaIdentifier(lowerFirst(cfName)));
      }
      if (jndiName == null) {
         jndiName = cfName;
      }
      // Reached with packageName still null only when beanName was given, so the package is
      // derived from the bean name.
      if (packageName == null) setPackageName(validJavaIdentifier(lowerFirst(beanName)));
      if (beanDir == null) beanDir = beanName+"Ejb";
      jarName = archDirectory + beanDir +".jar";

      if (warDir == null) warDir = beanName+"Jsp";
      warName = archDirectory + warDir +".war";
   }

   /**
    * Walks every key of operations and expects operOutput and mapArray to hold an entry for each
    * key. A separate output class is generated only when an operation has more than one output. It
    * is named outputClassName when hasOperations is false, else upperFirst(oper) + "Record". Then
    * it writes the remote, description, home, EJB and client sources and the three EJB
    * descriptors.
    */
   void generateBean() {

      String oper;
      String className;
      Iterator it;
      ArrayList out;
      HashMap ma;

      it = operations.keySet().iterator();
      while(it.hasNext()) {
         oper = (String)it.next();

         out = (ArrayList)operOutput.get(oper);
         ma  = (HashMap)mapArray.get(oper);
         if (out.size() > 1) {
            if (!hasOperations) {
               className = outputClassName;
            } else {
               className = upperFirst(oper) +"Record";
            }
            saveCode(generateOutputClass(className, out, ma), className);
         }
      }

      // All bean artifacts take beanName as prefix, e.g. "Acct" gives AcctHome, AcctEJB and
      // AcctClient; the description is also saved serialized as AcctDescription.ser.
      saveCode(generateRemote(), beanName);
      saveCode(generateDescription(), beanName +"Description");
      saveDescription(beanName +"Description.ser");
      saveCode(generateHome(), beanName +"Home");
      saveCode(generateEJB(), beanName +"EJB");
      saveCode(generateClient(), beanName +"Client");

      saveXml(generateAppEjbJar(), "ejb-jar.xml", true);
      String eisJndiName = "eis/connector";
      if (rtConnector != null) {
         eisJndiName = rtConnector.getJndiName();
      }
      saveXml(ExternalGenerator.generWeblogicEjbJarXml(beanName, eisJndiName, null), "weblogic-ejb-jar.xml", false);
      saveXml(ExternalGenerator.generOrionEjbJarXml(beanName, eisJndiName, null), "orion-ejb-jar.xml", false);
   }

   /**
    * Writes one JSP per operation named after it, or index.jsp when hasOperations is false. When
    * there are named operations, a separate index.jsp is generated. The WEB-INF descriptors are
    * then written into the staging directory.
    */
   void generateAppWeb() throws IOException {

      String dir = tmpDirectory;
      if (!dir.endsWith(File.separator)) dir += File.separator;

      String content;
      String fileName;
      FileWriter fw;
      String oper;
      Iterator it = operations.keySet().iterator();

      while(it.hasNext()) {
         oper = (String)it.next();

         content = generateJsp(oper);

         if (!hasOperations) {
            fileName = dir +"index.jsp";
         } else {
            fileName = dir + oper +".jsp";
         }

         fw = new FileWriter(fileName);
         fw.write(content);
         fw.close();
      }
      if (hasOperations) {
         content = generateIndex();
         fileName = dir +"index.jsp";
         fw = new FileWriter(fileName);
         fw.write(content);
         fw.close();
      }

      // WEB-INF is created first because FileWriter does not create missing parent directories.
      File webInf = new File(dir + "WEB-INF");
      webInf.mkdirs();

      content = generateWebXml();
      fileName = dir + "WEB-INF"+ File.separator +"web.xml";
      fw = new FileWriter(fileName);
      fw.write(content);
      fw.close();

      content = ExternalGenerator.generWeblogicXml(appName);
      fileName = dir + "WEB-INF"+ File.separator +"weblogic.xml";
      fw = new FileWriter(fileName);
      fw.write(content);
      fw.close();

      content = ExternalGenerator.generOrionWebXml(beanName);
      fileName = dir + "WEB-INF"+ File.separator +"orion-web.xml";
      fw = new FileWriter(fileName);
      fw.write(content);
      fw.close();
   }

   void generateW2hWeb() throws IOException {

      String dir = tmpDirectory;

      byte[] buff = FileContent.getResourceContent("zenvizo/generator", "hwt.lst", null);
      String s;
      String d;
      String n;

      // When the list resource is absent, the resource copy and the chmod step are skipped, but
      // the generated descriptors below are still written.
      if (buff != null) {
         StringParser sp = new StringParser(new String(buff), "\n");

         while (sp.hasMoreTokens()) {
            s = sp.nextToken();
            int idx = s.lastIndexOf("/");
            if (idx > 0) {
               d = s.substring(0, idx);
               n = s.substring(idx+1);
            } else {
               d = "";
               n = s;
            }
            buff = FileContent.getResourceContent("zenvizo/resources/web2host/"+ d, n, null);
            if ("jwt/index.jsp".equals(s)) {
               String index = new String(buff);
               index = index.replaceAll("@CONTEXT_ROOT@", appName);
               buff = index.getBytes();
            }

            // A failure to save one file is printed and the remaining entries are still copied.
            try {
               save(buff, n, dir+"/"+ d);
            } catch (IOException ioe) {
               ioe.printStackTrace();
            }
         }

         // make the files in the "WEB-INF/cgi" directory executable, except hwt.conf
         String os = System.getProperty("os.name").toUpperCase();
         // On systems other than Windows, chmod 755 is run on every entry of WEB-INF/cgi except
         // hwt.conf. waitFor makes each chmod finish before the next starts, and any failure is
         // printed rather than rethrown.
         if (!os.startsWith("WINDOWS")) {
            try {
               String cgi = dir+"/WEB-INF/cgi";
               cgi = cgi.replace('/', File.separatorChar);
               File fd = new File(cgi);
               String[] bin = fd.list();
               for (int i=0; bin != null && i < bin.length; ++i) {
                  if (!"hwt.conf".equals(bin[i])) {
                     String[] argv = new String[3];
                     argv[0] = "chmod";
                     argv[1] = "755";
                     argv[2] = cgi + File.separator + bin[i];
                     Process p = Runtime.getRuntime().exec(argv);
                     p.waitFor();
                  }
               }
            } catch (Throwable t) {
               t.printStackTrace();
            }
         }
      }

      String s1 = generateW2hWebXml();
      save(s1, "web.xml", dir+"/WEB-INF");
      s1 = ExternalGenerator.generWeblogicXml(appName);
      save(s1, "weblogic.xml", dir+"/WEB-INF");
      s1 = ExternalGenerator.generOrionWebXml("TGWBean_" + cfName);
      save(s1, "orion-web.xml", dir+"/WEB-INF");
      s1 = generateListPrintJsp(cfName);
      save(s1, "listPrint.jsp", dir+"/hwt");
      s1 = generateHwtConf();
      save(s1, "hwt.conf", dir+"/WEB-INF/cgi");
   }

   /**
    * Packs tmpDirectory/src into sources.zip inside tmpDirectory, then empties src.
    */
   void makeSourceZip() throws IOException {
      makeArchive(tmpDirectory+"/src", tmpDirectory+"/sources.zip");
      clearDirectory(tmpDirectory+"/src");
   }

   /**
    * Clearing after archiving leaves tmpDirectory empty for the next staging step.
    */
   void makeJar(String jar) throws IOException {
      makeArchive(tmpDirectory, jar);
      clearDirectory(tmpDirectory);
   }

   /**
    * Stages ObjectHandle.class and WebsvcEjb.class, read from zenvizo-server.jar under the
    * zenvizo.home system property's lib directory. A failure in either copy is printed and the war
    * is still built. The .class entries of the bean jar at jarName are then extracted into
    * WEB-INF/classes.
    */
   void makeWar() throws IOException {
      String classes = tmpDirectory+"WEB-INF"+ File.separator +"classes" + File.separator;
      File c = new File(classes);
      c.mkdirs();

      try {
         String jbsrv = System.getProperty("zenvizo.home") + File.separator + "lib" + File.separator + "zenvizo-server.jar";
         byte[] oh = JarUtility.getContent(jbsrv, "zenvizo/server/ObjectHandle.class");
         save(oh, "ObjectHandle.class",  tmpDirectory + "WEB-INF/classes/zenvizo/server/");
      } catch (Exception eee) {
         eee.printStackTrace();
      }

      try {
         String jbsrv = System.getProperty("zenvizo.home") + File.separator + "lib" + File.separator + "zenvizo-server.jar";
         byte[] oh = JarUtility.getContent(jbsrv, "zenvizo/server/WebsvcEjb.class");
         save(oh, "WebsvcEjb.class",  tmpDirectory + "WEB-INF/classes/zenvizo/server/");
      } catch (Exception eee) {
         eee.printStackTrace();
      }

      JarUtility.ExplodeJar(jarName, classes, false, ".class");

      makeArchive(tmpDirectory, warName);
      clearDirectory(tmpDirectory);
   }

   /**
    * Copies srcRar to rarPath and writes the five META-INF descriptors under archDirectory.
    */
   void makeApplication() throws IOException {

      FileUtility.CopyFile(srcRar, rarPath);

      String content;
      String fileName;
      FileWriter fw;

      String meta = archDirectory + "META-INF"+ File.separator;
      File f = new File(meta);
      f.mkdirs();

      content = generateApplicationXml();
      fileName = meta + "application.xml";
      fw = new FileWriter(fileName);
      fw.write(content);
      fw.close();

      content = ExternalGenerator.generWeblogicAppXml();
      fileName = meta + "weblogic-application.xml";
      fw = new FileWriter(fileName);
      fw.write(content);
      fw.close();

      // The connectors descriptor gets the rar name without its extension, e.g. "conn.rar" gives
      // "conn".
      String s = rarName;
      if (s.endsWith(".rar")) {
         s = rarName.substring(0, rarName.length() -4);
      }
      content = ExternalGenerator.generOc4jConnectorsXml(s);
      fileName = meta + "oc4j-connectors.xml";
      fw = new FileWriter(fileName);
      fw.write(content);
      fw.close();

      content = generZenvizoEAXml();
      fileName = meta + "zenvizo-ea.xml";
      fw = new FileWriter(fileName);
      fw.write(content);
      fw.close();

      // An exact comparison, not a bit test: only generate equal to GENERATE_APP selects the
      // application script, and any other value, including both bits set, selects the W2H script.
      if (generate == GENERATE_APP) {
         content = ExternalGenerator.generWasJacl(appName, beanName, cfName, remote, rtConnector);
      } else {
         content = ExternalGenerator.generWasJaclW2H(appName, "TGWBean_" + cfName, cfName, remote, rtConnector);
      }
      fileName = meta + "wasjbinst.jacl";
      fw = new FileWriter(fileName);
      fw.write(content);
      fw.close();
   }

   /**
    * Packs archDirectory into outputDirectory + appName + ".ear" and keeps makeArchive's returned
    * name in earName. When explodeEar is set, the archive is expanded into earFile's absolute path
    * and the .ear file is deleted.
    */
   void makeEar() throws IOException {
      String earFileName = outputDirectory + appName + ".ear";
      earName = makeArchive(archDirectory, earFileName);
      clearDirectory(archDirectory);
      if (explodeEar) {
    	  ExplodeEar.process(earFileName, earFile.getAbsolutePath());
    	  FileUtility.DeleteFile(earFileName);
      }
   }

   /**
    * Collects every file listed under scrDir and hands them with scrDir as the third argument to
    * JarUtility.CreateJar, returning whatever name it reports.
    */
   String makeArchive(String scrDir, String name) throws IOException {
      ArrayList l = FileUtility.listFiles(scrDir);
      return JarUtility.CreateJar(name, l, scrDir);
   }

   /**
    * Reads a class list resource and copies each entry into dir. A missing list returns silently,
    * and blank lines and lines starting with "#" are skipped. Because the catch encloses the loop,
    * the first failure stops the remaining entries; d and n are never assigned, so they always
    * print as null.
    */
   void copyClasses(String list, String dir) {
      byte[] buff = FileContent.getResourceContent("zenvizo/generator", list, null);
      if (buff == null) return;
      String s=null;
      String c=null;
      String d=null;
      String n=null;
      String r=null;
      try {

         StringParser sp = new StringParser(new String(buff), "\n");

         while (sp.hasMoreTokens()) {
            s = sp.nextToken().trim();
            if (s.length() == 0 || s.startsWith("#")) continue;
            copyClass(s, dir);
         }
      } catch (Exception e) {
         System.err.println("copyClasses: list=" + list + " dir=" + dir);
         System.err.println(e.getMessage() + " (s=" + s + " d=" + d + " n=" + n + ")");
         e.printStackTrace();
      }

   }

}

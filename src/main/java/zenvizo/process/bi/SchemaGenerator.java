/*
 * Builds a SQL DDL script from Hibernate mapping files by running the Hibernate schema export Ant
 * task outside an Ant build. generate first picks a Hibernate dialect from the JDBC driver class
 * name. It then optionally turns excluded content-group names into Ant exclude patterns read from
 * .content files in the mapping directory. Finally it writes the dialect into a temporary
 * properties file and exports every *.hbm.xml under that directory. setExclude must be called
 * before generate to take effect, and backup keeps a copy of a file under a .bak name.
 */
package zenvizo.process.bi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.hibernate.tool.hbm2ddl.SchemaExportTask;

public class SchemaGenerator
{
  /**
   * Maps lower-case dotted package prefixes of JDBC driver class names to Hibernate dialect class
   * names, looked up by getDialect.
   */
  static HashMap dialects;
  static
  {
    dialects = new HashMap();
    dialects.put("org.hsqldb", "org.hibernate.dialect.HSQLDialect");
    dialects.put("org.h2", "org.hibernate.dialect.H2Dialect");
    dialects.put("com.mysql", "org.hibernate.dialect.MySQLDialect");
    dialects.put("org.gjt.mm.mysql", "org.hibernate.dialect.MySQLDialect");
    dialects.put("oracle.jdbc", "org.hibernate.dialect.Oracle10gDialect");
    dialects.put("com.sybase", "org.hibernate.dialect.SybaseAnywhereDialect");
    dialects.put("com.informix", "org.hibernate.dialect.InformixDialect");
    dialects.put("com.microsoft", "org.hibernate.dialect.SQLServerDialect");
    dialects.put("com.ibm.as400", "org.hibernate.dialect.DB2400Dialect");
    dialects.put("com.ibm.db2", "org.hibernate.dialect.DB2Dialect");
    dialects.put("org.postgresql", "org.hibernate.dialect.PostgreSQLDialect");
  }

  ClassLoader classLoader;
  /**
   * Names of content groups to leave out of the schema; null skips all exclusion processing.
   */
  String[] exclude;

  public static String getDialect(String driver)
  {
    // Lower-cases the name and tries longer and longer dot-separated prefixes, returning the first
    // that is a key. For example, "org.hsqldb.jdbcDriver" tries "org" with no match, then
    // "org.hsqldb", which gives HSQLDialect. A name with no matching prefix raises
    // IllegalArgumentException.
    driver = driver.toLowerCase();
    StringTokenizer tokenizer = new StringTokenizer(driver, ".");
    StringBuffer builder = new StringBuffer();
    int i = 0;
    while (tokenizer.hasMoreTokens())
    {
      if (i > 0)
        builder.append('.');
      
      builder.append(tokenizer.nextToken());
      String dialectName = (String) dialects.get(builder.toString());
      if (dialectName != null)
      {
        return dialectName;
      }
      i ++;
    }
    throw new IllegalArgumentException("Unknown dialect for : " + driver);
  }

  public void setClassLoader(ClassLoader loader)
  {
    classLoader = loader;
  }

  
  public void setExclude(String[] names)
  {
    exclude = names;
  }

  /**
   * Returns the path dest/file.sql after export, or null when every content group found in hbmDir
   * is excluded; dropOnly limits the script to drop statements.
   */
  public String generate(String file, String hbmDir, String dest, String drv, boolean dropOnly)
  throws Exception
  {
    String dialect = getDialect(drv);
    File out = new File(dest + File.separator + file + ".sql");
    ClassLoader initialLoader = null;

    System.err.println("generateSchema with dialect " + dialect + " driver " + drv);
    try
    {
      File hbmFile = new File(hbmDir);
      StringBuilder exclString = null;
      if (exclude != null)
      {
        String[] fileNames = hbmFile.list();
        List contents = new ArrayList();
        for (int i = 0; i < fileNames.length; i ++)
        {
          // Each name.content file in the mapping directory defines a content group called name.
          if (fileNames [i].endsWith(".content"))
          {
            int dot = fileNames[i].indexOf(".content");
            contents.add(fileNames[i].substring(0, dot));
          }
        }
        System.err.println("HBM content " + contents);
        // Skips generation when every group is excluded, e.g. groups [a] with exclude [a, b]
        // returns null. With no groups this fires only for an empty exclude array, because
        // containsAll of an empty list is always true.
        if (Arrays.asList(exclude).containsAll(contents) && (contents.size() > 0 || exclude.length == 0))
          return null; // excluded all

        if (contents.size() > 0)
        {
          exclString = new StringBuilder(); 
          for (int i = 0, sz = contents.size(); i < sz; i ++)
          {
            String cont = (String) contents.get(i);
            // scan thru the exclude array
            for (int j = 0; j < exclude.length; j ++)
            {
              if (cont.equals(exclude[j]))
              {
                File fc = new File(hbmFile, cont + ".content");
                BufferedReader reader = new BufferedReader(new FileReader(fc));
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                  if (exclString.length() > 0)
                    exclString.append(',');
                  exclString.append(line);
                }
                reader.close();
                break;
              }
            }
          }
        }
      }
      System.err.println("HBM EXCLUDE " + exclString);

      SchemaExportTask task = new SchemaExportTask();
      // The task gets a fresh, initialised Ant project because it runs outside any Ant build file.
      Project project = new Project();
      task.setProject(project);
      project.init();

      // Hibernate reads the dialect from this temporary properties file; the .sql suffix only ends
      // the temp file's name.
      File props = File.createTempFile("file", ".sql");
      props.deleteOnExit();
      PrintWriter writer = new PrintWriter(props);
      writer.println("hibernate.dialect " + dialect);
      writer.close();
          
      task.setProperties(props);
      task.setDrop(dropOnly);
      // Text mode writes the script to the output file without connecting to a database, ending
      // each statement with ';'.
      task.setText(true);
      task.setQuiet(false);
      task.setDelimiter(";");
      if (out.exists())
      {
      }
      task.setOutput(out);

      FileSet fs = new FileSet();
      fs.setDir(hbmFile);
      fs.setIncludes("**/*.hbm.xml");
      if (exclString != null && exclString.length() > 0)
        fs.setExcludes(exclString.toString());
      task.addFileset(fs);
      task.init();
      task.execute();
      props.delete();
    }
    catch (Throwable e)
    {
      throw e;
    }
    return out.toString();
  }

  public void backup(File from) throws Exception
  {
    File to = new File(from.getPath() + ".bak");
    // Tries a cheap rename first; only if that fails does it copy the bytes in 1 KB chunks and
    // carry over the modification time, leaving the original in place.
    if (from.renameTo(to))
      return;
    
    BufferedInputStream input = new BufferedInputStream(new FileInputStream(from));
    BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(to));
    byte[] buf = new byte[1024];
    int len = 0;
    while ((len = input.read(buf, 0, buf.length)) > 0)
    {
      output.write(buf, 0, len);
    }
    to.setLastModified(from.lastModified());
    input.close();
    output.close();
  }
  
  public static void main(String[] args) throws Exception
  {
    SchemaGenerator gen  = new SchemaGenerator();
    // Sample run producing an HSQLDB schema in the same directory that holds the mappings.
    String res = gen.generate("schema", 
        "/home/someone/NEXT/bin/custom", "/home/someone/NEXT/bin/custom", "org.hsqldb.jdbcDriver", false);
    System.err.println("SQL " + res);
  }
}
